package com.nokia.imageexchange.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import unnamed.HexCodec;
import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener {

    // If true, image is viewable for all users. If false, personal image
    private static final Byte publicKey = new Byte((byte) 32);

    // Image name: the file name without its extension
    private static final Byte CODE_34 = new Byte((byte) 34);

    private static final Byte titleKey = new Byte((byte) 36);

    private static final Byte descriptionKey = new Byte((byte) 37);

    private static final Byte CODE_39 = new Byte((byte) 39);

    // New comment of the image
    private static final Byte commentKey;

    private static final Byte extraKey;

    private static final Byte auxKey;

    private static final Byte secondaryKey;

    private static final Byte additionalKey;

    private static final byte[] byteTable;

    private static final Integer integerConstant;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    // Uploaded images by image id
    private Hashtable headerTable = new Hashtable();

    private Hashtable headerCache = new Hashtable();

    // The image upload queue
    private Vector pendingQueue = new Vector();

    // Images not yet uploaded
    private Vector newImages = new Vector();

    // Images not yet updated
    private Vector pendingUpdates = new Vector();

    private Vector images;

    private String destination = null;

    private String accountKey3 = null;

    private String deviceKey2 = "DEV100";

    private String imagePrefix;

    private String installBase = null;

    private String accountName;

    private String password;

    private String screenName = null;

    private String imei = null;

    private String mcc = null;

    private String mnc = null;

    private String operator = null;

    private String correlationId = null;

    private String baseUrl2 = "http://images.example/";

    private String webUsername = null;

    private String webPassword = null;

    private String smsGatewayUrl = "sms://+15550100000";

    private String defaultGatewayLookupUrl = "http://images.example/api/rest/1.0/settings/registrationnumber/global";

    private String gatewayLookupUrlPrefix = "http://images.example/rest/m/settings/registrationnumber/";

    Long accountId = null;

    private Long deviceId = null;

    private long defaultSeed = 1234567L;

    // Timestamp of the oldest public image in the cache
    private long cacheBytes = 0L;

    private long lastUploadTime = 0L;

    private final Command cmdFirst = new Command(Strings.text(Strings.CMD_START), 8, 1);

    private final Command actionCommand = new Command(Strings.text(Strings.CMD_REQUEST), 8, 1);

    private final Command cmdThird = new Command(Strings.text(Strings.CMD_OK), 8, 1);

    private final Command cancelCommand = new Command(Strings.text(Strings.CMD_CANCEL), 8, 1);

    private final Command backCommand2 = new Command(Strings.text(Strings.CMD_BACK), 2, 2);

    private boolean registered = false;

    private boolean accountReady = false;

    private Boolean booleanFalse = Boolean.FALSE;

    private boolean hasJarUrl = false;

    private boolean running = true;

    // Stop was requested
    private boolean exitRequested = false;

    private boolean httpMode = false;

    private boolean offlineMode = false;

    private boolean backoffEnabled = false;

    // public image browsing active
    private boolean publicBrowsingActive = false;

    private boolean browseFailed = false;

    private boolean publicWaiting = false;

    private int browseState = 0;

    private int browseEndOffset = 0;

    // Maximum number of images to download, -1 = unlimited
    private int batchSize = -1;

    private int flags = 0;

    private long lastRecordId = 0L;

    private boolean contactsSent = false;

    private boolean autoSync = true;

    private boolean imagesSent = false;

    private boolean imagesFailed = false;

    private Vector pendingMessages = new Vector();

    private Vector outgoingMessages = new Vector();

    private int accountState = 0;

    private int lastAccountState = -1;

    private int accountRequestCount = 0;

    //*****************************************************************************
    //                   PUBLIC COMMON MIDP AND USER INTERFACE CODE                  *
    //*****************************************************************************

    public final void commandAction(Command cmd, Displayable src) {
        if (cmd == cmdFirst) {

            setActive(true);
        } else if (cmd == cancelCommand) {
            // Stop is requested
            exitRequested = true;
            // Besides the stop flag, the account state is moved to 3.
            accountState = 3;
        } else if (cmd == actionCommand) {

            ImageExchangeLite.get();
            // The HTTP request is used unless the model is 0 and offline mode is on.
            if (ImageExchangeLite.getModel() != 0
                    || !offlineMode) {
                requestSwOverHttp();
            } else {
                requestSw();
            }

        } else if (cmd == backCommand2) {
            setActive(false);
        }

        // The current screen is popped only when autoSync is set.
        if (autoSync) {
            ImageExchangeLite.pop();
        }

        // notify requires holding this object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (this) {
            this.notify();
        }
    }

    public final void cancelRequest(boolean stop) {
        if (stop) {
            exitRequested = true;
        } else {
            setActive(false);
        }
        synchronized (this) {
            this.notify();
        }
    }

    public final void signalResponse() {
        // Waiters are woken on the current object, and the field is then switched to Boolean.TRUE.
        // Every later call locks and notifies TRUE.
        synchronized (booleanFalse) {
            booleanFalse.notify();
            booleanFalse = Boolean.TRUE;
        }
    }

    public final boolean isAccountConfigured() {
        return registered;
    }

    /**
     * Marks the account as not configured and sends the device model.
     */
    public final void resetAccount() {
        registered = false;
        MainScreen.getInstance().updateTopBar(registered);
        sendDeviceModel();
    }

    /**
     * @return The screen name, or an empty string if it is not set or cleared
     */
    public final String getScreenName() {
        // "-" marks a cleared name, which clearScreenName stores. isScreenNameEmpty treats "-" as
        // set, while this method returns "" for it.
        return screenName == null || screenName.equals("-") ? "" : screenName;
    }

    /**
     * Requests the screen name of this account from the server.
     * @return True if connected & the request was sent to the server.
     */
    private boolean fetchRemoteScreenName() {
        if (!connected) {
            Log.error("getRemoteScreenName: not connected");
            return false;
        }

        Log.debug("getRemoteScreenName start");

        Vector ids = new Vector();
        ids.addElement(accountId);
        byte[] feed = new byte[1];
        feed[0] = titleKey;
        boolean success = sendGetObjects(deviceId.toString(), new Byte((byte) 4),
                ids, feed);
        Log.debug("getRemoteScreenName end");
        return success;
    }

    /**
     * @return True if screen name was not set
     */
    public final boolean isScreenNameEmpty() {
        return screenName == null || screenName.equals("");
    }

    /**
     * Clears the screen name.
     */
    public final void clearScreenName() {
        storeScreenName("-");
    }

    public final void markSetupPending() {
        imagesFailed = true;
    }

    /**
     * Updates the server-side screen name, and stores it locally on success.
     * @param name Non-null screen name to set.
     * @return 200 if screen name set, -1 if the name is null, otherwise the result of the request
     */
    public final int setScreenName(String name) {
        if (name == null) {
            Log.error("Screen name cannot be null");
            return -1;
        }

        // The trimmed name is both sent to the server and stored, so the two stay equal.
        name = name.trim();

        // Send the server the new screen name
        int resultCode = sendScreenName(name);
        if (resultCode == 200) {
            storeScreenName(name);
        }

        return resultCode;
    }

    /**
     * Stores the screen name.
     * @param screen Non-null new screen name to set.
     */
    private void storeScreenName(String screen) {
        if (screen == null) {
            Log.error("Screen name cannot be null");
            return;
        }

        screen = screen.trim();
        // An unchanged name skips saveAccount.
        if (screen.equals(screenName)) {
            Log.debug("Screen name not changed");
            return;
        }

        // Set new screen name and save it
        screenName = screen;

        saveAccount();
    }

    /**
     * Shows the terms screen if no account is configured yet.
     */
    private void showAccountScreen() {
        if (registered) {
            return;
        }

        accountState = 2;

        ImageExchangeLite.get();
        if (ImageExchangeLite.getModel() == 0) {
            TermsForm form = new TermsForm(false);
            if (autoSync) {
                ImageExchangeLite.push(form);
            } else {
                ImageExchangeLite.setCurrent(form);
                autoSync = true;
            }
        } else {
            TermsScreen screen = new TermsScreen(false);
            if (autoSync) {
                ImageExchangeLite.push(screen);
            } else {
                ImageExchangeLite.setCurrent(screen);
                autoSync = true;
            }
        }
    }

    /**
     * Requests a new account, returns results to the user directly.
     * Steps: subscribe to the account queue, send the new account request SMS,
     * wait for the new account details, reconnect with the new account and acknowledge it.
     * @return True if the account was successfully created.
     */
    private boolean requestNewAccount() {
        if (registered) {
            return true;
        }

        Log.debug("Requesting new account");
        // This counts every attempt, including the ones that fail later.
        accountRequestCount++;

        // Start by disconnecting if still connected
        if (connected) {
            disconnect();
            // Give time for the system to detect the disconnection and free resources
            Contact2.sleepSeconds(2);
            Thread.yield();
        }

        boolean accountOk;

        // PHASE 1: get a temporary account
        setup:
        {
            accountState = 4;
            // The literal "new"/"account" credentials open a connection only for requesting an
            // account. Success is judged by the connected flag just below.
            sendAccountCommand("new", "account", null);

            if (!connected) {
                Log.debug("newAccount: not connected");
                accountOk = false;
                break setup;
            }

            // PHASE 2: send the request via an SMS and wait to get the new account details
            accountState = 5;
            notifyState(3);
            Contact2.sleepSeconds(2);
            Thread.yield();
            Log.debug("newAccount: subscribing...");

            // Only messages carrying this correlation id are received
            correlationId = Long.toString(System.currentTimeMillis());
            Hashtable selector = new Hashtable();
            // The correlation id is the decimal text of a millisecond count, so it holds only
            // digits and cannot break out of the single quotes of this selector.
            selector.put("selector", "JMSCorrelationID = '" + correlationId + "'");
            selector.put("id", "1");
            selector.put("consumer.noLocal", "false");
            // The subscription uses the selector headers, so only the reply with this request's id
            // is delivered to destination.
            sendCommand(destination, selector);
            Contact2.sleepSeconds(4);
            Thread.yield();

            Log.debug("newAccount: requesting new account");

            // If an operator code is known, first send the request to the operator's gateway
            int maxPolls = 80;
            int retries = 0;
            String operatorId = getOperatorCode();
            if (operatorId != null && requestAccountViaSMS(imei, correlationId, operatorId)) {
                Log.debug("newAccount: receiving new account config for SMS");
                accountState = 6;
                // Each pass sleeps 5 seconds before testing accountReady, and the pre-increment
                // stops the loop after maxPolls passes. With 80 polls, the wait for the reply
                // lasts at most 80 × 5 = 400 seconds.
                do {
                    Contact2.sleepSeconds(5);
                    Thread.yield();
                } while (!accountReady && ++retries < maxPolls);
            }

            // If that did not succeed, send the request to the default gateway
            if (!accountReady && requestAccountViaSMS(imei, correlationId, null)) {
                accountState = 7;
                // The default gateway gets a shorter wait when the operator gateway was already
                // tried: 60 × 5 = 300 seconds, for a worst case of 400 + 300 = 700 seconds across
                // both gateways.
                maxPolls = (operatorId != null ? 60 : 80);
                retries = 0;
                Log.debug("newAccount: receiving new account config for SMS");
                do {
                    Contact2.sleepSeconds(5);
                    Thread.yield();
                } while (!accountReady && ++retries < maxPolls);
            }

            if (!accountReady) {
                Log.error("newAccount: new account config for SMS not received");
                accountOk = false;
                break setup;
            }

            if (!accountReady) {
                Log.error("newAccount: new account config not received");
            } else {
                accountState = 8;
                // PHASE 3: connect with the received account and acknowledge it
                Log.debug("New account received");

                // Disconnect and reconnect as the new account
                unsubscribe(destination);
                disconnect();
                // Give time for the system to detect the disconnection and free resources
                Contact2.sleepSeconds(2);
                Thread.yield();

                // The new connection uses the account name, password and third key held in the
                // fields.
                sendAccountCommand(accountName, password, accountKey3);
                accountState = 9;
                if (!connected) {
                    Log.debug("newAccount: not connected");
                    accountOk = false;
                    break setup;
                }

                // ackConfig fails unless accountId and deviceId are both set and the connection is
                // up.
                if (ackConfig(accountId)) {
                    accountState = 10;
                    registered = true;
                    MainScreen.getInstance().updateTopBar(registered);
                    // The account is saved before it is persisted and synced.
                    saveAccount();
                    Log.debug("New account configured");
                    persistAccount();
                    syncAccount();
                    accountState = 20;

                    // Show the web account details
                    if (webUsername != null) {
                        MessageForm messageForm =
                                new MessageForm(Strings.text(Strings.TITLE_MESSAGE),
                                webPassword != null && webPassword.length() > 0
                                ? Strings.text(Strings.MSG_WEB_ACCOUNT_PASSWORD, new String[]{
                                    baseUrl2, webUsername, webPassword})
                                : Strings.text(Strings.MSG_WEB_ACCOUNT, new String[]{webUsername, baseUrl2}),
                                cmdThird, null, this);

                        ImageExchangeLite.push(messageForm);

                        refreshAccount();
                        // With no web password, images are marked as sent and the failure flag is
                        // cleared.
                        if (webPassword == null) {
                            imagesSent = true;
                            imagesFailed = false;
                        }
                    }
                    accountOk = true;
                    break setup;
                }

            }

            // An error occured somewhere
            unsubscribe(destination);
            disconnect();

            Log.debug("New account not created");
            accountOk = false;
            break setup;
        }

        // PHASE 4: report the registration status
        if (accountOk) {
            sendRegistrationStatus(true, false);
            return true;
        } else {
            // Report a failure only when it happened at a later state than before
            if (accountState > lastAccountState) {
                sendRegistrationStatus(false, false);
                // Remembering the failed state means a later attempt that fails at the same or an
                // earlier state sends no new status. lastAccountState starts at -1, so the first
                // failure is always reported.
                lastAccountState = accountState;
            }

            MessageForm messageForm = new MessageForm(Strings.text(Strings.TITLE_MESSAGE),
                    Strings.text(Strings.MSG_WAIT), cmdThird, null,
                    this);
            ImageExchangeLite.push(messageForm);
            // On failure the client is deactivated after the wait message is shown.
            setActive(false);
        }

        return false;
    }

    //*****************************************************************************
    //                        OFF-LINE (TRIGGER) SESSION MODE                        *
    //*****************************************************************************


    /**
     * Sends the new account request as an SMS, or over HTTP in HTTP mode.
     * @param imei The device IMEI
     * @param correlationId Id of the request
     * @param operator The operator code used to look up the SMS gateway. Null to use the default gateway
     * @return True if the request was sent successfully.
     */
    private boolean requestAccountViaSMS(String imei, String correlationId, String operator) {

        try {
            Log.debug("requestAccountViaSMS: sending request imei=" + imei + " requestId=" + correlationId);
            // Look up the SMS gateway number and message prefix
            String[] messageData = null;
            String gatewayUrl = operator != null
                    ? gatewayLookupUrlPrefix + operator
                    : defaultGatewayLookupUrl;

            Log.debug("Get sms gateway url start url=" + gatewayUrl);
            String gatewayResponse = fetchRestData(gatewayUrl);
            if (gatewayResponse != null && gatewayResponse.length() > 0) {
                // Result received: number and optional prefix on separate lines
                Log.debug("Got sms gateway result: " + gatewayResponse);
                String phone, prefix;
                int newlinePos = gatewayResponse.indexOf('\n');
                if (newlinePos == -1) {
                    phone = gatewayResponse;
                    prefix = null;
                } else {
                    phone = gatewayResponse.substring(0, newlinePos);
                    prefix = gatewayResponse.substring(newlinePos + 1);
                }
                // Add the required sms:// prefix
                phone = "sms://" + phone;

                messageData = new String[]{phone, prefix};

                Log.debug("Got sms gateway url=" + phone + " & prefix=" + prefix);
            }

            String smsPrefix = null;
            if (messageData != null) {
                // A looked-up gateway replaces smsGatewayUrl for this and all later requests. If
                // the lookup returns nothing, the previously stored URL is used.
                smsGatewayUrl = messageData[0];
                smsPrefix = messageData[1];
            }
            Long creationTime = Contact2.toTicks(System.currentTimeMillis());

            if (httpMode) {

                // The SMS text is sent URL-encoded in the query: %20 is a space and %2B is '+'.
                String url = new StringBuffer().append(baseUrl2)
                        .append("sms/register?sender=%2B15550100001&msgid=00&")
                        .append("receiver=emul_SMS_over_HTTP&text=")
                        .append(smsPrefix != null ? smsPrefix + "%20" : "")
                        .append("reg%20").append(imei).append("%200%20").append(correlationId)
                        .append((operator == null || mcc == null || mnc == null)
                        ? "" : "%20" + creationTime + "%20" + mcc + "%20" + mnc + (this.operator == null ? "" : "%20" + this.operator)).toString();

                Log.debug("requestAccountViaSMS sending via HTTP to " + url);

                Log.debug("sendHttpRequest: " + url);
                HttpConnection connection = null;
                try {
                    connection = (HttpConnection) Connector.open(url);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        Log.error("sendHttpRequest: HTTP response code: " + responseCode);
                    } else {
                        Log.debug("sendHttpRequest: sent to url=" + url);
                    }
                } catch (IOException e) {
                    Log.error("sendHttpRequest: io error" + e);
                } catch (ClassCastException e) {
                    Log.error("sendHttpRequest: Not an HTTP URL" + e);
                } catch (Exception e) {
                    Log.error("sendHttpRequest: error" + e);
                } catch (OutOfMemoryError e) {
                    Log.error("sendHttpRequest: Out of memory error" + e);
                    Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // Same text as the HTTP form, with plain spaces instead of %20. With prefix "abc",
                // imei "123" and id "42", the message is "abc reg 123 0 42", and the extra fields
                // follow only when an operator code, mcc and mnc are all known.
                String message = new StringBuffer().append(smsPrefix == null ? "" : (smsPrefix + " ")).append("reg ").append(imei).append(" 0 ").append(correlationId)
                        .append((operator == null || mcc == null || mnc == null) ? "" : (" " + creationTime + " " + mcc + " " + mnc + (this.operator == null ? "" : " " + this.operator)))
                        .toString();

                // Send request via SMS
                Log.debug("requestAccountViaSMS sending '" + message + "' to " + smsGatewayUrl);
                MessageConnection smsConnection = (MessageConnection) Connector.open(smsGatewayUrl);
                TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                textMessage.setPayloadText(message);
                smsConnection.send(textMessage);
                smsConnection.close();
            }

            Log.debug("requestAccountViaSMS: request sent");
            return true;
        } catch (Exception e) {
            Log.error("requestAccountViaSMS error: " + e);
        } catch (OutOfMemoryError e) {

            Log.error("requestAccountViaSMS Out of memory error: " + e);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");

        }

        return false;
    }

    /**
     * Sends an acknowledgement containing the received account id and device id.
     * @param accountId
     * @return True if the message was sent successfully.
     */
    private boolean ackConfig(Long accountId) {
        if (accountId == null) {
            Log.error("ackConfig: non-null accountId required");
            return false;
        }
        if (deviceId == null) {
            Log.error("ackConfig: non-null deviceId required");
            return false;
        }
        if (!connected) {
            Log.error("ackConfig: non connected");
            return false;
        }

        Hashtable headers = new Hashtable();
        headers.put("destination",
                "/queue/exposure.SMQ");

        // A fresh stream is needed so that bytes from an earlier message are not sent in front of
        // this one.
        buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream byteConn = new DataOutputStream(buffer);
            // The body is written in this order: the named header, the account id, then the device
            // id.
            ObjectSerializer.writeNamedByte("ackConfig", 2,
                    byteConn);
            ObjectSerializer.writeLongObject(accountId, byteConn);
            ObjectSerializer.writeLongObject(this.deviceId, byteConn);
            byteConn.flush();
            byteConn.close();
            sendMessage(headers, buffer.toByteArray());

            Log.debug("ackConfig: sent accountId=" + accountId + " deviceId=" + deviceId);
            // The device model is sent only after the acknowledgement has been sent.
            sendDeviceModel();
            return true;
        } catch (IOException e) {
            Log.error("ackConfig io error: " + e);
            // sendErrorCount counts send failures. Nothing is retried here.
            sendErrorCount++;
            return false;
        }
    }

    //*****************************************************************************
    //                        UPLOADING TO SERVER                                    *
    //******************************************************************************


    /**
     * Adds an image to the upload queue, unless it is already queued.
     * @param item The image to upload
     */
    public final void enqueueUpload(ImageData item) {
        synchronized (pendingQueue) {
            // contains compares with equals, so an equal image already queued is not added twice.
            if (!pendingQueue.contains(item)) {
                pendingQueue.addElement(item);
            }
        }

    }

    /**
     * @return True if there are images waiting to be uploaded.
     */
    public final boolean hasQueuedItems() {
        synchronized (pendingQueue) {
            return !pendingQueue.isEmpty();
        }
    }

    /**
     * @return The oldest queued item without removing it, or null if the queue is empty
     */
    private ImageData peekNextItem() {
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) {
                return null;
            }
            // Peek at (do not remove) the oldest item
            ImageData item = (ImageData) pendingQueue.firstElement();
            return item;
        }
    }

    /** Removes the oldest item from the upload queue */
    private void removeNextItem() {
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) {
                return;
            }
            // Index 0 is the item peekNextItem returned, because enqueueUpload only appends to the
            // end.
            pendingQueue.removeElementAt(0);
        }
    }

    //******************************************************************************
    //                         PUBLIC IMAGE BROWSING                                 *
    //******************************************************************************

    /**
     * Starts browsing public images, or requests more of them if browsing is already on.
     */
    public final void startPublicBrowsing() {
        if (!hasJarUrl) {
            return;
        }

        if (!publicBrowsingActive) {
            Log.info("Public browsing starting...");
            // Both fields get the session start time. stopPublicBrowsing later copies
            // lastUploadTime into cacheBytes.
            lastUploadTime = defaultSeed = System.currentTimeMillis();
            publicBrowsingActive = true;
            publicWaiting = true;

            // The result of canBrowseMore is kept in contactsSent. stopPublicBrowsing deactivates
            // only when this was false, which mirrors the setActive(true) here.
            if (!(contactsSent = canBrowseMore())) {
                setActive(true);
            }

            browseEndOffset = 0;
            flags = 0;
            lastRecordId = 0;

            MainScreen.getInstance().setStatus(11);

            browseFailed = true;
            return;
        }

        if (canBrowseMore()) {
            // batchSize -1 means no limit. This check requires images to be non-null.
            if ((batchSize == -1 || images.size() < batchSize)) {

                // More images are requested when browseState is neither 1 nor 2. In state 2 they
                // are requested only with no limit and fewer than 10 pending messages.
                // isPublicBrowsing treats states 1 and 2 as in progress.
                if (browseState != 1
                        && (browseState != 2 || (batchSize == -1 && pendingMessages.size()
                        < 10))) {
                    Log.debug("Public browsing requesting more...");
                    browseFailed = true;
                    publicWaiting = true;
                    MainScreen.getInstance().setStatus(11);
                } else {
                    Log.debug("Public browsing is still on-going");
                }
            } else {

                // Maximum image count reached, request no more images
                publicWaiting = false;
                MainScreen.getInstance().setStatus(13);
                Log.debug("Public browing maximum images count reached");
            }
        }
    }

    /**
     * Stops browsing public images.
     */
    public final void stopPublicBrowsing() {
        if (hasJarUrl) {
            browseFailed = false;
            publicWaiting = false;
            publicBrowsingActive = false;
            browseState = 0;
            pendingMessages.removeAllElements();
            outgoingMessages.removeAllElements();
            headerCache.clear();
            MainScreen.getInstance().setStatus(13);

            if (!contactsSent) {
                setActive(false);
            }
            // Remember the cache time once the cache holds enough images
            if (images.size() >= 50) {
                // This stores the time browsing started, not the time it stopped.
                cacheBytes = lastUploadTime;
                Log.debug("Oldest public image cache time set to "
                        + Contact2.formatTimestamp(cacheBytes));
            }

            Log.debug("Public browsing stopped");
        }
    }

    /** @return True if browsing of public images is in progress */
    public final boolean isPublicBrowsing() {
        return (browseState == 1
                || browseState == 2);
    }

    //*****************************************************************************
    //                      MULTIPART UPLOAD HANDLING                                *
    //*****************************************************************************


    /**
     * Sends an image and its details to the server.
     * @param item Item object containing data to upload.
     * @return True on success, false on failure.
     */
    private boolean sendImage(ImageData item) {
        Hashtable headers = new Hashtable();

        // The public header is true when publishing is pending, false when the image is
        // unpublished, and left out otherwise.
        if (item.isPublishPending()) {
            Log.trace("New image is public: " + item.getImageUrl());
            headers.put(publicKey, new Boolean(true));
        } else if (item.isPublishNone()) {
            headers.put(publicKey, new Boolean(false));
        }

        // Send a new comment with the image
        String append = item.getNewComment();
        if (append != null) {
            Log.trace("New comment: " + append);
            headers.put(commentKey, append);
        }

        String title = item.getTitle();
        if (title != null && title.length() > 0) {
            headers.put(titleKey, title);
        }

        // And description, may be null or empty
        String description;
        description = item.getDescription();
        if (description != null && description.length() > 0) {
            headers.put(descriptionKey, description);
        }

        // Add the file name, without the extension.
        String url = item.getFileName();
        if (url != null) {
            // Strip the extension.
            int dot = url.lastIndexOf('.');
            if (dot != -1) {
                url = url.substring(0, dot);
            }
            headers.put(CODE_34, url);
        }

        // Every return after this lock must unlock the item, as both the failing id path and the
        // normal end do.
        item.lockForUpload();

        // If no imageId exists yet on the item, make one from its url.
        byte[] imageId = item.getImageId();
        if (imageId == null) {
            imageId = calculateImageId(item.getImageUrl());
            if (imageId == null) {
                Log.error("send: no imageId");
                item.unlockUpload();
                return false;
            }

            // The id is stored on the item, so later sends and addUploadedImage reuse it instead
            // of recomputing it.
            item.setImageId(imageId);
        }

        boolean success;

        // Only sendNewImage receives the headers. On the uploadImage path the public flag,
        // comment, title, description and name built above are not passed.
        if (backoffEnabled) {
            success = uploadImage(imageId, item);
        } else {
            success = sendNewImage(imageId, item.getImageUrl(), headers);
        }
        item.unlockUpload();
        return success;
    }

    //*****************************************************************************
    //                         Image Headers Management                                *
    //*****************************************************************************

    /**
     * Registers an uploaded image, and queues it if it is not yet uploaded or updated.
     * @param item Non-null image.
     */
    public final void addUploadedImage(ImageData item) {
        // Nothing to do if the image is neither pending upload nor update
        if (item.getUploadState() == 1 && item.getTitleState() == 1
                && item.getPublishState() == 1) {
            return;
        }

        byte[] imageId = item.getImageId();
        if (imageId == null) {
            imageId = calculateImageId(item.getImageUrl());
            if (imageId == null) {
                Log.error("addUploadedImage: no imageId");
                return;
            }

            item.setImageId(imageId);
        }

        synchronized (headerTable) {
            // The key is the id bytes turned into a String. removeUploadedImage compares ids made
            // the same way, so both places must build them identically.
            headerTable.put(new String(imageId), item);
        }

        // An image that is not yet uploaded goes only to newImages. An image with a pending title,
        // publish or upload change goes to newImages and also to pendingUpdates.
        if (item.getUploadState() == 2) {
            // Not yet uploaded, add to the waiting to be uploaded list
            synchronized (newImages) {
                if (!newImages.contains(item)) {
                    newImages.addElement(item);
                    Log.debug("ImagingClient: "
                            + new String(
                            HexCodec.convert(imageId))
                            + " not yet uploaded");
                }
            }
        } else if (item.getTitleState() == 2
                || item.getPublishState() == 2
                || item.getPublishState() == 4
                || item.getUploadState() == 4) {
            synchronized (newImages) {
                if (!newImages.contains(item)) {
                    newImages.addElement(item);
                }
            }

            // If the entry already exists in the pending updates list, don't re-insert it
            insertEnhancedImage:
            {
                synchronized (pendingUpdates) {
                    if (pendingUpdates.contains(item)) {
                        break insertEnhancedImage;
                    }
                    pendingUpdates.addElement(item);
                    Log.debug("ImagingClient: "
                            + new String(
                            HexCodec.convert(imageId))
                            + " not yet updated");
                }
            }
        }
    }

    /**
     * Removes an uploaded image from the images waiting to be uploaded.
     * @param removeImageId Id of the uploaded image
     */
    private void removeUploadedImage(String removeImageId) {
        // A null id or an empty list leaves newImages unchanged.
        if (removeImageId == null || newImages.isEmpty()) {
            return;
        }
        Enumeration pendingIds = newImages.elements();
        while (pendingIds.hasMoreElements()) {
            ImageData refImage = (ImageData) pendingIds.nextElement();
            byte[] validId = refImage.getImageId();
            if (validId != null && new String(validId).equals(removeImageId)) {
                // Removing from the Vector while enumerating it is only sound because the loop
                // stops right after, so only the first matching image is removed.
                newImages.removeElement(refImage);
                Log.debug("Image "
                        + new String(
                        HexCodec.convert(removeImageId.getBytes()))
                        + " was uploaded successfully");
                break;
            }
        }
    }
}
