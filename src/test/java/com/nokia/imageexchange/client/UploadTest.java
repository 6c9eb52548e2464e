/*
 * Runs one registered phone with five photos against an image service through upload jobs executed
 * in name order, each continuing from the state the previous one left. Several jobs kill the phone
 * and start it again from the same home, checking that upload states persist and that nothing is
 * sent twice. Service-side results are found by matching a photo's MD5 against the service store,
 * read through Phone.path. registered, menu and select are reused by the sharing tests.
 */
package com.nokia.imageexchange.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ImageService;

/** My images on the service: upload, title and description, delete, the offline queue, REST upload. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {

	private static ImageService service;
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		service = Phone.service("upload");
		phone = registered("uploader", "356789012345611", Phone.map());
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.kill();
		service.stop();
	}

	/** A registered phone with five photos, in its photo list. */
	static Phone registered(String name, String imei, Map<String, String> jad, String... hostArgs) throws Exception {
		File home = Phone.newHome(name);
		for (int i = 0; i < 5; i++) {
			Files.write(new File(home, ".microemulator/filesystem/e/Images/p" + i + ".jpg").toPath(), ThumbnailExtractorTest.jpeg(120 + i, 90));
			new File(home, ".microemulator/filesystem/e/Images/p" + i + ".jpg").setLastModified(1700000000000L - i * 60000L);
		}
		jad.put("IntranetTestServer", "True");
		Phone p = Phone.start(home, imei, null, jad, hostArgs);
		RegistrationTest.register(p);
		p.key("RIGHT");
		return p;
	}

	/** The service's image whose MD5 is that of the phone's photo, or null. */
	static Object serviceImage(ImageService service, Phone p, String photo) throws Exception {
		// MD5 of the photo file in lowercase hex, two digits per byte; %02x treats a byte as
		// unsigned, so -1 becomes ff.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(p.photos, photo).toPath()));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		// Linear search of the service's stored images; the first with an equal MD5 wins.
		for (Object image : ((Map) Phone.path(service, ".store.images")).values()) {
			if (hex.toString().equals(Phone.path(image, ".md5"))) {
				return image;
			}
		}
		return null;
	}

	/** Selects the photo at index in the list and picks the entry of its image menu. */
	static void menu(Phone p, int index, String entry) throws Exception {
		select(p, index);
		p.key("FIRE");
		p.pick(entry);
	}

	static void select(Phone p, int index) throws Exception {
		// Each step re-reads the selection, moving down or up until it equals index.
		while (Integer.parseInt(p.get("screen.selectedIndex")) < index) {
			p.key("DOWN");
		}
		while (Integer.parseInt(p.get("screen.selectedIndex")) > index) {
			p.key("UP");
		}
	}

	static void awaitUploaded(Phone p, int index) throws Exception {
		// State 3 counts as uploaded here; job3 expects 1 after deleting from the server, and job4
		// expects 2 while queued offline.
		p.await("screen.currentImages." + index + ".getUploadState()", "3", 120);
	}

	@Test
	public void job1UploadsKeepsStateAndSendsOnce() throws Exception {
		menu(phone, 0, "Upload");
		menu(phone, 1, "Upload");
		awaitUploaded(phone, 0);
		awaitUploaded(phone, 1);
		for (int i = 0; i < 2; i++) {
			String photo = phone.get("screen.currentImages." + i + ".getFileName()");
			Object image = serviceImage(service, phone, photo);
			assertArrayEquals(Files.readAllBytes(new File(phone.photos, photo).toPath()),
					Files.readAllBytes(new File(Phone.serviceData, "images/" + Phone.path(image, ".oid") + ".jpg").toPath()));
		}
		phone.kill();
		// Restart from the same home; the states read back must still be 3 without a new upload.
		phone = Phone.start(phone.home, "356789012345611", null, Phone.map("IntranetTestServer", "True"));
		phone.await("screen.getConnectingText()", "Connected", 90);
		phone.key("RIGHT");
		assertEquals("3", phone.get("screen.currentImages.0.getUploadState()"));
		assertEquals("3", phone.get("screen.currentImages.1.getUploadState()"));
		// Two images in the store means neither was sent again.
		assertEquals("not sent again", 2, ((Map) Phone.path(service, ".store.images")).size());
		phone.await("client.newImages.size()", "0", 10);
	}

	@Test
	public void job2TitleAndDescriptionGoUp() throws Exception {
		menu(phone, 2, "Details");
		phone.type(0, "Harbour");
		// A description of 98 characters, longer than a title may be.
		String description = "Boats at dawn, leaving the harbour one by one while the gulls wait on the pier for the first catch";
		phone.type(1, description);
		phone.press("Save");
		menu(phone, 2, "Upload");
		awaitUploaded(phone, 2);
		Object image = serviceImage(service, phone, "p2.jpg");
		assertEquals("Harbour", Phone.path(image, ".title"));
		assertEquals(description, Phone.path(image, ".description"));
		menu(phone, 2, "Details");
		assertTrue(phone.awaitScreen("ImageDetailsForm", 10).contains(description));
		phone.press("Cancel");
	}

	@Test
	public void job3DeleteFromServer() throws Exception {
		menu(phone, 0, "Delete from server");
		phone.await("screen.currentImages.0.getUploadState()", "1", 60);
		// The service keeps the deleted image along with its deleted flag, so the MD5 lookup still
		// finds it.
		assertEquals(Boolean.TRUE, Phone.path(serviceImage(service, phone, phone.get("screen.currentImages.0.getFileName()")), ".deleted"));
	}

	@Test
	public void job4OfflineUploadWaitsAndExitWarns() throws Exception {
		phone.key("SOFT1");
		phone.pick("Disable");
		phone.await("client.isOnline()", "false", 10);
		menu(phone, 3, "Upload");
		// The pause shows that the upload stays queued at state 2 while offline instead of
		// completing.
		ExchangeUser.sleepMillis(3000);
		assertEquals("2", phone.get("screen.currentImages.3.getUploadState()"));
		assertEquals("true", phone.get("client.hasQueuedItems()"));
		phone.key("SOFT1");
		phone.pick("Exit");
		// Exiting with queued items shows a warning first.
		phone.awaitScreen("waiting to be uploaded", 10);
		phone.press("Back");
		phone.awaitScreen("OptionsMenu", 10);
		phone.press("Back");
		phone.key("SOFT1");
		phone.pick("Enable");
		awaitUploaded(phone, 3);
		assertTrue(serviceImage(service, phone, "p3.jpg") != null);
	}

	@Test
	public void job5RestUpload() throws Exception {
		phone.kill();
		// The same phone restarted with RestImageUpload set, used for photo 4.
		phone = Phone.start(phone.home, "356789012345611", null, Phone.map("IntranetTestServer", "True", "RestImageUpload", "True"));
		phone.await("screen.getConnectingText()", "Connected", 90);
		phone.key("RIGHT");
		menu(phone, 4, "Upload");
		awaitUploaded(phone, 4);
		assertArrayEquals(Files.readAllBytes(new File(phone.photos, "p4.jpg").toPath()), Files.readAllBytes(new File(Phone.serviceData,
				"images/" + Phone.path(serviceImage(service, phone, "p4.jpg"), ".oid") + ".jpg").toPath()));
	}

	@Test
	public void job6CopiesOfUploadedPhotosQueuedOverARestartAreMarkedUploaded() throws Exception {
		// Copies of two uploaded photos, queued offline, come back as waiting after a restart;
		// the service already holds both, so both are marked uploaded.
		phone.kill();
		for (int i = 1; i <= 2; i++) {
			// Files.copy does not carry the modification time over by default, so q1 and q2 land
			// at positions found below by name rather than at fixed indices.
			Files.copy(new File(phone.photos, "p" + i + ".jpg").toPath(), new File(phone.photos, "q" + i + ".jpg").toPath());
		}
		phone = Phone.start(phone.home, "356789012345611", null, Phone.map("IntranetTestServer", "True"));
		phone.await("screen.getConnectingText()", "Connected", 90);
		phone.key("RIGHT");
		phone.key("SOFT1");
		phone.pick("Disable");
		phone.await("client.isOnline()", "false", 10);
		int[] q = new int[2];
		for (int i = Integer.parseInt(phone.get("screen.currentImages.size()")) - 1; i >= 0; i--) {
			String name = phone.get("screen.currentImages." + i + ".getFileName()");
			if (name.startsWith("q")) {
				// Maps q1 to slot 0 and q2 to slot 1.
				q[name.charAt(1) - '1'] = i;
			}
		}
		menu(phone, q[0], "Upload");
		menu(phone, q[1], "Upload");
		phone.kill();
		phone = Phone.start(phone.home, "356789012345611", null, Phone.map("IntranetTestServer", "True"));
		// Waits for the main screen rather than Connected, since the phone may come back offline,
		// as the check below allows.
		phone.awaitScreen("MainScreen", 60);
		phone.key("RIGHT");
		if ("false".equals(phone.get("client.isOnline()"))) {
			phone.key("SOFT1");
			phone.pick("Enable");
		}
		awaitUploaded(phone, q[0]);
		awaitUploaded(phone, q[1]);
		phone.await("client.newImages.size()", "0", 10);
	}
}
