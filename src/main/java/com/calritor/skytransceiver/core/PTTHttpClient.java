/*
 * Builds gateway URLs from domains, IP addresses and user IDs, sends form-encoded POST or plain
 * GET requests through HttpClientUtil, and reports each outcome to the Handler that PTTHttpHandler
 * exposes as an Android Message. init must run before any send, because sendGet and sendPost read
 * the app version from the Context and post their result through httpHandler. asyncSend hands each
 * request to a new thread running HttpRequestTask, while syncSend runs sendGet or sendPost on the
 * calling thread. Each request method picks a numeric request code that becomes msg.what and
 * msg.arg1, plus an index returned in the POST reply Bundle. The handler uses these to tell
 * replies apart, since several discovery requests run at the same time.
 */
package com.calritor.skytransceiver.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.client.wtConst;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PTTHttpClient {
    public static final int MAX_CONNECT = 5;
    /**
     * Slot numbers passed as the index argument of asyncSend; sendPost returns them to the handler
     * in the Bundle key "index", so parallel discovery replies can be told apart.
     */
    public static final int INDEX_LOCAL_ADDRESS1 = 0;
    public static final int INDEX_LOCAL_ADDRESS2 = 1;
    public static final int INDEX_LOCAL_ADDRESS3 = 2;
    public static final int INDEX_LICENSE_SERVER_ADDRESS = 3;
    public static final int INDEX_DOMAIN_SERVER_ADDRESS = 4;
    public static final int INDEX_DIRECT_IP = 5;
    public static final int INDEX_REQUEST_OTP = 6;
    public static final int INDEX_REQUEST_OTPURL = 7;
    /** System property that, when set, names the host taking the place of the fixed local discovery addresses. */
    public static final String DISCOVERY_HOST_PROPERTY = "skytransceiver.discovery.host";

    /**
     * Set only by init; sendGet and sendPost dereference context and httpHandler without a null
     * check, so init must come first.
     */
    private Context context = null;
    private PTTContext pttContext = null;
    PTTHttpHandler httpHandler;

    public static String getDomain(String domain) {
        String strURL = "";
        if (domain != null && domain.contains(wtConst.GW_HTTP_PROTOCOL + "://")) {
            String host = domain.substring((wtConst.GW_HTTP_PROTOCOL + "://").length(), domain.length());
            if (host.contains("www.")) {
                String domain_url = host.substring("www.".length(), host.length());
                strURL = wtConst.GW_HTTP_PROTOCOL + "://" + "airpttgw." + domain_url + ":"
                        + wtConst.GW_HTTP_PORT + "/api/api.svc";
            } else {
                strURL = wtConst.GW_HTTP_PROTOCOL + "://" + host + ":"
                        + wtConst.GW_HTTP_PORT + "/api/api.svc";
            }
        } else {
            // Same rewrite as above for input given without a scheme; here the scheme is always
            // added in front.
            if (domain.contains("www.")) {
                String host = domain.substring("www.".length(), domain.length());
                strURL = wtConst.GW_HTTP_PROTOCOL + "://" + "airpttgw." + host + ":"
                        + wtConst.GW_HTTP_PORT + "/api/api.svc";
            } else {
                strURL = wtConst.GW_HTTP_PROTOCOL + "://" + domain + ":"
                        + wtConst.GW_HTTP_PORT + "/api/api.svc";
            }
        }
        Logger.debug(PTTHttpClient.class.getSimpleName(), "getDomain domain=" + domain + ", result=" + strURL);
        return strURL;
    }

    public static String getIPAddress(String ipAddress) {
        String strURL = "";
        if (ipAddress != null && ipAddress.contains(wtConst.GW_HTTP_PROTOCOL + "://")) {
            strURL = ipAddress + ":"
                    + wtConst.GW_HTTP_PORT + "/api/api.svc";
        } else {
            strURL = wtConst.GW_HTTP_PROTOCOL + "://" + ipAddress + ":"
                    + wtConst.GW_HTTP_PORT + "/api/api.svc";
        }
        Logger.debug(PTTHttpClient.class.getSimpleName(), "setIPAddress ipAddress=" + ipAddress + ", result=" + strURL);
        return strURL;
    }

    public static String getIdDomain(String id) {
        String strURL = "";
        try {
            if (id.contains("@")) {
                // id@host -> airpttgw.host
                strURL = "airpttgw." + id.substring(id.indexOf("@") + 1, id.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strURL;
    }

    public static String getURL(String baseURL, String strPort) {
        StringBuffer strURL = new StringBuffer();
        strURL.append(wtConst.GW_HTTP_PROTOCOL + "://");
        if (baseURL != null && baseURL.contains(wtConst.GW_HTTP_PROTOCOL + "://")) {
            String host = baseURL.substring((wtConst.GW_HTTP_PROTOCOL + "://").length(), baseURL.length());
            if (host.contains("www.")) {
                String domain_url = host.substring("www.".length(), host.length());
                strURL.append("airpttgw." + domain_url);
            } else {
                strURL.append(host);
            }
        } else {
            if (baseURL.contains("www.")) {
                String host = baseURL.substring("www.".length(), baseURL.length());
                strURL.append("airpttgw." + host);
            } else {
                strURL.append(baseURL);
            }
        }

        // compareTo("") is non-zero exactly when strPort is non-empty.
        if (strPort.compareTo("") != 0) {
            strURL.append(":" + strPort);
        } else {
            strURL.append(":" + wtConst.GW_HTTP_PORT);
        }

        strURL.append("/api/api.svc");
        Logger.debug(PTTHttpClient.class.getSimpleName(), "setURL baseURL=" + baseURL + ", strPort=" + strPort + ", result=" + strURL.toString());
        return strURL.toString();
    }

    /**
     * Returns at once; the request runs on its own new thread, so calls issued back to back run
     * concurrently and their replies may reach the handler in any order.
     */
    public void asyncSend(final String method, final String url, final int copy, final int index,
                          final String message) {
        Logger.debug(getClass().getSimpleName(), "asyncSend");
        new Thread(new HttpRequestTask(this, method, url, copy, index, message)).start();
    }

    public void init(Context context, PTTContext pttContext, PTTHttpHandler pttHanlder) {
        this.context = context;
        this.pttContext = pttContext;
        this.httpHandler = pttHanlder;
    }

    /**
     * Blocks until the request finishes. Any method other than the exact strings "GET" or "POST"
     * sends nothing and returns 0.
     */
    public int syncSend(final String method, final String url, final int copy, final int index,
                        final String message) {
        Logger.debug(getClass().getSimpleName(), "syncSend");
        int responseCode = 0;
        if ("GET".equals(method))
            responseCode = sendGet(url, copy, index, message);
        else if ("POST".equals(method))
            responseCode = sendPost(url, copy, index, message);
        return responseCode;
    }

    /**
     * Performs a GET and returns the HTTP status, or 0 when no response or status line came back.
     * The message argument is only logged, never sent. Whatever happens, the finally block posts
     * one Message to the handler if one is set: what is copy on status 200 and -1 on any failure,
     * arg1 is always copy, and arg2 is the status.
     */
    final int sendGet(String url, int copy, int index, String message) {
        Logger.debug(getClass().getSimpleName(), "sendGet url=" + url + ", what=" + copy + ", index=" + index);
        Logger.debug(getClass().getSimpleName(), "sendGet requestBody=" + message);

        int responseCode = 0;
        // Kept apart from copy so that failure can flip what to -1 while arg1 still carries copy,
        // letting the handler see which request failed.
        int what = copy;
        StringBuffer responseString = new StringBuffer();
        BufferedReader bufferedReader = null;
        String redirectUrl = "";
        String value = null;
        try {
            FileLogger.write("sendGet=" + copy, url);
            HttpGet request = new HttpGet(url);
            request.addHeader("AirPTT-Agent", "Android/" + context.getString(R.string.version_name));
            request.addHeader("User-Agent", "SkyTransceiver Android/" + context.getString(R.string.version_name));

            // The two 3000 values are the connect and socket timeouts noted in sendPost.
            HttpResponse response = HttpClientUtil.excute(request, 3000, 3000, 1);
            Logger.debug(getClass().getSimpleName(), "sendGet response=" + response);
            if (response != null && response.getStatusLine() != null)
                responseCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; every other code, including 0 for a missing response,
            // ends in the throw below so that the catch marks the reply as failed.
            if (responseCode == HttpStatus.SC_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String str = null;
                // readLine strips line breaks, so each line gets "\n" appended again; the body
                // therefore always ends with a newline when it is non-empty.
                while ((str = bufferedReader.readLine()) != null) {
                    responseString.append(str);
                    responseString.append("\n");
                }
            } else {
                // On 302 the Location header is kept as redirectUrl and value stays null, so the
                // handler receives the redirect target as msg.obj. For other error codes the error
                // body becomes msg.obj instead.
                if (HttpStatus.SC_MOVED_TEMPORARILY == responseCode) {
                    redirectUrl = getHeaderValue(response, "Location", "");
                } else if (response != null && response.getEntity() != null)
                    value = EntityUtils.toString(response.getEntity());
                throw new Exception(new String("response code is " + responseCode));
            }

            // strip a leading UTF-8 byte order mark
            byte[] pResult = responseString.toString().getBytes();
            // The bytes EF BB BF compare as -17, -69, -65 because Java bytes are signed. Bodies
            // shorter than three bytes, or not starting with that mark, are passed on unchanged.
            if (pResult.length < 3)
                value = responseString.toString();
            else if (pResult[0] != -17 || pResult[1] != -69 || pResult[2] != -65)
                value = responseString.toString();
            else {
                // getBytes and new String both use the platform default charset, so the text is
                // decoded back after the three bytes are skipped.
                value = new String(pResult, 3, pResult.length - 3);
            }
            // The finally block still runs before this value is returned, so the handler is told
            // before syncSend sees the result.
            return responseCode;
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "sendGet Exception url=" + url + ", responseCode=" + responseCode, e);
            // Covers both a non-200 status and an I/O or timeout error from HttpClientUtil;
            // responseCode keeps whatever status was read, which is 0 if none.
            what = -1;
            return responseCode;
        } finally {
            Logger.debug(getClass().getSimpleName(), "sendGet responseCode=" + responseCode + ", responseString=" + responseString);
            Logger.debug(getClass().getSimpleName(), "sendGet httpHandler.getHander()=" + httpHandler.getHander());
            FileLogger.write("responseGet=" + copy, url, responseCode + "");

            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            // A null handler means the result is only returned and logged; no Message is posted.
            if (httpHandler.getHander() != null) {
                Message msg = Message.obtain(httpHandler.getHander());
                msg.what = what;
                msg.arg1 = copy;
                msg.arg2 = responseCode;
                // value is null after a 302 or after an exception thrown before any body was read,
                // and then redirectUrl is sent; it defaults to "".
                msg.obj = value != null ? value : redirectUrl;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Posts message as the single form field "Message", URL-encoded as UTF-8 and sent with a fixed
     * length rather than chunked. It returns the status as sendGet does, and posts the same
     * what/arg1/arg2 scheme. It also adds a Bundle carrying index, and msg.obj always holds
     * responseString: the body on 200, the Location on 302, or the error body otherwise.
     */
    final int sendPost(String url, int copy, int index, String message) {
        Logger.debug(getClass().getSimpleName(), "sendPost url=" + url + ", what=" + copy + ", index=" + index);
        Logger.debug(getClass().getSimpleName(), "sendPost requestBody length=" + (message != null ? message.length() : 0));
        String requestBody = message;

        int responseCode = 0;
        int what = copy;
        StringBuffer responseString = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            FileLogger.write("sendPost=" + copy, url);
            HttpPost request = new HttpPost(url);
            request.addHeader("AirPTT-Agent", "Android/" + context.getString(R.string.version_name));
            request.addHeader("User-Agent", "SkyTransceiver Android/" + context.getString(R.string.version_name));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("Message", requestBody));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
            entity.setChunked(false);
            entity.setContentEncoding(HTTP.UTF_8);
            entity.setContentType("application/x-www-form-urlencoded");
            request.setEntity(entity);
            // 網路 Connect Timeout Socket Timeout 
            HttpResponse response = HttpClientUtil.excute(request, 3000, 3000, 1);
            Logger.debug(getClass().getSimpleName(), "sendPost response=" + response);
            if (response != null && response.getStatusLine() != null)
                responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                // A 200 reply with no entity leaves responseString empty, and the handler gets "".
                if (response.getEntity() != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String str = null;
                    while ((str = bufferedReader.readLine()) != null) {
                        responseString.append(str);
                        responseString.append("\n");
                    }
                }
            } else {
                // The redirect target or error body goes into responseString so that the handler
                // still receives it after the throw below marks the reply failed.
                if (HttpStatus.SC_MOVED_TEMPORARILY == responseCode) {
                    String redirectUrl = getHeaderValue(response, "Location", "");
                    responseString.append(redirectUrl);
                } else if (response != null && response.getEntity() != null)
                    responseString.append(EntityUtils.toString(response.getEntity()));
                throw new Exception(new String("response code is " + responseCode));
            }
            return responseCode;
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "sendPost Exception url=" + url + ", responseCode=" + responseCode, e);
            what = -1;
            return responseCode;
        } finally {
            Logger.debug(getClass().getSimpleName(), "sendPost responseCode=" + responseCode + ", responseString=" + responseString);
            Logger.debug(getClass().getSimpleName(), "sendPost result httpHandler.getHander()=" + httpHandler.getHander());
            FileLogger.write("responsePost=" + copy, url, responseCode + "");

            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            // Unlike sendGet, the reply carries index in a Bundle, which is how the handler tells
            // the parallel discovery POSTs apart; they share request code 1.
            if (httpHandler.getHander() != null) {
                Message msg = Message.obtain(httpHandler.getHander());
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                msg.setData(bundle);
                msg.what = what;
                msg.arg1 = copy;
                msg.arg2 = responseCode;
                msg.obj = responseString.toString();
                msg.sendToTarget();
            }
        }
    }

    /**
     * Returns the first header named key, falling back to defaulValue when the header is missing
     * or its value is null or empty.
     */
    private String getHeaderValue(HttpResponse response, String key, String defaulValue) {
        String value = "";
        Header h = response.getFirstHeader(key);
        if (h != null) {
            value = h.getValue();
        }
        if (value == null || value.isEmpty()) {
            return defaulValue;
        }
        return value;
    }

    /**
     * Extra credential sent with authenticated requests: PlayerService.phoneNumber when the
     * server's auth_level is exactly "2", otherwise "". Before pttContext or its server info is
     * available, it is also "".
     */
    public String getAuthParam() {
        if (pttContext == null || pttContext.getServerInfo() == null) {
            return "";
        }
        if ("2".equals(pttContext.getServerInfo().auth_level)) {
            return PlayerService.phoneNumber;
        }
        return "";
    }

    /**
     * Collects the IPv4 broadcast address of every address on each non-loopback interface, for
     * example 192.168.1.255. An exception during enumeration ends the scan and returns whatever
     * was gathered so far, possibly an empty list.
     */
    public ArrayList getBroadcastAddress() {
        Logger.debug(getClass().getSimpleName(), "getBroadcastAddress");
        ArrayList<String> broadcastAddress = new ArrayList<String>();
        // Sets a system property for the whole process; it is set here before enumerating so that
        // IPv4 addresses are preferred.
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        // Interfaces without broadcast, such as point-to-point links, report null
                        // and are skipped, as are non-IPv4 results.
                        if (interfaceAddress.getBroadcast() != null && InetAddressUtils.isIPv4Address(interfaceAddress.getBroadcast().getHostAddress())) {
                            broadcastAddress.add(interfaceAddress.getBroadcast().getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "getBroadcastAddress Exception", e);
        } finally {
            if (Logger.isDebugEnabled())
                for (String address : broadcastAddress)
                    Logger.debug(getClass().getSimpleName(), "getBroadcastAddress address=" + address);
        }
        return broadcastAddress;
    }

    /**
     * Lists every non-loopback IPv4 address on all interfaces, including ones that are down,
     * because no interface state is checked. On an exception it returns the addresses found so
     * far.
     */
    public ArrayList getLocalIpAddress() {
        Logger.debug(getClass().getSimpleName(), "getLocalIpAddress");
        ArrayList<String> localipAddress = new ArrayList<String>();
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress() != null && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        localipAddress.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "getLocalIpAddress Exception", e);
        } finally {
            if (Logger.isDebugEnabled())
                for (String address : localipAddress)
                    Logger.debug(getClass().getSimpleName(), "getLocalIpAddress address=" + address);
        }
        return localipAddress;
    }

    /**
     * Starts the UDP-based server search on its own thread, alongside the HTTP lookups in
     * startServerFind.
     */
    private void startFinderThread() {
        new Thread(new UdpDiscoveryTask(this)).start();
    }

    /**
     * Sends the same empty-name discovery body to three default local addresses on port 41022,
     * with request code 1 and index 0, 1 and 2. These match INDEX_LOCAL_ADDRESS1 to
     * INDEX_LOCAL_ADDRESS3, so the handler can tell which address answered.
     */
    private void findServerUsingLocal() {
        Logger.debug(getClass().getSimpleName(), "findServerUsingLocal");
        String requestBody = PTTRequestData.requestHttpBody("");
        // 1: Use Local host method post
        String strURL1 = "http://" + System.getProperty(DISCOVERY_HOST_PROPERTY, "10.0.22.222") + ":41022/api/api.svc";
        asyncSend("POST", strURL1, 1, 0, requestBody);

        // 1: Use Local host method post
        String strURL2 = "http://" + System.getProperty(DISCOVERY_HOST_PROPERTY, "192.168.22.222") + ":41022/api/api.svc";
        asyncSend("POST", strURL2, 1, 1, requestBody);

        // 1: Use Local host method post
        String strURL3 = "http://" + System.getProperty(DISCOVERY_HOST_PROPERTY, "172.16.22.222") + ":41022/api/api.svc";
        asyncSend("POST", strURL3, 1, 2, requestBody);
    }

    /**
     * Asks the lookup server on port 48080 with an empty name; the reply comes back with request
     * code 1 and index INDEX_LICENSE_SERVER_ADDRESS.
     */
    private void findServerUsingLicense() {
        Logger.debug(getClass().getSimpleName(), "findServerUsingLicense");
        String strUrl = "http://lookup.server.example:48080/api/api.svc";
        // 2: Use license port
        asyncSend("POST", strUrl, 1, INDEX_LICENSE_SERVER_ADDRESS
                , PTTRequestData.requestHttpBody(""));
    }

    /**
     * Probes a caller-given gateway URL, such as one built by getIPAddress; the caller picks the
     * request code, and the reply is tagged INDEX_DIRECT_IP.
     */
    public void findServerUsingIP(String server_url, int what) {
        Logger.debug(getClass().getSimpleName(), "findServerUsingIP");
        // 3: Use Direct IP method post
        asyncSend("POST", server_url, what, INDEX_DIRECT_IP, PTTRequestData.requestHttpBody(""));
    }

    /**
     * Same probe as findServerUsingIP, but the reply is tagged INDEX_DOMAIN_SERVER_ADDRESS so the
     * handler knows it came from a domain URL.
     */
    public void findServerUsingDomain(String domainUrl, int what) {
        Logger.debug(getClass().getSimpleName(), "findServerUsingDomain");
        // 4: Use Domain method post
        asyncSend("POST", domainUrl, what, INDEX_DOMAIN_SERVER_ADDRESS, PTTRequestData.requestHttpBody(""));
    }

    /**
     * Same lookup URL, request code and index as findServerUsingLicense; only the body differs,
     * carrying name instead of an empty string.
     */
    public void findServerUsingName(String name) {
        Logger.debug(getClass().getSimpleName(), "findServerUsingName");
        String strUrl = "http://lookup.server.example:48080/api/api.svc";
        // 3: Use license port
        asyncSend("POST", strUrl, 1, INDEX_LICENSE_SERVER_ADDRESS
                , PTTRequestData.requestHttpBody(name));
    }

    /**
     * Fires all discovery paths at once: the UDP thread, one license lookup and three local POSTs.
     * Every HTTP reply uses request code 1 and is told apart by its Bundle index (3 for the
     * license lookup, 0 to 2 for local).
     */
    public void startServerFind() {
        // local host
        startFinderThread();
        // license host
        findServerUsingLicense();
        // local ip
        findServerUsingLocal();
    }

    /**
     * Index -1 matches none of the INDEX constants, marking a reply that is not part of discovery.
     */
    public void requestServerName(String server_url) {
        Logger.debug(getClass().getSimpleName(), "requestServerName  server_url=" + server_url);
        asyncSend("POST", server_url, 1, -1, PTTRequestData.requestHttpBody(""));
    }

    /**
     * Request code 4 and INDEX_REQUEST_OTP. The password is only masked in the log; the real value
     * goes into the body built by PTTRequestData.
     */
    public void requestOTP(String server_url, String strID, String strPassword,
                           String strChannelId) {
        Logger.debug(getClass().getSimpleName(), "requestOTP server_url=" + server_url + ", id - " + strID
                + " pwd - " + "****" + " channleId - " + strChannelId);

        asyncSend("POST", server_url, 4, INDEX_REQUEST_OTP
                , PTTRequestData.requestOTP(strID, strPassword, getAuthParam(), strChannelId));
    }

    /**
     * Request code 6 and INDEX_REQUEST_OTPURL. It passes the token together with the credentials
     * and the getAuthParam value.
     */
    public void requestOTPURL(String server_url, String strID, String strPassword,
                              String strChannelId, String strToken) {
        Logger.debug(getClass().getSimpleName(), "requestOTPURL id : " + strID + " passwd : "
                + "****" + " channleId : " + strChannelId + "token : " + strToken);
        asyncSend("POST", server_url, 6, INDEX_REQUEST_OTPURL
                , PTTRequestData.requestOTPURL(strID, strPassword, getAuthParam(), strChannelId, strToken));
    }

    /**
     * Builds the same body as requestOTPURL, but with request code 14 and index -1, so the handler
     * treats the reply as a group call and not as an OTP URL.
     */
    public void requestGroupCall(String server_url, String strID, String strPassword, String channelId, String strToken) {
        Logger.debug(getClass().getSimpleName(), "requestGroupCall id : " + strID + " passwd : "
                + "****" + " channleId : " + channelId + "token : " + strToken);
        asyncSend("POST", server_url, 14, -1
                , PTTRequestData.requestOTPURL(strID, strPassword, getAuthParam(), channelId, strToken));
    }

    /**
     * Request code 10. strSyncID and nGetCount are passed through to PTTRequestData.requestGroups
     * unchanged.
     */
    public void requestGroups(String server_url, String strID, String strPassword,
                              String strSyncID, int nGetCount) {
        Logger.debug(getClass().getSimpleName(), "requestGroups id : " + strID + " passwd : "
                + "****" + " keyword : " + strSyncID + " changeNumber : " + nGetCount);
        asyncSend("POST", server_url, 10, -1,
                PTTRequestData.requestGroups(strID, strPassword, getAuthParam(), strSyncID, nGetCount));
    }

    /**
     * Request code 11; the reply arrives with index -1.
     */
    public void requestBuddies(String server_url, String strID, String strPassword,
                               String strSyncID) {
        Logger.debug(getClass().getSimpleName(), "requestBuddies id : " + strID + " passwd : "
                + "****" + " keyword : " + strSyncID);
        asyncSend("POST", server_url, 11, -1,
                PTTRequestData.requestBuddies(strID, strPassword, getAuthParam(), strSyncID));
    }

    /**
     * Request code 9; the reply arrives with index -1.
     */
    public void requestSearchUsers(String server_url, String strID, String strPassword,
                                   String strSyncID) {
        Logger.debug(getClass().getSimpleName(), "requestSearchUsers id : " + strID + " passwd : "
                + "****" + " keyword : " + strSyncID);
        asyncSend("POST", server_url, 9, -1,
                PTTRequestData.requestSearchUsers(strID, strPassword, getAuthParam(), strSyncID));
    }

    /**
     * 그룹에 유저 추가
     */
    public void requestAddUserIntoGroup(String server_url, String strID, String strPassword, String strGroupID, String strSyncID) {
        Logger.debug(getClass().getSimpleName(), "requestAddUserIntoGroup id : " + strID + " passwd : "
                + "****" + " groupId : " + strGroupID + " userId : " + strSyncID);

        // Request code 12; the group and user IDs go to PTTRequestData in that order.
        asyncSend("POST", server_url, 12, -1,
                PTTRequestData.requestAddUserIntoGroup(strID, strPassword, getAuthParam(), strGroupID, strSyncID));
    }

    /**
     * 그룹에 유저 삭제
     */
    public void requestDeleteUserInGroup(String server_url, String strID, String strPassword, String strGroupID, String strSyncID) {
        Logger.debug(getClass().getSimpleName(), "requestDeleteUserInGroup id : " + strID + " passwd : "
                + "****" + " groupId : " + strGroupID + " userId : " + strSyncID);

        // Request code 13, the counterpart of the add request's 12.
        asyncSend("POST", server_url, 13, -1,
                PTTRequestData.requestDeleteUserInGroup(strID, strPassword, getAuthParam(), strGroupID, strSyncID));
    }

    /**
     * Request code 3. It sends only the credentials and the getAuthParam value to the channel info
     * server URL.
     */
    public void requestChannelInfoNeedAuth(String channel_info_server_url, String strID, String strPassword) {
        Logger.debug(getClass().getSimpleName(), "requestChannelInfoNeedAuth server_url=" + channel_info_server_url + ", id=" + strID + ", pwd=" + "****");
        asyncSend("POST", channel_info_server_url, 3, -1,
                PTTRequestData.requestHttpBodyAuth(strID, strPassword, getAuthParam()));
    }

    /**
     * The only GET in the file, with request code 0. Because sendGet sends no Bundle, no index
     * reaches the handler. On failure the handler sees what -1 with arg1 0.
     */
    public void requestChannelInfo(String server_url) {
        Logger.debug(getClass().getSimpleName(), "requestChannelInfo server_url=" + server_url);
        asyncSend("GET", server_url, 0, -1, "");
    }

}
