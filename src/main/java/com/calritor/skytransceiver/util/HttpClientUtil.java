package com.calritor.skytransceiver.util;

import com.zalmemex.tblock.android.util.Logger;
import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientUtil {

	public static HttpResponse excute(HttpRequestBase httpRequestBase, final int connectionTimeout, final int readTimeout, int nRetryCount) {

		final String uri = getURI(httpRequestBase);
		if (uri.startsWith("https://")) {
			return excute(true, httpRequestBase, connectionTimeout, readTimeout, nRetryCount);
		} else {
			return excute(false, httpRequestBase, connectionTimeout, readTimeout, nRetryCount);
		}
	}

	public static HttpResponse excute(boolean isHttps, HttpRequestBase httpRequestBase, final int connectionTimeout, final int readTimeout, int nRetryCount) {
		
		HttpClient httpClient = null;
		HttpResponse httpResponse = null;
		boolean gotException = true;
		
		try {
			Logger.debug(HttpClientUtil.class.getSimpleName(), "isHttps=" + isHttps);
			if(isHttps) {
				httpClient = makeHttpsClient(httpRequestBase, connectionTimeout, readTimeout, 1);
			}else {
				httpClient = makeHttpClient(httpRequestBase, connectionTimeout, readTimeout, 1);
			}
		} catch (Exception e) {
			Logger.error(HttpClientUtil.class.getSimpleName(), "httpClient make Http Client fail. isHttps=" + isHttps, e);
			httpClient = null;
		}

		// A count below 1 is raised to 1, so there is always at least one attempt; with 3, the
		// request is tried up to three times and stops at the first call that returns without an
		// IOException.
		if (1 > nRetryCount) {
			nRetryCount = 1;
		}

		int currentRetryCount = 0;

		while (nRetryCount > currentRetryCount) {
			
			try {
				// Only an IOException causes a retry; if every attempt fails, httpResponse stays
				// null and the method returns null, so callers must check the response.
				httpResponse = httpClient.execute(httpRequestBase);
				gotException = false;						
			} catch (IOException ioe) {
				gotException = true;
				Logger.error(HttpClientUtil.class.getSimpleName(), "excute IOException currentRetryCount=" + currentRetryCount + ", uri=" + getURI(httpRequestBase), ioe);
			}
			
			if (!gotException) {
				break;
			}
			
			currentRetryCount++;
		}

		return httpResponse;
	}

	
	private static HttpClient makeHttpClient(HttpRequestBase httpRequestBase, final int connectionTimeout, final int readTimeout, int nRetryCount) {
		final HttpParams httpParams = new BasicHttpParams();
		final int CONNECTON_TIMEOUT = connectionTimeout;
		final int SO_TIMEOUT = readTimeout;

		httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
		
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTON_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only "http" on port 80 is registered, so this client cannot open https URIs; excute uses
		// makeHttpsClient for those.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// The connection manager pools connections for this one client only, and because a new
		// client is built for every request, no pool is shared between calls.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		return new DefaultHttpClient(cm, httpParams);
	}
	
	
	  public static String getURI (HttpRequestBase httpRequestBase) {
		  String result = "";
		  
		  try {
			  // Any failure, such as a null request, gives an empty string, which the
			  // four-argument excute then treats as plain HTTP.
			  result = httpRequestBase.getURI().toString();
		  }catch (Exception e) {
			  
			  e.printStackTrace();
		  }
		  
		  return result;
	  }    
	
	 public static HttpClient makeHttpsClient(HttpRequestBase httpRequestBase, final int connectionTimeout, final int readTimeout, int nRetryCount) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		 
			final HttpParams httpParams = new BasicHttpParams();
			
			final int CONNECTON_TIMEOUT = connectionTimeout;
			final int SO_TIMEOUT = readTimeout;

			httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
			
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf-8");
			
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTON_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

			// Uses the library's default TLS socket factory and registers it for "https" on port
			// 443 only.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
			return new DefaultHttpClient(cm, httpParams);

	 }
}
