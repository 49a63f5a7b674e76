/*
 * Computes MD5 digests and renders them as 32 lowercase hex characters. getMD5(String) hashes the
 * platform's default-charset bytes and getMD5Str hashes UTF-8 bytes, so the two can disagree on
 * non-ASCII text; getMD5(File) streams the file in 2048-byte chunks. Each path passes the 16-byte
 * digest to byteToHexString and returns null when hashing or reading fails.
 */
package com.calsanex.xhb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * MD5加密
     *
     * @param str 需要加密字符串（默认编码）
     */
    public static String getMD5(String str) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            return byteToHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * MD5加密
     *
     * @param str 需要加密字符串（UTF-8编码）
     */
    public static String getMD5Str(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[0];
            try {
                bytes = messageDigest.digest(str.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return byteToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * MD5加密
     *
     * @param file 需要加密的文件
     */
    public static String getMD5(File file) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[2048];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            return byteToHexString(md.digest());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};

    private static String byteToHexString(byte[] bytes) {
        char str[] = new char[16 * 2];
        int k = 0;
        // Fixed at 16 iterations because an MD5 digest is always 16 bytes, which gives 32 output
        // characters.
        for (int i = 0; i < 16; i++) {
            byte byte0 = bytes[i];
            // The shift binds tighter than &, and the mask strips the sign extension of a negative
            // byte: for 0xA7 (-89) the high nibble gives 'a' and the low nibble 7 gives '7',
            // producing "a7".
            str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            str[k++] = hexDigits[byte0 & 0xf];
        }
        return new String(str);
    }


    public static void main(String[] args) {
        String md5=getMD5("asdfkj1234a");
        System.out.println(md5);
        // Prints 32, the fixed hex length.
        System.out.println(md5.length());

    }


}
