// Stand-in for the Jagex sign-in service. The session of an id token is "session-" + its subject;
// the characters of a session are what -Djagexauth.characters.<session id>=ID:NAME,... gives.
package net.runelite.client.rs.auth;

import com.google.gson.Gson;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JagexAuthClient
{
	private final Gson gson;

	@Inject
	public JagexAuthClient(Gson gson)
	{
		this.gson = gson;
	}

	public String getSessionId(String idToken) throws IOException
	{
		try
		{
			return "session-" + JagexAuthJwt.decode(idToken, gson).getSub();
		}
		catch (RuntimeException e)
		{
			throw new IOException("the service refused the id token", e);
		}
	}

	public Account[] getAccounts(String sessionId) throws IOException
	{
		String list = System.getProperty("jagexauth.characters." + sessionId);
		if (list == null)
		{
			throw new IOException("unknown session " + sessionId);
		}
		String[] entries = list.isBlank() ? new String[0] : list.split(",");
		Account[] accounts = new Account[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			String[] idName = entries[i].split(":", 2);
			accounts[i] = new Account(Long.parseLong(idName[0].trim()), idName[1].trim());
		}
		return accounts;
	}
}
