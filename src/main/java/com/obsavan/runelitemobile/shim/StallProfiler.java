package com.obsavan.runelitemobile.shim;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;

/**
 * Gated by the runelite.android.stallProfiler system property. A 10 ms sampler records
 * the stack of RuneLite's "Client" thread into a rolling window, and a BeforeRender listener
 * detects frames whose interval is far above the recent average. Each stall is logged with
 * what the Client thread was doing, attributed to non-JDK code. Nothing runs when the
 * property is off.
 **/
public final class StallProfiler
{
	/**
	 * Read once when the class loads. Changing the property later has no effect.
	 */
	static final boolean ENABLED = Boolean.getBoolean("runelite.android.stallProfiler");

	/**
	 * Parallel queues: the same position in times and stacks is one sample. Both are guarded by
	 * the lock on stacks.
	 */
	private static final ArrayDeque<long[]> times = new ArrayDeque<>();
	private static final ArrayDeque<String[]> stacks = new ArrayDeque<>();
	/**
	 * The first thread named "Client" is kept. If several threads share that name, the last one
	 * listed wins.
	 */
	private static volatile Thread client;
	private static long lastFrame, lastTick, lastLog;
	/**
	 * Running frame interval in ms. It starts at 50 ms before any frames are measured.
	 */
	private static double avg = 50.0;
	/**
	 * After 200 stall reports, logging stops for good.
	 */
	private static int logged;

	private StallProfiler()
	{
	}

	static void install()
	{
		if (!ENABLED)
		{
			return;
		}
		final Thread t = new Thread(StallProfiler::sampleLoop, "StallProfiler");
		t.setDaemon(true);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	private static void sampleLoop()
	{
		boolean registered = false;
		while (true)
		{
			try
			{
				Thread.sleep(10);
				// The first iterations only search for the Client thread. Event-bus registration
				// and sampling start only after it is found.
				if (client == null)
				{
					for (final Thread t : Thread.getAllStackTraces().keySet())
					{
						if ("Client".equals(t.getName()))
						{
							client = t;
						}
					}
					continue;
				}
				if (!registered && RuneLite.getInjector() != null)
				{
					RuneLite.getInjector().getInstance(EventBus.class).register(new Listener());
					registered = true;
					System.out.println("StallProfiler: active");
				}
				final StackTraceElement[] st = client.getStackTrace();
				// Keeps at most the top 40 frames of each stack.
				final String[] ss = new String[Math.min(st.length, 40)];
				for (int i = 0; i < ss.length; i++)
				{
					ss[i] = st[i].getClassName() + "." + st[i].getMethodName();
				}
				synchronized (stacks)
				{
					times.add(new long[]{System.nanoTime()});
					stacks.add(ss);
					while (times.size() > 300)  // about a 3 s window at 10 ms per sample
					{
						times.poll();
						stacks.poll();
					}
				}
			}
			catch (final Throwable t)
			{
				// Any failure is logged and followed by a 1 s pause instead of a 10 ms spin.
				System.err.println("StallProfiler: " + t);
				try
				{
					Thread.sleep(1000);
				}
				catch (final InterruptedException ignored)
				{
				}
			}
		}
	}

	/**
	 * True for a frame worth naming in a stall line: non-JDK code outside this shim, the
	 * event bus and callbacks, except classes with short obfuscated names.
	 **/
	static boolean interesting(final String frame)
	{
		if (frame.startsWith("java.") || frame.startsWith("jdk.")
			|| frame.startsWith("sun.") || frame.startsWith("com.google."))
		{
			return false;
		}
		if (frame.startsWith("net.runelite.client.eventbus.")
			|| frame.startsWith("net.runelite.client.callback."))
		{
			return false;
		}
		if (frame.startsWith("com.obsavan."))
		{
			return false;
		}
		final String cls = frame.substring(0, frame.lastIndexOf('.'));
		// "xy.run" gives class "xy", which has no dot and only 2 characters, so it is dropped.
		// "net.runelite.X.m" is kept.
		return cls.contains(".") || cls.length() > 4; // drop obfuscated n.b / wl.A names
	}

	static void frame()
	{
		final long now = System.nanoTime();
		final long prev = lastFrame;
		lastFrame = now;
		// The first frame only sets the baseline.
		if (prev == 0)
		{
			return;
		}
		final double dt = (now - prev) / 1e6;
		// Exponential moving average; outliers are capped at 3x the average before being blended in
		final boolean spike = dt > Math.max(avg * 1.7, avg + 35);
		// A 400 ms frame at avg 50 enters as 150 ms: 50*0.95 + 150*0.05 = 55.
		avg = avg * 0.95 + Math.min(dt, avg * 3) * 0.05;
		// The average is updated on every frame. Reports are limited to one per second.
		if (!spike || logged >= 200 || (now - lastLog) < 1_000_000_000L)
		{
			return;
		}
		lastLog = now;
		logged++;
		final Map<String, Integer> interval = new HashMap<>();
		final Map<String, Integer> code = new HashMap<>();
		int count = 0;
		synchronized (stacks)
		{
			final Iterator<long[]> ti = times.iterator();
			final Iterator<String[]> si = stacks.iterator();
			while (ti.hasNext())
			{
				final long t = ti.next()[0];
				final String[] s = si.next();
				// Only samples taken during the stalled interval count.
				if (t < prev || t > now)
				{
					continue;
				}
				count++;
				if (s.length > 0)
				{
					// The key is the top frame plus its caller.
					interval.merge(s[0] + (s.length > 1 ? " < " + s[1] : ""), 1, Integer::sum);
				}
				String attr = "-";
				// Uses the topmost frame that interesting() accepts, or "-" if none qualifies.
				for (final String f : s)
				{
					if (interesting(f))
					{
						attr = f;
						break;
					}
				}
				code.merge(attr, 1, Integer::sum);
			}
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("StallProfiler: frame %.0f ms (avg %.0f), %.0f ms after game tick, %d samples%n",
			dt, avg, lastTick == 0 ? -1 : (prev - lastTick) / 1e6, count));
		append(sb, "  top ", interval);
		append(sb, "  code ", code);
		System.out.print(sb);
	}

	private static void append(final StringBuilder sb, final String prefix, final Map<String, Integer> counts)
	{
		counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(5).forEach(e ->
			sb.append(prefix).append(e.getValue()).append("x ").append(e.getKey()).append('\n'));
	}

	/**
	 * Registered on RuneLite's EventBus once the injector is available.
	 **/
	public static final class Listener
	{
		@Subscribe
		public void onBeforeRender(final BeforeRender event)
		{
			frame();
		}

		@Subscribe
		public void onGameTick(final GameTick event)
		{
			lastTick = System.nanoTime();
		}
	}
}
