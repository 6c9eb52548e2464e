package com.nokia.imageexchange.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.HexCodec;
import unnamed.ImageDecoder;
import unnamed.ImageDecoderHandle;
import unnamed.JpegEncoder;
import unnamed.Log;
import unnamed.MemoryUtil;

/**
 * This class stores image file names and properties.
 */
public final class ImageData {

    // Comment hashtable keys.
    private static final Byte ACCOUNT_ID_KEY   = new Byte((byte) 5);
    private static final Byte COMMENT_TEXT_KEY = new Byte((byte) 36);
    private static final Byte AUTHOR_KEY       = new Byte((byte) 41);
    private static final Byte TIMESTAMP_KEY    = new Byte((byte) 48);

    /** The image record store. */
    private static RecordStore recordStore = null;

    /** Scaled image cache directory name. */
    private static String scaledImagesDir = null;

    /** Public image directory name. */
    private static String publicImagesDir = null;

    /** Scaled image width and height. */
    private static int scaledWidth;
    private static int scaledHeight;

    /** Thumbnail image width and height. */
    private static int thumbnailWidth;
    private static int thumbnailHeight;

    /** Whether scaled directory is in use. */
    private static boolean scaledCacheEnabled = false;

    /** Whether thumbnails are cached in memory. */
    private static boolean imageCaching = false;

    /** Default account id of new images. */
    public static long defaultAccountId = -1;

    /** Version of the stored image records. */
    private static String version = null;

    /**
     * Sets the image record store.
     *
     * @param recordStore the record store.
     */
    public static void setRecordStore(RecordStore recordStore) {
        ImageData.recordStore = recordStore;
    }

    /**
     * Sets the scaled images directory name.
     *
     * @param scaledDir the new scaled images directory.
     */
    public static void setScaledImagesDir(String scaledDir) {
        scaledImagesDir = scaledDir;
    }

    /**
     * Sets the public images directory name.
     *
     * @param publicDir the new public images directory.
     */
    public static void setPublicImagesDir(String publicDir) {
        publicImagesDir = publicDir;
    }

    /**
     * Sets the sizes of the image when scaling them.
     *
     * @param scaledWidth the scaled image width.
     * @param scaledHeight the scaled image height.
     * @param thumbnailWidth the thumbnail width.
     * @param thumbnailHeight the thumbnail height.
     * @param fourByThree not used.
     */
    public static void setImageSizes(int scaledWidth, int scaledHeight,
            int thumbnailWidth, int thumbnailHeight, boolean fourByThree) {
        // getScaledImage uses the first pair and getThumbnail the second.
        ImageData.scaledWidth = scaledWidth;
        ImageData.scaledHeight = scaledHeight;
        ImageData.thumbnailWidth = thumbnailWidth;
        ImageData.thumbnailHeight = thumbnailHeight;
    }

    /**
     * Sets current version. Used to upgrade image records when needed.
     *
     * @param version the version.
     */
    public static void setVersion(String version) {
        ImageData.version = version;
    }

    /**
     * Sets if scaled cache is used.
     *
     * @param value whether scaled images cache is enabled.
     */
    public static void setScaledCacheEnabled(boolean value) {
        scaledCacheEnabled = value;
        if (scaledCacheEnabled) {
            // Image caching and scaled cache directory are exclusive.
            imageCaching = false;
        }
    }

    /**
     * Enables in-memory caching on thumbnail images.
     *
     * @param value whether thumnails are cached in memory.
     */
    public static void setImageCaching(boolean value) {
        // Refused while the scaled cache is on. Enabling the scaled cache later also turns this
        // off.
        if (((scaledCacheEnabled)) && ((value))) {
            value = false;
        }
        imageCaching = value;
        Log.debug("Image caching=" + value);
    }

    /** Title text, timestamp is shown if empty. */
    private String title = null;

    /** Description: image properties. */
    private String description = null;

    /** Cached user visible date/time string. */
    private String displayDate = null;

    /** Image file name as URL. */
    private String url = null;

    /** A pending comment. */
    private String newComment = null;

    /** Screen name of the author of a shared image. */
    private String author = null;

    /** The account id of the sharing account. */
    private long accountId = defaultAccountId;

    /** Thumbnail as compressed bytes. */
    private byte [] thumbnailBytes = null;

    /** A remote image identifier. */
    private byte [] imageId = null;

    /** Thumbnail image cached in memory. */
    private Image thumbnail = null;

    /** Timestamp of the image, -1 if not read yet. */
    private long timestamp = -1;

    /** Object identifier on the server. */
    private long oid = -1;

    /** Remote object identifier. Not stored. */
    private long serverId = -1;

    /** Upload state: 1 none, 2 pending, 3 uploaded, 4 delete pending. */
    private byte uploadState = 1;

    /** Publish state: 1 none, 2 pending, 3 published, 4 unpublish pending. */
    private byte publishState = 1;

    /** Title state: 1 none, 2 update pending, 3 synced. */
    private byte titleState = 1;

    /** Share type, 0 for local images. */
    private byte shareType = 0;

    /** A vector of comment hashtables. */
    private Vector comments = null;

    /** The recipients the image has been shared to. Vector of ExchangeUser. */
    private Vector sharedContacts = null;

    /**
     * The recipients image is pending to be unshared from. Vector of
     * ExchangeUser.
     */
    private Vector unsharedContacts = null;

    /** The record number in the record store. */
    private int recordId = -1;

    /** Number of comments on the image. */
    private int commentCount = 0;

    /** Number of new comments. */
    private int newCommentCount = 0;

    /** Index of the first new comment. */
    private int firstNewComment = 0;

    /** The number of recipients this image is shared to. */
    private int sharedCount = 0;

    /** Set when the image has no thumbnail to read. */
    private boolean noThumbnail = false;

    /** Flag set if the image is shared. */
    private boolean shared = false;

    /** Flag set to true for new shared images until seen. */
    private boolean newShare = false;

    /** Set once the image is ready for sharing. */
    private boolean readyForSharing = false;

    /** Flag set once a scaled image has been written to the cache dir. */
    private boolean cacheFileWritten = false;

    /** Flag set if there is a pending share update operation. */
    private boolean pendingShareUpdate = false;

    /**
     * Creates a new image record for the given file.
     *
     * @param thumbBytes not used.
     * @param fileName the file name.
     */
    public ImageData(byte [] thumbBytes, String fileName) {
        imageId = null;
        url = fileName;
        description = "";
    }

    /**
     * Creates temporary image record.
     *
     * @param image the image file name.
     * @param timestamp the timestamp of the file.
     */
    public ImageData(String image, long timestamp) {
        // Nothing is written to the record store here.
        url = image;
        this.timestamp = timestamp;
    }

    /**
     * Creates a new image record when reading records.
     *
     * @param url the URL.
     * @param recordId the record id of the record to read.
     * @param dis the data input stream for the record.
     *
     * @throws IOException if creating failed.
     */
    public ImageData(String url, int recordId, DataInputStream dis) throws IOException {
        // Reads one record in the layout written by write(), except for the leading url string,
        // which this constructor does not read. The stream must be positioned at the image id
        // length. Which fields exist depends on the static version, so setVersion must be called
        // before any record is read. Records in an older layout are written back in the current
        // one.
        Log.trace("Image record " + url + " read constr start");
        this.url = url;
        this.recordId = recordId;
        boolean success = false;
        boolean eof = false;
        try {
            int idLength;
            // An id length of zero or less means there is no image id. success is set only after
            // this first field. A record too short to hold it ends in IOException "No data read".
            // A record that ends later is kept with defaults and rewritten.
            if ((idLength = dis.readInt()) > 0) {
                imageId = new byte[idLength];
                dis.read(imageId);
            } else {
                imageId = null;
            }
            success = true;

            // From version 0.10.3 on there is timestamp.
            if (parseVersion(version) >= parseVersion("0.10.3")) {
                // Before 0.10.3 the timestamp sits later, after the author name of a shared image,
                // and the migration branch below reads it.
                timestamp = dis.readLong();
            }
            title = dis.readUTF();
            description = dis.readUTF();

            uploadState = dis.readByte();
            titleState = dis.readByte();
            publishState = dis.readByte();

            // Records read back in the uploaded state are ready for sharing.
            if (uploadState == 3) {
                readyForSharing = true;
            }
            shared = dis.readBoolean();
            commentCount = dis.readInt();
            if (commentCount > 0) {
                comments = new Vector();

                // Read comments.
                for (int ii = 0; ii < commentCount; ++ii) {
                    // Each comment is text, author and timestamp, in the order write() stores
                    // them.
                    Hashtable comment = new Hashtable();
                    comment.put(COMMENT_TEXT_KEY, dis.readUTF());
                    comment.put(AUTHOR_KEY, dis.readUTF());
                    comment.put(TIMESTAMP_KEY, new Long(dis.readLong()));

                    comments.addElement(comment);
                }
            }

            oid = dis.readLong();
            // With no new comments this points past the last comment.
            firstNewComment = commentCount;
            newCommentCount = dis.readInt();
            if (newCommentCount > 0) {
                // Find the first new comment, skipping comments by the user.
                String userName = ImagingClient.getInstance().getWebUsername();
                int newCount = newCommentCount;
                // Walks back from the end, counting only comments whose author is known and is not
                // the user, until the stored count is used up. Example: authors a, b, me, c, me
                // with 2 new comments. Index 4 is skipped, 3 counts, 2 is skipped and 1 counts, so
                // firstNewComment is 1.
                while ((firstNewComment > 0) && (newCount > 0)) {
                    Hashtable cTable = (Hashtable)
                            comments.elementAt(--firstNewComment);
                    String author = (String) cTable.get(AUTHOR_KEY);
                    if (((author != null) && !author.equals(userName))) {
                        newCount -= 1;
                    }
                }
            }
            // From 0.20.1 each share entry starts with a flag: true for a Long key, false for a
            // string key. Older records hold only string keys. Contacts that no longer resolve are
            // dropped, so sharedCount can be below the stored count.
            int count = dis.readInt();
            // Read shares.
            if (count > 0) {
                sharedContacts = new Vector();
                for (int ii = 0; ii < count; ++ii) {
                    Object id;
                    if ((parseVersion(version) >= parseVersion("0.20.1"))
                            && (dis.readBoolean())) {
                        id = new Long(dis.readLong());
                    } else {
                        id = dis.readUTF();
                    }
                    ExchangeUser user =
                            ContactManager.getInstance().getContactByKey(id);
                    if (user != null) {
                        sharedContacts.addElement(user);
                    } else {
                        Log.error("ImageData: cannot resolve image "
                                + url + " shared to contact " + id);
                    }
                }
                sharedCount = sharedContacts.size();
            }

            // Read share type.
            try {
                // Pre-0.20.1 tail: the author name, then the timestamp (only for a non-empty
                // author in records older than 0.10.3), then the newShare flag. A non-empty author
                // makes a type 2 share. An empty one does so only when the url starts with
                // ImagingClient.getShareImagesDir().
                if (parseVersion(version) < parseVersion("0.20.1")) {
                    author = dis.readUTF();
                    if (author.equals("")) {
                        author = null;
                        if ((url != null) && url.startsWith(
                                ImagingClient.getInstance().getShareImagesDir())) {
                            shareType = 2;
                            Log.error("ImageData: migrated shared"
                                        + " image without author name");
                        }
                    } else {
                        shareType = 2;
                        if (parseVersion(version) < parseVersion("0.10.3")) {
                            timestamp = dis.readLong();
                        }
                        ContactManager.getInstance()
                                .addUnresolvedImage(new Long(oid), author);
                    }
                    newShare = dis.readBoolean();
                } else {
                    // Current tail, matching write(): the share type byte, then for non-zero types
                    // the account id (type 1 only), the author and the newShare flag.
                    shareType = dis.readByte();
                    if (shareType != 0) {
                        if (shareType == 1) {
                            accountId = dis.readLong();
                        }
                        author = dis.readUTF();
                        newShare = dis.readBoolean();
                    }
                }
            } catch (EOFException eof1) {
            }
            // An EOF inside the share section is ignored, so records that end before it keep
            // shareType 0 and the defaults. Type 0 images register their oid through addSkippedId.
            if (shareType == 0) {
                MainScreen.getInstance().addSkippedId(oid);
            }

            // A record id of -1 means the data did not come from the store, so a new record is
            // added.
            if (recordId == -1) {
                write();
            }
        } catch (EOFException eof1) {
            eof = true;
            Log.error("Image record constr " + url + " EOF reached");
        } catch (IOException ioe) {
            Log.error("Image record constr " + url
                    + " not read: " + ioe);
            throw ioe;
        }

        // Reached after a full read, or after an EOF past the image id. Any other IOException has
        // already been rethrown.
        if (success) {
            // Add new comment count to home screen.
            if (newCommentCount > 0) {
                ExchangeUser account =
                        ContactManager.getInstance().getContactById(
                        accountId, author);
                if (account != null) {
                    MainScreen.getInstance().addNewComments(
                            account, newCommentCount);
                }
            }

            // Make sure that converted image records get saved in the new
            // format.
            if ((eof) || (parseVersion(version) < parseVersion("0.20.1"))) {
                // A record cut short by EOF is rewritten with the defaults standing in for the
                // missing tail.
                write();
            }

            if (Log.isDebugEnabled()) {
                Log.debug("Read constr image: imageId="
                        + ((imageId != null)
                        ? new String(HexCodec.encode(imageId))
                        : "")
                        + " url= " + url
                        + " timestamp=" + ExchangeUser.formatTimestamp(
                        timestamp) + " title=" + title + " description="
                        + description + " updated=" + titleState
                        + " uploaded=" + uploadState
                        + " published=" + publishState + " comments="
                        + commentCount + " new comments=" + newCommentCount
                        + " first new comment=" + firstNewComment + " shared="
                        + ((sharedContacts != null)
                        ? (sharedCount + "/" + sharedContacts.toString())
                        : "0")
                        + " type=" + shareType
                        + ((isOnServerOrShared())
                        ? (" author=" + author + " accountId=" + accountId
                        + " new=" + newShare) : ""));
            }
        } else {
            throw new IOException("No data read");
        }
    }

    /**
     * Creates a new shared image.
     *
     * @param oid the oid of the image.
     * @param accountId the account id of the sharing user.
     * @param author the author screen name.
     * @param url the image file url.
     * @param title the imagee title.
     * @param description the image description
     * @param noThumbnail whether this is file that has no thumbnail.
     * @param timestamp the timestamp value.
     * @param comments the comment vector object.
     * @param newImage whether the image is marked as new.
     */
    public ImageData(long oid, long accountId, String author, String url,
            String title, String description, boolean noThumbnail,
            long timestamp, Vector comments, boolean newImage) {
        // Written at once, unless url is null (see write).
        this.oid = oid;

        // An account id >= 0 gives type 1, else type 2 with the author name only.
        shareType = (accountId >= 0)
                ? (byte) 1
                : (byte) 2;
        this.accountId = accountId;
        this.author = author;
        if (author == null) {
            MainScreen.getInstance().addSkippedId(oid);
        }
        // The field comes from author and url, not from the parameter. Any image with an author or
        // without a file skips thumbnail extraction. The parameter only marks the image published
        // below.
        this.noThumbnail = (author != null) || (url == null);

        if ((url == null) || (noThumbnail)) {
            publishState = 3;
        }
        this.url = url;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.comments = comments;
        // commentCount is still 0 here, so for an image with a file every comment not by the user
        // counts as new. clearNewComments below undoes that unless the image is new.
        if (comments != null) {
            // This handles setting num of new comments and num of total
            // comments.
            setCommentList(comments);
        }
        this.newShare = newImage;
        if (!newImage) {
            clearNewComments();
        }
        write();
        Log.debug("New shared image: oid=" + oid + " url= " + url
                + " title=" + title + " description=" + description + " comments="
                + commentCount + " new comments=" + newCommentCount
                + ((author != null)
                ? (" screenName=" + author + " accountId=" + (accountId)
                   + " timestamp=" + ExchangeUser.formatTimestamp(timestamp)
                   + " new=" + newImage)
                : ""));
    }

    /**
     * Creates a new public image.
     *
     * @param oid the oid value of the image.
     * @param accountId the account id of the sharing user.
     * @param author the author screen name.
     * @param title the image title.
     * @param description the image description.
     * @param timestamp the timestamp value of the image.
     * @param comments the comments vector of the file.
     */
    public ImageData(long oid, long accountId, String author, String title,
            String description, long timestamp, Vector comments) {
        // Without a url nothing reaches the record store and no comment counts as new. getImageUrl
        // and cache names fall back to the oid.
        this.oid = oid;
        shareType = 3;
        this.accountId = accountId;
        this.author = author;
        noThumbnail = true;

        publishState = 3;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.comments = comments;
        if (comments != null) {
            // This handles setting number of new comments and total number of
            // comments.
            setCommentList(comments);
        }
        // Points past the last comment, as none is new here.
        firstNewComment = commentCount;
        newShare = true;
        Log.trace("New public image: oid=" + oid
                        + "accountId=" + accountId
                        + " title=" + title
                        + " description=" + description
                        + " comments=" + commentCount
                        + " new comments=" + newCommentCount
                        + " author=" + this.author
                        + " accountId=" + accountId
                        + " timestamp=" + ExchangeUser.formatTimestamp(timestamp));
    }

    /**
     * Updates shared image attributes from server.
     *
     * @param url the new url.
     * @param authorName the author name.
     * @param title the title.
     * @param description the description.
     * @param timestamp the timestamp.
     * @param comments the comments.
     */
    public final void updateShared(String url, String authorName, String title,
            String description, long timestamp, Vector comments) {

        // Fields are replaced wholesale, and a null list zeroes both counts. commentCount is not
        // reset first, so only comments beyond the old count are checked for newness.
        this.url = url;
        this.author = authorName;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.comments = comments;
        if (comments != null) {
            setCommentList(comments);
        } else {
            commentCount = 0;
            newCommentCount = 0;
        }
        write();
        Log.debug("Updated shared image: oid=" + oid + " url= " + url
                + " title=" + title + " description=" + description + " comments="
                + commentCount + " new comments=" + newCommentCount
                + " type=" + shareType + ((isOnServerOrShared())
                ? (" author=" + author
                + " timestamp=" + ExchangeUser.formatTimestamp(timestamp)
                + " new=" + newShare) : ""));
    }

    /**
     * Sets new comments and saves the record.
     *
     * @param comments the comment vector to be set.
     */
    public final void setComments(Vector comments) {
        this.comments = comments;
        if (comments != null) {
            setCommentList(comments);
        }
        write();
    }

    /** Deletes the image file of a shared image and the image record. */
    public final void delete() {

        // The file is deleted only for shared or server images. A local image keeps its file, and
        // only its record is removed. Failures are logged and record deletion still runs.
        if (isOnServerOrShared()) {
            try {
                FileConnection fc = (FileConnection) Connector.open(url);
                if (fc.exists()) {
                    fc.delete();
                } else {
                    Log.error("ImageData cannot find image file " + url);
                }
                fc.close();
            } catch (IOException ioe) {
                Log.error("ImageData cannot delete image file" + " "
                        + url + ":" + ioe);
            } catch (SecurityException se) {
                Log.error("ImageData cannot delete image file" + " "
                        + url + ":" + se);
            } catch (Exception e) {
                Log.error("ImageData cannot delete image file" + " "
                        + url + ":" + e);
            }
        }
        try {
            if (recordId != -1) {
                recordStore.deleteRecord(recordId);
            } else {
                Log.debug("ImageData cannot find image record for image "
                        + oid);
            }

        } catch (RecordStoreException rse) {
            Log.error("ImageData cannot delete image record for image" + " "
                    + oid + ":" +  rse);
        } catch (Exception e) {
            Log.error("ImageData cannot delete image record for image" + " "
                    + oid + ":" +  e);
        }
    }

    /**
     * Sets the unique image identifier and saves the record.
     *
     * @param imageId the unique image identifier string.
     */
    public final void setImageId(byte [] imageId) {
        Log.debug("Set imageId=" + HexCodec.encode(imageId));
        this.imageId = imageId;

        write();
    }

    /**
     * Returns the image identifier.
     *
     * @return the image uniquely identifying id.
     */
    public final byte [] getImageId() {
        return imageId;
    }

    /**
     * Sets the object identifier of this image.
     *
     * @param oid the object identifier of this image.
     */
    public final void setOid(long oid) {
        // Writes only when the oid changes. trySetOid does the same without writing and leaves the
        // save to the caller.
        if (this.oid != oid) {
            this.oid = oid;
            write();
            if (shareType == 0) {
                MainScreen.getInstance().addSkippedId(oid);
            }
        }
    }

    /**
     * Tries to set the object identifier of this image.
     *
     * @param oid the object identifier of this image.
     * @return true if a new id was set and save needed.
     */
    public final boolean trySetOid(long oid) {
        boolean change = false;
        if (this.oid != oid) {
            this.oid = oid;
            change = true;
            if (shareType == 0) {
                MainScreen.getInstance().addSkippedId(oid);
            }
        }
        return change;
    }

    /**
     * Returns the object identifier of this image.
     *
     * @return the object identifier of this image.
     */
    public final long getOid() {
        return oid;
    }

    /**
     * Sets the title of this image and saves the record.
     *
     * @param title the title of this image.
     */
    public final void setTitle(String title) {
        this.title = title;
        write();
    }

    /**
     * Sets the title quiet.
     *
     * @param title the title of this image.
     */
    public final void setTitleQuiet(String title) {
        this.title = title;
    }

    /**
     * Returns the title of this image.
     *
     * @return the title of this image.
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Gets the title/timestamp to display.
     *
     * @return the display title for the image gallery.
     */
    public final String getDisplayTitle() {
        // A non-empty title wins, otherwise the date. getRelativeTime overwrites displayDate on
        // every call, and this method and getTimestampString return whatever is cached there.
        if (((title != null) && (title.length() > 0))) {
            return title;
        }

        // timestamp is read directly, so an unread -1 is not fetched from the file here.
        if (timestamp == 0) {
            return null;
        }

        if (displayDate == null) {
            String dateStr;
            if (shareType == 0) {
                dateStr = ExchangeUser.formatTimestamp(timestamp);
            } else {
                if (timestamp > 0) {
                    // Format the short date string for view titles.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(timestamp));

                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    // Day.month.year without zero padding, in the default time zone.
                    dateStr = "" + day + '.' + month + '.'
                            + year;
                } else {
                    dateStr = "";
                }
            }
            displayDate = dateStr;
        }
        return displayDate;
    }

    /**
     * Marks image upload done.
     */
    public final void markUploadDone() {
        // Only a pending upload moves to uploaded, but the record is written in every state.
        if (uploadState == 2) {
            uploadState = 3;
        }
        write();
    }

    /**
     * Sets the description of this image and saves the record.
     *
     * @param description the description of this image.
     */
    public final void setDescription(String description) {
        this.description = description;
        write();
    }

    /**
     * Sets the description without saving.
     *
     * @param description the description of this image.
     */
    public final void setDescriptionQuiet(String description) {
        this.description = description;
    }

    /**
     * Returns the description of this image.
     *
     * @return the description of this image.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Returns the image URL.
     *
     * @return the image URL.
     */
    public final String getImageUrl() {
        // An image without a file maps to the public dir by oid: oid 42 gives publicImagesDir +
        // "p42.jpg". Gives null when no public dir is set.
        if (url != null) {
            return url;
        }

        if (publicImagesDir == null) {
            return null;
        } else {
            return publicImagesDir + 'p' + oid + ".jpg";
        }
    }

    /**
     * Returns the image file name.
     *
     * @return the image file name.
     */
    public final String getFileName() {
        if (url == null) {
            return "p" + oid + ".jpg";
        }
        int last = url.lastIndexOf('/');
        if (last != -1) {
            return url.substring(last + 1);
        } else {
            return url;
        }
    }

    /**
     * Returns the image directory.
     *
     * @return the image directory.
     */
    public final String getDirectory() {
        if (url == null) {
            return null;
        }
        int last = url.lastIndexOf('/');
        // Keeps the trailing '/'. A url without '/' gives an empty string.
        return url.substring(0, last + 1);
    }

    /**
     * Returns true if this image has a thumbnail.
     *
     * @return true if this image has a thumbnail.
     */
    public final boolean hasThumbnail() {
        if (thumbnail != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the thumbnail for this image, caching it in memory when
     * enabled.
     *
     * @return the thumbnail for this image.
     */
    public final Image getThumbnail() {

        // Always return from memory if cached.
        if (null != thumbnail) {
            if (Log.isTraceEnabled()) {
                Log.trace("Cached thumbnail: " + getImageUrl());
            }
            return thumbnail;
        }

        // Thumbnails use the thumbnail size; getScaledImage uses the scaled size.
        Image temp = getImage(thumbnailWidth, thumbnailHeight, false, true);

        // Kept in memory only with imageCaching on and no cache file written yet. trimCache runs
        // after each new entry.
        if ((!cacheFileWritten) && (imageCaching)) {
            thumbnail = temp;
            MainScreen.getInstance().trimCache();
            Log.debug("ImageData thumbnail cached "
                        + getImageUrl()
                        + " free memory=" + MemoryUtil.gcFreeMemory());
        }
        return temp;
    }

    /**
     * Returns the scaled image.
     *
     * @param needExact whether the image should be scaled to fit exactly.
     *
     * @return the scaled image.
     */
    public final Image getScaledImage(boolean needExact) {
        return getImage(scaledWidth, scaledHeight, true, needExact);
    }

    /**
     * Returns thumbnail or scaled image.
     *
     * @param width the image width.
     * @param height the image height.
     * @param scaled whether to use the scaled or the thumbnail cache file.
     * @param needExact whether this should be exactly the requested size.
     *
     * @return the thumbnail or scaled image.
     */
    private Image getImage(int width, int height, boolean scaled,
            boolean needExact) {
        // Order: the cache file when the scaled cache is on, then scaling from the image file or
        // its embedded thumbnail. If scaling fails and the cache was not tried yet, the cache file
        // is used as a last resort.
        byte[] bytes = null;
        boolean cacheTried = false;

        // Try to take the image from cache file first.
        if (scaledCacheEnabled) {
            Image temp;
            bytes = readFileBytes(getCacheFileName(scaled));
            // Marked as tried even when the file is missing, so the fallback below does not read
            // it twice.
            cacheTried = true;
            if (bytes != null) {
                if ((temp = createImage(bytes)) != null) {
                    return temp;
                }
            }
        }

        Image temp;
        if ((temp = scaleFullImage(width, height, needExact)) == null) {
            if (!cacheTried) {
                // Try the cache file if got one here.
                bytes = readFileBytes(getCacheFileName(scaled));
                if (bytes != null) {
                    temp = createImage(bytes);
                }
            }
            return temp;
        }

        // Encode the scaled image to cache.
        if (scaledCacheEnabled) {
            // cacheFileWritten is one flag for both sizes. Once this object writes either the
            // thumbnail or the scaled file, neither is encoded again.
            if (!cacheFileWritten) {
                if (encodeToCache(temp, scaled)) {
                    cacheFileWritten = true;
                }
            }
        }

        return temp;
    }

    /**
     * Scales image from fullsize image to target size. Decodes the image
     * file if the image cannot be read or scaled.
     *
     * @param width the target width of scaled image.
     * @param height the target height of scaled image.
     * @param needExact whether this should be exactly the requested width.
     *
     * @return the scaled image.
     */
    private Image scaleFullImage(int width, int height, boolean needExact) {

        Image fullImage = readFullImage();
        Image scaled = null;
        if (fullImage != null) {

            int fullWidth = fullImage.getWidth();
            int fullHeight = fullImage.getHeight();

            // Returns the source unscaled when it fits both limits, or, without needExact, when it
            // fits either one. Example: for a 176x144 target a 120x300 source is returned as is
            // unless needExact is set.
            if (((fullWidth <= width) && (fullHeight <= height))
                    || ((!needExact)
                    && ((fullWidth <= width) || (fullHeight <= height)))) {
                return fullImage;
            }

            // With the scaled cache on only drawScaled is used. Otherwise fastScale is tried
            // first, and its null result on out-of-memory falls back to drawScaled.
            if ((scaledCacheEnabled)) {
                scaled = drawScaled(fullImage, width, height);
            } else {
                scaled = fastScale(fullImage, width, height);
                // If failed, uses drawpoint scaling method.
                if (scaled == null) {
                    scaled = drawScaled(fullImage, width, height);
                }
            }

            if (scaled == null) {
                // Both scalers failed. With needExact, a source that fits one limit is still
                // returned instead of being decoded.
                if ((needExact) && ((fullWidth <= width)
                        || (fullHeight <= height))) {
                    return fullImage;
                }
            } else {
                Log.trace("Scaled image from width=" + fullImage.getWidth()
                        + " height=" + fullImage.getHeight() + " to width="
                        + scaled.getWidth() + " height=" + scaled.getHeight());
            }
        }

        // Read or scaling failed => decode & scale.
        if (scaled == null) {
            // Display loading.
            MainScreen.getInstance().drawLoadingScreen();
            try {
                // Last resort: decode the file itself at the target size, with the loading screen
                // shown first.
                scaled = decodeFullImage(width, height, false);
            } catch (Exception e) {
                Log.error("get scaled full image " + getImageUrl()
                        + " exception: " + e);
            }
        }

        return scaled;
    }

    /**
     * Reads the full size image. If thumbnail bytes are read, they are used.
     *
     * @return the full image.
     */
    private Image readFullImage() {
        // The embedded thumbnail bytes, cached or extracted now, win over the whole file. The
        // "full" image can therefore be that small thumbnail.
        Image fullImage = createImage((thumbnailBytes != null)
                ? thumbnailBytes
                : loadThumbnailBytes());
        if (fullImage != null) {
            return fullImage;
        }

        // Try to create full image from file.
        FileConnection fc = null;
        DataInputStream dis = null;

        try {
            fc = (FileConnection) Connector.open(
                    getImageUrl(), Connector.READ);
            if (!fc.exists()) {
                Log.debug("Image = " + getImageUrl() + " not found");
                return null;
            }

            int fileSize = (int) fc.fileSize();
            if (0 == fileSize) {
                Log.error("Image " + getImageUrl() + " size is 0 bytes");
                return null;
            }

            Log.debug("Reading full image: " + getImageUrl() + " "
                    + fileSize + " bytes");
            dis = fc.openDataInputStream();
            fullImage = Image.createImage(dis);
        } catch (IOException ioe) {
            Log.error("Error reading image " + getImageUrl()
                    + ":" + ioe);
        } catch (OutOfMemoryError ooe) {
            Log.error("Out of memory when reading image");
            ooe.printStackTrace();
            // After out-of-memory: a GC and a 500 ms pause, then null, so the caller can fall back
            // to decoding.
            Runtime.getRuntime().gc();
            ExchangeUser.sleepMillis(500);
        } catch (Exception e) {
            Log.error("Error reading image " + getImageUrl()
                    + ":" + e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return fullImage;
    }

    /**
     * Creates an image from binary data.
     *
     * @param data the image data.
     *
     * @return the image or null.
     */
    private static Image createImage(byte [] data) {
        // Returns null for null data, on out-of-memory (after a GC and a 500 ms pause) and on any
        // exception, so callers only test for null.
        if (data == null) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (OutOfMemoryError ooe) {
            Log.error("Out of memory when creating thumbnail");
            ooe.printStackTrace();
            Runtime.getRuntime().gc();
            ExchangeUser.sleepMillis(500);
        } catch (Exception e) {
            Log.error("Exception when creating thumbnail: " + e);
        }
        return image;
    }

    /**
     * Returns the name of the cache file.
     *
     * @param scaled whether to get the scaled image or the thumbnail.
     *
     * @return the name of the cache file.
     */
    private String getCacheFileName(boolean scaled) {
        // Images with a file are named after the file in the scaled dir; others by oid in the
        // public dir. Example: url ".../Images/pic.jpg", scaled, gives scaledImagesDir +
        // "pic-s.jpg". oid 42 as thumbnail gives publicImagesDir + "p42-t.jpg". Names end in .jpg
        // because encodeToCache writes JPEG.
        StringBuffer sb = new StringBuffer().append(
                ((url != null) ? scaledImagesDir : publicImagesDir));
        String name;

        // Images without a file are named by their oid.
        int first = (url == null) ? 'p' : '/';
        if (url == null) {
            name = 'p' + String.valueOf(oid);
        } else {
            first = url.lastIndexOf(first) + 1;
            int last = url.lastIndexOf('.');
            // Without a '.', the whole name after the last '/' is used.
            if (last == -1) {
                last = url.length();
            }
            name = url.substring(first, last);
        }
        return sb.append(name).append((scaled)
                ? "-s"
                : "-t").append(".jpg").toString();
    }

    /**
     * Reads all bytes of the file.
     *
     * @param name the name of the file to read.
     *
     * @return the file content or null.
     */
    private static byte [] readFileBytes(String name) {
        // Returns null for a missing or empty file, and on IO or out-of-memory errors.
        byte[] bytes = null;
        FileConnection fc = null;
        DataInputStream dis = null;
        ByteArrayOutputStream baos = null;
        try {
            fc = (FileConnection) Connector.open(name, Connector.READ);

            if (!fc.exists()) {
                Log.debug("Image = " + name + " not found");
                return null;
            }
            dis = fc.openDataInputStream();
            int fileSize = (int) fc.fileSize();
            Log.debug("Reading full image: " + name + " "
                    + fileSize + " bytes");

            if (0 == fileSize) {
                Log.error("Image " + name + " size is 0 bytes");
                return null;
            }
            // When fileSize gives -1 the stream is copied byte by byte until it ends.
            if (fileSize != -1) {
                bytes = new byte[fileSize];
                dis.readFully(bytes);
            } else {
                baos = new ByteArrayOutputStream();
                int val;
                while ((val = dis.read()) != -1) {
                    baos.write(val);
                }
                bytes = baos.toByteArray();
            }
        } catch (IOException ioe) {
            Log.error("Error reading image " + name
                    + ":" + ioe);
            return null;
        } catch (OutOfMemoryError ooe) {
            Log.error("Out of memory when reading image");
            ooe.printStackTrace();
            Runtime.getRuntime().gc();
            ExchangeUser.sleepMillis(500);
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e2) {
                }
            }

            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e2) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return bytes;
    }

    /**
     * Decodes the image file to the given maximum size and writes the result
     * to the cache directory.
     *
     * @param width the max width of the decoded image.
     * @param height the max height of the decoded image.
     * @param needExact not used.
     *
     * @return the decoded image.
     */
    private Image decodeFullImage(int width, int height, boolean needExact) {
        // needExact is not passed on. The decoder gets the target size and the gcFreeMemory value
        // taken just before.
        Image decoded = null;
        FileConnection fc = null;
        InputStream is = null;
        boolean statusChange = false;

        try {
            fc = (FileConnection) Connector.open(
                    getImageUrl(), Connector.READ);
            if (!fc.exists()) {
                Log.debug("Image = " + getImageUrl() + " not found");
                return null;
            }
            is = fc.openInputStream();
            int fileSize = (int) fc.fileSize();
            Log.debug("Decoding full image: " + getImageUrl() + " "
                    + fileSize + " bytes");
            if (0 == fileSize) {
                Log.error("Image " + getImageUrl() + " size is 0 bytes");
                return null;
            }
            Log.debug("Image decode init");
            if (Log.isDebugEnabled()) {
                Log.gcPrintMemoryLine();
            }

            // Create decoder and decode.
            ImageDecoderHandle handle = new ImageDecoderHandle();
            // Free heap memory.
            int freeRam = (int) MemoryUtil.gcFreeMemory();

            ImageDecoder decoder = new ImageDecoder();

            if (Log.isDebugEnabled()) {
                Log.debug("Image decoder created");
                Log.gcPrintMemoryLine();
            }

            try {
                Log.debug("Image decode start");

                if (!ImagingClient.getInstance().isPublicBrowsing()) {
                    // Show decoding status.
                    MainScreen.getInstance().setStatus(10);
                    // Remembered so the status is restored on every exit path, and only when this
                    // call changed it.
                    statusChange = true;
                }
                long start = System.currentTimeMillis();

                // Request decoding.
                boolean status = decoder.decode(is, handle, width, height, freeRam);

                if (Log.isDebugEnabled()) {
                    Log.debug("Image decode ended");
                    Log.gcPrintMemoryLine();
                }
                long end = System.currentTimeMillis();
                float secs = ((float) (end - start)) / 1000.0f;

                Log.debug("*** Image decode done " + secs + " secs ***");

                // Restore screen status if changed for decoding.
                if (statusChange) {
                    MainScreen.getInstance().setStatus(13);
                }

                if (Log.isDebugEnabled()) {
                    Log.debug("Image decoder deleted");
                }
                Log.gcPrintMemoryLine();
                // Streams are closed and nulled before encoding. The file is released during the
                // encode, and finally does not close the streams again.
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e2) {
                    }
                }
                if (fc != null) {
                    try {
                        fc.close();
                        fc = null;
                    } catch (IOException e2) {
                    }
                }

                // A false decoder status gives null without touching the cache.
                if (!status) {
                    return null;
                }
                Image img = handle.getImage();

                // The decoded image is written as the "-t" cache file even when the scaled size
                // was requested.
                if (encodeToCache(img, false)) {
                    cacheFileWritten = true;
                }
                decoded = img;
            } catch (Exception e) {
                Log.error("Error decoding image: " + e);
                e.printStackTrace();
                if (statusChange) {
                    MainScreen.getInstance().setStatus(13);
                }
            }
        } catch (IOException ioe) {
            Log.error("Error decoding image: " + ioe);
            ioe.printStackTrace();
            if (statusChange) {
                MainScreen.getInstance().setStatus(13);
            }
        } catch (OutOfMemoryError ooe) {
            Log.error("Out of memory when decoding image");
            Log.printMemoryLine("*** Decode OOME *** ");
            ooe.printStackTrace();
            if (statusChange) {
                MainScreen.getInstance().setStatus(13);
            }
            Runtime.getRuntime().gc();
            ExchangeUser.sleepMillis(500);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return decoded;
    }

    /**
     * Clears the thumbnail cached in memory.
     */
    public final synchronized void clearThumbnail() {
        thumbnail = null;
    }

    /**
     * Checks that image file exists and its length is not 0 bytes.
     *
     * @return true if the image file exists and is non-empty.
     */
    public final boolean imageFileExists() {
        FileConnection fc = null;
        // Starts true, so an IOException still returns true.
        boolean correct = true;
        try {
            fc = (FileConnection) Connector.open(
                    getImageUrl(), Connector.READ);
            if (!fc.exists()) {
                Log.debug("Image = " + getImageUrl()
                        + " not found");
                correct = false;
            }

            int fileSize = (int) fc.fileSize();
            if (0 == fileSize) {
                Log.error("Image " + getImageUrl()
                        + " size is 0 bytes");
                correct = false;
            }
        } catch (IOException ioe) {
            Log.error("Error reading image " + getImageUrl()
                    + ":" + ioe);
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
            // Any other failure still returns the result so far.
            return correct;
        }
    }

    /**
     * Scales image by skipping rows and columns. Does not do interpolation.
     *
     * @param img original source image.
     * @param width the target width of scaled image.
     * @param height the target height of scaled image.
     *
     * @return the scaled image.
     */
    private static Image fastScale(Image img, int width, int height) {
        if (img == null) {
            return null;
        }

        int srcW = img.getWidth();
        int srcH = img.getHeight();
        if ((srcW == width) && (srcH == height)) {
            return img;
        }

        // Keep the aspect ratio: fit to height, or to width if too wide.
        int dstW = height * srcW / srcH;
        int dstH;
        // Keeps the aspect ratio by fitting to the height, or to the width if that is too wide.
        // Example: 640x480 into 176x144 gives 144*640/480 = 192, which is too wide, so the result
        // is 176x132.
        if (dstW > width) {
            dstW = width;
            dstH = width * srcH / srcW;
        } else {
            dstH = height;
        }
        // Clamped to 1 so a very thin source still gives a valid image size.
        if (dstW <= 0) {
            dstW = 1;
        }
        if (dstH <= 0) {
            dstH = 1;
        }

        // Do scaling here.
        Image scaledImg = null;
        try {
            // Source and destination are held as ARGB ints. A 640x480 source alone needs 307200
            // ints, about 1.2 MB. Out-of-memory gives null.
            int[] argb = new int[srcW * srcH];
            int[] scaledArgb = new int[dstW * dstH];

            img.getRGB(argb, 0, srcW, 0, 0, srcW, srcH);

            // Create a mutable image for drawing.
            Image tempImg = Image.createImage(dstW, dstH);
            Graphics gr = tempImg.getGraphics();

            int k = 0;
            int lineOffset = 0;
            float srcX = 0.0f;
            float srcY = 0.0f;
            // Nearest-neighbour steps with no interpolation. From 640 to 176 columns xratio is
            // about 3.64, so destination column 10 takes source column 36.
            float xratio = (float) srcW / dstW;
            float yratio = (float) srcH / dstH;

            for (int y = 0; y < dstH; y++) {
                for (int x = 0; x < dstW; x++) {
                    scaledArgb[k] = argb[(int) srcX + lineOffset];
                    srcX += xratio;
                    k++;
                }
                srcX = 0.0f;
                srcY += yratio;
                // The row offset is recomputed from the float row position, truncated, on every
                // line.
                lineOffset = (int) srcY * srcW;
            }

            // processAlpha is true, so source transparency is kept.
            gr.drawRGB(scaledArgb, 0, dstW, 0, 0, dstW, dstH, true);

            // Make the mutable image immutable.
            scaledImg = Image.createImage(tempImg);
        } catch (OutOfMemoryError e) {
            Log.error("Out of memory when fast scaling image");
            Log.printMemoryLine();
            scaledImg = null;
            Runtime.getRuntime().gc();
            ExchangeUser.sleepMillis(500);
        }

        return scaledImg;
    }

    /**
     * Scales image by drawing it one point at a time. Slow.
     *
     * @param source original source image
     * @param width target dest image width
     * @param height target dest image height
     * @return destination image object.
     */
    private static Image drawScaled(Image source, int width, int height) {

        int srcImageW = source.getWidth();
        int srcImageH = source.getHeight();

        if ((srcImageW == width) && (srcImageH == height)) {
            return source;
        }

        // Keep the aspect ratio: fit to height, or to width if too wide.
        int scaledW = height * srcImageW / srcImageH;
        int scaledH;
        if (scaledW > width) {
            scaledW = width;
            scaledH = width * srcImageH / srcImageW;
        } else {
            scaledH = height;
        }

        Image destImage = null;
        Graphics gc = null;
        try {
            destImage = Image.createImage(scaledW, scaledH);
            gc = destImage.getGraphics();
            // For each destination pixel the whole source is drawn, shifted so one source pixel
            // lands in the clip. Example: 640 wide to 176, x = 10 draws at 10 - 10*640/176 = 10 -
            // 36 = -26, so column 36 lands on column 10. A 176x132 result takes 23232 drawImage
            // calls.
            for (int y = 0; y < scaledH; y++) {
                for (int x = 0; x < scaledW; x++) {
                    // Clip to a single point and draw the source shifted so
                    // that the matching source pixel lands on it.
                    gc.setClip(x, y, 1, 1);
                    gc.drawImage(source, (x - x * srcImageW / scaledW),
                            (y - y * srcImageH / scaledH),
                              Graphics.TOP | Graphics.LEFT);
                }
            }
            // Make the mutable image immutable.
            destImage = Image.createImage(destImage);
        } catch (OutOfMemoryError e) {
            Log.error("Out of memory when scaling thumbnail");
            Log.printMemoryLine();
            destImage = null;
            Runtime.getRuntime().gc();
        }
        return destImage;
    }

    /**
     * Encodes image and saves it to scale cache directory.
     *
     * @param img the image to encode.
     * @param scaled true for the scaled image, false for the thumbnail.
     *
     * @return true on success.
     */
    private boolean encodeToCache(Image img, boolean scaled) {
        // Gives false when the scaled dir cannot be made. ensureScaledDir then clears
        // scaledImagesDir for later calls.
        if (ensureScaledDir()) {
            String file = getCacheFileName(scaled);
            if (file == null) {
                return false;
            }

            // Create image file to scaled image directory
            FileConnection fc = null;
            DataOutputStream dos = null;
            try {
                fc = (FileConnection) Connector.open(file);

                if (!fc.exists()) {
                    fc.create();
                }

                dos = fc.openDataOutputStream();

                long start = System.currentTimeMillis();
                JpegEncoder encoder = new JpegEncoder(img, 80, dos);
                encoder.encode();
                dos.flush();
                dos.close();
                fc.close();
                long end = System.currentTimeMillis();
                float secs = ((float) (end - start)) / 1000.0f;
                Log.debug("Image " + file + " encode done " + secs + " secs");
                return true;
            } catch (IOException ioe) {
                Log.error("Cannot encode image: " + ioe);
            } catch (OutOfMemoryError ooe) {
                Runtime.getRuntime().gc();
                Log.error("Out of memory when encoding image: " + ooe);
                Log.printMemoryLine();
            } catch (Exception e) {
                Log.error("Exception when encoding image: " + e);
            } finally {
                // Closes what a failure left open; closing again after success does nothing.
                try {
                    if (dos != null) dos.close();
                    if (fc != null) fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return false;
    }

    /**
     * Loads the thumbnail bytes from the image file if not loaded yet.
     *
     * @return the thumbnailBytes.
     */
    private synchronized byte[] loadThumbnailBytes() {
        // Synchronized with clearThumbnailBytes. Bytes stay cached until cleared. A file without
        // an embedded thumbnail sets noThumbnail so it is not parsed again. A missing file or an
        // error leaves noThumbnail unset, so a later call retries.
        if (thumbnailBytes != null) {
            return thumbnailBytes;
        }

        if (noThumbnail) {
            return null;
        }

        // Read from image file if image file exists.
        byte[] thumb = null;
        FileConnection fc = null;
        InputStream is = null;
        String name = getImageUrl();

        try {
            fc = (FileConnection) Connector.open(name, Connector.READ);

            if (!fc.exists()) {
                Log.debug("Image = " + name + " not found");
                return null;
            }

            is = fc.openInputStream();

            thumb = ThumbnailExtractor.extract(is);
            if (thumb == null) {
                Log.debug("No image thumbnail in " + name);
                noThumbnail = true;
            } else {
                thumbnailBytes = thumb;
            }
        } catch (ClientException e) {
            Log.error("JPEG processing error " + e);
        } catch (IOException ioe) {
            Log.error("Error reading thumbnail " + name
                    + ":" + ioe);
        } catch (OutOfMemoryError oome) {
            Log.error("Out of memory when reading thumbnail");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return thumb;
    }

    /**
     * Locks for upload and loads thumbnail if not loaded.
     */
    public final void lockForUpload() {
        Log.debug("Image locked for uploading: " + getImageUrl());
        // Keeps the thumbnail bytes loaded for the upload; unlockUpload releases them.
        MainScreen.getInstance().setFocusedImage(this);
        loadThumbnailBytes();
    }

    /**
     * Unlocks image after upload. Releases also thumbnail bytes.
     */
    public final void unlockUpload() {
        Log.debug("Image unlocked: " + getImageUrl());
        MainScreen.getInstance().clearFocusedImage();
        thumbnailBytes = null;
    }

    /**
     * Clears the thumbnail bytes.
     */
    public final synchronized void clearThumbnailBytes() {
        thumbnailBytes = null;
    }

    /**
     * Returns the timestamp for this image.
     *
     * @return the timestamp for this image.
     */
    public final long getTimestamp() {
        if (timestamp >= 0) {
            return timestamp;
        }
        // Set to 0 first, so a missing file or an IO error is cached as 0 and the file is not
        // asked again.
        timestamp = 0;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(
                    getImageUrl(), Connector.READ);
            if (!fc.exists()) {
                return 0;
            }
            timestamp = fc.lastModified();
        } catch (IOException ioe) {
            Log.error("Error getting timestamp: " + ioe);
            return 0;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return timestamp;
    }

    /**
     * Sets the timestamp for this image and saves the record.
     *
     * @param timestamp the timestamp for this image.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        write();
    }

    /**
     * Returns the image server identifier.
     *
     * @return the image server identifier.
     */
    public final long getServerId() {
        return serverId;
    }

    /**
     * Sets the image server identifier.
     *
     * @param serverId the image server identifier.
     */
    public final void setServerId(long serverId) {
        this.serverId = serverId;
    }

    /**
     * Returns the formatted timestamp or null if the timestamp is 0.
     *
     * @return the formatted timestamp for this image.
     */
    public final String getTimestampString() {
        if (displayDate != null) {
            return displayDate;
        }

        if (timestamp == 0) {
            return null;
        }

        displayDate = ExchangeUser.formatTimestamp(timestamp);
        return displayDate;
    }

    /**
     * Gets the image time: hours and minutes if today, the date otherwise.
     *
     * @return The time string to render on image.
     */
    public final String getRelativeTime() {

        if (timestamp == 0) {
            return null;
        }

        // Same day gives H:MM with only the minute padded, such as 9:05. Other days give
        // day.month.year, and negative timestamps an empty string.
        if (timestamp > 0) {
            Calendar cal = Calendar.getInstance();
            // Check current date.
            cal.setTime(new Date(System.currentTimeMillis()));

            int yearC = cal.get(Calendar.YEAR);
            int monthC = cal.get(Calendar.MONTH) + 1;
            int dayC = cal.get(Calendar.DAY_OF_MONTH);

            cal.setTime(new Date(timestamp));

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            if ((yearC == year) && (monthC == month) && (dayC == day)) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                displayDate = "" + hour + ':'
                        + ((minute > 9) ? "" : "0") + minute;
            } else {
                displayDate = "" + day + '.' + month + '.'
                        + year;
            }
        } else {
            displayDate = "";
        }
        return displayDate;
    }

    /**
     * Marks image for upload.
     */
    public final void markForUpload() {
        uploadState = 2;

        // Title and description are queued only when one of them is non-empty.
        if (((title != null) && (title.length() > 0))
                || ((description != null) && (description.length() > 0))) {
            titleState = 2;
        }
        write();

        // The record is written before queuing. The thumbnail bytes are then loaded for the
        // upload.
        ImagingClient.getInstance().enqueueUpload(this);

        loadThumbnailBytes();
    }

    /**
     * Gets upload state flag.
     *
     * @return the uploadState whether image is uploaded.
     */
    public final byte getUploadState() {
        return uploadState;
    }

    /**
     * Marks image uploaded.
     */
    public final void markUploaded() {
        uploadState = 3;
        write();
    }

    /**
     * Sets image uploaded without saving.
     */
    public final void setUploadedQuiet() {
        uploadState = 3;
    }

    /**
     * Checks if image upload is pending.
     *
     * @return whether the upload is pending.
     */
    public final boolean isUploadPending() {
        if (uploadState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Checks if image is uploaded or upload is pending.
     *
     * @return current image status.
     */
    public final boolean isUploaded() {
        if ((uploadState == 3)
                || (uploadState == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Marks image for deletion from server.
     */
    public final void markPendingDelete() {

        // Images that were never uploaded (state 1) are not queued for deletion.
        if (uploadState == 1) {
            return;
        }

        uploadState = 4;
        write();

        ImagingClient.getInstance().enqueueUpload(this);
    }

    /**
     * Clear the pending remove flag.
     */
    public final void clearPendingDelete() {
        // Resets to none without writing the record.
        uploadState = 1;
    }

    /**
     * Checks if image is marked for deletion.
     *
     * @return pending delete flag status.
     */
    public final boolean isPendingDelete() {
        if (uploadState == 4) {
            return true;
        }
        return false;
    }

    /**
     * Marks image to be published.
     */
    public final void markPublishPending() {
        if (publishState == 3) {
            return;
        }

        // An image not uploaded yet is queued for upload and publish together. Here title and
        // description are queued when either is non-null, even if empty.
        if (uploadState == 1) {
            uploadState = 2;
            publishState = 2;
            if ((title != null) || (description != null)) {
                titleState = 2;
            }
            loadThumbnailBytes();
        } else if (publishState == 1) {
            publishState = 2;
        }

        // Clear shared to.
        sharedContacts = null;
        // Publishing clears the share list; shareTo in turn marks a published image for unpublish.
        sharedCount = 0;
        write();

        ImagingClient.getInstance().enqueueUpload(this);
    }

    /**
     * Marks image to be unpublished.
     */
    public final void markUnpublishPending() {
        // Only an image with no publish state is left alone. A pending publish also turns into
        // pending unpublish.
        if (publishState == 1) {
            return;
        }
        publishState = 4;
        write();

        ImagingClient.getInstance().enqueueUpload(this);
    }

    /**
     * Gets publish state.
     *
     * @return the publishState
     */
    public final byte getPublishState() {
        return publishState;
    }

    /**
     * Marks publish done (or failed).
     *
     * @param done whether to set as done or not.
     */
    public final void setPublished(boolean done) {
        // A failure resets to none (1), not back to pending. The record is not written.
        publishState = done
                ? (byte) 3
                : (byte) 1;
    }

    /**
     * Checks if publishing is pending.
     *
     * @return status of pending add to web gallery.
     */
    public final boolean isPublishPending() {
        if (publishState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Checks if unpublishing is pending.
     *
     * @return status of pending NO publish to web gallery.
     */
    public final boolean isUnpublishPending() {
        if (publishState == 4) {
            return true;
        }
        return false;
    }

    /**
     * Checks if publish state is other than none.
     *
     * @return whether the image is published.
     */
    public final boolean isPublished() {
        if (publishState != 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the image has no local file url.
     *
     * @return true if the image has no url.
     */
    public final boolean isOnServer() {
       if (url == null) {
           return true;
       }
       return false;
    }

    /**
     * Sets the title and description. Queues the change for upload if the
     * image has been uploaded.
     *
     * @param title the title.
     * @param description the description.
     */
    public final void setTitleAndDescription(String title,
            String description) {
        this.title = title;
        this.description = description;
        // Queued for sync only when the upload state is not none. Otherwise the change is only
        // stored.
        if (uploadState != 1) {
            titleState = 2;
            ImagingClient.getInstance().enqueueUpload(this);
        }
        write();
    }

    /**
     * Returns the titleState: if title and/or description need web-upload.
     *
     * @return the titleState - if title & description have edit pending.
     */
    public final byte getTitleState() {
        return titleState;
    }

    /** Marks title and description web synced. */
    public final void markTitleSynced() {
        // Also marks the image uploaded. The record is not written.
        titleState = 3;
        uploadState = 3;
    }

    /**
     * Checks if title has been updated and needs resync.
     *
     * @return if title needs resync.
     */
    public final boolean isTitleUploadPending() {
        if ((uploadState != 1)
                && (titleState == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if image has membership, comment, title, share, upload pending.
     *
     * @return admin operation flag.
     */
    public final boolean hasPendingChanges() {

        // Title or description changes count once the upload state is not none. A pending comment
        // counts for uploaded, shared or server images. Publish pending, unpublish of an uploaded
        // image, delete pending, the shared flag and a pending share update each count.
        if ((uploadState != 1)
                && (titleState == 2)) {
            return true;
        }

        if ((uploadState != 1) || (isOnServerOrShared())) {
            if (newComment != null) {
                return true;
            }
        }
        if ((publishState == 2)
                || ((uploadState != 1)
                && (publishState == 4))
                || (uploadState == 4)
                || (shared)
                || (pendingShareUpdate)) {
            return true;
        }

        return false;
    }

    /** Prints debug line if has pending operations. */
    public final void logPendingChanges() {
        if (hasPendingChanges()) {
            Log.debug("*** Image imageId="
                           + ((imageId != null)
                           ? new String(HexCodec.encode(imageId))
                           : "")
                           + " pending changes:"
                           + ((uploadState == 2)
                           ? " upload" : "")
                           + ((titleState == 2)
                           ? " title&desc" : "")
                           + ((publishState == 2)
                           ? " publish" : "")
                           + ((newComment != null) ? " new comment" : "")
                           + ((shared) ? " shared" : "")
                           + " ***");
        }
    }

    /**
     * Shares to given contacts and queues the image for upload.
     *
     * @param shareContacts recipients the image is be shared to.
     * @param unshareContacts the recipients image is to be unshared from.
     */
    public final void shareTo(Vector shareContacts, Vector unshareContacts) {
        // An empty new list returns early only when nothing is shared, nothing new is to be
        // unshared and no unshare is pending. Otherwise the share list is cleared.
        if (shareContacts == null || shareContacts.size() == 0) {
            if (((sharedContacts == null)
                    || (sharedContacts.size() == 0))
                    && ((unshareContacts == null)
                    || (unshareContacts.size() == 0))
                     && (unsharedContacts == null
                      || unsharedContacts.size() == 0)) {
                return;
            }
            sharedContacts = null;
            sharedCount = 0;
        } else {
            sharedContacts = shareContacts;
            sharedCount = shareContacts.size();
        }

        // Unshares pile up across calls, without duplicates, until removeUnsharedContacts or
        // removeUnsharedNames drops them.
        if (unshareContacts != null && unshareContacts.size() > 0) {
            // Add to pending unshares.
            if (unsharedContacts == null) {
                unsharedContacts = new Vector();
            }
            for (int i = 0; i < unshareContacts.size(); ++i) {
                if (!unsharedContacts.contains(unshareContacts.elementAt(i))) {
                    unsharedContacts.addElement(unshareContacts.elementAt(i));
                }
            }
        }
        // An image not uploaded yet is uploaded as part of sharing, with its thumbnail bytes
        // loaded.
        if (uploadState == 1) {
            uploadState = 2;

            if ((title != null) || (description != null)) {
                titleState = 2;
            }
            loadThumbnailBytes();
        }
        shared = true;
        // Any publish state other than none becomes unpublish pending.
        if (publishState != 1) {
            publishState = 4;
        }
        // Queued before the record is written.
        ImagingClient.getInstance().enqueueUpload(this);

        write();
    }

    /**
     * Adds contacts to the shared contacts.
     *
     * @param shareContacts the contact keys to share to.
     * @return true if a contact was added.
     */
    public final boolean addSharedContacts(Vector shareContacts) {
        if (shareContacts == null) {
            return false;
        }

        Log.debug("ImageData sharing to contact ids " + shareContacts);
        boolean added = false;

        // Expects sharedContacts to be non-null.
        for (int i = 0; i < shareContacts.size(); ++i) {
            Object id = shareContacts.elementAt(i);
            ExchangeUser user =
                        ContactManager.getInstance().getContactByKey(id);
            if (user != null) {
                if (!sharedContacts.contains(user)) {
                    sharedContacts.addElement(user);
                    added = true;
                    Log.debug("ImageData shared to " + id);
                } else {
                    Log.debug("Already shared to contact " + id);
                }
            } else {
                Log.error("Shared to contact " + id + " not found");
            }
        }
        // sharedCount changes only when something was added.
        if (added) {
            sharedCount = sharedContacts.size();
        }
        return added;
    }

    /**
     * Returns true if the image has shared contacts.
     *
     * @return true if shared.
     */
    public final boolean hasSharedContacts() {
        if (sharedContacts != null && sharedContacts.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if share status is on.
     *
     * @return whether the image is shared.
     */
    public final boolean isShared() {
        return shared;
    }

    /**
     * Clears the shared flag unless unshares are pending.
     */
    public final void clearSharedFlag() {
        // shared stays set while unshares are pending, so hasPendingChanges keeps reporting the
        // image.
        if (unsharedContacts == null) {
            shared = false;
        } else {
            Log.error("Image share update still unshared contacts: "
                     + unsharedContacts);
        }
    }

    /** Returns true if the image is ready for sharing. */
    public final boolean isReadyForSharing() {
        return readyForSharing;
    }

    /** Marks the image ready for sharing. */
    public final void markReadyForSharing() {
        readyForSharing = true;
    }

    /**
     * Returns a Vector of recipients.
     *
     * @return a Vector of recipients.
     */
    public final Vector getSharedContacts() {
        return sharedContacts;
    }

    /**
     * Collects the shared contact ids and names.
     *
     * @param names the vector to add nicknames to.
     * @param ids the vector to add ids to.
     * @return the number of ids and names added.
     */
    public final int collectSharedIds(Vector names, Vector ids) {
        if (sharedContacts == null) {
            return 0;
        }
        int count = 0;

        for (int i = 0; i < sharedContacts.size(); ++i) {
            ExchangeUser contact = (ExchangeUser) sharedContacts.elementAt(i);
            long id = contact.getId();

            // Contacts with an id >= 0 add a Long id. Others add their sole nickname or all their
            // nicknames, so count can exceed the number of contacts.
            if (id >= 0) {
                ids.addElement(new Long(id));
                ++count;
            } else {
                if (contact.getSoleNickname() != null) {
                    names.addElement(contact.getSoleNickname());
                    ++count;
                } else if (contact.getNicknames() != null) {
                    Vector nicknames = contact.getNicknames();
                    for (int j = 0; j < nicknames.size(); ++j) {
                        names.addElement(nicknames.elementAt(j));
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns the number of shared contacts.
     *
     * @return the share count.
     */
    public final int getSharedCount() {
        return sharedCount;
    }

    /**
     * Collects the ids and names of the contacts pending unshare.
     *
     * @param names the vector to add nicknames to.
     * @param ids the vector to add ids to.
     * @return the number of ids and names added.
     */
    public final int collectUnsharedIds(Vector names, Vector ids) {
        if (unsharedContacts == null) {
            return 0;
        }
        int count = 0;

        for (int i = 0; i < unsharedContacts.size(); ++i) {
            ExchangeUser contact =
                    (ExchangeUser) unsharedContacts.elementAt(i);
            long id = contact.getId();

            if (id >= 0) {
                ids.addElement(new Long(id));
                ++count;
            } else {
                if (contact.getSoleNickname() != null) {
                    names.addElement(contact.getSoleNickname());
                    ++count;
                } else if (contact.getNicknames() != null) {
                    Vector nicknames = contact.getNicknames();
                    for (int j = 0; j < nicknames.size(); ++j) {
                        names.addElement(nicknames.elementAt(j));
                        ++count;
                    }
                }
            }

            // With no shared contacts left, unshare from all (-1).
            if (sharedContacts == null || sharedContacts.size() == 0) {
                // With no shared contacts left, ids-only results become the single id -1 (all),
                // and names-only results get -1 added. Example: no names and ids 7, 9 give ids -1.
                // The count returned is not changed.
                if ((names.size() == 0) && (ids.size() > 0)) {
                    ids.removeAllElements();
                    ids.addElement(new Long(-1));
                } else if ((names.size() > 0) && (ids.size() == 0)) {
                    ids.addElement(new Long(-1));
                }
            }
        }

        return count;
    }

    /**
     * Removes contacts with the given ids from the pending unshares.
     *
     * @param uniqueIds the ids to remove, -1 for all.
     */
    public final void removeUnsharedContacts(Vector uniqueIds) {
        if (uniqueIds == null) {
            return;
        }
        if (unsharedContacts == null) {
            return;
        }

        // -1 means all, but even then only contacts with an id >= 0 are removed. Nickname-only
        // contacts are left for removeUnsharedNames.
        boolean removeAll = uniqueIds.contains(new Long(-1));
        if (removeAll) {
            Log.debug("ImageData removing all shared to contacts");
        } else {
            Log.debug("ImageData removing contacts " + uniqueIds);
        }
        for (int i = 0; i < unsharedContacts.size(); ++i) {
            ExchangeUser contact =
                    (ExchangeUser) unsharedContacts.elementAt(i);
            long id = contact.getId();
            if ((id >= 0) && ((removeAll) || uniqueIds.contains(new Long(id)))) {
                unsharedContacts.removeElementAt(i);
                Log.debug("ImageData removing contact " + id);
                // The next contact has moved to this index.
                --i;
            }
        }

        // An emptied list becomes null so clearSharedFlag can clear the shared flag.
        if (unsharedContacts.size() == 0) {
            unsharedContacts = null;
        }
    }

    /**
     * Removes contacts with the given nicknames from the pending unshares.
     *
     * @param names the nicknames to remove, "*" for all.
     */
    public final void removeUnsharedNames(Vector names) {
        if (names == null) {
            return;
        }
        if (unsharedContacts == null) {
            return;
        }

        // "*" removes every contact with a sole nickname. Contacts known by id or by several
        // nicknames stay.
        boolean removeAll = names.contains("*");
        if (removeAll) {
            Log.debug("ImageData removing all shared to contacts");
        } else {
            Log.debug("ImageData removing contacts " + names);
        }
        for (int i = 0; i < unsharedContacts.size(); ++i) {
            ExchangeUser contact =
                    (ExchangeUser) unsharedContacts.elementAt(i);
            String name = contact.getSoleNickname();
            if ((name != null) && ((removeAll) || names.contains(name))) {
                unsharedContacts.removeElementAt(i);
                Log.debug("ImageData removing contact " + name);
                // The next contact has moved to this index.
                --i;
            }
        }
        if (unsharedContacts.size() == 0) {
            unsharedContacts = null;
        }
    }

    /**
     * Removes contacts from the shared contacts.
     *
     * @param contacts the contact keys to unshare from.
     * @return true if a contact was removed.
     */
    public final boolean unshareFrom(Vector contacts) {
        if (contacts == null || sharedContacts == null) {
            return false;
        }

        Log.debug("ImageData unsharing to contact ids " + contacts);
        boolean changed = false;

        for (int i = 0; i < contacts.size(); ++i) {
            Object id = contacts.elementAt(i);
            ExchangeUser user =
                    ContactManager.getInstance().getContactByKey(id);
            if (user != null) {
                if (sharedContacts.removeElement(user)) {
                    changed = true;
                    Log.debug("ImageData unshared to " + id);
                }
            } else {
                Log.error("Shared to contact " + id + " not found");
            }
        }

        // An emptied list becomes null, the form write and hasSharedContacts treat as no shares.
        if (changed) {
            sharedCount = sharedContacts.size();
            if (sharedContacts.size() == 0) {
                sharedContacts = null;
            }
        }

        return changed;
    }

    /**
     * Returns true if the image is shared and has a url.
     *
     * @return whether the image is shared and has a url.
     */
    public final boolean isSharedRemote() {
        if ((shareType != 0) && (!isOnServer())) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the image is shared or has no url.
     *
     * @return whether the image is shared or has no url.
     */
    public final boolean isOnServerOrShared() {
        if ((shareType != 0) || ((isOnServer()))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the identifier of the account the image is shared by.
     *
     * @return the account identifier the image is shared by.
     */
    public final long getAccountId() {
        return accountId;
    }

    /**
     * Sets the account id of the author and saves the record.
     *
     * @param id the author identifier.
     */
    public final void setAccountId(long id) {
        accountId = id;
        // Setting an account id switches to share type 1, the only type whose record stores the
        // id.
        shareType = 1;
        write();
    }

    /**
     * Finds the share author account.
     *
     * @return the account of the share author.
     */
    public final ExchangeUser getAccount() {
        return ContactManager.getInstance().getContactById(
                accountId, author);
    }

    /**
     * Returns the author name of this image.
     *
     * @return the author name of this image.
     */
    public final String getAuthor() {
        return author;
    }

    /**
     * Returns the contact name of the author, or the author name.
     *
     * @return the author name of this image.
     */
    public final String getAuthorName() {
        String displayName;
        // A non-empty contact display name wins when an account id is known. Otherwise the stored
        // author name is returned.
        if (accountId >= 0) {
            ExchangeUser contact = ContactManager.getInstance().getContactById(
                    accountId, null);
            if (contact != null) {
                displayName = contact.getDisplayName();
                if ((displayName != null) && (displayName.length() > 0)) {
                    return displayName;
                }
            }
        }
        return author;
    }

    /**
     * Sets the comment list and counts new comments not written by the user.
     *
     * @param comments the comment list.
     */
    public final void setCommentList(Vector comments) {
        if (comments == null) {
            newCommentCount = 0;
            commentCount = 0;
        } else {
            // Only images with a file count new comments, and only among the entries past the old
            // commentCount. The new list must start with the comments already counted. Example: 3
            // known, 6 received, one by the user gives newCount 2.
            if ((!isOnServer()) && (comments.size() > commentCount)) {
                int newCount = comments.size() - commentCount;

                Long accountId = null;
                Long myId = ImagingClient.getInstance().accountId;
                String author = null;
                String userName = ImagingClient.getInstance().getWebUsername();

                for (int i = commentCount; i < comments.size(); ++i) {

                    Hashtable comment = (Hashtable) comments.elementAt(i);
                    Object id = comment.get(ACCOUNT_ID_KEY);

                    // accountId and author carry over from earlier comments when a comment lacks
                    // the key, so the user check may use the previous comment's values.
                    if (id != null) {
                        accountId = (Long) id;
                    }
                    Object name = comment.get(AUTHOR_KEY);
                    if (name != null) {
                        author = (String) name;
                    }

                    // Authored by the user himself.
                    if (((accountId != null) && (myId != null)
                            && accountId.longValue() == myId.longValue())
                            || ((author != null) && author.equals(userName))) {
                        --newCount;
                    }
                }

                newCommentCount += newCount;
                // Update the count in home screen.
                ExchangeUser last = null;
                // Local images (type 0) report with a null account. Shared ones report with the
                // author's account, or MainScreen.allAuthor when it is unknown.
                if (shareType != 0) {
                    last = getAccount();
                    if (last == null) {
                        last = MainScreen.allAuthor;
                    }
                }
                if (newCount > 0) {
                    MainScreen.getInstance().addNewComments(last, newCount);
                }
            }
        }
        // commentCount follows the list size even when the list shrank. newCommentCount is not
        // reduced here; write() caps it.
        commentCount = (comments != null) ? comments.size() : 0;
        this.comments = comments;
    }

    /**
     * Gets vector of comment hashtables.
     *
     * @return the vector of comments.
     */
    public final Vector getCommentList() {
        return comments;
    }

    /**
     * Gets total number of comments on the image.
     *
     * @return the number of comments.
     */
    public final int getCommentCount() {
        return commentCount;
    }

    /**
     * Gets number of new comments.
     *
     * @return the new comment count.
     */
    public final int getNewCommentCount() {
        return newCommentCount;
    }

    /**
     * Gets index of the first new comment.
     *
     * @return the first new comment.
     */
    public final int getFirstNewComment() {
        return firstNewComment;
    }

    /**
     * Adds a comment by the user and queues it for upload.
     *
     * @param commentText the new comment
     */
    public final void addComment(String commentText) {
        // Only the latest pending text is kept. The comment joins the list at once under the web
        // username. Its timestamp must be a Long, since write() casts it.
        newComment = commentText;
        Hashtable comment = new Hashtable();
        comment.put(AUTHOR_KEY, ImagingClient.getInstance().getWebUsername());
        comment.put(COMMENT_TEXT_KEY, commentText);
        comment.put(TIMESTAMP_KEY, ExchangeUser.toTicks(
                System.currentTimeMillis()));

        if (comments == null) {
            comments = new Vector();
        }
        comments.addElement(comment);
        ++commentCount;

        // A local-only image keeps the comment in its record without queueing.
        if ((uploadState != 1) || (isOnServerOrShared())) {
            ImagingClient.getInstance().enqueueUpload(this);
        }
        write();
    }

    /**
     * Get new comment set.
     *
     * @return the new comment.
     */
    public final String getNewComment() {
        return newComment;
    }

    /**
     * Clears the new comments count.
     */
    public final void clearNewComments() {
        if (newCommentCount == 0) {
            return;
        }
        // Home-screen counts exist only for images with a file, matching setCommentList.
        if (!isOnServer()) {
            // Remove new comments count from home screen.
            ExchangeUser last = null;
            if (shareType != 0) {
                last = getAccount();
                if (last == null) {
                    last = MainScreen.allAuthor;
                }
            }

            MainScreen.getInstance().removeNewComments(last, newCommentCount);
        }

        newCommentCount = 0;
        firstNewComment = commentCount;
        write();
        Log.debug("New comments count cleared oid=" + oid);
    }

    /**
     * Checks if there is no pending comment or it is in the comment list.
     *
     * @return whether the new comment was received to gallery.
     */
    public final boolean hasCommentFromUser() {
        Hashtable comment;
        if (newComment == null) {
            return true;
        }
        // Matches by text only, so an identical earlier comment also counts.
        for (int i = 0; i < this.commentCount; ++i) {
            comment = (Hashtable) comments.elementAt(i);
            String text = (String) comment.get(COMMENT_TEXT_KEY);

            if (newComment.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Discards the pending comment and adjusts the new comment count.
     */
    public final void discardNewComment() {
        newComment = null;
        // The record is not written here.
        if (newCommentCount > 0) {
            newCommentCount--;

            MainScreen.getInstance().removeNewComments(getAccount(), 1);
        }
    }

    /**
     * Returns the new comment count, or -1 if there are no comments.
     *
     * @return the new comment count or -1.
     */
    public final int getNewCommentsForUi() {
        if (commentCount == 0) {
            return -1;
        } else {
            return newCommentCount;
        }
    }

    /**
     * Checks if the image is shared and published.
     *
     * @return whether the image is shared and published.
     */
    public final boolean isSharedAndPublished() {
        if ((shareType != 0)
                && (publishState == 3)) {
            return true;
        }
        return false;
    }

    /** Marks a pending share update and queues the image. */
    public final void markShareUpdate() {
        // Only shared images in publish state 3 get share updates.
        if (!isSharedAndPublished()) {
            return;
        }
        pendingShareUpdate = true;
        ImagingClient.getInstance().enqueueUpload(this);
    }

    /**
     * Gets share update pending status.
     *
     * @return if this shared image requires attribute updating.
     */
    public final boolean isShareUpdatePending() {
        return pendingShareUpdate;
    }

    /** Clears the share update flag. */
    public final void clearShareUpdate() {
        pendingShareUpdate = false;
    }

    /**
     * Returns true if this is a NEW shared image.
     *
     * @return true if this is a NEW shared image.
     */
    public final boolean isNewShare() {
        return newShare;
    }

    /**
     * Clears the NEW status flag.
     */
    public final void clearNewShare() {
        if (newShare) {
            newShare = false;
            write();
        }
    }

    /**
     * Writes record to record store.
     *
     * @return true if write ok.
     */
    private boolean write() {
        // Images without a file are not stored in the record store, and this counts as success.
        if (isOnServer()) {
            return true;
        }

        Log.debug("Image record write " + getImageUrl() + " start");
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Layout, which the reading constructor must follow field for field: url, id length
            // and bytes, timestamp, title, description, the three state bytes, the shared flag,
            // the comments, oid, the new comment count, the share keys, the share type and its
            // tail.
            dos.writeUTF(getImageUrl());
            // Write ImageId.
            if ((imageId == null) || (imageId.length == 0)) {
                // An empty id is stored as length 0 and read back as null.
                dos.writeInt(0);
            } else {
                dos.writeInt(imageId.length);
                dos.write(imageId);
            }
            dos.writeLong(timestamp);
            dos.writeUTF((title != null) ? title : "");
            dos.writeUTF((description != null) ? description : "");

            dos.writeByte(uploadState);
            dos.writeByte(titleState);
            dos.writeByte(publishState);
            dos.writeBoolean(shared);
            dos.writeInt(commentCount);
            for (int i = 0; i < commentCount; ++i) {
                Hashtable comment = (Hashtable) comments.elementAt(i);
                String text = (String) comment.get(COMMENT_TEXT_KEY);
                dos.writeUTF((text != null) ? text : "");

                String author = (String) comment.get(AUTHOR_KEY);
                dos.writeUTF((author != null ? author : ""));

                // A comment without a timestamp is stored as 0.
                Long ts = (Long) comment.get(TIMESTAMP_KEY);
                dos.writeLong((ts != null) ? ts.longValue() : 0);
            }

            dos.writeLong(oid);
            // The cap to commentCount stays in the field, not just in the record.
            if (newCommentCount > commentCount) {
                newCommentCount = commentCount;
            }
            dos.writeInt(newCommentCount);

            // Write the identifiers of the shared contacts.
            if (sharedContacts == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(sharedContacts.size());
                for (int i = 0; i < sharedContacts.size(); ++i) {
                    ExchangeUser user =
                            (ExchangeUser) sharedContacts.elementAt(i);
                    Object key = user.getIdentifier();
                    // Key type flag: true for a Long id, false for a String key. Any other key
                    // type fails the cast.
                    if (key instanceof Long) {
                        dos.writeBoolean(true);
                        dos.writeLong(((Long) key).longValue());
                    } else {
                        dos.writeBoolean(false);
                        dos.writeUTF((String) key);
                    }
                }
            }

            dos.writeByte(shareType);

            // A null author is stored as an empty string.
            if (shareType != 0) {
                if (shareType == 1) {
                    dos.writeLong(accountId);
                }
                if (author != null) {
                    dos.writeUTF(author);
                } else {
                    dos.writeUTF("");
                }
                dos.writeBoolean(newShare);
            }

            byte[] buffer = baos.toByteArray();
            // The first write adds a record and keeps its id. Later writes replace that record.
            if (recordId == -1) {
                recordId = recordStore.addRecord(buffer, 0, buffer.length);
            } else {
                recordStore.setRecord(recordId, buffer, 0, buffer.length);
            }

            if (Log.isDebugEnabled()) {
                Log.debug("Wrote image: imageId="
                        + ((imageId != null)
                        ? new String(HexCodec.encode(imageId))
                        : "")
                        + " url=" + getImageUrl()
                        + " title=" + title
                        + " timestamp=" + ExchangeUser.formatTimestamp(
                        timestamp) + " description=" + description
                        + " updated=" + titleState + " uploaded=" + uploadState
                        + " published=" + publishState + " comments="
                        + commentCount + " new comments=" + newCommentCount
                        + " shared=" + ((sharedContacts != null)
                        ? (sharedCount + "/" + sharedContacts.toString())
                        : "0")
                        + " type=" + shareType
                        + ((shareType != 0)
                        ? (" author=" + author + " accountId=" + (accountId)
                        + " new=" + newShare) : ""));
            }
        } catch (RecordStoreException rse) {
            Log.error("Image record " + getImageUrl() + " not written: " + rse);
            return false;
        } catch (IOException ioe) {
            Log.error("Image record " + getImageUrl() + " not written: " + ioe);
            return false;
        } finally {
            try {
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            } catch (IOException ioerror) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ioerror) {
            }
        }
        return true;
    }

    /** Ensures that Scaled image directory exists. */
    private static boolean ensureScaledDir() {

        // Any failure clears scaledImagesDir, so later calls fail at once until setScaledImagesDir
        // is called again.
        if (scaledImagesDir != null) {
            Log.debug("Scaled images dir = " + scaledImagesDir);
        } else {
            Log.error("No scaled directory");
            return false;
        }

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(scaledImagesDir);
            if (!fc.exists()) {
                fc.mkdir();
                Log.debug("Created Scaled images dir= " + scaledImagesDir);
            } else {
                Log.debug("Verified scaled images dir= " + scaledImagesDir);
            }
        } catch (IOException ioe) {
            Log.error("Cannot set scaled images dir: " + ioe);
            scaledImagesDir = null;
            return false;
        } catch (SecurityException se) {
            Log.error("Cannot set scaled images dir: " + se);
            scaledImagesDir = null;
            return false;
        } catch (IllegalModeException e) {
            Log.error("Cannot set scaled images dir: " + e);
            scaledImagesDir = null;
            return false;
        } catch (Exception e) {
            Log.error("Cannot set scaled images dir: " + e);
            scaledImagesDir = null;
            return false;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        return true;
    }

    /** Deletes the public image files older than the limit. */
    public static void deletePublicImages() {

        if (null == publicImagesDir) {
            Log.error("No public images dir set");
            return;
        }

        String dir = publicImagesDir;
        FileConnection fc = null;
        Enumeration files;
        int count = 0;
        int failed = 0;

        try {
            fc = (FileConnection) Connector.open(dir,
                             Connector.READ);

            if (fc.exists()) {
                files = fc.list();
            } else {
                Log.error("Public images dir " + dir + " not found");
                return;
            }

            // The directory connection is closed before the entries are deleted, each through its
            // own connection.
            try {
                fc.close();
            } catch (Exception e) {
                Log.error("Cannot close public images dir " + dir);
            }
            fc = null;

            // The value is used as a modification-time cutoff: files modified before it are
            // deleted.
            long cutoff = ImagingClient.getInstance().getCacheCutoffTime();
            Log.debug("Deleting public images before "
                    + ExchangeUser.formatTimestamp(cutoff));
            while (files.hasMoreElements()) {
                String fname = (String) files.nextElement();

                dir = publicImagesDir + fname;
                if (deleteIfOlder(dir, cutoff)) {
                    ++count;
                } else {
                    // failed also counts files kept because they are not older than the cutoff.
                    ++failed;
                }
            }
        } catch (IOException ioe) {
            Log.error("Image dir " + dir + " io error: " + ioe);
        } catch (IllegalArgumentException iae) {
            Log.error("Illegal image dir " + dir + ": " + iae);
        } catch (SecurityException se) {
            Log.error("Cannot access dir " + dir + ": " + se);
        } catch (Exception e) {
            Log.error("Cannot access dir " + dir + ": " + e);
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e2) {
                }
            }
        }
        Log.info("Deleted " + count +
                " public image files. " + failed + " not deleted");
    }

    /**
     * Deletes the image file if it is older than given ts.
     * @param fileUrl the image's url.
     * @param ts the maximum modification time.
     * @return whether image was deleted.
     */
    private static boolean deleteIfOlder(String fileUrl, long ts) {
        FileConnection fc = null;
        boolean deleted = false;

        try {
            // Opened in the default read-write mode, which delete requires.
            fc = (FileConnection) Connector.open(fileUrl);
            if (fc.exists()) {
                if (fc.lastModified() < ts) {
                    fc.delete();
                    deleted = true;
                    if (Log.isTraceEnabled()) {
                        Log.trace("Deleted old public image "
                                + fileUrl);
                    }
                }
            }
        } catch (IOException ioe) {
            Log.error("ImageData cannot delete image file"
                    + " " + fileUrl + ":" + ioe);
        } catch (SecurityException se) {
            Log.error("ImageData cannot delete image file"
                    + " " + fileUrl + ":" + se);
        } catch (Exception e) {
            Log.error("ImageData cannot delete image file"
                    + " " + fileUrl + ":" + e);
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                    Log.error("ImageData cannot close image file connection");
                }
            }
        }
        return deleted;
    }

    /**
     * Returns the version number as binary or zero if fails.
     *
     * @param version the string version.
     * @return the integer value
     */
    public static int parseVersion(String version) {
        // Major version takes bits 16 and up, minor bits 8-15 and
        // revision the lowest bits.
        int idx = version.indexOf('.');
        // Major goes to bits 16 and up, minor to bits 8-15 and revision below. Example: "0.10.3"
        // gives (10 << 8) + 3 = 2563 and "0.20.1" gives (20 << 8) + 1 = 5121, so comparisons order
        // by major, then minor, then revision. Minor and revision must stay below 256, or they
        // spill into the next field: "0.1.256" equals "0.2.0". A null version throws
        // NullPointerException from indexOf above.
        int ret = 0;
        try {
            if (idx == -1) {
                ret = (Integer.parseInt(version)) << 16;
            } else {
                ret = (Integer.parseInt(version.substring(0, idx))) << 16;
                int idx2 = idx + 1;
                idx = version.indexOf('.', idx2);
                if (idx == -1) {
                    ret += (Integer.parseInt(version.substring(idx2)) << 8);
                } else {
                    ret += (Integer.parseInt(version.substring(idx2, idx))
                            << 8) +
                             Integer.parseInt(version.substring(idx + 1));
                }
            }
        } catch (NumberFormatException e) {
            // A part that fails to parse leaves ret as the sum of the parts before it. "1.x" and
            // "1." both return 65536, and "x.1" returns 0.
            Log.error("getVersionAsInt: " + e);
        } catch (IndexOutOfBoundsException e) {
            Log.error("getVersionAsInt: " + e);
        }
        return ret;
    }
}
