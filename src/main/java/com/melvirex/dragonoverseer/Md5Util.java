/*
 * Returns the MD5 of the string's bytes, in the platform default charset, as 32 lowercase hex
 * digits, or an empty string if MD5 is unavailable.
 */
package com.melvirex.dragonoverseer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte b:messageDigest){
                // Masking with 0xFF keeps negative bytes to two hex digits; a byte of 10 becomes
                // "a" and is padded to "0a".
                String h = Integer.toHexString(0xFF&b);
                while(h.length()<2) h ="0"+h;
                hexString.append(h);

            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
