/*
 * Runs one HTTP call at background priority by passing its stored URL, timeouts and body to
 * PTTHttpClient's sendGet or sendPost. Any method other than exactly "GET" or "POST"
 * (case-sensitive) does nothing.
 */
package com.calritor.skytransceiver.core;

import android.os.Process;

class HttpRequestTask implements Runnable {
    final PTTHttpClient client;
    private final String httpMethod;
    private final String url;
    private final int connectTimeout;
    private final int readTimeout;
    private final String body;

    HttpRequestTask(PTTHttpClient client, String httpMethod, String url, int connectTimeout, int readTimeout, String body) {
        this.client = client;
        this.httpMethod = httpMethod;
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.body = body;
    }

    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // The body is handed over for GET as well; how it is used is left to sendGet.
        if ("GET".equals(httpMethod)) {
            client.sendGet(url,connectTimeout,readTimeout,body);
        } else if ("POST".equals(httpMethod)) {
            client.sendPost(url,connectTimeout,readTimeout,body);
        }
    }
}
