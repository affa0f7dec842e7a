package com.mx.brisarex.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 hashes (lower-case hex) of files, strings and bytes, and AES encryption.
 * <p>
 * Cipher format: AES/CBC/PKCS5Padding; the 128-bit key is the MD5 of the UTF-8 key text; a random
 * 16-byte IV is written in front of the cipher text. The text methods carry that as Base64
 * (no line breaks), URL-encoded in UTF-8, so the result can be put into a URL query as it is.
 */
public class CryptoUtils {
    private static final String TAG = "CryptoUtils";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /** Key of {@link #encrypt(byte[])}, used for resources uploaded by the note sync. */
    private static final String RESOURCE_KEY = "mx-note-resource";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * MD5 of the file's content, or null when the file cannot be read.
     */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.logError(TAG, "getFileMd5 " + file + ": " + e);
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * MD5 of the UTF-8 bytes of the text; also used to turn URLs into file names.
     */
    public static String md5Hex(String text) {
        return md5(text.getBytes(UTF_8));
    }

    /**
     * MD5 of the bytes.
     */
    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 of the bytes, without line breaks.
     */
    public static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * Bytes of Base64 text written by {@link #encodeBase64(byte[])}.
     */
    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /**
     * Encrypts the UTF-8 text with the key; the result is URL-encoded Base64.
     */
    public static String encrypt(String text, String key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] sealed = seal(Cipher.ENCRYPT_MODE, key, text.getBytes(UTF_8));
        return URLEncoder.encode(Base64.encodeToString(sealed, Base64.NO_WRAP), "UTF-8");
    }

    /**
     * Reverses {@link #encrypt(String, String)} with the same key.
     */
    public static String decrypt(String text, String key)
            throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] sealed = Base64.decode(URLDecoder.decode(text, "UTF-8"), Base64.NO_WRAP);
        return new String(seal(Cipher.DECRYPT_MODE, key, sealed), UTF_8);
    }

    /**
     * Encrypts resource bytes with the resource key, in the format described above (raw
     * bytes, IV first).
     */
    public static byte[] encrypt(byte[] data) {
        try {
            return seal(Cipher.ENCRYPT_MODE, RESOURCE_KEY, data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts (IV generated and put in front) or decrypts (IV read from the front).
     */
    private static byte[] seal(int mode, String key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(
                MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8)), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        }
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        cipher.init(mode, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
