/*
 * Checks what is remembered about a Jagex character. With one saved character for a session, the
 * launch switches to it and writes its name to JagexSessionMemory.file(). With two, nothing is
 * switched. addSavedCharacter puts the remembered name into the next launch's arguments. The
 * methods run in @Order and share state: the second and third read the file the first one wrote.
 */
package com.obsavan.runelitemobile.shim;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.List;

import net.runelite.client.rs.auth.Session;
import net.runelite.client.rs.auth.SessionStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Job 5: the remembered character. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JagexSessionMemoryTest
{
	@Test
	@Order(1)
	void theOneSavedCharacterIsSwitchedToAndRemembered() throws Throwable
	{
		Launch.newHome();
		System.setProperty("user.name", "runelite-mobile");
		// The character list for session-s1 holds id:name entries, so 101:Alice is one character;
		// the printed switch line echoes it as account 101.
		System.setProperty("jagexauth.characters.session-s1", "101:Alice");
		new SessionStore(new Gson()).save(List.of(new Session("session-s1", "s1", "Nick")));

		Launch.start();
		Launch.awaitPrinted("Client: switched to character Alice (account 101, session session-s1)");
		Launch.await(() -> JagexSessionMemory.file().isFile());
		assertEquals("Alice", Files.readString(JagexSessionMemory.file().toPath()));
	}

	@Test
	@Order(2)
	void twoCharactersSwitchNothing() throws Exception
	{
		System.setProperty("jagexauth.characters.session-s1", "102:Bob,103:Carol");
		// This is called directly on the running client. With two entries it only logs the count,
		// so the file still holds Alice from the first test.
		JagexSessionMemory.autoSelectSingleCharacter();
		Launch.awaitPrinted("JagexSessionMemory: 2 saved Jagex characters");
		assertFalse(Launch.printed().contains("switched to character Bob"));
		assertEquals("Alice", Files.readString(JagexSessionMemory.file().toPath()));
	}

	@Test
	@Order(3)
	void theNextLaunchPassesTheRememberedCharacterButKeepsAPassedOne()
	{
		assertArrayEquals(new String[]{"--character", "Alice"}, JagexSessionMemory.addSavedCharacter(new String[0]));
		String[] passed = {"--character", "Bob"};
		// An argument array that already names a character comes back as the same instance, not as
		// a copy.
		assertSame(passed, JagexSessionMemory.addSavedCharacter(passed));
	}
}
