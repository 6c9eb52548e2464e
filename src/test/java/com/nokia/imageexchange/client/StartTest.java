/*
 * Starts emulated phones without a service, each with one start-up condition changed, and checks
 * the screen each one reaches. Each test starts its own phone under a distinct IMEI and kills it
 * when done, except the unsigned case, which ends by quitting.
 */
package com.nokia.imageexchange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** Start-up: the main screen and client thread, and the checks that stop or warn before them. */
public class StartTest {

	@Test
	public void startsToMainScreenWithClientThread() throws Exception {
		Phone p = Phone.start("start", "356789012345670", Phone.map());
		try {
			p.awaitScreen("MessageForm [Image Exchange] | Start sharing", 30);
			assertEquals("true", p.get("client.isAlive()"));
			// The client's working folder must exist, with its public thumbnail folder and a
			// non-empty log.
			File work = new File(p.home, ".microemulator/filesystem/e/ImageExchangeLite");
			assertTrue(new File(work, "_PAlbTN/public").isDirectory());
			assertTrue(new File(work, "log.txt").length() > 0);
			p.press("Start");
			p.awaitScreen("TermsScreen [Terms of use]", 10);
			p.press("Accept");
			// No service here: the registration connects in vain, tells so and goes offline.
			p.awaitScreen("could not be reached", 60);
			assertEquals("Offline", p.get("screen.getConnectingText()"));
			assertTrue(p.log().contains("Sender client socket not opened"));
			p.press("OK");
			p.awaitScreen("MainScreen", 10);
			assertEquals("rows shown, title hidden", "false", p.get("screen.topBar.titleVisible"));
		} finally {
			p.kill();
		}
	}

	@Test
	public void unsignedJadStopsAtSigningMessage() throws Exception {
		Phone p = Phone.start("unsigned", "356789012345671", Phone.map("VerifyJad", null));
		p.awaitScreen("not signed", 30);
		assertTrue("the command quits", p.quitWith("press Cancel"));
	}

	@Test
	public void withoutFileApiShowsMessage() throws Exception {
		Map<String, String> sys = Phone.map("phone.imei", "356789012345672");
		// Built directly rather than through Phone.start, and unlike the PIM case below, without
		// the --impl file system argument.
		Phone p = new Phone(Phone.newHome("nofiles"), Phone.map(), sys);
		try {
			p.awaitScreen("no file access", 30);
		} finally {
			p.kill();
		}
	}

	@Test
	public void withoutPimWarnsAndGoesOn() throws Exception {
		// Registered: True keeps the client's start question away, which would race the warning.
		Map<String, String> sys = Phone.map("phone.imei", "356789012345673", "microedition.pim.version", null);
		Phone p = new Phone(Phone.newHome("nopim"), Phone.map("Registered", "True"), sys, "--impl", "org.microemu.cldc.file.FileSystem");
		try {
			p.awaitScreen("phonebook cannot be read", 30);
			p.press("Back");
			p.awaitScreen("MainScreen", 10);
		} finally {
			p.kill();
		}
	}
}
