/*
 * Tests the account service as the account panel uses it. On the desktop path a shell wrapper runs
 * the native login helper and must add one session even when the flow runs twice. The test then
 * loads, reads, switches to and removes that session. On the Android path the service waits for a
 * browse bridge. The test installs one by reflection: a Desktop peer whose browse sends lines to
 * the loopback port and secret named in the URI. The service must fail without the bridge and on
 * cancellation, and must keep only a token that arrives with the right secret.
 */
package com.obsavan.runelitemobile.shim;

import com.google.gson.Gson;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import net.runelite.client.RuneLite;
import net.runelite.client.rs.auth.Account;
import net.runelite.client.rs.auth.JagexAuthService;
import net.runelite.client.rs.auth.Session;
import net.runelite.client.rs.auth.SessionStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: JagexAuthService as the client's account panel calls it. */
class JagexAuthServiceTest
{
	private static JagexAuthService auth;

	@BeforeAll
	static void launch() throws Throwable
	{
		Launch.newHome();
		Launch.start();
		auth = RuneLite.getInjector().getInstance(JagexAuthService.class);
	}

	/**
	 * An unsigned three-part token: a base64url header of {}, a payload with sub and nickname, and
	 * an empty signature.
	 */
	private static String token(String sub, String nickname)
	{
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "."
			+ b64.encodeToString(("{\"sub\":\"" + sub + "\",\"nickname\":\"" + nickname + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
	}

	@Test
	void desktopLoginAddsASessionOnceThenItIsSwitchedToAndRemoved() throws Exception
	{
		File login = File.createTempFile("jagexauth", ".sh");
		// The wrapper puts the sub and nickname in the helper's environment and passes its
		// arguments through.
		Files.writeString(login.toPath(), "#!/bin/sh\nJAGEXAUTH_SUB=s7 JAGEXAUTH_NICKNAME=Seven exec " + Launch.NATIVE_DIR + "/jagexauth \"$@\"\n");
		login.setExecutable(true);
		System.setProperty("runelite.jagexauth", login.getPath());
		// Characters listed for session-s7 as id:name pairs; index 1 is Yan, account 702.
		System.setProperty("jagexauth.characters.session-s7", "701:Zed,702:Yan");
		int before = auth.getSessions().size();
		// false picks the desktop flow. It is set back to true in finally because the other test
		// needs the Android flow.
		System.setProperty("runelite.android", "false");
		try
		{
			auth.performJagexAuthFlow();
			// Running it twice adds only one session, in memory and in the store.
			auth.performJagexAuthFlow();
		}
		finally
		{
			System.setProperty("runelite.android", "true");
		}
		assertEquals(before + 1, auth.getSessions().size());
		assertEquals(before + 1, new SessionStore(new Gson()).load().size());

		// get blocks until the store has been reloaded.
		auth.loadFromStore().get();
		Session session = auth.getSessions().stream().filter(s -> s.getSub().equals("s7")).findFirst().orElseThrow();
		assertEquals("Seven", session.getNickname());
		Account[] characters = auth.getAccounts(session.getSessionId());
		assertEquals("Yan", characters[1].getDisplayName());

		auth.switchJagexAccount("702", "Yan", "session-s7");
		Launch.awaitPrinted("Client: switched to character Yan (account 702, session session-s7)");
		// The switch also saves the character's name to the session memory file.
		assertEquals("Yan", Files.readString(JagexSessionMemory.file().toPath()));

		auth.removeSession(session);
		assertEquals(before, auth.getSessions().size());
		assertEquals(before, new SessionStore(new Gson()).load().size());
	}

	@Test
	void androidLoginTakesOnlyATokenWithTheSecretAndFailsWhenCancelledOrWithoutABridge() throws Exception
	{
		// With no browse bridge the flow fails, and the message names Desktop#browse.
		IOException noBridge = assertThrows(IOException.class, auth::performJagexAuthFlow);
		assertTrue(noBridge.getMessage().contains("Desktop#browse"), noBridge.getMessage());

		System.setProperty("jagexauth.characters.session-a1", "801:Ann");
		// The first line carries a prefix that is not the URI's secret and must be ignored; only
		// the second session is kept.
		installBridge(secret -> List.of("0123 id_token: " + token("intruder", "X"), secret + " id_token: " + token("a1", "Ann")));
		auth.performJagexAuthFlow();
		assertTrue(auth.getSessions().stream().anyMatch(s -> s.getSub().equals("a1")));
		assertTrue(auth.getSessions().stream().noneMatch(s -> s.getSub().equals("intruder")));

		installBridge(secret -> List.of(secret + " cancelled"));
		IOException cancelled = assertThrows(IOException.class, auth::performJagexAuthFlow);
		// A line holding the secret and cancelled ends the flow with an error whose message ends
		// in cancelled.
		assertTrue(cancelled.getMessage().endsWith("cancelled"), cancelled.getMessage());
	}

	/**
	 * The launcher's Desktop#browse bridge: opens the loopback port the URI names and sends the
	 * lines made from the URI's secret, one connection each.
	 */
	@SuppressWarnings("unchecked")
	private static void installBridge(Function<String, List<String>> lines) throws Exception
	{
		// Sets the X11 desktop peer's static state so Desktop counts browse as supported without
		// loading its native library.
		Class<?> x11 = Class.forName("sun.awt.X11.XDesktopPeer");
		set(x11, "initExecuted", true);
		set(x11, "nativeLibraryLoaded", true);
		Field actions = x11.getDeclaredField("supportedActions");
		actions.setAccessible(true);
		((List<Desktop.Action>) actions.get(null)).add(Desktop.Action.BROWSE);

		Class<?> peerType = Class.forName("java.awt.peer.DesktopPeer");
		// Any call other than browse returns whether it is isSupported, so every isSupported query
		// answers true.
		Object peer = Proxy.newProxyInstance(JagexAuthServiceTest.class.getClassLoader(), new Class<?>[]{peerType}, (p, m, args) ->
		{
			if (m.getName().equals("browse"))
			{
				String query = ((URI) args[0]).getQuery();
				// The regex matches the whole query and keeps only the group: port=5123&secret=abc
				// gives 5123. The secret is the run of word characters after secret=.
				int port = Integer.parseInt(query.replaceAll(".*port=(\\d+).*", "$1"));
				String secret = query.replaceAll(".*secret=(\\w+).*", "$1");
				// Sending on a separate thread lets browse return while the service listens on the
				// port.
				new Thread(() ->
				{
					for (String line : lines.apply(secret))
					{
						// One connection per line, each ending in a newline.
						try (Socket s = new Socket("127.0.0.1", port); OutputStream out = s.getOutputStream())
						{
							out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
						}
						catch (IOException e)
						{
							// An IOException cannot leave the lambda, so it is rethrown unchecked.
							throw new IllegalStateException(e);
						}
					}
				}).start();
				return null;
			}
			return m.getName().equals("isSupported");
		});
		Field field = Desktop.class.getDeclaredField("peer");
		field.setAccessible(true);
		// Replaces the peer of the shared Desktop instance, which the service uses from then on.
		field.set(Desktop.getDesktop(), peer);
	}

	private static void set(Class<?> type, String name, boolean value) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.setBoolean(null, value);
	}
}
