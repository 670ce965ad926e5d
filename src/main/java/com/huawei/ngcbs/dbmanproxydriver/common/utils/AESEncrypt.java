/*
 * Provides AES helpers: PBKDF2-HMAC-SHA256 key derivation returned as uppercase hex, secure random
 * bytes, and AES-GCM encryption and decryption. encryptWithGCM writes a fresh 12-byte IV, then the
 * ciphertext with its 16-byte tag, and decryptWithGCM reads back exactly that layout, so both need
 * the same key. Strings pass through ISO_8859_1 both ways, and failures are logged and returned as
 * an empty array or null.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {
    public static final int INITIALIZATION_VECTOR_LEN = 12;
    private static final String KEY_ALGORITHM = "AES";
    private static final int GCM_TAG_LENGTH = 16;
    private static final String ENCODING = "ISO_8859_1";

    public static String generateSecret(String salt, int iter, String password) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // The salt arrives as hex, and the 256-bit key length yields 32 bytes, which become 64 hex
        // characters.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), BytesUtil.hexStringToBytes(salt), iter, 256);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] cipherText = skf.generateSecret(spec).getEncoded();
        if (cipherText == null) {
            return null;
        }
        String byteToString = BytesUtil.bytesToHexString(cipherText);
        if (byteToString == null || byteToString.length() == 0) {
            return null;
        }
        return byteToString.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Each byte becomes two bytes, low nibble first, each mapped into 'A'..'P'; for example 0x3C
     * gives 'M' (12) then 'D' (3), so the output is twice the input length.
     */
    public static byte[] translationBinToChar(byte[] binary) {
        byte[] result = new byte[binary.length * 2];
        for (int i = 0; i < binary.length; i++) {
            result[i * 2] = (byte) ((binary[i] & 0x0F) + 0x41); // 0x41 equals to 'A'
            // Masking after the shift discards the sign-extension bits that a negative byte
            // carries.
            result[i * 2 + 1] = (byte) (((binary[i] >> 4) & 0x0F) + 0x41);
        }
        return result;
    }

    public static byte[] genRandomBytes(int length) {
        byte[] random = new byte[length];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(random);
        return random;
    }

    public static byte[] encryptWithGCM(String plaintext, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[INITIALIZATION_VECTOR_LEN];
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
            // The tag length is given in bits, here 128.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec);
            // doFinal appends the 16-byte tag, so a 5-byte plaintext yields 21 bytes here.
            byte[] cipherText = cipher.doFinal(plaintext.getBytes(ENCODING));
            // result layout: IV followed by ciphertext and tag
            byte[] plainWithIv = new byte[cipherText.length + INITIALIZATION_VECTOR_LEN];
            System.arraycopy(iv, 0, plainWithIv, 0, INITIALIZATION_VECTOR_LEN);
            // Continuing that example, the returned array is 12 + 21 = 33 bytes.
            System.arraycopy(cipherText, 0, plainWithIv, INITIALIZATION_VECTOR_LEN, cipherText.length);
            return plainWithIv;
        } catch (Exception ex) {
            Utils.printErrorStack("Encrypt failed.", ex);
            // Callers detect failure by the zero length.
            return new byte[0];
        }
    }

    public static String decryptWithGCM(byte[] cipherText, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 创建Key
            SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
            // The IV is read from the first 12 bytes, matching the layout written by
            // encryptWithGCM.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, cipherText, 0,
                INITIALIZATION_VECTOR_LEN);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);
            // The tag is checked here; a wrong key, altered data or input shorter than 12 bytes
            // throws and ends in null.
            byte[] decryptedText = cipher.doFinal(cipherText, INITIALIZATION_VECTOR_LEN,
                cipherText.length - INITIALIZATION_VECTOR_LEN);
            return new String(decryptedText, ENCODING);
        } catch (Exception ex) {
            Utils.printErrorStack("Decrypt failed.", ex);
            return null;
        }
    }
}
