// Stand-in for the client's saved Jagex sessions: JSON in ~/.runelite/jagex-accounts.dat,
// encrypted with Crypt under SHA-256 of user.name then /etc/machine-id.
package net.runelite.client.rs.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SessionStore
{
	private final Gson gson;

	@Inject
	public SessionStore(Gson gson)
	{
		this.gson = gson;
	}

	private static File file()
	{
		return new File(System.getProperty("user.home"), ".runelite/jagex-accounts.dat");
	}

	private static byte[] key() throws GeneralSecurityException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(System.getProperty("user.name", "").getBytes(StandardCharsets.UTF_8));
		try
		{
			md.update(Files.readAllBytes(Path.of("/etc/machine-id")));
		}
		catch (IOException ignored)
		{
			// no machine id: the user name alone
		}
		return md.digest();
	}

	public List<Session> load() throws IOException
	{
		if (!file().isFile())
		{
			return new ArrayList<>();
		}
		try
		{
			byte[] plain = Crypt.decryptData(Files.readAllBytes(file().toPath()), key());
			return gson.fromJson(new String(plain, StandardCharsets.UTF_8), new TypeToken<List<Session>>()
			{
			}.getType());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("unable to decrypt saved sessions", e);
		}
	}

	public void save(List<Session> sessions) throws IOException
	{
		try
		{
			file().getParentFile().mkdirs();
			Files.write(file().toPath(), Crypt.encryptData(gson.toJson(sessions).getBytes(StandardCharsets.UTF_8), key()));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}
}
