/*
 * Builds the XML request bodies the client sends to the server, one static method per API. Every
 * HTTP body shares one envelope: a header naming the api and PlayerService.lang with empty isError
 * and authToken, then a request block holding the call's own fields. Text from the caller goes
 * through escapeXml, while constants, the language and numbers are inserted unchanged.
 * requestUDPBody alone drops the envelope and returns just the ServiceDiscovery element.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.service.PlayerService;

public class PTTRequestData {
  /**
   * Body for requestChannels; of the credential requests, only this one adds UseNo with Y and the
   * serviceCode.
   */
  public static String requestHttpBodyAuth(String userId, String hashedPassword, String location) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestChannels</api>\n");
    // lang is read from PlayerService at call time and is not escaped.
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<UseNo>Y</UseNo>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    // A null, empty or whitespace-only location leaves out authParam entirely; any other value is
    // written untrimmed, so " x " stays " x ".
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<serviceCode>" + PTTRequestData.REQUEST_SERVICECODE + "</serviceCode>\n");
    sb.append("</request>\n");
    // Each HTTP body ends with two newlines after the closing tag.
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * Body for requestBuddies; channelId is sent in the keyword element.
   */
  public static String requestBuddies(String userId, String hashedPassword, String location, String channelId) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestBuddies</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<keyword>" + escapeXml(channelId) + "</keyword>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  } 
  
  /**
   * Body for requestGroups; lastChangeNo is written as a decimal, so 0 gives
   * <changeNumber>0</changeNumber>.
   */
  public static String requestGroups(String userId, String hashedPassword, String location, String keyword, int lastChangeNo) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestGroups</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<keyword>" + escapeXml(keyword) + "</keyword>\n");
    sb.append("<changeNumber>" + lastChangeNo + "</changeNumber>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * userId and hashedPassword identify the caller, while groupID and uID name the group and the
   * member to add.
   */
  public static String requestAddUserIntoGroup(String userId, String hashedPassword, String location, String groupID, String uID) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>addUserIntoGroup</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<groupID>" + escapeXml(groupID) + "</groupID>\n");
    sb.append("<userID>" + escapeXml(uID) + "</userID>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * Same fields as the add request, with uID naming the member to remove.
   */
  public static String requestDeleteUserInGroup(String userId, String hashedPassword, String location, String groupID, String uID) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>deleteUserInGroup</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<groupID>" + escapeXml(groupID) + "</groupID>\n");
    sb.append("<userID>" + escapeXml(uID) + "</userID>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * recvPhoneNumber is sent in the channel element.
   */
  public static String requestOTP(String userId, String hashedPassword, String location, String recvPhoneNumber) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestOTP</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<channel>" + escapeXml(recvPhoneNumber) + "</channel>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * ptt goes into pttChannel and token into token, both escaped.
   */
  public static String requestOTPURL(String userId, String hashedPassword, String location, String ptt, String token) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestOTPURL</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<pttChannel>" + escapeXml(ptt) + "</pttChannel>\n");
    sb.append("<token>" + escapeXml(token) + "</token>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * Body for searchUsers; the search text goes into keyword.
   */
  public static String requestSearchUsers(String userId, String hashedPassword, String location, String key) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>searchUsers</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ID>" + escapeXml(userId) + "</ID>\n");
    sb.append("<hashedPassword>" + escapeXml(hashedPassword) + "</hashedPassword>\n");
    if (location != null && location.trim().length() > 0) {
      sb.append("<authParam>" + escapeXml(location) + "</authParam>\n");
    }
    sb.append("<keyword>" + escapeXml(key) + "</keyword>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * Service-discovery body sent over HTTP; it carries no user id or password, and the server name
   * is the only value from the caller.
   */
  public static String requestHttpBody(String server) {
    StringBuffer sb = new StringBuffer();
    
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<message>\n");
    sb.append("<header>\n");
    sb.append("<api>requestServiceDiscovery</api>\n");
    sb.append("<lang>" + PlayerService.lang + "</lang>\n");
    sb.append("<isError></isError>\n");
    sb.append("<authToken></authToken>\n");
    sb.append("</header>\n");
    sb.append("<request>\n");
    sb.append("<ServiceDiscovery>\n");
    sb.append("<ServiceCode>" + REQUEST_SERVICECODE + "</ServiceCode>\n");
    sb.append("<RequesterID>" + REQUEST_ID + "</RequesterID>\n");
    sb.append("<Location>" + REQUEST_LOCATION + "</Location>\n");
    sb.append("<Name>" + escapeXml(server) + "</Name>\n");
    sb.append("</ServiceDiscovery>\n");
    sb.append("</request>\n");
    sb.append("</message>\n\n");
    
    return sb.toString();
  }
  
  /**
   * Same ServiceDiscovery block as requestHttpBody, but without the message envelope or the
   * trailing blank line.
   */
  public static String requestUDPBody(String server) {
    StringBuffer sb = new StringBuffer();

    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<ServiceDiscovery>\n");
    sb.append("<ServiceCode>" + REQUEST_SERVICECODE + "</ServiceCode>\n");
    sb.append("<RequesterID>" + REQUEST_ID + "</RequesterID>\n");
    sb.append("<Location>" + REQUEST_LOCATION + "</Location>\n");
    sb.append("<Name>" + escapeXml(server) + "</Name>\n");
    sb.append("</ServiceDiscovery>\n");

    return sb.toString();    
  }
  
  // Escapes characters that would break element text in the request XML
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * These constants are inserted into the bodies without escaping.
   */
  final static public String REQUEST_SERVICECODE = "10000021";
  final static public String REQUEST_ID = "3F:44:2A:61:EE:B1";
  final static public String REQUEST_LOCATION = "";

}
