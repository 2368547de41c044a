// Stand-in for the client's Stretched Mode plugin: off by default; while active the client's
// stretched mode is on.
package net.runelite.client.plugins.stretchedmode;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.game.GameClient;
import net.runelite.client.plugins.Plugin;

public class StretchedModePlugin extends Plugin
{
	@Inject
	private Client client;

	@Override
	protected boolean isEnabledByDefault()
	{
		return false;
	}

	@Override
	protected void startUp()
	{
		((GameClient) client).setStretchedEnabled(true);
	}

	@Override
	protected void shutDown()
	{
		((GameClient) client).setStretchedEnabled(false);
	}
}
