package com.nokia.imageexchange.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Probe;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A phone for the tests: the MIDlet in MicroEmulator's Headless host, in a JVM of its own (the
 * emulator holds one MIDlet per JVM), worked through its screens by line commands on stdin.
 */
final class Phone {

	static final String PROJECT = System.getProperty("user.dir");

	final File home;
	final File photos;
	private final Process process;
	private final BufferedReader replies;
	private final PrintWriter commands;

	/** A fresh home for the phone name: the emulated file root with an empty photos folder. */
	static File newHome(String name) throws IOException {
		File home = new File(PROJECT, "target/phones/" + name);
		delete(home);
		new File(home, ".microemulator/filesystem/e/Images").mkdirs();
		return home;
	}

	/**
	 * Starts the MIDlet in home with the project's JAD, changed by jad (a null value drops a key),
	 * and the host's system properties sys (a null value leaves one out).
	 */
	Phone(File home, Map<String, String> jad, Map<String, String> sys, String... hostArgs) throws IOException {
		this.home = home;
		this.photos = new File(home, ".microemulator/filesystem/e/Images");
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(new File(PROJECT, "ImageExchangeLite.jad").toPath(), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				properties.put(line.substring(0, colon), line.substring(colon + 1).trim());
			}
		}
		properties.putAll(jad);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (e.getValue() != null) {
				text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			}
		}
		File jadFile = new File(home, "app.jad");
		Files.write(jadFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("java.awt.headless", "true");
		props.put("user.home", home.getPath());
		props.put("fileconn.dir.photos", "file:///e/Images/");
		props.put("microedition.pim.version", "1.0");
		props.putAll(sys);
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getValue() != null) {
				cmd.add("-D" + e.getKey() + "=" + e.getValue());
			}
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Phone.class.getName());
		for (String a : hostArgs) {
			cmd.add(a);
		}
		cmd.add("--appclassloader");
		cmd.add("system");
		cmd.add(ImageExchangeLite.class.getName());
		cmd.add("--propertiesjad");
		cmd.add(jadFile.getPath());
		process = new ProcessBuilder(cmd).redirectError(new File(home, "err.txt")).start();
		replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		commands = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
	}

	/** Data folder of the service stand-in that the phones started next trust. */
	static File serviceData;

	/** Starts the service stand-in on a fresh data folder. */
	static standin.ImageService service(String name) throws Exception {
		serviceData = new File(PROJECT, "target/standin-" + name);
		delete(serviceData);
		return standin.ImageService.start(serviceData);
	}

	/** A phone on the project's JAD, changed by jad, with the file API and a stored RMS. */
	static Phone start(String name, String imei, Map<String, String> jad) throws IOException {
		return start(newHome(name), imei, null, jad);
	}

	/**
	 * A phone in home (kept as it is) with its IMEI, its own number for SMS (null: the default)
	 * and a phonebook file beside it, trusting the service stand-in started last.
	 */
	static Phone start(File home, String imei, String number, Map<String, String> jad, String... hostArgs) throws IOException {
		Map<String, String> sys = map("phone.imei", imei, "pim.phonebook", new File(home, "phonebook.txt").getPath(), "sms.sender", number);
		if (serviceData != null) {
			sys.put("javax.net.ssl.trustStore", new File(serviceData, "service.p12").getPath());
			sys.put("javax.net.ssl.trustStorePassword", "changeit");
			sys.put("javax.net.ssl.trustStoreType", "PKCS12");
		}
		List<String> args = new ArrayList<String>(java.util.Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file"));
		args.addAll(java.util.Arrays.asList(hostArgs));
		return new Phone(home, jad, sys, args.toArray(new String[0]));
	}

	static Map<String, String> map(String... keysAndValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** Sends one command and returns its one-line reply; "!" starts a failure. */
	synchronized String send(String command) throws IOException {
		commands.println(command);
		String reply = replies.readLine();
		if (reply == null) {
			throw new IOException("phone " + home.getName() + " has ended");
		}
		return reply.replace("\\n", "\n");
	}

	/** The current screen: class, title, its texts, items and command labels. */
	String screen() throws IOException {
		return send("screen");
	}

	/** Value of a path of fields and no-argument methods from client, screen, app or contacts. */
	String get(String path) throws IOException {
		return send("get " + path);
	}

	/** Waits until the screen text holds fragment; returns the screen. */
	String awaitScreen(String fragment, int seconds) throws Exception {
		String s = "";
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(250)) {
			if ((s = screen()).contains(fragment)) {
				return s;
			}
		}
		throw new AssertionError("no '" + fragment + "' on " + home.getName() + " in " + seconds + " s; screen: " + s);
	}

	/** Waits until the path has the value; returns it. */
	String await(String path, String value, int seconds) throws Exception {
		String s = "";
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(250)) {
			if ((s = get(path)).equals(value)) {
				return s;
			}
		}
		throw new AssertionError(path + " on " + home.getName() + " is " + s + ", not " + value + " after " + seconds + " s");
	}

	String press(String label) throws IOException {
		return check(send("press " + label));
	}

	/** Sends a command (press or pick) that ends the app; true once its JVM has ended. */
	boolean quitWith(String command) throws Exception {
		try {
			send(command);
		} catch (IOException endedBeforeReply) {
		}
		return ended(30);
	}

	String pick(String label) throws IOException {
		return check(send("pick " + label));
	}

	String key(String name) throws IOException {
		return check(send("key " + name));
	}

	String type(int field, String text) throws IOException {
		return check(send("type " + field + " " + text));
	}

	private static String check(String reply) {
		if (reply.startsWith("!")) {
			throw new AssertionError(reply);
		}
		return reply;
	}

	String log() throws IOException {
		return new String(Files.readAllBytes(new File(home, ".microemulator/filesystem/e/ImageExchangeLite/log.txt").toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for the MIDlet's JVM to end; false if it still runs after seconds. */
	boolean ended(int seconds) throws InterruptedException {
		return process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	void kill() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	// ------------------------------------------------------------------ inside the phone's JVM

	public static void main(final String[] args) throws Exception {
		PrintStream replyOut = new PrintStream(new FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
		System.setOut(new PrintStream(new FileOutputStream(new File(System.getProperty("user.home"), "out.txt")), true));
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		}.start();
		Thread quit = new Thread() {
			public void run() {
				// The host leaves the JVM running after the MIDlet has quit: end it then.
				boolean started = false;
				while (!started || org.microemu.MIDletBridge.getMIDletContext(ImageExchangeLite.get()) != null) {
					started |= ImageExchangeLite.get() != null && org.microemu.MIDletBridge.getMIDletContext(ImageExchangeLite.get()) != null;
					ExchangeUser.sleepMillis(200);
				}
				System.exit(0);
			}
		};
		quit.setDaemon(true);
		quit.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String reply;
			try {
				reply = run(line);
			} catch (Throwable t) {
				reply = "!" + t;
			}
			replyOut.println(reply.replace("\n", "\\n"));
		}
		System.exit(0);
	}

	private static String run(String line) throws Exception {
		// A command for a screen that is still on its way is tried again for up to 5 s.
		String reply = run1(line);
		for (int i = 0; i < 20 && reply.startsWith("!") && (line.startsWith("press") || line.startsWith("pick") || line.startsWith("type")); i++) {
			ExchangeUser.sleepMillis(250);
			reply = run1(line);
		}
		if (!line.startsWith("get") && !line.startsWith("screen")) {
			// Screens change one after the other: let the display take up this change first.
			ExchangeUser.sleepMillis(300);
		}
		return reply;
	}

	private static String run1(String line) throws Exception {
		int space = line.indexOf(' ');
		String verb = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1);
		Displayable d = ImageExchangeLite.get() == null ? null : Display.getDisplay(ImageExchangeLite.get()).getCurrent();
		if (verb.equals("get")) {
			return String.valueOf(eval(arg));
		}
		if (verb.equals("scaledcache")) {
			// As on a low-memory phone: scaled images are kept in the cache folder.
			ImageData.setScaledCacheEnabled(true);
			return "ok";
		}
		if (verb.equals("shot")) {
			// The main screen's drawing, as a PNG file.
			Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
			f.setAccessible(true);
			javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) f.get(MainScreen.getInstance());
			int w = img.getWidth(), h = img.getHeight();
			int[] argb = new int[w * h];
			img.getRGB(argb, 0, w, 0, 0, w, h);
			java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			out.setRGB(0, 0, w, h, argb, 0, w);
			javax.imageio.ImageIO.write(out, "png", new File(arg));
			return "ok";
		}
		if (verb.equals("screen")) {
			return describe(d);
		}
		if (verb.equals("key")) {
			int code;
			if (arg.equals("SOFT1")) {
				code = -6;
			} else if (arg.equals("SOFT2")) {
				code = -7;
			} else if (arg.equals("NUM0")) {
				code = Canvas.KEY_NUM0;
			} else {
				code = MainScreen.getInstance().getKeyCode(Canvas.class.getField(arg).getInt(null));
			}
			// The screen drops presses that come within 40 ms of the one before.
			ExchangeUser.sleepMillis(100);
			MainScreen.getInstance().keyPressed(code);
			return "ok";
		}
		if (verb.equals("press")) {
			// The client thread shows some forms and then waits for their answer, which would be
			// lost if it came before that wait: answer once the thread has stopped running.
			Thread client = ImagingClient.getInstance();
			for (int i = 0; i < 100 && client != null
					&& (client.getState() == Thread.State.RUNNABLE || client.getState() == Thread.State.BLOCKED); i++) {
				ExchangeUser.sleepMillis(50);
			}
			Vector commands = Probe.commands(d);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(arg)) {
					Probe.listener(d).commandAction(c, d);
					return "ok";
				}
			}
			return "!no command " + arg + " on " + describe(d);
		}
		if (verb.equals("pick")) {
			if (!(d instanceof javax.microedition.lcdui.List)) {
				return "!no list: " + describe(d);
			}
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i).equals(arg)) {
					if (Probe.isMultiple(list)) {
						list.setSelectedIndex(i, !list.isSelected(i));
						return "ok";
					}
					list.setSelectedIndex(i, true);
					Probe.listener(d).commandAction(Probe.selectCommand(list), d);
					return "ok";
				}
			}
			return "!no entry " + arg + " on " + describe(d);
		}
		if (verb.equals("type")) {
			int n = Integer.parseInt(arg.substring(0, arg.indexOf(' ')));
			if (!(d instanceof Form)) {
				return "!no form: " + describe(d);
			}
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				if (form.get(i) instanceof TextField && n-- == 0) {
					Probe.type(form, (TextField) form.get(i), arg.substring(arg.indexOf(' ') + 1));
					return "ok";
				}
			}
			return "!no text field on " + describe(d);
		}
		return "!unknown command " + verb;
	}

	private static String describe(Displayable d) {
		if (d == null) {
			return "none";
		}
		StringBuilder s = new StringBuilder(d.getClass().getSimpleName()).append(" [").append(d.getTitle()).append("]");
		if (d instanceof MainScreen) {
			s.append(" status=").append(((MainScreen) d).getConnectingText());
		}
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				s.append(" | ").append(item.getLabel() == null ? "" : item.getLabel() + ": ");
				s.append(item instanceof StringItem ? ((StringItem) item).getText() : item instanceof TextField ? ((TextField) item).getString() : "");
			}
		}
		if (d instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
			for (int i = 0; i < list.size(); i++) {
				s.append(" | ").append(list.isSelected(i) ? "*" : "").append(list.getString(i));
			}
		}
		s.append(" ||");
		Vector commands = Probe.commands(d);
		for (int i = 0; i < commands.size(); i++) {
			s.append(" [").append(((Command) commands.elementAt(i)).getLabel()).append("]");
		}
		return s.toString();
	}

	/** Follows a path such as client.registered or screen.ownImages.size() from a root object. */
	private static Object eval(String path) throws Exception {
		if (ImageExchangeLite.get() == null) {
			// Nothing of the app is touched before the host has made the MIDlet.
			return null;
		}
		String root = path.substring(0, (path + ".").indexOf('.'));
		Object o = root.equals("client") ? ImagingClient.getInstance() : root.equals("screen") ? MainScreen.getInstance()
				: root.equals("app") ? ImageExchangeLite.get() : root.equals("contacts") ? ContactManager.getInstance() : null;
		return path(o, path.substring(root.length()));
	}

	/** Follows .field, .method() and .index (of a Vector or List) from o. */
	static Object path(Object o, String path) throws Exception {
		String[] parts = path.split("\\.");
		for (int i = 1; i < parts.length && o != null; i++) {
			String p = parts[i];
			if (p.endsWith("()")) {
				o = member(o.getClass(), p.substring(0, p.length() - 2), true, o);
			} else if (o instanceof Map) {
				Object key = null;
				for (Object k : ((Map) o).keySet()) {
					key = String.valueOf(k).equals(p) ? k : key;
				}
				o = key == null ? null : ((Map) o).get(key);
			} else if (p.matches("\\d+")) {
				o = ((List) o).get(Integer.parseInt(p));
			} else {
				o = member(o.getClass(), p, false, o);
			}
		}
		return o;
	}

	private static Object member(Class c, String name, boolean method, Object o) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			if (method) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
						m.setAccessible(true);
						return m.invoke(o);
					}
				}
			} else {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
				}
			}
		}
		throw new NoSuchFieldException(name);
	}
}
