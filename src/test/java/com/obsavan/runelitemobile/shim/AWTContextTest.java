package com.obsavan.runelitemobile.shim;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import net.runelite.rlawt.AWTContext;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 25: the rules AWTContext's natives and swaps rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AWTContextTest
{
	/** A component whose graphics draw into an image. */
	private static final class Surface extends Component
	{
		final BufferedImage drawn = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);

		@Override
		public Graphics getGraphics()
		{
			return drawn.createGraphics();
		}
	}

	@Test
	@Order(1)
	void nativesLoadOnlyInGpuModeAndAFailedLibraryIsTriedAgain()
	{
		System.setProperty("runelite.android.gpu", "false");
		UnsatisfiedLinkError off = assertThrows(UnsatisfiedLinkError.class, AWTContext::loadNatives);
		assertTrue(off.getMessage().startsWith("GPU mode is off"));

		System.setProperty("runelite.android.gpu", "true");
		System.setProperty("runelite.android.mgLib", "libnot-there.so");
		assertEquals("could not load libnot-there.so", assertThrows(UnsatisfiedLinkError.class, AWTContext::loadNatives).getMessage());
		System.setProperty("runelite.android.mgLib", "libm.so.6");
		AWTContext.loadNatives();
	}

	/** A context on the surface, in GPU mode, as the GPU plugin makes it. */
	private static AWTContext created(Surface surface)
	{
		System.setProperty("runelite.android.gpu", "true");
		System.setProperty("runelite.android.mgLib", "libm.so.6");
		surface.setSize(200, 100);
		AWTContext context = new AWTContext(surface);
		context.createGLContext();
		return context;
	}

	@Test
	void swapsDrawTheirFramesAtTheComponentSizeAndSkipAMismatch()
	{
		Surface surface = new Surface();
		AWTContext context = created(surface);
		context.getFramebuffer(false);
		context.swapBuffers();
		int first = surface.drawn.getRGB(199, 99);
		assertEquals(0x40, first & 0xff);
		context.getFramebuffer(false);
		context.swapBuffers();
		assertNotEquals(first, surface.drawn.getRGB(199, 99));

		// resized between the framebuffer and the swap: the frame no longer fits and is not drawn
		int before = surface.drawn.getRGB(10, 10);
		context.getFramebuffer(false);
		surface.setSize(150, 100);
		context.swapBuffers();
		assertEquals(before, surface.drawn.getRGB(10, 10));
		context.destroy();
	}

	@Test
	void destroyTwiceDestroysTheNativeContextOnce()
	{
		Surface surface = new Surface();
		AWTContext first = created(surface);
		first.destroy();
		AWTContext second = created(surface);
		// a second native destroy would take the live context down with it
		first.destroy();
		assertNotEquals(0, second.getFramebuffer(false));
	}
}
