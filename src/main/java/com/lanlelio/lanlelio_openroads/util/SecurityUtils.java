package com.lanlelio.lanlelio_openroads.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Security utilities for the program
 */
public abstract class SecurityUtils {
    private static final String KEY_PHRASE = "KEY_PHRASE_PLACEHOLDER";

    /**
     * Encrypt a string using the program key
     *
     * @param encodand the un-encrypted string to be encrypted
     * @return encrypted string
     * @throws SecurityUtilsException
     */
    public static String enc(String encodand) throws SecurityUtilsException {
        if (encodand == null)
            return "";
        try {
            SecretKey key = getKey();
            byte[] cleartext = encodand.getBytes("UTF8");
            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(cleartext),Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            throw new SecurityUtilsException(e);
        } catch (GeneralSecurityException e) {
            throw new SecurityUtilsException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUtilsException(e);
        }
    }

    /**
     * Helper method to get the key
     *
     * @return SecretKey
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static SecretKey getKey() throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        DESKeySpec keySpec = new DESKeySpec(KEY_PHRASE.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * Decrypt the string
     *
     * @param decodand the encrypted string to decrypt
     * @return un-encrypted string
     * @throws SecurityUtilsException
     */
    public static String dec(String decodand) throws SecurityUtilsException {
        if (decodand == null)
            return "";
        try {
            byte[] encryptedBytes = Base64.decode(decodand, Base64.DEFAULT);
            // again, cipher is not thread safe :(
            Cipher cipher = Cipher.getInstance("DES");
            SecretKey key = getKey();
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
            return (new String(plainTextBytes));

        } catch (GeneralSecurityException e) {
            throw new SecurityUtilsException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurityUtilsException(e);
        }
    }

    /**
     * Exception class for the security utils
     */
    public static class SecurityUtilsException extends Exception {
        private static final long serialVersionUID = 1L;

        public SecurityUtilsException(Throwable cause) {
            super("SecurityException", cause);
        }
    }
}
