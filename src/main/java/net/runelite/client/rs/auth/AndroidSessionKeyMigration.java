package net.runelite.client.rs.auth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Re-keys saved Jagex accounts so that {@link Crypt} can decrypt them under
 * the fixed account name {@value #STABLE_USER}.
 *
 * <p>The key is {@code SHA-256(userName ++ machineId)}. Saved accounts found
 * under the previous {@code user.name} or an Android app user name
 * ({@code u0_aN}) are re-encrypted under {@value #STABLE_USER}.
 */
public final class AndroidSessionKeyMigration
{
	public static final String STABLE_USER = "runelite-mobile";

	private AndroidSessionKeyMigration()
	{
	}

	/**
	 * The key is SHA-256 over the UTF-8 user name, then machine-id. If machine-id can't be read,
	 * the digest covers the user name alone.
	 */
	private static byte[] key(String user) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(user.getBytes(StandardCharsets.UTF_8));
		try
		{
			md.update(Files.readAllBytes(Path.of("/etc/machine-id")));
		}
		catch (Exception ignored)
		{
		}
		return md.digest();
	}

	/**
	 * Points {@code user.name} at {@link #STABLE_USER} and re-encrypts the
	 * saved accounts under it; idempotent. The original file is kept as a
	 * {@code .bak} copy.
	 *
	 * @param home the home directory holding {@code .runelite/}
	 */
	public static void migrate(File home)
	{
		String prior = System.getProperty("user.name", "");
		// Set before the file check, so it applies even when no saved accounts exist.
		System.setProperty("user.name", STABLE_USER);

		File sessions = new File(home, ".runelite/jagex-accounts.dat");
		if (!sessions.isFile())
		{
			return;
		}
		try
		{
			byte[] blob = Files.readAllBytes(sessions.toPath());
			try
			{
				// Decrypting with the stable key means the file was already migrated, which makes
				// reruns a no-op.
				Crypt.decryptData(blob, key(STABLE_USER));
				return; // already stable-keyed
			}
			catch (Exception ignored)
			{
				// not stable-keyed: find it under a previous identity
			}
			byte[] plain = tryDecrypt(blob, prior);
			// Tries the prior user.name, then u0_a0 through u0_a19999, stopping at the first that
			// decrypts. That is up to 20,000 key derivations.
			for (int i = 0; plain == null && i < 20_000; i++)
			{
				plain = tryDecrypt(blob, "u0_a" + i);
			}
			if (plain == null)
			{
				System.err.println("AndroidSessionKeyMigration: saved Jagex accounts could not be decrypted");
				return;
			}
			File backup = new File(sessions.getPath() + ".bak");
			// The backup is written once, so later migrations keep the earliest file.
			if (!backup.exists())
			{
				Files.copy(sessions.toPath(), backup.toPath());
			}
			Files.write(sessions.toPath(), Crypt.encryptData(plain, key(STABLE_USER)));
			Arrays.fill(plain, (byte) 0);
			System.out.println("AndroidSessionKeyMigration: saved Jagex accounts re-keyed for RuneLite Mobile");
		}
		catch (Exception e)
		{
			System.err.println("AndroidSessionKeyMigration: " + e);
		}
	}

	private static byte[] tryDecrypt(byte[] blob, String user)
	{
		// A null or empty name is treated as absent.
		if (user == null || user.isEmpty())
		{
			return null;
		}
		try
		{
			return Crypt.decryptData(blob, key(user));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
