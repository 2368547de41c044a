// Stand-in for the client's draw manager: the game thread runs every listener after each frame.
package net.runelite.client.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class DrawManager
{
	private final List<Runnable> everyFrame = new CopyOnWriteArrayList<>();

	public void registerEveryFrameListener(Runnable r)
	{
		everyFrame.add(r);
	}

	public void processDrawComplete()
	{
		for (Runnable r : everyFrame)
		{
			r.run();
		}
	}
}
