package com.ibm.cdi.rad804ifix8041.workaround;

import static com.ibm.cdi.rad804ifix8041.workaround.ReplaceBundleEntryForJSDT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agentstandin.Agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplaceBundleEntryForJSDTTest {

	private static final String PROFILE = "My Profile";
	private static final String ORDINARY = "org.eclipse.core.runtime=org.eclipse.platform;org.eclipse.core.runtime_3.5.0|3.5.0|4|RESOLVED";

	@TempDir
	Path appData;

	private Path bundleFile() throws Exception {
		Path dir = appData.resolve("adapters/eclipse/" + PROFILE + "/com.ibm.sdp.eclipse.ide");
		// Only the folder is made, so each test decides whether the bundle file exists.
		Files.createDirectories(dir);
		return dir.resolve(BUNDLE_FILE);
	}

	private static String lines(String... lines) {
		// NEWLINE follows every line, the last included, matching how a rewritten file is expected
		// to end.
		return String.join(NEWLINE, lines) + NEWLINE;
	}

	@Test
	void updateReplacesEachWrongLineAndKeepsTheRest() throws Exception {
		Path file = bundleFile();
		// Input joins with "\n" and has no final break, yet the expected text uses lines(), so the
		// whole file is rewritten.
		Files.writeString(file, String.join("\n", "#bundles", WRONG_JSDT_CORE, WRONG_JSDT_MANI, ORDINARY,
				WRONG_JSDT_SUPPORT_FF, WRONG_JSDT_SUPPORT_IE, WRONG_JSDT_UI));

		assertTrue(Agent.run(appData.toString(), PROFILE, true).isOK());
		assertEquals(lines("#bundles", GOOD_JSDT_CORE, GOOD_JSDT_MANI, ORDINARY,
				GOOD_JSDT_SUPPORT_FF, GOOD_JSDT_SUPPORT_IE, GOOD_JSDT_UI), Files.readString(file));
	}

	@Test
	void fileStaysWhenInstallingOrWhenNoLineIsWrong() throws Exception {
		Path file = bundleFile();
		String wrong = lines(ORDINARY, WRONG_JSDT_CORE, WRONG_JSDT_UI);
		Files.writeString(file, wrong);
		assertTrue(Agent.run(appData.toString(), PROFILE, false).isOK());
		assertEquals(wrong, Files.readString(file));

		// No final newline here, so equality shows the file was not rewritten.
		String right = ORDINARY + "\n" + GOOD_JSDT_CORE;
		Files.writeString(file, right);
		assertTrue(Agent.run(appData.toString(), PROFILE, true).isOK());
		assertEquals(right, Files.readString(file));
	}

	@Test
	void updateWithoutBundleFileMakesNone() throws Exception {
		Path file = bundleFile();
		assertTrue(Agent.run(appData.toString(), PROFILE, true).isOK());
		assertFalse(Files.exists(file));
	}
}
