/*
 * Tests AndroidSessionKeyMigration.migrate on account stores. The first test saves a store under
 * one user.name, switches user.name, runs migrate, and checks that the store then loads under
 * STABLE_USER. The original bytes must survive in a .bak copy, and a second run must leave the
 * file byte for byte the same. The second test feeds migrate random bytes and checks that it only
 * prints an error.
 */
package com.obsavan.runelitemobile.shim;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import net.runelite.client.rs.auth.AndroidSessionKeyMigration;
import net.runelite.client.rs.auth.Session;
import net.runelite.client.rs.auth.SessionStore;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 6: saved accounts re-keyed to the stable user name. */
class AndroidSessionKeyMigrationTest
{
	@Test
	void aStoreOfAnEarlierUserOrAnAppUserOpensAfterMigrateAndARerunChangesNothing() throws Exception
	{
		// the earlier user.name is what the VM has at the launch; an app user is found by trying
		for (String[] users : new String[][]{{"alice", "alice"}, {"u0_a123", "someone-else"}})
		{
			File home = Launch.newHome();
			// The store is written under this user name, which is the one the migration has to
			// recover.
			System.setProperty("user.name", users[0]);
			new SessionStore(new Gson()).save(List.of(new Session("session-1", "sub-1", "Nick")));
			File store = new File(home, ".runelite/jagex-accounts.dat");
			byte[] original = Files.readAllBytes(store.toPath());

			System.setProperty("user.name", users[1]);
			AndroidSessionKeyMigration.migrate(home);
			// migrate leaves user.name set to STABLE_USER, so the load below uses the new key.
			assertEquals(AndroidSessionKeyMigration.STABLE_USER, System.getProperty("user.name"));
			assertEquals("sub-1", new SessionStore(new Gson()).load().get(0).getSub());
			// The backup holds the store exactly as it was before migrate.
			assertArrayEquals(original, Files.readAllBytes(new File(store.getPath() + ".bak").toPath()));

			byte[] migrated = Files.readAllBytes(store.toPath());
			// A second run on an already migrated store must not rewrite it.
			AndroidSessionKeyMigration.migrate(home);
			assertArrayEquals(migrated, Files.readAllBytes(store.toPath()));
		}
	}

	@Test
	void anUnreadableStoreIsLeftAloneWithItsMessage() throws Exception
	{
		File home = Launch.newHome();
		File store = new File(home, ".runelite/jagex-accounts.dat");
		store.getParentFile().mkdirs();
		byte[] garbage = new byte[100];
		// A fixed seed gives the same hundred bytes on every run.
		new Random(1).nextBytes(garbage);
		Files.write(store.toPath(), garbage);

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard error so the migration's message can be checked.
		System.setErr(new PrintStream(printed, true));
		try
		{
			AndroidSessionKeyMigration.migrate(home);
		}
		finally
		{
			// Restored in finally so later tests print normally even if migrate throws.
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("could not be decrypted"), printed.toString());
		assertArrayEquals(garbage, Files.readAllBytes(store.toPath()));
		// No backup is made when nothing was migrated.
		assertFalse(new File(store.getPath() + ".bak").exists());
	}
}
