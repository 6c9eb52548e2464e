package com.nokia.imageexchange.client;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import unnamed.Log;

// Static helpers for posting a file over HTTP, reading version numbers and the operator code,
// checking whether a file exists, and loading a class by name, plus a few small accessors.
public final class ImagingClient extends StompClient implements CommandListener {

    private static final String appVersion = ImageExchangeLite.getProperty("MIDlet-Version");
    private static final Byte  CODE_34   = new Byte((byte) 34);
    private int maxPrefetchCount = 105;

    private static final Integer DEFAULT_JAR_ID;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   
    private Hashtable headerCache = new Hashtable();

    private Vector images;
    
    private String imagePrefix;    

    // Mobile Country Code/ Mobile Network Code
    private String mcc = null;
    private String mnc = null;
 
    private long cacheBytes = 0;
    
    private long lastUploadTime = 0;

    private final Command backCommand2 = new Command(Strings.get(Strings.BACK),
                                                    Command.BACK, 2);

    /**
     * Sends the file as a single multipart/form-data part and returns the HTTP status, or -1 if a
     * failure happened before a response was read. All errors are logged and swallowed, so callers
     * only ever see the returned code.
     */
    private static int postFile(String url, String fileUrl, String contentType,
                                boolean usechunked, byte index, String user,
                                String password) {
        HttpConnection connection  = null;
        OutputStream os = null;
        int code = -1;
        long writeCount = 0;
        try {
            Log.debug("postRestData: sending file " + fileUrl+ " to url=" + url);

            // open the connection to be used to talk to the server
            connection = (HttpConnection) Connector.open(url);
            // Set the request method and headers
            connection.setRequestMethod(HttpConnection.POST);
            // override method to PUT
            connection.setRequestProperty("X-HTTP-Method-Override", "PUT");
         
            // Set the request boundary string
            String boundary="--------------XdapqRLKqkdo29095lHkvdskvl";
            connection.setRequestProperty("Content-Type",
                                          "multipart/form-data; boundary=" +
                                          boundary);
    
            String basicAuthUserAndPassword = Base64Encoder.encodeBasicAuth(user, password);
            connection.setRequestProperty("Authorization", "Basic " +
                                          basicAuthUserAndPassword);

            // open the fileConnection and read the file
            // copy input fileConnection fileConnection contents onto our output stream
            FileConnection fileConnection = (FileConnection)Connector.open(fileUrl,
            Connector.READ);
            long fileLen=fileConnection.fileSize();

            // Open up a multipart stream for writing out the data
            String filename = fileUrl.substring(fileUrl.lastIndexOf('/')+1,fileUrl.length());
            String fieldName = "fileField";
            Log.debug("Filename=" + filename + " length=" + fileLen);
            StringBuffer sb=new StringBuffer();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" +
                                   fieldName + "\"; filename=\"" +
                                   filename + "\"\r\n");
            sb.append("Content-Type: ");
            sb.append(contentType);
            sb.append("\r\n\r\n");
            byte[] boundarybytes = sb.toString().getBytes();
            if(Log.isDebugEnabled()) { Log.debug("Begin boundary=" + sb.toString());}

            // Compute the content length for the file data
            long contentlen = (long) (fileLen + boundarybytes.length);
            sb=new StringBuffer();
            // The leading CRLF ends the file data. The trailing "--" after the boundary marks the
            // last part.
            sb.append("\r\n--");
            sb.append(boundary);
            sb.append("--\r\n");
            String tail = sb.toString();
            byte[] boundarybytes2 = tail.getBytes();
            Log.debug("End boundary=" + tail);
            contentlen = contentlen + boundarybytes2.length;

            connection.setRequestProperty("Content-Length", String.valueOf(contentlen));
            Log.debug("Content-Length=" + contentlen);

            // write object data to output stream
            os = connection.openOutputStream();
            os.write(boundarybytes);
            DataInputStream is = fileConnection.openDataInputStream();
            int length = 1024;
            byte[] imageData = new byte[length]; 
            Log.debug("Image write start");
            // length is reused as the count actually read, so only that many bytes are written
            // from the 1024-byte buffer.
            while ((length = is.read(imageData)) != -1) {
                os.write(imageData, 0, length);
                writeCount += length;
            }
            is.close();

            Log.debug("Image write done");
            os.write(boundarybytes2);
            os.flush();
            code = connection.getResponseCode();
            switch(code) {
                case 401: // 401 Unauthorized:
                    Log.error("postRestData: unauthorized (" + code + ")");
                    break;
                case 403: // 403 Forbidden
                    Log.error("postRestData: forbidden (" + code + ")");
                    break;
                case 404: // 404 Not Found
                    Log.error("postRestData: not found (" + code + ")");
                    break;
                case 200: // 200 OK
                    Log.error("postRestData: OK (" + code + ")");
                    break;
                case 201: // 201 Created
                    Log.error("postRestData: created (" + code + ")");
                    break;                    
                case 409: // 409 Conflict
                    Log.error("postRestData: conflict (" + code + ")");
                    break;
                case 400: // 400 Bad Request
                    Log.error("postRestData: bad request (" + code + ")");
                    break;
                case 500: // 500 Internal Error
                    Log.error("postRestData: internal error (" + code + ")");
                    break;
                default:
                    Log.error("postRestData: error code: " + code);
            }
            Log.debug("postRestData: sent file " + fileUrl+ " to url=" + url);

        } catch (IOException ioe) {
            Log.error("postRestData: io error" + ioe);
        } catch (ClassCastException cce) {
            Log.error("postRestData: Not an HTTP URL" + cce);
        } catch (Exception e) {
            Log.error("postRestData: error" + e);
        } catch (OutOfMemoryError ome) {
            // writeCount shows how much of the file had gone out before memory ran out.
            Log.error("postRestData: out of memory error bytes sent=" + writeCount + ": " + ome);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
        } finally {
            // close the streams
            try {
                // Close failures are ignored so the status already read is still returned.
                if (os != null)
                    os.close();
            } catch (Exception e) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {}
        }
        return code;
    }

    /*
     * Return major version (number before first dot) of application
     * version defined in 'MIDlet-Version' property.
     * @return Major version number or -1 if undefined.
     */
    private static int getMajorVersion() {
        // Examples: "2.5.1" gives 2 and "3" gives 3. A missing or non-numeric part gives -1.
        if (appVersion == null) return -1;
        int n = appVersion.indexOf('.');
        String majorVersionStr;
        if (n == -1)  majorVersionStr = appVersion;
        else majorVersionStr = appVersion.substring(0, n);
        int major = -1;
        try {
            major = Integer.parseInt(majorVersionStr);
        } catch (NumberFormatException nfe) {
                return -1;
        }
        return major;
    }
    /*
     * Return minor version of the application. It is the second number of
     * the 'MIDlet-Version' property valued separated with dots.
     * @return Minor version of the application or -1 if undefined
     */
    private static int getMinorVersion() {
        if (appVersion == null) return -1;
        int n = appVersion.indexOf('.');
        // A version with no dot, such as "2", has minor 0. "2." leaves an empty string, which
        // fails to parse and gives -1.
        if (n == -1) return 0;
        int m = appVersion.indexOf('.', n+1);
        String minorVersionStr;
        if (m == -1) minorVersionStr = appVersion.substring(n+1);
        else minorVersionStr = appVersion.substring(n+1, m);
        int minor = -1;
        try {
                minor = Integer.parseInt(minorVersionStr);
        } catch (NumberFormatException nfe) {
            return -1;
       }
       return minor;
    }
    /*
     * Return the operator code as MCC/MNC, or null if it is not known.
     */
    private String getOperatorCode() {
        // Once both fields are set, later calls return the cached values without reading
        // properties again.
        if(mcc != null && mnc != null) return mcc + '/' + mnc;
        String mnc_imsi = null;
        mnc_imsi = System.getProperty("com.nokia.mid.mnc");
        // The first three characters are the MCC and the rest is the MNC, e.g. "24491" gives
        // "244/91".
        if(mnc_imsi != null && mnc_imsi.length() >= 5) {
            mcc = mnc_imsi.substring(0,3);
            mnc = mnc_imsi.substring(3);
            return mcc + '/' + mnc;
        }
        mnc_imsi = System.getProperty("com.nokia.mid.imsi");
        if(mnc_imsi != null && mnc_imsi.length() >= 5) {
            mcc = mnc_imsi.substring(0,3);
            if((mcc.equals("302") && !mnc.equals("656"))   // Canada
              || (mcc.equals("374") && !mnc.equals("130") && !mnc.equals("140"))) { // Trinidad and Tobago
                mnc = mnc_imsi.substring(3, 5);
            } else if (mcc.equals("302") || mcc.equals("310") || mcc.equals("311")
                || mcc.equals("316") || mcc.equals("334") || mcc.equals("338")
                || mcc.equals("342") || mcc.equals("344") || mcc.equals("346")
                || mcc.equals("348") || mcc.equals("365") || mcc.equals("374") // Trinidad and Tobago
                || mcc.equals("376") || mcc.equals("708") || mcc.equals("722")
                || mcc.equals("732")) {
                // These MCCs use three-digit MNCs, e.g. IMSI "310150123456789" gives "310/150".
                mnc = mnc_imsi.substring(3, 6);
            } else {
                // All other MCCs take a two-digit MNC, e.g. "234150..." gives "234/15".
                mnc = mnc_imsi.substring(3, 5);
            }
            return mcc + '/' + mnc;
        }
        return null;
    }
    /*
     * Return offset in seconds relative to UTC.
     */
    private static int getTimeZoneOffset(int year, int month,
                                         int day, int dayOfWeek,
                                         int milliseconds) {
        TimeZone tz = TimeZone.getDefault();
        // Era 1 is AD. month and dayOfWeek follow the TimeZone.getOffset conventions
        // (Calendar.JANUARY, Calendar.SUNDAY). The result is in milliseconds, so a +2 hour zone
        // gives 7200000, returned as 7200.
        int off = tz.getOffset(1, year, month, day, dayOfWeek, milliseconds);
        return off/1000;
    }

    /*
     * Check if file exists locally.
     */
    private boolean fileExists(String filename, boolean markOldest) {
        boolean result = false;
        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(filename);
            if(conn.exists()) {
                result = true;
                Log.debug("ImagingClient file " + filename + " exists");
                // lastUploadTime only ever moves down here, keeping the earliest lastModified seen
                // so far.
                if(markOldest) {
                    long time = conn.lastModified();
                    if(time < lastUploadTime) {
                         lastUploadTime = time;
                         Log.debug("Oldest public image cache time so far is " + ExchangeUser.formatTimestamp(lastUploadTime));
                    }
                }
            }
        } catch(IOException e) {
            Log.error("ImagingClient fileExists error: " + e);
        } catch(Exception e) {
            Log.error("ImagingClient fileExists error: " + e);
        } catch(OutOfMemoryError e) {
            Log.error("ImagingClient fileExists out of memory error: " + e);
            e.printStackTrace();
        } finally {
            if(conn != null) {
               try {
                  conn.close();
                } catch(IOException e) {
                    Log.error("ImagingClient fileExists: error closing connection " + filename);
                }
            }
        }
        return result;
    }
    
    public final long getCacheBytes() { return cacheBytes; }

    public final String getUrl() { return imagePrefix; }
    
    /*
     * Load a class by name, reporting a missing class as NoClassDefFoundError.
     */
    private static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch(ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }
}
