package com.obsavan.runelitemobile.shim;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Tells the launcher that the client came up. The system properties
 * runelite.android.readyFile and runelite.android.okFile name files that are
 * written (with the current time) once RuneLite's main window is showing.
 * Gives up after three minutes.
 */
final class LaunchConfirm
{
	static final String OK_FILE_PROPERTY = "runelite.android.okFile";
	static final String READY_FILE_PROPERTY = "runelite.android.readyFile";

	private LaunchConfirm() {}

	static void start()
	{
		String okPath = System.getProperty(OK_FILE_PROPERTY);
		String readyPath = System.getProperty(READY_FILE_PROPERTY);
		// Either property alone is enough. If both are unset or empty, no watcher thread is
		// started.
		if ((okPath == null || okPath.isEmpty()) && (readyPath == null || readyPath.isEmpty()))
		{
			return;
		}
		Thread t = new Thread(() ->
		{
			// Give up if the window has not appeared within three minutes.
			long deadline = System.currentTimeMillis() + 180_000;
			try
			{
				while (System.currentTimeMillis() < deadline)
				{
					for (Frame frame : Frame.getFrames())
					{
						// Matched by exact class name, so a subclass of that frame does not count.
						if (frame.isShowing() && "net.runelite.client.ui.ContainableFrame".equals(frame.getClass().getName()))
						{
							// The ready file is written before the ok file, and the message prints
							// only when an ok file is set.
							if (readyPath != null && !readyPath.isEmpty())
							{
								write(readyPath);
							}
							if (okPath != null && !okPath.isEmpty())
							{
								write(okPath);
								System.out.println("LaunchConfirm: RuneLite window is up, marked " + new File(okPath).getName() + " as working");
							}
							return;
						}
					}
					// Polls every 250 ms, so about 720 checks before the three-minute deadline.
					Thread.sleep(250);
				}
				System.err.println("LaunchConfirm: RuneLite's window never appeared");
			}
			catch (Throwable e)
			{
				System.err.println("LaunchConfirm: " + e);
			}
		}, "RuneLite-LaunchConfirm");
		t.setDaemon(true);
		t.start();
	}

	private static void write(String path) throws IOException
	{
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		// Replaces any existing content with the current epoch milliseconds.
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		}
	}
}
