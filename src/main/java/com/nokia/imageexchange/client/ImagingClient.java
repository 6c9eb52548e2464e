package com.nokia.imageexchange.client;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import unnamed.Log;

/**
 * A STOMP client that reads MIDlet properties in its constructor to fix URLs, flags and size
 * limits, and keeps the latest instance in a static field.
 */
public final class ImagingClient extends StompClient implements CommandListener
{
	private static final String appVersion = ImageExchangeLite.getProperty("MIDlet-Version");
	private static final Byte CODE_1 = new Byte((byte) 1);
	private static final Byte accountIdKey = new Byte((byte) 5);
	private static final Byte publicKey = new Byte((byte) 32);
	private static final Byte CODE_34 = new Byte((byte) 34);
	private static final Byte titleKey = new Byte((byte) 36);
	private static final Byte descriptionKey = new Byte((byte) 37);
	private static final Byte commentsKey = new Byte((byte) 39);
	private static final Byte CODE_40 = new Byte((byte) 40);
	private static final Byte ownerKey = new Byte((byte) 41);
	private static final Byte timeStampKey = new Byte((byte) 48);
	private static final Byte CODE_52 = new Byte((byte) 52);
	private static final Byte CODE_53 = new Byte((byte) 53);
	private static final Byte CODE_54 = new Byte((byte) 54);
	private static final Byte CODE_55 = new Byte((byte) 55);
	private static final Byte CODE_65 = new Byte((byte) 65);
	private static final Byte CODE_66 = new Byte((byte) 66);
	private static final Byte CODE_67 = new Byte((byte) 67);
	private static final Byte CODE_68 = new Byte((byte) 68);
	private static final Byte CODE_72 = new Byte((byte) 72);
	private static final Byte CODE_73 = new Byte((byte) 73);
	private static final Byte CODE_101 = new Byte((byte) 101);
	private static final Byte originalSizeKey = new Byte((byte) -128);
	private static final Byte fullResSizeKey = new Byte((byte) -127);
	private static final Byte qvgaSizeKey = new Byte((byte) -126);
	private static final Byte smallSizeKey = new Byte((byte) -125);
	private static final Byte midSizeKey = new Byte((byte) -124);
	private static final Byte largeSizeKey = new Byte((byte) -123);
	private static final Byte CODE_NEG122 = new Byte((byte) -122);
	private static final Byte CODE_NEG111 = new Byte((byte) -111);

	 /**
	  * Model 2 lowers this to 55 in the constructor.
	  */
	 private int maxPrefetchCount = 105;
	 private static final byte[] FIRST_CODES = new byte[] { CODE_1 };
	 /**
	  * FULL_CODES and MODEL2_CODES differ only in their last size key; BASIC_CODES has no size
	  * key.
	  */
	 private static final byte[] FULL_CODES = new byte[] { CODE_1, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, CODE_65, qvgaSizeKey };
	 private static final byte[] MODEL2_CODES = new byte[] { CODE_1, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, CODE_65, smallSizeKey };	//model2
	 private static final byte[] BASIC_CODES = new byte[] { CODE_1, accountIdKey, publicKey, titleKey, descriptionKey, commentsKey, ownerKey, timeStampKey, CODE_65 };
	 private static final String[] STATUS_NAMES = new String[] { "", "known", "friend", "friend", "sharing failed?" };
	 private static final Integer DEFAULT_JAD_ID = new Integer(32);
	 private static final Integer DEFAULT_JAR_ID = new Integer(40);
	 private Integer accountId2 = DEFAULT_JAD_ID;
	 private Integer altSwId = DEFAULT_JAR_ID;
	 private static ImagingClient instance = null;
	 private ByteArrayOutputStream buffer;
	 private Hashtable headerTable;
	 private Hashtable headerCache;
	 private Vector pendingQueue;
	 private Vector newImages;
	 private Vector pendingUpdates;
	 private Vector failedQueue;
	 private Vector images;
	 private String destination = null;
	 private String topic = null;
	 private String accountKey = null;
	 private String deviceKey = "DEV100";
	 private String recordStoreName = "Account";	//recordstore name
	 private String imagePrefix;
	 private String accountLabel;
	 private String installBase = null;
	 private String accountName;
	 private String password;
	 private String screenName = null;
	 private String imei = null;
	 private String mcc = null;
	 private String mnc = null;
	 private String operator = null;
	 private String correlationId = null;
	 private String phoneNumber;
	 private String baseUrl2 = "http://service.example/";
	 private String webUsername = null;
	 private String webPassword = null;
	 private String smsGatewayUrl = "sms://+10000000000";
	 private String defaultGatewayLookupUrl = "http://service.example/api/rest/1.0/settings/registrationnumber/global";
	 private String gatewayLookupUrlPrefix = "http://service.example/rest/m/settings/registrationnumber/";
	 private String SOFTWARE_URL = "http://service.example/";
	 private String USERS_API_URL = "http://service.example/api/rest/1.0/users/";
	 private String baseUrl = null;
	 private String uploadUrl = "ssl://amq.service.example:61614";
	 private String[] connectionQueryUrls;
	 Long accountId = null;
	 private Long deviceId = null;
	 private long defaultSeed;
	 private long cacheBytes;
	 private long lastUploadTime;
	 private final Command cmdFirst;
	 private final Command backCommand;
	 private final Command actionCommand;
	 private final Command cmdThird;
	 private final Command cmdFourth;
	 private final Command cancelCommand;
	 private final Command backCommand2;
	 private boolean registered;
	 private boolean accountReady;
	 private long shortDelayMillis;
	 private long lastPollTime;
	 private long pollIntervalMillis;
	 private long lastRetryTime;
	 private long lastConnectTime;
	 private long lastAckTime;
	 private Md5Digest hasher;
	 private byte[] readBuffer2;
	 private byte[] activeCodes;
	 private Boolean booleanFalse;
	 private boolean firstRun;
	 private boolean initialized;
	 private boolean uploadContactsDisabled;
	 private boolean hasInstallDir;
	 private boolean hasJarUrl;
	 private boolean jadInstalled;
	 private boolean jarInstalled;
	 private boolean running;
	 private boolean exitRequested;
	 private boolean connected2;
	 private boolean httpMode;
	 private boolean closing;
	 private boolean offlineMode;  // S60 software update
	 private boolean backupPending;
	 private boolean backoffEnabled;
	 private StompClient currentState;
	 private boolean publicBrowsingActive;
	 private boolean browseFailed;
	 private boolean publicWaiting;
	 private int browseState;
	 private int browseEndOffset;
	 private int batchSize;
	 private int pageSize;
	 private int maxPageSize;
	 private int priorityLevel;
	 private int sequenceNumber;
	 private int flags;
	 private long lastRecordId;
	 private boolean contactsSent;
	 private boolean autoSync;
	 private boolean imagesSent;
	 private boolean imagesFailed;
	 private boolean suspended;
	 private boolean downloadedFlag;
	 private boolean pendingFlush;
	 private boolean ready;
	 private Vector pendingMessages;
	 private Vector outgoingMessages;
	 private Vector listeners;
	 private int accountState;
	 private int lastAccountState;
	 private int accountRequestCount;
	 private static Class classRef1;
	 private static Class classRef2;
	 private static Class classRef3;
	 private static Class classRef4;

	/**
	 * imagePrefix and accountLabel may be null; each null leaves hasInstallDir or hasJarUrl false.
	 */
	public ImagingClient(String imagePrefix, Vector queue, String accountLabel, Vector images)
	{
		this.buffer = null;
		this.headerTable = null;
		this.headerCache = null;
		this.pendingQueue = null;
		this.newImages = null;
		this.pendingUpdates = null;
		this.failedQueue = null;
		this.images = null;
		this.defaultSeed = 1234567L;
		this.cacheBytes = 0L;
		this.lastUploadTime = 0L;
		this.cmdFirst = new Command(Localization.get(Localization.CMD_FIRST), 8, 1);
		this.backCommand = new Command(Localization.get(Localization.BACK), 2, 2);
		this.actionCommand = new Command(Localization.get(Localization.ACTION), 8, 1);
		this.cmdThird = new Command(Localization.get(Localization.CMD_THIRD), 8, 1);
		this.cmdFourth = new Command(Localization.get(Localization.CMD_FOURTH), 8, 2);
		this.cancelCommand = new Command(Localization.get(Localization.CANCEL), 8, 1);
		this.backCommand2 = new Command(Localization.get(Localization.BACK), 2, 2);
		this.registered = false;
		this.accountReady = false;
		this.shortDelayMillis = 250L;
		this.lastPollTime = 0L;
		this.pollIntervalMillis = 300000L;  //5min
		this.lastRetryTime = 0L;
		this.lastConnectTime = 0L;
		this.lastAckTime = 0L;
		this.hasher = new Md5Digest();
		this.readBuffer2 = new byte[1000];
		this.activeCodes = FULL_CODES;
		this.booleanFalse = Boolean.FALSE;
		this.firstRun = true;
		this.initialized = false;
		this.uploadContactsDisabled = false;
		this.hasInstallDir = false;
		this.hasJarUrl = false;
		this.jadInstalled = true;
		this.jarInstalled = false;
		this.running = false;
		this.exitRequested = false;
		this.connected2 = false;
		this.httpMode = false;
		this.offlineMode = false;  // S60 software update
		this.backupPending = false;
		this.backoffEnabled = false;
		this.currentState = null;
		this.suspended = false;
		this.downloadedFlag = false;
		this.publicBrowsingActive = false;
		this.browseFailed = false;
		this.publicWaiting = false;
		this.browseState = 0;
		this.browseEndOffset = 0;
		this.batchSize = -1;
		this.pageSize = 25;
		// Must follow the pageSize assignment; both start at 25.
		this.maxPageSize = pageSize;
		this.priorityLevel = 1;
		this.flags = 0;
		this.lastRecordId = 0;
		this.initialized = false;
		this.contactsSent = false;
		this.autoSync = true;
		this.imagesSent = false;
		this.imagesFailed = false;
		this.pendingFlush = false;
		this.ready = false;
		this.pendingMessages = new Vector();
		this.outgoingMessages = new Vector();
		this.listeners = null;
		this.currentState = null;
		this.accountState = 0;
		this.lastAccountState = -1;
		this.accountRequestCount = 0;
		// Set before the property-driven calls below, so getInstance() already returns this object
		// while they run.
		instance = this;
		buffer = new ByteArrayOutputStream();
		headerTable = new Hashtable();
		headerCache = new Hashtable();
		pendingQueue = new Vector();
		newImages = new Vector();
		pendingUpdates = new Vector();
		failedQueue = new Vector();
		this.imagePrefix = imagePrefix;
		if (imagePrefix != null)
			this.hasInstallDir = true;
		this.accountLabel = accountLabel;
		if (accountLabel != null)
			this.hasJarUrl = true;
		this.images = images;
		{
			int lastSlash;
			if (imagePrefix != null) {
				// installation directory is the parent of imagePrefix, or imagePrefix itself
				if ((lastSlash = imagePrefix.lastIndexOf('/', imagePrefix.length() - 2)) != -1) {
					installBase = imagePrefix.substring(0, lastSlash + 1);
				} else {
					installBase = imagePrefix;
				}
			Log.debug("swInstallationDir = " + installBase);
			}
		}
		deviceId = new Long(100L);
		phoneNumber = "12345678";
		String str;
		String webPathExt = "";
		String globalSmsExt = "api/rest/1.0/settings/registrationnumber/global";
		String smsExt = "rest/m/settings/registrationnumber/";
		str = ImageExchangeLite.getProperty("UploadUrl");
		if (str != null) {
			uploadUrl = str;
			Log.debug("Upload url= " + str);
		}
		frameHandler = new FrameHandler(this);
		{
			String webUrlExtValue = ImageExchangeLite.getProperty("WebUrlExt");
			if(webUrlExtValue != null) {
				// A lone "/" counts as no extension, so the base URL does not end up with a
				// doubled slash.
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
			// The three suffixes above must be read first because they are appended here; without
			// WebUrl the built-in defaults stay, and the suffix properties have no effect.
			String webUrlValue = ImageExchangeLite.getProperty("WebUrl");
			if (webUrlValue != null) {
				baseUrl2 = webUrlValue+webPathExt;
				defaultGatewayLookupUrl = baseUrl2+globalSmsExt;
				gatewayLookupUrlPrefix = baseUrl2+smsExt;
				USERS_API_URL = baseUrl2+"api/rest/1.0/users/";
			}
		}
		if (baseUrl2.startsWith("http://")) {
			baseUrl = "https://"+baseUrl2.substring(7)+"rest/m/";
		} else {
			baseUrl = baseUrl2+"rest/m/";
		}
		// Read after WebUrl so this value overrides the users URL just derived from it.
		str = ImageExchangeLite.getProperty("WebLogUrl");
		if (str != null) {
			USERS_API_URL = str;
		}
		Log.debug("web url = "+baseUrl2);
		Log.debug("web sms url = "+gatewayLookupUrlPrefix);
		Log.debug("web sms global url = "+defaultGatewayLookupUrl);
		Log.debug("web log url = "+USERS_API_URL);
		// Slot 0 stays null until an account id is known.
		connectionQueryUrls = new String[3];
		connectionQueryUrls[0] = null;
		connectionQueryUrls[1] = baseUrl2+"rest/m/settings/broker";
		connectionQueryUrls[2] = baseUrl2+"api/rest/1.0/settings/brokerlocation";
		Log.debug("web connection query url = "+connectionQueryUrls);
		str = ImageExchangeLite.getProperty("SmsUrl");
		if (str != null) {
			smsGatewayUrl = str;
		}
		str = ImageExchangeLite.getProperty("WebDownloadUrl");
		if (str != null) {
			SOFTWARE_URL = str;
		}
		Log.debug("web download url = "+SOFTWARE_URL);
		// Only "True", in any case, turns this on; any other value or a missing property leaves it
		// false.
		str = ImageExchangeLite.getProperty("UseS60SwUpdate");
		if (str != null && str.equalsIgnoreCase("True")) {
			offlineMode = true;
		}
		str = ImageExchangeLite.getProperty("AccountDb");
		if (str != null) {
			recordStoreName = str;
		}
		str = ImageExchangeLite.getProperty("RegistrationKeyword");
		{
			String onlineValue = ImageExchangeLite.getProperty("Online");
			// Runs before the account is read below.
			if (onlineValue != null && onlineValue.equalsIgnoreCase("True"))
				goOnline(true);
		}
		{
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
		str = ImageExchangeLite.getProperty("Registered");
		if (str != null && str.equalsIgnoreCase("True")) {
			registered = true;
		} else {
			// firstRun takes readAccount's result only when Registered is not forced; when it is
			// forced, the account is not read here.
			this.firstRun = readAccount();
		}
		MainScreen.getInstance().updateTopBar(registered);
		// Runs after the account is read so slot 0 can carry the stored id; a null or -1 id leaves
		// slot 0 null, and only slots 1 and 2 are set.
		if (accountId != null && accountId.longValue() != -1)
			connectionQueryUrls[0] = baseUrl2+"rest/m/settings/broker/"+accountId+"/"+deviceId;
		str = ImageExchangeLite.getProperty("EncryptedRegistration");
		// Only an explicit "False" clears jadInstalled, which otherwise stays true.
		if (str != null && str.equalsIgnoreCase("False")) {
			jadInstalled = false;
			Log.trace("EncryptedRegistration FALSE");
		}
		{
			String value = ImageExchangeLite.getProperty("JadSwId");
			if (value != null) {
				// A value that does not parse is logged, and the default of 32 stays.
				try	{
					accountId2 = new Integer(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					Log.error("JadSwId has illegal value: = "+value);
				}
				Log.debug("Jad software id="+accountId2);
			}
		}
		{
			String value = ImageExchangeLite.getProperty("JarSwId");
			if (value != null) {
				// A value that does not parse is logged, and the default of 40 stays.
				try {
					altSwId = new Integer(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					Log.error("JarSwId has illegal value: = "+value);
				}
			Log.debug("Jar software id="+altSwId);
			}
		}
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
			// Model 2 gets batches of 50, a prefetch limit of 55 and the code list with the small
			// size key. Model 1 gets batches of 100, and other models keep -1 and 105.
			if (ImageExchangeLite.get().getModel() == 2) {
				batchSize = 50;
				maxPrefetchCount = 55;
				this.activeCodes = MODEL2_CODES;
			}
			if (ImageExchangeLite.get().getModel() == 1) {
				batchSize = 100;
			}
		}
		imei = getImei();
		Log.debug("IMEI = "+imei);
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
		// Built after the account is read; string concatenation turns a null accountId into the
		// text "null".
		topic = "/topic/exposure.SAT." + accountId;
		// With the id 100 set above, this gives "DEV100", the same as the field default.
		if (deviceId != null)
			deviceKey = "DEV" + deviceId;
		destination = "/topic/exposure.RST";
		setPriority(5);
		if (Log.isDebugEnabled()) {
			Calendar calendar = Calendar.getInstance();
			// The hour becomes milliseconds, so hour 3 passes 10800000; Calendar.HOUR is the
			// 12-hour field. This runs only when debug logging is on.
			Log.debug("Time zone offset = "+getTimeZoneOffset(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR)*3600000));
		}
		if (this.backupPending) {
			// The contact load runs with writes off, and they are turned back on afterward;
			// initialized is set only on this path.
			disableWrites();
			ContactManager.getInstance().loadContacts();
			enableWrites();
			this.initialized = true;
		}
	}

	/**
	 * Returns the most recently constructed client, or null before any has been built.
	 */
	public static ImagingClient getInstance()
	{
		return instance;
	}
}
