package net.runelite.rlawt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class AWTContext
{
	private static final boolean PERF_LOG = Boolean.getBoolean("runelite.android.perflog");
	private static boolean nativesLoaded;

	public static synchronized void loadNatives()
	{
		if (nativesLoaded)
		{
			return;
		}
		if (!Boolean.getBoolean("runelite.android.gpu"))
		{
			throw new UnsatisfiedLinkError("GPU mode is off (enable 'GPU mode (experimental)' in the launcher)");
		}
		System.load(System.getProperty("runelite.android.nativeDir") + "/librlawt_android.so");
		String mgLib = System.getProperty("runelite.android.mgLib");
		if (!nInit(mgLib))
		{
			throw new UnsatisfiedLinkError("could not load " + mgLib);
		}
		// Set only after nInit succeeds, so a failed load is tried again on the next call.
		nativesLoaded = true;
	}

	private final Component component;
	private boolean created;

	// readback target, blitted into the canvas each swap
	private BufferedImage image;
	private int[] pixels = new int[0];

	private final int[] wh = new int[4];

	// per-5s perf: game+GL time (time outside swap waits), GPU wait, readback, canvas draw
	private long fpsStart = System.nanoTime();
	private int fpsFrames;
	private int swaps;
	private long lastSwapEnd;
	private long gameNs;
	private long waitNs;
	private long copyNs;
	private long drawNs;

	public AWTContext(Component c)
	{
		loadNatives();
		component = c;
	}

	public void destroy()
	{
		if (created)
		{
			nDestroy();
		}
		// Cleared so a second destroy does not call nDestroy again.
		created = false;
	}

	public void configurePixelFormat(int r, int g, int b)
	{
	}

	public void configureMultisamples(int samples)
	{
	}

	public int getFramebuffer(boolean onWin32)
	{
		return nFramebuffer(component.getWidth(), component.getHeight());
	}

	// GL_FRONT when rendering goes to the default framebuffer (0),
	// otherwise the color attachment of the offscreen framebuffer
	public int getBufferMode()
	{
		return getFramebuffer(true) == 0 ? 0x0404 /* GL_FRONT */ : 0x8CE0 /* GL_COLOR_ATTACHMENT0 */;
	}

	public void createGLContext()
	{
		String result = nCreate();
		System.out.println("GPU mode: " + result);
		if (!result.startsWith("OK"))
		{
			throw new IllegalStateException("GPU mode: " + result);
		}
		System.out.println("GPU mode: proc lookup " + nProbe());
		created = true;
	}

	public int setSwapInterval(int interval)
	{
		return 0;
	}

	public void makeCurrent()
	{
		nMakeCurrent(true);
	}

	public void detachCurrent()
	{
		nMakeCurrent(false);
	}

	public void swapBuffers()
	{
		long t0 = System.nanoTime();
		// The first swap has no previous end, so it adds no game time.
		if (lastSwapEnd != 0)
		{
			gameNs += t0 - lastSwapEnd;
		}
		++swaps;

		// reallocate the readback image when the canvas size changes
		int cw = Math.max(1, component.getWidth()), ch = Math.max(1, component.getHeight());
		if (image == null || image.getWidth() != cw || image.getHeight() != ch)
		{
			image = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
			// pixels shares the image's backing array, so nSwap writes straight into the image; it
			// must be refreshed whenever the image is replaced.
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		}

		int n = nSwap(pixels, wh);
		// nSwap reports microseconds; multiplying by 1000 keeps every sum in nanoseconds, and the
		// long cast keeps the product from overflowing int.
		waitNs += (long) wh[2] * 1000;
		copyNs += (long) wh[3] * 1000;
		if (n == 0 || wh[0] != cw || wh[1] != ch)
		{
			// no frame yet, or pixels no longer match the canvas mid-resize
			lastSwapEnd = System.nanoTime();
			return;
		}

		long t2 = System.nanoTime();
		Graphics g = component.getGraphics();
		if (g != null) // null while the component is not displayable
		{
			try
			{
				g.drawImage(image, 0, 0, null);
			}
			finally
			{
				g.dispose();
			}
		}
		// Counts only frames whose pixels matched the canvas; swaps counts every call.
		++fpsFrames;
		long t3 = System.nanoTime();
		drawNs += t3 - t2;
		lastSwapEnd = t3;

		if (PERF_LOG && t3 - fpsStart >= 5_000_000_000L)
		{
			// Sums are in nanoseconds, so dividing by 1e6 per swap gives ms per swap; e.g. gameNs
			// 50,000,000 over 5 swaps is 10.0. Math.max avoids dividing by zero.
			double ms = 1e6 * Math.max(1, swaps);
			System.out.printf("GPU mode: %.1f frames/s presented (%dx%d); ms/frame: game+GL %.1f, GPU wait %.1f, readback %.1f, canvas draw %.1f%n",
				1e9 * fpsFrames / (t3 - fpsStart), wh[0], wh[1],
				gameNs / ms, waitNs / ms, copyNs / ms, drawNs / ms);
			fpsStart = t3;
			swaps = fpsFrames = 0;
			gameNs = waitNs = copyNs = drawNs = 0;
		}
	}

	public long getGLContext()
	{
		return 0;
	}

	public long getCGLShareGroup()
	{
		return 0; // only used on macOS
	}

	public long getGLXDisplay()
	{
		return 0; // only used on X11
	}

	public long getWGLHDC()
	{
		return 0; // only used on Windows
	}

	private static native String nProbe();
	private static native boolean nInit(String mgLib);
	private static native String nCreate();
	private static native void nMakeCurrent(boolean attach);
	private static native int nSwapInterval(int interval);
	private static native int nFramebuffer(int w, int h);
	// swap + read back into pixels, returns nonzero if the image was updated;
	// wh receives width, height, GPU wait (us), readback (us)
	private static native int nSwap(int[] pixels, int[] wh);
	private static native void nDestroy();
}
