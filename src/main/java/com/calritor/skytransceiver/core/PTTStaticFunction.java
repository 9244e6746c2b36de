/*
 * Passes the password through EncryptUtil.encryptMD5 and returns the result.
 */
package com.calritor.skytransceiver.core;

import com.calritor.skytransceiver.util.EncryptUtil;

public class PTTStaticFunction {
  public static String getEncryptPassword(String pass) {
    return EncryptUtil.encryptMD5(pass);
  }
}
