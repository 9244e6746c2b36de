package com.zalmemex.tblock.android.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts form parameters (application/x-www-form-urlencoded, UTF-8) to an http URL and keeps the
 * reply body. Only plain http is registered: the platform's own legacy org.apache.http SSL classes
 * clash with HttpClient 4.x's, and the licence server is plain http.
 */
public class HttpRequestSender {

	private final String url;
	private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	private String response;

	public HttpRequestSender(String url) {
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Sends the request. A reply status other than 2xx throws HttpException.
	 */
	public void send() throws IOException, HttpException {
		response = null;
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			CloseableHttpResponse httpResponse = client.execute(post);
			try {
				int status = httpResponse.getStatusLine().getStatusCode();
				if (status < 200 || status >= 300) {
					throw new HttpException("HTTP " + status + " from " + url);
				}
				response = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			} finally {
				httpResponse.close();
			}
		} finally {
			client.close();
		}
	}

	/** The reply body of the last send, or null. */
	public String getResponse() {
		return response;
	}
}
