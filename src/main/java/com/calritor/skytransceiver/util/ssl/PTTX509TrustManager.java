/*
 * X509 trust manager that delegates every check to the first trust manager produced by the
 * default-algorithm factory for the given KeyStore, adding debug logging. Server checks also log
 * each presented certificate when debug output is on. Any CertificateException from the delegate
 * propagates unchanged to the caller doing the handshake.
 */
package com.calritor.skytransceiver.util.ssl;

import com.zalmemex.tblock.android.util.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PTTX509TrustManager implements X509TrustManager {
	private X509TrustManager trustManager	= null;

	/**
	 * Constructor for PTTX509TrustManager.
	 * @param truststore SSL TrustStore
	 */
	public PTTX509TrustManager(final KeyStore truststore) throws KeyStoreException, NoSuchAlgorithmException 
	{
		super();

		TrustManagerFactory tmf	= TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm()
		);

		tmf.init(truststore);

		TrustManager tms[]	= tmf.getTrustManagers();

		if(tms.length == 0)
			throw new NoSuchAlgorithmException("no trust manager found");
			// Despite its indentation, this line runs whenever at least one manager exists, and
			// the cast requires that first entry to be an X509TrustManager.
			this.trustManager	= (X509TrustManager)tms[0];
	}
	
	@Override
	public void checkClientTrusted( final X509Certificate[] certificates,final String authType)throws CertificateException {
		// Concatenating the array logs its reference, not the certificates' contents.
		Logger.debug(this.getClass().getSimpleName(), "checkClientTrusted" +" authType=" + authType +", certificates="+certificates);
		this.trustManager.checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException
	{	
		Logger.debug(this.getClass().getSimpleName(), "checkServerTrusted" +" authType=" + authType +", certificates="+certificates);
	
		// The guard keeps the per-certificate toString calls from running when debug output is
		// off.
		if ( Logger.isDebugEnabled() ) {
			for (X509Certificate cert : certificates) {				
				Logger.debug(this.getClass().getSimpleName(), "checkServerTrusted" + " cert.toString=" + cert.toString());
				
			}
		}
		
		this.trustManager.checkServerTrusted(certificates, authType);
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() 
	{
		return this.trustManager.getAcceptedIssuers();
	}
}
