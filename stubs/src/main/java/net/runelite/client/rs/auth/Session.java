// Stand-in for the client's saved Jagex session.
package net.runelite.client.rs.auth;

public class Session
{
	private final String sessionId;
	private final String sub;
	private final String nickname;

	public Session(String sessionId, String sub, String nickname)
	{
		this.sessionId = sessionId;
		this.sub = sub;
		this.nickname = nickname;
	}

	public String getSessionId()
	{
		return sessionId;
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
