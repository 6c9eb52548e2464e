package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.CommandListener;
import unnamed.Log;

/**
 * Client that handles incoming image metadata messages.
 */
public final class ImagingClient extends StompClient implements CommandListener {
    /**
     * Keys are Byte objects because Hashtable keys must be objects. Lookups match received keys by
     * value through Byte.equals, so these numbers must match the sender's keys exactly.
     */
    private static final Byte accountIdKey = new Byte((byte) 5);
    private static final Byte publicKey = new Byte((byte) 32);
    private static final Byte CODE_34 = new Byte((byte) 34);
    private static final Byte titleKey = new Byte((byte) 36);
    private static final Byte descriptionKey = new Byte((byte) 37);
    private static final Byte commentsKey = new Byte((byte) 39);
    private static final Byte ownerKey = new Byte((byte) 41);
    private static final Byte timeStampKey = new Byte((byte) 48);
    private static final Byte inappropriateKey;

    private static final Byte CODE_68;
    private static final Byte originalSizeKey;
    private static final Byte fullResSizeKey;
    private static final Byte qvgaSizeKey;
    private static final Byte smallSizeKey;
    private static final Byte midSizeKey;
    private static final Byte largeSizeKey;

    private static final String[] STATUS_NAMES;
    private String imagePrefix;
    private String accountLabel;
    private String mnc = null;
    private boolean hasInstallDir = false;
    private boolean running = true;
    private Vector listeners = null;


    /**
     * Handles shared image metadata: updates own images or stores
     * received shared images.
     * 
     * @param inputStream
     *            a <code>DataInputStream</code> value
     * @return a <code>boolean</code> value
     */
    private boolean handleSharedImageMetadata(DataInputStream inputStream) {
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            // The oid is read before the metadata table. Both reads must finish before any branch
            // returns, so the stream is left past this message.
            oid = (Long) TypeLookup.readObject(inputStream);
            imgMetadata = (Hashtable) TypeLookup.readObject(inputStream);
            if (Log.isDebugEnabled()) {
                Log.debug("updateSharedImageMetadata: oid=" + oid
                          + " metadata=" + imgMetadata);
            } else {
                Log.info("updateSharedImageMetadata: oid=" + oid);
            }

            Vector comments;
            // Comments are read before the own-image check because that branch uses them.
            if ((comments = (Vector) imgMetadata.get(commentsKey)) != null) {
                Log.debug("Shared image " + oid
                          + " comments=" + comments);
            }
            Boolean inappropriate;            
            // The inappropriate flag is only logged. It does not change what is stored or updated.
            if((inappropriate = (Boolean)imgMetadata.get(inappropriateKey)) != null
                       && inappropriate.booleanValue()){
                Log.debug("Shared image is inappropriate");
            }            
            // Own images are never written as shared files. The method returns true only when an
            // uploaded record exists and comments arrived. Otherwise it returns false and saves
            // nothing.
            if (imageRegistry.isOwnImage(oid)) {
                Log.debug("updateSharedImageMetadata: oid=" + oid + 
                          " is own image.");
                ImageData uplImg = findUpdatedImage(oid);
                if (uplImg != null && comments != null) {
                    Log.info("Image " + oid
                              + " service updated comments=" + comments);
                    uplImg.setCommentList(comments);
                    String newComment = uplImg.getNewComment();
                    // The pending comment is dropped only when the service's list already has a
                    // comment from the user.
                    if (newComment != null && uplImg.hasCommentFromUser()) {
                        Log.info("Image " + oid
                                  + " service has added own new comment "
                                  + uplImg.getNewComment());
                        uplImg.discardNewComment();
                    }
                    uplImg.markUploadDone();
                    imageRegistry.saveImage(uplImg);
                    return true;
                }
                return false;
            }
            long timeStampSec = 0;

            String title;
            if ((title = (String) imgMetadata.get(titleKey)) != null) {
                Log.debug("Shared image " + oid
                          + " title=" + title);
            }
            String description;
            if ((description = (String) imgMetadata.get(descriptionKey)) != null) {
                Log.debug("Shared image " + oid
                          + " description=" + description);
            }
            Long timeStampLong;
            if ((timeStampLong = (Long) imgMetadata.get(timeStampKey)) != null) {
                timeStampSec = Contact2.toEpochSeconds(timeStampLong);
                Log.debug("Shared image " + oid
                          + " time stamp=" + Contact2.formatTimestamp(timeStampSec));
            }
            // After this step timeStampSec is never 0 when passed on.
            if (timeStampSec == 0) {
                timeStampSec = System.currentTimeMillis();
                Log.debug("Shared image " + oid
                          + " time stamp set to current time=" + timeStampSec);
            }
            
            
            Long accountId;
            if((accountId = (Long)imgMetadata.get(accountIdKey)) != null){            
                Log.debug("Shared image account id=" + accountId);
            }
            String owner;
            if ((owner = (String) imgMetadata.get(ownerKey)) != null) {
                Log.debug("Shared image owner=" + owner);
            }
            String senderName;
            if ((senderName = (String) imgMetadata.get(CODE_68)) != null) {
                Log.debug("Shared image sender=" + senderName);
            }

            // Take the first image size present
            byte[] imageBytes;
            // The order of these checks sets the preference: QVGA, small, mid, original, full res,
            // large. The first size present is the one stored, so reordering changes which bytes
            // are written.
            if ((imageBytes = (byte[]) imgMetadata
                 .get(qvgaSizeKey)) != null) {
                Log.debug("Shared image QVGA size");
            } else if ((imageBytes = (byte[]) imgMetadata
                        .get(smallSizeKey)) != null) {
                Log.debug("Shared image small size");
            } else if ((imageBytes = (byte[]) imgMetadata
                        .get(midSizeKey)) != null) {
                Log.debug("Shared image mid size");
            } else if ((imageBytes = (byte[]) imgMetadata
                        .get(originalSizeKey)) != null) {
                Log.debug("Shared image original size");
            } else if ((imageBytes = (byte[]) imgMetadata
                        .get(fullResSizeKey)) != null) {
                Log.debug("Shared image full res size");
            } else if ((imageBytes = (byte[]) imgMetadata
                        .get(largeSizeKey)) != null) {
                Log.debug("Shared image large size");
            }

            boolean publicImage = false;
            Boolean isPublic;
            if ((isPublic = (Boolean) imgMetadata.get(publicKey)) != null
                && isPublic.booleanValue()) {
                publicImage = true;
                Log.debug("Public image");
            }

             
            // If image bytes arrive but there is no install directory, neither branch runs and the
            // method still returns true with nothing stored.
            if (imageBytes != null && hasInstallDir) {
                FileConnection fc = null;
                try {

                    // For example, oid 42 gives imagePrefix + "s42.jpg". An existing file is
                    // opened again rather than created.
                    String fileUrl = imagePrefix + "s" + oid + ".jpg";
                    fc = (FileConnection) Connector.open(fileUrl);
                    if (!fc.exists()){
                        fc.create();
                    }
                    DataOutputStream os = fc.openDataOutputStream();
                    os.write(imageBytes);
                    os.flush();
                    os.close();
                    try {
                        // fc is set to null after a successful close so the finally block does not
                        // close it a second time.
                        fc.close();
                        fc = null;
                    } catch (IOException e) {
                    }

                    // The sender falls back to the owner and then to a single space, so
                    // addSharedImage never gets a null or empty sender.
                    if (senderName == null || senderName.length() == 0) {
                        senderName = owner;
                        if (senderName == null || senderName.length() == 0) {
                            senderName = " ";
                        }
                    }

                    //Modify the image author of a shared image
                    if (Log.isDebugEnabled()) {
                        if(owner != null 
                                && (owner.equals("tester")
                                        || owner.equals("testers")
                                        || owner.equals("tst"))){
                            if (description != null 
                               && description.startsWith("From:")
                               && description.length() > 5){
                                senderName = description.substring(5);
                                description = null;
                                Log.debug("Shared image " + oid + 
                                          " changed to be from " + senderName);
                            }
                        }
                    }
                    
                    ConnectionListener.getInstance().addSharedImage(oid,
                                                                    accountId,
                                                                    senderName,
                                                                    fileUrl,
                                                                    title,
                                                                    description,
                                                                    publicImage,
                                                                    timeStampSec,
                                                                    comments,
                                                                    true);
                    Log.info("Shared image " + oid + ": title=" + title
                               + " author=" + senderName);
                } catch (IOException e) {
                    readErrorCount++;
                    Log.error("ImagingClient cannot store shared image: " + e);
                } catch (SecurityException e) {
                    readErrorCount++;
                    Log.error("ImagingClient cannot store shared image: " + e);
                } catch (IllegalModeException e) {
                    readErrorCount++;
                    Log.error("ImagingClient cannot store shared image: " + e);
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if(imageBytes == null){
                if(title != null 
                   || description != null
                   || comments != null){
                    ConnectionListener.getInstance().updateSharedImage(oid,
                                                                    title,
                                                                    description,
                                                                    comments);
                    Log.debug("Existing shared image " + oid 
                              + " new title, description and/or comments were received");
                } else {                
                    Log.error("updateSharedImageMetadata error oid=" 
                              + oid + ": no image or updated fields received");
                }
                // This branch gets the raw sender value with no owner fallback, so a missing
                // sender skips author resolution.
                if(listeners != null 
                   && accountId != null
                   && senderName != null){
                    resolveAuthor(oid, senderName, accountId);
                } 
            }
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updateSharedImageMetadata error oid=" + oid
                      + "metadata=" + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateSharedImageMetadata out of memory error oid=" + oid
                      + "metadata=" + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
        return true;
    }

    /**
     * Handles unshared image metadata.
     * 
     * @param inputStream
     *            the <code>DataInputStream</code>
     * @return a <code>boolean</code> value
     */
    private boolean handleUnsharedImageMetadata(DataInputStream inputStream) {
        // Own images are skipped and return false. Any other oid has its registry entry removed.
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) TypeLookup.readObject(inputStream);
            imgMetadata = (Hashtable) TypeLookup.readObject(inputStream);
            if (imageRegistry.isOwnImage(oid)) {
                Log.debug("updateUnsharedImageMetadata: oid=" + oid + 
                          " is own image. SKIPPED");
                return false;
            }
            imageRegistry.removeEntry(oid, -1);
            if(Log.isDebugEnabled()){
                Log.debug("Image " + oid + " unshared metadata="
                          + imgMetadata);
            } else {
                Log.info("Image " + oid + " unshared");
            }
        } catch (Exception e) {
            readErrorCount++;
            // Unlike the other handlers, this one does not print the stack trace for an Exception.
            Log.error("updateUnsharedImageMetadata error oid=" + oid + e);
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateUnsharedImageMetadata out of memory error oid=" + oid + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
        return true;
    }




    /**
     * Handles distributed image metadata.
     * 
     * @param inputStream
     *            the <code>DataInputStream</code>
     * @return a <code>boolean</code> value
     */
    private boolean handleDistributedImageMetadata(DataInputStream inputStream) {
        // There is no own-image check here. Any oid with a title, description or comments is
        // passed to updateSharedImage.
        Log.debug("updateDistributedImageMetadata received");
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) TypeLookup.readObject(inputStream);
            imgMetadata = (Hashtable) TypeLookup.readObject(inputStream);
            if (Log.isDebugEnabled()) {
                Log.debug("updateDistributedImageMetadata: oid=" + oid
                          + " metadata=" + imgMetadata);
            } else {
                Log.info("updateDistributedImageMetadata: oid=" + oid);
            }

            String title;
            if ((title = (String) imgMetadata.get(titleKey)) != null) {
                Log.debug("Distributed image " + oid + " title=" + title);
            }
            String description;
            if ((description = (String) imgMetadata.get(descriptionKey)) != null) {
                Log.debug("Distributed image " + oid + " description=" + description);
            }
            Vector comments;
            if ((comments = (Vector) imgMetadata.get(commentsKey)) != null) {
                Log.debug("Distributed image " + oid + " comments=" + comments);
            }
            Boolean inappropriate;            
            if((inappropriate = (Boolean)imgMetadata.get(inappropriateKey)) != null
                       && inappropriate.booleanValue()){
                Log.debug("Distributed image is inappropriate");
            }            
            // Metadata with none of the three fields changes nothing but still returns true.
            if(title != null 
                    || description != null
                    || comments != null){
                 ConnectionListener.getInstance().updateSharedImage(oid,
                                                                 title,
                                                                 description,
                                                                 comments);
                 Log.debug("Existing distributed image " + oid 
                           + " new title, description and/or comments were received");
             } else {                
                 Log.error("updateDistributedImageMetadata error oid=" 
                           + oid + ": nothing to do");
             }
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updateDistributedImageMetadata error oid=" + oid
                      + "metadata=" + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateDistributedImageMetadata out of memory error oid=" 
                      + oid + "metadata=" 
                      + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
        return true;
    }


    /**
     * Handles public image metadata.
     * 
     * @param inputStream
     *            the <code>DataInputStream</code>
     * @return a <code>boolean</code> value
     */
    private boolean handlePublicImageMetadata(DataInputStream inputStream) {
        // Only the two reads happen here. The result is whatever sendMetadataUpdate returns, and
        // failures are counted and the message skipped.
        Log.debug("updatePublicImageMetadata received");
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) TypeLookup.readObject(inputStream);
            imgMetadata = (Hashtable) TypeLookup.readObject(inputStream);
            
            return sendMetadataUpdate(oid, imgMetadata);

        } catch (Exception e) {
            readErrorCount++;
            Log.error("updatePublicImageMetadata error oid=" + oid
                      + "metadata=" + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updatePublicImageMetadata out of memory error oid=" + oid
                      + "metadata=" + imgMetadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
    }

}
// end ImagingClient
