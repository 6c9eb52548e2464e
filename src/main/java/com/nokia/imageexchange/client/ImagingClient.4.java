package com.nokia.imageexchange.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import unnamed.HexCodec;
import unnamed.Log;

// Sends image, metadata and follow-user messages and processes the upload queues.
public final class ImagingClient extends StompClient implements CommandListener {

    // Metadata keys.
    private static final Byte publicKey = new Byte((byte)32);
    private static final Byte commentKey = new Byte((byte)34);

    private static final Byte titleKey = new Byte((byte)36);
    private static final Byte descriptionKey = new Byte((byte)37);
    private static final Byte updateDescriptionKey = new Byte((byte)40);
    private static final Byte ownerKey = new Byte((byte)41);
    private static final Byte commentTextKey;
    private static final Byte inappropriateKey;
    private static final Byte originalSizeKey;
    private static final Byte followedKey;
    private static final Byte sharedIdsKey;
    private static final Byte unsharedIdsKey;
    private static final Byte shareAllKey;
    private static final Byte unshareAllKey;
    private static final Byte positionKey;
    private static final Byte headingKey;

    // Class fields.
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Hashtable headerTable = new Hashtable();
    private Hashtable headerCache = new Hashtable();

    private Vector newImages = new Vector();
    private Vector pendingUpdates = new Vector();
    private Vector failedQueue = new Vector();

    private Vector images;

    private String accountKey = null;
    private String recordStoreName = "Account";
    private String imagePrefix;
    private String accountLabel;
    private String accountName;
    private String password;
    private String screenName = null;
    private String correlationId = null;

    private Long deviceId = null;

    private final Command backCommand2 = new Command(Strings.get(Strings.BACK), Command.BACK,
                                                     2);

    private long lastPollTime = 0;
    /**
     * Poll interval in ms. It starts at 300000 and never grows past it.
     */
    private long pollIntervalMillis = 300000;
    private long lastRetryTime = 0;
    private long lastAckTime = 0;

    private Md5Digest hasher = new Md5Digest();
    private byte[] readBuffer2 = new byte[1000];

    private boolean running = true;
    private boolean closing = false;
    private boolean backoffEnabled = false;

    private StompClient currentState = null;

    private static Class classRef1;

	// Private methods.

	private void removeReupdatedImage(String imageId)
	{
		// Removes the first pending update whose image id, read as a String, equals imageId, and
		// returns at once so the enumeration is not advanced after the removal. The poll interval
		// is reset to 300000 only when no entry matched and both queues are empty.
		if (imageId != null && !pendingUpdates.isEmpty()) {
			for (Enumeration updates = pendingUpdates.elements(); updates.hasMoreElements(); ) {
				ImageData image = (ImageData)updates.nextElement();
				byte[] id;

				if ((id = image.getImageId()) != null && new String(id).equals(imageId)) {
					pendingUpdates.removeElement(image);
					Log.debug("Image " + imageId + " was reupdated successfully");
					return;
				}
			}

			if (newImages.isEmpty() && pendingUpdates.isEmpty()) {
				pollIntervalMillis = 300000;
			}
			return;
		}
	}

	/**
	 * Linear search by oid. A null oid, an empty queue or no match all give null.
	 */
	private ImageData findPendingUpdate(Long oid)
	{
		if (oid != null && !pendingUpdates.isEmpty()) {
			for (Enumeration updates = pendingUpdates.elements(); updates.hasMoreElements(); ) {
				ImageData image = (ImageData)updates.nextElement();

				if (oid.longValue() == image.getOid()) {
					return image;
				}
			}
			return null;
		}
		return null;
	}

	private void processQueues()
	{
		// Check if there are new images.  If there are, check if enough time
		// has elapsed to try to send them again.
		long currentTime = new Date().getTime();
		
        // Both queue checks treat getServerId() as the time of an image's last send attempt in
        // milliseconds. The backoff and update paths below store it with setServerId(new
        // Date().getTime()).
        if (!newImages.isEmpty() && ((currentTime - lastPollTime) > pollIntervalMillis)) {
        	
        	// With backoff, at most one new image is uploaded per call. Without it, a single
        	// newImagesList message listing every due image id is sent instead, no more than once
        	// per 300000 ms.
        	if (backoffEnabled) {
        		
                boolean pushModeSent = false;
                // The poll clock restarts now and is then pulled back to the oldest attempt time
                // among images not tried in this call. The next pass then opens once that image is
                // due, not a full interval from now.
                lastPollTime = currentTime;
                
                // Try to push one image. If successful, increase poll interval.
                for (Enumeration images = newImages.elements();
                     images.hasMoreElements(); ) 
                {
                    ImageData image = (ImageData)images.nextElement();
                    
                    // Attempt the first image whose poll interval has elapsed
                    if (!pushModeSent && 
                            ((currentTime - image.getServerId()) > pollIntervalMillis)) {
                    	
                        // The attempt time is stored even when sendImage fails, so a failing image
                        // waits a full poll interval before it is tried again, and other due
                        // images get their turn first.
                        if (sendImage(image)) {
                            
                            // If image was successfully uploaded, remove it from the queue and
                            // mark it as uploaded
                            newImages.removeElement(image);
                            image.markUploaded();    
                            
                            // Success; increase poll interval
                            if (pollIntervalMillis < 300000) {
                            	
                                // Each success lengthens the interval by 60000 up to the 300000
                                // cap: 180000 becomes 240000, then 300000, and stays there.
                                pollIntervalMillis += 60000;
                                if (pollIntervalMillis > 300000) {
                                	pollIntervalMillis = 300000;
                                }
                            }
                        }
                        
                        // Now record that the image was attempted
                        image.setServerId(new Date().getTime());
                        pushModeSent = true;
                    }
                    
                    // Now see if the poll time needs to be reset.                   
                    else if (image.getServerId() < lastPollTime) {
                    	lastPollTime = image.getServerId();
                    }
                }
                
                // An image has been attempted; stop here.
                if (pushModeSent) {
                	// When no image was due, the method falls through to the update queue in the
                	// same call.
                	return;
                }
        	}
        	
        	// No backing off enabled
        	else {

        		// lastRetryTime advances only when a list is actually sent. An empty scan is
        		// therefore repeated on every later call until an image becomes due.
        		if ((currentTime - lastRetryTime) > 300000) {
        			// failedQueue holds raw image id byte arrays, not ImageData, and is rebuilt
        			// from scratch on each scan.
        			failedQueue.removeAllElements();
                    lastPollTime = currentTime;
                	
                	for (Enumeration images = newImages.elements(); images.hasMoreElements(); ) {
                		ImageData image = (ImageData)images.nextElement();
                    
                		// Images attempted within the last 300000 ms are left out of the list.
                		// This path never stores an attempt time itself.
                		if ((currentTime - image.getServerId()) > 300000) {
                			failedQueue.addElement(image.getImageId());
                			Log.debug("Image " + new String(HexCodec.encode(image.getImageId())) + 
                                      " added for sending");
                		}
                    
                		else if (image.getServerId() < lastPollTime) {
                			lastPollTime = image.getServerId();
                		}
                	}
                	
                	if (!failedQueue.isEmpty()) {
                		// Send the list of new image ids.
                		String deviceIdText = deviceId.toString();
                		// The list is sent as a Vector of byte arrays. A failed send is only
                		// counted in sendErrorCount, and the images stay in newImages either way.
                		Vector imageIds = failedQueue;

                		if (deviceIdText == null) {
                			Log.error("newImagesList: device id required. Exit.");
                		}

                		else if (imageIds == null) {
                			Log.error("newImagesList: image ids required. Exit.");
                		}

                		else if (imageIds.isEmpty()) {
                			Log.debug("newImagesList: no image ids to send. Exit.");
                		}

                		else {
                			Hashtable headers = new Hashtable();
                			headers.put("destination", "/queue/exposure.SMQ");

                			buffer = new ByteArrayOutputStream();

                			try {
                				DataOutputStream os = new DataOutputStream(buffer);
                				// The number after the operation name is the count of parameters
                				// written after it: device id and id list here. It is 1 for echo,
                				// 3 for newImage and updateMetadata, and 4 for getObjects.
                				ObjectSerializer.writeNamedByte("newImagesList", 2, os);
                				ObjectSerializer.writeStringObject(deviceIdText, os);
                				ObjectSerializer.writeVector(imageIds, os);

                				os.flush();
                				os.close();

                				sendMessage(headers, buffer.toByteArray());
                			}

                			catch (IOException e) {
                				++sendErrorCount;
                				Log.error("New images list io error: " + e);
                			}

                			catch (Exception e) {
                				++sendErrorCount;
                				Log.error("New images list error: " + e);
                			}

                			catch (OutOfMemoryError e) {
                				++sendErrorCount;
                				Log.error("New images list Out of memory error: " + e);
                				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
                			}
                		}

                        lastRetryTime = currentTime;
                        return;
                	}
                }
        	}
        }

    	// Check for image updates
    	if (!pendingUpdates.isEmpty()) {
        	
        	// Only the head of the update queue is examined per call. After an attempt it moves to
        	// the tail, so images are updated in turn.
        	ImageData image = (ImageData)pendingUpdates.elementAt(0);
        	
        	if ((currentTime - image.getServerId()) > pollIntervalMillis) {
        		byte[] imageId;
        		
        		if ((imageId = image.getImageId()) != null) {
        			Log.trace("New or update image resending: " + image.getImageUrl());
        			
        			Hashtable updateData = new Hashtable();

                    if (image.isTitleUploadPending()) {
                    	String title;
                    	
                    	if ((title = image.getTitle()) != null) { 
                    		updateData.put(titleKey, title);
                    	}
                    	
                		String description;
                		
                		if ((description = image.getDescription()) != null) {
                			updateData.put(descriptionKey, description);
                		}
                    }
                    
                    // publicKey is sent as true when publishing is pending and false when the
                    // image is marked publish-none. Otherwise it is left out of the update.
                    if (image.isPublishPending()) {
                    	Log.trace("New image is public: " + image.getImageUrl());
                    	updateData.put(publicKey, new Boolean(true));
                    }
                    
                    else if (image.isPublishNone()) {
                    	updateData.put(publicKey, new Boolean(false));
                    }

                    if (image.isShareUpdatePending()) {                           
                        updateData.put(inappropriateKey, new Boolean(true));
                    }

                    if (image.isPendingDelete()) {
                        updateData.put(updateDescriptionKey, new Boolean(true));
                    }
                    
            		String comment;
            		if ((comment = image.getNewComment()) != null) {
            			Log.trace("New comment: " + comment);
            			updateData.put(commentTextKey, comment);
            		}

                    // Only do share update for public images
            		if (image.isShared() && !image.isPublishNone()) {
                        
                        // Only send the (un)share after the initial retry waiting time
                    	// or if there is a flag to redo
                    	if (((currentTime - image.getServerId()) > 300000) ||
                    	    image.hasNewShareFlag()) {
                        
                            // Share changes go out only for images not marked publish-none. They
                            // also wait until 300000 ms have passed since the last attempt, or
                            // until a new share flag is set, so they never repeat faster than
                            // other metadata.
                            Vector unsharedIds = new Vector();
                            Vector unsharedContacts = new Vector();
                            
                            // First gather unshared list data
                            int unsharedSize = image.collectUnsharedIds(unsharedIds,
                                                                        unsharedContacts);
                        
                            // Contact entries go under unshareAllKey and ids under unsharedIdsKey;
                            // an empty vector is never put into the update.
                            if (unsharedSize > 0) {
                                if (unsharedContacts.size() > 0) {
                                    updateData.put(unshareAllKey, unsharedContacts);
                                }
                            
                                if (unsharedIds.size() > 0) {
                                    updateData.put(unsharedIdsKey, unsharedIds);
                                }
                            }
                        
                            if (image.hasSharedContacts()) {
                                Vector sharedIds = new Vector();
                                Vector sharedContacts = new Vector();

                                image.collectSharedIds(sharedIds, sharedContacts);
                                
                                if (sharedContacts.size() > 0) {                           
                                    updateData.put(shareAllKey, sharedContacts);
                                }
                            
                                if (sharedIds.size() > 0) {                           
                                    updateData.put(sharedIdsKey, sharedIds);
                                }
                            }
                            
                            // If there was nothing to (un)share, clear the shared flag.
                            else if (unsharedSize == 0) {
                                // The shared flag is cleared only when there are neither shared
                                // contacts nor anything to unshare.
                                image.clearSharedFlag();
                                Log.debug("Image " + image.getOid() + " nothing to (un)share");
                            }
                        }
                    }
                    
                    // With nothing to send, a non-shared image is dropped. A shared one stays at
                    // the head and is checked again on each later call, which holds back the
                    // images behind it until its share retry time comes.
                    if (updateData.size() <= 0) {
                    	
                    	// Don't remove if shared but waiting for (un)share retry
                    	if (!image.isShared()) {
                    		
                    		pendingUpdates.removeElementAt(0);
                    		Log.error("Updated image nothing to do");
                    	}
                        return;
                    }
                    
                    // The share request is marked sent and the attempt time is stored even when
                    // sendMetadataUpdate fails. A failed update is therefore retried only after
                    // the poll interval, from the tail of the queue.
                    boolean isSent = sendMetadataUpdate(imageId, updateData);
                    
                    // Mark the share request as sent and record the attempt time.
                    image.clearShareUpdate();
                    image.setServerId(new Date().getTime());
                    
                    // Move image to the end of the update queue.
                    pendingUpdates.removeElementAt(0);
                    pendingUpdates.addElement(image);
                    
                    // Increase poll interval after a successful send
                    if (isSent && (pollIntervalMillis < 300000)) {
                    	// Same 60000 step and 300000 cap as for uploads, applied only after a
                    	// successful send.
                    	pollIntervalMillis += 60000;
            	        if (pollIntervalMillis > 300000) {
            		        pollIntervalMillis = 300000;
            	        }
                    }
                    
                    Log.debug("Image " + new String(HexCodec.encode(imageId)) +
                              " updated metadata was " + (isSent ? "" : "not ") + "sent");
        		}
        		
        		else {
        			// An entry without an image id is dropped from the queue and no message is
        			// sent for it.
        			pendingUpdates.removeElementAt(0);
        		}
        	}
    	}
	}

	/**
	 * Builds the body in a local buffer, so the shared buffer field is left untouched. Failures
	 * are only logged and counted.
	 */
	private void sendEcho() 
    {
        // Make message body.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Set headers.
        Hashtable headers = new Hashtable();
        headers.put("destination", "/queue/exposure.SMQ");

        // Serialize body.
        try {
            DataOutputStream os = new DataOutputStream(buffer);
            ObjectSerializer.writeNamedByte("echo", 1, os);

            // Parameter 1
            ObjectSerializer.writeStringObject("echo", os);

            // Flush and close output stream.
            os.flush();
            os.close();
            
            // Send the message.
            buffer.close();            
            sendMessage(headers, buffer.toByteArray());
        }

        catch (IOException e) {
            Log.error("echoRequest io error: " + e);
            ++sendErrorCount;
        }

        catch (Exception e) {
            Log.error("echoRequest error: " + e);
            ++sendErrorCount;
        }

        catch (OutOfMemoryError e) {
            Log.error("echoRequest Out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            ++sendErrorCount;
        }            
	}
    
    
	/**
	 * Returns false on a null id or URL, on any error, and when currentState is null or closing is
	 * false. It returns true only when sendBinaryMessage does.
	 */
	private boolean sendNewImage(byte[] imageId, String imageUrl, Hashtable metaData) {
        if (imageId == null)
        {
            Log.error("newImage: image id required. Exit.");
			return false;
        }
        
        if (imageUrl == null)
        {
            Log.error("newImage: URL required. Exit.");
            return false;
        }

        // Make message.                    
        buffer = new ByteArrayOutputStream();

        // Serialize message body.
        DataOutputStream os;

        try
        {
            os = new DataOutputStream(buffer);

            // Operation id.
            ObjectSerializer.writeNamedByte("newImage", 3, os);

            // Parameter 1
            ObjectSerializer.writeByteArray(imageId, os);

            // Parameter 2: FileConnection open to get image file's metadata:
            FileConnection connection = (FileConnection)Connector.open(imageUrl,
                                                                       Connector.READ);
           
            // Get image file modification time:
            long fileCreationTime = connection.lastModified();
            Calendar fileDate = Calendar.getInstance();
            
            // FileConnection.lastModified returns 0 when the time is unknown. The Calendar then
            // keeps the current time, so the offset is taken for now.
            if (fileCreationTime != 0)
            {
                fileDate.setTime(new Date(fileCreationTime));
            }
            
            // Calendar.HOUR is the 12-hour field, so 3 PM passes 3*3600000 = 10800000 ms. Offset
            // failures are swallowed and the image is sent without an offset entry.
            try
            {
                // Calculate time zone offset at the file's date:
                int originalOffsetGMT = getTimeZoneOffset(fileDate.get(Calendar.YEAR),
                                                          fileDate.get(Calendar.MONTH),
                                                          fileDate.get(Calendar.DAY_OF_MONTH),
                                                          fileDate.get(Calendar.DAY_OF_WEEK),
                                                          fileDate.get(Calendar.HOUR)*60*60*1000);
                
                // Add the original file offset to GMT to the metadata:
                if (metaData == null)
                {
                    metaData = new Hashtable();
                }
                
                // The offset goes into the caller's metaData table under originalSizeKey, so the
                // caller sees the extra entry after this call.
                metaData.put(originalSizeKey, new Integer(originalOffsetGMT));
            }
            
            catch (Exception e)
            {
                // Can't get time zone offset; send without it.
            }

            // A missing or empty table is written as the Hashtable class type alone. classRef1
            // caches that Class after the first lookup.
            if (metaData != null && metaData.size() > 0)
            {
                ObjectSerializer.writeHashtable(metaData, os);
            }
            
            else
            {
                ObjectSerializer.writeClassType(classRef1 == null ?
                                                (classRef1 = loadClass("java.util.Hashtable")) : classRef1, os);
            }

            // Parameter 3.
            long fileSize = connection.fileSize();
            ObjectSerializer.writeLongAsInt(fileSize, os);

            // Flush and close output stream.
            os.flush();
            os.close();
            
            boolean sendSuccess = false;
            
            byte[] binaryBody = buffer.toByteArray();
            // The file connection stays open through sendBinaryMessage, which receives it, and is
            // closed only after that call returns.
            prepareUploadConnection();

            // Send binary message using current state.
            if (currentState != null && closing) {
                Log.debug("New image sending using upload connection");
                sendSuccess = currentState.sendBinaryMessage("/queue/exposure.SMQ",
                                                             null,
                                                             binaryBody,
                                                             connection);

                // Disconnect all but the main connection
                if (currentState != this) {
                    // A separate upload state is taken offline after each send, whatever the
                    // result. The main connection, this, stays up.
                    currentState.setOnline(false);
                }
            }

            connection.close();            
            
            return sendSuccess;            
        }

        catch (IOException e)
        {
            ++sendErrorCount;            
            Log.error("New or update image io error: " + e);
            return false;
        }

        catch (Exception e)
        {
            ++sendErrorCount;
            Log.error("New or update image error: " + e);
            return false;
        }

        catch (OutOfMemoryError e)
        {
            ++sendErrorCount;
            Log.error("New or update image out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            return false;
        }
    }


    /**
     * Returns the 16-byte digest of the whole file computed with hasher, or null on any error.
     * hasher and readBuffer2 are shared fields, so calls must not overlap.
     */
    public final byte[] calculateImageId(String imageUrl)
    {
        byte[] result = null;
        
        Log.debug("Calculate id start");

        result = new byte[16];

        DataInputStream is;
        FileConnection connection;
        
        try
        {
            connection = (FileConnection)Connector.open(imageUrl, Connector.READ);
            is = connection.openDataInputStream();
            int bytesRead;
            
            // Only bytesRead bytes of each 1000-byte chunk go into the digest, so a short last
            // read adds no stale bytes.
            while ((bytesRead = is.read(readBuffer2)) != -1) {
                hasher.update(readBuffer2, bytesRead);
            }
            
            hasher.doFinal(result, 0);
                               
            is.close();
            connection.close();
            
            Log.debug("Calculated id: " + new String(HexCodec.encode(result)));
            return result;
        }

        catch (IOException e)
        {
            Log.error("Calculate id error: " + e);
            return null;
        }

        catch (Exception e)
        {
            Log.error("Calculate id error: " + e);
            return null;
        }

        catch (OutOfMemoryError e)
        {
            Log.error("Calculate id out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            return null;
        }       
    }
    

	/**
	 * Returns the result of sendMessage. A null identifier gives false before anything is built.
	 */
	private boolean sendMetadataUpdate(Object identifier,
                                       Hashtable updateData)
	{
        if (identifier == null) 
		{
        	Log.error("updateMetadata: image id required. Exit.");
            return false;
		}

        // Set headers.
        Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");

        // Make message.                    
        buffer = new ByteArrayOutputStream();
            
        // Serialize message body.
        DataOutputStream os;

        try
        {
            os = new DataOutputStream(buffer);

			// Operation id.
		    ObjectSerializer.writeNamedByte("updateMetadata", 3, os);

            // The leading byte differs by caller: 1 here before an image id, 18 in followUser
            // before an account id.
            ObjectSerializer.writeByteObject(new Byte((byte)1), os);

            // Serialize object:
            ObjectSerializer.writeObject(identifier, os);
            
            if (updateData != null && updateData.size() > 0)
            {
                ObjectSerializer.writeHashtable(updateData, os);
            }
            
            else
            {
                ObjectSerializer.writeClassType(classRef1 == null ?
                         (classRef1 = loadClass("java.util.Hashtable")) : classRef1, os);
            }

            // Flush and close output stream:
            os.flush();
            os.close();
            
            // Make message object and send it:
            return sendMessage(headers, buffer.toByteArray());
        }

        catch (IOException e)
        {
            ++sendErrorCount;
            Log.error("updateMetadata io error: " + e);
            return false;
        }

        catch (Exception e)
        {
            ++sendErrorCount;
            Log.error("updateMetadata error: " + e);
            return false;
        }

        catch (OutOfMemoryError e)
        {
            ++sendErrorCount;
            Log.error("updateMetadata out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            return false;
        }            
    }
    

	/**
	 * All four arguments are required; a null or empty one logs and returns false before anything
	 * is built.
	 */
	private boolean sendGetObjects(String accountName, Byte category, Vector objectIds,
                                   byte[] responseFormat)
	{
        Log.debug("getObjects: ids=" + objectIds + " responseFormat=" + responseFormat);
		// Check parameter(s).
        if (accountName == null) 
		{
        	Log.error("getObjects: device id required. Exit.");
			return false;
		}
        
        if (category == null) 
		{
        	Log.error("getObjects: type id required. Exit.");
			return false;
		}
        
        if (objectIds == null || objectIds.size() == 0)
        {
            Log.error("getObjects: image ids required. Exit.");
            return false;
        }
        
        if (responseFormat == null || responseFormat.length == 0)
        {
            Log.error("getObjects: response format required. Exit.");
            return false;
        }

		// Set headers.
        Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");

        // Make message.
        buffer = new ByteArrayOutputStream();
        
		// Serialize message body.
		DataOutputStream os;
			
        try
        {
            os = new DataOutputStream(buffer);

			// Operation id.
			ObjectSerializer.writeNamedByte("getObjects", 4, os);

			// Parameter 1.
            ObjectSerializer.writeStringObject(accountName, os);

            // Parameter 2.
            ObjectSerializer.writeByteObject(category, os);

			// Parameter 3.
            ObjectSerializer.writeVector(objectIds, os);
            
            // Parameter 4.
            ObjectSerializer.writeByteArray(responseFormat, os);

            // Flush and close output stream.
			os.flush();
			os.close();
            
            // Make message object
            sendMessage(headers, buffer.toByteArray());
            // true means the message was built and passed to sendMessage. The result of
            // sendMessage itself is not returned.
            return true;
        }

        catch (IOException e)
        {
            ++sendErrorCount;
            Log.error("getObjects io error: " + e);
            return false;
        }

        catch (Exception e)
        {
            ++sendErrorCount;
            Log.error("getObjects error: " + e);
            return false;
        }            

        catch (OutOfMemoryError e)
        {
            ++sendErrorCount;
            Log.error("getObjects out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            return false;
        }            
    }

    
	/**
	 * The local follow state, and the copied image when following, are updated before the server
	 * message is built. They change even if that send fails.
	 */
	public final boolean followUser(ImageData image,
                                    boolean isFollowing)
	{
        long accountId = image.getAccountId();
        String screenName = image.getAuthor();
        
        // Check parameter.
        if (accountId < 0) 
		{
        	// Only negative account ids are rejected; 0 is accepted.
        	Log.error("followUser: account id required. Exit.");
            return false;
		}
        
        // First add the contact in the contact manager:
        ContactManager contactManager = ContactManager.getInstance();
        boolean addFollow = contactManager.followUser(accountId, screenName, isFollowing);
        
        if (addFollow && isFollowing)
        {
            // Copy the image to some local file:
            String imageUrl = imagePrefix + "s" + image.getOid() + ".jpg";

            // The copy is named from imagePrefix, "s" and the oid, so oid 42 gives imagePrefix +
            // "s42.jpg". The shared image is added to the main screen only when the copy succeeds.
            if (copyFile(image.getImageUrl(), imageUrl))
            {
                // Add the image as a shared image in main screen shared images:
                MainScreen mainScreen = MainScreen.getInstance();
                mainScreen.addSharedImage(new Long(image.getOid()),
                                          new Long(accountId),
                                          screenName,
                                          imageUrl,
                                          image.getTitle(),
                                          image.getDescription(),
                                          true,
                                          image.getTimestamp(),
                                          image.getCommentList(),
                                          false);
            }
        }

        // Set headers.
        Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");

        Hashtable updateData = new Hashtable();

        // Make message.                    
        buffer = new ByteArrayOutputStream();
            
        // Serialize message body.
        DataOutputStream os;

        try
        {
            os = new DataOutputStream(buffer);

			// Operation id.
		    ObjectSerializer.writeNamedByte("updateMetadata", 3, os);

            ObjectSerializer.writeByteObject(new Byte((byte)18), os);

            // Serialize object:
            Long accObj = new Long(accountId);
            ObjectSerializer.writeLongObject(accObj, os);
            
            // Now add metadata to change the follow user status:
            updateData.put(followedKey, new Integer(isFollowing ? 1 : 0));
            // followedKey carries 1 for following and 0 for unfollowing. ownerKey carries the
            // image author as returned by getAuthor.
            updateData.put(ownerKey, screenName);
            
            ObjectSerializer.writeHashtable(updateData, os);

            // Flush and close output stream:
            os.flush();
            os.close();
            
            byte[] messageBuffer = buffer.toByteArray();
            
            // Make message object and send it:
            Log.debug("updateFollowUser sending: " +
                      accountId + "-" +
                      screenName + " followed: " +
                      isFollowing);
            return sendMessage(headers, messageBuffer);
        }

        catch (IOException e)
        {
            ++sendErrorCount;
            Log.error("followUser io error: " + e);
            return false;
        }

        catch (Exception e)
        {
            ++sendErrorCount;
            Log.error("followUser error: " + e);
            return false;
        }

        catch (OutOfMemoryError e)
        {
            ++sendErrorCount;
            Log.error("followUser out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
            return false;
        }            
    }
}
