package com.nokia.imageexchange.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener {
	private static final String appVersion = ImageExchangeLite.getProperty("MIDlet-Version");

	private static final Byte smallSizeKey = new Byte((byte) 34);
	private static final Byte descriptionKey = new Byte((byte) 37);
	private static final Byte commentsKey = new Byte((byte) 39);
	private static final Byte ownerKey = new Byte((byte) 41);
	private static final Byte midSizeKey;
	private static final Byte largeSizeKey;
	private int maxPrefetchCount = 105;
	private static final Integer DEFAULT_JAR_ID;

	private Integer accountId2 = DEFAULT_JAD_ID;
	private Integer altSwId = DEFAULT_JAR_ID;
	private String topic = null;
	private String accountKey = null;
	private String deviceKey = "DEV100";

	private String recordStoreName = "Account";

	private String accountName;
	private String installBase = null;
	private String accountLabel;
	private String password;
	private String screenName = null;
	private String imei = null;
	private String mcc = null;
	private String correlationId = null;
	private String phoneNumber;
	private String webUsername = null;
	private String webPassword = null;

	Long accountId = null;
	private Long deviceId = null;
	private long seed = 1234567L;
	private final Command cmdFirst = new Command(Strings.get(Strings.CMD_FIRST), Command.ITEM, 1);
	private final Command backCommand = new Command(Strings.get(Strings.CMD_BACK), Command.BACK, 2);
	private final Command actionCommand = new Command(Strings.get(Strings.CMD_ACTION), Command.ITEM, 1);
	private final Command cmdFourth = new Command(Strings.get(Strings.CMD_FOURTH), Command.ITEM, 2);
	private boolean registered = false;
	private boolean accountReady = false;
	private Md5Digest hasher = new Md5Digest();
	private boolean running = true;
	private boolean jadInstalled = false;
	private boolean jarInstalled = false;
	private boolean backupPending = false;
	private boolean imagesSent = false;
	private boolean suspended = false;
	private boolean pendingFlush = false;

	private boolean readAccountConfig(int argCount, DataInputStream in) {
		if (argCount != 1 && argCount != 6) {
			Log.error("sendAccountConfig: invalid arg count " + argCount + " should be 1 or 6");
			skipMessage();
			return false;
		}
		try {
			accountId = (Long) ObjectSerializer.readObject(in);
			if (argCount == 6) {
				deviceId = (Long) ObjectSerializer.readObject(in);
				// webUsername
				Object obj = ObjectSerializer.readObject(in);
				if (obj instanceof String) {
					webUsername = (String) obj;
					if (running) {
						webUsername = decryptString(webUsername, 2);
					}
				} else if (obj instanceof byte[]) {
					webUsername = decryptBytes((byte[]) obj, 2);
				} else {
					webUsername = null;
					Log.debug("sendAccountConfig: web username has invalid type: " + obj);
				}
				// webPassword
				obj = ObjectSerializer.readObject(in);
				if (obj instanceof String) {
					webPassword = (String) obj;
					if (running) {
						webPassword = decryptString(webPassword, 3);
					}
				} else if (obj instanceof byte[]) {
					webPassword = decryptBytes((byte[]) obj, 3);
				} else if (obj == null) {
					webPassword = null;
					Log.debug("sendAccountConfig: no web password");
				} else {
					webPassword = null;
					Log.debug("sendAccountConfig: web password has invalid type: " + obj);
				}
				// password
				obj = ObjectSerializer.readObject(in);
				if (obj instanceof String) {
					password = (String) obj;
					if (running) {
						password = decryptString(password, 4);
					}
				} else if (obj instanceof byte[]) {
					password = decryptBytes((byte[]) obj, 4);
				} else {
					Log.debug("sendAccountConfig: password has invalid type: " + obj);
					skipMessage();
					return false;
				}
				// phoneNumber
				obj = ObjectSerializer.readObject(in);
				if (obj == null) {
					// ignore
				} else if (obj instanceof String) {
					phoneNumber = (String) obj;
					if (running) {
						phoneNumber = decryptString(phoneNumber, 5);
					}
				} else if (obj instanceof byte[]) {
					phoneNumber = decryptBytes((byte[]) obj, 5);
				} else {
					phoneNumber = null;
					Log.debug("sendAccountConfig: phone number has invalid type: " + obj);
				}
				Log.debug("sendAccountConfig: " + " accountId=" + accountId + " deviceId="
						+ deviceId + " username=" + webUsername + " phoneNumber=" + phoneNumber);
			} else {
				Log.debug("sendAccountConfig: " + " accountId=" + accountId);
			}
			if (deviceId != null) {
				accountKey = accountLabel = accountId.toString() + "." + deviceId;
			} else {
				accountKey = accountLabel = accountId.toString();
			}
			deviceKey = "DEV" + deviceId;
			topic = "/topic/exposure.SAT." + accountId;
			accountReady = true;
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("sendAccountConfig: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("sendAccountConfig out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	private String decryptBytes(byte[] encrypted, int index) {
		if (encrypted == null)
			return null;
		byte[] hash = new byte[16];
		hasher.update(imei.getBytes(), imei.length());
		hasher.update(correlationId.getBytes(), correlationId.length());
		String indexStr = String.valueOf(index);
		hasher.update(indexStr.getBytes(), indexStr.length());
		hasher.doFinal(hash, 0);
		String answer = "";
		for (int i = 0; i < encrypted.length; i++) {
			int value = (0xff & (encrypted[i] - hash[i % hash.length])) & 0x7f;
			answer += (char) value;
		}
		Log.debug("decrypt: result length=" + answer.length());
		return answer;
	}

	private String decryptString(String encrypted, int index) {
		Log.debug("decrypt: arg=" + encrypted + " index=" + index);
		if (encrypted == null)
			return null;
		String answer = "";
		byte[] hash = new byte[16];
		hasher.update(imei.getBytes(), imei.length());
		hasher.update(correlationId.getBytes(), correlationId.length());
		String indexStr = String.valueOf(index);
		hasher.update(indexStr.getBytes(), indexStr.length());
		hasher.doFinal(hash, 0);
		for (int i = 0; i < encrypted.length(); i++) {
			int value = (0xff & (encrypted.charAt(i) - hash[i % hash.length])) & 0x7f;
			answer += (char) value;
		}
		Log.debug("decrypt: result length=" + answer.length());
		return answer;
	}

	private boolean readAccountUpdate(int argCount, DataInputStream in) {
		if (argCount != 2) {
			Log.error("updatedAccountData: invalid arg count " + argCount + " should be 2");
			skipMessage();
			return false;
		}
		try {
			String username = (String) ObjectSerializer.readObject(in);
			if (username != null) {
				this.webUsername = username;
			}
			String password = (String) ObjectSerializer.readObject(in);
			if (password != null) {
				this.webPassword = password;
			}
			if (username != null || password != null) {
				saveAccount();
			}
			Log.debug("updatedAccountData: new web username=" + username);
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("updatedAccountData: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("updatedAccountData out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	// swVersion message: swId, major, minor, description; offers the newer version to the user
	private boolean readSwVersion(int argCount, DataInputStream in) {
		if (argCount != 4) {
			Log.error("swVersion: invalid arg count " + argCount + " should be 4");
			skipMessage();
			return false;
		}
		try {
			int swId = ((Integer) ObjectSerializer.readObject(in)).intValue();
			int major = ((Integer) ObjectSerializer.readObject(in)).intValue();
			int minor = ((Integer) ObjectSerializer.readObject(in)).intValue();
			String description = (String) ObjectSerializer.readObject(in);
			Log.debug("swVersion: swId=" + swId + " major=" + major + " minor= " + minor
					+ " description=" + description);
			if (swId != accountId2.intValue()) {
				Log.error("swVersion: incorrect swId. It should be " + accountId2);
				return false;
			}
			if (major < getMajorVersion()
					|| (major == getMajorVersion() && minor <= getMinorVersion())) {
				Log.error("swVersion: version number too low. Now it is " + getMajorVersion()
						+ "." + getMinorVersion());
				return false;
			}
			AlertScreen alert = new AlertScreen(Strings.get(Strings.ALERT_TITLE),
					Strings.get(Strings.SW_UPDATE_MESSAGE, new String[] {
							major + "." + minor, description }), actionCommand, cmdFourth, this);
			ImageExchangeLite.push(alert);
			onAlertShown();
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("swVersion: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("swVersion out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	// swInstallation message: swId, file data; stores the jad or jar and starts the
	// installation once both have been stored
	private boolean readSwInstallation(int argCount, DataInputStream in) {
		if (argCount != 2) {
			Log.error("swInstallation: invalid arg count " + argCount + " should be 2");
			skipMessage();
			return false;
		}
		boolean installed = false;
		String fileName = null;
		try {
			int swId = ((Integer) ObjectSerializer.readObject(in)).intValue();
			byte[] jadData = (byte[]) ObjectSerializer.readObject(in);
			Log.debug("swInstallation: swId=" + swId + " data=" + jadData.length);
			if (swId != accountId2.intValue() && swId != altSwId.intValue()) {
				Log.error("swInstallation: incorrect swId. It should be "
						+ accountId2 + " or " + altSwId);
				return false;
			}
			if (installBase == null) {
				Log.error("swInstallation: no installation directory");
				return false;
			}
			FileConnection fc = null;
			try {
				fileName = installBase
						+ ((swId == accountId2.intValue()) ? "ImageExchangeLite.jad" : "ImageExchangeLite.jar");
				String tempFileName = fileName + "-TEMP";
				fc = (FileConnection) Connector.open(fileName);
				if (fc.exists()) {
					Log.debug("swInstallation: deleting old file: " + fileName);
					fc.delete();
					Log.debug("swInstallation: deleted old file: " + fileName);
					try {
						fc.close();
						fc = null;
					} catch (IOException e) {
					}
				}
				fc = (FileConnection) Connector.open(tempFileName);
				if (!fc.exists()) {
					Log.debug("swInstallation: created file: " + tempFileName);
					fc.create();
				}
				DataOutputStream out = fc.openDataOutputStream();
				out.write(jadData);
				out.flush();
				out.close();
				Log.debug("swInstallation: renaming temp jad file: " + tempFileName);
				if (swId == accountId2.intValue()) {
					fc.rename("ImageExchangeLite.jad");
					jadInstalled = true;
				} else {
					fc.rename("ImageExchangeLite.jar");
					jarInstalled = true;
				}
				Log.debug("swInstallation: renamed temp jad file as " + fileName);
				try {
					fc.close();
					fc = null;
				} catch (IOException e) {
				}
				Log.debug("swInstallation: stored sw file swId=" + swId + " to " + fileName);
				if (jadInstalled && jarInstalled) {
					try {
						if (ImageExchangeLite.get().platformRequest(installBase + "ImageExchangeLite.jad")) {
							ImageExchangeLite.get().quit();
						}
						installed = true;
					} catch (ConnectionNotFoundException e) {
						Log.error("swInstallation error: " + e);
					}
				}
			} catch (IOException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} catch (SecurityException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} catch (IllegalModeException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException ee) {
					}
				}
			}
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			skipMessage();
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("swInstallation: cannot install to " + fileName + " out of memory:" + e);
			e.printStackTrace();
			skipMessage();
		}
		return installed;
	}

	protected final void logError(String errmsg) {
		Log.error("Error: " + errmsg);
		if (errmsg.startsWith("java.lang.SecurityException: User name or password is invalid.")) {
			setEnabled(false);
			resetAccount();
			MainScreen.getInstance().refreshBackground();
			AlertScreen alert = new AlertScreen("Northwind Image Exchange Lite",
					"Incorrect account credentials. Select \"Enable\" to (re)register and use the on-line functionality.", cmdFirst, backCommand, this);
			ImageExchangeLite.get();
			ImageExchangeLite.push(alert);
			onAlertShown();
		}
	}

	private boolean readAccount() {
		boolean answer = false;
		disableWrites();
		RecordStore account = null;
		String version = null;
		StringBuffer contactsBuffer = new StringBuffer();
		try {
			account = RecordStore.openRecordStore(recordStoreName, false);
			ByteArrayInputStream in = new ByteArrayInputStream(account.getRecord(1));
			DataInputStream din = new DataInputStream(in);
			ImageData.setVersion(version = din.readUTF());
			if (!appVersion.equals(version)) {
				Log.error("readAccount: stored version string " + version
						+ " is different than the current one " + appVersion);
				if (ImageData.parseVersion(version) < ImageData.parseVersion("0.20.1")) {
					backupPending = true;
				}
			}
			setEnabled(din.readBoolean());
			registered = din.readBoolean();
			accountId = new Long(din.readLong());
			password = din.readUTF();
			deviceId = new Long(din.readLong());
			if (deviceId != null) {
				accountKey = accountLabel = accountId.toString() + "." + deviceId;
			} else {
				accountKey = accountLabel = accountId.toString();
			}
			imei = din.readUTF();
			phoneNumber = din.readUTF();
			webUsername = din.readUTF();
			webPassword = din.readUTF();
			answer = true;
			if (ImageData.parseVersion(version) >= ImageData.parseVersion("0.19")) {
				screenName = din.readUTF();
			} else {
				imagesSent = true;
			}
			int count = din.readInt();
			if (ImageData.parseVersion(version) >= ImageData.parseVersion("0.20.1")) {
				if (Log.isDebugEnabled()) {
					Log.debug("readAccount reading " + count + " contacts");
					contactsBuffer.append(" contacts (" + count + ")=");
				}
				for (int i = 0; i < count; i++) {
					long contactAccountId = din.readLong();
					String contactScreenName = din.readUTF();
					if (contactScreenName.equals(""))
						contactScreenName = null;
					String contactPhoneNumber = din.readUTF();
					if (contactPhoneNumber.equals(""))
						contactPhoneNumber = null;
					byte status = din.readByte();
					boolean isContact = (status & 1) != 0;
					boolean isFriend = (status & 2) != 0;
					boolean isFollowed = (status & 4) != 0;
					if (Log.isDebugEnabled()) {
						contactsBuffer.append(" {accountId=" + contactAccountId + " screenName="
								+ contactScreenName + " phoneNumber=" + contactPhoneNumber
								+ " isContact=" + isContact + " isFriend=" + isFriend
								+ " isFollowed=" + isFollowed + " status=" + status + "}");
					}
					Long contactIbId = contactAccountId >= 0 ? new Long(contactAccountId) : null;
					ContactManager.getInstance().addContact(contactIbId, contactScreenName,
							contactPhoneNumber, isContact, isFriend, isFollowed, false, false);
				}
			} else {
				Vector contacts = new Vector();
				for (int i = 0; i < count; i++) {
					String contactScreenName = din.readUTF();
					if (!contacts.contains(contactScreenName)) {
						contacts.addElement(contactScreenName);
					}
				}
				ContactManager.getInstance().addContacts(contacts);
			}
			if (Log.isDebugEnabled()) {
				Log.debug("readAccount: version=" + version + " accountId=" + accountId
						+ " password=" + (password != null && password.length() > 0)
						+ " deviceId=" + deviceId + " imei=" + imei + " phoneNumber="
						+ phoneNumber + " webUsername=" + webUsername + " webPassword="
						+ (webPassword != null && webPassword.length() > 0) + " screenName="
						+ screenName + contactsBuffer.toString());
			}
		} catch (RecordStoreNotFoundException e) {
			Log.debug("readAccount: no account");
			return answer;
		} catch (RecordStoreException e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (EOFException e) {
			Log.error("readAccount: end of account reached: " + e);
			Log
					.debug("readAccount: version=" + version + " accountId=" + accountId
							+ " password=" + (password != null && password.length() > 0)
							+ " deviceId=" + deviceId + " imei=" + imei + " phoneNumber="
							+ phoneNumber + " webUsername=" + webUsername + " webPassword="
							+ (webPassword != null && webPassword.length() > 0)
							+ " screenName=" + screenName + contactsBuffer.toString());
			return answer;
		} catch (IOException e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (Exception e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (OutOfMemoryError e) {
			Log.error("readAccount: account record not read out of memory: " + e);
			e.printStackTrace();
			return answer;
		} finally {
			try {
				if (account != null)
					account.closeRecordStore();
			} catch (Exception e) {
				Log.error("readAccount: error closing account: " + e);
			} catch (OutOfMemoryError e) {
				Log.error("readAccount: error closing account out of memory: " + e);
				e.printStackTrace();
			}
			enableWrites();
		}
		return true;
	}

	private void disableWrites() {
		Log.debug("writeAccount disabled");
		suspended = true;
	}

	private void enableWrites() {
		Log.debug("writeAccount enabled");
		suspended = false;
		if (pendingFlush) {
			saveAccount();
			pendingFlush = false;
		}
	}
}
