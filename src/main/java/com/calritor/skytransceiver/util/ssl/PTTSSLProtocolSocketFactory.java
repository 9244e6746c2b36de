/*
 * Apache HttpClient socket factory whose sockets come from its own SSLContext instead of the
 * parent's. One constructor builds a TLS context that trusts the given KeyStore through
 * PTTX509TrustManager, and the other adopts a context from the caller.
 */
package com.calritor.skytransceiver.util.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PTTSSLProtocolSocketFactory extends SSLSocketFactory {
	
	SSLContext 	sslContext = SSLContext.getInstance("TLS");
	
	public PTTSSLProtocolSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		super( truststore );
		
		TrustManager tm = new PTTX509TrustManager(truststore);
		// Passing no KeyManager means no client certificate is offered, and a null SecureRandom
		// lets the context use its default.
		sslContext.init(null, new TrustManager[] { tm }, null); //차례로 KeyManager, TrustManager, SecureRandom 이다.
	}
	
	public PTTSSLProtocolSocketFactory(SSLContext truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		// The cast selects the KeyStore overload of the parent constructor. The TLS context
		// created by the field initializer is replaced here and never used.
		super((KeyStore)null);
		this.sslContext =  truststore;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, 
			int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	public SSLContext getSSLContext(){
		return sslContext;
	}
}
