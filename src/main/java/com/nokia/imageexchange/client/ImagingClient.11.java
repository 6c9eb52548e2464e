package com.nokia.imageexchange.client;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.CommandListener;
import unnamed.HexCodec;
import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener {
    //  Constants.  --------------------------------------------
    private static final Byte CODE_34 = new Byte((byte) 34);
    // Metadata key of the address to upload the image to
    private static final Byte UPLOAD_URL_KEY;

    // Members.   --------------------------------------------
    private static ImagingClient instance;

    private String baseUrl = null;
    private String accountName;
    private String password;
    Long accountId = null;

    //========================================================================
    /**
     * Upload image to a server using RESTful upload.
     * <p/>
     * This first reports the server that we have an image ready
     * to upload; when the server replies with the address
     * (where to upload), the actual upload is done using
     * a multipart MIME HTTP request.
     *
     * @param contentHash, a hash code for the image
     * @param imageData,   ImageData object to be used for accessing
     *                     the image data.
     * @return true on success, false on failure.
     */
    //------------------------------------------------------------------------
    private boolean uploadImage(byte[] contentHash, ImageData imageData) {
        boolean uploadOk = false;
        String uploadUrl = null;
        String imageUrl;
        DataInputStream dis = null;

        if (contentHash == null) {
            Log.error("newImage: image id required. Exit.");
            return false;
        }
        if (imageData == null) {
            Log.error("newImage: no image data. Exit.");
            return false;
        }
        try {
            uploadUrl = baseUrl
                    + "users/" + this.accountId + "/" + "uploads/"
                    + new String(HexCodec.encode(contentHash));
            int[] status = new int[1];
            int error;
            Log.debug("restNewImage: url=" + uploadUrl);

            dis = openPostRequest(uploadUrl, null, null,
                    false, (byte) 3, accountName, password, status);

            Log.debug("restNewImage: status=" + status[0]);
            switch (status[0]) {
                case HttpConnection.HTTP_OK:
                    applyImageMetadata(contentHash, imageData, dis);
                    uploadOk = true;
                    break;
                case HttpConnection.HTTP_CREATED:
                    Hashtable meta = (Hashtable) TypeLookup.readObject(dis);
                    Log.debug("restNewImage: metadata=" + meta);
                    uploadUrl = (String) meta.get(UPLOAD_URL_KEY);
                    Log.debug("restNewImage: uploadUrl=" + uploadUrl);

                    imageUrl = imageData.getImageUrl();
                    if (imageUrl == null) { // This is required
                        Log.error("newImage: URL required. Exit.");
                        return false;
                    }
                    if (ImageExchangeLite.getModel() == 0) {
                        error = postFile(uploadUrl, imageUrl, "image/jpeg", true, (byte) 3,
                                accountName, password);
                    } else {
                        error = putFile(uploadUrl, imageUrl, "image/jpeg", true, (byte) 3,
                                accountName, password);
                    }
                    switch (error) {
                        case HttpConnection.HTTP_CREATED:
                            Log.info("postRestData: image uploaded");
                            uploadOk = true;
                            break;
                        case HttpConnection.HTTP_CONFLICT:
                            Log.error("postRestData: image with the given hash code has already been uploaded");
                            uploadOk = true;
                            break;
                        case HttpConnection.HTTP_FORBIDDEN:
                            Log.error("postRestData: the URL has been expired");
                            uploadOk = false;
                            break;
                        case HttpConnection.HTTP_UNAUTHORIZED:
                            Log.error("postRestData: unauthorized");
                            uploadOk = false;
                            break;
                        default:
                            Log.error("postRestData: error code: " + error);
                            uploadOk = false;
                            break;
                    }
                    break;
                case HttpConnection.HTTP_UNAUTHORIZED:
                    uploadOk = false;
                    break;
                default:
                    uploadOk = false;
                    Log.error("postRestData: error code: " + status[0]);
                    break;
            }
        } catch (IOException e) {
            sendErrorCount++;
            Log.error("New or update image io error: " + e);
        } catch (Exception e) {
            sendErrorCount++;
            Log.error("New or update image error: " + e);
        } catch (OutOfMemoryError ome) {
            sendErrorCount++;
            Log.error("New or update image out of memory error: " + ome);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            uploadOk = false;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignore) {
                }
            }
        }
        return uploadOk;
    }

    //========================================================================
    private static DataInputStream openPostRequest(String urlStr, byte[] payload,
                                                   String contentHeader,
                                                   boolean encode,
                                                   byte URLType,
                                                   String accountName,
                                                   String password,
                                                   int[] status) {
        HttpConnection c = null;
        OutputStream os = null;
        DataInputStream dis = null;
        int error = -1;

        status[0] = error;

        try {

            Log.debug("postRestData: sending: " + ""
                    + " to url=" + urlStr);

            c = (HttpConnection) Connector.open(urlStr);
            c.setRequestMethod(
                    HttpConnection.POST);
            c.setRequestProperty("Content-Length",
                    String.valueOf(0));
            String auth = Base64Encoder.encodeBasicAuth(accountName, password);
            c.setRequestProperty("Authorization", "Basic " + auth);

            os = c.openOutputStream();
            os.flush();
            error = c.getResponseCode();

            switch (error) {
                case HttpConnection.HTTP_OK:
                case HttpConnection.HTTP_CREATED:
                    dis = c.openDataInputStream();
                    break;
                case HttpConnection.HTTP_UNAUTHORIZED:
                    Log.error("postRestData: unauthorized");
                    break;
                case HttpConnection.HTTP_FORBIDDEN:
                    Log.error("postRestData: not authorized (" + error + ")");
                    break;
                case HttpConnection.HTTP_NOT_FOUND:
                    Log.error("postRestData: invalid parameters (" + error + ")");
                    break;
                case HttpConnection.HTTP_CONFLICT:
                    Log.error("postRestData: conflict");
                    break;
                case HttpConnection.HTTP_INTERNAL_ERROR:
                    Log.error("postRestData: internal error");
                    break;
                case HttpConnection.HTTP_BAD_REQUEST:
                    Log.error("postRestData: bad request (" + error + ")");
                    break;
                case HttpConnection.HTTP_MOVED_TEMP:
                    Log.error("postRestData: moved temporarily to URL:" + c.getHeaderField("Location"));
                    break;
                default:
                    Log.error("postRestData: error code: " + error);
                    break;
            }
            status[0] = error;
            Log.debug("postRestData: sent: " + (Object) null
                    + " to url=" + urlStr);
        } catch (IOException ioe) {
            Log.error("postRestData: io error" + ioe);
        } catch (ClassCastException cce) {
            Log.error("postRestData: Not an HTTP URL" + cce);
        } catch (Exception e) {
            Log.error("postRestData: error" + e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
        return dis;
    }

    //========================================================================
    //=============================================
    private int putFile(String urlStr, String contentPath, String fileType, boolean encode, byte URLType,
                        String accountName, String password) {
        StreamConnection c = null;
        OutputStream os = null;
        DataInputStream dis = null;
        int error = -1;

        if (urlStr == null || !urlStr.startsWith("http://")) {
            Log.error("postRestData: no http url given");
            return -1;
        }
        long imageBytesSent = 0;
        // Setup a socket connection for the PUT request
        int idx = urlStr.indexOf('/', 7);
        String host = "socket:" + urlStr.substring(5, idx);
        String fname = urlStr.substring(idx);
        String url;
        int portIdx = fname.indexOf(':');
        if (portIdx != -1) {
            url = host + fname.substring(portIdx);
            fname = fname.substring(0, portIdx);
        } else {
            url = host + ":" + 80;
        }
        try {

            Log.debug("postRestData: sending file " + contentPath
                    + " to url=" + url + " " + fname);

            c = (StreamConnection) Connector.open(url);

            if (c == null) {
                Log.error("postRestData: cannot open connection");
                return -2;
            }
            os = c.openDataOutputStream();
            dis = c.openDataInputStream();

            String CRLF = "\r\n";
            os.write(new String("PUT " + fname + " HTTP/1.1" + CRLF).getBytes());
            os.write(new String("HOST: " + "imageservice.example" + CRLF).getBytes());
            
            os.write(new String("User-Agent: " +
                    System.getProperty("microedition.platform") + CRLF).getBytes());
            String auth = Base64Encoder.encodeBasicAuth(accountName, password);
            os.write(new String("Authorization: Basic " + auth + CRLF).getBytes());

            String boundary = "--------------Lite" + System.currentTimeMillis();
            StringBuffer contentType = new StringBuffer("Content-Type: multipart/form-data; boundary=");
            contentType.append(boundary).append(CRLF);

            os.write(contentType.toString().getBytes());

            FileConnection fc = (FileConnection) Connector.open(contentPath, Connector.READ);
            long pdfFileSize = fc.fileSize();
            String filename = contentPath.substring(contentPath.lastIndexOf('/') + 1, contentPath.length());
            String fileField = "fileField";

            Log.debug("Filename=" + filename + " length=" + pdfFileSize);

            // Data begin boudary
            contentType.setLength(0);
            StringBuffer str = new StringBuffer();
            str.append("--").append(boundary).append(CRLF)
                    .append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
                    .append(filename).append("\"").append(CRLF)
                    .append("Content-Type: ").append(fileType).append(CRLF)
                    .append(CRLF);
            byte[] beginBoundary = str.toString().getBytes();
            if (Log.isTraceEnabled()) {
                Log.trace("Begin boundary=" + str.toString());
            }

            // Data end boundaty
            long _beginBoundaryLen = (long) beginBoundary.length;
            long _contentLen = _beginBoundaryLen + pdfFileSize;

            str.setLength(0);

            str.append(CRLF).append("--").append(boundary).append("--").append(CRLF);
            byte[] endBoundary = str.toString().getBytes();
            if (Log.isTraceEnabled()) {
                Log.trace("End boundary=" + str.toString());
            }

            _contentLen += endBoundary.length;

            // Headers
            str.setLength(0);
            str.append("Content-Length: ").append(_contentLen).append(CRLF).append(CRLF);

            os.write(str.toString().getBytes());
            Log.debug("Content-Length: " + _contentLen);

            // write Data begin boudary
            os.write(beginBoundary);
            // Read the image file

            DataInputStream fs = fc.openDataInputStream();
            byte[] data = new byte[1024];

            int bytesRead = 0;
            Log.gcPrintMemoryLine("Image gc ");

            try {   // Image
                while ((bytesRead = fs.read(data)) != -1) {
                    os.write(data, 0, bytesRead);
                    imageBytesSent += bytesRead;
                }
                os.write(endBoundary);
                os.flush();
                // The image has been sent
                Log.debug("Image upload done");
            } catch (IOException ioe) {
                Log.error("postRestData: io error " + ioe + " bytes sent=" + imageBytesSent);
            } catch (Exception e) {
                Log.error("postRestData: error" + e);
            } catch (OutOfMemoryError ome) {
                Log.error("postRestData: out of memory error bytes sent=" + imageBytesSent + ": " + ome);
                Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            }

            fs.close();

            String echo = readLine(dis);
            int idx1 = echo.indexOf(' ');
            int idx2 = echo.indexOf(' ', idx1 + 1);

            if (echo == null || !echo.startsWith("HTTP/") || idx1 == -1 || idx2 == -1) {
                Log.error("postRestData: invalid first line: " + echo);
                return -3;
            } else {
                Log.debug(echo);
                String errorStr = echo.substring(idx1 + 1, idx2);
                try {
                    error = Integer.parseInt(errorStr);
                } catch (NumberFormatException nfe) {
                    error = -4;
                    Log.error("postRestData: invalid status code" + errorStr);
                    return error;
                }
                Log.debug("postRestData: status code=" + error);
                switch (error) {
                    case HttpConnection.HTTP_OK:
                        Log.error("postRestData: OK (" + error + ")");
                        break;
                    case HttpConnection.HTTP_CREATED:
                        Log.error("postRestData: created (" + error + ")");
                        break;
                    case HttpConnection.HTTP_UNAUTHORIZED:
                        Log.error("postRestData: unauthorized (" + error + ")");
                        break;
                    case HttpConnection.HTTP_FORBIDDEN:
                        Log.error("postRestData: forbidden (" + error + ")");
                        break;
                    case HttpConnection.HTTP_NOT_FOUND:
                        Log.error("postRestData: not found (" + error + ")");
                        break;
                    case HttpConnection.HTTP_CONFLICT:
                        Log.error("postRestData: conflict (" + error + ")");
                        break;
                    case HttpConnection.HTTP_INTERNAL_ERROR:
                        Log.error("postRestData: internal error (" + error + ")");
                        break;
                    case HttpConnection.HTTP_BAD_REQUEST:
                        Log.error("postRestData: bad request (" + error + ")");
                        break;
                    default:
                        Log.error("postRestData: error code: " + error);
                        break;
                }
                if (Log.isDebugEnabled()) {
                    while ((echo = readLine(dis)) != null && echo.length() > 2) {
                        Log.debug(echo);
                    }
                }
            }
            Log.debug("postRestData: sent " + (error == HttpConnection.HTTP_CREATED ? "" : "not")
                    + " file " + contentPath + " to url=" + urlStr);
        } catch (IOException ioe) {
            Log.error("postRestData: io error " + ioe + " bytes sent=" + imageBytesSent);
        } catch (ClassCastException cce) {
            Log.error("postRestData: Not an HTTP URL " + cce);
        } catch (Exception e) {
            Log.error("postRestData: error" + e);
        } catch (OutOfMemoryError ome) {
            Log.error("postRestData: out of memory error bytes sent=" + imageBytesSent + ": " + ome);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignore) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignore) {
                }
            }
        }
        return error;
    }

    //========================================================================
    private String readLine(DataInputStream dis) throws IOException {
        StringBuffer sb = new StringBuffer();
        int cs;
        try {
            while ((cs = dis.read()) != '\n') {
                if (cs == -1) {
                    // End of stream: return what has been read so far
                    break;
                }
                if (cs == 0) {
                    Log.debug(this.clientName + " read null and discarded: "
                            + " '" + ((sb.length() > 20) ? (sb.toString().substring(0, 20) + "...'") :
                            (sb.toString() + "'")));
                    sb.setLength(0);
                    return "";
                }
                sb.append((char) cs);
            }
        } catch (IOException e) {
            Log.error(this.clientName + " io error reading line: " + e);
            throw e;
        } catch (Exception e) {
            Log.error(this.clientName + " error reading line: " + e);
            return "";
        }
        return sb.toString();
    }
    //========================================================================

}
