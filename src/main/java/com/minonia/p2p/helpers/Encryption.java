/*
 * Builds AES ciphers in ECB mode with PKCS5 padding from a password, and wraps streams in
 * SNCRCipherInputStream to encrypt or decrypt them. The constructor must succeed first, because it
 * sets the static ciphers and the key that every later stream cipher is built from. Each new
 * instance replaces these for every caller.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	public Encryption(String password)
	{
		if (!initCiphers(password))
			throw new IllegalArgumentException("Cipher initialization failed");
	}
	
	private static boolean initCiphers(String password)
	{
		boolean noError = true;
		try
		{
			// The UTF-8 bytes are used as the AES key as they are, so the password must encode to
			// 16, 24 or 32 bytes; any other length fails init and the constructor throws
			// IllegalArgumentException.
			byte[] bytes = password.getBytes("UTF-8");
			SecretKeySpec secretKey = new SecretKeySpec(bytes, "AES");
			
			encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
			streamKey = secretKey;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			noError = false;
		}
		return noError;
	}
	
	public static Cipher encryptCipher;
	public static Cipher decryptCipher;
	private static SecretKeySpec streamKey;
	
	/**
	 * Each stream gets its own fresh cipher, since a cipher carries buffered block state between
	 * update calls.
	 */
	private static Cipher newStreamCipher(int mode)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, streamKey);
			return cipher;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public static InputStream encryptStream(InputStream inputStream, int bufferSize, long callbackInterval, ILogging logging, SNCRCipherInputStream$Callback callback)
	{
		return new SNCRCipherInputStream(inputStream, newStreamCipher(Cipher.ENCRYPT_MODE), bufferSize, callbackInterval, logging, callback);
	}
	
	public static InputStream decryptStream(InputStream inputStream, int bufferSize, long callbackInterval, ILogging logging, SNCRCipherInputStream$Callback callback)
	{
		return new SNCRCipherInputStream(inputStream, newStreamCipher(Cipher.DECRYPT_MODE), bufferSize, callbackInterval, logging, callback);
	}
}
