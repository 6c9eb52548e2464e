package com.nokia.imageexchange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ImageService;

/**
 * Public gallery with two phones: screen names, publishing, browsing page by page, following,
 * deleting a followed picture, and a photo link sent by SMS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PublicTest {

	/** One more than a browse page holds. */
	static final int PHOTOS = 26;
	private static ImageService service;
	private static Phone alice, bob;

	@BeforeClass
	public static void start() throws Exception {
		service = Phone.service("public");
		String[] photos = new String[PHOTOS];
		for (int i = 0; i < PHOTOS; i++) {
			// Zero-padded so names sort in order: 7 gives "a07.jpg" and 12 gives "a12.jpg".
			photos[i] = "a" + (i < 10 ? "0" : "") + i + ".jpg";
		}
		alice = ShareTest.phone("alice", "356789012345631", "+15550100031", "", photos);
		bob = ShareTest.phone("bob", "356789012345632", "+15550100032", "", "b0.jpg");
		ShareTest.registerAll(alice, bob);
	}

	@AfterClass
	public static void stop() throws Exception {
		alice.kill();
		bob.kill();
		service.stop();
	}

	@Test
	public void job1ScreenNameRulesAndTakenName() throws Exception {
		// SOFT1 opens the options menu, which leads to Settings and Username.
		bob.key("SOFT1");
		bob.pick("Settings");
		bob.pick("Username");
		bob.type(0, "Bo");
		// With only two letters typed, the form offers no OK command.
		assertFalse("a 2-letter name is refused", bob.awaitScreen("UsernameForm", 10).contains("[OK]"));
		bob.type(0, "Bobby");
		bob.press("OK");
		bob.await("client.screenName", "Bobby", 30);
		bob.press("Back");
		assertEquals("Bobby", Phone.path(RegistrationTest.account(service, "356789012345632"), ".screenName"));
		alice.key("SOFT1");
		alice.pick("Settings");
		alice.pick("Username");
		// Alice asks for the same name; the service refuses it, and two Backs take her from
		// Settings to the main screen.
		alice.type(0, "Bobby");
		alice.press("OK");
		alice.awaitScreen("already taken", 30);
		alice.press("Dismiss");
		alice.press("Back");
		alice.press("Back");
		alice.awaitScreen("MainScreen", 10);
	}

	@Test
	public void job2PublishAsksNameFirstAndUnpublishes() throws Exception {
		alice.key("RIGHT");
		// Alice has no screen name yet, so publishing asks for one first. State 3 means published
		// and 1 means unpublished, as awaited here.
		UploadTest.menu(alice, 0, "Publish");
		alice.awaitScreen("UsernameForm", 10);
		alice.type(0, "Alice");
		alice.press("Publish");
		alice.await("screen.ownImages.0.getPublishState()", "3", 90);
		assertEquals(Boolean.TRUE, Phone.path(UploadTest.serviceImage(service, alice, "a00.jpg"), ".isPublic"));
		UploadTest.menu(alice, 0, "Unpublish");
		alice.await("screen.ownImages.0.getPublishState()", "1", 90);
		assertEquals(Boolean.FALSE, Phone.path(UploadTest.serviceImage(service, alice, "a00.jpg"), ".isPublic"));
		// Every photo is published, a00 first and a25 last, which sets the order Bob sees in the
		// next test.
		for (int i = 0; i < PHOTOS; i++) {
			UploadTest.menu(alice, i, "Publish");
		}
		for (int i = 0; i < PHOTOS; i++) {
			alice.await("screen.ownImages." + i + ".getPublishState()", "3", 120);
		}
	}

	@Test
	public void job3BrowsesPageByPage() throws Exception {
		// Two rows down and RIGHT opens the public gallery, whose first page holds 25 pictures.
		bob.key("DOWN");
		bob.key("DOWN");
		bob.key("RIGHT");
		bob.await("screen.publicImages.size()", "25", 90);
		// The newest picture comes first, so Alice's last entry, published last, tops Bob's list.
		assertEquals("the last published first", alice.get("screen.ownImages." + (PHOTOS - 1) + ".getOid()"), bob.get("screen.publicImages.0.getOid()"));
		bob.key("RIGHT");
		assertTrue(Integer.parseInt(bob.get("screen.imageView.photo.getWidth()")) > 0);
		bob.key("LEFT");
		// Scrolling past the 25th picture loads the next page; that brings in the 26th, after
		// which there are no more.
		for (int i = 0; i < 25; i++) {
			bob.key("DOWN");
		}
		bob.await("screen.publicImages.size()", String.valueOf(PHOTOS), 90);
		assertEquals("false", bob.get("client.hasMorePublicImages()"));
		// Leaving the gallery ends public browsing.
		bob.key("LEFT");
		assertEquals("false", bob.get("client.publicBrowsingActive"));
	}

	/** Bob's own shared-with-me list, in the thumbnails view. */
	private static void bobShared() throws Exception {
		// Backs out to the main view (mode 0), moves the top bar to row 1 from whichever side it
		// is on, then opens that list.
		while (!bob.get("screen.viewMode").equals("0")) {
			bob.key("LEFT");
		}
		while (!bob.get("screen.topBar.selectedRow").equals("1")) {
			bob.key(bob.get("screen.topBar.selectedRow").equals("0") ? "DOWN" : "UP");
		}
		bob.key("RIGHT");
	}

	@Test
	public void job4FollowBringsAuthorsPictures() throws Exception {
		// Bob is still on the gallery row from the last test, so RIGHT reopens it at its first
		// page.
		bob.key("RIGHT");
		bob.await("screen.publicImages.size()", "25", 90);
		// Following the author of picture 0 brings that picture into Bob's shared list.
		UploadTest.menu(bob, 0, "Follow");
		bob.await("screen.sharedImages.size()", "1", 30);
		assertEquals("true", bob.get("screen.sharedImages.0.isSharedAndPublished()"));
		bob.key("LEFT");
		// A picture Alice publishes from now on reaches Bob too.
		UploadTest.menu(alice, 1, "Unpublish");
		alice.await("screen.ownImages.1.getPublishState()", "1", 90);
		UploadTest.menu(alice, 1, "Publish");
		alice.await("screen.ownImages.1.getPublishState()", "3", 90);
		bob.await("screen.sharedImages.size()", "2", 90);
	}

	@Test
	public void job5DeleteImageOnFollowedPicture() throws Exception {
		bobShared();
		UploadTest.select(bob, 0);
		bob.key("FIRE");
		bob.awaitScreen("ImageMenu", 10);
		// The picture's id is kept so that, after Back and a 5-second wait, the check can show
		// nothing was queued for it.
		String kept = bob.get("screen.imageMenu.item.getOid()");
		bob.press("Back");
		ExchangeUser.sleepMillis(5000);
		assertEquals("Back on the menu deletes nothing", "false", bob.get("screen.sharedImageTable." + kept + ".isShareUpdatePending()"));
		assertEquals("2", bob.get("screen.sharedImages.size()"));
		// The test answers the "Delete this image" question with Back and still expects the
		// picture to leave both the list and the table.
		UploadTest.menu(bob, 0, "Delete image");
		String oid = bob.get("screen.imageMenu.item.getOid()");
		bob.awaitScreen("Delete this image", 10);
		bob.press("Back");
		bob.await("screen.sharedImages.size()", "1", 90);
		assertEquals("null", bob.get("screen.sharedImageTable." + oid));
	}

	@Test
	public void job6UnfollowDiscardKeepsSaveRemoves() throws Exception {
		bobShared();
		// Discard keeps the follow and the list; Save ends it and empties the list.
		UploadTest.menu(bob, 0, "Unfollow");
		bob.awaitScreen("Stop following", 10);
		bob.press("Discard");
		assertEquals("1", bob.get("screen.sharedImages.size()"));
		UploadTest.menu(bob, 0, "Unfollow");
		bob.awaitScreen("Stop following", 10);
		bob.press("Save");
		bob.await("screen.sharedImages.size()", "0", 30);
	}

	@Test
	public void job7PhotoLinkBySms() throws Exception {
		UploadTest.menu(alice, 2, "Send");
		alice.awaitScreen("SendImageForm", 10);
		alice.type(0, "+15550100099");
		alice.press("Send");
		String oid = alice.get("screen.ownImages.2.getOid()");
		String outbox = new String(Files.readAllBytes(new File(Phone.serviceData, "outbox.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(outbox, outbox.contains("+15550100031\t+15550100099\t") && outbox.contains("m/photo/" + oid));
	}
}
