package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import unnamed.HexCodec;
import unnamed.Log;

/**
 * Implements client-side network operations for image exchange service. This
 * class is implemented as singleton.
 */
public final class ImagingClient extends StompClient implements CommandListener {
	private static final Byte CODE_1 = new Byte((byte)1);				// Object id
	private static final Byte publicKey = new Byte((byte)32);
	private static final Byte CODE_34 = new Byte((byte)34);
	private static final Byte titleKey = new Byte((byte)36);
	private static final Byte descriptionKey = new Byte((byte)37);
	private static final Byte commentsKey = new Byte((byte)39);
	private static final Byte CODE_40 = new Byte((byte)40);			// deleted flag
	private static final Byte ownerKey = new Byte((byte)41);
	private static final Byte followedKey;
	private static final Byte sharedToKey;
	private static final Byte unshareKey;
	private static final Byte sharedWithIdsKey;
	private static final Byte unshareWithIdsKey;
	private static final Integer DEFAULT_JAD_ID;
	private Integer accountId2 = ImagingClient.DEFAULT_JAD_ID;
	/** Singleton object */
	private static ImagingClient instance = null;
	/** Images by sid */
	private Hashtable headerTable = new Hashtable();
	/** Images that need to be resent */
	private Vector pendingQueue = new Vector();
	/** A List of new files to upload */
	private Vector newImages = new Vector();
	/** Ids of images that need not be sent */
	private Vector failedQueue = new Vector();
	private String accountKey = null;
	private String accountLabel;
	private String installBase = null;
	private String accountName;
	private String password;
	private String screenName = null;
	private String imei = null;
	private String mnc = null;
	private String[] connectionQueryUrls;
	Long accountId = null;
	private Long deviceId = null;
	private long cacheBytes = 0;
	/** Back command */
	private final Command backCommand2 = new Command(Strings.getString(Strings.backLabel), Command.BACK, 2);
	private boolean running = true;
	private int accountState = 0;
	private int accountRequestCount = 0;
	
	/**
	 * Sends the status of device register to server
	 * @param signup true to report a registration with account and device ids
	 * @param success reported as 100 instead of 0 in the non-registration status
	 */
	private void sendRegistrationStatus(boolean signup, boolean success) {
		try {
			String registerUrl = ImageExchangeLite.getProperty("RegisterNotify");
			String registerStatus = null;
			if (null == registerUrl) {
				registerUrl = ImageExchangeLite.getProperty("MIDlet-Install-Notify");
			}
			if (null != registerUrl) {
				// Any query string after the last '?' is dropped so that only the status query
				// built here is sent. An index of 0 leaves the URL unchanged.
				int splitIndex = registerUrl.lastIndexOf('?');
				if (splitIndex > 0) {
					registerUrl = registerUrl.substring(0, splitIndex);
				}
				registerStatus = "?status=";
				if (signup) {
					registerStatus += "Reg-" + accountId + "-" + deviceId;
				}
				else {
					String version = ImageExchangeLite.getProperty("MIDlet-Version");
					// The version is added twice, raw and with '-' turned into '_'. The second
					// copy cannot split the dash-separated fields. A null MIDlet-Version throws
					// here, and the catch below only logs it.
					String fixedVersion = version.replace('-', '_');
					// The result code is written directly before accountState with no separator.
					// For example, success with state 5 gives "1005", and failure with state 5
					// gives "05".
					registerStatus += "NoReg-" + accountRequestCount + 
						"-" + (success ? 100 : 0) + accountState + 
						"-" + ImageExchangeLite.getProperty("MIDlet-Version") + 
						"-" + fixedVersion;
					
					registerStatus += "-" + (imei != null ? imei : "0");		
					
					String mncOid = getOperatorCode();
					registerStatus += "-" + (mncOid != null ? mncOid : "0");
				}
				// Every '/' in the whole status (IMEI, operator code, version) becomes '_', so the
				// values cannot add path segments to the URL.
				registerStatus = registerStatus.replace('/', '_');
				// The state is cleared before the POST, so a failed send still resets it and the
				// same state is not reported twice.
				accountState = 0;
				Log.debug("Send reg status=" + registerUrl + registerStatus);
				registerUrl += registerStatus;
				String replyData = "OK";
				int httpStatus = -1;
				// The body is the fixed "OK" text. httpStatus stays -1 if no request is made.
				if (null != registerUrl && null != replyData) {
					httpStatus = postRestData(registerUrl, replyData.getBytes(), null, 
							false, (byte) 0, null, null);
				}
				Log.debug("Send reg status received=" + httpStatus);
			}
		}
		catch (Exception e) {
			Log.error("Send reg status error: " + e);
		}
		catch (OutOfMemoryError e) {
			Log.error("Send reg status out of memory error: " + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
		}
	}
	/**
	 * Returns true if the account state is between 2 and 19.
	 */
	final boolean isInRetryWindow() {
		// The range is 2 to 19 inclusive. States 0, 1 and 20 or more are outside the window.
		if (accountState > 1 && accountState < 20) {
			return true;
		}
		return false;
	}
	/**
	 * Dispatches a received message to its handler by method name.
	 */
	public final synchronized boolean handleConnectResponse(Hashtable headerList,
		DataInputStream in) {
		Log.debug("IMR h=" + headerList);
		boolean handled = false;
		String method = null;
		int argsCount = 0;
		try {
			// If the name read fails, method stays null and the message is skipped. If only the
			// count read fails, argsCount stays 0, and every handler then rejects the count and
			// skips.
			method = TypeLookup.readString(in);
			argsCount = TypeLookup.readByteUnsigned(in);
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("IMR Exception= " + e);
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("IMR out of memory exception= " + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
		}
		if (method == null) {
			Log.error("IMR method name missing");
			skipMessage();
		}
		else if (method.equals("newImagesResponse")) {
			handled = handleNewImagesResponse(argsCount, in);
		}
		else if (method.equals("newImageResponse")) {
			handled = handleNewImageResponse(argsCount, in);
		}
		else if (method.equals("updateMetadata")) {
			handled = handleUpdateMetadata(argsCount, in);
		}
		else if (method.equals("browseData")) {
			handled = browseData(argsCount, in);
		}
		else if (method.equals("sendAccountConfig")) {
			handled = readAccountConfig(argsCount, in);
		}
		else if (method.equals("updatedAccountData")) {
			handled = readAccountUpdate(argsCount, in);
		}
		else if (method.equals("swVersion")) {
			handled = readSwVersion(argsCount, in);
		}
		else if (method.equals("swInstallation")) {
			handled = readSwInstallation(argsCount, in);
		}
		else if (method.equals("echoResponse")) {
			handled = handleEchoResponse(argsCount, in);
		}
		else {
			Log.error("IMR invalid method: " + method);
			skipMessage();
		}
		// The trailing terminator byte is read only after a handler has consumed the whole
		// payload. A wrong byte is logged, but the message still counts as handled.
		if (handled) {
			try {
				int chr = in.read();
				if (chr == '\n') {
					Log.error("receive binary no null in the end, but '\\n'");
				}
				else if (chr != 0) {
					Log.error("receive binary no null in the end, but (" + chr + ")");
				}
			}
			catch (IOException e) {
				readErrorCount++;
				Log.error("receive binary io error:" + e);
			}
		}
		return handled;
	}
	/**
	 * Handles echo response
	 *
	 * @param args number of arguments
	 * @param in data
	 * @return true if handled
	 */
	private boolean handleEchoResponse(int args, DataInputStream in) {
		boolean handled = true;
		if (args != 1) {
			Log.error("echo response: invalid arg count " + args + " should be 1");
			handled = false;
			skipMessage();
		}
		else {
			try {
				Object resp = TypeLookup.readObject(in);
				if (resp instanceof String && ((String) resp).equals("echo")) {
					Log.debug("echo response OK");
					handled = true;
				}
				else {
					Log.error("echo response invalid:" + resp);
					// A payload that is not "echo" is still reported as handled, because its
					// single argument has been fully read and the stream stays aligned.
					handled = true;
				}
			}
			catch (Exception e) {
				readErrorCount++;
				Log.error("echo response error: " + e);
				handled = false;
				skipMessage();
			}
			catch (OutOfMemoryError e) {
				readErrorCount++;
				Log.error("echo response out of memory error: " + e);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				handled = true;
				skipMessage();
			}
		}
		return handled;
	}
	/**
	 * Handles new images response
	 *
	 * @param args number of arguments
	 * @param in data
	 * @return true if handled
	 */
	private boolean handleNewImagesResponse(int args, DataInputStream in) {
		Log.debug("newImagesResponse received");
		boolean handled = false;
		if (args != 1) {
			Log.error("newImagesResponse: invalid arg count " + args + " should be 1");
			handled = false;
			skipMessage();
		}
		else {
			try {
				//Get the list of image ids that need to be resend
				Vector imagesToSend = (Vector) TypeLookup.readObject(in);
				//Mark them for resend
				if (imagesToSend != null && imagesToSend.size() != 0) {
					for (Enumeration e = imagesToSend.elements(); e.hasMoreElements(); ) {
						// Ids arrive as raw bytes. They are turned into a String with the default
						// charset, which matches how headerTable keys are built elsewhere in this
						// class.
						String sid = new String((byte[]) e.nextElement());
						ImageData image;
						if ((image = (ImageData) headerTable.get(sid)) != null) {
							// Locking on pendingQueue keeps the contains/add pair atomic, so an
							// image is queued for resend at most once.
							synchronized (pendingQueue) {
								if (!pendingQueue.contains(image)) {
									pendingQueue.addElement(image);
									Log.debug("newImagesResponse: image " +
										new String(HexCodec.encode(image.getImageId())) + " needs to be resent");
								}
							}
							// An image marked for resend is taken out of newImages so it is not
							// also handled by the failedQueue pass below.
							newImages.removeElement(image);
							image.markForUpload();
						}
					}
				}
				else {
					Log.debug("newImagesResponse: no images need to be resent");
				}
				//New images whose ids are in failedQueue need not be sent:
				//remove them from newImages list and mark uploaded
				for (Enumeration e = newImages.elements(); e.hasMoreElements(); ) {
					ImageData image = (ImageData) e.nextElement();
					// failedQueue holds image ids, not ImageData objects, so the match is on
					// getImageId().
					if (failedQueue.contains(image.getImageId())) {
						Log.debug("newImagesResponse: no need to send image " +
							new String(HexCodec.encode(image.getImageId())));
						newImages.removeElement(image);
						image.markUploaded();
						image.markNewShare();
					}
				}
				handled = true;
			}
			catch (Exception e) {
				readErrorCount++;
				Log.error("newImagesResponse: " + e);
				handled = false;
				skipMessage();
			}
			catch (OutOfMemoryError e) {
				readErrorCount++;
				Log.error("newImagesResponse out of memory: " + e);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				handled = false;
				skipMessage();
			}
		}
		return handled;
	}
	/**
	 * Handles new image response
	 *
	 * @param args number of arguments
	 * @param in data
	 * @return true if handled
	 */
	private boolean handleNewImageResponse(int args, DataInputStream in) {
		Log.debug("newImageResponse received");
		// The fifth argument, the object id, is optional. Four or five arguments are accepted.
		if (args != 4 && args != 5) {
			Log.error("newImageResponse: invalid arg count " + args + " should be 4 or 5");
			skipMessage();
			// The caller holds this monitor through the synchronized dispatcher, so notifyAll
			// wakes threads waiting on this client.
			this.notifyAll();
			return false;
		}
		try {
			Byte result = (Byte) TypeLookup.readObject(in); // resCode
			byte[] collectionId = (byte[]) TypeLookup.readObject(in);
			byte[] sid = (byte[]) TypeLookup.readObject(in);
			// The tag is read and discarded only to keep the stream in step for the optional oid.
			TypeLookup.readObject(in);	// tag
			Long oid = null;
			if (args == 5) {
				oid = (Long) TypeLookup.readObject(in); // oid
			}
			String hsid =  new String(HexCodec.encode(sid));
			String ssid = new String(sid);
			//Get image with sid, mark it uploaded and set its oid
			ImageData image;
			if ((image = (ImageData) headerTable.get(ssid)) != null) {
				// Only images in upload state 2 are marked uploaded and registered.
				// removeUploadedImage below runs whatever the state.
				if (image.getUploadState() == 2) {
					image.markUploaded();
					imageRegistry.register(image);
				}
				removeUploadedImage(ssid);
				if (oid != null) {
					image.setOid(oid.longValue());
				}
				Log.info("newImageResponse: new image " + hsid + " uploaded");
			}
			else {
				Log.error("newImageResponse: new image " + hsid + " not found");
			}
			if (Log.isDebugEnabled()) {
				Log.debug("newImageResponse: res=" + result + " cid=" +
					new String(HexCodec.encode(collectionId)) + " sid=" + hsid);
			}
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("newImageResponse: " + e);
			skipMessage();
			return false;
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("newImageResponse out of memory: " + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			skipMessage();
			return false;
		}
		return true;
	}
	/**
	 * Handles update metadata
	 *
	 * @param args number of arguments
	 * @param in data
	 * @return true if handled
	 */
	private boolean handleUpdateMetadata(int args, DataInputStream in) {
		Log.debug("updateMetadata received");
		if (args != 3) {
			Log.error("updateMetadata: invalid arg count " + args + " should be 3");
			skipMessage();
			return false;
		}
		try {
			// A non-Byte type throws ClassCastException, which the catch turns into a skipped
			// message.
			Byte type = (Byte) TypeLookup.readObject(in);
			//Type 1 means that metadata is updated to one image
			if (type.byteValue() == 1) {
				return readUpdateMetadata(in);
			}
			else if (type.byteValue() == 2) {
				return updateContactMetadata(in);
			}
			else if (type.byteValue() == 7) {
				return handleSharedImageMetadata(in);
			}
			else if (type.byteValue() == 8) {
				return handleUnsharedImageMetadata(in);
			}
			else if (type.byteValue() == 16) {
				return handleDistributedImageMetadata(in);
			}
			else if (type.byteValue() == 17) {
				return handlePublicImageMetadata(in);
			}
			else if (type.byteValue() == 4) {
				return updateAccountMetadata(in);
			}
			else if (type.byteValue() == 18) {
				return updateFollowUser(in);
			}
			else {
				Log.error("updateMetadata unknown type id: " + type.byteValue());
				skipMessage();
				return false;
			}
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("updateMetadata error: " + e);
			skipMessage();
			return false;
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("updateMetadata out of memory error: " + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			skipMessage();
			return false;
		}
	}
	/**
	 * Reads an image id and applies the following metadata to that image.
	 *
	 * @param in data
	 * @return true if handled
	 */
	private boolean readUpdateMetadata(DataInputStream in) {
		String oids = null;
		try {
			// The id bytes are used both for the hex log text and, via the default charset, as the
			// headerTable key.
			byte[] oid = (byte[]) TypeLookup.readObject(in);
			if (oid == null) {
				Log.error("updateImageMetadata no id");
				return false;
			}
			oids = new String(HexCodec.encode(oid));
			String ssid = new String(oid);
			//Get image with oid and check that it's still valid
			ImageData image;
			// On a missing id or unknown image this returns false without reading the metadata
			// that follows in the stream.
			if ((image = (ImageData) headerTable.get(ssid)) == null) {
				Log.error("Updated image " + oids + " not found");
				return false;
			}
			return applyImageMetadata(oid, image, in);
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("updateImageMetadata error oid=" + oids + e);
			skipMessage();
			return false;
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("updateImageMetadata out of memory\u00b4error oid=" + oids + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			skipMessage();
			return false;
		}
	}
	private boolean applyImageMetadata(byte[] oid, ImageData image, DataInputStream in) {
		if (image == null) {
			Log.error("updateImageMetadata no image");
			return false;
		}
		String toid = null;
		try {
			String soid = null;
			if (oid != null) {
				toid = new String(HexCodec.encode(oid));
				soid = new String(oid);
			}
			boolean serviceChange = false;
			//Read metadata
			Hashtable metadata = (Hashtable) TypeLookup.readObject(in);
			if (image.getUploadState() == 2) {
				image.setUploadedQuiet();
				serviceChange = true;
			}
			removeUploadedImage(soid);
			boolean updated = false;
			// A pending title upload counts as synced only when both title and description match
			// the server, and a missing server value matches only a null local value.
			if (image.isTitleUploadPending()) {
				if (((metadata.get(titleKey) == null) && image.getTitle() == null)
						|| ((metadata.get(titleKey) != null)
								&& metadata.get(titleKey).equals(image.getTitle()))) {
					if (((metadata.get(descriptionKey) == null) && image.getDescription() == null)
							|| ((metadata.get(descriptionKey) != null)
									&& metadata.get(descriptionKey).equals(image.getDescription()))) {						
						image.markTitleSynced();
						updated = true;
						Log.debug("Server has updated image title to " + image.getTitle() 
							+ " and/or description to " + image.getDescription());
					}
					else {
						Log.debug("Server has not updated image title and/or description");						
					}					
				}
				else {
					Log.debug("Server has not updated image title and/or description");
				}
			}
			else {
				// With no local title upload pending, server values overwrite the local ones. They
				// are set quietly and recorded as a service change.
				if (metadata.get(titleKey) != null) {
					String s = (String) metadata.get(titleKey);
					Log.info("Image " + toid + " service changed title=" + s);
					image.setTitleQuiet(s);
					serviceChange = true;
				}
				if (metadata.get(descriptionKey) != null) {
					String s = (String) metadata.get(descriptionKey);
					Log.info("Image " + toid + " service changed description=" + s);
					image.setDescriptionQuiet(s);
					serviceChange = true;
				}
			}
			if (image.isPublishPending()) {
				if (metadata.get(publicKey) != null) {
					Boolean b;
					// setPublished runs only when the server value fits the local publish state:
					// true with state 2, false with state 4. Any server value for this key still
					// counts as updated.
					if ((Boolean) metadata.get(publicKey) != null &&
							(((b = (Boolean) metadata.get(publicKey)) != null && ((b.booleanValue() &&
													image.getPublishState() == 2) ||
						(!b.booleanValue() && image.getPublishState() == 4))))) {
						image.setPublished(b.booleanValue());
					}
					updated = true;
					Log.debug("Server has updated image public status to " + image.getPublishState());
				}
				else {
					Log.debug("Server has not updated image public status");
				}
			}
			else {
				Boolean pub;
				if ((pub = (Boolean) metadata.get(publicKey)) != null) {
					Log.info("Image " + toid + " service set " + (pub.booleanValue() ? "" : "non-") + "public");
					image.setPublished(pub.booleanValue());
					serviceChange = true;
				}
			}
			if (metadata.get(CODE_40) != null && ((Boolean) metadata.get(CODE_40)).booleanValue()) {
				// The server's deleted flag clears the pending delete only when the image is in
				// upload state 4. Otherwise the flag is ignored.
				if (image.getUploadState() == 4) {
					image.clearPendingDelete();
					updated = true;
					Log.debug("Server has deleted image");					
				}				
			}
			if (Log.isDebugEnabled()) {
				Vector sharedTo = (Vector) metadata.get(sharedWithIdsKey);
				if (sharedTo != null) {					
					Log.debug("Image " + toid + " SHAREDWITHIDS=" + sharedTo);
				}
				sharedTo = (Vector) metadata.get(sharedToKey);
				if (sharedTo != null) {
					Log.debug("Image " + toid + " SHAREDTO=" + sharedTo);
				}
			}
			Vector unshare;
			// Unshare lists are applied before the isShared check, so hasSharedContacts reflects
			// the removals.
			if ((unshare = (Vector) metadata.get(unshareWithIdsKey)) != null) {
				image.removeSharedContacts(unshare);
				Log.debug("Image " + toid + " UNSHAREWITHIDS=" + unshare);
			}
			if ((unshare = (Vector) metadata.get(unshareKey)) != null) {
				image.removeSharedNames(unshare);
				Log.debug("Image " + toid + " UNSHARE=" + unshare);
			}
			if (image.isShared()) {
				// The local share flag is cleared once the server echoes the matching operation.
				// That means share lists while contacts remain, or unshare lists once none remain.
				if (image.hasSharedContacts() &&
						(metadata.get(sharedWithIdsKey) != null || metadata.get(sharedToKey) != null)) {
					image.clearSharedFlag();
					updated = true;
					Log.debug("Image " + toid + " service updated sharing");
				}
				else if (!image.hasSharedContacts() &&
						(metadata.get(unshareWithIdsKey) != null || metadata.get(unshareKey) != null)) {
					image.clearSharedFlag();
					updated = true;
					Log.debug("Image " + toid + " service updated unsharing");
				}
			}
			else {
				Vector shareTo;
				// Because || short-circuits, sharedWithIdsKey takes precedence, and sharedToKey is
				// used only when the former is absent.
				if (((shareTo = (Vector) metadata.get(sharedWithIdsKey)) != null ||
						((shareTo = (Vector) metadata.get(sharedToKey)) != null))
						&& image.addSharedContacts(shareTo)) {
					updated = true;
				}
				if ((unshare = (Vector) metadata.get(unshareWithIdsKey)) != null &&
						image.unshareFrom(unshare)) {
					updated = true;
				}
				if ((unshare = (Vector) metadata.get(unshareKey)) != null &&
						image.unshareFrom(unshare)) {
					updated = true;
				}
			}
			Long oidS;
			//If there's oid for the image, set it
			if ((oidS = (Long) metadata.get(CODE_1)) != null) {
				Log.debug("Image " + toid + " object id=" + oidS);
				if (image.trySetOid(oidS)) {
					updated = true;
				}
			}
			Vector comments;
			//Comments need to be handled separately
			if ((comments = (Vector) metadata.get(commentsKey)) != null) {
				Log.info("Image " + toid + " service updated comments=" + comments);
				image.setCommentList(comments);
				// Both counts are read after the comment list has been replaced. Comments the user
				// has not seen make this a service change; otherwise the list counts as an update.
				if ((image.getCommentCount() == 0 && comments.size() > 0) ||
						image.getNewCommentCount() > 0) {
					serviceChange = true;
				}
				else {
					updated = true;
				}
			}
			//Check if server has updated comment metadata
			if (image.getNewComment() != null && image.hasCommentFromUser()) {
				Log.info("Image " + toid + " service has added new comment " + image.getNewComment());
				image.discardNewComment();
				serviceChange = true;
			}
			// The first time an object id arrives, the image is flagged for sharing and any
			// pending local changes are queued for upload.
			if (oidS != null && !image.hasNewShareFlag()) {
				Log.debug("Image " + toid + " is ready for sharing and updating");
				image.markNewShare();
				if (image.hasPendingChanges()) {
					enqueueUpload(image);
					image.logPendingChanges();
				}
			}
			if (updated) {
				Log.info("Image " + toid + " updated");
				image.markUploadDone();
				// The image leaves the updated list only when nothing is still pending. Otherwise
				// it stays there for a later pass.
				if (!image.hasPendingChanges()) {
					removeUpdatedImage(soid);
				}
			}
			//Register image if server changed
			if (serviceChange) {
				// Server-side changes re-register the image, whether or not a local upload was
				// confirmed.
				image.markUploadDone();
				imageRegistry.register(image);
			}
			if (image.hasPendingChanges()) {
				if (!updated) {
					Log.debug("Image " + toid + " is not yet updated");
				}
				image.logPendingChanges();
			}
			if (Log.isDebugEnabled()) {
				Log.debug("updateImageMetadata: oid=" + toid + " metadata=" + metadata);
			}
			else {
				Log.info("updateMetadata: oid=" + toid);
			}
			return true;
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("updateMetadata error oid=" + toid + e);
			skipMessage();
			return false;
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("updateMetadata out of memory\u00b4error oid=" + toid + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			skipMessage();
			return false;
		}
	}
}
