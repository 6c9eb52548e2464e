/*
 * Runs the device side of an image-sharing service as one long-lived client on the broker
 * connection it inherits from StompClient. It registers an account, keeps the connection up,
 * uploads images and their metadata, browses public images and keeps the account in a record
 * store. The constructor applies the application properties and the stored account. run() then
 * loops, and each pass reconnects if needed and does one upload, browse or retry step. Replies
 * come in through handleMessage, which dispatches on the method name to handlers that update the
 * same queues, maps and image list the loop reads. saveAccount and readAccount share one record
 * layout.
 */
package com.nokia.imageexchange.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import unnamed.HexCodec;
import unnamed.Log;

/**
 * Only one instance is expected: the constructor stores itself in instance, and other classes
 * reach it through getInstance. Two kinds of thread meet here. run() owns the network loop.
 * commandAction, cancelRequest and signalResponse arrive from the user interface and wake run()
 * with notify, either on this object or on screenLoaded. handleMessage runs for each received
 * message and shares the queues and maps below with run().
 */
public final class ImagingClient extends StompClient implements CommandListener
{
	/**
	 * Read once from the application descriptor. It is the first value saveAccount writes and the
	 * value readAccount compares with the stored one. getMajorVersion and getMinorVersion split it
	 * for the version checks in getVersion and swVersion.
	 */
	private static final String appVersion = ImageExchangeLite.getProperty("MIDlet-Version");
	/**
	 * These Byte keys name the entries of the metadata Hashtables sent to and received from the
	 * service. The same values are unboxed into the byte arrays below, which tell the service
	 * which entries a reply should carry.
	 */
	private static final Byte oidKey = new Byte((byte) 1);
	private static final Byte accountIdKey = new Byte((byte) 5);
	private static final Byte publicKey = new Byte((byte) 32);
	private static final Byte fileNameKey = new Byte((byte) 34);
	private static final Byte titleKey = new Byte((byte) 36);
	private static final Byte descriptionKey = new Byte((byte) 37);
	private static final Byte commentsKey = new Byte((byte) 39);
	private static final Byte deletedKey = new Byte((byte) 40);
	private static final Byte ownerKey = new Byte((byte) 41);
	private static final Byte timeStampKey = new Byte((byte) 48);
	private static final Byte sharedToKey = new Byte((byte) 52);
	private static final Byte unshareKey = new Byte((byte) 53);
	private static final Byte sharedWithIdsKey = new Byte((byte) 54);
	private static final Byte unshareWithIdsKey = new Byte((byte) 55);
	private static final Byte inappropriateKey = new Byte((byte) 65);
	private static final Byte commentKey = new Byte((byte) 66);
	private static final Byte followedKey = new Byte((byte) 67);
	private static final Byte senderKey = new Byte((byte) 68);
	private static final Byte clientEventKey = new Byte((byte) 72);
	private static final Byte statusKey = new Byte((byte) 73);
	/**
	 * Key of the upload address inside the metadata table that the REST upload request returns
	 * with HTTP 201.
	 */
	private static final Byte UPLOAD_URL_KEY = new Byte((byte) 101);
	/**
	 * The negative keys hold image bytes in different sizes. The shared and public image handlers
	 * take the first of these present, in a fixed order, and ignore the rest.
	 */
	private static final Byte originalSizeKey = new Byte((byte) -128);
	private static final Byte fullResSizeKey = new Byte((byte) -127);
	private static final Byte qvgaSizeKey = new Byte((byte) -126);
	private static final Byte smallSizeKey = new Byte((byte) -125);
	private static final Byte midSizeKey = new Byte((byte) -124);
	private static final Byte largeSizeKey = new Byte((byte) -123);
	private static final Byte smallSquareSizeKey = new Byte((byte) -122);
	/**
	 * Added by sendNewImage: the time zone offset, in seconds, in force at the image file's
	 * modification date.
	 */
	private static final Byte timeZoneOffsetKey = new Byte((byte) -111);

	 /**
	  * In browseData, records at an index below this value have their cached file's age checked
	  * against oldestCacheTime. The constructor lowers it to 55 on the low-end model.
	  */
	 private int maxPrefetchCount = 105;
	 /**
	  * Sent as the first format list of every browseGet request.
	  */
	 private static final byte[] FIRST_CODES = new byte[] { oidKey };
	 /**
	  * Default response format: the basic entries plus the QVGA image bytes. It becomes
	  * activeCodes unless the constructor picks MODEL2_CODES, which asks for the small size
	  * instead.
	  */
	 private static final byte[] FULL_CODES = new byte[] { oidKey, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, inappropriateKey, qvgaSizeKey };
	 /**
	  * Identical to FULL_CODES except that the image bytes asked for are the small size.
	  */
	 private static final byte[] MODEL2_CODES = new byte[] { oidKey, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, inappropriateKey, smallSizeKey };
	 /**
	  * Metadata without any image size key, so replies to it carry no image bytes. Used to resolve
	  * authors of shared images and to fetch details of public images whose file is already
	  * cached.
	  */
	 private static final byte[] BASIC_CODES = new byte[] { oidKey, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, inappropriateKey };
	 /**
	  * Indexed by the contact status byte in the log line of updateContactMetadata, so only status
	  * values 0 to 4 fit this table.
	  */
	 private static final String[] STATUS_NAMES = new String[] { "", "known", "friend", "friend", "sharing failed?" };
	 /**
	  * Software ids for the descriptor (jad) and archive (jar) files. getVersion and getSw send
	  * them, and swVersion and swInstallation replies are matched against them. The JadSwId and
	  * JarSwId properties replace the defaults.
	  */
	 private static final Integer DEFAULT_JAD_ID = new Integer(32);
	 private static final Integer DEFAULT_JAR_ID = new Integer(40);
	 private Integer jadSwId = DEFAULT_JAD_ID;
	 private Integer jarSwId = DEFAULT_JAR_ID;
	 /**
	  * Set by the constructor; getInstance returns null until an instance has been built.
	  */
	 private static ImagingClient instance = null;
	 /**
	  * Every message builder replaces this with a fresh stream before serializing, so its contents
	  * belong to whichever message was built last.
	  */
	 private ByteArrayOutputStream buffer;
	 /**
	  * Maps image id bytes, turned into a String with the default charset, to the image. Replies
	  * carry those bytes, and each handler rebuilds the same String to find the image, so both
	  * sides must use the same conversion.
	  */
	 private Hashtable imagesById;
	 /**
	  * Public images whose metadata arrived before earlier ids in pendingPublicIds, keyed by oid.
	  * updatePublicImage drains them into the list in order.
	  */
	 private Hashtable earlyPublicImages;
	 /**
	  * FIFO of images with upload or metadata work. run() peeks at the head and removes it only
	  * once the work is sent, so a failed item is retried first. Every access synchronizes on this
	  * Vector.
	  */
	 private Vector pendingQueue;
	 /**
	  * Images whose upload was sent but not yet confirmed by newImageResponse or a metadata reply.
	  * processQueues retries them after the retry interval.
	  */
	 private Vector newImages;
	 /**
	  * Images whose metadata changes were sent but not yet confirmed. processQueues resends the
	  * head entry and rotates it to the end, and removeReupdatedImage drops confirmed ones.
	  */
	 private Vector pendingUpdates;
	 /**
	  * Image ids, as byte arrays, listed in the last newImagesList request.
	  * handleNewImagesResponse treats listed images that the service did not ask for again as
	  * uploaded.
	  */
	 private Vector listedImageIds;
	 /**
	  * The public browsing list passed in by the caller. Public image handlers append to it, and
	  * its size is checked against batchSize.
	  */
	 private Vector images;
	 private String destination = null;
	 /**
	  * Topic of account events, rebuilt whenever the account id changes; syncWithServer subscribes
	  * to it.
	  */
	 private String topic = null;
	 /**
	  * Passed as the third argument of connect. readAccount and readAccountConfig set it together
	  * with accountName.
	  */
	 private String accountKey = null;
	 /**
	  * Subscription id used by syncWithServer, rebuilt as DEV followed by the device id.
	  */
	 private String deviceKey = "DEV100";
	 /**
	  * RecordStore name for the account record; the AccountDb property overrides it.
	  */
	 private String recordStoreName = "Account";	//recordstore name
	 private String shareImagesDir;
	 private String publicImagesDir;
	 /**
	  * Directory where swInstallation writes the downloaded descriptor and archive. It stays null
	  * when no share directory was given, and swInstallation then refuses to install.
	  */
	 private String installBase = null;
	 /**
	  * Broker login name, built as the account id, a dot and the device id. With password it is
	  * used for every connect, REST call and upload.
	  */
	 private String accountName;
	 private String password;
	 private String screenName = null;
	 private String imei = null;
	 private String mcc = null;
	 private String mnc = null;
	 private String operator = null;
	 /**
	  * Set fresh for each account request. It filters the subscription, goes into the SMS text and
	  * is part of the key in decryptBytes and decryptString, so it must not change until the
	  * account config has been read.
	  */
	 private String correlationId = null;
	 private String phoneNumber;
	 /**
	  * Default service address. The constructor rebuilds the URLs below from the WebUrl property
	  * when that property is set.
	  */
	 private String webUrl = "http://service.example/";
	 private String webUsername = null;
	 private String webPassword = null;
	 /**
	  * Default SMS gateway. The SmsUrl property and each successful gateway lookup in
	  * requestAccountViaSMS replace it.
	  */
	 private String smsGatewayUrl = "sms://+10000000000";
	 /**
	  * Lookup URL used when no operator code is known. The prefix below gets the operator code
	  * appended.
	  */
	 private String defaultGatewayLookupUrl = "http://service.example/api/rest/1.0/settings/registrationnumber/global";
	 private String gatewayLookupUrlPrefix = "http://service.example/rest/m/settings/registrationnumber/";
	 private String softwareUrl = "http://service.example/";
	 private String usersApiUrl = "http://service.example/api/rest/1.0/users/";
	 /**
	  * REST base, always built by the constructor from webUrl with rest/m/ appended and http
	  * switched to https.
	  */
	 private String baseUrl = null;
	 /**
	  * Upload broker address. The UploadUrl property or a broker query reply replaces it.
	  */
	 private String uploadUrl = "ssl://amq.service.example:61614";
	 /**
	  * Broker query URLs tried in index order by resolveConnectionUrls. Slot 0 stays null until an
	  * account id is known and addAccountBrokerQuery fills it.
	  */
	 private String[] connectionQueryUrls;
	 /**
	  * Left package-visible, unlike the other fields. Null until readAccount or readAccountConfig
	  * sets it; saveAccount writes -1 for null.
	  */
	 Long accountId = null;
	 /**
	  * Starts as 100 in the constructor and is replaced by the stored or received device id.
	  */
	 private Long deviceId = null;
	 /**
	  * Tag for browseGet requests; browseData accepts only a reply with the same value.
	  * startPublicBrowsing resets it to the current time for each session.
	  */
	 private long browseRequestId;
	 /**
	  * Published through getCacheCutoffTime. oldestCacheTime collects the oldest cached file time
	  * seen during a session, and stopPublicBrowsing copies it here once the list holds at least
	  * 50 images.
	  */
	 private long cacheCutoffTime;
	 private long oldestCacheTime;
	 /**
	  * Commands shown on the alerts; commandAction tells them apart by identity.
	  */
	 private final Command startCommand;
	 private final Command backCommand;
	 private final Command updateCommand;
	 private final Command okCommand;
	 private final Command laterCommand;
	 private final Command cancelCommand;
	 /**
	  * True once an account is acknowledged or read as registered. run() connects only when it is
	  * set or requestNewAccount succeeds.
	  */
	 private boolean registered;
	 /**
	  * Set by readAccountConfig while messages are handled; requestNewAccount polls it while
	  * waiting for the reply to the SMS.
	  */
	 private boolean accountReady;
	 /**
	  * Pause between loop passes. It starts at 250 ms, doubles after each pass without a
	  * connection up to 120000 ms, and returns to 250 ms whenever a connection is made or
	  * ensureConnected asks for it.
	  */
	 private long shortDelayMillis;
	 /**
	  * Gate for retrying new images in processQueues: they are retried only when more than
	  * pollIntervalMillis has passed since this time.
	  */
	 private long lastPollTime;
	 /**
	  * Retry interval for unconfirmed uploads and updates. Upload activity lowers it to 120000 ms
	  * and each successful retry adds 60000 up to 300000, so it stays between those two values.
	  */
	 private long pollIntervalMillis;
	 /**
	  * Time the last newImagesList was sent; the list goes out at most once per 300000 ms after
	  * it.
	  */
	 private long lastRetryTime;
	 /**
	  * Idle time of the upload connection, counted in loop delays by run() and reset whenever
	  * connectUploadClient is called.
	  */
	 private long uploadIdleMillis;
	 /**
	  * Time of the last author update while authors are being resolved; 0 means none. run() leaves
	  * author-only mode 20000 ms after it.
	  */
	 private long lastAuthorUpdateTime;
	 /**
	  * One digest object shared by calculateImageId and the two decrypt methods, so none of these
	  * may run at the same time as another.
	  */
	 private Md5Digest hasher;
	 /**
	  * Read buffer for calculateImageId; its size only limits how much is hashed per update call.
	  */
	 private byte[] readBuffer;
	 /**
	  * Response format for uncached public images: FULL_CODES unless the constructor chooses
	  * MODEL2_CODES.
	  */
	 private byte[] activeCodes;
	 /**
	  * Both the flag and the lock object that run() waits on until signalResponse reports the
	  * screen loaded.
	  */
	 private Boolean screenLoaded;
	 /**
	  * True unless readAccount fails; when false, run() starts by showing the start alert.
	  */
	 private boolean accountRead;
	 /**
	  * Set once contacts have been loaded, by run(), the constructor or the first call of sleep.
	  */
	 private boolean initialized;
	 /**
	  * Set after the first successful contact upload, so no further uploads are sent;
	  * UploadContacts=False sets it from the start.
	  */
	 private boolean uploadContactsDisabled;
	 private boolean hasShareImagesDir;
	 private boolean hasPublicImagesDir;
	 private boolean jadInstalled;
	 private boolean jarInstalled;
	 /**
	  * Whether String credentials in the account config are decrypted; byte array values are
	  * always decrypted.
	  */
	 private boolean encryptedRegistration;
	 /**
	  * Set by the cancel command or cancelRequest(true); stops run() from showing the account
	  * screen again.
	  */
	 private boolean skipAccountScreen;
	 /**
	  * The client event is sent once per process, on the first connect whose send succeeds.
	  */
	 private boolean clientEventSent;
	 /**
	  * IntranetTestServer=True: the account request goes over HTTP to the service instead of as an
	  * SMS.
	  */
	 private boolean httpMode;
	 /**
	  * Whether the upload client is connected; set by connectUploadClient and cleared by
	  * disconnectUploadClient.
	  */
	 private boolean uploadConnected;
	 /**
	  * With this set, the update command on the model checked in commandAction asks the service
	  * for the files through requestSw instead of opening the download page.
	  */
	 private boolean s60SwUpdate;  // S60 software update
	 /**
	  * Set by readAccount for records older than 0.20.1; the constructor then loads contacts at
	  * once.
	  */
	 private boolean oldAccountVersion;
	 /**
	  * RestImageUpload=True: new images go through the REST upload, and processQueues retries each
	  * image on its own instead of sending an id list.
	  */
	 private boolean backoffEnabled;
	 /**
	  * Either this client, when both addresses match, or a separate client made by
	  * connectUploadClient.
	  */
	 private StompClient uploadClient;
	 /**
	  * Spans a browsing session. browseFailed asks run() to send a browseGet on its next pass, and
	  * publicWaiting drives the loading icon while images are expected.
	  */
	 private boolean publicBrowsingActive;
	 private boolean browseFailed;
	 private boolean publicWaiting;
	 /**
	  * 0 idle, 1 browseGet sent, 2 object details requested, 3 finished or stopped, as set by
	  * run(), browseData and updatePublicImage.
	  */
	 private int browseState;
	 /**
	  * Offset just past the last record received; 0 means the next browseGet asks for the first
	  * page.
	  */
	 private int browseEndOffset;
	 /**
	  * Total record count from the last browse reply; hasMorePublicImages compares browseEndOffset
	  * with it.
	  */
	 private int browseTotal;
	 /**
	  * Cap on the public image list: -1 means none, and the constructor sets 50 or 100 on the two
	  * models it checks.
	  */
	 private int batchSize;
	 /**
	  * Records asked for per browseGet, at most 25; maxPageSize is sent alongside it.
	  */
	 private int pageSize;
	 private int maxPageSize;
	 /**
	  * Rows per list page, read from ImageList in run() and sent with the first browse page.
	  */
	 private int listRowsPerPage;
	 /**
	  * Frame index of the loading icon, cycled 0 to 3 by run().
	  */
	 private int loadingIconFrame;
	 /**
	  * Reference point sent with each browseGet: the offset and oid of the last record of the
	  * previous reply.
	  */
	 private int lastRecordOffset;
	 private long lastRecordId;
	 /**
	  * Online state when browsing started, so stopPublicBrowsing turns the client offline only if
	  * startPublicBrowsing turned it on.
	  */
	 private boolean onlineBeforeBrowsing;
	 /**
	  * False while the start alert pushed by run() is on screen. The next screen then replaces the
	  * alert with setCurrent instead of being pushed on top of it.
	  */
	 private boolean noStartAlert;
	 /**
	  * When set, the screen name is fetched from the service after the next connect.
	  */
	 private boolean screenNameFetchPending;
	 /**
	  * When set, the username form is shown after the next connect unless a screen name fetch is
	  * sent instead.
	  */
	 private boolean usernameFormPending;
	 /**
	  * While set, saveAccount only records pendingFlush, and enableWrites saves once later.
	  */
	 private boolean suspended;
	 /**
	  * Set while author resolution ids are waiting to be sent by syncWithServer.
	  */
	 private boolean resolveRequestPending;
	 private boolean pendingFlush;
	 /**
	  * Makes run() sleep 60 seconds once after an upload fails.
	  */
	 private boolean uploadFailed;
	 /**
	  * Keeps the order of ids from the last browse reply, so images reach the list in that order.
	  */
	 private Vector pendingPublicIds;
	 /**
	  * The set of public ids whose metadata will be accepted; each id is removed when its metadata
	  * arrives.
	  */
	 private Vector requestedPublicIds;
	 /**
	  * Shared images whose author still needs an account id; null when there are none.
	  */
	 private Vector unresolvedImageIds;
	 /**
	  * Registration progress: 1 start alert, 2 terms shown, 3 cancelled, 4 to 10 steps of
	  * requestNewAccount, 20 done. sendRegistrationStatus reports it and resets it to 0.
	  */
	 private int accountState;
	 /**
	  * Highest state already reported as a failure; only a failure at a later state is reported
	  * again.
	  */
	 private int lastAccountState;
	 /**
	  * Number of account requests made, reported in failure statuses.
	  */
	 private int accountRequestCount;
	 /**
	  * The main screen, used by handlers to refresh images and also set as the state listener.
	  */
	 private MainScreen mainScreen;
	 /**
	  * Cached Class for writing a typed empty Hashtable, filled on first use.
	  */
	 private static Class hashtableClass;

	/**
	 * shareImagesDir and publicImagesDir may be null; each null leaves hasShareImagesDir or hasPublicImagesDir false.
	 */
	public ImagingClient(String shareImagesDir, Vector queue, String publicImagesDir, Vector images)
	{
		// Every field gets its starting value here, several of them repeating the declaration,
		// before the collections are created and the application properties are applied on top.
		this.buffer = null;
		this.imagesById = null;
		this.earlyPublicImages = null;
		this.pendingQueue = null;
		this.newImages = null;
		this.pendingUpdates = null;
		this.listedImageIds = null;
		this.images = null;
		// Placeholder request id; startPublicBrowsing replaces it before any browseGet is sent.
		this.browseRequestId = 1234567L;
		this.cacheCutoffTime = 0L;
		this.oldestCacheTime = 0L;
		this.startCommand = new Command(Strings.get(Strings.START), Command.ITEM, 1);
		this.backCommand = new Command(Strings.get(Strings.BACK), Command.BACK, 2);
		this.updateCommand = new Command(Strings.get(Strings.UPDATE), Command.ITEM, 1);
		this.okCommand = new Command(Strings.get(Strings.OK_LABEL), Command.ITEM, 1);
		this.laterCommand = new Command(Strings.get(Strings.LATER), Command.ITEM, 2);
		this.cancelCommand = new Command(Strings.get(Strings.CANCEL), Command.ITEM, 1);
		this.registered = false;
		this.accountReady = false;
		// The loop pause starts at 250 ms and the retry interval at 300000 ms, that is 5 minutes.
		this.shortDelayMillis = 250L;
		this.lastPollTime = 0L;
		this.pollIntervalMillis = 300000L;  //5min
		this.lastRetryTime = 0L;
		this.uploadIdleMillis = 0L;
		this.lastAuthorUpdateTime = 0L;
		this.hasher = new Md5Digest();
		this.readBuffer = new byte[1000];
		this.activeCodes = FULL_CODES;
		this.screenLoaded = Boolean.FALSE;
		// Stays true if Registered=True makes the constructor skip readAccount.
		this.accountRead = true;
		this.initialized = false;
		this.uploadContactsDisabled = false;
		this.hasShareImagesDir = false;
		this.hasPublicImagesDir = false;
		this.jadInstalled = false;
		this.jarInstalled = false;
		// Decryption of String credentials stays on unless EncryptedRegistration=False.
		this.encryptedRegistration = true;
		this.skipAccountScreen = false;
		this.clientEventSent = false;
		this.httpMode = false;
		this.s60SwUpdate = false;  // S60 software update
		this.oldAccountVersion = false;
		this.backoffEnabled = false;
		this.uploadClient = null;
		this.suspended = false;
		this.resolveRequestPending = false;
		this.publicBrowsingActive = false;
		this.browseFailed = false;
		this.publicWaiting = false;
		this.browseState = 0;
		this.browseEndOffset = 0;
		// No cap on public images unless the model check below sets one.
		this.batchSize = -1;
		this.pageSize = 25;
		this.maxPageSize = pageSize;
		this.listRowsPerPage = 1;
		this.lastRecordOffset = 0;
		this.lastRecordId = 0;
		this.initialized = false;
		this.onlineBeforeBrowsing = false;
		// No start alert is on screen yet.
		this.noStartAlert = true;
		this.screenNameFetchPending = false;
		this.usernameFormPending = false;
		this.pendingFlush = false;
		this.uploadFailed = false;
		// The public id lists exist from the start; unresolvedImageIds stays null until run() asks
		// ContactManager.
		this.pendingPublicIds = new Vector();
		this.requestedPublicIds = new Vector();
		this.unresolvedImageIds = null;
		this.uploadClient = null;
		// 0 means no registration step is in progress, and -1 lets the first failure state always
		// be reported.
		this.accountState = 0;
		this.lastAccountState = -1;
		this.accountRequestCount = 0;
		// instance is published here, so code called later in this constructor that reaches
		// getInstance finds this object.
		instance = this;
		buffer = new ByteArrayOutputStream();
		imagesById = new Hashtable();
		earlyPublicImages = new Hashtable();
		pendingQueue = new Vector();
		newImages = new Vector();
		pendingUpdates = new Vector();
		listedImageIds = new Vector();
		// Each directory flag records whether the caller gave that directory; the share and public
		// handlers check the flags before storing anything.
		this.shareImagesDir = shareImagesDir;
		if (shareImagesDir != null)
			this.hasShareImagesDir = true;
		this.publicImagesDir = publicImagesDir;
		if (publicImagesDir != null)
			this.hasPublicImagesDir = true;
		this.images = images;
		{
			int lastSlash;
			if (shareImagesDir != null) {
				// installation directory is the parent of shareImagesDir, or shareImagesDir itself
				if ((lastSlash = shareImagesDir.lastIndexOf('/', shareImagesDir.length() - 2)) != -1) {
					installBase = shareImagesDir.substring(0, lastSlash + 1);
				} else {
					// With no earlier slash, the share directory itself is used.
					installBase = shareImagesDir;
				}
			Log.debug("swInstallationDir = " + installBase);
			}
		}
		// Placeholder device id and phone number; readAccount or the account config replace them.
		deviceId = new Long(100L);
		phoneNumber = "12345678";
		String str;
		// URL pieces used only when WebUrl is set; each has a property that overrides its default.
		String webPathExt = "";
		String globalSmsExt = "api/rest/1.0/settings/registrationnumber/global";
		String smsExt = "rest/m/settings/registrationnumber/";
		str = ImageExchangeLite.getProperty("UploadUrl");
		if (str != null) {
			uploadUrl = str;
			Log.debug("Upload url= " + str);
		}
		// The frame handler is created here but started only in run(); the main screen becomes the
		// state listener.
		frameHandler = new ImageReceiver(this);
		stateListener = mainScreen = MainScreen.getInstance();
		{
			String webUrlExtValue = ImageExchangeLite.getProperty("WebUrlExt");
			if(webUrlExtValue != null) {
				// A WebUrlExt of a single slash means no extra path.
				if(webUrlExtValue.equals("/")) {
					webPathExt = "";
				}  else {
					webPathExt = webUrlExtValue;
				}
			}
		}
		{
			String globalSmsExtValue = ImageExchangeLite.getProperty("WebSmsUrlGlobalExt");
			if(globalSmsExtValue != null) {
				globalSmsExt = globalSmsExtValue;
			}
		}
		{
			String smsExtValue = ImageExchangeLite.getProperty("WebSmsUrlExt");
			if(smsExtValue != null) {
				smsExt = smsExtValue;
			}
		}
		{
			String webUrlValue = ImageExchangeLite.getProperty("WebUrl");
			if (webUrlValue != null) {
				webUrl = webUrlValue+webPathExt;
				defaultGatewayLookupUrl = webUrl+globalSmsExt;
				gatewayLookupUrlPrefix = webUrl+smsExt;
				usersApiUrl = webUrl+"api/rest/1.0/users/";
			}
		}
		if (webUrl.startsWith("http://")) {
			baseUrl = "https://"+webUrl.substring(7)+"rest/m/";
		} else {
			baseUrl = webUrl+"rest/m/";
		}
		// WebLogUrl replaces the users API URL even when WebUrl built it.
		str = ImageExchangeLite.getProperty("WebLogUrl");
		if (str != null) {
			usersApiUrl = str;
		}
		Log.debug("web url = "+webUrl);
		Log.debug("web sms url = "+gatewayLookupUrlPrefix);
		Log.debug("web sms global url = "+defaultGatewayLookupUrl);
		Log.debug("web log url = "+usersApiUrl);
		// Slot 0 is for the account-specific broker query and stays null until an account id is
		// known; slots 1 and 2 are generic queries under webUrl.
		connectionQueryUrls = new String[3];
		connectionQueryUrls[0] = null;
		connectionQueryUrls[1] = webUrl+"rest/m/settings/broker";
		connectionQueryUrls[2] = webUrl+"api/rest/1.0/settings/brokerlocation";
		Log.debug("web connection query url = "+connectionQueryUrls[1]+", "+connectionQueryUrls[2]);
		str = ImageExchangeLite.getProperty("SmsUrl");
		if (str != null) {
			smsGatewayUrl = str;
		}
		str = ImageExchangeLite.getProperty("WebDownloadUrl");
		if (str != null) {
			softwareUrl = str;
		}
		Log.debug("web download url = "+softwareUrl);
		// Only the value True, ignoring case, turns on each of these flags.
		str = ImageExchangeLite.getProperty("UseS60SwUpdate");
		if (str != null && str.equalsIgnoreCase("True")) {
			s60SwUpdate = true;
		}
		str = ImageExchangeLite.getProperty("AccountDb");
		if (str != null) {
			recordStoreName = str;
		}
		str = ImageExchangeLite.getProperty("RegistrationKeyword");
		{
			// Online=True turns the client on before the account is read; readAccount then applies
			// the stored online state over it.
			String onlineValue = ImageExchangeLite.getProperty("Online");
			if (onlineValue != null && onlineValue.equalsIgnoreCase("True"))
				setOnline(true);
		}
		{
			// Backup=Begin or Restore runs the main screen's backup or restore during
			// construction.
			String str8 = ImageExchangeLite.getProperty("Backup");
			if (str8 != null) {
				if (str8.equalsIgnoreCase("Begin")) {
					MainScreen.getInstance().createBackup();
				} else if (str8.equalsIgnoreCase("Restore")) {
					MainScreen.getInstance().restoreBackup();
				}
			}
		}
		{
			str = ImageExchangeLite.getProperty("RestImageUpload");
			if (str != null && str.equalsIgnoreCase("True")) {
				this.backoffEnabled = true;
			}
		}
		// Registered=True marks the account registered without reading the record store.
		str = ImageExchangeLite.getProperty("Registered");
		if (str != null && str.equalsIgnoreCase("True")) {
			registered = true;
		} else {
			// accountRead takes readAccount's result only when Registered is not forced; when it is
			// forced, the account is not read here.
			this.accountRead = readAccount();
		}
		MainScreen.getInstance().updateTopBar(registered);
		// The account broker query is added only for a real stored id; -1 is what saveAccount
		// writes when there is none.
		if (accountId != null && accountId.longValue() != -1)
			addAccountBrokerQuery();
		str = ImageExchangeLite.getProperty("EncryptedRegistration");
		// Only an explicit "False" clears encryptedRegistration (decrypt String credentials), which otherwise stays true.
		if (str != null && str.equalsIgnoreCase("False")) {
			encryptedRegistration = false;
			Log.trace("EncryptedRegistration FALSE");
		}
		{
			// A non-numeric JadSwId is logged and the default kept; JarSwId below is handled the
			// same way.
			String value = ImageExchangeLite.getProperty("JadSwId");
			if (value != null) {
				try	{
					jadSwId = new Integer(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					Log.error("JadSwId has illegal value: = "+value);
				}
				Log.debug("Jad software id="+jadSwId);
			}
		}
		{
			String value = ImageExchangeLite.getProperty("JarSwId");
			if (value != null) {
				try {
					jarSwId = new Integer(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					Log.error("JarSwId has illegal value: = "+value);
				}
			Log.debug("Jar software id="+jarSwId);
			}
		}
		// IntranetTestServer=True sends the account request over HTTP.
		str = ImageExchangeLite.getProperty("IntranetTestServer");
		if (str != null && str.equalsIgnoreCase("True")) {
			httpMode = true;
			Log.debug("IntranetTestServer TRUE");
		}
		str = ImageExchangeLite.getProperty("UploadContacts");
		if (str != null && str.equalsIgnoreCase("False")) {
			uploadContactsDisabled = true;
			Log.debug("UploadContacts FALSE");
		}
		{
			// The low-end model caps browsing at 50 images, checks cache age for 55 and asks for
			// small images; the high-end model caps browsing at 100.
			if (ImageExchangeLite.getModel() == ImageExchangeLite.Nokia_S40_low) {
				batchSize = 50;
				maxPrefetchCount = 55;
				this.activeCodes = MODEL2_CODES;
			}
			if (ImageExchangeLite.getModel() == ImageExchangeLite.Nokia_S40_high) {
				batchSize = 100;
			}
		}
		// Looked up once here, then sent in account requests and registration status and used as
		// part of the decryption key.
		imei = getImei();
		Log.debug("IMEI = "+imei);
		// MCC and MNC properties take precedence over the values getOperatorCode reads from the
		// platform.
		str = ImageExchangeLite.getProperty("MCC");
		if (str != null) {
			mcc = str;
			Log.debug("MCC = "+mcc);
		}
		str = ImageExchangeLite.getProperty("MNC");
		if (str != null) {
			mnc = str;
			Log.debug("MNC = "+mnc);
		}
		str = ImageExchangeLite.getProperty("Operator");
		if (str != null) {
			operator = str;
			Log.debug("Operator = "+operator);
		}
		// Built from the id known now; before any account, string concatenation writes null.
		// readAccountConfig rebuilds topic and deviceKey when an account arrives.
		topic = "/topic/exposure.SAT." + accountId;
		if (deviceId != null)
			deviceKey = "DEV" + deviceId;
		// Topic subscribed while waiting for a new account.
		destination = "/topic/exposure.RST";
		setPriority(5);
		if (Log.isDebugEnabled()) {
			Calendar calendar = Calendar.getInstance();
			// The time of day becomes milliseconds, so 15:30 passes 55800000. This runs only when
			// debug logging is on.
			Log.debug("Time zone offset = "+getTimeZoneOffset(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY)*3600000+calendar.get(Calendar.MINUTE)*60000));
		}
		// Records older than 0.20.1 get their contacts loaded here. Saves are held during the load
		// so the account is written once, when enableWrites runs.
		if (this.oldAccountVersion) {
			disableWrites();
			ContactManager.getInstance().loadContacts();
			enableWrites();
			this.initialized = true;
		}
	}

	public static ImagingClient getInstance()
	{
		// Null before the constructor has run.
		return instance;
	}

	/**
	 * Base class run method
	 */
	public final void run() {
		// Setup runs once and then the loop runs until interrupted. An error during setup ends the
		// thread; errors inside the loop are counted and the loop goes on.
		try {
			Log.debug("ImagingClient starting...");
			
			// offer account selection wizard.
			if (!accountRead) {
				// Shown when the stored account could not be read. The thread blocks until
				// commandAction notifies it; Start turns the client online, Back offline. With
				// noStartAlert false the next screen replaces this alert.
				MessageForm alert = new MessageForm(Strings.getString(Strings.ALERT_TITLE),
				Strings.getString(Strings.ALERT_TEXT),
				startCommand, backCommand, this);
				accountState = 1;
				noStartAlert = false;
				ImageExchangeLite.push(alert);
				waitForSignal();
			}
			// Frame handling starts only after the start alert, if any, has been answered.
			frameHandler.start();
			
			// Online but unregistered: after a one-second pause the terms screen is shown and the
			// thread waits for the user. Otherwise a start alert still on screen is popped.
			if (isOnline() && !registered && !skipAccountScreen) {
				ExchangeUser.sleepSeconds(1);
				showAccountScreen();
				waitForSignal();
			} else if (!noStartAlert) {
				ImageExchangeLite.pop();
				noStartAlert = true;
			}
			
			// The order matters: requestNewAccount runs only when not registered, and it connects
			// by itself, so connectToServer runs only if no connection remains.
			if (isOnline() && (registered || requestNewAccount()) && !connected) {
				connectToServer();
			}
				
			// build contact list.
			if (!initialized) {
				// Contacts load once with saves held, so the account is written a single time
				// afterwards.
				disableWrites();
				ContactManager.getInstance().loadContacts();
				enableWrites();
				initialized = true;
			}
			
			// Waits until signalResponse reports the screen loaded; if that already happened the
			// flag is TRUE and no wait occurs.
			synchronized(screenLoaded) {
				try {
					if (!screenLoaded) {
						Log.debug("ImagingClient waiting...");
						screenLoaded.wait();
					}
				} catch (InterruptedException ex) {
					Log.debug("ImagingClient interrupted");
				}
				Log.debug("ImagingClient continuing...");
			}

			// Non-null means some shared images need their author resolved; syncWithServer then
			// sends one getObjects request for them.
			unresolvedImageIds = ContactManager.getInstance().resolveImages();
			if (unresolvedImageIds != null) {
				resolveRequestPending = true;
			}
			
			if (isOnline() && connected) {
				syncWithServer();
				// screenNameFetchPending stays set until the remote screen name is fetched, so the fetch is
				// retried after the next reconnect.
				if (screenNameFetchPending) {
					if (fetchRemoteScreenName()) {
						screenNameFetchPending = false;
					}
				}
				// Asks the service for a newer version; a swVersion reply may offer it to the
				// user.
				sendVersion();
			}
			
			// metadata request specific data
			listRowsPerPage = ImageList.getInstance().getRowsPerPage();
			
			/////////////////////////////
			//
			// network activity loop
			//
			/////////////////////////////
			
			while (!interrupted) {
				try {
					// check if network is online
					if (!isOnline()) {
						// Going offline drops both connections, then the thread blocks until the
						// client is online again.
						Log.debug("ImagingClient going offline...");
						if (connected) {
							disconnect();
							disconnectUploadClient();
						}
						waitForOnline();
					}
					
					// The terms screen is shown again on each pass while unregistered and not
					// cancelled.
					if (isOnline() && !registered && !skipAccountScreen) {
						showAccountScreen();
						waitForSignal();
					}
					
					if (isOnline() && (registered || requestNewAccount())) {
					
						// connect if not connected
						if (!connected) {
							// Error counters are cleared before each new connection so old errors
							// do not trigger an immediate disconnect.
							readErrorCount = 0;
							sendErrorCount = 0;
							clearMaxReadErrors();
							connectToServer();
							if (connected) {
								syncWithServer();
								// After a reconnect the pending screen name fetch is sent; if it
								// is not pending or fails, a pending username form is shown
								// instead. The form flag is cleared either way.
								if (screenNameFetchPending && fetchRemoteScreenName()) {
									screenNameFetchPending = false;
								} else if (usernameFormPending){
									UsernameForm nameForm = new UsernameForm(null);
									ImageExchangeLite.push(nameForm);
								}
								usernameFormPending = false;
								// A reconnect during browsing makes the next pass send a fresh
								// browseGet.
								if (publicBrowsingActive) {
									browseFailed = true;
								}
							}
						}
						if (connected) {
							Thread.yield();
							
							// More than 15 read errors, or the maxReadErrorsReached flag, sends
							// control to the disconnect branch below; more than 15 send errors
							// disconnects here. Either way the counters reset and a later pass
							// reconnects.
							if (!maxReadErrorsReached && this.readErrorCount <= 15) {
								if (this.sendErrorCount > 15) {
									Log.debug("ImagingClient max send error count reached. Disconnecting...");
									disconnect();
									disconnectUploadClient();
									Thread.yield();
									ExchangeUser.sleepSeconds(1);
									readErrorCount = 0;
									sendErrorCount = 0;
									clearMaxReadErrors();
								} else if (browseFailed) {
									browseState = 1;
									// With a cap, the page is sized to what the cap still allows
									// plus 5, at most 25. Example: batchSize 50 with 40 images
									// gives 15; with 10 images it gives 45, cut to 25.
									if (batchSize != -1) {
										pageSize = batchSize - images.size() + 5;
										if (pageSize > 25) {
											pageSize = 25;
										}
										maxPageSize = pageSize < 25 ? pageSize : 25;
									}
									
									// browseGet request
									String deviceIdText = deviceId.toString();
									// Only the first page, at offset 0, asks for prefetched image
									// data: it sends the list row count and activeCodes, while
									// later pages send 0 and a typed null array.
									int rowsPerPage = browseEndOffset == 0 ? listRowsPerPage : 0;
									byte[] filterCodes = browseEndOffset == 0 ? activeCodes : null;
									Log.debug("browseGet: requestId=" + browseRequestId
											+ " offset=" + browseEndOffset + " size=" + pageSize
											+ " refOffset=" + lastRecordOffset + " refId=" + lastRecordId);
									if (FIRST_CODES != null && FIRST_CODES.length != 0) {
										Hashtable headers = new Hashtable();
										headers.put("destination", "/queue/exposure.SMQ");
										buffer = new ByteArrayOutputStream();
										try {
											DataOutputStream stream = new DataOutputStream(buffer);
											// The 11 is the count of values written after the
											// name, as handleMessage reads a count after each
											// method name. The query id 16 is the value 0x10 that
											// browseData checks.
											ObjectSerializer.writeNamedByte("browseGet", 11, stream);
											ObjectSerializer.writeStringObject(deviceIdText, stream);
											ObjectSerializer.writeByteObject(new Byte((byte)16), stream);
											ObjectSerializer.writeLongObject(new Long(browseRequestId), stream);
											ObjectSerializer.writeIntegerObject(new Integer(browseEndOffset), stream);
											ObjectSerializer.writeIntegerObject(new Integer(pageSize), stream);
											ObjectSerializer.writeIntegerObject(new Integer(lastRecordOffset), stream);
											ObjectSerializer.writeLongObject(new Long(lastRecordId), stream);
											ObjectSerializer.writeIntegerObject(new Integer(maxPageSize), stream);
											ObjectSerializer.writeByteArray(FIRST_CODES, stream);
											ObjectSerializer.writeIntegerObject(new Integer(rowsPerPage), stream);
											if (filterCodes != null && filterCodes.length > 0) {
												ObjectSerializer.writeByteArray(filterCodes, stream);
											} else {
												ObjectSerializer.writeClassType(byte[].class, stream);
											}
											stream.flush();
											stream.close();
											// Each failure path counts a send error; more than 15
											// make the loop disconnect.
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
									// Cleared whether or not the send worked; a later
									// startPublicBrowsing call or a reconnect sets it again.
									browseFailed = false;
									loadingIconFrame = 0;
								// check for the new pictures in the processing queue
								} else {
									boolean uploadProcessed = false;
									// The head stays in the queue until its work is sent, so a
									// failed item is tried again first.
									ImageData imageData = peekNextItem();
									if (imageData != null) {
										Log.debug("New or update image sending: " + imageData.getImageUrl());
										
										// New file: sendImage uploads it with its metadata. On
										// success it is indexed by id, dequeued and moved to
										// newImages to await confirmation, and to pendingUpdates
										// as well if it still has changes.
										if (imageData.isUploadPending()) {
											boolean ok = sendImage(imageData);
											byte[] imageId = imageData.getImageId();
											if (ok) {
												imagesById.put(new String(imageId), imageData);
												removeNextItem();
												// serverId holds the time of the last send attempt;
												// processQueues compares it with the retry interval.
												imageData.setServerId(new java.util.Date().getTime());
												newImages.addElement(imageData);
												
												if (imageData.hasPendingChanges()) {
													pendingUpdates.addElement(imageData);
												}
												
												uploadProcessed = true;
												Log.debug("New image " + new String(HexCodec.encode(imageId)) + " sent");
											} else {
												// The image stays at the head and the loop sleeps 60
												// seconds before trying again.
												uploadFailed = true;
												Log.debug("New image " + new String(HexCodec.encode(imageId)) + " not sent");
											}
										
											// With REST upload on, an upload attempt shortens the
											// retry interval to 2 minutes so confirmations are
											// checked sooner.
											if (backoffEnabled) {
												// speed-up upload
												if (pollIntervalMillis > 2L * 60 * 1000L) {
													pollIntervalMillis = 2L * 60 * 1000L;  // 2 minutes
												}
											}
										} else if (imageData.hasPendingChanges()) {
											
											// Metadata-only work for an image already sent: only
											// the fields still pending go into the table.
											Hashtable additional = new Hashtable();
											
											if (imageData.isPublishPending()) {
										        Log.trace("New image is public: " + imageData.getImageUrl());
										        
										        // send public state
										        additional.put(publicKey, new Boolean(true));
											}
											else if (imageData.isUnpublishPending()) {
												additional.put(publicKey, new Boolean(false));									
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
			                                        additional.put(titleKey, title);
												}
												
												String subtitle = imageData.getDescription();
												if (subtitle != null) {
			                                        additional.put(descriptionKey, subtitle);
												}
											}
											
											// A pending share update is sent as inappropriateKey
											// set to true, the same as processQueues does.
											if (imageData.isShareUpdatePending()) {
												additional.put(inappropriateKey, new Boolean(true));
											}
											
											if (imageData.isPendingDelete()) {
												additional.put(deletedKey, new Boolean(true));
											}
											
											// process share list
											if (imageData.isShared() && !imageData.isUnpublishPending() && imageData.isReadyForSharing())
											{
												// Share lists go only for shared images that are not
												// being unpublished and are ready for sharing. As in
												// processQueues, the second vector filled by each
												// collect call goes under the WithIds key and the
												// first under the plain key.
												Vector ids = new Vector();
												Vector names = new Vector();
												
												// gather un-shared contacts
										        int shareUpdateStatus = imageData.collectUnsharedIds(ids, names);
										        
										        if (names.size() > 0) {
										        	additional.put(unshareWithIdsKey, names);
										        }
												if (ids.size() > 0) {
										        	additional.put(unshareKey, ids);
										        }
												
										        // gather shared contacts
										        if (imageData.hasSharedContacts()) {
													Vector sharedIds = new Vector();
													Vector sharedNames = new Vector();
													imageData.collectSharedIds(sharedIds, sharedNames);
													
													if (sharedNames.size() > 0) {
														additional.put(sharedWithIdsKey, sharedNames);
													}
													if (sharedIds.size() > 0) {
														additional.put(sharedToKey, sharedIds);
													}
										        } else if (shareUpdateStatus == 0){
													Log.debug("Image " + imageData.getOid() + " nothing to (un)share");
												}
											}
											
											// Images already on the service are addressed by their
											// oid, a Long; others by their image id bytes, hashed
											// from the file now if missing, with the image locked
											// while the file is read.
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
													key = calculateImageId(imageData.getImageUrl());
													if (key == null) {
														Log.error("send: no imageId");
														imageData.unlockUpload();
													} else {
														imageData.unlockUpload();
														imageData.setImageId((byte[])key);
													}
												}
											}
											
											// With no key nothing is sent or removed, so the same
											// item is tried on the next pass.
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
													
													if (!pendingUpdates.contains(imageData)) {
														pendingUpdates.addElement(imageData);
													}
													// The service answers an update sent under
													// image id bytes with a type 1 under that id.
													if (key instanceof byte[]) {
														imagesById.put(new String((byte[]) key), imageData);
													}
													
													uploadProcessed = true;
													Log.debug("Image "
															+ (key instanceof byte[] ? new String(HexCodec.encode((byte[]) key)) : key)
															+ (additional.size() == 0 ? " stored for sharing " : " update metadata sent"));
												}
											}
										} else {
											// Nothing pending for this image: it is dropped from
											// the queue.
											removeNextItem();
											Log.error("New image nothing to do");
										}
									}
									
									// process queues if no uploading processed
									if (!uploadProcessed) {
										// Retries of earlier sends run only on passes that did no
										// new upload or metadata work.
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
								clearMaxReadErrors();
							}
							
							// process pending disconnect
							if (uploadConnected && !hasQueuedItems()) {
								// uploadIdleMillis counts the idle time here. It adds one loop
								// delay per pass while uploadConnected is set and the queue is empty, and
								// the upload client is dropped once the total passes 300000 ms
								// (1200 passes at 250 ms).
								uploadIdleMillis += shortDelayMillis;
								if (uploadIdleMillis > 300000L) {
									disconnectUploadClient();
									uploadIdleMillis = 0L;
								}
							}
							
							// Author-only mode ends 20000 ms after the last author update.
							if (lastAuthorUpdateTime > 0 && (lastAuthorUpdateTime + 20000 < System.currentTimeMillis())) {
								MainScreen.getInstance().setAuthorOnly(false);
								lastAuthorUpdateTime = 0;
								Log.debug("ImagingClient updating contacts timeout");
							}
							
							if (publicBrowsingActive && publicWaiting) {
								// The icon frame cycles 0, 1, 2, 3, 0 while images are awaited.
								MainScreen.getInstance().setLoadingIcon(loadingIconFrame);
								loadingIconFrame++;
								if (loadingIconFrame > 3) {
									loadingIconFrame = 0;
								}
							}
						}
					}  // registered
					if (!interrupted) {
						// After a failed upload the pass sleeps 60 seconds instead of the usual
						// delay.
						if (uploadFailed) {
							Thread.sleep(60 * 1000);
							uploadFailed = false;
						} else {
							Thread.sleep(this.shortDelayMillis);
							if (!connected) {
								// While disconnected the delay doubles each pass: 250, 500, 1000
								// up to 64000 ms, then 128000 is cut to 120000, so nine passes
								// reach the ceiling.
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
					// An interrupt, as from stopClient, ends the loop; other errors count as send
					// errors and the loop continues.
					Log.debug("ImagingClient interrupted");
					interrupted = true;
				} catch (Exception ex) {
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
			
			// Cleanup runs only if a connection is still open, and the frame handler is terminated
			// only in that case.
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
	 * Blocks the caller until commandAction, cancelRequest or an interrupt wakes it. readSwVersion
	 * and logError also call it, so their message handling pauses until the user answers.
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
	
	/**
	 * Going offline during public browsing first sets status 13, the status the browse stop paths
	 * also set, then hands the change to the inherited method.
	 */
	public final void setOnline(boolean online) {
		Log.debug("Online set to: " + online);
		if (!online && publicBrowsingActive) {
			MainScreen.getInstance().setStatus(13);
		}
		super.setOnline(online);
	}

	/**
	 * Broker addresses are refreshed from the web service before each connect, so a changed broker
	 * is picked up. After a successful connect the keep-alive runs, and the client event with
	 * result 1 is sent once per process.
	 */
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
					if (!clientEventSent && sendClientEvent(clientEventKey, new Integer(1), null, null)) {
						clientEventSent = true;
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

	/**
	 * Queries the slots in index order, skipping nulls, and stops at the first non-empty reply. If
	 * every reply is empty, url and uploadUrl keep their previous values.
	 */
	private void resolveConnectionUrls() {
		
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
						// A reply without a comma after index 2 is all command address, and
						// uploadUrl keeps its previous value.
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
	
	/**
	 * Runs right after a connect. Resets the loop delay, sends an echo when registered or a PING
	 * otherwise, then gives the connection's input stream to the frame handler and reports state 4
	 * to the listener.
	 */
	private void sendKeepAlive() {
		if (connected) {
			shortDelayMillis = 250;
			
			if (registered) {
				sendEcho();
			} else {
				sendFrame("PING", null, null);
			}
			
			// sleep is overridden below: on the first call it loads contacts instead of pausing 4
			// seconds.
			sleep(4);
			frameHandler.setStream(inputStream);
			notifyState(4);
		}
	}
	
	/**
	 * Runs after each connect: subscribe to account events, upload contacts if still needed and
	 * send the author resolution request if one is pending.
	 */
	private void syncWithServer() {
		if (connected) {
			// subscribe to updates
			subscribe(topic, deviceKey, null);
			// After subscribing to the account topic under deviceKey, waits 2 seconds before
			// sending further requests.
			ExchangeUser.sleepSeconds(2);
			
			// The phone book is uploaded until one upload is sent; after that uploads stop and the
			// entries are freed.
			if (!uploadContactsDisabled) {
				if (uploadContacts(ContactManager.getInstance().getPhoneEntries())) {
					uploadContactsDisabled = true;
					ContactManager.getInstance().clearPhoneEntries();
				}
			}
			// Author-only mode stays on until resolveAuthor empties the list or run() times it out
			// after 20000 ms without updates.
			if (resolveRequestPending) {
				MainScreen.getInstance().setAuthorOnly(true);
			
				Log.debug("ImagingClient resolving images...");
				// Category 17 with BASIC_CODES asks for metadata without image bytes; the replies
				// go through updatePublicImage, which passes each owner and account id to
				// resolveAuthor.
				boolean ok = sendGetObjects(
						deviceId.toString(), new Byte((byte)17), unresolvedImageIds, BASIC_CODES);
				if (ok) {
					resolveRequestPending = false;
					Log.debug("ImagingClient resolved images");
				} else {
					Log.debug("ImagingClient resolved not images");
				}
			}
		}
	}
	
	/**
	 * Gets a connection for image uploads, reusing an existing one when uploadConnected is set.
	 */
	private void connectUploadClient() {
		// Zeroes the idle counter, since the upload connection is about to be used.
		uploadIdleMillis = 0;
		// When uploadConnected is set, the existing upload client is only put online again.
		if (uploadConnected) {
			uploadClient.setOnline(true);
			return;
		}
		Log.debug("Upload client connecting...");
		resolveConnectionUrls();
		// When no separate upload address is known, or it equals the command address, this
		// client's own connection carries uploads.
		if (uploadUrl == null || uploadUrl.equals(url)) {
			uploadClient = this;
			Log.debug("The same client is used for uploading: connected=" + (uploadConnected = uploadClient.isConnected()));
		} else {
			// A separate client gets its own frame receiver, is put online and logs in with the
			// account name and password but without an account key.
			uploadClient = new StompClient("UploadSender", uploadUrl);
			uploadClient.frameHandler = new ImageReceiver("UploadReceiver", uploadClient, true);
			uploadClient.frameHandler.start();
			uploadClient.setOnline(true);
			uploadClient.connect(accountName, password, null);
			Log.debug("Upload client connected=" + (uploadConnected = uploadClient.isConnected()));
		}
	}
	
	/**
	 * Called when the main connection drops, when run() ends and after 300000 ms of upload
	 * idleness; connectUploadClient builds a fresh client afterwards.
	 */
	private void disconnectUploadClient() {
			Log.debug("Upload client disconnecting...");
			if (uploadClient != null) {
				// Only a separate upload client is disconnected; this client is left connected.
				// uploadConnected is always cleared.
				if (uploadClient != this) {
					uploadClient.disconnect();
					uploadClient.frameHandler = null;
					Log.debug("Upload client disconnected");
				} else {
					Log.debug("Upload client no need to disconnect");
				}
				uploadClient = null;
			} else {
				Log.debug("Upload client no need to disconnect");
			}
		uploadConnected = false;
	}
		
/**
 * The account is saved first. A registration still in progress is reported as stopped, then the
 * loop is told to end and the thread is interrupted so sleeps and waits return.
 */
public final void stopClient() {
	Log.debug("ImagingClient stop writeAccount begin");
	saveAccount();
	Log.debug("ImagingClient stop writeAccount done");
	if (accountState > 0) {
		// Reported as NoReg with 100 before the state number; see sendRegistrationStatus.
		sendRegistrationStatus(false, true);
	}
	interrupted = true;
	interrupt();
}

    //*****************************************************************************
    //                   PUBLIC COMMON MIDP AND USER INTERFACE CODE                  *
    //*****************************************************************************

    public final void commandAction(Command cmd, Displayable src) {
        // Called for every command on the alerts and forms that use this listener. Each branch
        // only changes state; the notify at the end wakes run() or a handler blocked in
        // waitForSignal. OK and Later reach only the pop and the notify.
        if (cmd == startCommand) {

            setOnline(true);
        } else if (cmd == cancelCommand) {
            // Stop is requested
            skipAccountScreen = true;
            // Besides skipAccountScreen, the account state is moved to 3.
            accountState = 3;
        } else if (cmd == updateCommand) {

            // The HTTP request is used unless the model is 0 and S60 software update is on.
            if (ImageExchangeLite.getModel() != ImageExchangeLite.Nokia_S60
                    || !s60SwUpdate) {
                // Opens the download page through the platform and quits the application if the
                // request succeeds.
                requestSwOverHttp();
            } else {
                // Asks the service to send the descriptor and archive files.
                requestSw();
            }

        } else if (cmd == backCommand) {
            // Back leaves the client offline; run() then waits until it is turned online.
            setOnline(false);
        }

        // The current screen is popped only when noStartAlert is set.
        if (noStartAlert) {
            ImageExchangeLite.pop();
        }

        // Wakes whichever thread is blocked in waitForSignal on this object.
        synchronized (this) {
            this.notify();
        }
    }

    public final void cancelRequest(boolean stop) {
        // Stop keeps the client online but never shows the account screen again; otherwise the
        // client goes offline. Either way a waiting run() is woken.
        if (stop) {
            skipAccountScreen = true;
        } else {
            setOnline(false);
        }
        synchronized (this) {
            this.notify();
        }
    }

    public final void signalResponse() {
        // Notifies before the flag turns TRUE; a run() that has not reached its wait yet reads
        // TRUE and skips waiting.
        synchronized (screenLoaded) {
            screenLoaded.notify();
            screenLoaded = Boolean.TRUE;
        }
    }

    public final boolean isAccountConfigured() {
        return registered;
    }

    /**
     * Marks the account as not configured and sends the device model.
     */
    public final void resetAccount() {
        // Only the registered flag is cleared; the stored credentials stay, so sendDeviceModel
        // still sends them.
        registered = false;
        MainScreen.getInstance().updateTopBar(registered);
        sendDeviceModel();
    }

    /**
     * @return The screen name, or an empty string if it is not set or cleared
     */
    public final String getScreenName() {
        // The dash is the marker clearScreenName stores, so a cleared name reads as empty here,
        // while isScreenNameEmpty still reports it as set.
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

        // Asks for category 4 of the own account id with only titleKey in the format. The reply
        // arrives as updateMetadata type 4, and updateAccountMetadata stores the title as the
        // screen name.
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
        // Unlike getScreenName, the cleared marker counts as set here.
        return screenName == null || screenName.equals("");
    }

    /**
     * Clears the screen name.
     */
    public final void clearScreenName() {
        // Stored through storeScreenName, so the marker is saved with the account record.
        storeScreenName("-");
    }

    public final void markSetupPending() {
        // run() shows the username form after the next reconnect.
        usernameFormPending = true;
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

        // Trimmed before sending, so the stored value matches what the service received.
        name = name.trim();

        // Send the server the new screen name
        int resultCode = sendScreenName(name);
        // Stored locally only on HTTP 200; any other code, or -1 from sendScreenName, leaves the
        // old name.
        if (resultCode == HttpConnection.HTTP_OK) {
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

        // Compared after trimming, so a name that differs only by surrounding spaces causes no
        // save.
        screen = screen.trim();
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

        // State 2 marks the terms screen as reached for the registration report.
        accountState = 2;

        // One model gets a TermsForm and all others a TermsScreen. Either replaces the start alert
        // if it is still on screen, otherwise it is pushed.
        if (ImageExchangeLite.getModel() == ImageExchangeLite.Nokia_S60) {
            TermsForm form = new TermsForm(false);
            if (noStartAlert) {
                ImageExchangeLite.push(form);
            } else {
                ImageExchangeLite.setCurrent(form);
                noStartAlert = true;
            }
        } else {
            TermsScreen screen = new TermsScreen(false);
            if (noStartAlert) {
                ImageExchangeLite.push(screen);
            } else {
                ImageExchangeLite.setCurrent(screen);
                noStartAlert = true;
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
        // Counted on every attempt and reported in failure statuses.
        accountRequestCount++;

        // Start by disconnecting if still connected
        if (connected) {
            // A connection under an old or no account is dropped first, because the temporary
            // login needs its own connection.
            disconnect();
            // Give time for the system to detect the disconnection and free resources
            ExchangeUser.sleepSeconds(2);
            Thread.yield();
        }

        boolean accountOk;

        // PHASE 1: get a temporary account
        setup:
        {
            accountState = 4;
            // Temporary login with fixed credentials, used only to receive the account reply.
            connect("new", "account", null);

            if (!connected) {
                Log.debug("newAccount: not connected");
                accountOk = false;
                break setup;
            }

            // PHASE 2: send the request via an SMS and wait to get the new account details
            accountState = 5;
            // State 3 is reported to the listener while the request is running.
            notifyState(3);
            ExchangeUser.sleepSeconds(2);
            Thread.yield();
            Log.debug("newAccount: subscribing...");

            // Only messages carrying this correlation id are received
            correlationId = Long.toString(System.currentTimeMillis());
            // The subscription is made before any SMS is sent, so the reply cannot arrive before
            // someone listens for it.
            Hashtable selector = new Hashtable();
            selector.put("selector", "JMSCorrelationID = '" + correlationId + "'");
            selector.put("id", "1");
            selector.put("consumer.noLocal", "false");
            subscribe(destination, selector);
            ExchangeUser.sleepSeconds(4);
            Thread.yield();

            Log.debug("newAccount: requesting new account");

            // If an operator code is known, first send the request to the operator's gateway
            int maxPolls = 80;
            // Each wait polls every 5 seconds: 80 polls allow up to 400 seconds for the operator's
            // gateway. The default gateway then gets 60 polls, 300 seconds, or 80 if no operator
            // code was known.
            int retries = 0;
            // getOperatorCode may also fill mcc and mnc, which the request text then includes.
            String operatorId = getOperatorCode();
            if (operatorId != null && requestAccountViaSMS(imei, correlationId, operatorId)) {
                Log.debug("newAccount: receiving new account config for SMS");
                accountState = 6;
                do {
                    ExchangeUser.sleepSeconds(5);
                    Thread.yield();
                } while (!accountReady && ++retries < maxPolls);
            }

            // If that did not succeed, send the request to the default gateway
            if (!accountReady && requestAccountViaSMS(imei, correlationId, null)) {
                accountState = 7;
                maxPolls = (operatorId != null ? 60 : 80);
                retries = 0;
                Log.debug("newAccount: receiving new account config for SMS");
                do {
                    ExchangeUser.sleepSeconds(5);
                    Thread.yield();
                } while (!accountReady && ++retries < maxPolls);
            }

            // Without a reply, control goes straight to the failure report below.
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
                // The temporary session ends, and the client logs in again with the name, password
                // and key from the config.
                disconnect();
                // Give time for the system to detect the disconnection and free resources
                ExchangeUser.sleepSeconds(2);
                Thread.yield();

                connect(accountName, password, accountKey);
                accountState = 9;
                if (!connected) {
                    Log.debug("newAccount: not connected");
                    accountOk = false;
                    break setup;
                }

                // ackConfig sends the account and device ids and then the device model; only after
                // it is sent is the account marked registered and saved.
                if (ackConfig(accountId)) {
                    accountState = 10;
                    registered = true;
                    MainScreen.getInstance().updateTopBar(registered);
                    // The account is saved before its broker query is added and it is synced.
                    saveAccount();
                    Log.debug("New account configured");
                    addAccountBrokerQuery();
                    // The new session is already connected, so syncAccount performs the
                    // after-connect steps that connectToServer would.
                    syncAccount();
                    accountState = 20;

                    // Show the web account details
                    if (webUsername != null) {
                        // Shows the web login from the config, with the password text only when a
                        // non-empty password arrived. The thread then waits for OK.
                        MessageForm messageForm =
                                new MessageForm(Strings.text(Strings.TITLE_MESSAGE),
                                webPassword != null && webPassword.length() > 0
                                ? Strings.text(Strings.MSG_WEB_ACCOUNT_PASSWORD, new String[]{
                                    webUrl, webUsername, webPassword})
                                : Strings.text(Strings.MSG_WEB_ACCOUNT, new String[]{webUsername, webUrl}),
                                okCommand, null, this);

                        ImageExchangeLite.push(messageForm);

                        waitForSignal();
                        // With no web password, the screen name is fetched after the next connect
                        // and the username form is not shown.
                        if (webPassword == null) {
                            screenNameFetchPending = true;
                            usernameFormPending = false;
                        }
                    }
                    accountOk = true;
                    break setup;
                }

            }

            // An error occured somewhere
            unsubscribe(destination);
            // Reached only when ackConfig fails.
            disconnect();

            Log.debug("New account not created");
            accountOk = false;
            break setup;
        }

        // PHASE 4: report the registration status
        if (accountOk) {
            // Success is reported as Reg with the account and device ids.
            sendRegistrationStatus(true, false);
            return true;
        } else {
            // Report a failure only when it happened at a later state than before
            if (accountState > lastAccountState) {
                sendRegistrationStatus(false, false);
                lastAccountState = accountState;
            }

            // The user is told to wait and the client goes offline, so run() stops retrying until
            // the client is turned on again.
            MessageForm messageForm = new MessageForm(Strings.text(Strings.TITLE_MESSAGE),
                    Strings.text(Strings.MSG_WAIT), okCommand, null,
                    this);
            ImageExchangeLite.push(messageForm);
            setOnline(false);
        }

        return false;
    }

    /**
     * Lets reconnects ask for the broker of the account: one read from the store or one just
     * registered.
     */
    private void addAccountBrokerQuery() {
        // Example: account 7 and device 100 give webUrl followed by rest/m/settings/broker/7/100.
        // Slot 0 is tried first by resolveConnectionUrls.
        connectionQueryUrls[0] = webUrl + "rest/m/settings/broker/" + accountId + "/" + deviceId;
    }

    /**
     * Brings the account just registered, which stays connected, to where a connect brings it:
     * keep-alive, ready state and the one client event as in connectToServer, then the
     * subscription and uploads of syncWithServer.
     */
    private void syncAccount() {
        sendKeepAlive();
        if (!clientEventSent && sendClientEvent(clientEventKey, new Integer(1), null, null)) {
            clientEventSent = true;
        }
        syncWithServer();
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
            // With an operator code the lookup asks for that operator's gateway, otherwise for the
            // global one.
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

            // A failed lookup keeps the previous gateway URL and sends no prefix.
            String smsPrefix = null;
            if (messageData != null) {
                smsGatewayUrl = messageData[0];
                smsPrefix = messageData[1];
            }
            // Creation time in the service's tick format; it is sent only with the operator
            // fields.
            Long creationTime = ExchangeUser.toTicks(System.currentTimeMillis());

            // HTTP mode sends the same text, with spaces written as %20, to the sms/register
            // endpoint with fixed sender and receiver values, and counts only HTTP 200 as sent.
            if (httpMode) {

                String url = new StringBuffer().append(webUrl)
                        .append("sms/register?sender=%2B15550100001&msgid=00&")
                        .append("receiver=emul_SMS_over_HTTP&text=")
                        .append(smsPrefix != null ? smsPrefix + "%20" : "")
                        .append("reg%20").append(imei).append("%200%20").append(correlationId)
                        .append((operator == null || mcc == null || mnc == null)
                        ? "" : "%20" + creationTime + "%20" + mcc + "%20" + mnc + (this.operator == null ? "" : "%20" + this.operator)).toString();

                Log.debug("requestAccountViaSMS sending via HTTP to " + url);

                Log.debug("sendHttpRequest: " + url);
                HttpConnection connection = null;
                boolean sent = false;
                try {
                    connection = (HttpConnection) Connector.open(url);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpConnection.HTTP_OK) {
                        Log.error("sendHttpRequest: HTTP response code: " + responseCode);
                    } else {
                        Log.debug("sendHttpRequest: sent to url=" + url);
                        sent = true;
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
                if (!sent)
                    return false;
            } else {
                // Text: optional prefix, reg, the IMEI, 0 and the correlation id. Only when an
                // operator code was passed and mcc and mnc are known do the ticks, mcc, mnc and
                // the Operator property follow. The parameter hides the field, so this.operator is
                // the property value.
                String message = new StringBuffer().append(smsPrefix == null ? "" : (smsPrefix + " ")).append("reg ").append(imei).append(" 0 ").append(correlationId)
                        .append((operator == null || mcc == null || mnc == null) ? "" : (" " + creationTime + " " + mcc + " " + mnc + (this.operator == null ? "" : " " + this.operator)))
                        .toString();

                // Send request via SMS
                Log.debug("requestAccountViaSMS sending '" + message + "' to " + smsGatewayUrl);
                // The message connection is closed whether or not the send works.
                MessageConnection smsConnection = (MessageConnection) Connector.open(smsGatewayUrl);
                try {
                    TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                    textMessage.setPayloadText(message);
                    smsConnection.send(textMessage);
                } finally {
                    smsConnection.close();
                }
            }

            Log.debug("requestAccountViaSMS: request sent");
            // True means the request left the device, not that an account has arrived.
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

        // Two values follow the method name, the account id and the device id, matching the count
        // of 2.
        Hashtable headers = new Hashtable();
        headers.put("destination",
                "/queue/exposure.SMQ");

        buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream byteConn = new DataOutputStream(buffer);
            ObjectSerializer.writeNamedByte("ackConfig", 2,
                    byteConn);
            ObjectSerializer.writeLongObject(accountId, byteConn);
            ObjectSerializer.writeLongObject(this.deviceId, byteConn);
            byteConn.flush();
            byteConn.close();
            sendMessage(headers, buffer.toByteArray());

            Log.debug("ackConfig: sent accountId=" + accountId + " deviceId=" + deviceId);
            // After the acknowledgement the device model is reported over REST with the new
            // credentials.
            sendDeviceModel();
            return true;
        } catch (IOException e) {
            Log.error("ackConfig io error: " + e);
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
        // Duplicates are found by equals, so enqueueing an image already waiting adds nothing.
        synchronized (pendingQueue) {
            if (!pendingQueue.contains(item)) {
                pendingQueue.addElement(item);
            }
        }

    }

    /**
     * @return True if there are images waiting to be uploaded.
     */
    public final boolean hasQueuedItems() {
        // run() checks it to decide when the upload connection has gone idle.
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
            return (ImageData) pendingQueue.firstElement();
        }
    }

    /** Removes the oldest item from the upload queue */
    private void removeNextItem() {
        // Removes by position, after a peek in run(), which is its only caller; other code only
        // appends to the queue.
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) {
                return;
            }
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
        if (!hasPublicImagesDir) {
            return;
        }

        // First call of a session: the paging reference resets, status 11 is shown and run() sends
        // the first browseGet on its next pass.
        if (!publicBrowsingActive) {
            Log.info("Public browsing starting...");
            // Both fields get the session start time. stopPublicBrowsing later copies
            // oldestCacheTime into cacheCutoffTime.
            oldestCacheTime = browseRequestId = System.currentTimeMillis();
            publicBrowsingActive = true;
            publicWaiting = true;

            // The result of isOnline is kept in onlineBeforeBrowsing. stopPublicBrowsing deactivates
            // only when this was false, which mirrors the setOnline(true) here.
            if (!(onlineBeforeBrowsing = isOnline())) {
                setOnline(true);
            }

            browseEndOffset = 0;
            lastRecordOffset = 0;
            lastRecordId = 0;

            MainScreen.getInstance().setStatus(11);

            browseFailed = true;
            return;
        }

        // Later calls ask for more only while under the cap. In state 1 a request is already out;
        // in state 2 more is asked only when uncapped and fewer than 10 ids are still pending.
        // Example: uncapped, state 2, 8 pending ids asks for the next page.
        if (isOnline()) {
            if ((batchSize == -1 || images.size() < batchSize)) {

                if (browseState != 1
                        && (browseState != 2 || (batchSize == -1 && pendingPublicIds.size()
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
        if (hasPublicImagesDir) {
            // All browse state is cleared so late replies are rejected: browseData checks
            // publicBrowsingActive, and updatePublicImage checks the active flag, the state and
            // requestedPublicIds.
            browseFailed = false;
            publicWaiting = false;
            publicBrowsingActive = false;
            browseState = 0;
            pendingPublicIds.removeAllElements();
            requestedPublicIds.removeAllElements();
            earlyPublicImages.clear();
            MainScreen.getInstance().setStatus(13);

            if (!onlineBeforeBrowsing) {
                setOnline(false);
            }
            // Remember the cache time once the cache holds enough images
            if (images.size() >= 50) {
                cacheCutoffTime = oldestCacheTime;
                Log.debug("Oldest public image cache time set to "
                        + ExchangeUser.formatTimestamp(cacheCutoffTime));
            }

            Log.debug("Public browsing stopped");
        }
    }

    /** @return True if browsing of public images is in progress */
    public final boolean isPublicBrowsing() {
        return (browseState == 1
                || browseState == 2);
    }

    /**
     * Before an action that needs the service: an enabled client that is not connected tries to
     * connect on its next pass instead of after its growing back-off delay. A disabled client
     * stays disabled, and what the action queued waits until it is enabled.
     */
    public final void ensureConnected(boolean soon) {
        if (soon && isOnline() && !connected) {
            shortDelayMillis = 250;
        }
    }

    /** @return True while the server has more public images than received and the cap allows more */
    public final boolean hasMorePublicImages() {
        return hasPublicImagesDir && (batchSize == -1 || images.size() < batchSize) && browseEndOffset < browseTotal;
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

        // These entries go with the newImage message; the REST path below does not send them.
        if (item.isPublishPending()) {
            Log.trace("New image is public: " + item.getImageUrl());
            headers.put(publicKey, new Boolean(true));
        } else if (item.isUnpublishPending()) {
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
        // Example: IMG_0042.jpg is sent as IMG_0042; a name without a dot is sent whole.
        if (url != null) {
            // Strip the extension.
            int dot = url.lastIndexOf('.');
            if (dot != -1) {
                url = url.substring(0, dot);
            }
            headers.put(fileNameKey, url);
        }

        // The image stays locked through hashing and sending and is unlocked on every return path.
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

            item.setImageId(imageId);
        }

        boolean success;

        // REST upload when backoff is enabled, otherwise a newImage message over the broker.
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

        // Reached when any state differs from 1. The id is computed from the file when missing,
        // and the image is indexed so replies can find it.
        byte[] imageId = item.getImageId();
        if (imageId == null) {
            imageId = calculateImageId(item.getImageUrl());
            if (imageId == null) {
                Log.error("addUploadedImage: no imageId");
                return;
            }

            item.setImageId(imageId);
        }

        synchronized (imagesById) {
            imagesById.put(new String(imageId), item);
        }

        // Upload state 2, not yet uploaded: only newImages tracks it until the service confirms.
        if (item.getUploadState() == 2) {
            // Not yet uploaded, add to the waiting to be uploaded list
            synchronized (newImages) {
                if (!newImages.contains(item)) {
                    newImages.addElement(item);
                    Log.debug("ImagingClient: "
                            + new String(
                            HexCodec.encode(imageId))
                            + " not yet uploaded");
                }
            }
        } else if (item.getTitleState() == 2
                || item.getPublishState() == 2
                || item.getPublishState() == 4
                || item.getUploadState() == 4) {
            // Title state 2, publish state 2 or 4 (publish or unpublish pending, as
            // applyImageMetadata reads them) or upload state 4 (delete pending): the image is
            // tracked both for confirmation and for metadata resends.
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
                            HexCodec.encode(imageId))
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
        if (removeImageId == null || newImages.isEmpty()) {
            return;
        }
        // Stops at the first match, so removing from the Vector does not disturb the enumeration.
        Enumeration pendingIds = newImages.elements();
        while (pendingIds.hasMoreElements()) {
            ImageData refImage = (ImageData) pendingIds.nextElement();
            byte[] validId = refImage.getImageId();
            if (validId != null && new String(validId).equals(removeImageId)) {
                newImages.removeElement(refImage);
                Log.debug("Image "
                        + new String(
                        HexCodec.encode(removeImageId.getBytes()))
                        + " was uploaded successfully");
                break;
            }
        }
    }

	// Private methods.

	private void removeReupdatedImage(String imageId)
	{
		// Removes the first entry whose id matches and returns. When none matches and both lists
		// are empty, the retry interval goes back to 300000 ms.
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
	 * Linear search by oid; null for a null oid, an empty list or no match.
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

	/**
	 * Retries unconfirmed work in two stages: first new images, either one at a time over REST or
	 * as an id list; then the head of pendingUpdates. Each stage returns once it has sent
	 * something.
	 */
	private void processQueues()
	{
		// Check if there are new images.  If there are, check if enough time
		// has elapsed to try to send them again.
		long currentTime = new Date().getTime();
		
        // New images are retried only once pollIntervalMillis has passed since lastPollTime.
        if (!newImages.isEmpty() && ((currentTime - lastPollTime) > pollIntervalMillis)) {
        	
        	if (backoffEnabled) {
        		
                boolean pushModeSent = false;
                // At most one image is attempted per call: the first whose last attempt is older
                // than the interval.
                lastPollTime = currentTime;
                
                // Try to push one image. If successful, increase poll interval.
                for (Enumeration images = newImages.elements();
                     images.hasMoreElements(); ) 
                {
                    ImageData image = (ImageData)images.nextElement();
                    
                    // Attempt the first image whose poll interval has elapsed
                    if (!pushModeSent && 
                            ((currentTime - image.getServerId()) > pollIntervalMillis)) {
                    	
                        if (sendImage(image)) {
                            
                            // If image was successfully uploaded, remove it from the queue and
                            // mark it as uploaded
                            newImages.removeElement(image);
                            image.markUploaded();    
                            
                            // Success; increase poll interval
                            if (pollIntervalMillis < 300000) {
                            	
                                // Example: after successes the interval grows 120000, 180000,
                                // 240000, 300000 ms and then stays.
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
                    	// lastPollTime drops to the oldest attempt time among images not tried, so
                    	// the next call fires as soon as that image is due.
                    	lastPollTime = image.getServerId();
                    }
                }
                
                // An image has been attempted; stop here.
                if (pushModeSent) {
                	return;
                }
        	}
        	
        	// No backing off enabled
        	else {

        		// The id list is sent at most once per 300000 ms, whatever the current retry
        		// interval is.
        		if ((currentTime - lastRetryTime) > 300000) {
        			// listedImageIds holds raw image id byte arrays, not ImageData, and is rebuilt
        			// from scratch on each scan.
        			listedImageIds.removeAllElements();
                    lastPollTime = currentTime;
                	
                	for (Enumeration images = newImages.elements(); images.hasMoreElements(); ) {
                		ImageData image = (ImageData)images.nextElement();
                    
                		// Only images whose last attempt is over 300000 ms old are listed; the
                		// service's newImagesResponse names those it wants again.
                		if ((currentTime - image.getServerId()) > 300000) {
                			listedImageIds.addElement(image.getImageId());
                			Log.debug("Image " + new String(HexCodec.encode(image.getImageId())) + 
                                      " added for sending");
                		}
                    
                		else if (image.getServerId() < lastPollTime) {
                			lastPollTime = image.getServerId();
                		}
                	}
                	
                	if (!listedImageIds.isEmpty()) {
                		// Send the list of new image ids.
                		String deviceIdText = deviceId.toString();
                		Vector imageIds = listedImageIds;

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
                			// newImagesList carries two values: the device id text and the vector
                			// of id byte arrays.
                			Hashtable headers = new Hashtable();
                			headers.put("destination", "/queue/exposure.SMQ");

                			buffer = new ByteArrayOutputStream();

                			try {
                				DataOutputStream os = new DataOutputStream(buffer);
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

                        // After a list is sent, metadata updates wait for a later call.
                        lastRetryTime = currentTime;
                        return;
                	}
                }
        	}
        }

    	// Check for image updates
    	if (!pendingUpdates.isEmpty()) {
        	
        	// Only the head of pendingUpdates is considered, and only once its last attempt is
        	// older than the retry interval.
        	ImageData image = (ImageData)pendingUpdates.elementAt(0);
        	
        	if ((currentTime - image.getServerId()) > pollIntervalMillis) {
        		byte[] imageId;
        		
        		if ((imageId = image.getImageId()) != null) {
        			Log.trace("New or update image resending: " + image.getImageUrl());
        			
        			Hashtable updateData = new Hashtable();

                    // The table collects only fields still pending, the same entries run() uses
                    // for first sends.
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
                    // image is pending unpublish. Otherwise it is left out of the update.
                    if (image.isPublishPending()) {
                    	Log.trace("New image is public: " + image.getImageUrl());
                    	updateData.put(publicKey, new Boolean(true));
                    }
                    
                    else if (image.isUnpublishPending()) {
                    	updateData.put(publicKey, new Boolean(false));
                    }

                    if (image.isShareUpdatePending()) {                           
                        updateData.put(inappropriateKey, new Boolean(true));
                    }

                    if (image.isPendingDelete()) {
                        updateData.put(deletedKey, new Boolean(true));
                    }
                    
            		String comment;
            		if ((comment = image.getNewComment()) != null) {
            			Log.trace("New comment: " + comment);
            			updateData.put(commentKey, comment);
            		}

                    // Only do share update for public images
            		if (image.isShared() && !image.isUnpublishPending()) {
                        
                        // Only send the (un)share after the initial retry waiting time
                    	// or if there is a flag to redo
                    	if (((currentTime - image.getServerId()) > 300000) ||
                    	    image.isReadyForSharing()) {
                        
                            // Share changes go out only for images not pending unpublish. They
                            // also wait until 300000 ms have passed since the last attempt, or
                            // until it is ready for sharing, so they never repeat faster than
                            // other metadata.
                            Vector unsharedIds = new Vector();
                            Vector unsharedContacts = new Vector();
                            
                            // First gather unshared list data
                            int unsharedSize = image.collectUnsharedIds(unsharedIds,
                                                                        unsharedContacts);
                        
                            // collectUnsharedIds fills unsharedIds with names and unsharedContacts
                            // with ids: the ids go under unshareWithIdsKey and the names under
                            // unshareKey; an empty vector is never put into the update.
                            if (unsharedSize > 0) {
                                if (unsharedContacts.size() > 0) {
                                    updateData.put(unshareWithIdsKey, unsharedContacts);
                                }
                            
                                if (unsharedIds.size() > 0) {
                                    updateData.put(unshareKey, unsharedIds);
                                }
                            }
                        
                            if (image.hasSharedContacts()) {
                                Vector sharedIds = new Vector();
                                Vector sharedContacts = new Vector();

                                image.collectSharedIds(sharedIds, sharedContacts);
                                
                                if (sharedContacts.size() > 0) {                           
                                    updateData.put(sharedWithIdsKey, sharedContacts);
                                }
                            
                                if (sharedIds.size() > 0) {                           
                                    updateData.put(sharedToKey, sharedIds);
                                }
                            }
                            
                            // If there was nothing to (un)share, clear the shared flag.
                            else if (unsharedSize == 0) {
                                image.clearSharedFlag();
                                Log.debug("Image " + image.getOid() + " nothing to (un)share");
                            }
                        }
                    }
                    
                    if (updateData.size() <= 0) {
                    	
                    	// Don't remove if shared but waiting for (un)share retry
                    	if (!image.isShared()) {
                    		
                    		// An unshared image with nothing to send is dropped; a shared one
                    		// stays for a later share attempt.
                    		pendingUpdates.removeElementAt(0);
                    		Log.error("Updated image nothing to do");
                    	}
                        return;
                    }
                    
                    // The attempt time is stamped and the share update cleared even when the send
                    // fails, so a failed update waits a full interval.
                    boolean isSent = sendMetadataUpdate(imageId, updateData);
                    
                    // Mark the share request as sent and record the attempt time.
                    image.clearShareUpdate();
                    image.setServerId(new Date().getTime());
                    
                    // Move image to the end of the update queue.
                    pendingUpdates.removeElementAt(0);
                    // Moving the head to the end lets each pending image take its turn.
                    pendingUpdates.addElement(image);
                    
                    // Increase poll interval after a successful send
                    if (isSent && (pollIntervalMillis < 300000)) {
                    	// Example: a successful send at 120000 raises the interval to 180000 ms.
                    	pollIntervalMillis += 60000;
            	        if (pollIntervalMillis > 300000) {
            		        pollIntervalMillis = 300000;
            	        }
                    }
                    
                    Log.debug("Image " + new String(HexCodec.encode(imageId)) +
                              " updated metadata was " + (isSent ? "" : "not ") + "sent");
        		}
        		
        		else {
        			// An update without an image id cannot be addressed and is dropped.
        			pendingUpdates.removeElementAt(0);
        		}
        	}
    	}
	}

	/**
	 * Sent as the keep-alive on connect for registered accounts; handleEchoResponse checks that
	 * the reply carries the same text.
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
	 * Returns false on a null id or URL, on any error, and when uploadClient is null or uploadConnected is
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
            // newImage carries three values: the id bytes, the metadata table and the file size.
            // The open file connection is handed to sendBinaryMessage together with this body.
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
            
            // A modification time of 0 leaves the calendar at the current time, so the offset is
            // taken for now.
            if (fileCreationTime != 0)
            {
                fileDate.setTime(new Date(fileCreationTime));
            }
            
            // The time of day becomes milliseconds, so 3:30 PM passes 55800000 ms. Offset
            // failures are swallowed and the image is sent without an offset entry.
            try
            {
                // Calculate time zone offset at the file's date:
                int originalOffsetGMT = getTimeZoneOffset(fileDate.get(Calendar.YEAR),
                                                          fileDate.get(Calendar.MONTH),
                                                          fileDate.get(Calendar.DAY_OF_MONTH),
                                                          fileDate.get(Calendar.DAY_OF_WEEK),
                                                          fileDate.get(Calendar.HOUR_OF_DAY)*60*60*1000
                                                          + fileDate.get(Calendar.MINUTE)*60*1000);
                
                // Add the original file offset to GMT to the metadata:
                if (metaData == null)
                {
                    metaData = new Hashtable();
                }
                
                // The offset goes into the caller's metaData table under timeZoneOffsetKey, so the
                // caller sees the extra entry after this call.
                metaData.put(timeZoneOffsetKey, new Integer(originalOffsetGMT));
            }
            
            catch (Exception e)
            {
                // Can't get time zone offset; send without it.
            }

            // A missing or empty table is written as the Hashtable class type alone. hashtableClass
            // caches that Class after the first lookup.
            if (metaData != null && metaData.size() > 0)
            {
                ObjectSerializer.writeHashtable(metaData, os);
            }
            
            else
            {
                ObjectSerializer.writeClassType(hashtableClass == null ?
                                                (hashtableClass = loadClass("java.util.Hashtable")) : hashtableClass, os);
            }

            // Parameter 3.
            long fileSize = connection.fileSize();
            // File size written by writeLongAsInt.
            ObjectSerializer.writeLongAsInt(fileSize, os);

            // Flush and close output stream.
            os.flush();
            os.close();
            
            boolean sendSuccess = false;
            
            byte[] binaryBody = buffer.toByteArray();
            // The upload connection is set up only after the body is built.
            connectUploadClient();

            // Send binary message using the upload client.
            if (uploadClient != null && uploadConnected) {
                Log.debug("New image sending using upload connection");
                sendSuccess = uploadClient.sendBinaryMessage("/queue/exposure.SMQ",
                                                             null,
                                                             binaryBody,
                                                             connection);

                // Disconnect all but the main connection
                if (uploadClient != this) {
                    // A separate upload client is taken offline after each send, whatever the
                    // result. The main connection, this, stays up.
                    uploadClient.setOnline(false);
                }
            }

            // The file connection is closed after the send on the normal path.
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
     * hasher and readBuffer are shared fields, so calls must not overlap.
     */
    public final byte[] calculateImageId(String imageUrl)
    {
        byte[] result = null;
        
        Log.debug("Calculate id start");

        // The result array exists before the file is opened; it is returned only when the whole
        // file was hashed.
        result = new byte[16];

        DataInputStream is;
        FileConnection connection;
        
        try
        {
            connection = (FileConnection)Connector.open(imageUrl, Connector.READ);
            is = connection.openDataInputStream();
            int bytesRead;
            
            // Hashes the whole file chunk by chunk; bytesRead tells update how much of the buffer
            // is valid.
            while ((bytesRead = is.read(readBuffer)) != -1) {
                hasher.update(readBuffer, bytesRead);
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
	 * Sends one updateMetadata message and returns what sendMessage returns; false for a null
	 * identifier or any error.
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

            // Type 1 addresses one image; writeObject serializes the identifier, a Long oid or id
            // bytes. A type 1 reply carrying id bytes is handled by readUpdateMetadata.
            ObjectSerializer.writeByteObject(new Byte((byte)1), os);

            // Serialize object:
            ObjectSerializer.writeObject(identifier, os);
            
            if (updateData != null && updateData.size() > 0)
            {
                ObjectSerializer.writeHashtable(updateData, os);
            }
            
            else
            {
                // A null or empty table is sent as a typed null Hashtable, keeping the three-value
                // layout.
                ObjectSerializer.writeClassType(hashtableClass == null ?
                         (hashtableClass = loadClass("java.util.Hashtable")) : hashtableClass, os);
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
	 * Builds a getObjects request: requester id, category, id list and response format.
	 * handleUpdateMetadata routes replies of type 4 to updateAccountMetadata and type 17 to
	 * handlePublicImageMetadata.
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
        
        // Nothing is sent for an empty id list or an empty format.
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
            // True once the message is built and handed to sendMessage, whatever sendMessage
            // returns.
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
	 * Changes the follow state of an image's owner locally and on the service.
	 */
	public final boolean followUser(ImageData image,
                                    boolean isFollowing)
	{
        // The local accountId and screenName hide the fields of the same names; here they belong
        // to the image owner.
        long accountId = image.getAccountId();
        String screenName = image.getAuthor();
        
        // Check parameter.
        if (accountId < 0) 
		{
        	Log.error("followUser: account id required. Exit.");
            return false;
		}
        
        // First add the contact in the contact manager:
        ContactManager contactManager = ContactManager.getInstance();
        // The local contact list is updated before the message is sent.
        boolean addFollow = contactManager.followUser(accountId, screenName, isFollowing);
        
        if (addFollow && isFollowing)
        {
            // Copy the image to some local file:
            String imageUrl = shareImagesDir + "s" + image.getOid() + ".jpg";

            // The copy is named from shareImagesDir, "s" and the oid, so oid 42 gives shareImagesDir +
            // "s42.jpg". The shared image is added to the main screen only when the copy succeeds.
            if (copyFile(image.getImageUrl(), imageUrl))
            {
                // Add the image as a shared image in main screen shared images:
                MainScreen.getInstance().addSharedImage(new Long(image.getOid()),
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

        // Type 18 message: the owner's account id, then a table with followedKey 1 or 0 and the
        // owner's name. updateFollowUser reads the same layout when it arrives.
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
            ObjectSerializer.writeLongObject(new Long(accountId), os);
            
            // Now add metadata to change the follow user status:
            updateData.put(followedKey, new Integer(isFollowing ? 1 : 0));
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

    /**
     * Copies a file byte for byte; used by followUser to keep a followed image in the share
     * directory.
     */
    private boolean copyFile(String sourceName, String targetFileName)
    {
    	int count = 0;
    	DataInputStream reader = null;
    	DataOutputStream writer = null;
		FileConnection file1 = null;
		FileConnection file2 = null;
		try
		{
			// The target is opened, and created if needed, before the source is checked.
			file2 = (FileConnection) Connector.open(targetFileName);
			if (!file2.exists())
			{
				file2.create();
			}
			writer = file2.openDataOutputStream();
			
	        file1 = (FileConnection) Connector.open(sourceName, Connector.READ);
	        
	        if (!file1.exists())
	        {
	        	Log.debug("Image = "+sourceName+" not found");
	        	return false;
	        }
	        
	        // An empty source counts as a failure.
	        int size = (int) file1.fileSize();
	        
	        if (size == 0)
	        {
	        	Log.error("Image "+sourceName+" size is 0 bytes");
	        	return false;
	        }
	        else
	        {
	        	Log.debug("Reading file: "+sourceName+" "+size+" bytes");
	        }
	        
	        reader = file1.openDataInputStream();
	        
	        // The local buffer hides the field of the same name.
	        byte[] buffer = new byte[10000];
	        int read;
	        while ((read = reader.read(buffer)) > 0)
	        {
	        	writer.write(buffer, 0, read);
	        	count += read;
	        }
	        
	        writer.flush();
	        writer.close();
	        reader.close();
	        
	        Log.debug("Copied file: "+sourceName+" "+count+" bytes to "+targetFileName);
	        
	        // A short copy is logged and still returns true.
	        if (size != count)
	        {
	        	Log.error("Copied byte count "+count+" differs from original "+size);
	        }
			return true;
		}
		catch (IOException e)
		{
			// File errors count as read errors, which feed the loop's disconnect limit.
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return false;
		}
		catch (SecurityException e)
		{
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return false;
		}
		catch (IllegalModeException e)
		{
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return false;
		}
		finally
		{
	   		if (file1 != null)
	   		{
	   			try {
					file1.close();
				} catch (IOException e) {
				}
	   		}
	        if (file2 != null)
	        {
	        	try {
					file2.close();
				} catch (IOException e) {
				}
	        }
		}
    }
    
    /**
     * Overrides the inherited sleep: before contacts are loaded, the call loads them in place of
     * the pause. sendKeepAlive calls sleep(4), so the first connection spends that time loading
     * contacts.
     */
    protected final void sleep(int timeout)
    {
    	if (initialized)
    	{
    		ExchangeUser.sleepSeconds(timeout);
    	}
    	else
    	{
        	disableWrites();
        	ContactManager.getInstance().loadContacts();
    		enableWrites();
	        
			initialized = true;
    	}
    }

	/**
	 * Sends the phone book as one updates message with a single vector value.
	 */
	private boolean uploadContacts(Vector contacts)
	{
		Log.debug("uploadContacts start");
		if (contacts == null)
		{
			Log.error("uploadContacts: contacts required. Exit.");
			return false;
		}
		
		Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");
		buffer = new ByteArrayOutputStream();
		
		{
			try
			{
				DataOutputStream os = new DataOutputStream(buffer);

				// True once the message was built and handed over, which makes syncWithServer stop
				// further uploads.
				ObjectSerializer.writeNamedByte("updates", 1, os);
				ObjectSerializer.writeVector(contacts, os);
				os.flush();
				os.close();
				
				sendMessage(headers, buffer.toByteArray());
				
			}
			catch (IOException e)
			{
				sendErrorCount++;
				Log.error("uploadContacts io error: "+e);
				return false;
			}
			catch (Exception e)
			{
				sendErrorCount++;
				Log.error("uploadContacts error: "+e);
				return false;
			}
			catch (OutOfMemoryError e)
			{
				sendErrorCount++;
				Log.error("uploadContacts out of memory error: "+e);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				return false;
			}
		}
		Log.debug("uploadContacts end");
		return true;
	}

	
	/**
	 * Called with an image oid, author name and account id; callers check that unresolvedImageIds
	 * is not null first.
	 */
	private void resolveAuthor(Long imageId, String name, Long accountId)
	{
		Log.debug("ImagingClient resolve author image="+imageId+" screenName="+name+" ownerId="+accountId);
		
		ImageData image = null;
		String uniqueName = null;
		
		// Only images still on the unresolved list are looked up and removed from it; the contact
		// manager hears about every author either way.
		if (unresolvedImageIds.contains(imageId))
		{
			Log.debug("ImagingClient resolving image "+imageId+" author "+name);
			image = MainScreen.getInstance().getSharedImage(imageId);
			if (image != null)
			{
				uniqueName = image.getAuthor();
			}
			unresolvedImageIds.removeElement(imageId);
		}
		ContactManager.getInstance().resolveAuthor(name, accountId, uniqueName);
		
		// A resolved image gets its owner's account id and is added to the shared list again, then
		// the screen redraws.
		if (image != null)
		{
			image.setAccountId(accountId.longValue());
			MainScreen.getInstance().addSharedImageEntry(image, false);
			MainScreen.getInstance().redrawOnFontChange(1);
		}
		else
		{
			Log.debug("ImagingClient no need to resolve image "+imageId);
		}
		
		// An emptied list is dropped and author-only mode ends.
		if (unresolvedImageIds.size() == 0)
		{
			unresolvedImageIds = null;
			lastAuthorUpdateTime = 0;
			MainScreen.getInstance().setAuthorOnly(false);
			Log.debug("ImagingClient no more images to resolve");
		}
	}
	
	/**
	 * Sends getVersion with the descriptor id and this application's version; a newer version
	 * comes back as swVersion.
	 */
	private boolean sendVersion()
	{
		Log.debug("getVersion start");
		Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");
		buffer = new ByteArrayOutputStream();
		
		{
			try
			{
				DataOutputStream os = new DataOutputStream(buffer);
				
				ObjectSerializer.writeNamedByte("getVersion", 3, os);
				ObjectSerializer.writeIntegerObject(jadSwId, os);
				
				// Example: version 1.4.2 sends 1 and 4; an unreadable part is sent as 0.
				int major = getMajorVersion();
				int minor = getMinorVersion();
				
				if (major == -1) major = 0;
				if (minor == -1) minor = 0;
				
				ObjectSerializer.writeIntegerObject(new Integer(major), os);
				ObjectSerializer.writeIntegerObject(new Integer(minor), os);
				
				os.flush();
				os.close();
				
				sendMessage(headers, buffer.toByteArray());
				Log.debug("getVersion sent: "+major+"."+minor);
			}
			catch (IOException e)
			{
				sendErrorCount++;
				Log.error("getVersion io error: "+e);
				return false;
			}
			catch (Exception e)
			{
				sendErrorCount++;
				Log.error("getVersion error: "+e);
				return false;
			}
			catch (OutOfMemoryError e)
			{
				sendErrorCount++;
				Log.error("getVersion out of memory error: "+e);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false when the platform cannot handle the URL, true after the request was made and
	 * quit called.
	 */
	private boolean requestSwOverHttp()
	{
		Log.debug("getSwUsingHttp start");
		
		try
        {
			ImageExchangeLite.get().platformRequest(softwareUrl);
			
			Log.debug("getSwUsingHttp exit requested");
			ImageExchangeLite.get().quit();
		}
        catch (ConnectionNotFoundException e)
        {
        	Log.error("getSwUsingHttp error: "+e);
        	
        	return false;
        }
		catch (Exception e)
		{
			Log.error("getSwUsingHttp error: "+e);
			return false;
		}
		catch (OutOfMemoryError e)
		{
			Log.error("getSwUsingHttp out of memory error: "+e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			return false;
		}
		Log.debug("getSwUsingHttp end");
		return true;
	}
	
	/**
	 * Two getSw requests, descriptor id first and archive id second. Each swInstallation reply
	 * stores one file, and installation starts once both are stored.
	 */
	private boolean requestSw()
	{
		Log.debug("getSw start");
		Hashtable headers = new Hashtable();
			headers.put("destination", "/queue/exposure.SMQ");
		
		try
		{
			buffer = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(buffer);
			
			ObjectSerializer.writeNamedByte("getSw", 1, os);
			ObjectSerializer.writeIntegerObject(jadSwId, os);
			os.flush();
			os.close();
			byte [] firsSw = buffer.toByteArray();
			buffer.close();
			sendMessage(headers, firsSw);
			
			buffer = new ByteArrayOutputStream();
			os = new DataOutputStream(buffer);
			
			ObjectSerializer.writeNamedByte("getSw", 1, os);
			ObjectSerializer.writeIntegerObject(jarSwId, os);
			os.flush();
			os.close();
			byte [] nextSw = buffer.toByteArray();
			buffer.close();
			sendMessage(headers, nextSw);
			
		}
		catch (IOException e)
		{
			sendErrorCount++;
			Log.error("getSw io error: "+e);
			return false;
		}
		catch (Exception e)
		{
			sendErrorCount++;
			Log.error("getSw error: "+e);
			return false;
		}
		catch (OutOfMemoryError e)
		{
			sendErrorCount++;
			Log.error("getSw error out of memory: "+e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			return false;
		}
		Log.debug("getSw end");
		return true;
	}
	
	/**
	 * Builds a clientEvent message; connectToServer and syncAccount send it with operation
	 * clientEventKey and result 1.
	 */
	private boolean sendClientEvent(Byte operationCode, Integer result, String knownIdentifiers, Integer memoryUsage)
	{
		Log.debug("clientEvent start");
		Hashtable headers = new Hashtable();
		headers.put("destination", "/queue/exposure.SMQ");
		buffer = new ByteArrayOutputStream();
		
		{
			try
			{
				DataOutputStream os = new DataOutputStream(buffer);
				
				// Five values: the operation code, the current time in ticks, the result or a
				// typed null Integer, then a typed null String and a typed null Integer.
				ObjectSerializer.writeNamedByte("clientEvent", 5, os);
				ObjectSerializer.writeByteObject(operationCode, os);
				ObjectSerializer.writeLongAsInt(ExchangeUser.toTicks(System.currentTimeMillis()), os);
				if (result == null)
				{
					// typed null value
					ObjectSerializer.writeClassType(Integer.class, os);
				}
				else
				{
					ObjectSerializer.writeIntegerObject(result, os);
				}
				
				ObjectSerializer.writeClassType(String.class, os);
				ObjectSerializer.writeClassType(Integer.class, os);
				
				os.flush();
				os.close();
				
				sendMessage(headers, buffer.toByteArray());
			}
			catch (IOException e)
			{
				sendErrorCount++;
				Log.error("clientEvent io error: "+e);
				return false;
			}
			catch (Exception e)
			{
				sendErrorCount++;
				Log.error("clientEvent error: "+e);
				return false;
			}
			catch (OutOfMemoryError e)
			{
				sendErrorCount++;
				Log.error("clientEvent out of memory error: "+e);
				Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
				return false;
			}
		}
		Log.debug("clientEvent end");
		return true;
	}
	
	/**
	 * Send mobile device model/platform (via imex REST service /users/<usedId>/devices/<deviceId>/model)
	 */
	private void sendDeviceModel()
	{
		HttpConnection conn = null;
		OutputStream out = null;
		try
		{
			// Make a url
			String url = usersApiUrl + accountId + "/devices/" + deviceId + "/model";
			// The credentials below go only over https.
			if (url.startsWith("http://")) {
				url = "https://" + url.substring(7);
			}
			// The identifier is the platform name with /Lite appended; firmware is sent empty.
			String identifier = System.getProperty("microedition.platform") + "/Lite";
			if (identifier == null) {
				identifier = "j2me/Lite";
			}
			String content = "identifier="+identifier+"&firmware=";
			Log.debug("sendDeviceModel: sending: " + content + " to url=" + url);
			conn = (HttpConnection) Connector.open(url);
			// POST method (will be overrided to PUT by the X-HTTP-Method-Override header)
			conn.setRequestMethod(HttpConnection.POST) ;
			
			// User override POST method to PUT by appending header
			conn.setRequestProperty("X-HTTP-Method-Override", "PUT");
								
			// Important to set the Content-Type, must be application/x-www-form-urlencoded.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
			// Set length of uploading string
			conn.setRequestProperty("Content-Length", String.valueOf(content.length()));
		
			// Set credential
			String credential = Base64Encoder.encodeBasicAuth(accountName, password);
			conn.setRequestProperty("Authorization", "Basic " + credential);
			
			// Open output stream
			out = conn.openOutputStream();
			out.write(content.getBytes());
			out.flush();

			 // Get response code
			int rc = conn.getResponseCode();
			// Only 201 is logged as success; the result is not returned to the caller.
			switch (rc)
			{
			case HttpConnection.HTTP_CREATED: Log.debug("sendDeviceModel: sent: " + content + " to url=" + url); break;
			case HttpConnection.HTTP_FORBIDDEN: Log.error("sendDeviceModel: not authorized ("+rc+")"); break;
			case HttpConnection.HTTP_NOT_FOUND: Log.error("sendDeviceModel: invalid parameters ("+rc+")"); break;
			case HttpConnection.HTTP_MOVED_TEMP: Log.error("sendDeviceModel: moved temporarily to URL:" + conn.getHeaderField("Location")); break;
			default :Log.error("sendDeviceModel: error code: " + rc); break;
			} 
		}
		catch (IOException e)
		{
			Log.error("sendDeviceModel: io error"+e);
		}
		catch (ClassCastException e)
		{
			Log.error("sendDeviceModel: Not an HTTP URL"+e);
		}
		catch (Exception e)
		{
			Log.error("sendDeviceModel: error"+e);
		}
		catch (OutOfMemoryError e)
		{
			Log.error("sendDeviceModel: out of memory error"+e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
		}
		finally
		{
			if (out != null) {
				try {out.close();} catch (Exception e) {};
			}
			if (conn != null) {
				try {conn.close();} catch (Exception e) {};
			}
		}
	}
	
	
    /**
     * Send screen name (via imex REST service)
     * @param screenName 
     * @return rest service response code
     */
	private int sendScreenName(String screenName)
	{
		if (baseUrl == null)
		{
			Log.error("Rest URL not set");
			return -1;
		}
		int responseCode = -1;
		try
    	{
			// Make a url
			String url = baseUrl + "accounts/" + accountId + '/' + "screen-name" ;
							
			// Body is a serialized table with the name under titleKey, sent as application/imex
			// with PUT override and basic authentication (method 3).
			buffer = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(buffer);
			Hashtable screenNameHashTable = new Hashtable();
			screenNameHashTable.put(titleKey, screenName);
			ObjectSerializer.writeHashtable(screenNameHashTable, os);
			os.flush();
			os.close();
			byte[] bytes = buffer.toByteArray();
			
			Log.debug("Send screen name start");
			responseCode = postRestData(url, bytes, "application/imex", true, (byte) 3, accountName, password);
			Log.debug("Send screen name received="+responseCode);
    	}
		catch (Exception e)
    	{
    		Log.error("Send screen name error: "+e);
    	}
		catch (OutOfMemoryError e)
		{
			Log.error("Send screen name out of memory error: "+e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
		}
		// -1 when the request could not be made, otherwise the HTTP status.
		return responseCode;
	}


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
				// Any query part of the notify URL is cut off before the status is appended.
				int splitIndex = registerUrl.lastIndexOf('?');
				if (splitIndex > 0) {
					registerUrl = registerUrl.substring(0, splitIndex);
				}
				registerStatus = "?status=";
				if (signup) {
					// Example of a success: Reg-7-100 for account 7 and device 100.
					registerStatus += "Reg-" + accountId + "-" + deviceId;
				}
				else {
					String version = ImageExchangeLite.getProperty("MIDlet-Version");
					String fixedVersion = version.replace('-', '_');
					// Example of a failure: 2 requests, state 7 and version 1.2 give
					// NoReg-2-07-1.2-1.2 followed by the IMEI and operator code; a stop report
					// writes 100 before the state, as in 1007.
					registerStatus += "NoReg-" + accountRequestCount + 
						"-" + (success ? 100 : 0) + accountState + 
						"-" + ImageExchangeLite.getProperty("MIDlet-Version") + 
						"-" + fixedVersion;
					
					registerStatus += "-" + (imei != null ? imei : "0");		
					
					String operatorCode = getOperatorCode();
					registerStatus += "-" + (operatorCode != null ? operatorCode : "0");
				}
				// Slashes become underscores, so operator code 244/05 is sent as 244_05.
				registerStatus = registerStatus.replace('/', '_');
				// The state resets to 0 once reported, which also ends isInRetryWindow.
				accountState = 0;
				Log.debug("Send reg status=" + registerUrl + registerStatus);
				registerUrl += registerStatus;
				String replyData = "OK";
				int httpStatus = -1;
				if (null != registerUrl && null != replyData) {
					// Posts the body OK with no content type and no authentication.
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
		if (accountState > 1 && accountState < 20) {
			return true;
		}
		return false;
	}
	/**
	 * Dispatches a received message to its handler by method name.
	 */
	public final synchronized boolean handleMessage(Hashtable headerList,
		DataInputStream in) {
		// Synchronized on this, the same monitor as waitForSignal; a handler that waits, such as
		// readSwVersion, releases it while waiting.
		Log.debug("IMR h=" + headerList);
		boolean handled = false;
		String method = null;
		int argsCount = 0;
		// Every message starts with the method name and an argument count; each handler reads
		// exactly its own arguments from the same stream.
		try {
			method = ObjectSerializer.readString(in);
			argsCount = ObjectSerializer.readByteUnsigned(in);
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
		// A message with no readable name or an unknown name is skipped whole.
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
		// After a handled message one terminator byte is read; anything other than 0 is only
		// logged.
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
				// Any single readable value counts as handled; an unexpected value is only logged.
				Object resp = ObjectSerializer.readObject(in);
				if (resp instanceof String && ((String) resp).equals("echo")) {
					Log.debug("echo response OK");
					handled = true;
				}
				else {
					Log.error("echo response invalid:" + resp);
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
		// Reply to newImagesList: a vector of id byte arrays the service wants uploaded again.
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
				Vector imagesToSend = (Vector) ObjectSerializer.readObject(in);
				//Mark them for resend
				if (imagesToSend != null && imagesToSend.size() != 0) {
					for (Enumeration e = imagesToSend.elements(); e.hasMoreElements(); ) {
						// Ids arrive as raw bytes. They are turned into a String with the default
						// charset, which matches how imagesById keys are built elsewhere in this
						// class.
						String sid = new String((byte[]) e.nextElement());
						ImageData image;
						if ((image = (ImageData) imagesById.get(sid)) != null) {
							synchronized (pendingQueue) {
								if (!pendingQueue.contains(image)) {
									pendingQueue.addElement(image);
									Log.debug("newImagesResponse: image " +
										new String(HexCodec.encode(image.getImageId())) + " needs to be resent");
								}
							}
							// An image marked for resend is taken out of newImages so it is not
							// also handled by the listedImageIds pass below.
							newImages.removeElement(image);
							// The image goes back to the upload queue with its upload flag set
							// again.
							image.markForUpload();
						}
					}
				}
				else {
					Log.debug("newImagesResponse: no images need to be resent");
				}
				//New images whose ids are in listedImageIds need not be sent:
				//remove them from newImages list and mark uploaded
				for (int i = newImages.size() - 1; i >= 0; i--) {
					ImageData image = (ImageData) newImages.elementAt(i);
					// listedImageIds holds image ids, not ImageData objects, so the match is on
					// getImageId().
					if (listedImageIds.contains(image.getImageId())) {
						Log.debug("newImagesResponse: no need to send image " +
							new String(HexCodec.encode(image.getImageId())));
						newImages.removeElement(image);
						image.markUploaded();
						image.markReadyForSharing();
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
		// Expects result, collection id, image id and tag, plus the oid when five values are sent.
		if (args != 4 && args != 5) {
			Log.error("newImageResponse: invalid arg count " + args + " should be 4 or 5");
			skipMessage();
			// Wakes any thread waiting on this object even for a malformed reply.
			this.notifyAll();
			return false;
		}
		try {
			Byte result = (Byte) ObjectSerializer.readObject(in); // resCode
			byte[] collectionId = (byte[]) ObjectSerializer.readObject(in);
			byte[] sid = (byte[]) ObjectSerializer.readObject(in);
			ObjectSerializer.readObject(in);	// tag
			Long oid = null;
			if (args == 5) {
				oid = (Long) ObjectSerializer.readObject(in); // oid
			}
			String hsid =  new String(HexCodec.encode(sid));
			String ssid = new String(sid);
			//Get image with sid, mark it uploaded and set its oid
			ImageData image;
			// A known image still in upload state 2 is marked uploaded and redrawn; it leaves
			// newImages in any case and takes the oid when one was sent.
			if ((image = (ImageData) imagesById.get(ssid)) != null) {
				if (image.getUploadState() == 2) {
					image.markUploaded();
					mainScreen.refreshImage(image);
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
			// The first value picks the target: 1 own image by id, 2 contact, 4 account, 7 shared
			// image, 8 unshared image, 16 distributed image, 17 public image, 18 follow state.
			// Each sub-handler reads the remaining two values.
			Byte type = (Byte) ObjectSerializer.readObject(in);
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
		String hexId = null;
		try {
			// The id bytes are used both for the hex log text and, via the default charset, as the
			// imagesById key.
			byte[] oid = (byte[]) ObjectSerializer.readObject(in);
			if (oid == null) {
				Log.error("updateImageMetadata no id");
				// Reads and discards the metadata so the stream reaches the terminator check in
				// step.
				ObjectSerializer.readObject(in);
				return false;
			}
			hexId = new String(HexCodec.encode(oid));
			String ssid = new String(oid);
			//Get image with oid and check that it's still valid
			ImageData image;
			// On a missing id or unknown image this reads past the metadata that follows in the
			// stream and returns false.
			if ((image = (ImageData) imagesById.get(ssid)) == null) {
				Log.error("Updated image " + hexId + " not found");
				ObjectSerializer.readObject(in);
				return false;
			}
			return applyImageMetadata(oid, image, in);
		}
		catch (Exception e) {
			readErrorCount++;
			Log.error("updateImageMetadata error oid=" + hexId + e);
			skipMessage();
			return false;
		}
		catch (OutOfMemoryError e) {
			readErrorCount++;
			Log.error("updateImageMetadata out of memory\u00b4error oid=" + hexId + e);
			Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
			skipMessage();
			return false;
		}
	}
	/**
	 * Shared by the broker path, readUpdateMetadata, and the REST path, uploadImage on HTTP 200.
	 * updated means the service confirmed a local change; serviceChange means the service changed
	 * the image itself and the screen must refresh.
	 */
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
			Hashtable metadata = (Hashtable) ObjectSerializer.readObject(in);
			// A reply for an image still in upload state 2 shows the service has it, so it is
			// marked uploaded without notification.
			if (image.getUploadState() == 2) {
				image.setUploadedQuiet();
				serviceChange = true;
			}
			removeUploadedImage(soid);
			boolean updated = false;
			// Pending title: confirmed only when title and description both match, null matching
			// null. Example: local title Sea with no description and a reply with title Sea and no
			// description mark the title synced.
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
				// No pending title: a title or description in the reply is the service's own
				// change and is applied quietly.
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
			// Pending publish: any public entry counts as confirmation, but the state changes only
			// when the value matches the pending direction, true for state 2 and false for state
			// 4.
			if (image.isPublishPending()) {
				if (metadata.get(publicKey) != null) {
					Boolean b;
					if (metadata.get(publicKey) != null &&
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
			// A deleted flag confirms a pending delete, upload state 4.
			if (metadata.get(deletedKey) != null && ((Boolean) metadata.get(deletedKey)).booleanValue()) {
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
			// Unshare lists remove those contacts or names from the image whether or not a share
			// change is pending.
			if ((unshare = (Vector) metadata.get(unshareWithIdsKey)) != null) {
				image.removeUnsharedContacts(unshare);
				Log.debug("Image " + toid + " UNSHAREWITHIDS=" + unshare);
			}
			if ((unshare = (Vector) metadata.get(unshareKey)) != null) {
				image.removeUnsharedNames(unshare);
				Log.debug("Image " + toid + " UNSHARE=" + unshare);
			}
			// Pending share change: cleared when the reply carries shared lists while contacts
			// remain, or unshare lists when none remain.
			if (image.isShared()) {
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
				// No pending change: sharing done on the service side is merged into the image.
				Vector shareTo;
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
			// Kept for the ready-for-sharing check below; a new oid counts as a confirmation when
			// trySetOid accepts it.
			Long objectId;
			//If there's oid for the image, set it
			if ((objectId = (Long) metadata.get(oidKey)) != null) {
				Log.debug("Image " + toid + " object id=" + objectId);
				if (image.trySetOid(objectId)) {
					updated = true;
				}
			}
			// New comments from the service mark a service change when the image had none or has
			// new unread ones; otherwise the list counts as a confirmation.
			Vector comments;
			//Comments need to be handled separately
			if ((comments = (Vector) metadata.get(commentsKey)) != null) {
				Log.info("Image " + toid + " service updated comments=" + comments);
				image.setCommentList(comments);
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
				// The user's pending comment is dropped once the service's list contains it.
				Log.info("Image " + toid + " service has added new comment " + image.getNewComment());
				image.discardNewComment();
				serviceChange = true;
			}
			// The first oid makes the image ready for sharing, and remaining changes such as share
			// lists, which need the oid, are queued again.
			if (objectId != null && !image.isReadyForSharing()) {
				Log.debug("Image " + toid + " is ready for sharing and updating");
				image.markReadyForSharing();
				if (image.hasPendingChanges()) {
					enqueueUpload(image);
					image.logPendingChanges();
				}
			}
			// A confirmed image with nothing left pending leaves pendingUpdates.
			if (updated) {
				Log.info("Image " + toid + " updated");
				image.markUploadDone();
				if (!image.hasPendingChanges()) {
					removeReupdatedImage(soid);
				}
			}
			//Register image if server changed
			if (serviceChange) {
				image.markUploadDone();
				mainScreen.refreshImage(image);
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
            oid = (Long) ObjectSerializer.readObject(inputStream);
            imgMetadata = (Hashtable) ObjectSerializer.readObject(inputStream);
            if (Log.isDebugEnabled()) {
                Log.debug("updateSharedImageMetadata: oid=" + oid
                          + " metadata=" + imgMetadata);
            } else {
                Log.info("updateSharedImageMetadata: oid=" + oid);
            }

            Vector comments;
            if ((comments = (Vector) imgMetadata.get(commentsKey)) != null) {
                Log.debug("Shared image " + oid
                          + " comments=" + comments);
            }
            Boolean inappropriate;            
            if((inappropriate = (Boolean)imgMetadata.get(inappropriateKey)) != null
                       && inappropriate.booleanValue()){
                Log.debug("Shared image is inappropriate");
            }            
            // An own image: only comments are applied, and only when the image is in
            // pendingUpdates; otherwise the call returns false with nothing changed.
            if (mainScreen.isOwnImage(oid)) {
                Log.debug("updateSharedImageMetadata: oid=" + oid + 
                          " is own image.");
                ImageData uplImg = findPendingUpdate(oid);
                if (uplImg != null && comments != null) {
                    Log.info("Image " + oid
                              + " service updated comments=" + comments);
                    uplImg.setCommentList(comments);
                    String newComment = uplImg.getNewComment();
                    if (newComment != null && uplImg.hasCommentFromUser()) {
                        Log.info("Image " + oid
                                  + " service has added own new comment "
                                  + uplImg.getNewComment());
                        uplImg.discardNewComment();
                    }
                    uplImg.markUploadDone();
                    mainScreen.refreshImage(uplImg);
                    return true;
                }
                return false;
            }
            long timeStampMillis = 0;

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
                timeStampMillis = ExchangeUser.toEpochMillis(timeStampLong);
                Log.debug("Shared image " + oid
                          + " time stamp=" + ExchangeUser.formatTimestamp(timeStampMillis));
            }
            // After this step timeStampMillis is never 0 when passed on.
            if (timeStampMillis == 0) {
                timeStampMillis = System.currentTimeMillis();
                Log.debug("Shared image " + oid
                          + " time stamp set to current time=" + timeStampMillis);
            }
            
            
            Long ownerAccountId;
            if((ownerAccountId = (Long)imgMetadata.get(accountIdKey)) != null){            
                Log.debug("Shared image account id=" + ownerAccountId);
            }
            String owner;
            if ((owner = (String) imgMetadata.get(ownerKey)) != null) {
                Log.debug("Shared image owner=" + owner);
            }
            String senderName;
            if ((senderName = (String) imgMetadata.get(senderKey)) != null) {
                Log.debug("Shared image sender=" + senderName);
            }

            // Take the first image size present
            byte[] imageBytes;
            // Sizes are tried in the order QVGA, small, mid, original, full resolution, large.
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

             
            // If image bytes arrive but there is no shared images directory, neither branch runs and the
            // method still returns true with nothing stored.
            if (imageBytes != null && hasShareImagesDir) {
                FileConnection fc = null;
                try {

                    // For example, oid 42 gives shareImagesDir + "s42.jpg". An existing file is
                    // opened again rather than created.
                    String fileUrl = shareImagesDir + "s" + oid + ".jpg";
                    fc = (FileConnection) Connector.open(fileUrl);
                    if (!fc.exists()){
                        fc.create();
                    }
                    DataOutputStream os = fc.openDataOutputStream();
                    try {
                        os.write(imageBytes);
                        os.flush();
                    } finally {
                        os.close();
                    }
                    try {
                        fc.close();
                        fc = null;
                    } catch (IOException e) {
                    }

                    // The sender falls back to the owner, then to a single space, so the shared
                    // image always has a non-empty author.
                    if (senderName == null || senderName.length() == 0) {
                        senderName = owner;
                        if (senderName == null || senderName.length() == 0) {
                            senderName = " ";
                        }
                    }

                    //Modify the image author of a shared image
                    if (Log.isDebugEnabled()) {
                        // Debug logging only: for the listed test owners, a description of the
                        // form From:X makes X the sender and drops the description.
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
                    
                    // The image reaches the main screen only after its file was written and
                    // closed.
                    MainScreen.getInstance().addSharedImage(oid,
                                                                    ownerAccountId,
                                                                    senderName,
                                                                    fileUrl,
                                                                    title,
                                                                    description,
                                                                    publicImage,
                                                                    timeStampMillis,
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
                // Without image bytes the message updates an existing shared image's fields and
                // may resolve its author.
                if(title != null 
                   || description != null
                   || comments != null){
                    MainScreen.getInstance().updateSharedImage(oid,
                                                                    title,
                                                                    description,
                                                                    comments);
                    Log.debug("Existing shared image " + oid 
                              + " new title, description and/or comments were received");
                } else {                
                    Log.error("updateSharedImageMetadata error oid=" 
                              + oid + ": no image or updated fields received");
                }
                if(unresolvedImageIds != null 
                   && ownerAccountId != null
                   && senderName != null){
                    resolveAuthor(oid, senderName, ownerAccountId);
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
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) ObjectSerializer.readObject(inputStream);
            imgMetadata = (Hashtable) ObjectSerializer.readObject(inputStream);
            // Own images are never removed by an unshare message.
            if (mainScreen.isOwnImage(oid)) {
                Log.debug("updateUnsharedImageMetadata: oid=" + oid + 
                          " is own image. SKIPPED");
                return false;
            }
            mainScreen.removeSharedImage(oid, -1);
            if(Log.isDebugEnabled()){
                Log.debug("Image " + oid + " unshared metadata="
                          + imgMetadata);
            } else {
                Log.info("Image " + oid + " unshared");
            }
        } catch (Exception e) {
            readErrorCount++;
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
        Log.debug("updateDistributedImageMetadata received");
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) ObjectSerializer.readObject(inputStream);
            imgMetadata = (Hashtable) ObjectSerializer.readObject(inputStream);
            if (Log.isDebugEnabled()) {
                Log.debug("updateDistributedImageMetadata: oid=" + oid
                          + " metadata=" + imgMetadata);
            } else {
                Log.info("updateDistributedImageMetadata: oid=" + oid);
            }

            // Distributed images only get field updates; no image bytes are stored.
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
            if(title != null 
                    || description != null
                    || comments != null){
                 MainScreen.getInstance().updateSharedImage(oid,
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
        // Only the two reads happen here. The result is whatever updatePublicImage returns, and
        // failures are counted and the message skipped.
        Log.debug("updatePublicImageMetadata received");
        Long oid = null;
        Hashtable imgMetadata = null;
        try {
            oid = (Long) ObjectSerializer.readObject(inputStream);
            imgMetadata = (Hashtable) ObjectSerializer.readObject(inputStream);
            
            return updatePublicImage(oid, imgMetadata);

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


    /**
     * Also called by browseData for prefetched records, which it first adds to requestedPublicIds.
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
                timeStamp = ExchangeUser.toEpochMillis(timeStampLong);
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
            // Sizes are tried in the order QVGA, small, small square, mid, original, full
            // resolution, large.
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
            // Without a public directory nothing is stored or resolved.
            if (!hasPublicImagesDir) {
                Log.error("updatePublicImageMetadata: public browsing not allowed");
                return false;
            }

            // Author resolution runs even when browsing is off, because syncWithServer's author
            // requests use this message type too.
            if (unresolvedImageIds != null && ownerAccountId != null && owner != null) {
                resolveAuthor(oid, owner, ownerAccountId);
                lastAuthorUpdateTime = System.currentTimeMillis();

            }

            if (!publicBrowsingActive && browseState != 2) {
                Log.error("updatePublicImageMetadata: public browsing not active");
                return false;
            }
            // Only ids added to requestedPublicIds by browseData are accepted. Removing the id right
            // away means a second delivery for the same oid is rejected.
            if (!requestedPublicIds.contains(oid)) {
                Log.error("updatePublicImageMetadata: not requested OID " + oid);
                return false;
            }
            requestedPublicIds.removeElement(oid);
            // For oid 42 the path is publicImagesDir followed by "p42.jpg", the same name browseData
            // checks with fileExists.
            String path =
                    new StringBuffer().append(publicImagesDir).append("p").append(oid).append(".jpg")
                            .toString();
            FileConnection fc = null;
            DataOutputStream os = null;
            // Save public images
            boolean storedOk = false;
            try {
                // If image bytes exist, store the image to a file
                if (imageBytes != null) {
                    Log.debug("updatePublicImageMetadata: opening " + path);
                    // An existing non-empty file is kept as the cached copy rather than rewritten.
                    fc = (FileConnection) Connector.open(path);
                    boolean writeOk = true;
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
                        os = null;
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
                readErrorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } catch (SecurityException e) {
                readErrorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } catch (IllegalModeException e) {
                readErrorCount++;
                Log.error("ImagingClient cannot store public image: " + e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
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
            // it sits in pendingPublicIds, and the drain below lets later cached images move up.
            if (!storedOk && !fileExists(path, false)) {
                // No image stored or found for this id: drop it from the pending list
                pendingPublicIds.removeElement(oid);
                Log.error("updatePublicImageMetadata error oid=" + oid
                        + ": no image received or found");
                flushed = true;
            } else {
                // Image is available
                ImageData data =
                        new ImageData(oid.longValue(), ownerAccountId != null ? ownerAccountId
                                .longValue() : -2, owner, title, description, timeStamp, comments);
                Log.debug("updatePublicImageMetadata: created PublicImageMetadata");
                // Owner account -2 is used when the reply has none. The hard cap is batchSize plus
                // 5, so 55 images at a cap of 50; beyond it the image is dropped and, in the
                // public view, browsing is marked finished.
                if (batchSize != -1 && images.size() >= batchSize + 5) {
                    if (MainScreen.getInstance().isPublicView()) {
                        browseState = 3;
                        publicWaiting = false;
                        MainScreen.getInstance().setStatus(13);
                    }
                    Log.debug("Public image " + oid + " ignored since maximum count reached");
                    // this image data is dropped
                } else {
                    // Images must reach the list in the order the browse response listed them. An
                    // image at the head of pendingPublicIds is appended at once. One that arrives
                    // early waits in earlyPublicImages until every id before it has been handled. An id
                    // not pending at all, such as a prefetched one, is appended directly.
                    if (pendingPublicIds.size() != 0 && pendingPublicIds.contains(oid)) {
                        if (pendingPublicIds.firstElement().equals(oid)) {
                            // Insert image data to tail
                            images.addElement(data);
                            // Remove the id from the head of the pending list
                            pendingPublicIds.removeElementAt(0);
                            updateGui = true;
                        } else {
                            earlyPublicImages.put(oid, data);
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
                // Memory is logged once every 25 images when debug logging is on.
                if (Log.isDebugEnabled() && images.size() % 25 == 0) {
                    Log.gcPrintMemoryLine();
                }
            }

            // If next item ready -> update GUI
            if (updateGui || flushed) {
                ImageData next;
                // Drains earlyPublicImages in pending order: each cached entry at the head is appended
                // until the head has not arrived yet. This reassigns oid, so after the loop it no
                // longer holds the argument.
                while (pendingPublicIds.size() > 0
                        && (next =
                                (ImageData) earlyPublicImages.get(oid =
                                        (Long) pendingPublicIds.firstElement())) != null) {
                    images.addElement(next);
                    pendingPublicIds.removeElementAt(0);
                    earlyPublicImages.remove(oid);
                    updateGui = true;
                }
                if (updateGui) {
                    MainScreen.getInstance().onPublicImagesReceived(images.size());
                }
            }

            // Check if that was the last image to receive
            if (pendingPublicIds.size() == 0) {
                Log.debug("updatePublicImageMetadata: all requested images received");
                // Nothing left pending: the loading icon stops, and a browse in state 2 finishes
                // with status 13.
                publicWaiting = false;
                if (browseState == 2) {
                    browseState = 3;
                    MainScreen.getInstance().setStatus(13);
                }
            }
            return true;
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updatePublicImageMetadata error oid=" + oid + "metadata=" + metadata + ":"
                    + e);
            e.printStackTrace();
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updatePublicImageMetadata out of memory error oid=" + oid + "metadata="
                    + metadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }

    }

    /**
     * Moves the cached metadata of pending images into the image list and clears the pending
     * state.
     */
    private int flushPendingImages() {
        // With no early images there is nothing to move, so the pending order is just cleared.
        if (earlyPublicImages.size() == 0) {
            pendingPublicIds.removeAllElements();
            return 0;
        }
        int count = 0;
        ImageData data;
        Enumeration e = pendingPublicIds.elements();
        // Example: pending 5, 6, 7 with 6 and 7 cached appends 6 then 7, and id 5 is dropped with
        // the rest of the pending state.
        while (e.hasMoreElements()) {
            Long id = (Long) e.nextElement();
            if ((data = (ImageData) earlyPublicImages.get(id)) != null) {
                images.addElement(data);
                count++;
            }
        }
        pendingPublicIds.removeAllElements();
        earlyPublicImages.clear();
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
            // The phone number is stripped of whitespace before any lookup.
            phoneNumber = ContactManager.stripWhitespace((String) ObjectSerializer.readObject(dis));
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            Log.debug("updateContactMetadata phoneNumber=" + phoneNumber + " " + " metadata="
                    + metadata);
            // Bit 0x01 means registered and 0x02 blocked; without registration, bit 0x04 or 0x02
            // removes the number. Example: status 3 is registered and blocked. status stays 1 when
            // the reply has none.
            Byte statusValue = (Byte) metadata.get(statusKey);
            if (statusValue != null) {
                registered = ((status = ((Byte) metadata.get(statusKey)).byteValue()) & 0x01) != 0;
                blocked = (status & 0x02) != 0;
            }
            Long id = (Long) metadata.get(oidKey);
            Long ownerId = (Long) metadata.get(accountIdKey);
            String ownerName = (String) metadata.get(ownerKey);
            Log.debug("updateContactMetadata ID=" + id + " " + " owner id=" + ownerId);

            if (registered) {
                ExchangeUser user =
                        ContactManager.getInstance().getContact(ownerId, ownerName, phoneNumber);
                if (user != null) {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        // A contact without its own nickname takes this phone number, and a
                        // separate number-only contact for the same phone is removed so the two
                        // become one.
                        if (user.getSoleNickname() == null) {
                            ExchangeUser numberContact =
                                    ContactManager.getInstance().getContact(null, null, phoneNumber);
                            if (numberContact != null && numberContact != user) {
                                ContactManager.getInstance().removePhoneNumberContact(phoneNumber);
                            }
                        }
                        user.setNickname(phoneNumber);
                    }
                    ContactManager.getInstance().updateContact(user, ownerId, ownerName, blocked);
                    ContactManager.getInstance().putContact(user, ownerId, phoneNumber);
                    // Each change is saved at once, unless saves are held.
                    saveAccount();
                } else {
                    if (ContactManager.getInstance().addContact(ownerId, ownerName, phoneNumber, true,
                            blocked, false, true, true)) {
                        ContactManager.getInstance().putContact(user, ownerId,
                                phoneNumber);
                        saveAccount();
                    }
                }
                if (unresolvedImageIds != null) {
                    // Contact updates during author resolution keep author-only mode alive for
                    // another 20000 ms.
                    lastAuthorUpdateTime = System.currentTimeMillis();
                }
            } else if ((status & 0x04) != 0 || (status & 0x02) != 0) {
                ContactManager.getInstance().removePhoneNumber(phoneNumber);
            }
            Log.debug("updateContactMetadata " + phoneNumber + " updated " + " status="
                    + STATUS_NAMES[status] + ":" + metadata);
            return true;
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updateContactMetadata error " + " phone number=" + phoneNumber
                    + " metadata=" + metadata + ":" + e);
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateContactMetadata out of memory error " + " phone number=" + phoneNumber
                    + " metadata=" + metadata + ":" + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
    }

    /**
     * Applies a screen name sent by the service for this account, as asked for by
     * fetchRemoteScreenName.
     */
    private boolean updateAccountMetadata(DataInputStream dis) {
        Log.debug("updateAccountMetadata received");
        Hashtable metadata = null;
        try {
            Long id = (Long) ObjectSerializer.readObject(dis);
            // Only updates for the own account are applied; with no own id the comparison throws
            // and the catch returns false.
            if (id == null || id.longValue() != accountId.longValue()) {
                Log.error("updateAccountMetadata: Invalid account id: " + id);
                return false;
            }
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            if (metadata == null) {
                Log.error("updateAccountMetadata: no metadata given");
                return false;
            }
            String userName = (String) metadata.get(titleKey);
            if (userName != null) {
                // instance is this client; storeScreenName saves only a changed name.
                instance.storeScreenName(userName);
                Log.debug("updateAccountMetadata: screen name=" + userName);
            } else {
                Log.error("updateAccountMetadata: no screen name given");
            }

            return true;
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updateAccountMetadata error " + " metadata=" + metadata + ":" + e);
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateAccountMetadata out of memory error " + " metadata=" + metadata + ":"
                    + e);
            e.printStackTrace();
            skipMessage();
            return false;
        }
    }

    /**
     * Applies a follow state sent by the service, the same type 18 layout followUser sends.
     */
    private boolean updateFollowUser(DataInputStream dis) {
        Log.debug("updateFollowUser received");
        Hashtable metadata = null;
        String screenName = null;
        Integer followedValue = null;
        // The error logs below print the accountId field, not userAccountId.
        Long userAccountId = null;
        try {
            userAccountId = (Long) ObjectSerializer.readObject(dis);
            if (userAccountId == null) {
                Log.error("updateFollowUser: Invalid account id: " + userAccountId);
                return false;
            }
            metadata = (Hashtable) ObjectSerializer.readObject(dis);
            if (metadata == null) {
                Log.error("updateFollowUser: no metadata given");
                return false;
            }
            Log.debug("updateFollowUser: " + metadata);

            // Both the owner name and the followed value must be present; any followed value other
            // than 0 means followed.
            if ((screenName = (String) metadata.get(ownerKey)) == null) {
                Log.error("updateFollowUser: no screen name given");
                return false;
            }
            if ((followedValue = (Integer) metadata.get(followedKey)) == null) {
                Log.error("updateFollowUser: no followed state given");
                return false;
            }
            boolean followed = followedValue.intValue() != 0;
            ContactManager.getInstance().followUser(userAccountId.longValue(), screenName, followed);
            Log.debug("updateFollowUser: " + screenName + "accountId=" + userAccountId + " followed="
                    + followed);
            return true;
        } catch (Exception e) {
            readErrorCount++;
            Log.error("updateFollowUser error accountId=" + this.accountId + " screenName="
                    + screenName + " followed=" + followedValue + ":" + e);
            skipMessage();
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("updateFollowUser out of memory error accountId=" + this.accountId
                    + " screenName=" + screenName + " followed=" + followedValue + ":" + e);
            e.printStackTrace();
            skipMessage();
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
            skipMessage();
            return false;
        }
        // Eight values arrive in order: query id, request id, offset, records, total, status,
        // offset correction and prefetched metadata. A broken prefetched value is logged and
        // treated as none.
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
            try {
                prefetched = (Vector) ObjectSerializer.readObject(dis);
            } catch (Exception e) {
                Log.error("browseData error in prefetched images: " + e);
            }
            Log.debug("browseData received: requestId=" + requestId + " offset=" + offset
                    + " records =(" + records.size() + ")=" + records + " total = " + total
                    + " status =" + status + " offsetCorrection=" + offsetCorrection
                    + " prefetchedImages=" + prefetched);
            // Replies outside an active browse in state 1 are rejected without a retry.
            if (!publicBrowsingActive || browseState != 1) {
                Log.error("browseData: public browsing not requested");
                return false;
            }
            // The query id must be 0x10, the id run() writes into browseGet.
            if (queryId.byteValue() != 0x10) {
                Log.error("browseData error: wrong query id" + queryId);
                browseFailed = true;
                return false;
            }
            // Only the response to the request tagged with browseRequestId is accepted.
            if (requestId.longValue() != browseRequestId) {
                Log.error("browseData wrong requestId: " + requestId + ". It should be "
                        + browseRequestId);
                browseFailed = true;
                return false;
            }
            if (records == null || records.size() == 0) {
                Log.error("browseData records is empty");
                browseFailed = true;
                return false;
            }
            browseTotal = total.intValue();
            // For offset 40 and 20 records, browseEndOffset is 60, lastRecordOffset becomes 59 and
            // lastRecordId is the id of the record at 59.
            browseEndOffset = offset.intValue() + records.size();
            // Status bit 0x02 marks an error and makes run() retry; bit 0x08 marks the end and is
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
            lastRecordOffset = browseEndOffset - 1;
            // Each record is a table whose oidKey entry is a Long.
            lastRecordId = ((Long) ((Hashtable) records.lastElement()).get(oidKey)).longValue();
            Log.debug("browseData: refOffset=" + lastRecordOffset + " reId =" + lastRecordId);
            Long id;
            Vector prefetchedIds = new Vector();
            int index = 0;
            // Prefetched metadata is applied first, and those ids are skipped in the record list
            // below.
            if (prefetched != null && prefetched.size() > 0) {
                Log.debug("browseData data prefetched: " + prefetched);
                Enumeration e = prefetched.elements();
                Hashtable metadata;
                while (e.hasMoreElements()) {

                    if ((metadata = (Hashtable) e.nextElement()) != null) {
                        if ((id = (Long) metadata.get(oidKey)) != null) {
                            // Prefetched ids go into requestedPublicIds first so updatePublicImage
                            // accepts them. They are not pending, so each is appended as soon as
                            // it is handled.
                            requestedPublicIds.addElement(id);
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
            // Early images from the previous page are moved in before this page's ids become
            // pending.
            flushPendingImages();

            while (e.hasMoreElements()) {
                // Get public image ID, skipping the prefetched ones
                record = (Hashtable) e.nextElement();
                id = (Long) record.get(oidKey);
                if (prefetchedIds.size() > 0 && prefetchedIds.contains(id)) {
                    prefetchedIds.removeElement(id);
                    Log.debug("browseData ignoring the prefetched image oid=" + id);
                    id = null;
                }
                if (id != null) {
                    // A cached file needs only basic metadata, an uncached one the image bytes
                    // too. Only the first maxPrefetchCount images, prefetched ones included,
                    // update the oldest cache time.
                    if (fileExists(
                            new StringBuffer().append(publicImagesDir).append("p").append(id)
                                    .append(".jpg").toString(), index < maxPrefetchCount)) {
                        cacheIds.addElement(id);
                    } else {
                        netIds.addElement(id);
                    }
                    pendingPublicIds.addElement(id);
                    requestedPublicIds.addElement(id);
                    ++index;
                }
            }
            boolean requested = false;
            if (netIds.size() > 0) {
                Log.debug("browseData requesting new public image ids: " + netIds);
                // Uncached ids use activeCodes, cached ids BASIC_CODES; either request being sent
                // moves browsing to state 2.
                if (sendGetObjects(deviceId.toString(), new Byte((byte) 0x11), netIds, activeCodes)) {
                    requested = true;
                }
            }
            if (cacheIds.size() > 0) {
                Log.debug("browseData requesting cached public image ids: " + cacheIds);
                if (sendGetObjects(deviceId.toString(), new Byte((byte) 0x11), cacheIds,
                        BASIC_CODES)) {
                    requested = true;
                }
            }
            if (requested) {
                browseState = 2;
                Log.debug("browseData all images requested");
                return true;
            }
            // Nothing could be requested, so the next pass sends a new browseGet.
            browseState = 3;
            browseFailed = true;
            Log.debug("browseData: restarting public browsing");
            return false;
        } catch (Exception e) {
            readErrorCount++;
            Log.error("browseData error: " + e);
            skipMessage();
            browseFailed = true;
            return false;
        } catch (OutOfMemoryError e) {
            readErrorCount++;
            Log.error("browseData out of memory error: " + e);
            e.printStackTrace();
            skipMessage();
            browseFailed = true;
            return false;
        }
    }


	/**
	 * Handles the account reply to requestNewAccount; success sets accountReady, which ends the
	 * polling there.
	 */
	private boolean readAccountConfig(int argCount, DataInputStream in) {
		// One value carries only the account id; six carry account id, device id, web username,
		// web password, password and phone number.
		if (argCount != 1 && argCount != 6) {
			Log.error("sendAccountConfig: invalid arg count " + argCount + " should be 1 or 6");
			skipMessage();
			return false;
		}
		try {
			accountId = (Long) ObjectSerializer.readObject(in);
			if (argCount == 6) {
				deviceId = (Long) ObjectSerializer.readObject(in);
				// webUsername
				Object obj = ObjectSerializer.readObject(in);
				// String values are decrypted only when encryptedRegistration is on, byte array
				// values always; each field has its own key index, 2 to 5.
				if (obj instanceof String) {
					webUsername = (String) obj;
					if (encryptedRegistration) {
						webUsername = decryptString(webUsername, 2);
					}
				} else if (obj instanceof byte[]) {
					webUsername = decryptBytes((byte[]) obj, 2);
				} else {
					webUsername = null;
					Log.debug("sendAccountConfig: web username has invalid type: " + obj);
				}
				// webPassword
				obj = ObjectSerializer.readObject(in);
				if (obj instanceof String) {
					webPassword = (String) obj;
					if (encryptedRegistration) {
						webPassword = decryptString(webPassword, 3);
					}
				} else if (obj instanceof byte[]) {
					webPassword = decryptBytes((byte[]) obj, 3);
				} else if (obj == null) {
					webPassword = null;
					Log.debug("sendAccountConfig: no web password");
				} else {
					webPassword = null;
					Log.debug("sendAccountConfig: web password has invalid type: " + obj);
				}
				// password
				obj = ObjectSerializer.readObject(in);
				if (obj instanceof String) {
					password = (String) obj;
					if (encryptedRegistration) {
						password = decryptString(password, 4);
					}
				} else if (obj instanceof byte[]) {
					password = decryptBytes((byte[]) obj, 4);
				} else {
					// A password of any other type rejects the whole config.
					Log.debug("sendAccountConfig: password has invalid type: " + obj);
					skipMessage();
					return false;
				}
				// phoneNumber
				obj = ObjectSerializer.readObject(in);
				if (obj == null) {
					// ignore
				} else if (obj instanceof String) {
					phoneNumber = (String) obj;
					if (encryptedRegistration) {
						phoneNumber = decryptString(phoneNumber, 5);
					}
				} else if (obj instanceof byte[]) {
					phoneNumber = decryptBytes((byte[]) obj, 5);
				} else {
					phoneNumber = null;
					Log.debug("sendAccountConfig: phone number has invalid type: " + obj);
				}
				Log.debug("sendAccountConfig: " + " accountId=" + accountId + " deviceId="
						+ deviceId + " username=" + webUsername + " phoneNumber=" + phoneNumber);
			} else {
				Log.debug("sendAccountConfig: " + " accountId=" + accountId);
			}
			// Example: account 7 and device 100 give the login name and key 7.100.
			if (deviceId != null) {
				accountKey = accountName = accountId.toString() + "." + deviceId;
			} else {
				accountKey = accountName = accountId.toString();
			}
			deviceKey = "DEV" + deviceId;
			topic = "/topic/exposure.SAT." + accountId;
			// Releases requestNewAccount from its polling wait.
			accountReady = true;
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("sendAccountConfig: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("sendAccountConfig out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	/**
	 * The key is the digest of the IMEI, the correlation id and the field index as text, so imei
	 * and correlationId must be set; correlationId is set only by requestNewAccount.
	 */
	private String decryptBytes(byte[] encrypted, int index) {
		if (encrypted == null)
			return null;
		// Each byte has the matching key byte subtracted, cycling every 16 bytes, and keeps the
		// low 7 bits. Example: byte 0x50 with key byte 0x10 gives 0x40, the character @.
		byte[] hash = new byte[16];
		hasher.update(imei.getBytes(), imei.length());
		hasher.update(correlationId.getBytes(), correlationId.length());
		String indexStr = String.valueOf(index);
		hasher.update(indexStr.getBytes(), indexStr.length());
		hasher.doFinal(hash, 0);
		String answer = "";
		for (int i = 0; i < encrypted.length; i++) {
			int value = (0xff & (encrypted[i] - hash[i % hash.length])) & 0x7f;
			answer += (char) value;
		}
		Log.debug("decrypt: result length=" + answer.length());
		return answer;
	}

	/**
	 * Same key and arithmetic as decryptBytes, taking each character's value instead of a byte.
	 */
	private String decryptString(String encrypted, int index) {
		Log.debug("decrypt: arg=" + encrypted + " index=" + index);
		if (encrypted == null)
			return null;
		String answer = "";
		byte[] hash = new byte[16];
		hasher.update(imei.getBytes(), imei.length());
		hasher.update(correlationId.getBytes(), correlationId.length());
		String indexStr = String.valueOf(index);
		hasher.update(indexStr.getBytes(), indexStr.length());
		hasher.doFinal(hash, 0);
		for (int i = 0; i < encrypted.length(); i++) {
			int value = (0xff & (encrypted.charAt(i) - hash[i % hash.length])) & 0x7f;
			answer += (char) value;
		}
		Log.debug("decrypt: result length=" + answer.length());
		return answer;
	}

	/**
	 * Web login values arrive as plain Strings; a null leaves the stored value, and the account is
	 * saved only when something arrived.
	 */
	private boolean readAccountUpdate(int argCount, DataInputStream in) {
		if (argCount != 2) {
			Log.error("updatedAccountData: invalid arg count " + argCount + " should be 2");
			skipMessage();
			return false;
		}
		try {
			String username = (String) ObjectSerializer.readObject(in);
			if (username != null) {
				this.webUsername = username;
			}
			String password = (String) ObjectSerializer.readObject(in);
			if (password != null) {
				this.webPassword = password;
			}
			if (username != null || password != null) {
				saveAccount();
			}
			Log.debug("updatedAccountData: new web username=" + username);
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("updatedAccountData: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("updatedAccountData out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	// swVersion message: swId, major, minor, description; offers the newer version to the user
	private boolean readSwVersion(int argCount, DataInputStream in) {
		if (argCount != 4) {
			Log.error("swVersion: invalid arg count " + argCount + " should be 4");
			skipMessage();
			return false;
		}
		try {
			int swId = ((Integer) ObjectSerializer.readObject(in)).intValue();
			int major = ((Integer) ObjectSerializer.readObject(in)).intValue();
			int minor = ((Integer) ObjectSerializer.readObject(in)).intValue();
			String description = (String) ObjectSerializer.readObject(in);
			Log.debug("swVersion: swId=" + swId + " major=" + major + " minor= " + minor
					+ " description=" + description);
			// Only the descriptor id is accepted here.
			if (swId != jadSwId.intValue()) {
				Log.error("swVersion: incorrect swId. It should be " + jadSwId);
				return false;
			}
			// Must be strictly newer: with 1.4 installed, 1.5 and 2.0 are offered and 1.4 is not.
			if (major < getMajorVersion()
					|| (major == getMajorVersion() && minor <= getMinorVersion())) {
				Log.error("swVersion: version number too low. Now it is " + getMajorVersion()
						+ "." + getMinorVersion());
				return false;
			}
			MessageForm alert = new MessageForm(Strings.get(Strings.ALERT_TITLE),
					Strings.get(Strings.SW_UPDATE_MESSAGE, new String[] {
							major + "." + minor, description }), updateCommand, laterCommand, this);
			// Message handling waits for the user's choice; Update starts the download, Later only
			// closes the alert.
			ImageExchangeLite.push(alert);
			waitForSignal();
			return true;
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("swVersion: " + e);
			skipMessage();
			return false;
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("swVersion out of memory: " + e);
			e.printStackTrace();
			skipMessage();
			return false;
		}
	}

	// swInstallation message: swId, file data; stores the jad or jar and starts the
	// installation once both have been stored
	private boolean readSwInstallation(int argCount, DataInputStream in) {
		if (argCount != 2) {
			Log.error("swInstallation: invalid arg count " + argCount + " should be 2");
			skipMessage();
			return false;
		}
		boolean installed = false;
		String fileName = null;
		try {
			int swId = ((Integer) ObjectSerializer.readObject(in)).intValue();
			byte[] jadData = (byte[]) ObjectSerializer.readObject(in);
			Log.debug("swInstallation: swId=" + swId + " data=" + jadData.length);
			if (swId != jadSwId.intValue() && swId != jarSwId.intValue()) {
				Log.error("swInstallation: incorrect swId. It should be "
						+ jadSwId + " or " + jarSwId);
				return false;
			}
			if (installBase == null) {
				Log.error("swInstallation: no installation directory");
				return false;
			}
			FileConnection fc = null;
			try {
				// The id picks the file name, the descriptor or the archive under installBase.
				fileName = installBase
						+ ((swId == jadSwId.intValue()) ? "ImageExchangeLite.jad" : "ImageExchangeLite.jar");
				// Written first under a -TEMP name and then renamed, after any old file is
				// deleted.
				String tempFileName = fileName + "-TEMP";
				fc = (FileConnection) Connector.open(fileName);
				if (fc.exists()) {
					Log.debug("swInstallation: deleting old file: " + fileName);
					fc.delete();
					Log.debug("swInstallation: deleted old file: " + fileName);
					try {
						fc.close();
						fc = null;
					} catch (IOException e) {
					}
				}
				fc = (FileConnection) Connector.open(tempFileName);
				if (!fc.exists()) {
					Log.debug("swInstallation: created file: " + tempFileName);
					fc.create();
				}
				DataOutputStream out = fc.openDataOutputStream();
				out.write(jadData);
				out.flush();
				out.close();
				Log.debug("swInstallation: renaming temp jad file: " + tempFileName);
				if (swId == jadSwId.intValue()) {
					fc.rename("ImageExchangeLite.jad");
					jadInstalled = true;
				} else {
					fc.rename("ImageExchangeLite.jar");
					jarInstalled = true;
				}
				Log.debug("swInstallation: renamed temp jad file as " + fileName);
				try {
					fc.close();
					fc = null;
				} catch (IOException e) {
				}
				Log.debug("swInstallation: stored sw file swId=" + swId + " to " + fileName);
				// jadInstalled and jarInstalled persist across messages, so the files may arrive
				// in either order and the installer starts after the second. The application quits
				// only when the platform request returns true.
				if (jadInstalled && jarInstalled) {
					try {
						if (ImageExchangeLite.get().platformRequest(installBase + "ImageExchangeLite.jad")) {
							ImageExchangeLite.get().quit();
						}
						installed = true;
					} catch (ConnectionNotFoundException e) {
						Log.error("swInstallation error: " + e);
					}
				}
			} catch (IOException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} catch (SecurityException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} catch (IllegalModeException e) {
				readErrorCount += 1;
				Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException ee) {
					}
				}
			}
		} catch (Exception e) {
			readErrorCount += 1;
			Log.error("swInstallation: cannot install to " + fileName + ":" + e);
			skipMessage();
		} catch (OutOfMemoryError e) {
			readErrorCount += 1;
			Log.error("swInstallation: cannot install to " + fileName + " out of memory:" + e);
			e.printStackTrace();
			skipMessage();
		}
		return installed;
	}

	protected final void logError(String errmsg) {
		Log.error("Error: " + errmsg);
		// Only this exact security message is handled: the client goes offline, the account is
		// marked unregistered and the user is asked to register again.
		if (errmsg.startsWith("java.lang.SecurityException: User name or password is invalid.")) {
			setOnline(false);
			resetAccount();
			MainScreen.getInstance().refreshBackground();
			MessageForm alert = new MessageForm("Northwind Image Exchange Lite",
					"Incorrect account credentials. Select \"Enable\" to (re)register and use the on-line functionality.", startCommand, backCommand, this);
			ImageExchangeLite.get();
			ImageExchangeLite.push(alert);
			waitForSignal();
		}
	}

	/**
	 * Reads record 1 into the fields and the contact list; false when the record is missing or
	 * ends before the web password.
	 */
	private boolean readAccount() {
		boolean answer = false;
		// Saves are held while reading so nothing called here rewrites the record midway;
		// enableWrites in finally performs one held save, if any.
		disableWrites();
		RecordStore account = null;
		String version = null;
		StringBuffer contactsBuffer = new StringBuffer();
		try {
			account = RecordStore.openRecordStore(recordStoreName, false);
			ByteArrayInputStream in = new ByteArrayInputStream(account.getRecord(1));
			DataInputStream din = new DataInputStream(in);
			// Layout, same order as saveAccount: version, online flag, registered flag, account
			// id, password, device id, IMEI, phone number, web username, web password, screen
			// name, contact count and contacts.
			ImageData.setVersion(version = din.readUTF());
			if (!appVersion.equals(version)) {
				Log.error("readAccount: stored version string " + version
						+ " is different than the current one " + appVersion);
				// Records older than 0.20.1 make the constructor load contacts at once.
				if (ImageData.parseVersion(version) < ImageData.parseVersion("0.20.1")) {
					oldAccountVersion = true;
				}
			}
			setOnline(din.readBoolean());
			registered = din.readBoolean();
			accountId = new Long(din.readLong());
			password = din.readUTF();
			deviceId = new Long(din.readLong());
			if (deviceId != null) {
				accountKey = accountName = accountId.toString() + "." + deviceId;
			} else {
				accountKey = accountName = accountId.toString();
			}
			imei = din.readUTF();
			phoneNumber = din.readUTF();
			webUsername = din.readUTF();
			webPassword = din.readUTF();
			// The record counts as read once the web password is in; a record that ends after this
			// point still returns true.
			answer = true;
			// Records from 0.19 on carry the screen name; older ones fetch it after the next
			// connect.
			if (ImageData.parseVersion(version) >= ImageData.parseVersion("0.19")) {
				screenName = din.readUTF();
			} else {
				screenNameFetchPending = true;
			}
			int count = din.readInt();
			// From 0.20.1 each contact is id, name, phone and status byte (1 contact, 2 friend, 4
			// followed), with empty strings for missing values and a negative id for none; older
			// records hold only names.
			if (ImageData.parseVersion(version) >= ImageData.parseVersion("0.20.1")) {
				if (Log.isDebugEnabled()) {
					Log.debug("readAccount reading " + count + " contacts");
					contactsBuffer.append(" contacts (" + count + ")=");
				}
				for (int i = 0; i < count; i++) {
					long contactAccountId = din.readLong();
					String contactScreenName = din.readUTF();
					if (contactScreenName.equals(""))
						contactScreenName = null;
					String contactPhoneNumber = din.readUTF();
					if (contactPhoneNumber.equals(""))
						contactPhoneNumber = null;
					byte status = din.readByte();
					boolean isContact = (status & 1) != 0;
					boolean isFriend = (status & 2) != 0;
					boolean isFollowed = (status & 4) != 0;
					if (Log.isDebugEnabled()) {
						contactsBuffer.append(" {accountId=" + contactAccountId + " screenName="
								+ contactScreenName + " phoneNumber=" + contactPhoneNumber
								+ " isContact=" + isContact + " isFriend=" + isFriend
								+ " isFollowed=" + isFollowed + " status=" + status + "}");
					}
					Long contactId = contactAccountId >= 0 ? new Long(contactAccountId) : null;
					ContactManager.getInstance().addContact(contactId, contactScreenName,
							contactPhoneNumber, isContact, isFriend, isFollowed, false, false);
				}
			} else {
				Vector contacts = new Vector();
				for (int i = 0; i < count; i++) {
					String contactScreenName = din.readUTF();
					if (!contacts.contains(contactScreenName)) {
						contacts.addElement(contactScreenName);
					}
				}
				ContactManager.getInstance().addContacts(contacts);
			}
			if (Log.isDebugEnabled()) {
				Log.debug("readAccount: version=" + version + " accountId=" + accountId
						+ " password=" + (password != null && password.length() > 0)
						+ " deviceId=" + deviceId + " imei=" + imei + " phoneNumber="
						+ phoneNumber + " webUsername=" + webUsername + " webPassword="
						+ (webPassword != null && webPassword.length() > 0) + " screenName="
						+ screenName + contactsBuffer.toString());
			}
		} catch (RecordStoreNotFoundException e) {
			Log.debug("readAccount: no account");
			return answer;
		} catch (RecordStoreException e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (EOFException e) {
			Log.error("readAccount: end of account reached: " + e);
			Log
					.debug("readAccount: version=" + version + " accountId=" + accountId
							+ " password=" + (password != null && password.length() > 0)
							+ " deviceId=" + deviceId + " imei=" + imei + " phoneNumber="
							+ phoneNumber + " webUsername=" + webUsername + " webPassword="
							+ (webPassword != null && webPassword.length() > 0)
							+ " screenName=" + screenName + contactsBuffer.toString());
			return answer;
		} catch (IOException e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (Exception e) {
			Log.error("readAccount: account record not read: " + e);
			return answer;
		} catch (OutOfMemoryError e) {
			Log.error("readAccount: account record not read out of memory: " + e);
			e.printStackTrace();
			return answer;
		} finally {
			try {
				if (account != null)
					account.closeRecordStore();
			} catch (Exception e) {
				Log.error("readAccount: error closing account: " + e);
			} catch (OutOfMemoryError e) {
				Log.error("readAccount: error closing account out of memory: " + e);
				e.printStackTrace();
			}
			enableWrites();
		}
		return true;
	}

	/**
	 * Holds saves until enableWrites; used around contact loading and readAccount.
	 */
	private void disableWrites() {
		Log.debug("writeAccount disabled");
		suspended = true;
	}

	private void enableWrites() {
		Log.debug("writeAccount enabled");
		suspended = false;
		// A save asked for while held happens once, here.
		if (pendingFlush) {
			saveAccount();
			pendingFlush = false;
		}
	}

    /**
     * Writes the account and connected contacts into record 1 of the store.
     */
    public final boolean saveAccount() {
        RecordStore rs = null;

        // While held, the request is remembered and false returned; enableWrites saves later.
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

            // Only connected contacts are stored, with confirmed, hidden and followed as bits 1, 2
            // and 4, which readAccount reads back as contact, friend and followed.
            Vector allContacts = ContactManager.getInstance().getContacts();
            Vector connectedContacts = new Vector();

            for (int i=0; i<allContacts.size(); i++) {
                ExchangeUser c = (ExchangeUser) allContacts.elementAt(i);

                if (c.isConnected()) {
                    connectedContacts.addElement(c);
                }
            }
            out.writeInt(connectedContacts.size());

            if (Log.isDebugEnabled()) debugLog.append(" contacts (" + connectedContacts.size() + ")=");
            for (int i=0; i<connectedContacts.size(); i++) {
                ExchangeUser c = (ExchangeUser) connectedContacts.elementAt(i);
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

            // An empty store gets record 1 added; otherwise record 1 is overwritten.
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

    /**
     * Restores the account record from a backup stream written by writeBackup.
     */
    public final boolean readBackup(DataInputStream backupIn) {
        RecordStore rs = null;
        boolean success = false;

        try {
            // Layout: the record length as an int, then the record bytes.
            int recordLength = backupIn.readInt();
            byte data[] = new byte[recordLength];
            int bytesRead = 0;
            int n;

            // Reads until the full length arrives or the stream ends.
            while (bytesRead < recordLength && (n = backupIn.read(data, bytesRead, recordLength - bytesRead)) > 0) {
                bytesRead += n;
            }
            if (bytesRead != recordLength) {
                Log.error("restoreBackup account: expected to read " + recordLength + " but read only " + bytesRead);
                return success;
            }
            // Record 1 is replaced only after the full record was read.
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

    /**
     * Writes the length of record 1 and its bytes to the backup stream.
     */
    public final boolean writeBackup(DataOutputStream backupOut) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // An empty store has no record 1; the resulting exception makes the call return false.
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

    /**
     * Finds a device id: vendor properties for the model families checked first, then generic
     * sources, then a time-based value.
     */
    private static String getImei() {
        // For the first family checked, only digits are kept, at most 15.
        if (ImageExchangeLite.get().getModel() == ImageExchangeLite.SE) {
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
            if (ImageExchangeLite.get().getModel() == ImageExchangeLite.Samsung ||
                ImageExchangeLite.get().getModel() == ImageExchangeLite.Samsung_old) {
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
        // Then a generic property, the IMEI application property and the Bluetooth address with
        // jme prepended.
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
        // Example: millisecond text 1234567890123 has 13 digits, so 2 letters of javame are kept,
        // giving ja1234567890123, 15 characters.
        if (seconds.length() > 14) seconds = seconds.substring(seconds.length() - 14);
        String base = new String("javame");
        base = base.substring(0, 15 - seconds.length());
        return base + seconds;
    }

    public final String getServerUrl() {
        return webUrl;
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

    /**
     * GET request returning the body as text, or null on any status but 200 or on an error.
     */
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

            // A known length is read into one array; an unknown length is read byte by byte, each
            // byte taken as one character.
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

    /**
     * Sends one POST and returns the HTTP status, or -1 when no status was read.
     */
    private static int postRestData(String url, byte[] body, String contentType, boolean overrideToPutMethod, byte authMethod, String user, String password) {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        int httpResult = -1;

        try {
            Log.debug("postRestData: sending: " + (body != null ? new String(body) : null) + " to url=" + url);
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            if (overrideToPutMethod) {
                connection.setRequestProperty("X-HTTP-Method-Override", "PUT");
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setRequestProperty("Content-Length", String.valueOf(body != null ? body.length : 0));
            // Auth method 1 sends custom user and password headers, 3 basic authentication,
            // anything else none.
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
            int responseCode;
            Log.debug("restNewImage: url=" + uploadUrl);

            dis = openPostRequest(uploadUrl, null, null,
                    false, (byte) 3, accountName, password, status);

            Log.debug("restNewImage: status=" + status[0]);
            switch (status[0]) {
                // 200: the service already has the file and answers with its metadata, applied as
                // for a metadata update.
                case HttpConnection.HTTP_OK:
                    applyImageMetadata(contentHash, imageData, dis);
                    uploadOk = true;
                    break;
                // 201: the reply metadata holds the upload address. The file then goes by an HTTP
                // POST with PUT override on one model, or by a hand-written PUT over a socket on
                // others.
                case HttpConnection.HTTP_CREATED:
                    Hashtable meta = (Hashtable) ObjectSerializer.readObject(dis);
                    Log.debug("restNewImage: metadata=" + meta);
                    uploadUrl = (String) meta.get(UPLOAD_URL_KEY);
                    Log.debug("restNewImage: uploadUrl=" + uploadUrl);

                    imageUrl = imageData.getImageUrl();
                    if (imageUrl == null) { // This is required
                        Log.error("newImage: URL required. Exit.");
                        return false;
                    }
                    if (ImageExchangeLite.getModel() == ImageExchangeLite.Nokia_S60) {
                        responseCode = postFile(uploadUrl, imageUrl, "image/jpeg", true, (byte) 3,
                                accountName, password);
                    } else {
                        responseCode = putFile(uploadUrl, imageUrl, "image/jpeg", true, (byte) 3,
                                accountName, password);
                    }
                    switch (responseCode) {
                        case HttpConnection.HTTP_CREATED:
                            Log.info("postRestData: image uploaded");
                            uploadOk = true;
                            break;
                        // 409 means a file with the same hash was uploaded before, which still
                        // counts as success.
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
                            Log.error("postRestData: error code: " + responseCode);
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
                                                   boolean overrideToPutMethod,
                                                   byte authMethod,
                                                   String accountName,
                                                   String password,
                                                   int[] status) {
        HttpConnection c = null;
        OutputStream os = null;
        DataInputStream dis = null;
        int responseCode = -1;

        // status[0] carries the HTTP code back, or -1 when no response was read.
        status[0] = responseCode;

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
            responseCode = c.getResponseCode();

            switch (responseCode) {
                case HttpConnection.HTTP_OK:
                case HttpConnection.HTTP_CREATED:
                    // A data stream is returned only for 200 or 201, otherwise null.
                    dis = c.openDataInputStream();
                    break;
                case HttpConnection.HTTP_UNAUTHORIZED:
                    Log.error("postRestData: unauthorized");
                    break;
                case HttpConnection.HTTP_FORBIDDEN:
                    Log.error("postRestData: not authorized (" + responseCode + ")");
                    break;
                case HttpConnection.HTTP_NOT_FOUND:
                    Log.error("postRestData: invalid parameters (" + responseCode + ")");
                    break;
                case HttpConnection.HTTP_CONFLICT:
                    Log.error("postRestData: conflict");
                    break;
                case HttpConnection.HTTP_INTERNAL_ERROR:
                    Log.error("postRestData: internal error");
                    break;
                case HttpConnection.HTTP_BAD_REQUEST:
                    Log.error("postRestData: bad request (" + responseCode + ")");
                    break;
                case HttpConnection.HTTP_MOVED_TEMP:
                    Log.error("postRestData: moved temporarily to URL:" + c.getHeaderField("Location"));
                    break;
                default:
                    Log.error("postRestData: error code: " + responseCode);
                    break;
            }
            status[0] = responseCode;
            Log.debug("postRestData: sent: " + null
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
    private int putFile(String urlStr, String contentPath, String fileType, boolean overrideToPutMethod, byte authMethod,
                        String accountName, String password) {
        StreamConnection c = null;
        OutputStream os = null;
        DataInputStream dis = null;
        FileConnection fc = null;
        DataInputStream fs = null;
        int responseCode = -1;

        // Only plain http URLs are accepted; -1 otherwise.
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
        int portIdx = host.indexOf(':', "socket://".length());
        if (portIdx != -1) {
            url = host;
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

            // The boundary includes the current time, so it differs between uploads.
            String boundary = "--------------Lite" + System.currentTimeMillis();
            StringBuffer contentType = new StringBuffer("Content-Type: multipart/form-data; boundary=");
            contentType.append(boundary).append(CRLF);

            os.write(contentType.toString().getBytes());

            fc = (FileConnection) Connector.open(contentPath, Connector.READ);
            long fileSize = fc.fileSize();
            String filename = contentPath.substring(contentPath.lastIndexOf('/') + 1, contentPath.length());
            String fileField = "fileField";

            Log.debug("Filename=" + filename + " length=" + fileSize);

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
            long contentLength = beginBoundary.length + fileSize;

            str.setLength(0);

            str.append(CRLF).append("--").append(boundary).append("--").append(CRLF);
            byte[] endBoundary = str.toString().getBytes();
            if (Log.isTraceEnabled()) {
                Log.trace("End boundary=" + str.toString());
            }

            // Content-Length is begin boundary plus file size plus end boundary, for example 150 +
            // 50000 + 40 = 50190 bytes.
            contentLength += endBoundary.length;

            // Headers
            str.setLength(0);
            str.append("Content-Length: ").append(contentLength).append(CRLF).append(CRLF);

            os.write(str.toString().getBytes());
            Log.debug("Content-Length: " + contentLength);

            // write Data begin boudary
            os.write(beginBoundary);
            // Read the image file

            fs = fc.openDataInputStream();
            byte[] data = new byte[1024];

            int bytesRead = 0;
            Log.gcPrintMemoryLine("Image gc ");

            try {   // Image
                // Any failure while streaming returns -1, since responseCode still holds its
                // starting value.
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
                return responseCode;
            } catch (Exception e) {
                Log.error("postRestData: error" + e);
                return responseCode;
            } catch (OutOfMemoryError ome) {
                Log.error("postRestData: out of memory error bytes sent=" + imageBytesSent + ": " + ome);
                Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
                return responseCode;
            }

            fs.close();

            // The status line is parsed by hand. Example: HTTP/1.1 201 Created gives 201; a line
            // without two spaces gives -3, a non-number -4.
            String line = readLine(dis);
            int idx1 = line.indexOf(' ');
            int idx2 = line.indexOf(' ', idx1 + 1);

            if (line == null || !line.startsWith("HTTP/") || idx1 == -1 || idx2 == -1) {
                Log.error("postRestData: invalid first line: " + line);
                return -3;
            } else {
                Log.debug(line);
                String codeText = line.substring(idx1 + 1, idx2);
                try {
                    responseCode = Integer.parseInt(codeText);
                } catch (NumberFormatException nfe) {
                    responseCode = -4;
                    Log.error("postRestData: invalid status code" + codeText);
                    return responseCode;
                }
                Log.debug("postRestData: status code=" + responseCode);
                switch (responseCode) {
                    case HttpConnection.HTTP_OK:
                        Log.error("postRestData: OK (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_CREATED:
                        Log.error("postRestData: created (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_UNAUTHORIZED:
                        Log.error("postRestData: unauthorized (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_FORBIDDEN:
                        Log.error("postRestData: forbidden (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_NOT_FOUND:
                        Log.error("postRestData: not found (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_CONFLICT:
                        Log.error("postRestData: conflict (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_INTERNAL_ERROR:
                        Log.error("postRestData: internal error (" + responseCode + ")");
                        break;
                    case HttpConnection.HTTP_BAD_REQUEST:
                        Log.error("postRestData: bad request (" + responseCode + ")");
                        break;
                    default:
                        Log.error("postRestData: error code: " + responseCode);
                        break;
                }
                if (Log.isDebugEnabled()) {
                    // Header lines still end in a carriage return, so the blank line has length 1
                    // and ends the loop.
                    while ((line = readLine(dis)) != null && line.length() > 2) {
                        Log.debug(line);
                    }
                }
            }
            Log.debug("postRestData: sent " + (responseCode == HttpConnection.HTTP_CREATED ? "" : "not")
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
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception ignore) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception ignore) {
                }
            }
        }
        return responseCode;
    }

    //========================================================================
    private String readLine(DataInputStream dis) throws IOException {
        StringBuffer sb = new StringBuffer();
        int cs;
        try {
            // Reads to a newline, which is dropped; a carriage return before it stays. A zero byte
            // discards the line and returns empty text; end of stream returns what was read.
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


    private static int postFile(String url, String fileUrl, String contentType,
                                boolean overrideToPutMethod, byte authMethod, String user,
                                String password) {
        HttpConnection connection  = null;
        OutputStream os = null;
        FileConnection fileConnection = null;
        DataInputStream is = null;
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
            // A fixed boundary; the length set below covers both boundaries and the file.
            connection.setRequestProperty("Content-Type",
                                          "multipart/form-data; boundary=" +
                                          boundary);
    
            String basicAuthUserAndPassword = Base64Encoder.encodeBasicAuth(user, password);
            connection.setRequestProperty("Authorization", "Basic " +
                                          basicAuthUserAndPassword);

            // open the fileConnection and read the file
            // copy input fileConnection fileConnection contents onto our output stream
            fileConnection = (FileConnection)Connector.open(fileUrl,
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
            byte[] beginBoundary = sb.toString().getBytes();
            if(Log.isDebugEnabled()) { Log.debug("Begin boundary=" + sb.toString());}

            // Compute the content length for the file data
            long contentlen = fileLen + beginBoundary.length;
            sb=new StringBuffer();
            sb.append("\r\n--");
            sb.append(boundary);
            sb.append("--\r\n");
            String tail = sb.toString();
            byte[] endBoundary = tail.getBytes();
            Log.debug("End boundary=" + tail);
            contentlen = contentlen + endBoundary.length;

            // Content-Length is set from the precomputed sizes before the body is written.
            connection.setRequestProperty("Content-Length", String.valueOf(contentlen));
            Log.debug("Content-Length=" + contentlen);

            // write object data to output stream
            os = connection.openOutputStream();
            os.write(beginBoundary);
            is = fileConnection.openDataInputStream();
            int length = 1024;
            byte[] imageData = new byte[length]; 
            Log.debug("Image write start");
            while ((length = is.read(imageData)) != -1) {
                os.write(imageData, 0, length);
                writeCount += length;
            }
            is.close();

            Log.debug("Image write done");
            os.write(endBoundary);
            os.flush();
            // The HTTP status is returned as it is, or -1 when the request failed.
            code = connection.getResponseCode();
            switch(code) {
                case HttpConnection.HTTP_UNAUTHORIZED:
                    Log.error("postRestData: unauthorized (" + code + ")");
                    break;
                case HttpConnection.HTTP_FORBIDDEN:
                    Log.error("postRestData: forbidden (" + code + ")");
                    break;
                case HttpConnection.HTTP_NOT_FOUND:
                    Log.error("postRestData: not found (" + code + ")");
                    break;
                case HttpConnection.HTTP_OK:
                    Log.error("postRestData: OK (" + code + ")");
                    break;
                case HttpConnection.HTTP_CREATED:
                    Log.error("postRestData: created (" + code + ")");
                    break;                    
                case HttpConnection.HTTP_CONFLICT:
                    Log.error("postRestData: conflict (" + code + ")");
                    break;
                case HttpConnection.HTTP_BAD_REQUEST:
                    Log.error("postRestData: bad request (" + code + ")");
                    break;
                case HttpConnection.HTTP_INTERNAL_ERROR:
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
            Log.error("postRestData: out of memory error bytes sent=" + writeCount + ": " + ome);
            Log.gcPrintMemoryLine("*** ImagingClient OOME *** ");
        } finally {
            // close the streams
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {}
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {}
            try {
                if (fileConnection != null) {
                    fileConnection.close();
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
        if (appVersion == null) return -1;
        // Example: 1.4.2 gives 1, 3 gives 3, x.1 gives -1.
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
        // Example: 1.4.2 gives 4, 1.4 gives 4, 1 gives 0, 1.x gives -1.
        int n = appVersion.indexOf('.');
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
        // Known values, from properties or an earlier call, are returned as MCC/MNC, for example
        // 244/05.
        if(mcc != null && mnc != null) return mcc + '/' + mnc;
        String mnc_imsi = null;
        mnc_imsi = System.getProperty("com.nokia.mid.mnc");
        // This platform value holds the 3-digit MCC followed by the MNC; both are kept in the
        // fields for later calls.
        if(mnc_imsi != null && mnc_imsi.length() >= 5) {
            mcc = mnc_imsi.substring(0,3);
            mnc = mnc_imsi.substring(3);
            return mcc + '/' + mnc;
        }
        mnc_imsi = System.getProperty("com.nokia.mid.imsi");
        // From the IMSI: the first 3 digits are the MCC, then a 2- or 3-digit MNC chosen by the
        // MCC list. Example: 310150... gives 310/150, 302220... gives 302/22, 302656... gives
        // 302/656.
        if(mnc_imsi != null && mnc_imsi.length() >= 5) {
            mcc = mnc_imsi.substring(0,3);
            if((mcc.equals("302") && !mnc_imsi.startsWith("656", 3))   // Canada
              || (mcc.equals("374") && !mnc_imsi.startsWith("130", 3) && !mnc_imsi.startsWith("140", 3))) { // Trinidad and Tobago
                mnc = mnc_imsi.substring(3, 5);
            } else if (mcc.equals("302") || mcc.equals("310") || mcc.equals("311")
                || mcc.equals("316") || mcc.equals("334") || mcc.equals("338")
                || mcc.equals("342") || mcc.equals("344") || mcc.equals("346")
                || mcc.equals("348") || mcc.equals("365") || mcc.equals("374") // Trinidad and Tobago
                || mcc.equals("376") || mcc.equals("708") || mcc.equals("722")
                || mcc.equals("732")) {
                mnc = mnc_imsi.substring(3, 6);
            } else {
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
        // Era 1 is AD; the platform offset in milliseconds is divided by 1000, so UTC+2 gives
        // 7200.
        return tz.getOffset(1, year, month, day, dayOfWeek, milliseconds)/1000;
    }

    /*
     * Check if file exists locally.
     */
    private boolean fileExists(String filename, boolean markOldest) {
        boolean result = false;
        FileConnection conn = null;
        try {
            // Any error counts as the file not existing.
            conn = (FileConnection) Connector.open(filename);
            if(conn.exists()) {
                result = true;
                Log.debug("ImagingClient file " + filename + " exists");
                // oldestCacheTime only ever moves down here, keeping the earliest lastModified seen
                // so far.
                if(markOldest) {
                    long time = conn.lastModified();
                    if(time < oldestCacheTime) {
                         oldestCacheTime = time;
                         Log.debug("Oldest public image cache time so far is " + ExchangeUser.formatTimestamp(oldestCacheTime));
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
    
    public final long getCacheCutoffTime() { return cacheCutoffTime; }

    public final String getShareImagesDir() { return shareImagesDir; }
    
    /*
     * Load a class by name, reporting a missing class as NoClassDefFoundError.
     */
    private static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch(ClassNotFoundException ex) {
            // A missing class is rethrown as an error instead of returning null, so callers need
            // no null check.
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }
}
