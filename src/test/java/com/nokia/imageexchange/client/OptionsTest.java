package com.nokia.imageexchange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ImageService;

/**
 * The Options menu: connection, reset, terms, help and about, software update, backup, exit; on a
 * phone that presents itself as a Nokia S60 (model 0), where the software can also come over STOMP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	/**
	 * Every restart reuses this IMEI, so the service keeps seeing the same device; job7's second
	 * phone uses a different one so that it starts unregistered.
	 */
	static final String IMEI = "356789012345641";
	static final String[] S60 = {"--device", "org/microemu/device/default/s60.xml"};
	private static ImageService service;
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		// The service must start first, because Phone.service sets the data folder whose keystore
		// Phone.start hands to the phones started after it.
		service = Phone.service("options");
		phone = UploadTest.registered("options", IMEI, Phone.map(), S60);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The phone is killed before the service it talks to is stopped.
		phone.kill();
		service.stop();
	}

	/** Exits the app from its Options menu and starts it again with these JAD changes. */
	private static Phone restart(String... jad) throws Exception {
		// ended(0) checks without waiting, so Exit is chosen only when the app is still running.
		if (!phone.ended(0)) {
			phone.key("SOFT1");
			assertTrue("Exit quits", phone.quitWith("pick Exit"));
		}
		Map<String, String> properties = Phone.map(jad);
		// IntranetTestServer=True is added after the jad pairs on every restart, so it is always
		// present.
		properties.put("IntranetTestServer", "True");
		// The home folder is the old one, so records stored before the restart are read again;
		// null leaves the default SMS number.
		phone = Phone.start(phone.home, IMEI, null, properties, S60);
		phone.awaitScreen("MainScreen", 30);
		return phone;
	}

	/**
	 * SOFT1 opens the Options list, and each entry is picked in turn, one menu level per entry.
	 */
	private static void option(String... entries) throws Exception {
		phone.key("SOFT1");
		for (String entry : entries) {
			phone.pick(entry);
		}
	}

	@Test
	public void job2ConnectionSwitchIsKeptAcrossRestart() throws Exception {
		option("Disable");
		phone.await("screen.getConnectingText()", "Offline", 30);
		phone.await("client.connected", "false", 30);
		option("Enable");
		phone.await("screen.getConnectingText()", "Connected", 90);
		option("Disable");
		phone.await("client.connected", "false", 30);
		restart();
		// The 3 s pause gives the restarted client time to start before isOnline() is read, so
		// false means the disabled switch was loaded from storage.
		ExchangeUser.sleepMillis(3000);
		assertEquals("false", phone.get("client.isOnline()"));
		// The connection is enabled again here, so the later tests start online.
		option("Enable");
		phone.await("screen.getConnectingText()", "Connected", 90);
	}

	@Test
	public void job3ResetAccountRegistersAnewNextStart() throws Exception {
		List devices = (List) Phone.path(RegistrationTest.account(service, IMEI), ".devices");
		int before = devices.size();
		// Reset account is under Settings; the client must report registered as false before
		// restart, so that registration runs on the next start.
		option("Settings", "Reset account");
		phone.await("client.registered", "false", 10);
		restart();
		option("Enable");
		RegistrationTest.acceptTerms(phone);
		assertEquals("a new device", before + 1, devices.size());
	}

	@Test
	public void job4TermsHelpAndAboutOpenAndGoBack() throws Exception {
		option("Settings", "Terms");
		assertTrue(phone.awaitScreen("TermsForm", 10).contains("ACME IMAGE EXCHANGE SERVICE TERMS"));
		// Close leaves the terms form and Back leaves the Settings list.
		phone.press("Close");
		phone.press("Back");
		phone.awaitScreen("MainScreen", 10);
		option("Help");
		// Browsing photos is the help text's HELP_TITLE entry.
		assertTrue(phone.awaitScreen("MessageForm [Help]", 10).contains("Browsing photos"));
		phone.press("Back");
		phone.press("Back");
		option("About");
		// Phone describes each form item after a ' | ', so this fragment matches an item that
		// starts with About.
		String about = phone.awaitScreen("| About", 10);
		assertTrue(about, about.contains("Version 0.21.0") && about.contains("https://127.0.0.1:8443/"));
		phone.press("Back");
		phone.press("Back");
		phone.awaitScreen("MainScreen", 10);
	}

	@Test
	public void job5NewerVersionIsOffered() throws Exception {
		File software = new File(Phone.serviceData, "software");
		software.mkdirs();
		// The service offers version.txt as version 0.22 with the note Faster uploads; the
		// expected dialog is SW_UPDATE_MESSAGE filled with those two parts. The jar is just the
		// two bytes PK, which are compared back after the install.
		Files.write(new File(software, "version.txt").toPath(), "0.22 Faster uploads".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(software, "ImageExchangeLite.jad").toPath(), "MIDlet-Version: 0.22.0\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(software, "ImageExchangeLite.jar").toPath(), new byte[] {'P', 'K'});
		restart();
		phone.awaitScreen("Version 0.22 is available: Faster uploads", 90);
		// Later dismisses the offer without quitting, so the next start offers it again.
		phone.press("Later");
		phone.awaitScreen("MainScreen", 10);
		restart();
		phone.awaitScreen("Version 0.22 is available", 90);
		// Without UseS60SwUpdate, choosing Update quits the app and writes getSwUsingHttp exit
		// requested to its log.
		assertTrue("the app quits for the download", phone.quitWith("press Update"));
		assertTrue(phone.log().contains("getSwUsingHttp exit requested"));
		// With UseS60SwUpdate the package comes over STOMP into the install folder.
		restart("UseS60SwUpdate", "True");
		phone.awaitScreen("Version 0.22 is available", 90);
		phone.press("Update");
		File installed = new File(phone.home, ".microemulator/filesystem/e/ImageExchangeLite/ImageExchangeLite.jar");
		// The jar is polled for up to 60 times 500 ms, 30 s in all, because the transfer runs
		// after Update is pressed.
		for (int wait = 0; wait < 60 && !installed.exists(); wait++) {
			ExchangeUser.sleepMillis(500);
		}
		assertEquals("PK", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
		assertEquals("MIDlet-Version: 0.22.0\n", new String(Files.readAllBytes(new File(installed.getParentFile(), "ImageExchangeLite.jad").toPath()),
				StandardCharsets.UTF_8));
		// The software folder is removed so that later starts get no update offer.
		Phone.delete(software);
	}

	@Test
	public void job6BackupAndRestore() throws Exception {
		restart("Backup", "Begin");
		File work = new File(phone.home, ".microemulator/filesystem/e/ImageExchangeLite");
		// The client writes the backup as it starts, which can be after the main screen shows.
		for (int wait = 0; wait < 60 && !phone.log().contains("createBackup: finally entered"); wait++) {
			ExchangeUser.sleepMillis(500);
		}
		DataInputStream backup = new DataInputStream(new FileInputStream(new File(work, "backup.dat")));
		// The backup header is checked as written: the UTF string LIB, the int 1, an int that is
		// not checked, then the UTF string 0.21.0 where the account record begins.
		assertEquals("LIB", backup.readUTF());
		assertEquals(1, backup.readInt());
		backup.readInt();
		assertEquals("account record", "0.21.0", backup.readUTF());
		backup.close();
		String account = phone.get("client.accountId");
		// A fresh phone with the same photos and the backup.
		File home = Phone.newHome("restored");
		// The restored home gets the same photos, so only the backup carries the account over.
		for (File photo : phone.photos.listFiles()) {
			Files.copy(photo.toPath(), new File(home, ".microemulator/filesystem/e/Images/" + photo.getName()).toPath());
		}
		new File(home, ".microemulator/filesystem/e/ImageExchangeLite").mkdirs();
		Files.copy(new File(work, "backup.dat").toPath(), new File(home, ".microemulator/filesystem/e/ImageExchangeLite/backup.dat").toPath());
		// The restored phone keeps the same IMEI but gets no S60 host arguments, and it starts
		// with Backup=Restore.
		Phone restored = Phone.start(home, IMEI, null, Phone.map("IntranetTestServer", "True", "Backup", "Restore"));
		try {
			restored.await("client.accountId", account, 30);
			assertEquals("true", restored.get("client.registered"));
			assertEquals("the restore reports success", "true", restored.get("screen.restoreBackup()"));
		} finally {
			// The kill in finally stops the restored JVM even when an assertion fails.
			restored.kill();
		}
	}

	@Test
	public void job7ExitWaitsForRegistrationThenQuits() throws Exception {
		restart();
		phone.key("SOFT1");
		assertTrue("Exit quits", phone.quitWith("pick Exit"));
		String log = phone.log();
		// A normal exit must write both of these lines to the log before the JVM ends.
		assertTrue(log.contains("ImagingClient stopped") && log.contains("public image files."));
		// While a registration goes on, Exit asks first: Back returns, Cancel quits anyway.
		Phone fresh = Phone.start("fresh", "356789012345642", Phone.map("IntranetTestServer", "True"));
		fresh.awaitScreen("Start sharing", 30);
		fresh.press("Start");
		fresh.awaitScreen("[Terms of use]", 10);
		fresh.press("Accept");
		// Waiting for isInRetryWindow() keeps registration unfinished at the moment Exit is
		// picked, so the waitRegistrationMessage dialog appears.
		fresh.await("client.isInRetryWindow()", "true", 30);
		fresh.key("SOFT1");
		fresh.pick("Exit");
		fresh.awaitScreen("Registration is still going on", 10);
		fresh.press("Back");
		// Back returns to the Options list itself, so Exit can be picked again without pressing
		// SOFT1.
		fresh.awaitScreen("OptionsMenu", 10);
		fresh.pick("Exit");
		assertTrue("Cancel quits", fresh.quitWith("press Cancel"));
	}
}
