/*
 * Runs three emulated phones against one image service through jobs that run in name order, each
 * starting from the screens and data the previous one left. start writes each phone's phonebook
 * and photos, registers all three at once and waits for their contact lists; stop kills the phones
 * before the service. The jobs share photos with Bob, browse his people view, trade comments,
 * share Alice's photo again to take it back, and remove Carol's picture across a restart.
 */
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

/** Three phones: sharing, the people view, comments, unsharing and removing a shared picture. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {

	private static ImageService service;
	private static Phone alice, bob, carol;

	@BeforeClass
	public static void start() throws Exception {
		service = Phone.service("share");
		// Phonebook lines are name;number. Alice and Carol list only Bob, and Bob lists both,
		// hence the contact counts 1, 2 and 1 awaited below.
		alice = phone("alice", "356789012345621", "+15550100021", "Bob;+15550100022\n", "a0.jpg", "a1.jpg");
		bob = phone("bob", "356789012345622", "+15550100022", "Alice;+15550100021\nCarol;+15550100023\n", "b0.jpg");
		carol = phone("carol", "356789012345623", "+15550100023", "Bob;+15550100022\n", "c0.jpg");
		registerAll(alice, bob, carol);
		// The service answers each phonebook upload with the numbers of the registered phones.
		alice.await("contacts.getContacts().size()", "1", 60);
		bob.await("contacts.getContacts().size()", "2", 60);
		carol.await("contacts.getContacts().size()", "1", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Phone p : new Phone[] {alice, bob, carol}) {
			p.kill();
		}
		service.stop();
	}

	/**
	 * Photo widths are the name's first letter plus the index, e.g. alice gives a0.jpg 97 by 80
	 * and a1.jpg 98 by 80. Each later photo is dated a minute earlier, so index 0 is the newest.
	 */
	static Phone phone(String name, String imei, String number, String phonebook, String... photos) throws Exception {
		File home = Phone.newHome(name);
		Files.write(new File(home, "phonebook.txt").toPath(), phonebook.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < photos.length; i++) {
			File photo = new File(home, ".microemulator/filesystem/e/Images/" + photos[i]);
			Files.write(photo.toPath(), ThumbnailExtractorTest.jpeg(name.charAt(0) + i, 80));
			photo.setLastModified(1700000000000L - i * 60000L);
		}
		return Phone.start(home, imei, number, Phone.map());
	}

	/** Registers the phones side by side (by SMS), each ending up connected. */
	static void registerAll(Phone... phones) throws Exception {
		// A one-slot array, since the anonymous threads can capture only final variables; if
		// several registrations fail, the last one to write is thrown.
		final Exception[] failure = new Exception[1];
		Thread[] threads = new Thread[phones.length];
		for (int i = 0; i < phones.length; i++) {
			final Phone p = phones[i];
			threads[i] = new Thread() {
				public void run() {
					try {
						RegistrationTest.register(p);
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			threads[i].start();
		}
		// All threads are joined before rethrowing, and join makes each thread's write to failure
		// visible here.
		for (Thread t : threads) {
			t.join();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Opens own photos and shares (or unshares) the photo at index with the contacts named. */
	static void share(Phone p, int index, String... names) throws Exception {
		UploadTest.menu(p, index, "Share");
		p.awaitScreen("ImageShareList", 10);
		for (String name : names) {
			p.pick(name);
		}
		p.press("Share");
	}

	/** Waits until the phone has count images in "shared with me". */
	static void awaitShared(Phone p, int count) throws Exception {
		p.await("screen.sharedImages.size()", String.valueOf(count), 90);
	}

	@Test
	public void job1ShareReachesRecipientAsNew() throws Exception {
		// As in UploadTest.registered, RIGHT moves from the main screen into the photo list before
		// photo 0, the newest, is shared.
		alice.key("RIGHT");
		share(alice, 0, "Bob");
		carol.key("RIGHT");
		share(carol, 0, "Bob");
		awaitShared(bob, 2);
		for (int i = 0; i < 2; i++) {
			assertEquals("true", bob.get("screen.sharedImages." + i + ".isNewShare()"));
		}
		assertEquals("new-share badge on the row", "2", bob.get("screen.topBar.bottomPictureCount"));
	}

	/** Index of the first image in the current list whose author account is that of the phone, or -1. */
	static int indexOfAuthor(Phone p, Phone author) throws Exception {
		String id = author.get("client.getAccountId()");
		for (int i = Integer.parseInt(p.get("screen.currentImages.size()")) - 1; i >= 0; i--) {
			if (p.get("screen.currentImages." + i + ".getAccountId()").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void job2PeopleViewShowsOneAuthorOrAll() throws Exception {
		bob.key("DOWN");
		bob.key("RIGHT");
		assertEquals("people view", "1", bob.get("screen.viewMode"));
		// One row for everyone plus one each for Alice and Carol.
		assertEquals("row for all, one per author", "3", bob.get("screen.currentImages.size()"));
		int row = indexOfAuthor(bob, alice);
		// Row 0 is the everyone row, so an author row follows it.
		assertTrue(row > 0);
		UploadTest.select(bob, row);
		bob.key("RIGHT");
		assertEquals("1", bob.get("screen.currentImages.size()"));
		assertEquals(alice.get("client.getAccountId()"), bob.get("screen.currentImages.0.getAccountId()"));
		bob.key("LEFT");
		UploadTest.select(bob, 0);
		bob.key("RIGHT");
		assertEquals("2", bob.get("screen.currentImages.size()"));
	}

	@Test
	public void job3CommentsGoBothWays() throws Exception {
		// Bob is still in the list of both pictures that job2 left open.
		UploadTest.menu(bob, indexOfAuthor(bob, alice), "Comments");
		assertFalse("nothing to send while empty", bob.awaitScreen("ConversationForm", 10).contains("[Send]"));
		bob.type(0, "Nice harbour!");
		bob.press("Send");
		String bobImage = "screen.sharedImageTable." + alice.get("screen.ownImages.0.getOid()");
		bob.await(bobImage + ".getNewComment()", "null", 90);
		bob.await("client.pendingUpdates.size()", "0", 30);
		alice.await("screen.ownImages.0.getNewCommentCount()", "1", 90);
		assertEquals("new-comments badge", "1", alice.get("screen.topBar.topCommentCount"));
		UploadTest.menu(alice, 0, "Comments");
		assertTrue(alice.awaitScreen("ConversationForm", 10).contains("Nice harbour!"));
		alice.type(0, "Thanks, Bob");
		alice.press("Send");
		bob.await(bobImage + ".getCommentCount()", "2", 90);
		// Split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
		// text holding the phrase once splits into 2. Bob's comment must appear only once after
		// the reply.
		assertEquals("Bob's comment once", 1, alice.get("screen.ownImages.0.comments").split("Nice harbour!", -1).length - 1);
	}

	@Test
	public void job4UnshareTakesPictureAway() throws Exception {
		// Sharing photo 0 with Bob again takes it back, leaving him Carol's picture only.
		share(alice, 0, "Bob");
		awaitShared(bob, 1);
		assertEquals(carol.get("client.getAccountId()"), bob.get("screen.sharedImages.0.getAccountId()"));
	}

	@Test
	public void job5RemovedSharedPictureStaysRemoved() throws Exception {
		while (!bob.get("screen.viewMode").equals("0")) {
			bob.key("LEFT");
		}
		bob.key("RIGHT");
		assertEquals("Carol's picture alone", "1", bob.get("screen.currentImages.size()"));
		UploadTest.menu(bob, 0, "Remove");
		assertEquals("0", bob.get("screen.sharedImages.size()"));
		bob.kill();
		// Same home, IMEI and number, so the new process starts from what the old one stored.
		bob = Phone.start(bob.home, "356789012345622", "+15550100022", Phone.map());
		bob.await("screen.getConnectingText()", "Connected", 90);
		// Leaves the reconnect time to bring anything back before the final check.
		ExchangeUser.sleepMillis(5000);
		assertEquals("0", bob.get("screen.sharedImages.size()"));
	}
}
