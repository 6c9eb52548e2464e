package com.nokia.imageexchange.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import unnamed.HexCodec;
import unnamed.Log;

/**
 * Client thread that keeps the image exchange connection, uploads images and
 * their metadata and requests browse pages.
 */
public final class ImagingClient extends StompClient implements CommandListener {
	private static final Byte CODE_32 = new Byte((byte)32);  // public
	private static final Byte CODE_34 = new Byte((byte)34);
	private static final Byte CODE_36 = new Byte((byte)36);  // name
	private static final Byte CODE_37 = new Byte((byte)37);  // details
	private static final Byte CODE_39 = new Byte((byte)39);
	private static final Byte CODE_40 = new Byte((byte)40);  // delete
	private static final Byte CODE_41 = new Byte((byte)41);
	
	private static final Byte commentKey;
	private static final Byte inappropriateKey;
	private static final Byte followedKey;
	private static final Byte shareIdsKey;
	private static final Byte unshareIdsKey;
	private static final Byte shareNamesKey;
	private static final Byte unshareNamesKey;
	private static final Byte clientEventKey;
	private static final Byte originalSizeKey;
	private static final Byte smallSizeKey;
	private static final Byte midSizeKey;
	private int maxPrefetchCount = 105;

	// response format codes of a browse request
	private static final byte[] FIRST_CODES;
	
	private static final byte[] BASIC_CODES;
	
	private static final Integer DEFAULT_JAD_ID;
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private Hashtable headerTable = new Hashtable();
	private Vector newImages = new Vector();
	private Vector pendingUpdates = new Vector();
	
	private Vector images;
	
	private String topic = null;
	private String accountKey = null;
	private String deviceKey = "DEV100";
	
	private String recordStoreName = "Account";
	private String imagePrefix;
	private String accountLabel;
	private String installBase = null;
	private String accountName;
	private String password;
	private String screenName = null;
	private String mcc = null;
	private String correlationId = null;
	private String uploadUrl = "ssl://broker.example:61614";
	
	private String[] connectionQueryUrls;
	
	private Long deviceId = null;
	
	private long defaultSeed = 1234567;

	private final Command cmdFirst = new Command(Strings.getString(Strings.ACTION_LABEL), Command.ITEM, 1);
	
	private final Command backCommand = new Command(Strings.getString(Strings.BACK_LABEL), Command.BACK, 2);
	private final Command backCommand2 = new Command(Strings.getString(Strings.BACK_LABEL), Command.BACK, 2);
	
	private boolean registered = false;

	private long shortDelayMillis = 250L;
	
	private long pollIntervalMillis = 5L * 60 * 1000L;  // 5 minutes
	private long lastConnectTime = 0L;
	private long lastAckTime = 0L;
	private byte[] activeCodes = FULL_CODES;
	private Boolean booleanFalse = Boolean.FALSE;
	private boolean firstRun = true;
	private boolean initialized = false;
	private boolean uploadContactsDisabled = false;
	private boolean running = true;
	private boolean exitRequested = false;
	private boolean connected2 = false;
	private boolean closing = false;
	private boolean backoffEnabled = false;
	
	private StompClient currentState = null;
	
	private boolean publicBrowsingActive = false;
	private boolean browseFailed = false;
	private boolean publicWaiting = false;
	
	private int browseState = 0;
	private int browseEndOffset = 0;
	private int batchSize = -1;
	private int pageSize = 25;
	private int maxPageSize = 25;
	private int priorityLevel = 1;
	private int sequenceNumber;
	private int flags = 0;
	private long lastRecordId = 0L;
	
	private boolean autoSync = true;
	
	private boolean imagesSent = false;
	
	private boolean imagesFailed = false;
	
	private boolean downloadedFlag = false;
	
	private boolean ready = false;
	
	private Vector listeners = null; 
	
	private int accountState = 0;
	
	/**
	 * Base class run method
	 */
	public final void run() {
		try {
			Log.debug("ImagingClient starting...");
			mainScreen = MainScreen.getInstance();
			
			// offer account selection wizard.
			if (!firstRun) {
				// On later runs an alert is shown first and the thread blocks until a command
				// notifies this object. accountState 1 also makes stopClient send a registration
				// status.
				AlertScreen alert = new AlertScreen(Strings.getString(Strings.ALERT_TITLE),
				Strings.getString(Strings.ALERT_TEXT),
				cmdFirst, backCommand, this);
				accountState = 1;
				autoSync = false;
				ImageExchangeLite.push(alert);
				waitForSignal();
			}
			frameHandler.start();
			
			if (isOnline() && !registered && !exitRequested) {
				ExchangeUser.sleepSeconds(1);
				showAccountScreen();
				waitForSignal();
			} else if (!autoSync) {
				ImageExchangeLite.pop();
				autoSync = true;
			}
			
			// requestNewAccount is only tried when not yet registered.
			if (isOnline() && (registered || requestNewAccount()) && !connected) {
				connectToServer();
			}
				
			// build contact list.
			if (!initialized) {
				// Writes are off while contacts load and are turned back on afterwards.
				disableWrites();
				ContactManager.getInstance().loadContacts();
				enableWrites();
				initialized = true;
			}
			
			// Blocks while the flag is false until it is notified or the thread is interrupted. An
			// interrupt only logs and continues.
			synchronized(booleanFalse) {
				try {
					if (!booleanFalse) {
						Log.debug("ImagingClient waiting...");
						booleanFalse.wait();
					}
				} catch (InterruptedException ex) {
					Log.debug("ImagingClient interrupted");
				}
				Log.debug("ImagingClient continuing...");
			}

			// A non-null result marks images to resolve in syncWithServer.
			listeners = ContactManager.getInstance().resolveImages();
			if (listeners != null) {
				downloadedFlag = true;
			}
			
			if (isOnline() && connected) {
				syncWithServer();
				// imagesSent stays set until the remote screen name is fetched, so the fetch is
				// retried after the next reconnect.
				if (imagesSent) {
					if (fetchRemoteScreenName()) {
						imagesSent = false;
					}
				}
				sendVersion();
			}
			
			// metadata request specific data
			priorityLevel = ImageList.getInstance().getRowsPerPage();
			
			/////////////////////////////
			//
			// network activity loop
			//
			/////////////////////////////
			
			while (!interrupted) {
				try {
					// check if network is online
					if (!isOnline()) {
						Log.debug("ImagingClient going offline...");
						if (connected) {
							disconnect();
							disconnectUploadClient();
						}
						waitForOnline();
					}
					
					if (isOnline() && !registered && !exitRequested) {
						showAccountScreen();
						waitForSignal();
					}
					
					if (isOnline() && (registered || requestNewAccount())) {
					
						// connect if not connected
						if (!connected) {
							readErrorCount = 0;
							sendErrorCount = 0;
							resetMaxReadErrorsReached();
							connectToServer();
							if (connected) {
								syncWithServer();
								if (imagesSent && fetchRemoteScreenName()) {
									imagesSent = false;
								} else if (imagesFailed){
									UsernameForm nameForm = new UsernameForm(null);
									ImageExchangeLite.push(nameForm);
								}
								imagesFailed = false;
								// The reconnect lost any browse in progress, so the request is
								// reissued on the next pass.
								if (publicBrowsingActive) {
									browseFailed = true;
								}
							}
						}
						if (connected) {
							Thread.yield();
							
							// More than 15 read errors or more than 15 send errors drops both
							// connections and resets the counters. The next pass then reconnects.
							if (!maxReadErrorsReached && this.readErrorCount <= 15) {
								if (this.sendErrorCount > 15) {
									Log.debug("ImagingClient max send error count reached. Disconnecting...");
									disconnect();
									disconnectUploadClient();
									Thread.yield();
									ExchangeUser.sleepSeconds(1);
									readErrorCount = 0;
									sendErrorCount = 0;
									resetMaxReadErrorsReached();
								} else if (browseFailed) {
									browseState = 1;
									if (batchSize != -1) {
										// The page is sized to what is still missing plus 5,
										// capped at 25. For example, batchSize 40 with 30 images
										// held gives 15. After the cap, maxPageSize always equals
										// pageSize.
										pageSize = batchSize - images.size() + 5;
										if (pageSize > 25) {
											pageSize = 25;
										}
										maxPageSize = pageSize < 25 ? pageSize : 25;
									}
									
									// browseGet request
									String deviceIdText = deviceId.toString();
									// Row count and filter codes go only with the first page
									// (offset 0). Later pages send 0 rows and no filter codes.
									int rowsPerPage = browseEndOffset == 0 ? priorityLevel : 0;
									byte[] filterCodes = browseEndOffset == 0 ? activeCodes : null;
									Log.debug("browseGet: requestId=" + defaultSeed
											+ " offset=" + browseEndOffset + " size=" + pageSize
											+ " refOffset=" + flags + " refId=" + lastRecordId);
									if (FIRST_CODES != null && FIRST_CODES.length != 0) {
										Hashtable headers = new Hashtable();
										headers.put("destination", "/queue/exposure.SMQ");
										buffer = new ByteArrayOutputStream();
										try {
											DataOutputStream stream = new DataOutputStream(buffer);
											// The write order below is the message layout, so
											// fields must not be reordered, added or dropped on
											// one side only.
											MessageWriter.write("browseGet", 11, stream);
											MessageWriter.write(deviceIdText, stream);
											MessageWriter.write(new Byte((byte)16), stream);
											MessageWriter.write(new Long(defaultSeed), stream);
											MessageWriter.write(new Integer(browseEndOffset), stream);
											MessageWriter.write(new Integer(pageSize), stream);
											MessageWriter.write(new Integer(flags), stream);
											MessageWriter.write(new Long(lastRecordId), stream);
											MessageWriter.write(new Integer(maxPageSize), stream);
											MessageWriter.write(FIRST_CODES, stream);
											MessageWriter.write(new Integer(rowsPerPage), stream);
											if (filterCodes != null && filterCodes.length > 0) {
												MessageWriter.write(filterCodes, stream);
											} else {
												// With no filter codes, the array type is written in
												// place of an array, so the field count stays the
												// same.
												MessageWriter.write(byte[].class, stream);
											}
											stream.flush();
											stream.close();
											sendMessage(headers, buffer.toByteArray());
											Log.debug("browseGet: sent");
										} catch (IOException ex) {
											sendErrorCount++;
											Log.error("BrowseGet io error: " + ex);
										} catch (Exception ex) {
											sendErrorCount++;
											Log.error("BrowseGet error: " + ex);
										} catch (OutOfMemoryError err) {
											sendErrorCount++;
											Log.error("BrowseGet out of memory error: " + err);
											Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
										}
									} else {
										Log.error("browseGet: response format required. Exit.");
									}
									// The flag is cleared even when sending failed or FIRST_CODES
									// is empty. A browse is retried only after a reconnect sets it
									// again.
									browseFailed = false;
									// Restarts the loading icon cycle (0..3) for the new request.
									sequenceNumber = 0;
								// check for the new pictures in the processing queue
								} else {
									boolean uploadProcessed = false;
									ImageData imageData = peekNextItem();
									if (imageData != null) {
										Log.debug("New or update image sending: " + imageData.getTrace());
										
										if (imageData.isUploadPending()) {
											boolean ok = sendImage(imageData);
											byte[] imageId = imageData.getImageId();
											if (ok) {
												// The uploaded image is indexed by the string form
												// of its image id. It leaves the queue only after a
												// successful send.
												headerTable.put(new String(imageId), imageData);
												removeNextItem();
												imageData.setServerId(new java.util.Date().getTime());
												newImages.addElement(imageData);
												
												if (imageData.hasPendingChanges()) {
													pendingUpdates.addElement(imageData);
												}
												
												uploadProcessed = true;
												Log.debug("New image " + new String(HexCodec.toBytes(imageId)) + " sent");
											} else {
												// A failed upload makes the next pass sleep 60
												// seconds instead of the short delay.
												ready = true;
												Log.debug("New image " + new String(HexCodec.toBytes(imageId)) + " not sent");
											}
										
											if (backoffEnabled) {
												// speed-up upload
												if (pollIntervalMillis > 2L * 60 * 1000L) {
													pollIntervalMillis = 2L * 60 * 1000L;  // 2 minutes
												}
											}
										} else if (imageData.hasPendingChanges()) {
											
											Hashtable additional = new Hashtable();
											
											if (imageData.isPublishPending()) {
										        Log.trace("New image is public: " + imageData.getTrace());
										        
										        // send public state
										        additional.put(CODE_32, new Boolean(true));
											}
											else if (imageData.isPublishNone()) {
												additional.put(CODE_32, new Boolean(false));									
											}
											String newComment = imageData.getNewComment();
											if (newComment != null) {
				                                Log.trace("New comment: " + newComment);
												
				                                // send comment
												additional.put(commentKey, newComment);
											}
											
											if (imageData.isTitleUploadPending()) {
												
												// send title and/or subtitle
												String title = imageData.getTitle();
												if (title != null) {
			                                        additional.put(CODE_36, title);
												}
												
												String subtitle = imageData.getDescription();
												if (subtitle != null) {
			                                        additional.put(CODE_37, subtitle);
												}
											}
											
											if (imageData.isShareUpdatePending()) {
												additional.put(inappropriateKey, new Boolean(true));
											}
											
											if (imageData.isPendingDelete()) {
												additional.put(CODE_40, new Boolean(true));
											}
											
											// process share list
											if (imageData.isShared() && !imageData.isPublishNone() && imageData.hasNewShareFlag())
											{
												Vector ids = new Vector();
												Vector names = new Vector();
												
												// gather un-shared contacts
										        int shareUpdateStatus = imageData.collectUnsharedIds(ids, names);
										        
										        if (names.size() > 0) {
										        	additional.put(unshareNamesKey, names);
										        }
												if (ids.size() > 0) {
										        	additional.put(unshareIdsKey, ids);
										        }
												
										        // gather shared contacts
										        if (imageData.hasSharedContacts()) {
													Vector sharedIds = new Vector();
													Vector sharedNames = new Vector();
													imageData.collectSharedIds(sharedIds, sharedNames);
													
													if (sharedNames.size() > 0) {
														additional.put(shareNamesKey, sharedNames);
													}
													if (sharedIds.size() > 0) {
														additional.put(shareIdsKey, sharedIds);
													}
										        } else if (shareUpdateStatus == 0){
													Log.debug("Image " + imageData.getOid() + " nothing to (un)share");
												}
											}
											
											// A server copy is addressed by its object id (Long).
											// A local one is addressed by its image id bytes,
											// computed from the trace on first use while the
											// upload is locked and unlocked on both outcomes.
											Object key = null;
											if (imageData.isOnServer()) {
												long oid = imageData.getOid();
												
												if (oid != -1) {
												    key = new Long(oid);
												} else {
													Log.error("Image has no object id");
												}
											} else {
											    key = imageData.getImageId();
												if (key == null) {
													imageData.lockForUpload();
													key = calculateImageId(imageData.getTrace());
													if (key == null) {
														Log.error("send: no imageId");
														imageData.unlockUpload();
													} else {
														imageData.unlockUpload();
														imageData.setImageId((byte[])key);
													}
												}
											}
											
											if (key != null) {
												// speed-up upload
												if (additional.size() > 0 && pollIntervalMillis > 2L * 60 * 1000L) {
													pollIntervalMillis = 2L * 60 * 1000L;  // 2 minutes
												}
												
												// send message
												if (additional.size() == 0 || sendMetadataUpdate(key, additional)) {
													removeNextItem();
													
													imageData.clearShareUpdate();
													imageData.setServerId(new java.util.Date().getTime());
													
													// Prevents a second entry when the same image was
													// already added after its upload.
													if (!pendingUpdates.contains(imageData)) {
														pendingUpdates.addElement(imageData);
													}
													
													uploadProcessed = true;
													Log.debug("Image "
															+ (key instanceof byte[] ? new String(HexCodec.toBytes((byte[]) key)) : key)
															+ (additional.size() == 0 ? " stored for sharing " : " update metadata sent"));
												}
											}
										} else {
											// Items with neither an upload nor changes pending are
											// dropped so they cannot block the queue.
											removeNextItem();
											Log.error("New image nothing to do");
										}
									}
									
									// process queues if no uploading processed
									if (!uploadProcessed) {
										processQueues();
									}
								}
							} else {
								Log.debug("ImagingClient max read error count reached. Disconnecting...");
								disconnect();
								disconnectUploadClient();
								Thread.yield();
								ExchangeUser.sleepSeconds(1);
								readErrorCount = 0;
								sendErrorCount = 0;
								resetMaxReadErrorsReached();
							}
							
							// process pending disconnect
							if (closing && !hasQueuedItems()) {
								// lastConnectTime acts here as an idle counter. It adds one loop
								// delay per pass while closing is set and the queue is empty, and
								// the upload client is dropped once the total passes 300000 ms
								// (1200 passes at 250 ms).
								lastConnectTime += shortDelayMillis;
								if (lastConnectTime > 300000L) {
									disconnectUploadClient();
									lastConnectTime = 0L;
								}
							}
							
							if (lastAckTime > 0 && (lastAckTime + 20000 < System.currentTimeMillis())) {
								MainScreen.getInstance().setAuthorOnly(false);
								lastAckTime = 0;
								Log.debug("ImagingClient updating contacts timeout");
							}
							
							if (publicBrowsingActive && publicWaiting) {
								MainScreen.getInstance().setLoadingIcon(sequenceNumber);
								sequenceNumber++;
								if (sequenceNumber > 3) {
									sequenceNumber = 0;
								}
							}
						}
					}  // registered
					// After a failed upload, sleep a minute; otherwise sleep the short delay.
					if (!interrupted) {
						if (ready) {
							Thread.sleep(60 * 1000);
							ready = false;
						} else {
							Thread.sleep(this.shortDelayMillis);
							if (!connected) {
								// While disconnected, the idle delay doubles each pass up to a two
								// minute cap: 250, 500, 1000 ... 64000, then 128000 is clamped to
								// 120000. sendKeepAlive puts it back to 250 once a connection is
								// made.
								if (shortDelayMillis < 2 * 60 * 1000) {
									shortDelayMillis *= 2;
									if (shortDelayMillis > 2 * 60 * 1000) {
										shortDelayMillis = 2 * 60 * 1000;
									}
								}
							}
						}
					}
				} catch (InterruptedException ex) {
					// Only an interrupt ends the loop. Every other error keeps the thread running.
					Log.debug("ImagingClient interrupted");
					interrupted = true;
				} catch (Exception ex) {
					// Unexpected errors count as send errors, so repeated failures end in the
					// disconnect above rather than a tight retry loop.
					Log.debug("ImagingClient serious error: " + ex);
					sendErrorCount++;
					ex.printStackTrace();
				} catch (OutOfMemoryError err) {
					Log.error("ImagingClient: Out of memory");
					Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
					sendErrorCount++;
				}
			}  // while
		} catch (Exception ex) {
			Log.error("ImagingClient serious error terminating: " + ex);
		} catch (OutOfMemoryError err) {
			Log.error("ImagingClient serious error terminating: Out of memory");
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			err.printStackTrace();
		}
		
		try {
			Log.trace("ImagingClient exit run loop");
			
			// Connections and the frame handler are released only when still connected at exit.
			if (connected) {
				Log.trace("ImagingClient disconnecting...");
				disconnect();
				disconnectUploadClient();
				Log.trace("ImagingClient terminating...");
				frameHandler.terminate();
				Log.trace("ImagingClient terminated");
			}
		} catch (Exception ex) {
			Log.error("ImagingClient cannot release all resources when terminating: " + ex);
		} catch (OutOfMemoryError err) {
			Log.error("ImagingClient cannot release all resources when terminating: Out of memory"+ err);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			err.printStackTrace();
		}
	}
	
	/**
	 * Waits on this object's monitor. An interrupt returns early without setting the interrupted
	 * flag.
	 */
	private void waitForSignal() {
		try {
			synchronized(this) {
				wait();
			}
		} catch (InterruptedException ex) {
			Log.debug("ImagingClient interrupted");
		}
	}
	
	public final void setOnline(boolean online) {
		Log.debug("Online set to: " + online);
		if (!online && publicBrowsingActive) {
			MainScreen.getInstance().setStatus(13);
		}
		super.setOnline(online);
	}

	private void connectToServer() {
		if (!connected) {
			try {
				Log.printMemory();
				Log.gcPrintMemoryLine("*** ImagingClient GC *** ");
				resolveConnectionUrls();
				
				Log.printMemory();
				Log.gcPrintMemoryLine("*** ImagingClient GC *** ");
				
				// connect
				connect(accountName, password, accountKey);
				
				if (connected) {
					sendKeepAlive();
					// The client event is sent once per client object. The flag is set only when
					// the send succeeded.
					if (!connected2 && sendClientEvent(clientEventKey, new Integer(1), null, null)) {
						connected2 = true;
					}
				}
			} catch (Exception ex) {
				Log.error("ImagingClient serious error when connecting: " + ex);
			} catch (OutOfMemoryError err) {
				Log.error("ImagingClient serious error when connecting: Out of memory" + err);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				err.printStackTrace();
			}
		}
	}

	private void resolveConnectionUrls() {
		
		// Up to three query URLs are tried in order, skipping null entries. The first non-empty
		// answer wins.
		for (int i=0; i<3; i++) {
			if (connectionQueryUrls[i] != null) {
				Log.debug("Web connection urls querying url=" + connectionQueryUrls[i]);
				String result = fetchRestData(connectionQueryUrls[i]);
				Log.debug("Web connection urls=" + result);
				
				if (result != null && result.length() > 0) {
					
					// first: command url
					// second: upload url
					final int commaIndex = result.indexOf(',');

					// set connection urls
					if (commaIndex != -1 && commaIndex > 2) {
						url = result.substring(0, commaIndex);
						if (!url.startsWith("ssl://")) {
							url = "ssl://" + url;
						}
						
						uploadUrl = result.substring(commaIndex + 1);
						if (!uploadUrl.startsWith("ssl://")) {
							uploadUrl = "ssl://" + uploadUrl;
						}
						
					} else {
						url = result;
						if (!url.startsWith("ssl://")) {
							url = "ssl://" + url;
						}
					}
					Log.debug("Web connection urls: command=" + url + " upload=" + uploadUrl);
					break;
				} else {
					Log.debug("No web connection urls");
					Log.printMemory();
					Log.gcPrintMemoryLine("*** ImagingClient GC *** ");
				}
			}
		}
	}
	
	private void sendKeepAlive() {
		if (connected) {
			// Restores the short loop delay after the backoff used while disconnected.
			shortDelayMillis = 250;
			
			// Unregistered clients get a bare PING frame instead of an echo.
			if (registered) {
				sendEcho();
			} else {
				sendFrame("PING", null, null);
			}
			
			sleep(4);
			// The frame handler gets the input stream only after the keep-alive is out.
			frameHandler.setStream(inputStream);
		}
	}
	
	private void syncWithServer() {
		if (connected) {
			// subscribe to updates
			subscribe(topic, deviceKey, null);
			// Gives the subscription time before further requests are sent.
			ExchangeUser.sleepSeconds(2);
			
			if (!uploadContactsDisabled) {
				// Phone entries are uploaded once. They are cleared only after registration
				// succeeded, otherwise they are retried on the next sync.
				if (registerPhoneEntries(ContactManager.getInstance().getPhoneEntries())) {
					uploadContactsDisabled = true;
					ContactManager.getInstance().clearPhoneEntries();
				}
			}
			if (downloadedFlag) {
				MainScreen.getInstance().setAuthorOnly(true);
			
				Log.debug("ImagingClient resolving images...");
				boolean ok = sendGetObjects(
						deviceId.toString(), new Byte((byte)17), listeners, BASIC_CODES);
				// The flag stays set on failure, so the request is repeated on the next sync.
				if (ok) {
					downloadedFlag = false;
					Log.debug("ImagingClient resolved images");
				} else {
					Log.debug("ImagingClient resolved not images");
				}
			}
		}
	}
	
	private void connectUploadClient() {
		lastConnectTime = 0;
		// closing doubles as the upload-connected flag. When it is set, the existing upload client
		// is only put online again.
		if (closing) {
			currentState.setOnline(true);
			return;
		}
		Log.debug("Upload client connecting...");
		resolveConnectionUrls();
		// When no separate upload URL is known, this client's own connection carries uploads.
		if (uploadUrl == null || uploadUrl.equals(url)) {
			currentState = this;
			Log.debug("The same client is used for uploading: connected=" + (closing = currentState.isConnected()));
		} else {
			currentState = new StompClient("UploadSender", uploadUrl);
			currentState.frameHandler = new FrameHandler("UploadReceiver", currentState, true);
			currentState.frameHandler.start();
			currentState.setOnline(true);
			currentState.connect(accountName, password, null);
			Log.debug("Upload client connected=" + (closing = currentState.isConnected()));
		}
	}
	
	private void disconnectUploadClient() {
			Log.debug("Upload client disconnecting...");
			if (currentState != null) {
				// Only a separate upload client is disconnected; this client is left connected.
				// closing is always cleared.
				if (currentState != this) {
					currentState.disconnect();
					currentState.frameHandler = null;
					Log.debug("Upload client disconnected");
				} else {
					Log.debug("Upload client no need to disconnect");
				}
				currentState = null;
			} else {
				Log.debug("Upload client no need to disconnect");
			}
		closing = false;
	}
		
public final void stopClient() {
	Log.debug("ImagingClient stop writeAccount begin");
	// The account is saved before the thread is interrupted.
	saveAccount();
	Log.debug("ImagingClient stop writeAccount done");
	if (accountState > 0) {
		sendRegistrationStatus(false, true);
	}
	interrupted = true;
	interrupt();
}
}
