/*
 * Converts strings to and from Base64 text through DES in CBC mode with PKCS7 padding. encrypt
 * takes UTF-8 bytes, encrypts them and Base64-encodes the result with NO_WRAP, while decrypt
 * reverses those steps into a UTF-8 string. Each private helper builds a fresh key, cipher and IV
 * on every call, so calls share no state.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
    public static String decrypt(String address) {
        if (address == null) {
            return null;
        }
        byte[] temp = null;
        try {
            // Any failure in decoding or decryption is swallowed and leaves temp null, so the
            // method returns an empty string instead of throwing; only a null input yields null.
            temp = decryptBytes(android.util.Base64.decode(address.getBytes("utf-8"), android.util.Base64.NO_WRAP),"".getBytes());
        } catch (Exception ignored) {
        }
        if (temp == null) {
            return "";
        } else {
            try {
                return new String(temp, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }

    private static byte[] decryptBytes(byte[] message, byte[] key) throws Exception {
        // The IV is a constant, so equal plaintext and key always give equal ciphertext; both
        // helpers must keep identical IV bytes for a round trip to succeed.
        byte[] DES = {1, 2, 3, 4, 5, 6, 7, 8};
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        // This runs on every call; Security.addProvider returns -1 and changes nothing when the
        // provider is already installed.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Cipher  encryptCipher =  Cipher.getInstance("DES/CBC/PKCS7Padding", "");
        IvParameterSpec iv = new IvParameterSpec(DES);
        encryptCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        return encryptCipher.doFinal(message);
    }

    public static String encrypt(String message) {
        if (message == null) {
            return null;
        }
        byte[] temp = null;
        try {
            temp = encryptBytes(message.getBytes("utf-8"),"".getBytes("utf-8"));
        } catch (Exception ignored) {
        }
        return Base64.encodeToString(temp, Base64.NO_WRAP);
    }

    private static byte[] encryptBytes(byte[] message, byte[] key) throws Exception {
        byte[] DES = {1, 2, 3, 4, 5, 6, 7, 8};
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        Cipher encryptCipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "");
        IvParameterSpec iv = new IvParameterSpec(DES);
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return encryptCipher.doFinal(message);
    }
}
