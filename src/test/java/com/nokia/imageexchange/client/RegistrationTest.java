package com.nokia.imageexchange.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ImageService;

/**
 * Terms, registration (by SMS and by HTTP), reconnecting with the saved account, refused
 * credentials and contacts, with the service stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {

	static final String BOB = "+15550100003";
	private static ImageService service;
	private static Phone bob;
	private static Phone alice;

	@BeforeClass
	public static void startService() throws Exception {
		service = ImageService.class.cast(Phone.service("registration"));
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Phone p : new Phone[] {alice, bob}) {
			if (p != null) {
				p.kill();
			}
		}
		service.stop();
	}

	/** The account the stand-in keeps for an IMEI, or null. */
	static Object account(ImageService service, String imei) throws Exception {
		for (Object a : ((Map) Phone.path(service, ".store.accounts")).values()) {
			if (imei.equals(Phone.path(a, ".imei"))) {
				return a;
			}
		}
		return null;
	}

	/** Answers the start question and the terms, and waits for the registration to end. */
	static void register(Phone p) throws Exception {
		p.awaitScreen("Start sharing", 30);
		p.press("Start");
		acceptTerms(p);
	}

	/** Accepts the terms shown and waits for the registration to end, connected. */
	static void acceptTerms(Phone p) throws Exception {
		p.awaitScreen("[Accept]", 30);
		p.press("Accept");
		p.awaitScreen("Username:", 120);
		p.press("OK");
		p.await("screen.getConnectingText()", "Connected", 60);
	}

	@Test
	public void job0aImexIdentifierGivesName() throws Exception {
		assertEquals("ab @ imex", new ContactManager().resolveName("imex:ab"));
		assertEquals("xyz @ imex", ContactManager.getInstance().resolveName("exposure:xyz"));
	}

	@Test
	public void job0bNullVectorElementReadsBack() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.util.Vector v = new java.util.Vector();
		v.addElement(null);
		v.addElement("after");
		ObjectSerializer.writeVector(v, new java.io.DataOutputStream(bytes));
		Object back = ObjectSerializer.readObject(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(v, back);
	}

	@Test
	public void job1DeclineDisablesAcceptRegistersBySms() throws Exception {
		File bobHome = Phone.newHome("bob");
		// A marked contact whose number is written with spaces.
		Files.write(new File(bobHome, "phonebook.txt").toPath(), "Dave;+1 555 0100 009;imex:\n".getBytes(StandardCharsets.UTF_8));
		bob = Phone.start(bobHome, "356789012345601", BOB, Phone.map());
		bob.awaitScreen("Start sharing", 30);
		bob.press("Start");
		bob.awaitScreen("[Terms of use]", 10);
		bob.press("Decline");
		bob.await("client.isOnline()", "false", 10);
		assertEquals(null, account(service, "356789012345601"));
		bob.key("SOFT1");
		bob.pick("Enable");
		acceptTerms(bob);
		assertEquals(BOB, Phone.path(account(service, "356789012345601"), ".phone"));
		// Registered while running, Bob's phone still subscribes to what the service sends it.
		Object device = Phone.path(account(service, "356789012345601"), ".devices.0.id");
		for (int wait = 0; wait < 20 && Phone.path(service, ".subscribers." + device) == null; wait++) {
			ExchangeUser.sleepMillis(500);
		}
		assertTrue(Phone.path(service, ".subscribers." + device) != null);
		assertEquals("+15550100009", bob.get("contacts.getContacts().0.getSoleNickname()"));
	}

	@Test
	public void job2RegistersOverHttpAndShowsWebAccount() throws Exception {
		File home = Phone.newHome("alice");
		// Bob's number, a contact with two numbers and a fax, and one without numbers.
		Files.write(new File(home, "phonebook.txt").toPath(), ("Bob;" + BOB + "\nCarol;+15550100004,+15550100005,fax:+15550100006\nNobody\n")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(home, ".microemulator/filesystem/e/Images/a.jpg").toPath(), ThumbnailExtractorTest.jpeg(64, 48));
		alice = Phone.start(home, "356789012345602", "+15550100002", Phone.map("IntranetTestServer", "True"));
		register(alice);
		Object account = account(service, "356789012345602");
		alice.key("SOFT1");
		alice.pick("Settings");
		alice.pick("Account");
		String screen = alice.awaitScreen("Account details", 10);
		assertTrue(screen, screen.contains("Username: " + Phone.path(account, ".webUser")));
		assertTrue(screen, screen.contains("Password: " + Phone.path(account, ".webPassword")));
		alice.press("Back");
	}

	@Test
	public void job3RestartConnectsWithSavedAccount() throws Exception {
		alice.kill();
		int devices = ((java.util.List) Phone.path(account(service, "356789012345602"), ".devices")).size();
		alice = Phone.start(alice.home, "356789012345602", "+15550100002", Phone.map("IntranetTestServer", "True"));
		alice.await("screen.getConnectingText()", "Connected", 90);
		assertEquals("true", alice.get("client.registered"));
		assertEquals("no new device", devices, ((java.util.List) Phone.path(account(service, "356789012345602"), ".devices")).size());
	}

	@Test
	public void job4PhonebookNumbersGoUpAndKnownOnesComeBackAsContacts() throws Exception {
		// Every number but the fax went to the service, one entry each.
		Object account = account(service, "356789012345602");
		for (int wait = 0; wait < 60 && ((Map) Phone.path(account, ".phonebook")).size() < 3; wait++) {
			ExchangeUser.sleepMillis(500);
		}
		assertEquals("{" + BOB + "=Bob, +15550100004=Carol, +15550100005=Carol}", Phone.path(account, ".phonebook").toString());
		// Bob's number is a registered phone: he comes back as a known contact, marked in the
		// phonebook and offered for sharing.
		String bobId = String.valueOf(Phone.path(account(service, "356789012345601"), ".id"));
		String known = "";
		for (int wait = 0; wait < 60 && known.isEmpty(); wait++, ExchangeUser.sleepMillis(500)) {
			for (int i = Integer.parseInt(alice.get("contacts.getContacts().size()")) - 1; i >= 0; i--) {
				String contact = "contacts.getContacts()." + i;
				if (alice.get(contact + ".getId()").equals(bobId)) {
					known = alice.get(contact + ".getSoleNickname()") + " " + alice.get(contact + ".isConnected()");
				}
			}
		}
		assertEquals(BOB + " true", known);
		// Uploaded phone entries are cleared, and read again from the phonebook when asked for.
		alice.await("client.uploadContactsDisabled", "true", 60);
		assertTrue(alice.get("contacts.getPhoneEntries()").contains("+15550100004"));
		String phonebook = new String(Files.readAllBytes(new File(alice.home, "phonebook.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(phonebook, phonebook.startsWith("Bob;" + BOB + ";imex:\n"));
		alice.key("RIGHT");
		alice.key("FIRE");
		alice.pick("Share");
		assertTrue(alice.awaitScreen("ImageShareList", 10).contains("| Bob"));
		alice.press("Cancel");
		alice.key("LEFT");
	}

	@Test
	public void job4bRegistersBySmsWithCanadianImsi() throws Exception {
		// An IMSI with MCC 302 and no network code property: the operator code comes from it.
		File home = Phone.newHome("carol");
		Phone carol = new Phone(home, Phone.map(), Phone.map("phone.imei", "356789012345603", "pim.phonebook",
				new File(home, "phonebook.txt").getPath(), "sms.sender", "+15550100004", "com.nokia.mid.imsi", "302720123456789",
				"javax.net.ssl.trustStore", new File(Phone.serviceData, "service.p12").getPath(),
				"javax.net.ssl.trustStorePassword", "changeit", "javax.net.ssl.trustStoreType", "PKCS12"),
				"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file");
		try {
			register(carol);
			assertEquals("+15550100004", Phone.path(account(service, "356789012345603"), ".phone"));
		} finally {
			carol.kill();
		}
	}

	@Test
	public void job5UnknownAccountIsToldAndReset() throws Exception {
		((Map) Phone.path(service, ".store.accounts")).remove(Phone.path(account(service, "356789012345602"), ".id"));
		alice.key("SOFT1");
		alice.pick("Disable");
		alice.key("SOFT1");
		alice.pick("Enable");
		alice.awaitScreen("Incorrect account credentials", 60);
		assertEquals("false", alice.get("client.registered"));
		assertEquals("false", alice.get("client.isOnline()"));
	}
}
