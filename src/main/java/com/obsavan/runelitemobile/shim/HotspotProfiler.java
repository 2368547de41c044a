package com.obsavan.runelitemobile.shim;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the thread named "Client" every 20 ms and reports what it spends time in.
 * Enabled by launching with -Drunelite.android.hotspots=true. Every 15 seconds it prints
 * the share of samples whose top frame is in org.lwjgl, followed by:
 *   top      — the top two frames of each sample.
 *   code     — the first non-LWJGL frame that StallProfiler considers interesting.
 */
final class HotspotProfiler
{
	/**
	 * Off unless the property is exactly "true"; when off, install() starts no thread.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.android.hotspots");
	private static final long WINDOW_NS = 15_000_000_000L;

	private HotspotProfiler() {}

	static void install()
	{
		if (!ENABLED)
		{
			return;
		}
		Thread t = new Thread(HotspotProfiler::loop, "HotspotProfiler");
		t.setDaemon(true);
		t.start();
	}

	private static void loop()
	{
		Thread target = null;
		Map<String, Integer> top = new HashMap<>();
		Map<String, Integer> caller = new HashMap<>();
		int samples = 0;
		int lwjgl = 0;
		long windowStart = System.nanoTime();
		while (true)
		{
			try
			{
				Thread.sleep(20);
				// If the Client thread is missing or has died, rescan all threads by name. The
				// last match wins, and this tick takes no sample.
				if (target == null || !target.isAlive())
				{
					target = null;
					for (Thread t : Thread.getAllStackTraces().keySet())
					{
						if ("Client".equals(t.getName()))
						{
							target = t;
						}
					}
					continue;
				}
				StackTraceElement[] stack = target.getStackTrace();
				// A thread that has not started or has just ended can report an empty stack; such
				// ticks are not counted.
				if (stack.length == 0)
				{
					continue;
				}
				samples++;
				String topFrame = stack[0].getClassName() + "." + stack[0].getMethodName();
				if (topFrame.startsWith("org.lwjgl."))
				{
					lwjgl++;
				}
				// Top two frames: the call and its immediate caller.
				top.merge(topFrame + (stack.length > 1 ? " < " + stack[1].getClassName() + "." + stack[1].getMethodName() : ""), 1, Integer::sum);
				// First non-LWJGL frame: the client code that called into GL.
				String codeFrame = "-";
				for (StackTraceElement e : stack)
				{
					String frame = e.getClassName() + "." + e.getMethodName();
					if (!frame.startsWith("org.lwjgl.") && StallProfiler.interesting(frame))
					{
						codeFrame = frame;
						break;
					}
				}
				caller.merge(codeFrame, 1, Integer::sum);

				long now = System.nanoTime();
				// A report is due only on a sampled tick, so while no Client thread exists nothing
				// is printed and the window keeps growing.
				if (now - windowStart >= WINDOW_NS)
				{
					StringBuilder sb = new StringBuilder(String.format("Hotspots: %d Client samples, %d%% in GL calls%n",
						samples, samples == 0 ? 0 : lwjgl * 100 / samples));
					append(sb, "  top ", top, samples, 8);
					append(sb, "  code ", caller, samples, 6);
					System.out.print(sb);
					top.clear();
					caller.clear();
					samples = 0;
					lwjgl = 0;
					windowStart = now;
				}
			}
			catch (Throwable e)
			{
				// Any failure is logged and the loop backs off 1 s; the loop never exits, and
				// interrupts are ignored.
				System.err.println("HotspotProfiler: " + e);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}

	private static void append(StringBuilder sb, String prefix, Map<String, Integer> counts, int total, int limit)
	{
		// Subtracting counts cannot overflow because each is at most the sample count. Ties come
		// out in HashMap order.
		counts.entrySet().stream()
			.sorted((a, b) -> b.getValue() - a.getValue())
			.limit(limit)
			.forEach(e -> sb.append(prefix)
				.append(e.getValue() * 100 / Math.max(1, total))
				.append("% ")
				.append(e.getKey())
				.append('\n'));
	}
}
