/*
 * Decrypts Base64 text that was RSA-encrypted block by block, using a public key given as Base64
 * X.509 data. formatPublicKey builds the key, and decryptPackets decrypts each ciphertext block
 * and joins the plaintext.
 */
package com.yunos.tv.appstore.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    private final static String ENCRYPT_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private final static String ENCRYPT_ALGORITHM_FACTORY = "RSA";

    /**
     * Each doFinal call gets at most 256 bytes. An RSA ciphertext block is the key size in bytes,
     * so this matches a 2048-bit key.
     */
    private final static int MAX_DECRYPT_BLOCK = 256;

    public static String decryptPackets(String content, String secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, formatPublicKey(secretKey));
        byte[] dataBytes = Base64.decode(content, Base64.DEFAULT);
        int inputLen = dataBytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // For example, 600 input bytes are decrypted as the blocks at offsets 0 (256 bytes), 256
        // (256 bytes) and 512 (88 bytes).
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {

                cache = cipher.doFinal(dataBytes, offSet, MAX_DECRYPT_BLOCK);

            } else {
                cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();

        // The bytes are decoded with the platform default charset.
        return new String(decryptedData);
    }

    public static Key formatPublicKey(String base64Code) throws Exception {

        byte[] decoded = Base64.decode(base64Code, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        Key publicKey = KeyFactory.getInstance(ENCRYPT_ALGORITHM_FACTORY).generatePublic(keySpec);
        return publicKey;
    }

}
