package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: a client that cannot start ends the process with code 3. */
class StartupFailureTest
{
	@Test
	void anOptionTheClientRefusesExitsWithCode3() throws Exception
	{
		String[] run = Launch.spawn(Launch.newHome(), 60, List.of(), "--no-such-option");
		assertEquals("3", run[1], run[0]);
		assertTrue(run[0].contains("RuneLite crashed during startup"), run[0]);
	}

	@Test
	void theClientsFatalErrorDialogExitsWithCode3() throws Exception
	{
		// a home whose .runelite is a file: the client cannot make its folder
		File home = Launch.newHome();
		Files.writeString(new File(home, ".runelite").toPath(), "not a folder");
		String[] run = Launch.spawn(home, 60, List.of());
		assertEquals("3", run[1], run[0]);
		assertTrue(run[0].contains("StartupWatch: RuneLite showed its startup error dialog"), run[0]);
	}
}
