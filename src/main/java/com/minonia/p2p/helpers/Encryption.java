package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	public Encryption(String password)
	{ initCiphers(password); }
	
	private static boolean initCiphers(String password)
	{
		boolean noError = true;
		try
		{
			byte[] bytes = password.getBytes("UTF-8");
			SecretKeySpec secretKey = new SecretKeySpec(bytes, "AES");
			
			encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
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
	
	public static InputStream encryptStream(InputStream inputStream, int bufferSize, long callbackInterval, ILogging logging, SNCRCipherInputStream$Callback callback)
	{
		return new SNCRCipherInputStream(inputStream, encryptCipher, bufferSize, callbackInterval, logging, callback);
	}
	
	public static InputStream decryptStream(InputStream inputStream, int bufferSize, long callbackInterval, ILogging logging, SNCRCipherInputStream$Callback callback)
	{
		return new SNCRCipherInputStream(inputStream, decryptCipher, bufferSize, callbackInterval, logging, callback);
	}
}
