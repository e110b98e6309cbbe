package com.ellazo.securekeypad.main;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key data store of the secure keypads, one object per process (the
 * com.ellazo.smartweb.keypad_secure.main name is the same object). It holds the keys typed so far
 * and a symmetric AES key: the caller takes the key, hands it to the keypad ("symmetricKey"), and
 * decrypts the keypad's encrypted result with getDecryptedData. Encrypted data is a random 16-byte
 * IV followed by AES/CBC/PKCS5Padding of the typed bytes; nothing typed gives an empty array.
 */
public class KeyDataManager {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Always holds the keypad_secure subclass, so both package names reach this one object.
	 */
	private static KeyDataManager instance = null;

	private final SecureRandom random = new SecureRandom();
	/** One entry per key press, in order. */
	private final List<byte[]> keyData = new ArrayList<byte[]>();
	private byte[] symmetricKey = null;

	protected KeyDataManager() {
	}

	/**
	 * context is not used. The first call creates the instance under the class lock.
	 */
	public static synchronized KeyDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new com.ellazo.smartweb.keypad_secure.main.KeyDataManager();
		}
		return instance;
	}

	/**
	 * Starts a new input: what was typed before is wiped. The symmetric key stays.
	 */
	public synchronized void initialize() throws KeyDataException {
		removeAllKeyData();
	}

	public synchronized void setSymmetricKey(byte[] key) throws KeyDataException {
		// AES takes only 128-, 192- or 256-bit keys. Other lengths are refused here rather than
		// failing later in the cipher.
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new KeyDataException("symmetric key must be an AES key of 16, 24 or 32 bytes");
		}
		// Copied so that later changes to the caller's array do not change the key.
		symmetricKey = key.clone();
	}

	/**
	 * The process's symmetric key; a random 16-byte AES key is made on first use.
	 */
	public synchronized byte[] getSymmetricKey() {
		// Made lazily, so getEncryptedData and getDecryptedData also create a key if none was set.
		if (symmetricKey == null) {
			symmetricKey = new byte[16];
			random.nextBytes(symmetricKey);
		}
		// A copy, so the caller cannot alter the stored key.
		return symmetricKey.clone();
	}

	public synchronized void appendKeyData(byte[] data) throws KeyDataException {
		if (data == null || data.length == 0) {
			throw new KeyDataException("empty key data");
		}
		// Copied because removeKeyData zero-fills stored arrays, which must not touch the caller's
		// buffer.
		keyData.add(data.clone());
	}

	/**
	 * Removes the last key typed, if any.
	 */
	public synchronized void removeKeyData() {
		if (!keyData.isEmpty()) {
			// The removed bytes are zeroed before being dropped, so the typed key does not linger
			// in memory.
			Arrays.fill(keyData.remove(keyData.size() - 1), (byte) 0);
		}
	}

	public synchronized void removeAllKeyData() {
		for (byte[] data : keyData) {
			Arrays.fill(data, (byte) 0);
		}
		keyData.clear();
	}

	/**
	 * Number of keys typed (a key may be more than one byte).
	 */
	public synchronized int getInputCount() {
		return keyData.size();
	}

	public synchronized String getInputText() {
		// new String(byte[]) decodes with the platform default charset.
		return new String(plainText());
	}

	public synchronized byte[] getPlainText() throws KeyDataException {
		return plainText();
	}

	public synchronized byte[] getEncryptedData() throws KeyDataException {
		byte[] plain = plainText();
		// No input gives an empty array with no IV. getDecryptedData returns empty input unchanged
		// to match.
		if (plain.length == 0) {
			return plain;
		}
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		// A fresh random IV on every call, so the same input encrypts differently each time.
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0);
		// The concatenated plain text is wiped once it is no longer needed.
		Arrays.fill(plain, (byte) 0);
		// IV first, then ciphertext. For example, 5 typed bytes pad to one 16-byte block, giving a
		// 32-byte result.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	/**
	 * End-to-end mode would encrypt for a server key, and the keypad is given none.
	 */
	public synchronized byte[] getEncryptedE2eData() throws KeyDataException {
		throw new KeyDataException("no end-to-end encryption key");
	}

	/**
	 * Reverses getEncryptedData under the current symmetric key.
	 */
	public synchronized byte[] getDecryptedData(byte[] data) throws KeyDataException {
		if (data == null) {
			throw new KeyDataException("no data to decrypt");
		}
		if (data.length == 0) {
			return data;
		}
		// The shortest valid data is the IV plus one 16-byte block, so 32 bytes.
		if (data.length < 2 * IV_LENGTH) {
			throw new KeyDataException("not encrypted key data");
		}
		// Bytes 0-15 are the IV and the rest is the ciphertext. A different key or altered data
		// usually fails on padding, which comes back as KeyDataException.
		return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH);
	}

	private byte[] plainText() {
		int length = 0;
		for (byte[] data : keyData) {
			length += data.length;
		}
		byte[] plain = new byte[length];
		int offset = 0;
		for (byte[] data : keyData) {
			System.arraycopy(data, 0, plain, offset, data.length);
			offset += data.length;
		}
		return plain;
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data, int offset) throws KeyDataException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(getSymmetricKey(), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			throw new KeyDataException("symmetric key operation failed: " + e.getMessage(), e);
		}
	}
}
