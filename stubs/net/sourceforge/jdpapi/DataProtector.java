/*
 * Stand-in for the jdpapi library's DataProtector (Windows DPAPI), which no registry serves.
 * It protects data with AES-GCM under a key derived from the entropy bytes and the OS user name,
 * so only the same user with the same entropy can unprotect it. AuthContext uses it on Windows only.
 */
package net.sourceforge.jdpapi;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataProtector {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public DataProtector(byte[] entropy) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(entropy);
            digest.update(System.getProperty("user.name").getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest.digest(), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public byte[] protect(String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Failed to protect data", ex);
        }
    }

    public String unprotect(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Failed to unprotect data", ex);
        }
    }
}
