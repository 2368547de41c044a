// Stand-in for the client's GPU plugin: off by default. While active it drives the shim's
// net.runelite.rlawt.AWTContext, reached by reflection, as that class's caller does: a context on
// the game canvas, then per game frame makeCurrent, getFramebuffer and swapBuffers.
package net.runelite.client.plugins.gpu;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.game.GameClient;
import net.runelite.client.plugins.Plugin;

public class GpuPlugin extends Plugin
{
	@Inject
	private Client client;

	private Object context;
	private Method makeCurrent, getFramebuffer, swapBuffers, destroy;

	@Override
	protected boolean isEnabledByDefault()
	{
		return false;
	}

	@Override
	protected void startUp() throws Exception
	{
		Class<?> awt = Class.forName("net.runelite.rlawt.AWTContext");
		try
		{
			context = awt.getConstructor(Component.class).newInstance(client.getCanvas());
			awt.getMethod("createGLContext").invoke(context);
		}
		catch (InvocationTargetException e)
		{
			// the natives refused or the context failed: the plugin does not start
			System.err.println("GpuPlugin: " + e.getCause());
			throw new Exception(e.getCause().toString(), e.getCause());
		}
		makeCurrent = awt.getMethod("makeCurrent");
		getFramebuffer = awt.getMethod("getFramebuffer", boolean.class);
		swapBuffers = awt.getMethod("swapBuffers");
		destroy = awt.getMethod("destroy");
		((GameClient) client).setGpuFrame(this::frame);
	}

	private void frame()
	{
		try
		{
			makeCurrent.invoke(context);
			getFramebuffer.invoke(context, false);
			swapBuffers.invoke(context);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void shutDown() throws Exception
	{
		((GameClient) client).setGpuFrame(null);
		destroy.invoke(context);
	}
}
