/*
 * End-to-end checks of the photo screens on one emulated phone. Startup writes three pictures into
 * the emulated memory card: a JPEG with an embedded EXIF thumbnail, a plain JPEG and a PNG. It
 * then boots the phone and skips sharing, so the phone sits on the main screen offline. The tests
 * run in name order and share that phone, so each one leaves the screen where the next expects it.
 * The last test restarts the phone over the same home to check the image cache.
 */
package com.nokia.imageexchange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** My photos: thumbnails, the full-screen view, the scaled copies and the image cache. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest {

	private static Phone phone;
	private static File photos;

	@BeforeClass
	public static void startWithPhotos() throws Exception {
		File home = Phone.newHome("photos");
		photos = new File(home, ".microemulator/filesystem/e/Images");
		// A 640x480 JPEG whose EXIF block carries a 160x120 JPEG, so the app can take its
		// thumbnail ready-made.
		write("exif.jpg", ThumbnailExtractorTest.withExif(ThumbnailExtractorTest.jpeg(640, 480),
				ThumbnailExtractorTest.tiff(false, true, ThumbnailExtractorTest.jpeg(160, 120))));
		write("plain.jpg", ThumbnailExtractorTest.jpeg(320, 240));
		// A blank 200x300 PNG, a portrait picture that is not a JPEG.
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "pic.png"));
		// The file-system implementation lets the midlet see the files written under this home.
		phone = new Phone(home, Phone.map(), Phone.map("phone.imei", "356789012345674"), "--impl", "org.microemu.cldc.file.FileSystem");
		offline(phone);
	}

	/**
	 * Backing out of the "Start sharing" prompt leaves the phone unregistered and offline, on its
	 * main screen.
	 */
	private static void offline(Phone p) throws Exception {
		p.awaitScreen("Start sharing", 30);
		p.press("Back");
		p.awaitScreen("MainScreen", 10);
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.kill();
	}

	private static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(photos, name));
		out.write(data);
		out.close();
	}

	@Test
	public void job1ThumbnailsOfAllPhotos() throws Exception {
		// From the main screen, RIGHT opens the thumbnails of the phone's own photos, and all
		// three files must be listed.
		phone.key("RIGHT");
		assertEquals("3", phone.get("screen.currentImages.size()"));
		for (int i = 0; i < 3; i++) {
			String image = "screen.currentImages." + i;
			int side = Integer.parseInt(phone.get(image + ".getThumbnail().getWidth()"));
			// Each thumbnail must be non-empty and no wider than its slot.
			assertTrue(side > 0 && side <= Integer.parseInt(phone.get(image + ".thumbnailWidth")));
			String name = phone.get("screen.currentImages." + i + ".getFileName()");
			// The EXIF picture brings its own thumbnail; a plain JPEG has none (a PNG is no JPEG).
			assertEquals(name, String.valueOf(name.equals("plain.jpg")), phone.get("screen.currentImages." + i + ".noThumbnail"));
			assertEquals(name, String.valueOf(name.equals("exif.jpg")), String.valueOf(!phone.get("screen.currentImages." + i + ".thumbnailBytes").equals("null")));
		}
		// Moving the selection down and back up leaves photo 0 selected for the next test.
		phone.key("DOWN");
		assertEquals("1", phone.get("screen.selectedIndex"));
		phone.key("UP");
		assertEquals("0", phone.get("screen.selectedIndex"));
	}

	@Test
	public void job2OpensScaledWithInfo() throws Exception {
		// RIGHT opens the selected photo; view mode 3 is the value this check expects for the
		// full-screen view.
		phone.key("RIGHT");
		assertEquals("3", phone.get("screen.viewMode"));
		int width = Integer.parseInt(phone.get("screen.screenWidth"));
		assertTrue(Integer.parseInt(phone.get("screen.imageView.photo.getWidth()")) <= width);
		assertEquals("false", phone.get("screen.imageView.infoShown"));
		// NUM0 shows the info, and the menu's "Hide info" hides it again.
		phone.key("NUM0");
		assertEquals("true", phone.get("screen.imageView.infoShown"));
		phone.key("FIRE");
		phone.awaitScreen("ImageMenu", 10);
		phone.pick("Hide info");
		assertEquals("false", phone.get("screen.imageView.infoShown"));
		// Returns to the thumbnails so the next test starts there.
		phone.key("LEFT");
	}

	@Test
	public void job3ScaledCopiesAreJpegs() throws Exception {
		// Sent before a photo is opened, so that opening it must leave a scaled copy on disk.
		phone.send("scaledcache");
		phone.key("DOWN");
		phone.key("RIGHT");
		String name = phone.get("screen.imageView.item.getFileName()");
		// The copy's name is the photo's name without its extension plus "-s.jpg", for example
		// exif.jpg becomes scaled/exif-s.jpg.
		File copy = new File(phone.home, ".microemulator/filesystem/e/ImageExchangeLite/_PAlbTN/scaled/"
				+ name.substring(0, name.lastIndexOf('.')) + "-s.jpg");
		assertTrue(copy + " written", copy.exists());
		BufferedImage read = ImageIO.read(copy);
		// The copy has the size of the photo on screen, not of the original.
		assertEquals(phone.get("screen.imageView.photo.getWidth()"), String.valueOf(read.getWidth()));
		assertEquals(phone.get("screen.imageView.photo.getHeight()"), String.valueOf(read.getHeight()));
		phone.key("LEFT");
	}

	@Test
	public void job4CacheKeepsPhotosAcrossStarts() throws Exception {
		// While the phone is down, one photo goes and another comes, so the count stays at 3 but
		// the set changes.
		phone.kill();
		assertTrue(new File(photos, "plain.jpg").delete());
		write("new.jpg", ThumbnailExtractorTest.jpeg(100, 80));
		phone = new Phone(phone.home, Phone.map(), Phone.map("phone.imei", "356789012345674"), "--impl", "org.microemu.cldc.file.FileSystem");
		offline(phone);
		phone.await("screen.ownImages.size()", "3", 30);
		String log = phone.log();
		// Only the log after the last "client start" belongs to this second run.
		String start = log.substring(log.lastIndexOf("client start"));
		assertTrue(start.contains("Reading image cache"));
		// The photo list comes from the cache with no full scan, yet new.jpg must still show up.
		assertFalse("no full scan", start.contains("Status set to: Finding photos"));
		String names = "";
		for (int i = 0; i < 3; i++) {
			names += phone.get("screen.ownImages." + i + ".getFileName()") + " ";
		}
		assertTrue(names, names.contains("new.jpg") && names.contains("exif.jpg") && names.contains("pic.png"));
	}
}
