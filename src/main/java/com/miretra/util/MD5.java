/*
 * Turns text into the lowercase hex MD5 digest of its UTF-8 bytes.
 */
package com.miretra.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text (image cache names, anonymous check-in ids).
 */
public class MD5 {

  public static String encode(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // The mask turns a signed byte into 0 to 255, and %02x pads the result. For example, -1
        // gives "ff" and 10 gives "0a".
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5 and UTF-8, so this failure is not expected.
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
