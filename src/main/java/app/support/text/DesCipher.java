/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, keyed by the key string's
 * bytes and using the shared iv. encrypt returns Base642 text of the cipher bytes; decrypt decodes
 * that text first. Both return null on any failure.
 */
package app.support.text;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class DesCipher {

	/**
	 * Read on every call, so it must hold the same eight bytes at decryption as at encryption.
	 */
	public static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };

	public static String decrypt(String message,String key) {
		try {
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
			new SecureRandom();
			byte[] rawKeyData = key.getBytes();
			// DESKeySpec takes the first eight key bytes and throws for fewer, which ends in a
			// null result.
			DESKeySpec keySpec = new DESKeySpec(rawKeyData);
			SecretKey sk = SecretKeyFactory
					.getInstance("DES")
					.generateSecret(keySpec);
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, sk, paramSpec);
			byte[] decryptedMessageBytes = c
					.doFinal(Base642.decode(message));
			String decryptedMessage = new String(decryptedMessageBytes);
			return decryptedMessage;
		} catch (Exception e) {
		}
		return null;
	}

	public static String encrypt(String message,String key){

		byte[] rawKeyData = key.getBytes();
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		DESKeySpec dks;
        try {
            dks = new DESKeySpec(rawKeyData);
            final SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
            final Cipher cpt = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cpt.init(Cipher.ENCRYPT_MODE ,secretKey,paramSpec);
            byte[] encryptData = cpt.doFinal(message.getBytes());
            return Base642.encode(encryptData);
        } catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
