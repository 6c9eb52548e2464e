/*
 * Holds every user interface text in one array and maps each int key constant to the entry at that
 * index, so a key must always equal its text's position in TEXTS. The plain lookups get(int),
 * getString and text(int) return the stored text untouched, while the lookups that take arguments
 * all pass through format(int, String[]), which fills the {0}, {1}... placeholders. Keys run from
 * 0 to 130 and TEXTS has 131 entries; a key outside that range throws
 * ArrayIndexOutOfBoundsException. Several keys share one wording: APP_TITLE, ALERT_TITLE,
 * TITLE_MESSAGE and alertTitle all read Image Exchange.
 */
package com.nokia.imageexchange.client;

/**
 * The user interface texts. The keys index TEXTS; {0}, {1}... in a text are replaced by the
 * arguments given to the lookups that take them.
 */
public final class Strings {

	/**
	 * Each value is the index of its text in TEXTS, so inserting or removing an entry shifts every
	 * later text and the constants must be renumbered with it. For example, ACCOUNT_DETAILS = 7
	 * reads the eighth entry, which is the Server/Username/Password template with three
	 * placeholders, while ACCOUNT_TITLE = 8 reads Account details.
	 */
	public static final int ABOUT = 0;
	public static final int ABOUT_TITLE = 1;
	public static final int ACCEPT = 2;
	public static final int ACCESS_RIGHTS_SINGLE_TEXT = 3;
	public static final int ACCESS_RIGHTS_TEXT = 4;
	public static final int ACCESS_RIGHTS_TITLE = 5;
	public static final int ACCOUNT = 6;
	public static final int ACCOUNT_DETAILS = 7;
	public static final int ACCOUNT_TITLE = 8;
	/**
	 * The keys are not all in alphabetical order (UPDATE is at 9, START at 22, LATER at 23); only
	 * the number counts, and each key reads the text in that place, so LATER gives Later.
	 */
	public static final int UPDATE = 9;
	public static final int ALERT_TEXT = 10;
	public static final int ALERT_TITLE = 11;
	public static final int ALL_AUTHORS = 12;
	public static final int APP_TITLE = 13;
	public static final int AUTHOR = 14;
	public static final int AUTHOR_ONLY_HINT = 15;
	public static final int BACK = 16;
	public static final int BACKGROUND_SCAN_STATUS = 17;
	public static final int CACHE_READING_STATUS = 18;
	/**
	 * CONNECTION_LABEL reads Status, and the five CONNECTION_STATE keys from 30 to 34 read
	 * Registering, Offline, Connecting, Connected and Opening connection, in that order.
	 */
	public static final int CANCEL = 19;
	public static final int CANCEL_LABEL = 20;
	public static final int CLOSE = 21;
	public static final int START = 22;
	public static final int LATER = 23;
	public static final int OK_LABEL = 24;
	public static final int COMMENTS = 25;
	public static final int COMMENTS_LABEL = 26;
	public static final int CONFIRM_TITLE = 27;
	public static final int CONNECTION = 28;
	public static final int CONNECTION_LABEL = 29;
	public static final int CONNECTION_STATE_BUSY = 30;
	public static final int CONNECTION_STATE_IDLE = 31;
	public static final int CONNECTION_STATE_PROGRESS = 32;
	public static final int CONNECTION_STATE_READY = 33;
	public static final int CONNECTION_STATE_START = 34;
	public static final int CONTINUE = 35;
	public static final int DECLINE = 36;
	public static final int DELETE = 37;
	public static final int DELETE_IMAGE = 38;
	public static final int DELETE_IMAGE_CONFIRM = 39;
	public static final int DESCRIPTION = 40;
	public static final int DETAILS = 41;
	public static final int DISABLE = 42;
	public static final int DISCARD = 43;
	public static final int DISMISS = 44;
	public static final int ENABLE = 45;
	public static final int EXIT = 46;
	/**
	 * FIRST_ROW_LABEL, SECOND_ROW_LABEL (96) and THIRD_ROW_LABEL (110) read my photos, shared with
	 * me and public.
	 */
	public static final int FIRST_ROW_LABEL = 47;
	public static final int FIRST_SCAN_STATUS = 48;
	public static final int FOLLOW = 49;
	public static final int HELP = 50;
	public static final int HELP_INTRO = 51;
	public static final int HELP_NOTE = 52;
	public static final int HELP_THUMBNAILS = 53;
	public static final int HELP_TITLE = 54;
	public static final int HELP_VIEWER = 55;
	public static final int HIDE_INFO = 56;
	public static final int IMAGE_LOADING_STATUS = 57;
	public static final int INACTIVE_OPTION = 58;
	public static final int LOADING = 59;
	public static final int LOADING_HINT = 60;
	public static final int MEDIA_COMMENT = 61;
	public static final int MENU_TITLE = 62;
	public static final int MODEL_NAME_DEFAULT = 63;
	public static final int MODEL_NAME_PRIMARY = 64;
	public static final int MODEL_NAME_SECONDARY = 65;
	/**
	 * MSG_WAIT selects the text saying that the service could not be reached and that the
	 * connection can be enabled again from Options.
	 */
	public static final int MSG_WAIT = 66;
	/**
	 * MSG_WEB_ACCOUNT fills {0} and {1}; MSG_WEB_ACCOUNT_PASSWORD fills {0}, {1} and {2}. Both
	 * need format with that many arguments.
	 */
	public static final int MSG_WEB_ACCOUNT = 67;
	public static final int MSG_WEB_ACCOUNT_PASSWORD = 68;
	public static final int NEW_COMMENTS = 69;
	public static final int NEW_COMMENT_LABEL = 70;
	public static final int NEW_IMAGES = 71;
	public static final int NEXT = 72;
	public static final int NOTICE_TITLE = 73;
	public static final int NO_CONTACTS_TITLE = 74;
	public static final int OK = 75;
	public static final int OPEN = 76;
	public static final int OPTIONS_TITLE = 77;
	public static final int PEOPLE_HINT = 78;
	public static final int PHONE_NUMBER_LABEL = 79;
	public static final int PROGRESS_LABEL = 80;
	public static final int PUBLISH = 81;
	public static final int QUITTING = 82;
	public static final int RECORD_READING_STATUS = 83;
	public static final int REMOVE = 84;
	public static final int RESET_ACCOUNT = 85;
	public static final int RETURN_TO_MAIN = 86;
	public static final int SAVE = 87;
	public static final int SCREEN_NAME = 88;
	public static final int SCREEN_NAME_CONFIRM = 89;
	public static final int SCREEN_NAME_FAILED = 90;
	public static final int SCREEN_NAME_INVALID = 91;
	public static final int SCREEN_NAME_SKIP = 92;
	public static final int SCREEN_NAME_TAKEN = 93;
	public static final int SCREEN_NAME_TITLE = 94;
	public static final int SEARCHING_STATUS = 95;
	public static final int SECOND_ROW_LABEL = 96;
	public static final int SELECT = 97;
	public static final int SEND = 98;
	public static final int SEND_COMMAND_LABEL = 99;
	public static final int SEND_IMAGE_MESSAGE = 100;
	public static final int SEND_IMAGE_TITLE = 101;
	public static final int SERVER_LABEL = 102;
	public static final int SETTINGS = 103;
	public static final int SHARE = 104;
	public static final int SHARE_LIST_TITLE = 105;
	public static final int SHOW_INFO = 106;
	/**
	 * SW_UPDATE_MESSAGE is the template Version {0} is available: {1}, with the version in args[0]
	 * and the description in args[1].
	 */
	public static final int SW_UPDATE_MESSAGE = 107;
	public static final int TERMS = 108;
	public static final int TERMS_TITLE = 109;
	public static final int THIRD_ROW_LABEL = 110;
	public static final int TITLE = 111;
	public static final int TITLE_MESSAGE = 112;
	public static final int UNFOLLOW = 113;
	public static final int UNFOLLOW_CONFIRM = 114;
	public static final int UNPUBLISH = 115;
	public static final int UPLOAD = 116;
	public static final int USERNAME = 117;
	public static final int VERSION_LABEL = 118;
	public static final int WAITING_STATUS = 119;
	/**
	 * The lower-case keys from 120 to 130 index the last eleven entries. exceptionMessage (124)
	 * places {3} before {2} in its text; because arguments are matched by index and not by
	 * position, args[3] is the log and args[2] is where it goes.
	 */
	public static final int alertTitle = 120;
	public static final int backLabel = 121;
	public static final int cancelLabel = 122;
	public static final int certificateMissingMessage = 123;
	public static final int exceptionMessage = 124;
	public static final int fileApiMissingMessage = 125;
	public static final int notWebDownloadMessage = 126;
	public static final int nullPointerMessage = 127;
	public static final int pimMissingMessage = 128;
	public static final int waitRegistrationMessage = 129;
	public static final int waitUploadMessage = 130;

	/**
	 * This array is private, so only the lookups below read it, and the order of its entries is
	 * the only link to the key values.
	 */
	private static final String[] TEXTS = {
		"About",
		"About",
		"Accept",
		"The application may not read your photos. Allow file access for it in the {0} application settings and start it again.",
		"To avoid repeated permission questions, allow file access for the application in the {0} application settings.",
		"Access rights",
		"Account",
		"Server: {0}\nUsername: {1}\nPassword: {2}",
		"Account details",
		"Update",
		"Start sharing your photos with the image exchange service?",
		"Image Exchange",
		"all",
		"Image Exchange",
		"Author",
		"Updating contacts",
		"Back",
		"Looking for new photos",
		"Reading cache",
		"Cancel",
		"Cancel",
		"Close",
		"Start",
		"Later",
		"OK",
		"Comments",
		"Comments",
		"Confirm",
		"Connection",
		"Status",
		"Registering",
		"Offline",
		"Connecting",
		"Connected",
		"Opening connection",
		"Continue",
		"Decline",
		"Delete from server",
		"Delete image",
		"Delete this image from the service?",
		"Description",
		"Details",
		"Disable",
		"Discard",
		"Dismiss",
		"Enable",
		"Exit",
		"my photos",
		"Finding photos",
		"Follow",
		"Help",
		"Image Exchange shares the photos of your phone.\n\n",
		"Fire opens the image menu, left soft key the options",
		"Up and down move between photos, right opens one, left goes back.",
		"Browsing photos",
		"In the photo view, up and down change the photo and 0 shows or hides its details.",
		"Hide info",
		"Loading image",
		"(not available)",
		"Loading",
		"Please wait",
		"media",
		"Image",
		"phone",
		"Application manager",
		"Applications",
		"The service could not be reached. Enable the connection from Options to try again later.",
		"Your web username is {0}. Sign in at {1}",
		"Your photos are also at {0}\nUsername: {1}\nPassword: {2}",
		"New comments",
		"New comment",
		"New photos",
		"Next",
		"Notice",
		"No contacts",
		"OK",
		"Open",
		"Options",
		"Select a person",
		"Phone number",
		"progress",
		"Publish",
		"Closing...",
		"Reading records",
		"Remove",
		"Reset account",
		"Return to main",
		"Save",
		"Username",
		"Publish",
		"Username {0} could not be saved. Try again later.",
		"Username {0} is not valid. Use 3 to 32 letters, digits, spaces or . _ : ' ( )",
		"Skip",
		"Username {0} is already taken. Choose another one.",
		"Public username",
		"Searching",
		"shared with me",
		"Select",
		"Send",
		"Send",
		"See my photo at {0}",
		"Send link",
		"Server",
		"Settings",
		"Share",
		"Share with",
		"Show info",
		"Version {0} is available: {1}",
		"Terms",
		"Terms of use",
		"public",
		"Title",
		"Image Exchange",
		"Unfollow",
		"Stop following and remove this author's images?",
		"Unpublish",
		"Upload",
		"Username",
		"Version",
		"Waiting",
		"Image Exchange",
		"Back",
		"Cancel",
		"The application is not signed. Install a signed version.",
		"Error: {0}\n{1}\nPlease send the log {3} to {2}",
		"This phone has no file access (JSR-75), which the application needs.",
		"Install the application from the service's download page.",
		"Internal error",
		"The phonebook cannot be read, so photos can only be shared with known users.",
		"Registration is still going on. Back waits for it, Cancel exits.",
		"Photos are still waiting to be uploaded. Back waits for them, Cancel exits.",
	};

	/**
	 * No placeholder handling: a template such as ACCOUNT_DETAILS comes back with its {0}, {1} and
	 * {2} still in it.
	 */
	public static String get(int key) {
		return TEXTS[key];
	}

	public static String getString(int key) {
		return TEXTS[key];
	}

	public static String text(int key) {
		return TEXTS[key];
	}

	/**
	 * Wraps the single argument in a one-element array. A null argument is joined in as the text
	 * null by string concatenation.
	 */
	public static String format(int key, String arg) {
		return format(key, new String[] { arg });
	}

	/**
	 * Alias of format(int, String[]).
	 */
	public static String text(int key, String[] args) {
		return format(key, args);
	}

	/**
	 * Alias of format(int, String[]).
	 */
	public static String get(int key, String[] args) {
		return format(key, args);
	}

	/**
	 * Replaces {i} with args[i]; a placeholder without an argument stays as it is.
	 */
	public static String format(int key, String[] args) {
		// A null args array throws NullPointerException at args.length; an empty array returns the
		// text unchanged.
		String text = TEXTS[key];
		for (int i = 0; i < args.length; i++) {
			// Only the markers {0} to {args.length-1} are searched for, so extra placeholders in
			// the text are left in place.
			String mark = "{" + i + "}";
			// indexOf finds only the first occurrence, so each index is filled at most once; none
			// of the texts repeats a placeholder.
			int at = text.indexOf(mark);
			if (at >= 0) {
				// Example: format(ACCOUNT_DETAILS, {"srv", "me", "pw"}) gives Server: srv,
				// Username: me and Password: pw on three lines. format(exceptionMessage, {"a",
				// "b", "c"}) gives Error: a, b, Please send the log {3} to c.
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}
}
