// Stand-in for MicroEmulator 2.0.4's "file:" connector (same name, placed before microemu-jsr-75 on
// the classpath). It behaves as the emulator's own, except that its connections carry out
// FileConnection.setFileConnection, which the emulator leaves undone and which the photo scan uses.
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.log.Logger;
import org.microemu.microedition.ImplementationUnloadable;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileSystemConnectorImpl extends ConnectorAdapter implements ImplementationUnloadable {

	public static final String PROTOCOL = "file://";

	private final AccessControlContext acc = AccessController.getContext();

	private final String fsRoot;

	private final List<Connection> openConnection = new Vector<Connection>();

	FileSystemConnectorImpl(String fsRoot) {
		this.fsRoot = fsRoot;
	}

	public Connection open(final String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith(PROTOCOL)) {
			throw new IOException("Invalid Protocol " + name);
		}
		Connection con = (Connection) doPrivilegedIO(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				return new MovableFileConnection(fsRoot, name.substring(PROTOCOL.length()), FileSystemConnectorImpl.this);
			}
		}, acc);
		openConnection.add(con);
		return con;
	}

	static Object doPrivilegedIO(PrivilegedExceptionAction<Object> action, AccessControlContext context) throws IOException {
		try {
			return AccessController.doPrivileged(action, context);
		} catch (PrivilegedActionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.toString());
		}
	}

	void notifyMIDletDestroyed() {
		if (openConnection.size() > 0) {
			Logger.warn("Still has " + openConnection.size() + " open file connections");
		}
	}

	public void unregisterImplementation() {
		FileSystem.unregisterImplementation(this);
	}

	void notifyClosed(FileSystemFileConnection con) {
		openConnection.remove(con);
	}

	/** A file connection that setFileConnection moves to a file or directory inside its own, or up with "..". */
	static final class MovableFileConnection extends FileSystemFileConnection {

		MovableFileConnection(String root, String name, FileSystemConnectorImpl owner) throws IOException {
			super(root, name, owner);
		}

		public void setFileConnection(String fileName) throws IOException {
			if (!isOpen()) {
				// This stub throws a plain IOException for a closed connection, where JSR-75
				// throws its subclass ConnectionClosedException.
				throw new IOException("Connection closed");
			}
			try {
				String path = (String) field("fullPath").get(this);
				if (fileName.equals("..")) {
					path = path.indexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
				} else {
					// fileName is appended as given, unlike JSR-75: a name holding a path is not
					// rejected with IllegalArgumentException, and a connection opened on a file
					// rather than a directory is not rejected with IOException.
					path = path + "/" + fileName;
				}
				FileSystemFileConnection moved = new FileSystemFileConnection((String) field("fsRootConfig").get(this),
						field("host").get(this) + "/" + path, (FileSystemConnectorImpl) field("notifyClosed").get(this));
				if (!moved.exists()) {
					throw new IllegalArgumentException(fileName + " does not exist");
				}
				for (Field f : FileSystemFileConnection.class.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(this, f.get(moved));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IOException(e.toString());
			}
		}

		private static Field field(String name) throws IOException {
			try {
				Field f = FileSystemFileConnection.class.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				throw new IOException(e.toString());
			}
		}
	}
}
