package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.runelite.client.RuneLite;
import net.runelite.client.rs.auth.Account;
import net.runelite.client.rs.auth.JagexAuthService;
import net.runelite.client.rs.auth.Session;

/**
 * Remembers the last Jagex character in ~/.runelite/android-last-character.txt
 * and passes it as --character on the next launch when none was given. When no
 * character was passed, a single saved Jagex character is selected automatically.
 */
public final class JagexSessionMemory
{
	/**
	 * Set only by addSavedCharacter(). It must run before autoSelectSingleCharacter() for the skip
	 * to take effect.
	 */
	private static boolean characterPassed;

	private JagexSessionMemory()
	{
	}

	static File file()
	{
		return new File(System.getProperty("user.home"), ".runelite/android-last-character.txt");
	}

	/**
	 * Records the character so the next launch can reuse it. Blank or null forgets it.
	 */
	public static void remember(String displayName)
	{
		try
		{
			File file = file();
			// Null or empty deletes the file. A whitespace-only name is written, but on read it is
			// trimmed to empty and ignored.
			if (displayName == null || displayName.isEmpty())
			{
				Files.deleteIfExists(file.toPath());
				return;
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), displayName.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			System.err.println("JagexSessionMemory: " + e);
		}
	}

	/**
	 * When no character was passed and the saved sessions hold exactly one
	 * character, switches to it. Any other count is left to the Jagex Accounts panel.
	 */
	static void autoSelectSingleCharacter()
	{
		if (characterPassed)
		{
			return;
		}
		try
		{
			JagexAuthService auth = RuneLite.getInjector().getInstance(JagexAuthService.class);
			// The count runs only after saved sessions have loaded. If loading completes
			// exceptionally, the callback is skipped and nothing is logged.
			auth.loadFromStore().thenRun(() ->
			{
				String sessionId = null;
				Account only = null;
				int count = 0;
				for (Session session : auth.getSessions())
				{
					Account[] accounts = auth.getAccounts(session.getSessionId());
					if (accounts == null)
					{
						// Sessions with no account list contribute nothing to the count.
						continue;
					}
					for (Account a : accounts)
					{
						count++;
						only = a;
						sessionId = session.getSessionId();
					}
				}
				// The count spans all sessions, so two sessions with one character each give 2 and
				// nothing is selected. A count of 1 guarantees that only and sessionId are set.
				if (count == 1 && only.getDisplayName() != null)
				{
					System.out.println("JagexSessionMemory: one saved Jagex character, selecting it");
					auth.switchJagexAccount(Long.toString(only.getAccountId()), only.getDisplayName(), sessionId);
				}
				else
				{
					System.out.println("JagexSessionMemory: " + count + " saved Jagex characters, pick one in the Jagex Accounts panel");
				}
			});
		}
		catch (Throwable e)
		{
			System.err.println("JagexSessionMemory: " + e);
		}
	}

	/**
	 * Appends --character with the remembered name when none was passed. Returns
	 * the arguments unchanged otherwise or on any error.
	 */
	static String[] addSavedCharacter(String[] args)
	{
		// Only the exact argument "--character" counts as a passed character.
		if (Arrays.asList(args).contains("--character"))
		{
			characterPassed = true;
			return args;
		}
		try
		{
			File file = file();
			if (!file.isFile())
			{
				return args;
			}
			// Trimmed, so a trailing newline or spaces in the file are ignored.
			String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			if (saved.isEmpty())
			{
				return args;
			}
			List<String> out = new ArrayList<>(Arrays.asList(args));
			out.add("--character");
			out.add(saved);
			characterPassed = true;
			System.out.println("JagexSessionMemory: reusing saved Jagex session for the last character");
			return out.toArray(new String[0]);
		}
		catch (Exception e)
		{
			System.err.println("JagexSessionMemory: " + e);
			return args;
		}
	}
}
