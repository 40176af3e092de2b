package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short secrets, such as the repository password kept in OSTEMP/svnAuth.properties, with
 * an AES key kept in a separate key file (OSTEMP/svnAuth.key). The key file is created by the
 * first encryption and then reused; deleting it makes the stored values unreadable, which is how
 * the cached credentials are discarded.
 *
 * The encrypted text is Base64 of a random 12-byte IV followed by the AES/GCM output, so it can be
 * stored as a property value.
 */
public class CryptoUtils {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 256;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encrypts a text with the key in keyFile, creating the key file if it does not exist yet.
	 * @param plainText - the text to encrypt; null gives null
	 * @param keyFile - the key file
	 * @return the encrypted text as Base64
	 * @throws GeneralSecurityException if the key is not valid or encryption fails
	 * @throws IOException if the key file cannot be read or written
	 */
	public static String encrypt(String plainText, File keyFile) throws GeneralSecurityException, IOException {
		if (plainText == null) {
			return null;
		}
		SecretKey key = keyFile.exists() ? readKey(keyFile) : createKey(keyFile);
		byte[] iv = new byte[IV_BYTES];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		ByteBuffer result = ByteBuffer.allocate(iv.length + encrypted.length);
		result.put(iv).put(encrypted);
		return Base64.getEncoder().encodeToString(result.array());
	}

	/**
	 * Decrypts a text made by encrypt with the same key file.
	 * @param encryptedText - the Base64 text; null gives null
	 * @param keyFile - the key file used for encryption
	 * @return the original text
	 * @throws GeneralSecurityException if the text was not made with this key or was altered
	 * @throws IOException if the key file is missing or cannot be read
	 */
	public static String decrypt(String encryptedText, File keyFile) throws GeneralSecurityException, IOException {
		if (encryptedText == null) {
			return null;
		}
		if (!keyFile.exists()) {
			throw new IOException("The key file " + keyFile.getAbsolutePath() + " does not exist, the value cannot be decrypted.");
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encryptedText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("The encrypted value is not valid Base64.", e);
		}
		if (data.length <= IV_BYTES) {
			throw new GeneralSecurityException("The encrypted value is too short.");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, readKey(keyFile), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		byte[] decrypted = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static SecretKey readKey(File keyFile) throws GeneralSecurityException, IOException {
		byte[] encoded = Files.readAllBytes(keyFile.toPath());
		if (encoded.length != 16 && encoded.length != 24 && encoded.length != 32) {
			throw new GeneralSecurityException("The key file " + keyFile.getAbsolutePath() + " does not hold a valid key.");
		}
		return new SecretKeySpec(encoded, ALGORITHM);
	}

	/**
	 * Makes a new random key and writes it to keyFile, readable and writable by the owner only
	 * where the file system allows it.
	 */
	private static SecretKey createKey(File keyFile) throws GeneralSecurityException, IOException {
		KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
		generator.init(KEY_BITS, RANDOM);
		SecretKey key = generator.generateKey();
		if (keyFile.getParentFile() != null) {
			keyFile.getParentFile().mkdirs();
		}
		Files.write(keyFile.toPath(), key.getEncoded());
		boolean restricted = keyFile.setReadable(false, false) && keyFile.setReadable(true, true)
				&& keyFile.setWritable(false, false) && keyFile.setWritable(true, true);
		BIFLogger.verbose("Key file created: " + keyFile.getAbsolutePath() + " - owner only: " + restricted, false);
		return key;
	}
}
