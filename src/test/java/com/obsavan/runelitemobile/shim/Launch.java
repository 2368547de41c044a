package com.obsavan.runelitemobile.shim;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;

import net.runelite.client.RuneLite;
import net.runelite.client.ui.ClientUI;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program the way the launcher does, in this VM (one per test class) or in a new one,
 * with a fresh home folder, and keeps what it prints.
 */
final class Launch
{
	static final String NATIVE_DIR = System.getProperty("runelite.android.nativeDir");
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private Launch()
	{
	}

	static File newHome() throws IOException
	{
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Runs AndroidRuneLite.main in this VM and returns the main frame once it shows. */
	static Frame start(String... args) throws Throwable
	{
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
		AndroidRuneLite.main(args);
		return await(() -> Arrays.stream(Frame.getFrames())
			.filter(f -> f.isShowing() && f.getClass().getName().endsWith("ContainableFrame"))
			.findFirst().orElse(null));
	}

	/** The stream, also kept in what printed() returns. */
	private static PrintStream tee(PrintStream stream)
	{
		return new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				synchronized (printed)
				{
					printed.write(b);
				}
				stream.write(b);
			}
		}, true);
	}

	/** The client's sidebar, as the shim finds it: ClientUI's field. */
	static JTabbedPane sidebar() throws ReflectiveOperationException
	{
		Field field = ClientUI.class.getDeclaredField("sidebar");
		field.setAccessible(true);
		return (JTabbedPane) field.get(RuneLite.getInjector().getInstance(ClientUI.class));
	}

	static String printed()
	{
		synchronized (printed)
		{
			return printed.toString(StandardCharsets.UTF_8);
		}
	}

	/** Waits up to 20 s until the line shows in what the program printed. */
	static void awaitPrinted(String line)
	{
		await(() -> printed().contains(line) ? line : null);
	}

	static <T> T await(Supplier<T> condition)
	{
		long deadline = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < deadline)
		{
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value))
			{
				return value;
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		return fail("timed out; printed:\n" + printed());
	}

	/** The start command in a new VM: what it printed and its exit code, or -1 if it was still running after the given seconds. */
	static String[] spawn(File home, int seconds, List<String> properties, String... args) throws Exception
	{
		return spawn(home, seconds, "", properties, args);
	}

	/** The same, with lines typed into the client's standard input once it is up (after 6 s). */
	static String[] spawn(File home, int seconds, String input, List<String> properties, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-opens=java.desktop/java.awt=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + home, "-Drunelite.android.nativeDir=" + NATIVE_DIR));
		cmd.addAll(properties);
		cmd.add(AndroidRuneLite.class.getName());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		new Thread(() ->
		{
			try
			{
				Thread.sleep(6000);
				p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
				p.getOutputStream().flush();
			}
			catch (Exception ignored)
			{
				// the process ended first
			}
		}).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Thread reader = new Thread(() ->
		{
			try
			{
				p.getInputStream().transferTo(output);
			}
			catch (IOException ignored)
			{
			}
		});
		reader.start();
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		p.destroyForcibly().waitFor();
		reader.join();
		return new String[]{output.toString(StandardCharsets.UTF_8), ended ? String.valueOf(p.exitValue()) : "-1"};
	}
}
