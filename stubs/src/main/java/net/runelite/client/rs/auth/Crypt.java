// Stand-in for the client's store encryption: AES-GCM under the given 256-bit key, the 12-byte IV
// first. A wrong key fails the tag check and throws.
package net.runelite.client.rs.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt
{
	private Crypt()
	{
	}

	public static byte[] encryptData(byte[] plain, byte[] key) throws GeneralSecurityException
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = c.doFinal(plain);
		return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
	}

	public static byte[] decryptData(byte[] blob, byte[] key) throws GeneralSecurityException
	{
		if (blob.length < 12 + 16)
		{
			throw new GeneralSecurityException("data too short");
		}
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, blob, 0, 12));
		return c.doFinal(blob, 12, blob.length - 12);
	}
}
