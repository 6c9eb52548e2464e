package com.nokia.imageexchange.client;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener {
    private static final String appVersion = ImageExchangeLite.getProperty("MIDlet-Version");
    private Integer altSwId;
    private String accountKey = null;

    private static final Byte publicKey = new Byte((byte) 0x20);
    private static final Byte CODE_34 = new Byte((byte) 0x22);
    private static final Byte descriptionKey = new Byte((byte) 0x25);
    private static final Byte commentsKey = new Byte((byte) 0x27);

    private static final byte[] FULL_CODES;
    private static final String[] STATUS_NAMES;

    private static final Integer DEFAULT_JAD_ID;

    {
        altSwId = DEFAULT_JAR_ID;
    }


    private String recordStoreName = "Account";
    private String password;
    private String screenName = null;
    private String imei = null;
    private String phoneNumber;
    private String baseUrl2 = "http://imageexchange.nokia.com/";
    private String webUsername = null;
    private String webPassword = null;
    Long accountId;
    private Long deviceId = null;
    private boolean registered = false;
    private boolean suspended = false;
    private boolean pendingFlush = false;

    {
        accountId = null;
    }

    public final boolean saveAccount() {
        RecordStore rs = null;

        if (suspended) {
            pendingFlush = true;
            return false;
        }
        try {
            Log.trace("writeAccount: begin");
            rs = RecordStore.openRecordStore(recordStoreName, true);
            Log.trace("writeAccount: opened");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            Log.trace("writeAccount: streams opened");
            StringBuffer debugLog = new StringBuffer();

            out.writeUTF(appVersion);
            out.writeBoolean(isOnline());
            out.writeBoolean(registered);
            out.writeLong(accountId != null ? accountId.longValue() : -1L);
            out.writeUTF(password != null ? password : "");
            out.writeLong(deviceId != null ? deviceId.longValue() : -1L);
            out.writeUTF(imei != null ? imei : "");
            out.writeUTF(phoneNumber != null ? phoneNumber : "");
            out.writeUTF(webUsername != null ? webUsername : "");
            out.writeUTF(webPassword != null ? webPassword : "");
            out.writeUTF(screenName != null ? screenName : "");

            Vector allContacts = ContactManager.getInstance().getContacts();
            Vector connectedContacts = new Vector();

            for (int i=0; i<allContacts.size(); i++) {
                Contact2 c = (Contact2) allContacts.elementAt(i);

                if (c.isConnected()) {
                    connectedContacts.addElement(c);
                }
            }
            out.writeInt(connectedContacts.size());

            if (Log.isDebugEnabled()) debugLog.append(" contacts (" + connectedContacts.size() + ")=");
            for (int i=0; i<connectedContacts.size(); i++) {
                Contact2 c = (Contact2) connectedContacts.elementAt(i);
                out.writeLong(c.getId());
                String v = c.getName();
                out.writeUTF(v != null ? v : "");
                v = c.getSoleNickname();
                out.writeUTF(v != null ? v : "");
                byte s = 0;

                if (c.confirmed) s |= 0x01;
                if (c.hidden) s |= 0x02;
                if (c.isFollowed()) s |= 0x04;
                out.writeByte(s);
                if (Log.isDebugEnabled()) {
                    debugLog.append(" {accountId=" + c.getId() + " screenName=" + c.getName() + " phoneNumber=" + c.getSoleNickname() + " isContact=" + c.confirmed + " isFriend=" + c.hidden + " isFollowed=" + c.isFollowed() + " status=" + s + "}");
                }
            }
            byte data[] = bout.toByteArray();

            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            if (Log.isDebugEnabled()) {
                Log.debug("writeAccount: version=" + appVersion + " registered=" + registered + " online=" + isOnline() + " accountId=" + accountId + " password=" + (password != null && password.length() > 0) + " deviceId=" + deviceId + " imei=" + imei + " phoneNumber=" + phoneNumber + " webUsername=" + webUsername + " webPassword=" + (webPassword != null && webPassword.length() > 0) + " screenName=" + screenName + debugLog.toString());
            }
            return true;
        } catch (RecordStoreException rsne) {
            Log.error("writeAccount: account record not written: " + rsne);
            return false;
        } catch (IOException ioe) {
            Log.error("writeAccount: account record not written: " + ioe);
            return false;
        } finally {
            try {
                if (rs != null) {
                    Log.trace("writeAccount: closing");
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                Log.error("readAccount: error closing account: " + e);
            } catch (OutOfMemoryError memErr) {
                Log.error("readAccount: error closing account out of memory: " + memErr);
                memErr.printStackTrace();
            }
        }
    }

    public final boolean readBackup(DataInputStream backupIn) {
        RecordStore rs = null;
        boolean success = false;

        try {
            int l = backupIn.readInt();
            byte data[] = new byte[l];
            int bytesRead;

            if ((bytesRead = backupIn.read(data)) != l) {
                Log.error("restoreBackup account: expected to read " + l + " but read only " + bytesRead);
                return success;
            }
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return success = true;
        } catch (RecordStoreNotFoundException e) {
            Log.debug("readBackup: no account");
            return false;
        } catch (RecordStoreException rsne) {
            Log.error("readBackup: account record not read: " + rsne);
        } catch (EOFException e) {
            Log.error("readBackup: end of account reached: " + e);
        } catch (IOException ioe) {
            Log.error("readBackup: account record not read: " + ioe);
        } catch (Exception e) {
            Log.error("readBackup: account record not read: " + e);
        } catch (OutOfMemoryError memErr) {
            Log.error("readBackup: account record not read out of memory: " + memErr);
            memErr.printStackTrace();
       } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                Log.error("readBackup: error closing account: " + e);
            } catch (OutOfMemoryError memErr) {
                Log.error("readBackup: error closing account out of memory: " + memErr);
                memErr.printStackTrace();
            }
        }
        return success;
    }

    public final boolean writeBackup(DataOutputStream backupOut) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            byte data[] = rs.getRecord(1);

            if (data != null) {
                backupOut.writeInt(data.length);
                backupOut.write(data);
            }
            return true;
        } catch (RecordStoreNotFoundException e) {
            Log.debug("writeBackup: no account");
            return false;
        } catch (RecordStoreException rsne) {
            Log.error("writeBackup: account record not read: " + rsne);
        } catch (EOFException e) {
            Log.error("writeBackup: end of account reached: " + e);
        } catch (IOException ioe) {
            Log.error("writeBackup: account record not read: " + ioe);
        } catch (Exception e) {
            Log.error("writeBackup: account record not read: " + e);
        } catch (OutOfMemoryError memErr) {
            Log.error("writeBackup: account record not read out of memory: " + memErr);
            memErr.printStackTrace();
       } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                Log.error("writeBackup: error closing account: " + e);
            }
        }
        return false;
    }

    private static String getImei() {
        if (ImageExchangeLite.get().getModel() == 3) {
            String val = System.getProperty("com.sonyericsson.imei");

            if (val == null) {
                val = System.getProperty("com.sonyericsson.IMEI");
            }
            if (val != null) {
                StringBuffer ret = new StringBuffer();
                int i = 0;

                // Keep only the digits, at most 15 of them
                while (i < val.length() && ret.length() < 15) {
                    char c = val.charAt(i);
                    if (c >= '0' && c <= '9') {
                        ret.append(c);
                    }
                    i++;
                }
                for (; i<15; i++) ret.append('0');
                return ret.toString();
            }
        } else {
            if (ImageExchangeLite.get().getModel() == 4 ||
                ImageExchangeLite.get().getModel() == 5) {
                String val = System.getProperty("com.samsung.imei");

                if (val != null) {
                    return val;
                }
            } else {
                    String val = System.getProperty("com.nokia.mid.imei");
                    if (val != null) return val;

                    val = System.getProperty("com.nokia.IMEI");
                    if (val != null) return val;
            }
        }
        String val = System.getProperty("phone.imei");
        if (val != null) return val;

        val = ImageExchangeLite.getProperty("IMEI");
        if (val != null) return val;

        try {
            Class.forName("javax.bluetooth.LocalDevice");
            String bluetoothAddr = LocalDevice.getLocalDevice().getBluetoothAddress();
            if (bluetoothAddr != null) return "jme" + bluetoothAddr;
        } catch (Throwable t) {
            Log.error("Get imei bluetooth exception: " + t);
        }
        // Fall back on a time based id of 15 characters
        String seconds = new Long(System.currentTimeMillis()).toString();
        if (seconds.length() > 14) seconds = seconds.substring(seconds.length() - 14);
        String base = new String("javame");
        base = base.substring(0, 15 - seconds.length());
        String imei = base + seconds;
        return imei;
    }

    public final String getServerUrl() {
        return baseUrl2;
    }

    public final long getAccountId() {
        if (accountId != null) return accountId.longValue();
        return -1L;
    }

    public final String getWebUsername() {
        return webUsername;
    }

    public final String getWebPassword() {
        return webPassword;
    }

    private static String fetchRestData(String url) {
        Log.debug("Get rest data start url=" + url);
        HttpConnection connection = null;
        InputStream inputStream = null;
        String result = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            int httpResult = connection.getResponseCode();
            if (httpResult != HttpConnection.HTTP_OK) {
                Log.error("Get rest data http error code: " + httpResult);
                return result;
            }
            Log.debug("Get rest data response message: " + connection.getResponseMessage());
            inputStream = connection.openInputStream();
            int length = (int) connection.getLength();

            if (length > 0) {
                Log.debug("Get rest data length known: " + length);
                byte[] dataArr = new byte[length];

                int offset = 0;
                int read = 0;

                while ((offset != length) && (read != -1)) {
                    read = inputStream.read(dataArr, offset, length - offset);
                    offset += read;
                }
                result = new String(dataArr);
            } else {
                StringBuffer str = new StringBuffer();
                int ch;

                while ((ch = inputStream.read()) != -1) {
                    str.append((char) ch);
                }
                result = str.toString();
            }
        } catch (IOException ioe) {
            Log.error("Get rest data error: " + ioe);
        } catch (ClassCastException cce) {
            Log.error("Get rest data error not an HTTP URL: " + cce);
        } catch (Exception e) {
            Log.error("Get rest data serious error: " + e);
        } catch (OutOfMemoryError memErr) {
            Log.error("Get rest data serious error out of memory: " + memErr);
            memErr.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }

        Log.debug("Get rest data end result=" + result);
        return result;
    }

    private static int postRestData(String url, byte[] body, String contentType, boolean overrideToPutMethod, byte authMethod, String user, String password) {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        int httpResult = -1;

        try {
            Log.debug("postRestData: sending: " + new String(body) + " to url=" + url);
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            if (overrideToPutMethod) {
                connection.setRequestProperty("X-HTTP-Method-Override", "PUT");
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setRequestProperty("Content-Length", String.valueOf(body != null ? body.length : 0));
            if (authMethod == 1) {
                connection.setRequestProperty("UserName", user);
                connection.setRequestProperty("PassWord", password);
            } else if (authMethod == 3) {
                String userpass = Base64Encoder.encodeBasicAuth(user, password);
                connection.setRequestProperty("Authorization", "Basic " + userpass);
            }
            outputStream = connection.openOutputStream();
            if (body != null) outputStream.write(body);
            outputStream.flush();

            httpResult = connection.getResponseCode();

            switch (httpResult) {
                case HttpConnection.HTTP_OK:
                case HttpConnection.HTTP_CREATED:
                    break;
                case HttpConnection.HTTP_MOVED_TEMP:
                    Log.error("postRestData: moved temporarily to URL:" + connection.getHeaderField("Location"));
                    break;
                case HttpConnection.HTTP_BAD_REQUEST:
                    Log.error("postRestData: bad request (" + httpResult + ")");
                    break;
                case HttpConnection.HTTP_FORBIDDEN:
                    Log.error("postRestData: not authorized (" + httpResult + ")");
                    break;
                case HttpConnection.HTTP_NOT_FOUND:
                    Log.error("postRestData: invalid parameters (" + httpResult + ")");
                    break;
                case HttpConnection.HTTP_CONFLICT:
                    Log.error("postRestData: conflict");
                    break;
                case HttpConnection.HTTP_INTERNAL_ERROR:
                    Log.error("postRestData: internal error");
                    break;
                default:
                    Log.error("postRestData: error code: " + httpResult);
                    break;
            }
            Log.debug("postRestData: sent: " + body + " to url=" + url);
        } catch (IOException ioe) {
            Log.error("postRestData: io error" + ioe);
        } catch (ClassCastException cce) {
            Log.error("postRestData: Not an HTTP URL" + cce);
        } catch (Exception e) {
            Log.error("postRestData: error" + e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
        return httpResult;
    }
}
