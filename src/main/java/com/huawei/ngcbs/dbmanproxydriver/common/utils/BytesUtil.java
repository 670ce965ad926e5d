/*
 * Converts between byte arrays and hexadecimal text, returning null for null or empty input in
 * both directions.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import java.util.Locale;

public class BytesUtil {

    /**
     * Upper-cases the input and decodes each character pair, high digit first: "0a" becomes byte
     * 10. A trailing odd character is ignored, since len is half the length rounded down.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase(Locale.US);
        int len = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[len];
        for (int k = 0; k < len; k++) {
            int pos = k * 2;
            bytes[k] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    /**
     * Emits two lower-case digits per byte, with a leading zero for values below 16: byte 10 gives
     * "0a".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sbr = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte val : src) {
            int tmpVal = val & 0xFF;
            String hexValue = Integer.toHexString(tmpVal);
            if (hexValue.length() < 2) {
                sbr.append(0);
            }
            sbr.append(hexValue);
        }
        return sbr.toString();
    }

    private static byte charToByte(char chr) {
        // indexOf gives the digit's value, or -1 for a character not in the table.
        return (byte)"0123456789ABCDEF".indexOf(chr);
    }
}
