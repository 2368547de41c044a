// Stand-in for the client's id token reader: decodes the token's payload (no signature check).
package net.runelite.client.rs.auth;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JagexAuthJwt
{
	private String sub;
	private String nickname;

	public static JagexAuthJwt decode(String token, Gson gson)
	{
		String[] parts = token.split("\\.");
		if (parts.length < 2)
		{
			throw new IllegalArgumentException("not a JWT");
		}
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		return gson.fromJson(payload, JagexAuthJwt.class);
	}

	public String getSub()
	{
		return sub;
	}

	public String getNickname()
	{
		return nickname;
	}
}
