package com.obsavan.runelitemobile.shim;

import javax.swing.RepaintManager;

/**
 * RepaintManager that paints Swing's dirty regions while holding caciocavallo's
 * CTCScreen.SCREEN_LOCK, so Swing painting is serialized with other users of that
 * lock. If the lock cannot be found, the default manager is kept and painting
 * stays unlocked.
 *
 * With StallProfiler enabled, paints that hold the lock for more than 8 ms are
 * logged (up to 300 times).
 */
final class LockingRepaintManager extends RepaintManager
{
	static final Object LOCK;
	private static int slowLogs;

	/**
	 * Looked up reflectively, so this class still loads without caciocavallo; LOCK is then null.
	 */
	static
	{
		Object found = null;
		try
		{
			found = Class.forName("com.github.caciocavallosilano.cacio.ctc.CTCScreen")
				.getField("SCREEN_LOCK").get(null);
		}
		catch (Throwable e)
		{
			System.err.println("LockingRepaintManager: no CTCScreen.SCREEN_LOCK (" + e + "), painting unlocked");
		}
		LOCK = found;
	}

	static void install()
	{
		// synchronized(null) would throw, so the manager is installed only when the lock was
		// found.
		if (LOCK == null)
		{
			return;
		}
		setCurrentManager(new LockingRepaintManager());
	}

	@Override
	public void paintDirtyRegions()
	{
		long waitStart = System.nanoTime();
		synchronized (LOCK)
		{
			// heldStart − waitStart is the time spent blocked waiting for the lock.
			long heldStart = System.nanoTime();
			super.paintDirtyRegions();
			long heldNs = System.nanoTime() - heldStart;
			// 8_000_000 ns is 8 ms; at most 300 such lines are printed.
			if (StallProfiler.ENABLED && heldNs > 8_000_000 && slowLogs < 300)
			{
				slowLogs++;
				System.out.printf("StallProfiler: Swing paint held SCREEN_LOCK %.1f ms (waited %.1f ms)%n",
					heldNs / 1e6, (heldStart - waitStart) / 1e6);
			}
		}
	}
}
