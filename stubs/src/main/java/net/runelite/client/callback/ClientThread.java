// Stand-in for the client's game-thread work queue: the game thread runs the queued tasks between
// frames, and an invokeLater task again each frame until it returns true.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.inject.Singleton;

@Singleton
public class ClientThread
{
	private final Queue<BooleanSupplier> tasks = new ConcurrentLinkedQueue<>();

	public void invoke(Runnable r)
	{
		invokeLater(() ->
		{
			r.run();
			return true;
		});
	}

	public void invokeLater(BooleanSupplier task)
	{
		tasks.add(task);
	}

	/** Called by the game thread between frames. */
	public void runQueued()
	{
		for (int n = tasks.size(); n > 0; n--)
		{
			BooleanSupplier task = tasks.poll();
			boolean done = true;
			try
			{
				done = task.getAsBoolean();
			}
			catch (RuntimeException e)
			{
				System.err.println("ClientThread: " + e);
			}
			if (!done)
			{
				tasks.add(task);
			}
		}
	}
}
