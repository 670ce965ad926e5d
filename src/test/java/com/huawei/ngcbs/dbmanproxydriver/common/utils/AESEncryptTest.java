/*
 * Checks the AES-GCM helpers with a random 32-byte key: the round trip returns the text, and a
 * wrong key or an altered byte gives null rather than an exception. Also checks generateSecret
 * against a known PBKDF2 vector.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

class AESEncryptTest {
    @Test
    void gcmRoundTripsAndRefusesAWrongKeyOrAlteredBytes() {
        byte[] key = AESEncrypt.genRandomBytes(32);
        byte[] sealed = AESEncrypt.encryptWithGCM("secret text", key);
        assertEquals("secret text", AESEncrypt.decryptWithGCM(sealed, key));
        assertNull(AESEncrypt.decryptWithGCM(sealed, AESEncrypt.genRandomBytes(32)));
        // Flipping one bit at INITIALIZATION_VECTOR_LEN alters a byte past the IV-sized prefix, so
        // decryption must refuse it.
        sealed[AESEncrypt.INITIALIZATION_VECTOR_LEN] ^= 1;
        assertNull(AESEncrypt.decryptWithGCM(sealed, key));
    }

    @Test
    void generateSecretIsPbkdf2HmacSha256OfAHexSalt() throws Exception {
        // RFC 7914 section 11: P = "passwd", S = "salt", c = 1, first 32 bytes.
        String salt = BytesUtil.bytesToHexString("salt".getBytes(StandardCharsets.US_ASCII));
        // generateSecret takes its salt as hex, so the ASCII salt is hex-encoded first. The
        // expected result is upper-case hex of the derived bytes.
        assertEquals("55AC046E56E3089FEC1691C22544B605F94185216DDE0465E68B9D57C20DACBC",
                AESEncrypt.generateSecret(salt, 1, "passwd"));
    }
}
