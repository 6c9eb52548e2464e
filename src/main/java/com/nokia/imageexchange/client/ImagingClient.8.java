package com.nokia.imageexchange.client;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.CommandListener;

import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener {
    private static final Byte accountIdKey = new Byte((byte) 0x05);
    private static final Byte CODE_1 = new Byte((byte) 0x01);
    private static final Byte CODE_34 = new Byte((byte) 0x22);
    private static final Byte titleKey = new Byte((byte) 0x24);
    private static final Byte descriptionKey = new Byte((byte) 0x25);
    private static final Byte commentsKey = new Byte((byte) 0x27);
    private static final Byte ownerKey = new Byte((byte) 0x29);
    private static final Byte timeStampKey = new Byte((byte) 0x30);
    private static final Byte inappropriateKey;
    private static final Byte followedKey;
    private static final Byte statusKey;
    private int maxPrefetchCount = 105;
    private static final Byte originalSizeKey;
    private static final Byte fullResSizeKey;
    private static final Byte qvgaSizeKey;
    private static final Byte smallSizeKey;
    private static final Byte midSizeKey;
    private static final Byte largeSizeKey;
    private static final Byte smallSquareSizeKey;

    private static final byte[] FIRST_CODES;
    private static final byte[] BASIC_CODES;
    private static final String[] STATUS_NAMES;

    /**
     * Single instance, used by updateAccountMetadata to store the screen name.
     */
    private static ImagingClient instance;

    /**
     * Image data that arrived before its turn, keyed by oid.
     */
    private Hashtable headerCache = new Hashtable();
    private Vector images;
    private String accountLabel;
    Long accountId = null;
    private Long deviceId = null;
    private long defaultSeed = 1234567L;
    private long lastAckTime = 0;
    private byte[] activeCodes = FULL_CODES;
    private boolean hasJarUrl = false;
    private boolean publicBrowsingActive = false;
    private boolean browseFailed = false;
    private boolean publicWaiting = false;
    /**
     * 1 while a browse response is awaited, 2 after its images were requested, 3 when the page is
     * finished or has failed.
     */
    private int browseState = 0;
    private int browseEndOffset = 0;
    /**
     * -1 disables the image count cap in updatePublicImage.
     */
    private int batchSize = -1;
    private int flags = 0;
    private long lastRecordId = 0;
    /**
     * Ids requested for the current page, in the order their images must be shown.
     */
    private Vector pendingMessages = new Vector();
    /**
     * Ids whose metadata updatePublicImage will accept; each is removed once used.
     */
    private Vector outgoingMessages = new Vector();
    private Vector listeners = null;

    /**
     * Stores one public image and its metadata. Returns false when the metadata is empty, browsing
     * is not allowed or active, or the oid was not requested; on any exception or OutOfMemoryError
     * it also calls handleFailure.
     */
    private boolean updatePublicImage(Long oid, Hashtable metadata) {
        try {
            if (metadata == null || metadata.size() == 0) {
                Log.error("updatePublicImageMetadata: no metadata for image oid=" + oid);
                return false;
            }
            if (Log.isDebugEnabled()) {
                Log.debug("updatePublicImageMetadata: oid=" + oid + " metadata=" + metadata);
            } else {
                Log.debug("updatePublicImageMetadata: oid=" + oid);
            }
            String title = null;
            String description = null;
            Long timeStampLong = null;
            long timeStamp = 0;
            String owner = null;
            Vector comments = null;
            Boolean inappropriate = null;
            Long ownerAccountId = null;
            byte[] imageBytes = null;
            if ((title = (String) metadata.get(titleKey)) != null) {
                Log.debug("Public image " + oid + " title=" + title);
            }
            if ((description = (String) metadata.get(descriptionKey)) != null) {
                Log.debug("Public image " + oid + " description=" + description);
            }
            if ((timeStampLong = (Long) metadata.get(timeStampKey)) != null) {
                timeStamp = ExchangeUser.toEpochSeconds(timeStampLong);
                Log.debug("Public image " + oid + " time stamp="
                        + ExchangeUser.formatTimestamp(timeStamp));
            }
            if ((owner = (String) metadata.get(ownerKey)) != null) {
                Log.debug("Public image owner=" + owner);
            }
            if ((ownerAccountId = (Long) metadata.get(accountIdKey)) != null) {
                Log.debug("Public image account id=" + ownerAccountId);
            }
            if ((comments = (Vector) metadata.get(commentsKey)) != null) {
                Log.debug("Public image " + oid + " comments=" + comments);
            }
            if ((inappropriate = (Boolean) metadata.get(inappropriateKey)) != null
                    && inappropriate.booleanValue()) {
                Log.debug("Public image is inappropriate");
            }
            // Picks exactly one size, preferring QVGA, then small, small square, mid, original,
            // full res and large. Only that size is written to the file.
            if ((imageBytes = (byte[]) metadata.get(qvgaSizeKey)) != null) {
                Log.debug("Public image QVGA size");
            } else if ((imageBytes = (byte[]) metadata.get(smallSizeKey)) != null) {
                Log.debug("Public image small size");
            } else if ((imageBytes = (byte[]) metadata.get(smallSquareSizeKey)) != null) {
                Log.debug("Public image small sq size");
            } else if ((imageBytes = (byte[]) metadata.get(midSizeKey)) != null) {
                Log.debug("Public image mid size");
            } else if ((imageBytes = (byte[]) metadata.get(originalSizeKey)) != null) {
                Log.debug("Public image original size");
            } else if ((imageBytes = (byte[]) metadata.get(fullResSizeKey)) != null) {
                Log.debug("Public image full res size");
            } else if ((imageBytes = (byte[]) metadata.get(largeSizeKey)) != null) {
                Log.debug("Public image large size");
            }
            if (!hasJarUrl) {
                Log.error("updatePublicImageMetadata: public browsing not allowed");
                return false;
            }

            // Authors are resolved before the browsing and request checks, so author data is used
            // even when the image itself is then rejected.
            if (listeners != null && ownerAccountId != null && owner != null) {
                resolveAuthor(oid, owner, ownerAccountId);
                lastAckTime = System.currentTimeMillis();

            }

            // Rejects only when browsing is inactive and the state is also not 2, so replies that
            // arrive after images were requested are still accepted.
            if (!publicBrowsingActive && browseState != 2) {
                Log.error("updatePublicImageMetadata: public browsing not active");
                return false;
            }
            // Only ids added to outgoingMessages by browseData are accepted. Removing the id right
            // away means a second delivery for the same oid is rejected.
            if (!outgoingMessages.contains(oid)) {
                Log.error("updatePublicImageMetadata: not requested OID " + oid);
                return false;
            }
            outgoingMessages.removeElement(oid);
            // For oid 42 the path is accountLabel followed by "p42.jpg", the same name browseData
            // checks with fileExists.
            String path =
                    new StringBuffer().append(accountLabel).append("p").append(oid).append(".jpg")
                            .toString();
            FileConnection fc = null;
            DataOutputStream os = null;
            // Save public images
            boolean storedOk = false;
            try {
                // If image bytes exist, store the image to a file
                if (imageBytes != null) {
                    Log.debug("updatePublicImageMetadata: opening " + path);
                    fc = (FileConnection) Connector.open(path);
                    boolean writeOk = true;
                    // A missing file is created and a zero-length one is overwritten. A file that
                    // already has content is left unchanged but still counts as stored.
                    if (!fc.exists()) {
                        fc.create();
                    } else if (fc.totalSize() > 0) {
                        writeOk = false;
                    }
                    if (writeOk) {
                        os = fc.openDataOutputStream();
                        os.write(imageBytes);
                        os.flush();
                        os.close();
                    }
                    storedOk = true;
                    try {
                        fc.close();
                        fc = null;
                    } catch (IOException e) {
                        Log.error("updatePublicImageMetadata: error, closing connection " + path);
                    }
                }
            } catch (IOException e) {
                errorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } catch (SecurityException e) {
                errorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } catch (IllegalModeException e) {
                errorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {
                    }
                }
            }

            boolean updateGui = false;
            boolean flushed = false;
            // storedOk is also true when an existing non-empty file was kept, so this branch runs
            // only when nothing was written and no file is found. The id is then removed wherever
            // it sits in pendingMessages, and the drain below lets later cached images move up.
            if (!storedOk && !fileExists(path, false)) {
                // No image stored or found for this id: drop it from the pending list
                pendingMessages.removeElement(oid);
                Log.error("updatePublicImageMetadata error oid=" + oid
                        + ": no image received or found");
                flushed = true;
            } else {
                // Image is available
                ImageData data =
                        new ImageData(oid.longValue(), ownerAccountId != null ? ownerAccountId
                                .longValue() : -2, owner, title, description, timeStamp, comments);
                Log.debug("updatePublicImageMetadata: created PublicImageMetadata");
                // A batchSize of -1 means no cap. Otherwise the list may grow to batchSize + 5;
                // with batchSize 20, the image that would be number 26 is dropped.
                if (batchSize != -1 && images.size() >= batchSize + 5) {
                    // In the shared view, reaching the cap ends the current browse.
                    if (MainScreen.getInstance().isSharedView()) {
                        browseState = 3;
                        publicWaiting = false;
                        MainScreen.getInstance().setStatus(13);
                    }
                    Log.debug("Public image " + oid + " ignored since maximum count reached");
                    // this image data is dropped
                } else {
                    // Images must reach the list in the order the browse response listed them. An
                    // image at the head of pendingMessages is appended at once. One that arrives
                    // early waits in headerCache until every id before it has been handled. An id
                    // not pending at all, such as a prefetched one, is appended directly.
                    if (pendingMessages.size() != 0 && pendingMessages.contains(oid)) {
                        if (pendingMessages.firstElement().equals(oid)) {
                            // Insert image data to tail
                            images.addElement(data);
                            // Remove the id from the head of the pending list
                            pendingMessages.removeElementAt(0);
                            updateGui = true;
                        } else {
                            headerCache.put(oid, data);
                        }
                    } else {
                        images.addElement(data);
                        MainScreen.getInstance().onPublicImagesReceived(images.size());
                    }
                    if (Log.isTraceEnabled()) {
                        Log.trace("Public image " + oid + ": index=" + (images.size() - 1)
                                + " title=" + title + " author=" + owner);
                    } else {
                        Log.debug("Public image " + oid + ": title=" + title + " author=" + owner);
                    }
                }
                // With debug on, memory use is printed every 25 images.
                if (Log.isDebugEnabled() && images.size() % 25 == 0) {
                    Log.gcPrintMemoryLine();
                }
            }

            // If next item ready -> update GUI
            if (updateGui || flushed) {
                ImageData next;
                // Drains headerCache in pending order: each cached entry at the head is appended
                // until the head has not arrived yet. This reassigns oid, so after the loop it no
                // longer holds the argument.
                while (pendingMessages.size() > 0
                        && (next =
                                (ImageData) headerCache.get(oid =
                                        (Long) pendingMessages.firstElement())) != null) {
                    images.addElement(next);
                    pendingMessages.removeElementAt(0);
                    headerCache.remove(oid);
                    updateGui = true;
                }
                if (updateGui) {
                    MainScreen.getInstance().onPublicImagesReceived(images.size());
                }
            }

            // Check if that was the last image to receive
            if (pendingMessages.size() == 0) {
                Log.debug("updatePublicImageMetadata: all requested images received");
                publicWaiting = false;
                if (browseState == 2) {
                    browseState = 3;
                    MainScreen.getInstance().setStatus(13);
                }
            }
            return true;
        } catch (Exception e) {
            errorCount++;
            Log.error("updatePublicImageMetadata error oid=" + oid + "metadata=" + metadata + ":"
                    + e);
            e.printStackTrace();
            handleFailure();
            return false;
        } catch (OutOfMemoryError e) {
            errorCount++;
            Log.error("updatePublicImageMetadata out of memory error oid=" + oid + "metadata="
                    + metadata + ":" + e);
            e.printStackTrace();
            handleFailure();
            return false;
        }

    }

    /**
     * Moves the cached metadata of pending images into the image list and clears the pending
     * state.
     */
    private int flushPendingImages() {
        if (headerCache.size() == 0) {
            pendingMessages.removeAllElements();
            return 0;
        }
        int count = 0;
        ImageData data;
        Enumeration e = pendingMessages.elements();
        while (e.hasMoreElements()) {
            Long id = (Long) e.nextElement();
            if ((data = (ImageData) headerCache.get(id)) != null) {
                images.addElement(data);
                count++;
            }
        }
        pendingMessages.removeAllElements();
        headerCache.clear();
        MainScreen.getInstance().onPublicImagesReceived(images.size());
        return count;
    }

    /**
     * Reads a contact's phone number and metadata from the stream and updates the contact list.
     */

    private boolean updateContactMetadata(DataInputStream dis) {
        String phoneNumber = null;
        byte status = 1;
        boolean registered = false;
        boolean blocked = false;

        Hashtable metadata = null;
        try {
            phoneNumber = ContactManager.stripWhitespace((String) ObjectSerializer.readObject(dis));
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            Log.debug("updateContactMetadata phoneNumber=" + phoneNumber + " " + " metadata="
                    + metadata);
            Byte statusValue = (Byte) metadata.get(statusKey);
            if (statusValue != null) {
                // Status bit 0x01 means registered and bit 0x02 means blocked. Without a status
                // entry, status stays 1 for the log line, but registered stays false.
                registered = ((status = ((Byte) metadata.get(statusKey)).byteValue()) & 0x01) != 0;
                blocked = (status & 0x02) != 0;
            }
            Long id = (Long) metadata.get(CODE_1);
            Long ownerId = (Long) metadata.get(accountIdKey);
            String ownerName = (String) metadata.get(ownerKey);
            Log.debug("updateContactMetadata ID=" + id + " " + " owner id=" + ownerId);

            if (registered) {
                ExchangeUser user =
                        ContactManager.getInstance().getContact(ownerId, ownerName, phoneNumber);
                if (user != null) {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        // If the matched user has no sole nickname, any other contact holding only
                        // this phone number is removed, so the number ends up on one contact.
                        if (user.getSoleNickname() == null) {
                            ExchangeUser contact1 =
                                    ContactManager.getInstance().getContact(null, null, phoneNumber);
                            if (contact1 != null && contact1 != user) {
                                ContactManager.getInstance().removePhoneNumberContact(phoneNumber);
                            }
                        }
                        user.setNickname(phoneNumber);
                    }
                    ContactManager.getInstance().updateContact(user, ownerId, ownerName, blocked);
                    ContactManager.getInstance().putContact(user, ownerId, phoneNumber);
                    saveAccount();
                } else {
                    if (ContactManager.getInstance().addContact(ownerId, ownerName, phoneNumber, true,
                            blocked, false, true, true)) {
                        ContactManager.getInstance().putContact(user, ownerId,
                                phoneNumber);
                        saveAccount();
                    }
                }
                if (listeners != null) {
                    lastAckTime = System.currentTimeMillis();
                }
            } else if ((status & 0x04) != 0 || (status & 0x02) != 0) {
                ContactManager.getInstance().removePhoneNumber(phoneNumber);
            }
            Log.debug("updateContactMetadata " + phoneNumber + " updated " + " status="
                    + STATUS_NAMES[status] + ":" + metadata);
            return true;
        } catch (Exception e) {
            errorCount++;
            Log.error("updateContactMetadata error " + " phone number=" + phoneNumber
                    + " metadata=" + metadata + ":" + e);
            handleFailure();
            return false;
        } catch (OutOfMemoryError e) {
            errorCount++;
            Log.error("updateContactMetadata out of memory error " + " phone number=" + phoneNumber
                    + " metadata=" + metadata + ":" + e);
            e.printStackTrace();
            handleFailure();
            return false;
        }
    }

    private boolean updateAccountMetadata(DataInputStream dis) {
        Log.debug("updateAccountMetadata received");
        Hashtable metadata = null;
        try {
            Long id = (Long) ObjectSerializer.readObject(dis);
            // Requires accountId to be set. An update for any other account is refused before its
            // metadata is read.
            if (id == null || id.longValue() != accountId.longValue()) {
                Log.error("updateAccountMetadata: Invalid account id: " + id);
                return false;
            }
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            if (metadata == null) {
                Log.error("updateAccountMetadata: no metadata given");
                return false;
            }
            // The account's screen name arrives under titleKey, the same key that holds an image
            // title. A missing name is logged, but the update still returns true.
            String userName = (String) metadata.get(titleKey);
            if (userName != null) {
                instance.storeScreenName(userName);
                Log.debug("updateAccountMetadata: screen name=" + userName);
            } else {
                Log.error("updateAccountMetadata: no screen name given");
            }

            return true;
        } catch (Exception e) {
            errorCount++;
            Log.error("updateAccountMetadata error " + " metadata=" + metadata + ":" + e);
            handleFailure();
            return false;
        } catch (OutOfMemoryError e) {
            errorCount++;
            Log.error("updateAccountMetadata out of memory error " + " metadata=" + metadata + ":"
                    + e);
            e.printStackTrace();
            handleFailure();
            return false;
        }
    }

    private boolean updateFollowUser(DataInputStream dis) {
        Log.debug("updateFollowUser received");
        Hashtable metadata = null;
        String screenName = null;
        Integer i = null;
        // This local accountId hides the field; the error logs below print the field through this.
        Long accountId = null;
        try {
            accountId = (Long) ObjectSerializer.readObject(dis);
            if (accountId == null) {
                Log.error("updateFollowUser: Invalid account id: " + accountId);
            }
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            if (metadata == null) {
                Log.error("updateFollowUser: no metadata given");
                return false;
            }
            Log.debug("updateFollowUser: " + metadata);

            if ((screenName = (String) metadata.get(ownerKey)) == null) {
                Log.error("updateFollowUser: no screen name given");
                return false;
            }
            if ((i = (Integer) metadata.get(followedKey)) == null) {
                Log.error("updateFollowUser: no followed state given");
                return false;
            }
            // Any non-zero followed value means followed.
            boolean followed = i.intValue() != 0;
            ContactManager.getInstance().followUser(accountId.longValue(), screenName, followed);
            Log.debug("updateFollowUser: " + screenName + "accountId=" + accountId + " followed="
                    + followed);
            return true;
        } catch (Exception e) {
            errorCount++;
            Log.error("updateFollowUser error accountId=" + this.accountId + " screenName="
                    + screenName + " followed=" + i + ":" + e);
            handleFailure();
            return false;
        } catch (OutOfMemoryError e) {
            errorCount++;
            Log.error("updateFollowUser out of memory error accountId=" + this.accountId
                    + " screenName=" + screenName + " followed=" + i + ":" + e);
            e.printStackTrace();
            handleFailure();
            return false;
        }
    }

    /**
     * Handle the browsing response.
     */
    private boolean browseData(int count, DataInputStream dis) {
        final boolean debug = Log.isDebugEnabled();
        if (!debug) {
            Log.debug("browseData received");
        }
        if (count != 8) {
            Log.error("browseData: invalid arg count " + count + " should be 8");
            handleFailure();
            return false;
        }
        try {
            // Get data

            Byte queryId = (Byte) ObjectSerializer.readObject(dis);
            Long requestId = (Long) ObjectSerializer.readObject(dis);
            Integer offset = (Integer) ObjectSerializer.readObject(dis);
            Vector records = (Vector) ObjectSerializer.readObject(dis);
            Integer total = (Integer) ObjectSerializer.readObject(dis);
            Byte status = (Byte) ObjectSerializer.readObject(dis);
            Integer offsetCorrection = (Integer) ObjectSerializer.readObject(dis);
            Vector prefetched = null;
            // A bad prefetched list is logged and ignored, so the page itself is still processed.
            try {
                prefetched = (Vector) ObjectSerializer.readObject(dis);
            } catch (Exception e) {
                Log.error("browseData error in prefetched images: " + e);
            }
            Log.debug("browseData received: requestId=" + requestId + " offset=" + offset
                    + " records =(" + records.size() + ")=" + records + " total = " + total
                    + " status =" + status + " offsetCorrection=" + offsetCorrection
                    + " prefetchedImages=" + prefetched);
            if (!publicBrowsingActive || browseState != 1) {
                Log.error("browseData: public browsing not requested");
                return false;
            }
            // These checks run only after all eight values have been read, so the stream is
            // consumed even when the response is rejected.
            if (queryId.byteValue() != 0x10) {
                Log.error("browseData error: wrong query id" + queryId);
                browseFailed = true;
                return false;
            }
            // Only the response to the request tagged with defaultSeed is accepted.
            if (requestId.longValue() != defaultSeed) {
                Log.error("browseData wrong requestId: " + requestId + ". It should be "
                        + defaultSeed);
                browseFailed = true;
                return false;
            }
            if (records == null || records.size() == 0) {
                Log.error("browseData records is empty");
                browseFailed = true;
                return false;
            }
            total.intValue();
            // For offset 40 and 20 records, browseEndOffset is 60, flags becomes 59 and
            // lastRecordId is the id of the record at 59.
            browseEndOffset = offset.intValue() + records.size();
            // Status bit 0x02 marks an error reply. Bit 0x08 marks the end of the result and is
            // only logged.
            if ((status.byteValue() & 0x02) > 0) {
                Log.error("browseData error: " + status);
                browseFailed = true;
                return false;
            }
            if ((status.byteValue() & 0x08) > 0) {
                Log.debug("browseData: end of response received");
            }
            if (offsetCorrection != null && offsetCorrection.intValue() != 0) {
                Log.debug("browseData offset correction = " + offsetCorrection);
            }

            // Save the last reference point
            flags = browseEndOffset - 1;
            lastRecordId = ((Long) ((Hashtable) records.lastElement()).get(CODE_1)).longValue();
            Log.debug("browseData: refOffset=" + flags + " reId =" + lastRecordId);
            Long id;
            Vector prefetchedIds = new Vector();
            int index = 0;
            if (prefetched != null && prefetched.size() > 0) {
                Log.debug("browseData data prefetched: " + prefetched);
                Enumeration e = prefetched.elements();
                Hashtable metadata;
                while (e.hasMoreElements()) {

                    if ((metadata = (Hashtable) e.nextElement()) != null) {
                        if ((id = (Long) metadata.get(CODE_1)) != null) {
                            // Prefetched ids go into outgoingMessages first so updatePublicImage
                            // accepts them. They are not pending, so each is appended as soon as
                            // it is handled.
                            outgoingMessages.addElement(id);
                            updatePublicImage(id, metadata);
                            prefetchedIds.addElement(id);
                            ++index;
                        } else {
                            Log.error("browseData prefetched: no oid");
                        }
                    } else {
                        Log.error("browseData prefetched: no metadata");
                    }
                }
            }
            if (records.size() == 0) {
                browseState = 3;
                MainScreen.getInstance().setStatus(13);
                return true;
            }
            Enumeration e = records.elements();
            Hashtable record = null;
            Vector netIds = new Vector();
            Vector cacheIds = new Vector();
            // Runs after the prefetched images are handled, so data cached from an earlier page is
            // appended after them. Ids from that page that never arrived are dropped.
            flushPendingImages();

            while (e.hasMoreElements()) {
                // Get public image ID, skipping the prefetched ones
                record = (Hashtable) e.nextElement();
                id = (Long) record.get(CODE_1);
                // The id leaves prefetchedIds when matched, so if it appears again later in
                // records it is requested like any other.
                if (prefetchedIds.size() > 0 && prefetchedIds.contains(id)) {
                    prefetchedIds.removeElement(id);
                    Log.debug("browseData ignoring the prefetched image oid=" + id);
                    id = null;
                }
                if (id != null) {
                    if (fileExists(
                            new StringBuffer().append(accountLabel).append("p").append(id)
                                    .append(".jpg").toString(), index < maxPrefetchCount)) {
                        cacheIds.addElement(id);
                    } else {
                        netIds.addElement(id);
                    }
                    // Every listed id, cached or not, is queued in record order. That order
                    // decides where its image lands in the list, whatever order the replies come
                    // in.
                    pendingMessages.addElement(id);
                    outgoingMessages.addElement(id);
                    ++index;
                }
            }
            boolean requested = false;
            if (netIds.size() > 0) {
                Log.debug("browseData requesting new public image ids: " + netIds);
                if (sendGetObjects(deviceId.toString(), new Byte((byte) 0x11), netIds, activeCodes)) {
                    requested = true;
                }
            }
            if (cacheIds.size() > 0) {
                Log.debug("browseData requesting cached public image ids: " + cacheIds);
                // Ids whose image file already exists are requested with BASIC_CODES, the rest
                // with activeCodes.
                if (sendGetObjects(deviceId.toString(), new Byte((byte) 0x11), cacheIds,
                        BASIC_CODES)) {
                    requested = true;
                }
            }
            // One successful send is enough to move to state 2 and wait for images. If neither
            // send succeeds, browsing ends with browseFailed set.
            if (requested) {
                browseState = 2;
                Log.debug("browseData all images requested");
                return true;
            }
            browseState = 3;
            browseFailed = true;
            Log.debug("browseData: restarting public browsing");
            return false;
        } catch (Exception e) {
            errorCount++;
            Log.error("browseData error: " + e);
            handleFailure();
            browseFailed = true;
            return false;
        } catch (OutOfMemoryError e) {
            errorCount++;
            Log.error("browseData out of memory error: " + e);
            e.printStackTrace();
            handleFailure();
            browseFailed = true;
            return false;
        }
    }

}
