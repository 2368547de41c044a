// Stand-in for a character of a Jagex account.
package net.runelite.client.rs.auth;

public class Account
{
	private final long accountId;
	private final String displayName;

	public Account(long accountId, String displayName)
	{
		this.accountId = accountId;
		this.displayName = displayName;
	}

	public long getAccountId()
	{
		return accountId;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
