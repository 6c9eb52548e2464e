/*
 * Drives a full-screen image browser: it draws the top bar, options bar and status line itself,
 * and hands the content area to FocusBarWidget (main view), ImageList (people and thumbnail grids)
 * and ImageInfoOverlay (single photo). It keeps three image lists, own files from the file system,
 * shared images and public images, plus per-author indexes, and points currentImages at one of
 * them as viewMode steps between main, people, thumbnails and details. startLoading fills the
 * lists from the record store and from either a cache file or a full disk scan, then run() rescans
 * the disk on a background thread and rewrites the cache. Other components call in to add, update
 * or remove shared images, report public images and progress, and adjust new-comment and new-share
 * counters. Key handling, the scanner thread and network callbacks all change selectedIndex,
 * imageCount and currentImages; the scanning flag makes keyPressed drop keys while the scanner
 * edits the own list.
 */
package com.nokia.imageexchange.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Log;
import unnamed.MemoryUtil;

/**
 * Main screen of image exchange UI.
 */
public final class MainScreen extends GameCanvas implements Runnable
{
	/**
	 * Shared small system font. redraw fetches it again and puts it back on graphics. The
	 * constructor derives statusY and statusHeight from its height, so a font of another height
	 * moves the status text.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Special author used to show all shared images. */
	public static final ExchangeUser allAuthor = new ExchangeUser(-1, Strings.getString(Strings.ALL_AUTHORS),(String) null,false,false,false);

	/** Singleton instance. */
	private static MainScreen instance = null;

	private final ImageExchangeLite app;
	/** Number of images in the current view. */
	private int imageCount = 0;
	/** Selected index. */
	private int selectedIndex = 0;
	/** Selected index saved when leaving the people view. */
	private int savedIndex = 0;

	/**
	 * Bar geometry for wide screens. The constructor replaces all six values on narrow screens:
	 * contentTop 29 becomes 20 and bottomBarHeight 20 becomes 12. buttonY (contentTop-7, so 22 or
	 * 13) and buttonOffset (bottomBarHeight-2, so 18 or 10) are recomputed there because they are
	 * derived from the other two.
	 */
	private int contentTop=29; 
	private int bottomBarHeight=20;
	private int buttonY=contentTop-7;
	private int buttonOffset=bottomBarHeight-2;
	private int topBarY=2;
	private int bottomBarOffset=2;
	/** Screen width. */
	private int screenWidth;
	/** Screen height. */
	private int screenHeight;

	/** Photo area width. */
	private int contentWidth;
	/** Photo area height. */
	private int contentHeight;
	/** Y-coordinate of lower bar. */
	private int bottomBarY;
	/** Left and right side bars height. */
	private int sideBarHeight;
	/**
	 * Bottom anchor for the soft key icons. layout sets it to the screen height, or one pixel less
	 * on narrow screens.
	 */
	private int buttonRowY;
	/** Text area x-coordinate */
	private int statusX=22;
	/**
	 * Right edge of the right-aligned image counter. layout derives it from the screen width, and
	 * in landscape it stays left of the button column.
	 */
	private int counterX;
	/**
	 * statusY and iconY are recomputed in the constructor so that the text and the loading icon
	 * sit vertically centred in the band above buttonY.
	 */
	private int statusY = 2;
	private int iconY = 2;

	/** Width reserved for the buttons in landscape mode. */
	private int backWidth=0;
	/** Status bar height. */
	private static int statusHeight;

	/** Top bar image. */
	private static Image topBarImage = null;
	/** Options bar image. */
	private static Image optionsBarImage = null;
	/** Loading icon animation frames. */
	private static Image[] loadingIcons = null;

	/** Options button image. */
	private static Image optionsIcon = null;
	/** Middle key image. */
	private static Image middleButtonIcon = null;
	/** Exit image. */
	private static Image exitIcon = null;
	/** Back image. */
	private static Image backIcon = null;

	/** Own images. */
	private Vector ownImages;
	/** Shared images. */
	private Vector sharedImages;
	/** Public images. */
	private Vector publicImages;
	/** Currently displayed images. */
	private Vector currentImages;
	/** Authors of shared images. */
	private Vector authors = new Vector();

	/** Ids of skipped images */
	private Vector skippedIds = new Vector();

	/** First shared image followed by the first image of each author. */
	private Vector peopleImages = new Vector();

	/** Own images by url. */ 
	private Hashtable ownImageTable = new Hashtable();
	/** Shared images by image id (Long). */ 
	private Hashtable sharedImageTable = new Hashtable();
	/** Hashtable of authors => images */
	private Hashtable authorImages = new Hashtable();

	/** Image directory reader. */
	private FileConnection fileConnection = null;

	/**
	 * Opened lazily by loadRecords, restoreBackup or createBackup, with create set to true.
	 * loadRecords hands it to ImageData, and shutdown closes it.
	 */
	private RecordStore recordStore = null;


	/** Status indicator text. */
	private final String[] statusTexts = new String[] {
			Strings.getString(Strings.CONNECTION_STATE_START)+"...",
			Strings.getString(Strings.CONNECTION_STATE_PROGRESS)+"..",
			Strings.getString(Strings.CONNECTION_STATE_PROGRESS)+"...",
			Strings.getString(Strings.CONNECTION_STATE_BUSY)+"...",

			Strings.getString(Strings.CONNECTION_STATE_READY),
			Strings.getString(Strings.CONNECTION_STATE_IDLE),
			Strings.getString(Strings.FIRST_SCAN_STATUS)+":",
			Strings.getString(Strings.RECORD_READING_STATUS)+":",
			Strings.getString(Strings.CACHE_READING_STATUS)+":",
			Strings.getString(Strings.BACKGROUND_SCAN_STATUS),
			Strings.getString(Strings.IMAGE_LOADING_STATUS)+' ',
			Strings.getString(Strings.SEARCHING_STATUS)+"...",
			Strings.getString(Strings.WAITING_STATUS)+"...",
			""
	};

	/** Current status index. */
	private int statusIndex=0;
	/** Current connecting status index. */
	private int connectingIndex=5;
	/** Current background status index. */
	private int backgroundIndex=13;

	/** Record store name. */
	private String storeName = "Images";

	/** Image cache file url. */
	private String cachePath = null;
	/** Last directory on disk which was read. */
	private String lastDir = null;

	/** Selected author whose images are shown. */
	private ExchangeUser currentAuthor = null;

	/**
	 * Off-screen buffer of the GameCanvas. Every draw call in this class writes here and shows
	 * only after flushGraphics. The constructor fetches it again after switching to full screen.
	 */
	private Graphics graphics = getGraphics();

	/** Image context menu. */
	private ImageMenu imageMenu;

	/** First level items. */
	private FocusBarWidget topBar = null;
	/** Second level of items. */
	private ImageList imageGrid = null;
	/** Image viewer. */
	private ImageInfoOverlay imageView = null;

	/** Time after which a held key repeats. */
	private long keyDeadline = 0;

	/** Time of the last handled key press. */
	private long lastKeyTime = 0;

	/** View mode (main). */
	private static final int VIEW_MAIN = 0;
	/** View mode (people). */
	private static final int VIEW_PEOPLE = 1;
	/** View mode (thumbnails). */
	private static final int VIEW_THUMBNAILS = 2;
	/** View mode (details). */
	private static final int VIEW_DETAILS = 3;
	/** Which screen is visible. */
	private int viewMode = VIEW_MAIN;

	/** Maximum available view mode.  0 (main), 1 (people), 2 (thumbnails), 3 (photo). */
	private int maxViewMode=VIEW_MAIN;

	/** Hashtable of contact to Integers, number of new comments. */
	private Hashtable newCommentsByAuthor = new Hashtable();
	/** Hashtable of contact to Integers, number of new shares. */
	private Hashtable newSharesByAuthor = new Hashtable();

	/** New images. */
	private int newImageCount = 0;
	/** New comments count shown for the current author. */
	private int authorNewCount = 0;
	/** New comments on own images. */
	private int newCommentsOwn = 0;
	/** New comments on shared images. */
	private int newCommentsShared = 0;
	/** New shared images. */
	private int newSharedCount = 0;
	/** True on narrow screens. */
	private boolean narrowScreen;
	/** Quitting has been called. */
	private boolean quitting=false;

	/** True if cache is enabled. */
	private boolean cacheEnabled=false;
	/** True while the loading progress is shown in the top bar. */
	private boolean showProgress = true;
	/** Currently focused image in main list, it's thumbnail cannot be freed. */
	private ImageData focusedImage=null;

	/** No top bar row selected yet. */
	private static final int NO_SOURCE = -1;
	/** Own images row. */
	private static final int OWN_SOURCE = 0;
	/** Shared images row. */
	private static final int SHARED_SOURCE = 1;
	/** Public images row. */
	private static final int PUBLIC_SOURCE = 2;
	/** Current source of the images. */
	private int currentSource=NO_SOURCE;
	/** Maximum number of public images browsed, -1 for no limit. */
	private int publicImageLimit=-1;

	/** Current download progress percentage. */
	private int progress = 0;

	/** Loading animation frame currently shown. */
	private int loadingFrame = -1;

	/** True when user is browsing but has not yet gotten reponse to paging. */
	private boolean pagingBusy = false;
	/** True while the scanner adds or removes an own image. */
	private boolean scanning = false;
	/** True if original image scan from disk has finished. */
	private boolean scanFinished = false;
	/** True if own images were removed. */
	private boolean imagesChanged = false;
	/** True when portrait view is visible. */
	private boolean portrait = true;
	/** True if graphics may be flushed. */
	private boolean repaintEnabled = true;

	/** True if single author is allowed. */
	private boolean allowSingleAuthor = false;

	/** True if author only mode is enabled. */
	private boolean authorOnly = false;

	/** Number of thumbnails that can still be cached before memory runs low. */
	private int freeCache = 0;
	/** Highest cached entry in own images. */
	private int maxOwnIndex=-1;
	/** Highest cached entry in shared images. */
	private int maxSharedIndex=-1;

	/** Index of last object which was inserted to own images. */
	private int lastIndex = -1;

	/**
	 * Construction order matters. The store name and full-screen mode come first, then the icons
	 * (each load fails on its own and only logs), then the status geometry, layout, the top bar,
	 * and a first flush that shows the bars while the grid, overlay and image sizes are set up.
	 * The four Vectors are kept as references, so the caller and this screen share the same list
	 * objects.
	 */
	public MainScreen(ImageExchangeLite app, Vector ownImages, Vector sharedImages, Vector publicImages, boolean cacheEnabled) {
		// false keeps key events flowing to keyPressed instead of suppressing them for
		// getKeyStates polling only.
		super(false);

		this.app = app;

		this.ownImages = ownImages;
		// The main view starts counting own images, because currentImages points at the own list
		// until a source is chosen.
		this.currentImages = this.ownImages;
		this.sharedImages = sharedImages;
		this.publicImages = publicImages;
		this.cacheEnabled = cacheEnabled;
		// From here getInstance returns this object, including to the menu and widgets created
		// later in this constructor.
		instance = this;

		// An application property named ImagesDb replaces the default record store name.
		String s = ImageExchangeLite.getProperty("ImagesDb");
		if (s!=null) {
			storeName = s;
		}

		setFullScreenMode(true);		
		// Going full screen may give the canvas a new off-screen buffer, so its graphics is taken again.
		graphics = getGraphics();

		imageMenu = new ImageMenu(this);		

		screenWidth=getWidth();
		// 12 pixels are taken by the two 6-pixel side bars, so a screen counts as narrow when its
		// width is under 216. For example, 208 wide gives 196, which is under 204, so the screen
		// is narrow.
		narrowScreen=(screenWidth-12<204);
		if (narrowScreen) {
			contentTop=20;
			bottomBarHeight=12;
			buttonY=contentTop-7;
			buttonOffset=bottomBarHeight-2;
			// A negative topBarY draws the top bar image partly above the screen edge, and
			// bottomBarOffset pushes the options bar partly below it.
			topBarY=-11;
			bottomBarOffset=10;
		}

		Log.debug("mainScreen reading icons");
		try {
			// Each icon is loaded in its own try block, so one missing resource does not stop the
			// others. A failed load only logs and leaves that static field unchanged.
			optionsIcon = Image.createImage(narrowScreen ? "/com/nokia/imageexchange/client/icons/Options_small.png" : "/com/nokia/imageexchange/client/icons/Options.png");
		} catch (IOException e) {
			Log.error("Error reading options button icon: "+e);
		}
		try {
			middleButtonIcon = Image.createImage(narrowScreen ? "/com/nokia/imageexchange/client/icons/Middle_button_small.png" : "/com/nokia/imageexchange/client/icons/Middle_button.png");
		} catch (IOException e) {
			Log.error("Error reading middle button icon: "+e);
		}
		try {
			exitIcon = Image.createImage(narrowScreen ? "/com/nokia/imageexchange/client/icons/Exit_small.png" : "/com/nokia/imageexchange/client/icons/Exit.png");
		} catch (IOException e) {
			Log.error("Error reading exit button icon: "+e);
		}
		try {
			backIcon = Image.createImage(narrowScreen ? "/com/nokia/imageexchange/client/icons/Back_small.png" : "/com/nokia/imageexchange/client/icons/Back.png");
		} catch (IOException e) {
			Log.error("Error reading back button icon: "+e);
		}
		try {
			topBarImage = Image.createImage("/com/nokia/imageexchange/client/icons/TopBarBackground.png");
		} catch (IOException e) {
			Log.error("Error reading top bar background: "+e);
		}
		try {
			// The loading animation is one image plus copies rotated by 90, 180 and 270 degrees,
			// which gives the four frames that setLoadingIcon selects by index.
			loadingIcons = new Image[4];
			loadingIcons[0] = Image.createImage(narrowScreen ? "/com/nokia/imageexchange/client/icons/Loading_icon_small.png" : "/com/nokia/imageexchange/client/icons/Loading_icon.png");
			loadingIcons[1] = Image.createImage(loadingIcons[0], 0, 0, loadingIcons[0].getWidth(), loadingIcons[0].getHeight(), Sprite.TRANS_ROT90);
			loadingIcons[2] = Image.createImage(loadingIcons[0], 0, 0, loadingIcons[0].getWidth(), loadingIcons[0].getHeight(), Sprite.TRANS_ROT180);
			loadingIcons[3] = Image.createImage(loadingIcons[0], 0, 0, loadingIcons[0].getWidth(), loadingIcons[0].getHeight(), Sprite.TRANS_ROT270);
			// Centres the icon in the band above buttonY. For example, buttonY 22 and a 16-pixel
			// icon give iconY 3.
			iconY=(buttonY-loadingIcons[0].getHeight())/2;
		} catch (IOException e) {
			loadingIcons = null;
			Log.error("Error reading back button icon: "+e);
		}

		viewMode=VIEW_MAIN;
		// The status text starts 1, 14 or 22 pixels from the left, chosen by the device model.
		if (ImageExchangeLite.getModel()==ImageExchangeLite.SE) {
			statusX=1;
		} else if (ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S40_low) {
			statusX=14;
		} else {
			statusX=22;
		}
		// Centres the text in the band above buttonY. For example, buttonY 22 and a 14-pixel font
		// give 4. One model lifts the text by 2 more, but only when that keeps it at or below the
		// top edge.
		statusY=(buttonY-font.getHeight())/2; 
		if (ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S40_high && statusY>=2) {
			statusY-=2;				
		}
		// statusHeight is the height that clearStatusArea wipes: the lower of the text bottom and
		// the icon bottom. For example, text at 4 with font 14 ends at 18, and an icon at 3 with
		// height 16 ends at 19, so 19 is used.
		statusHeight=statusY+font.getHeight();
		if (loadingIcons[0]!=null && loadingIcons[0].getHeight()+iconY>statusHeight) {
			statusHeight=loadingIcons[0].getHeight()+iconY;
		}			

		// The font is set before layout, because layout already draws the bars.
		graphics.setFont(font);
		layout();

		topBar = new FocusBarWidget(this, graphics, narrowScreen);

		// Shows the canvas with its bars right away, before the grid and the overlay are built.
		ImageExchangeLite.setCurrent(this);
		flushGraphics();
		Log.debug("Splash screen shown");

		// Public browsing stops at 100 or 50 images on two device models. Every other model keeps
		// -1, which means no limit.
		if (ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S40_high) {
			publicImageLimit=100;
		} else if (ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S40_low) {
			publicImageLimit=50;
		}

		// The grid starts on the own list, matching currentImages.
		imageGrid = new ImageList(ownImages, graphics, narrowScreen, cacheEnabled);
		imageView = new ImageInfoOverlay(graphics, screenWidth, screenHeight, narrowScreen, cacheEnabled);
		// Integer division equals 1 for any screen at least as tall as wide but less than twice as
		// tall. For example, 320/240 is 1, so the flag is true, while a landscape 240/320 is 0, so
		// it is false.
		boolean fourByThree = screenHeight/screenWidth==1;
        Log.debug("Aspect ratio 4:3= "+fourByThree);
		// Passes the grid's current static thumbnail size, so this call has to come after the
		// ImageList constructor.
		ImageData.setImageSizes(screenWidth, screenHeight, ImageList.thumbWidth, ImageList.thumbHeight, fourByThree);
		Log.debug("MainScreen init: X="+screenWidth+" Y="+bottomBarY+'('+screenHeight+")"+" font height="+font.getHeight());
	}


	/**
	 * Recomputes every size from the current canvas and redraws the bars. It is called once by the
	 * constructor and again by sizeChanged. Example in portrait, 240x320, not narrow: bottomBarY
	 * 300, contentWidth 228, contentHeight 271, sideBarHeight 280.
	 */
	private void layout() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		String platform;

		// Portrait unless Nokia_S60 has a screen wider than tall; certain microedition.platform
		// prefixes stay portrait anyway. The platform lookup runs only when the earlier tests
		// fail.
		portrait = ImageExchangeLite.getModel()!=ImageExchangeLite.Nokia_S60 || screenHeight>=screenWidth
				|| (platform = System.getProperty("microedition.platform")).startsWith("NokiaE") && !platform.startsWith("NokiaE75");
		try {
			// Landscape uses the rotated background, because drawOptionsBar then tiles it down the
			// right edge instead of along the bottom.
			optionsBarImage = Image.createImage("/com/nokia/imageexchange/client/icons/OptionsBarBackground"+(portrait ? "" : "Rotated")+".png");
		} catch (IOException e) {
			Log.error("Error reading options bar background: "+e);
		}

		// On wide screens the options bar offset depends on orientation. Narrow screens keep the
		// 10 set in the constructor.
		if (!narrowScreen) {
			bottomBarOffset=(portrait ? 2 : 4);
		}
		// In landscape the back icon's width is reserved as a right-hand button column, and every
		// content width below is reduced by it.
		backWidth=(portrait ? 0 : backIcon.getWidth());
		// In landscape the options bar is on the right, so the content reaches the bottom edge.
		bottomBarY = screenHeight-(portrait ? bottomBarHeight : 0);
		contentWidth = screenWidth-12-backWidth;
		contentHeight = bottomBarY-contentTop;
		sideBarHeight = screenHeight-buttonY-(portrait ? buttonOffset : 0);
		buttonRowY = screenHeight;
		// Only the flag is recomputed for the new width. contentTop and the other bar values keep
		// what the constructor chose.
		narrowScreen=(screenWidth-12<204);
		if (narrowScreen) {
			--buttonRowY;
		}
		// The counter is right-aligned against counterX. One model keeps a fixed 24-pixel margin,
		// while the others use the screen edge or, in landscape, the button column.
		if (ImageExchangeLite.getModel()!=ImageExchangeLite.SE) {
			if (portrait) {
				counterX=screenWidth-1;
			} else {
				counterX=screenWidth-backWidth-4;
			}
		} else {
			counterX=screenWidth-24;
		}
		ImageData.setScaledCacheEnabled(cacheEnabled);

		// The bars are drawn with a full-screen clip. The clip is then narrowed to the content
		// rectangle, and it stays that way for the widgets that draw next.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (viewMode==VIEW_MAIN || viewMode==VIEW_THUMBNAILS) {
			drawTopBar();
			drawOptionsBar();
		}
		graphics.setClip(6, contentTop, contentWidth, contentHeight);
		// Screen size is part of the thumbnail memory budget, so the budget is estimated again
		// after every relayout.
		setupImageCache();
	}


	/**
	 * Returns the most recently constructed screen, or null before any exists.
	 */
	public static MainScreen getInstance() {
		return instance;
	}


	/**
	 * Called when screen rotates or resizes.
	 */
	protected final void sizeChanged(int w, int h) {
		if (Log.isDebugEnabled()) {
			Log.debug("Screen size changed width="+w+" (old="+screenWidth+") height="+h+" (old="+screenHeight+")");
			if (!isShown()) Log.debug("Screen is not shown");
			if (w==screenWidth && h==screenHeight) Log.debug("Screen size not changed");
		}
		// Skips the event when the canvas is hidden and the new size is not the old one rotated,
		// when nothing changed, or when no layout has run yet. For example, hidden at 240x320 and
		// told 320x240: w equals the old height, so the event is handled.
		if ((!isShown() && w!=screenHeight && h!=screenWidth)
				|| (w==screenWidth && h==screenHeight) || (screenWidth==0 && screenHeight==0)) {
			return;
		}

		try {
			layout();
			// The top bar gets the same content rectangle that layout computed.
			topBar.layout(6, contentTop, contentWidth, contentHeight);
			// Own thumbnails are cleared only when the grid picked a new thumbnail size, so they
			// are rebuilt at that size. Shared thumbnails are not touched here.
			int oldThumbHeight = ImageList.thumbHeight;
			int oldThumbWidth = ImageList.thumbWidth;
			imageGrid.recalculateLayout(narrowScreen);
			if (oldThumbHeight!=ImageList.thumbHeight || oldThumbWidth!=ImageList.thumbWidth) {
				Enumeration en = ownImages.elements();
				while (en.hasMoreElements()) {
					ImageData id = (ImageData)en.nextElement();
					id.clearThumbnail();
				}
			}
			imageGrid.reload();
			if (imageView!=null) {
				imageView.layout(w, h);
			}

			boolean fourByThree = screenHeight/screenWidth==1;
	        Log.debug("Aspect ratio 4:3= "+fourByThree);

			ImageData.setImageSizes(screenWidth, screenHeight, ImageList.thumbWidth, ImageList.thumbHeight, fourByThree);

			// Repaints only the current view. The people view is not redrawn by this method.
			if (viewMode==VIEW_MAIN) {	
				redrawContent();
				topBar.repaint();
			} else if (viewMode==VIEW_THUMBNAILS) {
				redrawContent();
				imageGrid.selectIndex(selectedIndex);
			} else if (viewMode==VIEW_DETAILS) {
				imageView.drawPhoto(true);
			}
			flushGraphics();
			repaint();

			// On one model a SessionStopTask is queued with callSerially, so it runs on the UI
			// thread after pending paint events.
			if (ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S60) {
				Log.trace("Starting redraw screen thread");
				Display.getDisplay(ImageExchangeLite.get()).callSerially(new SessionStopTask());
				Log.trace("Started redraw screen thread");
			}
		} catch (Exception e) {
			// Any failure during relayout is only logged, so it does not escape the system's size
			// callback.
			Log.error("Serious error UI size changed: "+e);
		}
	}


	/**
	 * The size argument is not read. Only the people view is redrawn.
	 */
	public final void redrawOnFontChange(int size) {
		if (viewMode==VIEW_PEOPLE) {
			redraw();
		}
	}


	public final void redraw() {
		try {
			// The font is fetched again so that its new height is used by the next drawing.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setFont(font);
			Log.debug("Redraw font height="+font.getHeight());
			if (viewMode==VIEW_MAIN) {
				redrawContent();
				topBar.repaint();
			} else if (viewMode==VIEW_PEOPLE || viewMode==VIEW_THUMBNAILS) {	
				redrawContent();
				imageGrid.selectIndex(selectedIndex);
			} else if (viewMode==VIEW_DETAILS) {
				imageView.drawPhoto(true);
			}
			flushGraphics();
			repaint();
		} catch (Exception e) {
			Log.error("Serious error UI redraw: "+e);
		}
	}


	/**
	 * Starts loading recordstore and possible re-scanning disk of images.
	 */
	public final void startLoading(String cachePath) {
		// Loading sequence: records first (status 7), then thumbnail prefetch, then the cache file
		// or a full scan (status 6), then contacts and grid reload. Navigation is opened after
		// that. When the cache supplied the own list, a background thread rescans the disk.
		// Otherwise the scan already ran, so stale entries are removed and the cache is written
		// here.
		this.cachePath=cachePath;
		setStatus(7);
		loadRecords();

		// Autoload thumbnails for people view.
		for (int i=0; i<authors.size() && i<imageGrid.getRowsPerPage()-1; i++) {
			// Prefetches the first image of each author for at most rowsPerPage-1 authors. The
			// first row of the people grid is taken by the overall shared entry.
			ExchangeUser c = (ExchangeUser)authors.elementAt(i);
			Vector v = (Vector)authorImages.get(c);
			ImageData id = (ImageData)v.firstElement();
			id.getThumbnail();
		}
		// Start autoloading thumbnails for shared view.
		for (int i=1; i<sharedImages.size() && i<imageGrid.getRowsPerPage(); i++) {
			// Prefetches shared thumbnails from index 1 up to the grid's rows per page.
			ImageData id = (ImageData)sharedImages.elementAt(i);
			id.getThumbnail();
		}
		// readImageCache and scanRoots count images by incrementing imageCount, so it must start
		// from zero.
		imageCount = 0;
		boolean readImages=false;
		// readImageCache returns false when there is no cache path, the file is missing, the
		// header or version is wrong, or no entry was read. The disk is then scanned with
		// scan=false, which appends images without counting them as new.
		if (!readImageCache(cachePath, ownImageTable)) {
			setStatus(6);
			scanRoots(ownImageTable, false);
		} else {
			readImages=true;
		}
		imageCount = currentImages.size();
		// Index 13 is the empty entry of statusTexts, so the status line goes blank.
		setStatus(13);
		clearStatusArea();

		ContactManager.getInstance().loadContacts();
		topBar.setSecondRowActive(sharedImages.size()>0);
		imageGrid.reload();			
		// From now on drawStatus writes into the status line instead of the top bar label, and the
		// counter is drawn.
		showProgress = false;
		topBar.hideTitle();
		setStatus(13);
		// maxViewMode stays VIEW_MAIN until loading ends, so handleSelect and the down key in the main
		// view do nothing before this point.
		maxViewMode = imageView!=null ? VIEW_DETAILS : VIEW_THUMBNAILS;
		ImagingClient.getInstance().signalResponse();
		// backgroundIndex stays at 9 until run() finishes, and shutdown waits on that.
		if (readImages) {
			Log.debug("Starting image scanning thread");
			setBackgroundStatus(9);
			new Thread(this).start();
			Log.debug("Image scanning thread started");
		} else {
			// The disk was already scanned, so remove missing images and write the cache now.
			removeMissingImages(ownImageTable, false);
			// ownImageTable is released after its leftovers are removed. run() releases it the
			// same way when its scan ends.
			ownImageTable = null;
			writeImageCache(cachePath);
		}
	}


	public final void showQuitScreen() {
		// Once set, keyPressed ignores every key.
		quitting=true;
		try {
			Image img = Image.createImage("/com/nokia/imageexchange/client/icons/Quitting.png");
			if (narrowScreen) {
				Log.debug("Quitting icon scaled down");

				// On narrow screens the image is halved by sampling every second pixel in each
				// direction. For each output pixel (x, y) a 1x1 clip is set there, and the source
				// is drawn at (-x, -y), so source pixel (2x, 2y) lands in it. For example, x=3
				// draws at -3 and shows source column 6.
				Image in = img;
				int w = in.getWidth();
				int h = in.getHeight();
			
				int zoom = 2;
				int outW = w / zoom;
				int outH = h / zoom;
			
				// A mutable image is needed to draw into. createImage(out) then makes an immutable
				// copy.
				Image out = Image.createImage(outW, outH);
				Graphics outg = out.getGraphics();
			
				for (int y = 0; y < outH; y++) {
					for (int x = 0; x < outW; x++) {
						outg.setClip(x, y, 1, 1);
						outg.drawImage(in, x - (x << 1), y - (y << 1), Graphics.LEFT | Graphics.TOP);
					}
				}

				img = Image.createImage(out);
			}
			graphics.drawImage(img,screenWidth/2,screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			// The label starts an eighth of the image height below the centre, so it overlaps the
			// lower part of the centred icon.
			graphics.drawString(Strings.getString(Strings.QUITTING), screenWidth/2, screenHeight/2+img.getHeight()/8, Graphics.TOP | Graphics.HCENTER);
		} catch (IOException e)
		{
			Log.error("Error reading closed icon: "+e);
		}
		flushGraphics();
		ImageExchangeLite.setCurrent(this);
		Log.debug("Main screen stopped");			
	}


	public final void shutdown() {
		// Writes a backup when the Backup property is End, case ignored. It then closes the record
		// store and polls backgroundIndex, which run() sets back to 13 only on normal completion.
		// The wait is at most 24 sleeps of 200 ms, about 4.8 s. If the scanner thread ended with
		// an exception, the full wait is used.
		if ("End".equalsIgnoreCase(ImageExchangeLite.getProperty("Backup"))) {
			createBackup();
		}

		try {
			if (recordStore!=null) recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			Log.error("Image store not closed: "+e);
		}

		// Wait for the background scanning to finish.
		int i=0;
		while (backgroundIndex!=13 && ++i<25) ExchangeUser.sleepMillis(200);		
	}


	/**
	 * Image scanning thread.
	 */
	public final void run() {
		// Background rescan on its own thread. It first scans the directory of the first own
		// image, then every root, with scanDirectory skipping that directory. It removes images
		// whose files were not seen, and rewrites the cache only if something changed. It finally
		// marks the scan finished and clears the background status.
		try {
			Log.debug("Image scanning starting.");

			int added = 0;
			ImageData id = null;
			if (ownImages.size()>0) {
				id = (ImageData)ownImages.firstElement();
			}

			// An empty own list skips the fast first directory and goes straight to the full root
			// walk.
			if (id!=null) {
				lastDir = id.getDirectory();
				if (lastDir!=null) {
					try {
						Log.debug("Reading image dir "+fileConnection);
						fileConnection = (FileConnection)Connector.open(lastDir, Connector.READ);
						if (!fileConnection.exists()) {
							Log.error("Image dir "+lastDir+" not found");
						} else {
							Log.debug("Image scanning last dir:"+lastDir);
							int oldSize = this.ownImages.size();
							// scanDirectory reads the shared fileConnection field, so the
							// connection must already be open on lastDir.
							int images = scanDirectory(ownImageTable, lastDir, true);
							// New images are counted from the growth of the own list, because
							// scanDirectory returns every image seen, not only new ones.
							added = this.ownImages.size()-oldSize;
							Log.info("Image scanned last dir:"+lastDir+" "+images+" images, "+ added +" new images");
						}

						// The connection is closed only after a normal scan. Exceptions are just
						// logged.
						fileConnection.close();
					} catch (IOException e) {
						Log.error("Image dir "+lastDir+" io error: "+e);
					} catch (IllegalArgumentException e) {
						Log.error("Illegal image dir "+lastDir+": "+e);
					} catch (SecurityException e) {
						Log.error("Cannot access dir "+lastDir+": "+e);
					} catch (Exception e) {
						Log.error("Cannot access dir "+lastDir+": "+e);
					}
				}	
			}


			// scanRoots skips lastDir, so that directory is not scanned twice.
			added += scanRoots(ownImageTable, true);
			// Entries still in ownImageTable are record or cache entries that the scan did not
			// find on disk.
			int removed = removeMissingImages(ownImageTable, true);
			// imagesChanged is also set by deleteOwnImage calls from outside the scan, so those
			// deletions reach the cache too.
			if (added>0 || removed>0 || imagesChanged) {
				writeImageCache(cachePath);
			} else {
				Log.debug("No new images or removed images found.");
			}
			// The next entry into or exit from the own view resets the new-image counter once this
			// is set.
			scanFinished = true;
			ownImageTable = null;

			setBackgroundStatus(13);			
			Log.debug("Image scanning done.");					
		} catch (Exception e) {
			// An exception here leaves backgroundIndex at 9, so shutdown then waits its full time.
			Log.error("Image scanning serious error terminating: "+e); 
		}
	}


	/**
	 * Switches to people view.
	 */
	private void showPeopleView() {
		// Returns to the author list. With no authors, or a single one while allowSingleAuthor is
		// false, there is nothing to choose: it falls back to the main view when all shared images
		// were shown, or to all shared images otherwise.
		Log.debug("setPeopleView");
		int oldViewMode = viewMode;
		viewMode=VIEW_PEOPLE;
		if (oldViewMode==VIEW_DETAILS) {
			redrawContent();
		}

		if (authors.size()==0 || (authors.size()==1 && !allowSingleAuthor)) {
			if (currentAuthor.equals(allAuthor)) { 
				imageGrid.setDetailMode(false);
				showMainView(false);
			} else {
				showSharedImagesView(allAuthor);
			}
		} else {
			// Restores the row saved when an author was opened.
			currentImages = peopleImages;
			selectedIndex = savedIndex;
			imageGrid.setDetailMode(true);
			imageCount = currentImages.size();
			// If the list shrank, the saved row moves up by one. For example, savedIndex 3 with
			// only 3 rows gives row 2.
			if (selectedIndex>imageCount-1) {
				--selectedIndex;
			}
			imageGrid.setItems(currentImages);
			imageGrid.selectIndex(selectedIndex);
			drawStatus();			
			flushGraphics();
		    ImageExchangeLite.setCurrent(this);
		}

		Log.debug("setPeopleView done");
	}


	/**
	 * Switches to shared images view for given author.
	 */
	private void showSharedImagesView(ExchangeUser author) {
		// A null author falls back to all shared images rather than failing.
		if (author == null) {
			Log.error("setSharedImagesView: null author");
			author = allAuthor;
		}
		Log.debug("setSharedImagesView: "+author.getIdentifier());

		viewMode = VIEW_THUMBNAILS;
		currentAuthor = author;
		// Opening a list clears its new-share marks: every shared image for allAuthor, or only
		// that author's images otherwise.
		if (author.equals(allAuthor)) {
			currentImages = sharedImages;
			clearNewShares();
		} else {
			currentImages = (Vector)authorImages.get(author);
			clearAuthorNewShares(author);
		}
		// Every opened list starts at its first image.
		selectedIndex = 0;
		imageCount = currentImages.size();
		imageGrid.setDetailMode(false);
		updateNewCountForAuthor();
		imageGrid.setItems(currentImages);
		imageGrid.selectIndex(selectedIndex);
		ImageExchangeLite.setCurrent(this);

		Log.debug("setSharedImagesView done");
	}


	/**
	 * Switches back to main view.
	 *
	 * @param allAuthors True if the shared images row should be deactivated and own images shown.
	 */
	private void showMainView(boolean allAuthors) {
		// With allAuthors true (used when the last shared image is gone), the shared row is
		// disabled, own images are shown again, and top bar focus moves back one row. After public
		// browsing currentImages is reset to own images so the public list is no longer counted.
		// Otherwise currentImages is left as it is.
		viewMode = VIEW_MAIN;
		if (allAuthors) {
			topBar.setSecondRowActive(false);
			currentImages = ownImages;
		} else if (currentSource==PUBLIC_SOURCE) {
			currentImages = ownImages;
		}
		selectedIndex = 0;
		imageCount = currentImages.size();
		redrawContent();
		if (allAuthors) {
			topBar.retreatSelection();
		}
		topBar.repaint();
		flushGraphics();
		ImageExchangeLite.setCurrent(this);
		Log.debug("setMainView done");
	}


	/**
	 * Handles key presses of all views.
	 *
	 * @param keyCode the pressed key
	 */
	protected final void keyPressed(int keyCode) {
		// Ignore key presses after quitting and while the scanner changes the image list
		if (quitting || scanning) {
			return;
		}
		try {
			// UP goes to the previous image, LEFT goes back, RIGHT selects, DOWN goes to the next
			// image, and FIRE opens the image menu or selects. Each branch returns, so only the
			// default branch reaches the repaint reset at the end.
			int action = getGameAction(keyCode);
			switch(action) {
			case UP:
				movePrevious();
				return;
			case LEFT:
				goBack();
				return;
			case RIGHT:
				handleSelect();
				return;
			case DOWN: {
				// In the main view DOWN moves the top bar focus. This happens only after
				// startLoading has raised maxViewMode.
				if (viewMode==VIEW_MAIN) {
					if (maxViewMode!=VIEW_MAIN) {
						topBar.advanceSelection();
					}
					return;
				}		
				// While a page request is pending, the press is dropped after a 150 ms pause, so
				// repeats do not pile up.
				if (pagingBusy) {
					// Paging is ignored while browsing.
					try {Thread.sleep(150);} catch (InterruptedException e) {}
					return;
				}
				// Public browsing stops one before the limit. For example, with a limit of 50,
				// index 49 is the last one reachable.
				if ((isPublicView() && publicImageLimit!=-1 && selectedIndex>=publicImageLimit-1) || new Date().getTime()-lastKeyTime<=40) {
					// Draw only every 40ms
					return;
				}
				lastKeyTime=new Date().getTime();
				String platform = System.getProperty("microedition.platform");
				// The listed model and platform prefixes get no held-key repeat, so each press
				// moves one item.
				boolean noRepeat = (ImageExchangeLite.getModel()==ImageExchangeLite.Samsung_old) || platform!=null && (platform.startsWith("NokiaN96") || platform.startsWith("NokiaE75"));
				long startKeyStates;
				boolean fast=true;
				do {
					// Each repeat step is aimed at 150 ms. This deadline is compared with the
					// clock after the step to work out how long to sleep.
					keyDeadline = System.currentTimeMillis() + 150;
					// Key state is sampled before the step. With noRepeat set, no repeat is done and
					// each press moves once.
					startKeyStates = noRepeat ? 0 : getKeyStates() & DOWN_PRESSED;
					// While paging is busy the selection does not move, and the loop only checks
					// whether the key is still held.
					if (!pagingBusy) {
						// At the end of the loaded items, only public browsing with more images on
						// the server can continue. Every other case ends the key press here.
						if (selectedIndex >= getImageCount()-1) {
							if (!isPublicView() || !ImagingClient.getInstance().hasMorePublicImages()) {
								// Already last image, cannot go down.
								return;
							}
							// End of current set of images reached, searching for more.
							if (publicImageLimit!=-1 && selectedIndex>=publicImageLimit-1) {
								return;
							}	
							// Waits up to 10 × 150 ms for the next page while the key stays held
							// and the selection is still the last one. If nothing has arrived, it
							// marks paging busy and shows the searching status. The selection
							// still moves past the end, and onPublicImagesReceived draws that slot
							// when the images come.
							int timeout=10;
							do {
								try {Thread.sleep(150);} catch (InterruptedException e) {}
							} while (selectedIndex >= getImageCount()-1 && (getKeyStates() & DOWN_PRESSED)!=0 && --timeout>0);
							if (selectedIndex >= getImageCount()-1) {							
								pagingBusy=true;
								setStatus(11); 
							}
						}
						// The selection moves even while paging is busy, so it can point one past
						// the loaded images until the page arrives.
						++selectedIndex;
						ImageData id;
						// In the own view, the thumbnail bytes of the image five rows back are
						// released, unless it is the focused image. For example, moving to index
						// 12 releases index 7.
						if (currentSource==OWN_SOURCE && selectedIndex-5>=0 && 
								(id=(ImageData)currentImages.elementAt(selectedIndex-5))!=focusedImage) {
							// Clear thumbnails which are not visible.
							id.clearThumbnailBytes();
						}
						// While paging, the details view shows a blank searching screen instead of
						// an image.
						if (viewMode == VIEW_DETAILS) {
							if (pagingBusy) {
								drawBlankScreen();
							} else {
								// In public view an image that setImage rejects is removed, and
								// the selection steps back one before trying again. In other views
								// the loop ends after one call, whatever setImage returns. The
								// author name is passed only when all shared images or public
								// images are shown.
								while (selectedIndex<getImageCount() && 													
										!imageView.setImage((ImageData)currentImages.elementAt(selectedIndex),
												selectedIndex, getImageCount(), currentAuthor!=null,
												currentAuthor!=null && currentAuthor.equals(allAuthor) || isPublicView() ?
														((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName() : null,
																fast) && isPublicView()) {
									removePublicImage(selectedIndex);
									--selectedIndex;
								}
							}
						} else if (viewMode == VIEW_PEOPLE || viewMode == VIEW_THUMBNAILS) {
							// In public view, flushes triggered inside the grid move are
							// suppressed, so the single flushGraphics below shows the result.
							if (isPublicView()) {
								repaintEnabled=false;
							}
							imageGrid.moveDown();
							repaintEnabled=true;
						} 
						if (viewMode != VIEW_DETAILS) {
							drawStatus();
						}
						flushGraphics();
						// Asks for the next public page when within 12 of the loaded end and under
						// the limit. For example, 40 loaded and index 28 starts browsing.
						if (isPublicView() && selectedIndex >= imageCount-12 && 
								(publicImageLimit==-1 || imageCount<publicImageLimit)) {
							ImagingClient.getInstance().startPublicBrowsing();
						}
					}
					// Repeats only when repeat is allowed, the key was down when this step
					// started, and it is still down now.
					if (noRepeat || (startKeyStates & DOWN_PRESSED)==0 || (getKeyStates() & DOWN_PRESSED)==0) {
						return;
					}
					// Turns the deadline into the remaining wait. For example, a 60 ms step leaves
					// a 90 ms sleep, and a step longer than 150 ms skips the sleep.
					keyDeadline-=System.currentTimeMillis();
					if (keyDeadline>0) {
						try {Thread.sleep(keyDeadline);} catch (InterruptedException e) {}
						if ((getKeyStates() & DOWN_PRESSED)==0 || (getKeyStates() & DOWN_PRESSED)==0) {
							return;
						}
					}
					// Only the first step of a press passes true as setImage's last argument. The
					// loop also ends as soon as the scanner starts editing the own list.
					fast=false;
				} while (!scanning);
				return;
			}
			case FIRE:
				// In the thumbnail and details views FIRE opens the image menu. In the main and
				// people views it behaves like select.
				if (viewMode!=VIEW_MAIN && viewMode!=VIEW_PEOPLE) {
					if (selectedIndex!=-1) {
						clearStatusBar();
						// Menu flags: connected when connectingIndex is 4 (the ready entry),
						// details reachable from the thumbnail view, and whether the details view
						// is showing.
						imageMenu.populate((ImageData)currentImages.elementAt(selectedIndex), connectingIndex==4,
								viewMode==VIEW_THUMBNAILS && maxViewMode==VIEW_DETAILS, viewMode==VIEW_DETAILS);
						return;
					}
					Log.error("No images");
					return;
				}
				handleSelect();
				return;
			default:
				// Key 0 toggles the info overlay, only in the details view.
				if (keyCode==KEY_NUM0 && viewMode==VIEW_DETAILS) {
					imageView.toggleInfo();
					return;
				}
				// Key codes -6 and -7 are used directly as left and right soft keys. Any other
				// code is mapped by its key name, and names that match neither soft key are logged
				// and ignored.
				if (keyCode!=-6 && keyCode!=-7) {
					// Map soft keys by their names.
					String keyName = getKeyName(keyCode);
					if (keyName==null) {
						Log.error("ImageList: unknown key="+keyCode+" action="+getGameAction(keyCode));
						return;
					}
					// A name whose text from index 5 is SOFT1, or from index 4 is LEFT, becomes
					// the left soft key.
					if (keyName.length()>=5 && keyName.substring(5).equalsIgnoreCase("SOFT1")
							|| keyName.length()>=4 && keyName.substring(4).equals("LEFT")) {
						keyCode = -6;
					} else {
						// Names shorter than 5, or whose text from index 5 is neither SOFT2 nor
						// RIGHT, are rejected. The remaining names become the right soft key.
						if (keyName.length()<5 || !keyName.substring(5).equalsIgnoreCase("SOFT2")
								&& !keyName.substring(5).equals("RIGHT")) {
							Log.error("ImageList: unknown key="+keyCode+" action="+getGameAction(keyCode));
							return;
						}
						keyCode = -7;
					}
				}
				switch(keyCode) {
				case -7:
					// The right soft key goes back from any view except main, where it asks to
					// confirm exit.
					if (viewMode>VIEW_MAIN) {
						goBack();
						return;
					}
					ImageExchangeLite.get().confirmExit();
					return;
				case -6:
					clearStatusBar();
					// The options menu is told whether a connection exists, meaning
					// connectingIndex is not 5, the idle entry.
					ImageExchangeLite.push(new OptionsMenu(connectingIndex!=5, this));
					return;	
				}
			}
		} catch (Exception e) {
			// Any failure during key handling is logged, and flushing is turned back on so a
			// failed public-view move does not leave the screen frozen.
			Log.error("Serious error UI: "+e);
			try {
				repaintEnabled=true;
				repaint();
			} catch (Exception ee) {
				Log.error("Serious error UI repaint: "+ee);
			}
		}
		// Early returns skip this line. The move paths turn the flag back on right after moving
		// the grid.
		repaintEnabled=true;
	}


	/**
	 * Called when Select is pressed in any of the views.
	 */
	final void handleSelect() {
		// Moves one view deeper, but only below maxViewMode. Before loading finishes maxViewMode
		// is VIEW_MAIN, so select does nothing. Without an overlay the thumbnail view is the
		// deepest.
		if (viewMode<maxViewMode) {
			if (viewMode == VIEW_MAIN) {
				int previous = currentSource;
				// The top bar row selects the source: 0 own, 1 shared, 2 public.
				currentSource=topBar.getSelectedRow();
				if (currentSource==SHARED_SOURCE) {
					// Same rule as showPeopleView: the people list needs two authors, or one when
					// allowSingleAuthor is set.
					if (authors.size()==0 || (authors.size()==1 && !allowSingleAuthor)) {						
						redrawContent();
						showSharedImagesView(allAuthor);
					} else {
						viewMode=VIEW_PEOPLE;
						// The people list is rebuilt: row 0 is the first shared image, standing
						// for all authors, and row i+1 is the first image of authors[i].
						// removeAuthor and removeSharedImage depend on this 1+index mapping.
						peopleImages.removeAllElements();						
						peopleImages.addElement(sharedImages.firstElement());

						int i;
						for (i=0; i<authors.size(); ++i) {
							ExchangeUser c = (ExchangeUser)authors.elementAt(i);					
							peopleImages.addElement(((Vector)authorImages.get(c)).firstElement());
						}
						currentImages = peopleImages;
						selectedIndex = 0;
						imageCount = currentImages.size();						
						redrawContent();
						imageGrid.setDetailMode(true);
						imageGrid.setItems(currentImages);
						imageGrid.selectIndex(selectedIndex);
					}
				} else if (currentSource==OWN_SOURCE) {
					viewMode = VIEW_THUMBNAILS;
					selectedIndex = 0;
					// The first visit to the own view after the background scan clears the
					// new-image counter.
					if (scanFinished) {
						resetNewCount();
						scanFinished = false;
					}
					// Grid items are replaced only when coming from another source, but the
					// selection is reset to the first image in either case.
					if (previous!=OWN_SOURCE) {
						currentImages = ownImages;
						currentAuthor = null;	
						imageCount = currentImages.size();
						imageGrid.setItems(currentImages);
					}
					updateNewCountForAuthor();
					redrawContent();
					imageGrid.selectIndex(selectedIndex);
				} else  {
					Log.debug("set public images view");
					// The public view opens empty with paging busy. onPublicImagesReceived clears
					// the busy flag once the first image is shown.
					setStatus(11);
					viewMode = VIEW_THUMBNAILS;
					imageCount = 0;
					selectedIndex = 0;
					pagingBusy=true;					
					currentImages = publicImages;
					currentAuthor = null;
					imageGrid.setItems(currentImages);
					updateNewCountForAuthor();
					redrawContent();
					imageGrid.selectIndex(selectedIndex);
					ImagingClient.getInstance().startPublicBrowsing();
					Log.debug("set public images view done");
				}
			} else if (viewMode == VIEW_PEOPLE) {
				// savedIndex lets showPeopleView return to this row. Row 0 means all authors
				// unless it is the only row, in which case its image's account is opened.
				savedIndex = selectedIndex;
				showSharedImagesView(selectedIndex==0 && currentImages.size()>1 ? allAuthor : ((ImageData)currentImages.elementAt(selectedIndex)).getAccount());
			} else {
				// From the thumbnail view to the details view: the whole screen is cleared to
				// black, then the selected image is shown if the index is still valid.
				viewMode++;
				graphics.setColor(0x000000);
				graphics.setClip(0,0,screenWidth,screenHeight);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				if (selectedIndex<currentImages.size()) {
					imageView.setImage((ImageData)currentImages.elementAt(selectedIndex),
							selectedIndex, getImageCount(), 
							currentAuthor!=null,
							currentAuthor!=null && currentAuthor.equals(allAuthor) || isPublicView() ? 
									((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName() : null,
							true);
				}
			}
			flushGraphics();
		}
	}


	/**
	 * Go back to one view.
	 */
	private void goBack() {
		// viewMode is decremented first, and its new value picks the action. Main view after the
		// people view; people list, public reset or main view after thumbnails; grid redraw after
		// details.
		if (viewMode>VIEW_MAIN) {
			--viewMode;			
			if (viewMode == VIEW_MAIN) {
				imageGrid.setDetailMode(false);
				showMainView(false);				
			} else if (viewMode == VIEW_PEOPLE) {
				// Own and public thumbnails have no people level, so they return straight to the
				// main view.
				if (currentSource == SHARED_SOURCE) {
					showPeopleView();
				} else if (currentSource == PUBLIC_SOURCE){
					// Leaving public browsing stops the requests, drops the list, runs the garbage
					// collector and estimates the thumbnail budget again before showing the main
					// view.
					ImagingClient.getInstance().stopPublicBrowsing();
					publicImages.removeAllElements();
					Runtime.getRuntime().gc();
					setupImageCache();
					pagingBusy=false;	
					showMainView(false);
				} else {					
					// Leaving the own view after the background scan clears the new-image counter.
					if (scanFinished) {
						resetNewCount();
						scanFinished = false;
					}
					showMainView(false);
				}
			} else {
				// Back from details to the thumbnail grid at the same selection.
				redrawContent();
				imageGrid.selectIndex(selectedIndex);
				flushGraphics();
			}
		}
	}


	/**
	 * Moves one item in view (if possible).
	 */
	private void movePrevious() {
		// Mirrors the DOWN path without paging: one step per 150 ms while UP is held, stopping at
		// index 0. In the main view UP moves the top bar focus instead.
		if (viewMode == VIEW_MAIN) {
			topBar.retreatSelection();
			return;
		}
		// Presses less than 40 ms after the previous handled one are ignored.
		if (new Date().getTime()-lastKeyTime<=40) {
			// Draw only every 40ms
			return;
		}
		lastKeyTime=new Date().getTime();
		String platform = System.getProperty("microedition.platform");
		boolean noRepeat = (ImageExchangeLite.getModel()==ImageExchangeLite.Samsung_old) || platform!=null && (platform.startsWith("NokiaN96") || platform.startsWith("NokiaE75"));
		long startKeyStates;
		boolean fast=true;
		do {
			// Checked on every repeat, so a held key stops at the first image.
			if (selectedIndex<=0) {
				return;
			}
			keyDeadline = System.currentTimeMillis() + 150;
			startKeyStates = noRepeat ? 0 : getKeyStates() & UP_PRESSED;
			ImageData id;
			--selectedIndex;
			// In the own view, the thumbnail bytes five rows below are released, unless it is the
			// focused image. For example, moving to index 7 releases index 12.
			if (currentSource==OWN_SOURCE && selectedIndex+5<imageCount && 
					(id=(ImageData)currentImages.elementAt(selectedIndex+5))!=focusedImage) {
				// Clear thumbnails which are not visible.
				id.clearThumbnailBytes();
			}
			if (viewMode == VIEW_DETAILS) {
				imageView.setImage((ImageData)currentImages.elementAt(selectedIndex),
						selectedIndex, getImageCount(), currentAuthor!=null,
						currentAuthor!=null && currentAuthor.equals(allAuthor) || isPublicView() ? 
								((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName() : null,
								fast);
			} else if (viewMode == VIEW_PEOPLE || viewMode == VIEW_THUMBNAILS) {
				if (isPublicView()) {
					repaintEnabled=false;
				}
				imageGrid.moveUp();
				repaintEnabled=true;
			}
			if (viewMode != VIEW_DETAILS) {
				drawStatus();
			}
			// Moving up ends any wait for a public page.
			if (pagingBusy) {				
				pagingBusy = false;
			}
			flushGraphics();
			// Repeats only when the key was down at the start of the step and is still down, and
			// never for models without repeat.
			if (noRepeat || (startKeyStates & UP_PRESSED)==0 || (getKeyStates() & UP_PRESSED)==0) {
				return;
			}
			keyDeadline-=System.currentTimeMillis();
			if (keyDeadline>0) {
				try {Thread.sleep(keyDeadline);} catch (InterruptedException e) {}
				if ((getKeyStates() & UP_PRESSED)==0 || (getKeyStates() & UP_PRESSED)==0) {
					return;
				}
			}
			fast=false;
		} while (!scanning);
	}


	private void redrawContent() {
		// Clears the whole screen to white and redraws the chrome. In the details view the three
		// draw calls return at once, so only the clear happens.
		graphics.setColor(0xffffff);
		graphics.setClip(0,0,screenWidth,screenHeight);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		drawTopBar();
		drawOptionsBar();
		drawStatus();
	}	


	final void refreshBackground() {
		// In portrait the bottom strip is wiped and redrawn. In landscape only the side bars are
		// repainted.
		if (viewMode!=VIEW_DETAILS) {
			if (portrait) {
				graphics.setClip(0,0,screenWidth,screenHeight);
				clearStatusBar();
				drawOptionsBar();
			} else {
				drawSideBars();
			}
		}
	}


	private void drawOptionsBar() {
		// The details view has no chrome. Elsewhere the background is tiled every 10 pixels along
		// the bottom edge in portrait, or down the right edge in landscape, offset past the edge
		// by bottomBarOffset, then side bars and buttons are drawn on top.
		if (viewMode==VIEW_DETAILS) {
			return;
		}		
		graphics.setClip(0,0,screenWidth,screenHeight);		
		if (portrait) {
			for (int i=0; i<screenWidth; i+=10) {
				graphics.drawImage(optionsBarImage, i, screenHeight+bottomBarOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			for (int i=0; i<screenHeight; i+=10) {
				graphics.drawImage(optionsBarImage, screenWidth+bottomBarOffset, i, Graphics.TOP | Graphics.RIGHT);
			}
		}
		drawSideBars();
		graphics.setColor(0x787881);
		drawButtons();
	}


	final void drawButtons() {
		// Portrait places options left, middle centred and exit or back on the right along the
		// bottom. Landscape stacks them on the right edge: exit or back at the top, middle at
		// mid-height, options at the bottom. Exit shows only in the main view.
		if (portrait) {
			graphics.drawImage(optionsIcon, 4, buttonRowY, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(middleButtonIcon, screenWidth/2, buttonRowY, Graphics.BOTTOM | Graphics.HCENTER );
			graphics.drawImage((viewMode==VIEW_MAIN ? exitIcon : backIcon), screenWidth-4, buttonRowY, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			graphics.drawImage(optionsIcon, screenWidth,buttonRowY, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(middleButtonIcon, screenWidth,screenHeight/2 , Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage((viewMode==VIEW_MAIN ? exitIcon : backIcon), screenWidth, 0 , Graphics.TOP | Graphics.RIGHT);
		}
	}


	/**
	 * Clear status bar background image.
	 */
	private void clearStatusBar() {
		if (viewMode==VIEW_DETAILS) {
			return;
		}		
		// A white strip starting 2 pixels above bottomBarY and bottomBarHeight tall.
		graphics.setColor(0xffffff);
		graphics.fillRect(0, bottomBarY-2, screenWidth, bottomBarHeight);
	}  


	/**
	 * Draw main view top bar background image.
	 */
	private void drawTopBar() {
		if (viewMode==VIEW_DETAILS) {
			return;
		}		
		// The clip starts at buttonY, so the top bar tiles never cover the status text above it.
		// Tiles are 6 pixels apart and stop at the button column.
		graphics.setClip(0,buttonY,screenWidth,screenHeight);
		for (int i=0; i<screenWidth-backWidth; i+=6) {
			graphics.drawImage(topBarImage, i, topBarY, Graphics.TOP | Graphics.LEFT);
		}
	}  


	private void drawSideBars() {		
		// Two 6-pixel grey strips from buttonY down: one at the left edge, one just left of the
		// landscape button column.
		graphics.setColor(0x909095);
		graphics.fillRect(0,buttonY,6,sideBarHeight);		
		graphics.fillRect(screenWidth-6-backWidth,buttonY,6,sideBarHeight);
	}


	/**
	 * Draws the status line.
	 */
	private void drawStatus() {
		// The details view has its own status drawing in the overlay.
		if (viewMode==VIEW_DETAILS) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		clearStatusArea();
		graphics.setColor(0x787881);
		boolean handled=false;
		// A connecting message wins unless the connection is idle (5) or ready (4).
		if (connectingIndex!=5 && connectingIndex!=4) {
			graphics.drawString(statusTexts[connectingIndex], statusX, statusY, Graphics.TOP | Graphics.LEFT);
			handled=true;
		}
		// While showProgress is on, the status goes to the top bar label, and status 10 appends
		// the progress percentage. The counter is skipped.
		if (showProgress) {
			graphics.setClip(6, contentTop, contentWidth, contentHeight);
			topBar.setLabel(statusIndex==10 ? statusTexts[statusIndex]+Strings.getString(Strings.PROGRESS_LABEL)+' '+progress+"%" : statusTexts[statusIndex]);
			return;
		}
		// Without a connecting message, the first matching case is shown: scan or search status
		// (with the loading frame for 11), download progress on one model, new comments for the
		// shown author, background scan with new image count, new own images, or the people hint.
		if (!handled) {
			if (statusIndex==6 || statusIndex==7 || statusIndex==11) {	
				graphics.drawString(statusTexts[statusIndex], statusX, statusY, Graphics.TOP | Graphics.LEFT);
				if (statusIndex==11 && loadingFrame>=0) {
					// The icon sits after the text with a gap of one font height.
					int pos = font.stringWidth(statusTexts[11])+font.getHeight();
					graphics.drawImage(loadingIcons[loadingFrame], statusX+pos, iconY, Graphics.TOP | Graphics.LEFT);					
				}
			} else if (statusIndex==10 && ImageExchangeLite.getModel()==ImageExchangeLite.Nokia_S40_low) {
				graphics.drawString(statusTexts[statusIndex]+progress+"%", statusX, statusY, Graphics.TOP | Graphics.LEFT);
			} else if (authorNewCount>0 && viewMode!=VIEW_MAIN && viewMode!=VIEW_PEOPLE) {
				graphics.drawString(Strings.getString(Strings.NEW_COMMENTS)
						+": "+authorNewCount, statusX, statusY, Graphics.TOP | Graphics.LEFT);
			} else if (backgroundIndex==9) {
				graphics.drawString(statusTexts[9]+(newImageCount>0 ? ": "+newImageCount : ""), statusX, statusY, Graphics.TOP | Graphics.LEFT);
			} else if (newImageCount>0 && viewMode==VIEW_THUMBNAILS && currentSource==OWN_SOURCE) {
				graphics.drawString(Strings.getString(Strings.NEW_IMAGES)
						+": "+newImageCount, statusX, statusY, Graphics.TOP | Graphics.LEFT);
			} else if (viewMode==VIEW_PEOPLE && currentSource==SHARED_SOURCE) {
				graphics.drawString(authorOnly ? Strings.getString(Strings.AUTHOR_ONLY_HINT) : Strings.getString(Strings.PEOPLE_HINT),
						statusX, statusY, Graphics.TOP | Graphics.LEFT);
			}
		} 
		// While records load (status 7) only the total is shown. Otherwise the position is shown,
		// for example index 4 of 20 is " 5/20".
		if (imageCount>0) {
			if (statusIndex==7) {			
				graphics.drawString(" "+imageCount, counterX, statusY, Graphics.TOP | Graphics.RIGHT);
			} else {
				graphics.drawString(" "+(selectedIndex+1)+'/'+(getImageCount()), counterX, statusY, Graphics.TOP | Graphics.RIGHT);
			}
		}		
	}


	private void updateCounter() {
		// During loading the count goes to the top bar. Afterwards it is part of the status line.
		if (showProgress) {
			topBar.setCountText(imageCount);			
		} else {
			drawStatus();
		}
	}


	public final void setProgress(int percentage) {
		// The details view draws progress in its own overlay instead of the status line.
		progress = percentage;
		if (viewMode==VIEW_DETAILS) {
			imageView.drawProgress(percentage);
		} else {
			drawStatus();
		}
		flushIfEnabled();
	}


	public final void setLoadingIcon(int frame) {
		// Frame 0–3 picks a rotation of the loading icon, and any negative value hides it.
		loadingFrame = frame;
		drawStatus();
		flushIfEnabled();
	}


	/**
	 * Clear status text for a new text or for transparent text.
	 */
	private void clearStatusArea() {
		graphics.setColor(0xffffff);
		if (showProgress) {
			graphics.setClip(6, contentTop, contentWidth, contentHeight);
			topBar.clearRightLabel();
		} else {
			// Wipes only the text band between statusX and counterX, statusHeight tall.
			graphics.fillRect(statusX, 0, counterX-statusX, statusHeight);
		}
	}   


	/**
	 * Sets status text to given status index and updates UI.
	 */
	public final void setStatus(int index) {
		statusIndex = index;
		// Starting the image loading status resets the percentage, so the previous load's value is
		// not shown. The index must be within 0–13, the size of statusTexts.
		if (index==10) {
			progress=0;
		}
		drawStatus();
		flushIfEnabled();
		Log.debug("Status set to: "+statusTexts[index]);
	}


	public final String getStatusText(int index) {
		return statusTexts[index];
	}


	public final String getConnectingText() {
		return statusTexts[connectingIndex];
	}


	/**
	 * Sets connecting status text to given status index and updates UI.
	 */
	public final void setConnectingStatus(int index) {
		connectingIndex = index;
		// While the top bar shows progress, a band starting at statusX and counterX wide is wiped
		// first.
		if (showProgress) {
			graphics.setColor(0xffffff);
			graphics.fillRect(statusX, 0, counterX, statusHeight);
		}
		drawStatus();
		flushIfEnabled();
		Log.debug("Connecting status set to: "+(statusTexts[connectingIndex]!=null ? statusTexts[connectingIndex] : connectingIndex+""));
	}


	/**
	 * Sets background status text to given status index and updates UI.
	 */
	private void setBackgroundStatus(int index) {
		// Set to 9 when the background scan starts and 13 when it ends. shutdown polls for 13.
		backgroundIndex = index;
		drawStatus();
		flushIfEnabled();
		Log.debug("Background status set to: "+(statusTexts[backgroundIndex]!=null ? statusTexts[backgroundIndex] : connectingIndex+""));
	}


	final void refreshView() {
		// Redraws the selected item, then the bars around the content.
		if (selectedIndex>=0) {
			refreshItem(selectedIndex);
		}
		refreshBackground();
		
	}


	final void refreshSelected() {
		if (selectedIndex>=0) {
			refreshItem(selectedIndex);
		}
	}


	final void refreshImage(ImageData id) {
		int i;
		// Only images in the current list are redrawn, and the clip is set to the content area
		// first.
		if ((i=currentImages.indexOf(id))>=0) {
			graphics.setClip(6, contentTop, contentWidth, contentHeight);
			refreshItem(i);
		}
	}


	/**
	 * Refresh item for index.
	 */
	private void refreshItem(int index) {
		// Indices outside 0 to getImageCount()-1 are ignored. Only the thumbnail grid redraws a
		// row, if it is visible. The details view redraws only the selected image, and the people
		// view nothing.
		if (index<0) {
			return;
		}
		if (index>=getImageCount()) {
			return;
		}
		if (viewMode==VIEW_THUMBNAILS) {
			imageGrid.drawRowIfVisible(index, true);
		} else if (viewMode==VIEW_DETAILS && index==selectedIndex) {	
			imageView.drawPhoto(true);
		}
		flushIfEnabled();
	}


	/**
	 * Scans all file system roots for images.
	 * 
	 * @return number of new images
	 */
	private int scanRoots(Hashtable ownImageTable, boolean scan) {
		// Walks every file system root through the shared fileConnection field, which
		// scanDirectory reads. A failing root is logged and the next is tried. It returns how much
		// imageCount grew. With scan=true that growth is counted only while the own list or no
		// list is current, so it is not always the number of new files.
		int count = 0;
		// Growth is measured from here because scanDirectory increments imageCount directly.
		int start = this.imageCount;
		String url = null;
		Log.printMemoryLine();
		long startTime = System.currentTimeMillis();
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			try {
				String root = (String)roots.nextElement();
				url = "file:///"+root;
				Log.debug("Reading image dir "+url);
				// Must be opened before scanDirectory, which lists and walks this same connection.
				fileConnection = (FileConnection)Connector.open(url, Connector.READ);
				if (!fileConnection.exists()) {
					Log.error("Image dir "+url+" not found");
				} else {
					count+=scanDirectory(ownImageTable, url, scan);
				}
				fileConnection.close();
				Log.printMemoryLine();
			} catch (IOException e) {
				Log.error("Image dir "+url+" io error: "+e);
			} catch (IllegalArgumentException e) {
				Log.error("Illegal image dir "+url+": "+e);
			} catch (SecurityException e) {
				Log.error("Cannot access dir "+url+": "+e);
			} catch (Exception e) {
				Log.error("Cannot access dir "+url+": "+e);
			}
		}
		long t = System.currentTimeMillis();
		float diff = ((float)(t-startTime)/1000);
		if (count>0) {
			Log.info("Images read: "+count+" in "+diff+" secs "+diff/count+" secs/image, "+(imageCount-start)+" new images");
		} else {
			Log.info("No images read");			
		}
		// Files seen are only logged. The return value is the imageCount growth.
		return imageCount-start;
	}


	/**
	 * Scans one file system directory for images.
	 * 
	 * @return number of images found
	 */
	private int scanDirectory(Hashtable ownImageTable, String dir, boolean scan) {
		int count = 0;
		try {
			// Recursive walk over the directory that fileConnection points at. Images already
			// known through ownImageTable are removed from the table, so its leftovers are missing
			// files. New ones are inserted sorted. With scan=false known images are also appended,
			// since the list is being built from scratch.
			Enumeration fileList = fileConnection.list();
			String fileName;
			while (fileList.hasMoreElements()) {
				fileName = (String)fileList.nextElement();	
				String fullName = dir+fileName;
				// Accepts names longer than 4 characters ending in .jpg, .png or .jpeg, case
				// ignored.
				if (fileName.length()>4 && (fileName.substring(fileName.length()-4).equalsIgnoreCase(".jpg") || 
						fileName.substring(fileName.length()-4).equalsIgnoreCase(".png") ||
						fileName.substring(fileName.length()-5).equalsIgnoreCase(".jpeg"))) {
					// The table holds images already loaded from records or the cache, keyed by
					// full file URL.
					ImageData id = (ImageData)ownImageTable.get(fullName);
					if (id==null) {
						id = new ImageData(null, fullName);
						// The scanning flag makes keyPressed drop keys while the own list visible
						// to the user changes.
						if (scan && currentSource==OWN_SOURCE) {
							scanning=true;
						}
						int index = addOwnImage(id);
						if (scan) {
							if (Log.isDebugEnabled()) {
								Log.debug("New image: "+id.getImageUrl());
							}					
							if (currentSource==OWN_SOURCE) {
								// Keeps the same image selected when one is inserted at or before
								// it. For example, selection 5 with an insert at 2 gives 6.
								// Selection 0 stays put.
								if (selectedIndex>0 && index<=selectedIndex) {
									++selectedIndex;
								}
								// The grid is updated in place, and redrawn only in the thumbnail
								// view.
								imageGrid.insertItem(index, (viewMode == VIEW_THUMBNAILS));		
								++imageCount;
							} else if (currentSource==NO_SOURCE) {
								++imageCount;
							}
							++newImageCount;
							drawStatus();
							topBar.setTopPictureCount(newImageCount, viewMode==VIEW_MAIN);
						} else {
							// Without scan every image is new, so it is only counted.
							++imageCount;
						}
						scanning=false;
					} else {
						// Known images are appended in disk order during a full scan, but they are
						// not re-added during a rescan.
						if (!scan) {
							addOwnImage(id);
							++imageCount;
						}	
						ownImageTable.remove(fullName);
					}
					++count;
					// A full scan updates the visible count after each image, which shows loading
					// progress.
					if (!scan) {
						updateCounter();
						flushGraphics();
					}
				} else if (fileConnection.isDirectory() && fileName.endsWith("/") && 
						!fileName.equals("_PAlbTN/") && !fullName.equals(lastDir) && 
						!fullName.equals("file:///C:/predefgallery/predefgraphics/predefwallpapers/")) {
					if (Log.isTraceEnabled()) {
						Log.trace("Reading dir "+fullName);
					}
					// Descends into the subdirectory on the same connection and climbs back with
					// "..", so the parent's enumeration stays valid. The thumbnail folder _PAlbTN,
					// lastDir and one fixed wallpaper folder are skipped.
					fileConnection.setFileConnection(fileName);					
					if (fileConnection.exists()) {
						count+=scanDirectory(ownImageTable, fullName, scan);
						fileConnection.setFileConnection("..");		
					} else {
						Log.debug("Image dir "+fullName+" not found");
					}
				}				
				// On the background thread each entry yields, so the UI thread keeps running
				// during long scans.
				if (scan) {
					Thread.yield();
				}
			}
		} catch (IllegalArgumentException e) {
			Log.error("IAEX: "+e);
		} catch (IOException e) {
			Log.error("Error reading own images: "+e);
		} catch (Exception e) {
			Log.error("Error reading own images: "+e);
		}
		if (count>0 && Log.isTraceEnabled()) { 				
			Log.trace("Image dir "+dir+" images="+count);
		}
		return count;
	}


	private int removeMissingImages(Hashtable ownImageTable, boolean scan) {
		Log.debug("Remove images start");
		// Every entry left in the table is an image whose file was not found. Each one still in
		// the own list is deleted along with its record.
		Enumeration en = ownImageTable.elements();
		int removed = 0;
		while (en.hasMoreElements()) {
			ImageData id = (ImageData) en.nextElement();
			int index = ownImages.indexOf(id);
			if (index!=-1) {
				Log.debug("Removing own image "+id.getImageUrl());
				deleteOwnImage(index, scan);
				++removed;
			}				 
		}
		Log.debug("Removed "+removed+" non-existing images");
		return removed;
	}


	public final void deleteOwnImage(int index, boolean scan) {
		// Out-of-range indices and null entries are only logged.
		if (index<0 || index>=ownImages.size()) {
			Log.error("Cannot delete own image with index="+index);
			return;
		}
		// Key presses are blocked while the visible own list changes during a scan.
		if (scan && currentSource==OWN_SOURCE) {
			scanning=true;
		}	

		ImageData id = (ImageData)ownImages.elementAt(index);
		if (id==null) {
			Log.error("Cannot delete non-existing own image with index="+index);
			return;
		}
		// Delete record.
		id.delete();
		ownImages.removeElementAt(index);		
		// Marks the cache as stale, so run() rewrites it.
		imagesChanged = true;

		// The grid is told only when the own list is the current one. With no source chosen only
		// the count changes.
		if (currentSource==OWN_SOURCE) {
			imageGrid.removeItem(index, (viewMode == VIEW_THUMBNAILS));
			updateCounter();
			flushIfEnabled();
			--imageCount;
		} else if (currentSource==NO_SOURCE) {
			--imageCount;
			updateCounter();
			flushIfEnabled();
		}
		scanning=false;
	}


	/**
	 * Reads ImageData entries for faster image loading.	 
	 *
	 * @return true if any images were read.
	 */
	private boolean readImageCache(String imageCacheUrl, Hashtable ownImageTable) {
		if (imageCacheUrl==null) {
			Log.debug("No image cache");
			return false;
		}
		FileConnection fc= null;
		int imageCountInCache = 0;
		int read=0;

		long startTime = System.currentTimeMillis();
		DataInputStream input = null;
		try {
			Log.debug("Reading image cache "+imageCacheUrl);
			fc = (FileConnection)Connector.open(imageCacheUrl, Connector.READ);
			if (!fc.exists()) {
				Log.error("Image cache "+imageCacheUrl+" not found");
				fc.close();
				return false;
			}
			setStatus(8);
			input = fc.openDataInputStream();
			try {
				// A wrong marker or version rejects the whole file, so the caller falls back to a
				// disk scan.
				String magic = input.readUTF();
				if (!magic.equals("LIC")) {
					Log.error("Incorrect image cache file "+imageCacheUrl);
					input.close();
					fc.close();
					return false;
				}
				int version = input.readInt();
				if (version!=1) {
					Log.error("Unsupported image cache file "+imageCacheUrl+" version="+version);
					input.close();
					fc.close();
					return false;
				}
				// The stored count is only shown in the top bar and checked against the number
				// read. Reading is driven by the end of the file.
				imageCountInCache = input.readInt();
				Log.debug("Image cache file reading "+imageCountInCache+" images");
				if (showProgress) {
					topBar.setCountText(imageCountInCache);
				}
				String root = null;
				// Loops until readUTF reaches the end of file, which ends the data normally.
				while (true) {
					String fileName = input.readUTF();
					if (fileName==null) {
						Log.error("Image cache read null url");
						continue;
					}
					// A directory entry changes the prefix for the file names that follow, without
					// adding an image.
					if (fileName.startsWith("file:///")) {
						root = fileName;
						if (Log.isTraceEnabled()) {
							Log.trace("Image cache root "+root);
						}
						continue;
					}
					// A directory R followed by the name n gives the image URL R+n.
					String fullName = root+fileName;
					long timestamp = input.readLong();
					// Images already loaded from a record keep that object and its metadata.
					// Others are created from the cached timestamp and added to the table, so the
					// rescan treats them as known.
					ImageData id = (ImageData)ownImageTable.get(fullName);
					if (id==null) {
						id = new ImageData(fullName, timestamp);
						ownImageTable.put(fullName, id);
					} 
					// Appended in file order, which matches the sorted order writeImageCache
					// saved.
					ownImages.addElement(id);
					++imageCount;
					++read;	
					if (Log.isTraceEnabled()) {
						Log.trace("Image cache file "+fullName+' '+timestamp);
					}		
				}
			} catch (EOFException e) {
				// End of cache file reached.
			} catch (Exception e) {
				Log.error("Serious error when reading image cache file: "+e); 
			}
			if (input!=null) {
				input.close();
				input=null;
			}
			if (fc!=null) {
				fc.close();
				fc=null;
			}
			if (imageCount>0) {
				// Reset insertion index.
				lastIndex=0;
			}	
			Log.printMemoryLine();
			long t = System.currentTimeMillis();
			float diff = ((float)(t-startTime)/1000);
			if (read>0) {
				Log.info("Images cache read: "+read+" in "+diff+" secs "+diff/read+" secs/image");		
			} else {
				Log.info("No cached images read");
			}
			// A count mismatch is only logged, and the entries read are kept.
			if (read!=imageCountInCache) {
				Log.error("Images cache read "+read+" images, but expected "+imageCountInCache);				
			}
		} catch (IOException e) {
			Log.error("Image cache "+imageCacheUrl+" io error: "+e);
			return false;
		} catch (SecurityException e) {
			Log.error("Cannot access image cache "+imageCacheUrl+": "+e);
			return false;
		} catch (Exception e) {
			Log.error("Cannot access image cache "+imageCacheUrl+": "+e);
			return false;
		} finally {
			if (input!=null) {
				try {
					input.close();
				} catch (Exception e) {}
			}
			if (fc!=null) {
				try {
					fc.close();
				} catch (Exception e) {}
			}
		}

		// True means the own list came from the cache. The caller then runs the rescan on a
		// background thread instead of a blocking scan.
		return imageCount>0;
	}


	/**
	 * Writes ImageData entries for faster image loading.
	 */
	private void writeImageCache(String imageCacheUrl) {
		if (imageCacheUrl==null) {
			Log.debug("No image cache");
			return;
		}

		FileConnection fc= null;
		int written = 0;

		long startTime = System.currentTimeMillis();
		DataOutputStream output = null;
		try {
			Log.debug("Writing image cache "+imageCacheUrl);
			// The old file is deleted and a new one is created, so the whole list is always
			// rewritten.
			fc = (FileConnection)Connector.open(imageCacheUrl);
			if (fc.exists()) {
				Log.debug("Deleting old image cache ");
				fc.delete();
				Log.debug("Deleted image cache ");
			}
			Log.debug("Creating image cache "+imageCacheUrl);
			fc.create();
			output = fc.openDataOutputStream();
			try {
				// Must match readImageCache: marker, version 1 and the count of own images.
				output.writeUTF("LIC");
				int version = 1;
				output.writeInt(version);
				output.writeInt(ownImages.size());
				String prevRoot = null;
				// URLs are split at the last slash. The directory is written only when it differs
				// from the previous image's, so two images in one folder give directory, name1,
				// ts1, name2, ts2.
				for (int i=0; i<ownImages.size(); i++) {
					ImageData id = (ImageData)ownImages.elementAt(i);
					String url = id.getImageUrl();
					int index = url.lastIndexOf('/');
					String root = url.substring(0, index+1);
					String fileName = url.substring(index+1);					
					if (!root.equals(prevRoot)) {
						output.writeUTF(root);
						if (Log.isTraceEnabled()) {
							Log.trace("Root: "+root);
						}
						prevRoot = root;
					}
					output.writeUTF(fileName);
					output.writeLong(id.getTimestamp());
					Log.trace("File: "+fileName+' '+id.getTimestamp());
					++written;
				}				
			} catch (EOFException e) {
			}
			if (output!=null) {
				output.flush();
				output.close();
				output=null;
			}
			if (fc!=null) {
				fc.close();
				fc=null;
			}
			Log.printMemoryLine();
		} catch (IOException e) {
			Log.error("Image cache "+imageCacheUrl+" io error: "+e);
		} catch (SecurityException e) {
			Log.error("Cannot access image cache "+imageCacheUrl+": "+e);
		} catch (Exception e) {
			Log.error("Cannot access image cache "+imageCacheUrl+": "+e);
		} finally {
			if (output!=null) {
				try {
					output.flush();
					output.close();
				} catch (Exception e) {}
			}
			if (fc!=null) {
				try {
					fc.close();
				} catch (Exception e) {}
			}
		}
		long t = System.currentTimeMillis();
		float diff = ((float)(t-startTime)/1000);
		if (written>0) {
			Log.info("Images cache wrote: "+written+" in "+diff+" secs "+diff/written+" secs/image");		
		} else {
			Log.info("No cached images written");
		}
	}


	/**
	 * Reads images from the record store and creates ImageData objects for them.
	 */
	private int loadRecords() {
		Log.debug("Read records start");
		int count = 0;

		long startTime=0;
		try {
			// Opens the store, creating it if missing, and shares it with ImageData. Each record
			// goes through readImageRecord: a result of 1 is counted, and 0 or -1 (changed,
			// missing or unreadable image) deletes the record. An invalid ID on that delete is
			// ignored.
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(storeName, true);
			}
			Log.debug("Record store records="+recordStore.getNumRecords()+", memory reserved="+recordStore.getSize()+" bytes, memory available="+recordStore.getSizeAvailable()+" bytes");

			ImageData.setRecordStore(recordStore);

			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			startTime=System.currentTimeMillis();
			while (recordEnum.hasNextElement()) {
				int id = recordEnum.nextRecordId();				
				ByteArrayInputStream byteInput = new ByteArrayInputStream(recordStore.getRecord(id));
				DataInputStream dataInput = new DataInputStream(byteInput);
				// The record stream is left positioned after the URL for ImageData to read the
				// rest.
				int read = readImageRecord(id, dataInput);
				if (read==1) {
					++count;
					if (showProgress) {
						topBar.setCountText(count);
					}
					flushGraphics();
				} else {
					try {
						recordStore.deleteRecord(id);
					} catch (InvalidRecordIDException e) {}
				}
				try {
					dataInput.close();
				} catch (IOException e) {}
				try {
					byteInput.close();	
				} catch (IOException e) {}				
			}
		} catch (RecordStoreException e) {
			Log.error("Image record read error: "+e);
		} catch (Exception e) {
			Log.error("Image record read error: "+e);
		}
		long t = System.currentTimeMillis();
		float diff = ((float)(t-startTime)/1000);
		Log.debug("Read "+count+" records"+(count>0 ? " in "+diff+" secs "+diff/count+" secs/record" : ""));
		return count;
	}


	private int readImageRecord(int recordId, DataInputStream dataInput) {
		FileConnection fc = null;
		// Returns 1 to keep the record, 0 when its metadata was discarded, and -1 when the file is
		// gone or the record cannot be read.
		int visible = 1;
		try {
			// Every record starts with the image URL, and the rest is parsed by ImageData.
			String url = dataInput.readUTF();					
			fc = (FileConnection)Connector.open(url, Connector.READ);
			// The file must exist for shared entries as well as own ones.
			if (!fc.exists())
			{
				Log.debug("Image = "+url+" has been deleted");
				return -1;
			}
			long timestamp = fc.lastModified();
			ImageData image = new ImageData(url, recordId, dataInput);

			// Remote shared entries go to the shared lists. The rest are own images checked
			// against their files.
			if (image.isSharedRemote()) {
				addSharedImageEntry(image, false);
			} else {
				// A file modified after the stored timestamp is checked by recomputing its image
				// id. A different id discards the old metadata, and the same id only refreshes the
				// timestamp.
				if (timestamp > image.getTimestamp())
				{
					if (!arraysEqual(ImagingClient.getInstance().calculateImageId(url), image.getImageId()))
					{
						image.delete();
						visible=0;
						Log.info("Image = "+url+" has been changed, old metadata is discarded.");
					} else {
						image.setTimestamp(timestamp);
						Log.info("Image = "+url+" changed timestamp has beed updated.");
					}
				}
				// Kept own images are registered with the client and put into ownImageTable by
				// URL, so the cache read and the disk scan reuse these objects.
				if (visible == 1) {
					ImagingClient.getInstance().addUploadedImage(image);
					ownImageTable.put(url, image);
				}
			}
		} catch (IOException e) {
			Log.error("Error reading image record: "+e);
			return -1;
		} finally {
			if (fc!=null) {
				try {
					fc.close();
				} catch (IOException e) {}
			}
		}
		return visible;
	}


	/**
	 * Restores images and associated data from backup 
	 */
	public final boolean restoreBackup() {	
		Log.debug("restoreBackup: started");		
		String workDir = ImageExchangeLite.getWorkDir();
		if (workDir == null) {
			Log.error("writeBackup: no backup dir");
			return false;
		}
		// Backup layout: UTF "LIB", int version 1, the account data, then each record as an
		// unsigned short length followed by its bytes.
		String fileName = workDir+"backup.dat";

		FileConnection fc= null;
		int read = 0;

		DataInputStream input = null;
		try {
			Log.debug("Reading backup "+fileName);
			fc = (FileConnection)Connector.open(fileName, Connector.READ);
			if (!fc.exists()) {
				Log.error("Backup file "+fileName+" not found");
				return false;
			}
			input = fc.openDataInputStream();
			try {
				// A wrong marker returns false without touching the record store.
				String magic = input.readUTF();
				if (!magic.equals("LIB")) {
					Log.error("Incorrect backup file "+fileName);
					return false;
				}
				int version = input.readInt();
				if (version==1) {				
					Log.debug("Backup restore account");
					// The account data is read before the records because it comes first in the
					// file.
					ImagingClient.getInstance().readBackup(input);
					Log.debug("Backup restore images");
					Log.debug("Restore backup deleting old records");
					if (recordStore == null) {
						recordStore = RecordStore.openRecordStore(storeName, true);
					}
					// Every existing record is deleted before the backup records are added.
					RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
					Log.debug("Creating backup of images");
					while (recordEnum.hasNextElement()) {
						int id = recordEnum.nextRecordId();
						recordStore.deleteRecord(id);
					}
					Log.debug("Restore backup deleted old records");
					// The buffer starts at 1000 bytes and is replaced by a larger one when a
					// record needs it.
					int bufferSize = 1000;
					byte [] buffer = new byte[bufferSize];
					while (true) {
						// A zero length or a short read ends the loop without reaching end of
						// file. Only the EOF path below returns true.
						int len = input.readUnsignedShort();
						if (len>0) {
							if (len>bufferSize) {
								bufferSize=len;
								buffer = new byte[bufferSize];
							}
							// A single read call must deliver the whole record, otherwise
							// restoring stops here.
							int bytes = input.read(buffer, 0, len);
							if (bytes==len) {
								recordStore.addRecord(buffer, 0, len);
								++read;
								continue;
							}
							Log.error("restoreBackup: read only "+bytes+
									" bytes, but expected "+len);
						}
						break;
					}
					Log.info("Images restored: "+read);
				} else {
					Log.error("Unsupported backup file "+fileName+" version="+version);
				}
			} catch (EOFException e) {
				// Running out of data after the last record is the normal end of a backup.
				Log.info("Images restored: "+read);
				return true;
			} catch (Exception e) {
				Log.error("Serious error when reading backup file: "+e); 
			}
			if (input!=null) {
				input.close();
				input=null;
			}
			if (fc!=null) {
				fc.close();
				fc=null;
			}
		} catch (IOException e) {
			Log.error("Backup "+fileName+" io error: "+e);
			return false;
		} catch (SecurityException e) {
			Log.error("Cannot access backup "+fileName+": "+e);
			return false;
		} catch (Exception e) {
			Log.error("Cannot access backup "+fileName+": "+e);
			return false;
		} finally {
			if (input!=null) {
				try {
					input.close();
				} catch (Exception e) {}
			}
			if (fc!=null) {
				try {
					fc.close();
				} catch (Exception e) {}
			}
		}

		// Reached for an unsupported version, a stop on a zero length or short read, or a read
		// failure other than end of file.
		return false;
	}


	/**
	 * Writes data of images and accounts to backup.	 
	 */
	public final boolean createBackup() {
		Log.debug("createBackup: started");
		String workDir = ImageExchangeLite.getWorkDir();
		if (workDir == null) {
			Log.error("createBackup: no backup dir");
			return false;
		}
		// The file is replaced each time, and its layout matches what restoreBackup reads.
		String fileName = workDir+"backup.dat";

		FileConnection fc= null;
		DataOutputStream output = null;
		try {
			Log.debug("Writing backup "+fileName);
			fc = (FileConnection)Connector.open(fileName);
			// Any existing backup is deleted before the new one is created.
			if (fc.exists()) {
				Log.debug("Deleting old backup ");
				fc.delete();
				Log.debug("Deleted backup ");
			}
			Log.debug("Creating backup "+fileName);
			fc.create();
			output = fc.openDataOutputStream();

			// File id
			output.writeUTF("LIB");
			int version = 1;
			output.writeInt(version);

			// Write account data
			ImagingClient.getInstance().writeBackup(output);
			
			// The store is opened here too, because this can run before loadRecords.
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore(storeName, true);
			}
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			int id=0;
			int written=0;
			Log.debug("Creating backup of images");
			while (recordEnum.hasNextElement()) {
				id = recordEnum.nextRecordId();
				byte[] data = recordStore.getRecord(id);
				// The length is written as a 16-bit value, read back with readUnsignedShort.
				output.writeShort(data.length);
				output.write(data);				
				++written;
			}		
			Log.info("Created backup of images="+written);
			Log.debug("createBackup: done");
		} catch (IOException e) {
			Log.error("Backup "+fileName+" io error: "+e);
			return false;
		} catch (SecurityException e) {
			Log.error("Cannot access backup "+fileName+": "+e);
			return false;
		} catch (Exception e) {
			Log.error("Cannot access backup "+fileName+": "+e);
			return false;
		} finally {
			Log.debug("createBackup: finally entered");
			if (output!=null) {
				try {
					output.flush();
					output.close();
				} catch (Exception e) {}
			}
			if (fc!=null) {
				try {
					fc.close();
				} catch (Exception e) {}
			}
		}
		// True once every record was written. Any earlier failure returns false from the catch
		// blocks.
		return true;
	}


	/**
	 * Adds own image in sorted position. Currently images are sorted by timestamp. 
	 * 
	 * @return index where the item was inserted at.
	 */
	private int addOwnImage(ImageData id) {
		// Keeps own images in descending timestamp order. lastIndex is a cursor left at the last
		// insert, so nearby timestamps are found with few comparisons. A zero timestamp or no
		// cursor yet appends and sets the cursor to 0.
		long ts = id.getTimestamp();
		if (ts==0 || lastIndex==-1) {
			// No timestamp or no position yet, just append.
			ownImages.addElement(id);
			lastIndex = 0;
			return ownImages.size()-1;
		} 
		// A newer image moves the cursor up until the element above is newer. For example,
		// [90,70,60,50] with cursor 2 and 80: index 1 holds 70, not newer; index 0 holds 90,
		// newer, so 80 goes in at 1.
		if (ts>((ImageData)ownImages.elementAt(lastIndex)).getTimestamp()) {
			for (;lastIndex>0; lastIndex--) {
				if (((ImageData)ownImages.elementAt(lastIndex-1)).getTimestamp()>ts) {
					break;
				}
			}
		} else {
			// An equal or older image moves the cursor down past every newer element. For example,
			// [90,70,50] with cursor 0 and 60 passes 90 and 70 and goes in at 2.
			do {
				lastIndex++;
			} while (lastIndex<ownImages.size() && ((ImageData)ownImages.elementAt(lastIndex)).getTimestamp()>ts);
		}
		ownImages.insertElementAt(id, lastIndex);
		return lastIndex;
	}


	/**
	 * Inserts image in sorted position. Currently images are sorted by timestamp. 
	 * 
	 * @param v Insert in this Vector.
	 * @param id Insert this ImageData.
	 * @param index Index where scanning is started.
	 *
	 * @return index where the item was inserted at.
	 */
	private static int insertSorted(Vector v, ImageData id, int index) {
		// Inserts into a list sorted newest first, scanning only from index onwards. Shared images
		// start at newSharedCount, so older images never go above the block of new shares at the
		// front.
		long ts = id.getTimestamp();
		// A start beyond the list appends the image.
		if (v.size()<=index) {
			// Just add
			v.addElement(id);
			return index;
		}
		// An image at least as new as the one at index goes in at index. An older one moves
		// forward to the first element that is not newer. For example, [100,80,60] from index 1
		// with 70 goes in at 2.
		if (ts<((ImageData)v.elementAt(index)).getTimestamp()) {
			for (;index<v.size(); index++) {
				if (((ImageData)v.elementAt(index)).getTimestamp()<=ts) {
					break;
				}
			}
		}
		v.insertElementAt(id, index);
		return index;
	}


	/**
	 * Adds new shared image, or updates it if it already exists.
	 * 
	 * @param imageId Shared image object identifier (oid).
	 * @param authorId Account object id of the author, can be null.
	 * @param authorName Name of the author.
	 * @param title The image title.
	 * @param description The image description.
	 * @param thumbnailUrl Url of thumbnail image, can be null.
	 * @param publicImage True if image is public.
	 * @param timestamp The timestamp of the image.
	 * @param comments Comments of the image.
	 * @param newImage True if image is new.
	 */
	public final void addSharedImage(Long imageId, Long authorId, String authorName, 
			String title, String description, String thumbnailUrl, 
			boolean publicImage, long timestamp, Vector comments,
			boolean newImage) {
		Log.debug("Adding shared image "+
				"oid="+imageId+" title="+description+" from="+authorName);
		
		// Images are keyed by object id, so a repeated id updates the existing entry instead of
		// adding a second one.
		ImageData id = (ImageData)sharedImageTable.get(imageId);
		boolean update = false;
		if (id!=null) {
			id.updateShared(title, authorName, description, thumbnailUrl, timestamp, comments);
			update=true;			
		} else {
			// A null author id is stored as -4L.
			id = new ImageData(imageId.longValue(), authorId!=null ? authorId.longValue() : -4L, 
					authorName, title, description, thumbnailUrl, publicImage, timestamp, comments, newImage);
			// New images with a known author prefetch their thumbnail when caching is enabled.
			if (authorName!=null && cacheEnabled) {
				id.getThumbnail();
			}
		}

		addSharedImageEntry(id, update);
	}


	/**
	 * Updates shared image.
	 * 
	 * @param imageId Shared image object identifier (oid).
	 * @param title The image title, null if not changed.
	 * @param description The image description, null if not changed.
	 * @param comments New comments of the image, null if not changed.
	 */
	public final void updateSharedImage(Long imageId, String title,
			String description, Vector comments) {
		Log.debug("Updating shared image "+
				"oid="+imageId+
				" title="+title+
				" description="+description+
				" comments="+comments);
		ImageData id = (ImageData)sharedImageTable.get(imageId);
		if (id==null) {
			Log.error("Shared image oid="+imageId+" does not exist");
			return;
		}
		
		// Only non-null fields are applied. A call with all three null is rejected.
		if (title==null && description==null && comments==null) {
			Log.error("Shared image oid="+imageId+" nothing to do");
			return;
		}

		if (title!=null) {
			id.setTitle(title);
		}
		if (description!=null) {
			id.setDescription(description);
		}
		if (comments!=null) {
			id.setComments(comments);
		}
		// Re-entered as an update, so its position is recomputed without changing the counters.
		addSharedImageEntry(id, true);
	}


	/**
	 * Adds shared image entry.
	 */
	public final void addSharedImageEntry(ImageData id, boolean update) {
		if (id==null) {
			Log.error("Trying to add null shared image");
			return;
		}		
		// Files the image in the shared list, in its author's list and in the author order used by
		// the people view. Repeated calls for one image move it rather than duplicate it.
		ExchangeUser c = id.getAccount();
		if (c==null) {
			// An unknown account with a non-negative id is registered as a contact and looked up
			// again. A negative id only allows the people view for a single author.
			if (id.getAccountId()>=0) {
				if (ContactManager.getInstance().addContact(new Long(id.getAccountId()), id.getAuthor(), null, false, false,false, true, false)) {
					c = ContactManager.getInstance().getContactById(id.getAccountId(), id.getAuthor());
				}
			} else {
				allowSingleAuthor = true;
			}
		}
		Log.debug("Adding shared image "+
				"oid="+id.getOid()+
				" title="+id.getTitle()+
				" from="+(c!=null ? c.getIdentifier() : ""));
		// The image is removed first, so reinsertion places it by its current timestamp and
		// new-share state.
		sharedImages.removeElement(id);
		// Table entry, author order and new-share counters change only on the first add, never on
		// updates.
		if (!update) {
			sharedImageTable.put(new Long(id.getOid()), id);
			if (c!=null) {
				// Update author vector so we know if to show people or shared images dialog.
				if (id.isNewShare()) {
					authors.removeElement(c);
					authors.insertElementAt(c, 0);
				} else if (!authors.contains(c)) {
					authors.addElement(c);
				}
				// Each new share raises the total shown in the top bar and the per-author count
				// used by countNewSharesFor.
				if (id.isNewShare()) {
					++newSharedCount;
					topBar.setBottomCount(newSharedCount, viewMode==VIEW_MAIN);
					if (c!=null) {
						int n = 0;
						Integer i = (Integer)newSharesByAuthor.get(c);
						if (i!=null) {
							n = i.intValue();
						}
						newSharesByAuthor.put(c, new Integer(n+1));
					}
				}
			}
		}		
		// New shares always go to the front. Others are sorted below the new-share block.
		if (id.isNewShare()) {
			sharedImages.insertElementAt(id, 0);
		} else {
			insertSorted(sharedImages, id, newSharedCount); 
		}
		if (c!=null) {
			// Remove old image entry
			Vector v = (Vector)authorImages.get(c);
			// The author's list is created on first use. Later it is re-sorted from the start,
			// since it has no new-share block.
			if (v==null) {
				v = new Vector();
				v.addElement(id);
				authorImages.put(c, v);
			} else {
				v.removeElement(id);
				insertSorted(v, id, 0);
			}
		}
		// The first shared image enables the shared row of the top bar.
		if (sharedImages.size()==1) {
			topBar.setSecondRowActive(true);
		}
		Log.debug("Shared image "+id.getOid()+
				" title="+id.getTitle()+
				" from="+id.getAuthor()+
				(update ? " updated" : " added"));
	}


	/**
	 * Gets shared image, null if entry does not exist.
	 */
	public final ImageData getSharedImage(Long oid)	{
		return (ImageData)sharedImageTable.get(oid);
	}


	/**
	 * Returns true if one of the own images has the given object identifier.
	 */
	public final boolean isOwnImage(Long oid) {
		// Linear search over own images. A null oid throws when it is unboxed.
		for (int i=0; i<ownImages.size(); i++) {
			if (((ImageData)ownImages.elementAt(i)).getOid()==oid.longValue()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Removes the current shared image.
	 * 
	 * @return true if current author removed.
	 */
	public final boolean removeCurrentShared() {
		// Removes the selected image of the current list, passing its index so no search is
		// needed.
		return removeSharedImage(new Long(((ImageData)currentImages.elementAt(selectedIndex)).getOid()), selectedIndex);
	}


	/**
	 * Removes all shared image from an author.
	 * 
	 * @return true if current author removed.
	 */
	public final boolean removeAuthorImages(ExchangeUser c) {
		if (c==null) {
			Log.error("Removing author images: no author");
			return false;
		}
		boolean authorRemoved = false;
		Log.debug("Removing author images for "+c.getIdentifier());
		// The author's people row is dropped first, while authors still holds the author's
		// position.
		removeAuthor(c);
		Vector v = (Vector)authorImages.get(c);
		if (v!=null) {
			int newComments = 0;
			for (int i=0; i<v.size(); i++) {
				ImageData id = (ImageData)v.elementAt(i);
				newComments+=id.getNewCommentCount();
				--imageCount;
				// Each removed image shrinks the count, and the selection moves up when the
				// removed position is before it or the selection is now past the end.
				if (i<selectedIndex || selectedIndex>imageCount-1) {
					--selectedIndex;
				}
				sharedImageTable.remove(new Long(id.getOid()));
				sharedImages.removeElement(id);
				id.delete();
			}
			if (newComments>0) {
				removeNewComments(c, newComments);
			}
			authorImages.remove(c);
			// Row 0 of the people list is refreshed to the newest remaining shared image. When
			// none remain, the shared row is disabled.
			if (sharedImages.size()>0 && peopleImages.size()>0) {
				peopleImages.setElementAt(sharedImages.firstElement(), 0);							
			} else if (sharedImages.size()==0) {
				topBar.setSecondRowActive(false);	
			}
			// During public browsing the view is left alone.
			if (currentSource!=PUBLIC_SOURCE) {
				if (sharedImages.size()==0) {
					showMainView(true);
				} else if (currentAuthor!=null && currentAuthor.equals(c)) {
					// The view falls back to the people list, with currentAuthor set to the author
					// now at the saved row.
					currentAuthor = (ExchangeUser)authors.elementAt(savedIndex-1);
					showPeopleView();
					authorRemoved=true;	
				} else if (currentAuthor!=null && currentAuthor.equals(allAuthor)) {
					// In the all-authors list the grid reloads its thumbnails, and the selection
					// is redrawn in whichever view is open.
					imageCount = currentImages.size();
					if (imageGrid!=null) {
						imageGrid.clearThumbnails();
						imageGrid.loadVisibleThumbnails(false);
					}
					if (viewMode==VIEW_THUMBNAILS) {
						imageGrid.selectIndex(selectedIndex);
						drawStatus();
						flushIfEnabled();
					} else if (viewMode==VIEW_DETAILS) {
						imageView.setImage((ImageData)currentImages.elementAt(selectedIndex),
								selectedIndex, getImageCount(), true, 
								currentAuthor!=null && currentAuthor.equals(allAuthor) ? ((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName() : null,
										true);
						flushGraphics();
					}
				}				
			} 
		}
		Log.debug("Removed author images for "+c.getIdentifier());
		return authorRemoved;
	}


	/**
	 * Removes one shared image.
	 * 
	 * @return true if current author removed.
	 */
	public final boolean removeSharedImage(Long oid, int sharedIndex) {
		boolean authorRemoved = false;
		// Only remote shared images are removed. Other images with this id return false and
		// nothing changes.
		ImageData id = (ImageData)sharedImageTable.get(oid);
		if (id!=null) {
			Log.debug("Removing shared image oid="+oid+" index="+sharedIndex+" title="+id.getTitle());
			// Author bookkeeping: new comments are subtracted, the image leaves the author's list,
			// and an author left with no images is dropped from the people list. The author's
			// people row otherwise shows the new first image. New-share counters go down by one.
			if (id.isSharedRemote()) {
				ExchangeUser c = id.getAccount();
				if (c!=null) {
					int newComments = id.getNewCommentCount();
					if (newComments>0) {
						removeNewComments(c, newComments);
					}
					Vector v = (Vector)authorImages.get(c);
					if (v!=null) {
						v.removeElement(id);
						if (v.size()==0) {
							removeAuthor(c);
						} else if (sharedIndex==0 && peopleImages.size()>0) {
							int index = 1+authors.indexOf(c);
							peopleImages.setElementAt(v.firstElement(), index);							
						}						
					} 
					if (id.isNewShare()) {
						if (newSharedCount>0) {
							--newSharedCount;
							topBar.setBottomCount(newSharedCount, viewMode==VIEW_MAIN);
						}
						if (c!=null) {
							int n = 0;
							Integer i = (Integer)newSharesByAuthor.get(c);
							if (i!=null) {
								n = i.intValue();
							}
							if (n>0) {
								if (--n<=0) {
									newSharesByAuthor.remove(c);
								} else {
									newSharesByAuthor.put(c, new Integer(n));
								}
							}
						}
					}
				}

				// The image leaves the global list and table whatever its author state.
				sharedImages.removeElement(id);
				sharedImageTable.remove(oid);
				// Row 0 of the people list always shows the newest shared image.
				if (sharedImages.size()>0 && peopleImages.size()>0) {
					peopleImages.setElementAt(sharedImages.firstElement(), 0);							
				}
				if (sharedImages.size()==0) {
					showMainView(true);
				} else if (currentAuthor!=null && (currentAuthor.equals(allAuthor) || currentAuthor.equals(c))) {
					// Only the list on screen is adjusted: all authors, or the removed image's own
					// author.
					--imageCount;
					if (imageCount==0) {
						if (!currentAuthor.equals(allAuthor) && authors.size()>0) {
							currentAuthor = (ExchangeUser)authors.elementAt(savedIndex-1);
						}						
						showPeopleView();
						authorRemoved=true;	
					} else {
						// -1 means the caller did not know the position, so it is looked up in the
						// current list.
						if (sharedIndex==-1) {
							sharedIndex = indexOfSharedImage(oid);
						}
						if (imageGrid!=null) {
							imageGrid.removeItem(sharedIndex, (viewMode == VIEW_THUMBNAILS));
						}
						boolean currentRemoved = sharedIndex==selectedIndex;
						boolean changeSelected = false;
						// The selection stays on the same image. For example, selection 4 with
						// index 2 removed gives 3. A selection past the end moves up too.
						if (sharedIndex<selectedIndex || selectedIndex>imageCount-1) {
							changeSelected = true;
							--selectedIndex;
						}
						if (viewMode==VIEW_THUMBNAILS) {
							drawStatus();		
							flushIfEnabled();
						} else if (viewMode==VIEW_DETAILS) {
							// When the shown image was removed, the details view shows the new
							// selection. When only its position changed, the "n/m" info is
							// redrawn.
							if (currentRemoved) {
								imageView.setImage((ImageData)currentImages.elementAt(selectedIndex),
									selectedIndex, getImageCount(), true,
									currentAuthor!=null && currentAuthor.equals(allAuthor) ? ((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName() : null,
									true);
								flushGraphics();
							} else if (changeSelected) {
								imageView.updateInfo(selectedIndex, getImageCount());
								flushGraphics();
							}
						}
					}
				}
				id.delete();
				Log.debug("Shared image "+oid+" removed");				
				return authorRemoved;
			} 
		} else {
			Log.error("Trying to remove a non-shared image: "+oid+" index="+sharedIndex);			
		}		
		return false;
	}


	/**
	 * Removes author from the people list.
	 */
	public final boolean removeAuthor(ExchangeUser c) {
		if (c==null) {
			Log.error("Remove author: no author given");
			return false;
		}
		Log.debug("Removing author: "+c.getIdentifier());

		// The people row index is one more than the author index, because row 0 stands for all
		// authors. The row is removed only while more than one author remains.
		int authorIndex=1+authors.indexOf(c);
		if (authorIndex>0 && authors.size()>1) {
			if (peopleImages.size()>authorIndex) {
				peopleImages.removeElementAt(authorIndex);				
			}
		}			
		authors.removeElement(c);			
		// savedIndex follows its row. For example, authors [A,B,C] with savedIndex 3 (C) and B
		// removed gives 2. A value past the end is pulled back too.
		if (authorIndex>0 && savedIndex>authorIndex  || savedIndex>authors.size()) {
			--savedIndex;
		}
		Log.debug("Removed author: "+c.getIdentifier());
		return true;
	}


	/**
	 * Removes public image.
	 */
	public final boolean removePublicImage(int index) {
		Log.debug("MainScreen: removed public image oid="+((ImageData)publicImages.elementAt(index)).getOid()+" index="+index);
		// imageCount is read from currentImages, which is the public list while public browsing is
		// on screen.
		publicImages.removeElementAt(index);
		imageCount = currentImages.size();
		ImageList.getInstance().loadVisibleThumbnails(false);
		return true;
	}


	public final boolean isPublicView() {
		if (currentSource==PUBLIC_SOURCE) {
			return true;
		}
		return false;
	}


	/**
	 * UI event when new public images are received.
	 *
	 * @param size Total size of public images list. 
	 */
	public final void onPublicImagesReceived(int size) {
		Log.debug("MainScreen: public images received: "+size);
		// size is the total public list size. The count follows the current list.
		imageCount = currentImages.size();
		// Reaching the limit clears the searching status, since no more pages will be asked for.
		if (publicImageLimit!=-1 && size>=publicImageLimit) {
			setStatus(13);
		}
		ImageList.getInstance().loadVisibleThumbnails(false);
		boolean displayed = true;
		if (viewMode==VIEW_THUMBNAILS) {
			drawStatus();
			// While paging, the slot the user already moved to is drawn. Otherwise only the newest
			// row is drawn, while the list still fits on one page.
			if (pagingBusy) {						
				displayed = ImageList.getInstance().drawRowIfVisible(selectedIndex, false);
			} else if (size<=ImageList.getInstance().getRowsPerPage()) {
				displayed = ImageList.getInstance().drawRowIfVisible(size-1, false);
			}
		} else if (viewMode==VIEW_DETAILS && pagingBusy) {
			displayed = ImageInfoOverlay.getInstance().setImage((ImageData)currentImages.elementAt(selectedIndex), selectedIndex, size, false, ((ImageData)currentImages.elementAt(selectedIndex)).getAuthorName(), true); 
		}
		// An image that cannot be displayed is removed: the selected one while paging, or the last
		// one received otherwise. Paging ends only once an image is shown.
		if (pagingBusy) {
			if (displayed) {
				pagingBusy = false;
			} else {
				// Image was no good.
				removePublicImage(selectedIndex);
			}
		} else if (!displayed) {
			// Image was no good.
			removePublicImage(size-1);			
		}
		flushIfEnabled();
	}


	/**
	 * Finds index of shared image with given identifier in current view.
	 */
	private int indexOfSharedImage(Long imageId) {
		if (imageId == null) {
			return -1;
		}
		// Searches only the first getImageCount() entries of the current list, not the shared
		// list.
		for (int i=0, count=getImageCount(); i<count; i++) {
			if (imageId.longValue() == ((ImageData)currentImages.elementAt(i)).getOid()) {
				return i;
			}
		}
		return -1;
	}


	public final void clearTitle() {
		// Sets the Displayable title to three spaces rather than null.
		setTitle("   ");
	}


	private void resetNewCount() {
		// The top bar is updated only when the counter actually changes.
		if (newImageCount>0) {
			newImageCount = 0;
			topBar.setTopPictureCount(newImageCount, viewMode==VIEW_MAIN);			
		}
	}


	/**
	 * Adds new comments count for given author.
	 */
	public final void addNewComments(ExchangeUser author, int added) {		
		Log.debug("Increase new comments author="+(author!=null ? author.getIdentifier() : "null")+" count="+added);
		// A null author means comments on own images. allAuthor changes only the shared total, and
		// any other author changes both the total and that author's count.
		if (author==null) {
			newCommentsOwn+=added;
			updateNewCommentsCount(null, newCommentsOwn);			
		} else {
			newCommentsShared+=added;
			if (author!=allAuthor) {
				int n = 0;
				Integer i = (Integer)newCommentsByAuthor.get(author);
				if (i!=null) {
					n = i.intValue();
				}
				n+=added;
				newCommentsByAuthor.put(author, new Integer(n));
				updateNewCommentsCount(author, n);
			} else {
				updateNewCommentsCount(author, newCommentsShared);
			}
		}					
		topBar.setCounts(newCommentsOwn, newCommentsShared, viewMode==VIEW_MAIN);
	}


	/**
	 * Removes new comments count for given author.
	 */
	public final void removeNewComments(ExchangeUser author, int removed) {		
		Log.debug("Decrease new comments author="+author+" count="+removed);
		// The shared total and per-author counts are clamped at zero, and an author at zero is
		// dropped from the table. The own total is not clamped.
		if (author==null) {
			newCommentsOwn-=removed;
			updateNewCommentsCount(null, newCommentsOwn);			
		} else {
			newCommentsShared-=removed;
			if (newCommentsShared<0) {
				newCommentsShared=0;
				Log.error("New shared comments count cannot be below zero");
			}
			if (author!=allAuthor) {
				int n = 0;
				Integer i = (Integer)newCommentsByAuthor.get(author);
				if (i!=null) {
					n = i.intValue();
				}
				n-=removed;
				if (n<=0) {
					n=0;
					newCommentsByAuthor.remove(author);
				} else {
					newCommentsByAuthor.put(author, new Integer(n));
				}
				updateNewCommentsCount(author, n);
			} else {
				updateNewCommentsCount(author, newCommentsShared);
			}
		}
		topBar.setCounts(newCommentsOwn, newCommentsShared, viewMode==VIEW_MAIN);
	}


	private void updateNewCommentsCount(ExchangeUser author, int count) {
		// The status is redrawn only when the count belongs to the list on screen: own images for
		// a null author, or the current author.
		if (viewMode!=VIEW_MAIN) {
			if ((currentAuthor==null && author==null) 
					|| (currentAuthor!=null && currentAuthor.equals(author))) {
				authorNewCount = count;
				drawStatus();
				flushIfEnabled();
			}
		}
	}


	private void updateNewCountForAuthor() {
		if (viewMode!=VIEW_MAIN) {
			// The count comes from currentAuthor: null means own images, allAuthor means all
			// shared images, others use their table entry. Public browsing shows none.
			if (currentSource!=PUBLIC_SOURCE) {
				if (currentAuthor==null) {
					authorNewCount = newCommentsOwn;
				} else if (currentAuthor.equals(allAuthor)) {
					authorNewCount = newCommentsShared;
				} else {
					Integer i = (Integer)newCommentsByAuthor.get(currentAuthor);
					if (i!=null) {
						authorNewCount = i.intValue();
					} else {
						authorNewCount = 0;
					}
				}
			} else {
				authorNewCount = 0;
			}
			drawStatus();
			flushIfEnabled();
		}
		topBar.setCounts(newCommentsOwn, newCommentsShared, viewMode==VIEW_MAIN);
	}


	/**
	 * Gets number of new comments for given author.
	 */
	public final int getNewCommentsForAuthor(ExchangeUser c) {
		// Null gives 0, and allAuthor gives the shared total.
		if (c==null) {
			return 0;
		}
		if (c.equals(allAuthor)) {
			return newCommentsShared;
		}
		Integer i = (Integer)newCommentsByAuthor.get(c);
		if (i==null) {
			return 0;
		}
		return i.intValue();
	}


	/**
	 * Clears all new shares.
	 */
	private void clearNewShares() {
		// Clears the new-share mark on every shared image and all per-author counts, only when
		// there are new shares.
		if (newSharedCount>0) {
			for (int i=0; i<sharedImages.size(); i++) {
				ImageData id = (ImageData)sharedImages.elementAt(i);
				id.clearNewShare();
			}
			newSharedCount = 0;
			topBar.setBottomCount(newSharedCount, viewMode==VIEW_MAIN);				
			newSharesByAuthor.clear();
		}
	}


	/**
	 * Clears new shares of the given author.
	 */
	private void clearAuthorNewShares(ExchangeUser c) {
		if (newSharedCount>0) {
			// Subtracts the author's new shares from the total and clears the marks on that
			// author's images.
			Integer i = (Integer)newSharesByAuthor.get(c);
			if (i!=null) {
				newSharedCount -= i.intValue();
				topBar.setBottomCount(newSharedCount, viewMode==VIEW_MAIN);				
				newSharesByAuthor.remove(c);			
				Vector v = (Vector)authorImages.get(c);
				for (int j=0; j<v.size(); j++) {
					ImageData id = (ImageData)v.elementAt(j);
					id.clearNewShare();
				}
			}
		}
	}


	/**
	 * Returns number of shared images for author.
	 */
	public final int countSharedImages(ExchangeUser c) {
		// Null gives 0, allAuthor gives the whole shared list, and an author without a list gives
		// 0.
		if (c==null) {
			return 0;
		}
		if (c.equals(allAuthor)) {
			return sharedImages.size();
		}
		Vector v = (Vector)authorImages.get(c);
		if (v==null) {
			return 0;
		}
		return v.size();
	}


	/**
	 * Returns number of new shares for the given author.
	 */
	public final int countNewSharesFor(ExchangeUser c) {
		// Null gives 0, and allAuthor gives the total new shares.
		if (c==null) {
			return 0;
		}
		if (c.equals(allAuthor)) {
			return newSharedCount;
		}
		Integer i = (Integer)newSharesByAuthor.get(c);
		if (i==null) {
			return 0;
		}
		return i.intValue();
	}


	/**
	 * Adds new skipped id.
	 */
	public final void addSkippedId(long id) {
		// Only positive ids are kept, and Long equality stops duplicates.
		if (id>0 && !skippedIds.contains(new Long(id))) {
			skippedIds.addElement(new Long(id));
		}
	}


	/**
	 * Returns true if id is on skip list.
	 */
	public final boolean isSkippedId(Long id) {
		// Null and non-positive ids are never skipped.
		if (id==null || id.longValue()<=0) {
			return false;
		}		
		return skippedIds.contains(id);
	}


	public final void updateTopBar(boolean active) {
		// The third top bar row is the public images source.
		topBar.setThirdRowActive(active, viewMode==VIEW_MAIN);
	}


	public final void setFocusedImage(ImageData image) {
		// The focused image's thumbnail is kept when key moves release thumbnail bytes.
		focusedImage = image;
	}


	public final void clearFocusedImage() {
		focusedImage = null;
	}


	public final String getHelpText() {
		// Joins the title, the note and the thumbnail and viewer sections with line breaks. A
		// section is included only when its component exists.
		return Strings.getString(Strings.HELP_TITLE)+'\n'+
		'('+Strings.getString(Strings.HELP_NOTE)+")\n"+(imageGrid!=null ? Strings.getString(Strings.HELP_THUMBNAILS)+'\n' : "")+
		(imageView!=null ? Strings.getString(Strings.HELP_VIEWER)+'\n' : "");
	}


	public final int getImageCount() {
		// Public browsing reports at most the limit. For example, 60 loaded with a limit of 50
		// reports 50.
		if (isPublicView() && publicImageLimit!=-1 && imageCount>publicImageLimit) {
			return publicImageLimit;
		}
		return imageCount;
	}


	/**
	 * Two byte arrays are equal if they are not null, have same lengths and
	 * all items are equal.
	 *
	 * @return True if arrays are equal.
	 */
	private static boolean arraysEqual(byte[] array1, byte[] array2) {
		// Null on either side gives false, even when both are null.
		if (array1 == null || array2 == null ||
				array1.length != array2.length) {
			return false;
		}
		for (int i=0; i<array1.length; i++) {
			if (array1[i] != array2[i]) {
				return false;
			}
		}
		return true;
	}


	private void flushIfEnabled() {
		// Key moves in public view switch flushing off while the grid redraws, so several draws
		// show as one frame.
		if (repaintEnabled) {
			flushGraphics();
		}
	}


	public final void drawLoadingScreen() {
		// Only the details view shows a loading screen. Public browsing shows the searching screen
		// instead.
		if (viewMode==VIEW_DETAILS) {
			if (isPublicView()) {
				drawBlankScreen();
				return;
			}
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0x787881);
			graphics.drawString(Strings.getString(Strings.LOADING), screenWidth/2, screenHeight/2, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawString(Strings.getString(Strings.LOADING_HINT), screenWidth/2, screenHeight/2+font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}		
	}


	private void drawBlankScreen() {
		// Black screen with the searching text, shown while a public page is pending in the
		// details view.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x787881);
		graphics.drawString(Strings.getString(Strings.SEARCHING_STATUS)+"...", screenWidth/2, screenHeight/2, Graphics.BOTTOM | Graphics.HCENTER);
	}


	/**
	 * Enables or disables author view mode's status info.
	 *
	 * @param authorOnly true to enable status text.
	 */
	public final void setAuthorOnly(boolean authorOnly) {
		// The flag switches the people view hint text.
		this.authorOnly = authorOnly;
		drawStatus();
		flushGraphics();
	}


	/**
	 * Sets up thumbnail caching based on free memory.
	 */
	private void setupImageCache() {
		// Only Nokia_S60 keeps this budget.
		if (ImageExchangeLite.getModel()!=ImageExchangeLite.Nokia_S60) {
			return;
		}		
		ImageData.setImageCaching(true);	

		// Budget in thumbnails: free memory after a collection, minus 4 bytes per screen pixel and
		// 50000 bytes, divided by one thumbnail's pixel count. For example, 2,000,000 free on
		// 240x320 with 60x60 thumbnails gives (2,000,000-307,200-50,000)/3600 = 456.
		freeCache = (int)(MemoryUtil.gcFreeMemory()-screenWidth*screenHeight*4-50000)/ImageList.thumbHeight/ImageList.thumbWidth;
		Log.debug("MainScreen image setup free cache="+freeCache);

		if (freeCache>=10) {
			ImageData.setImageCaching(true);
		}
	}


	/**
	 * Frees cached thumbnails when memory runs low.
	 */
	public final void trimCache() {
		// Each call uses one unit of the budget, and the deepest index reached is recorded for the
		// current source.
		--freeCache;
		if (currentSource==OWN_SOURCE) {
			if (selectedIndex>maxOwnIndex) {
				maxOwnIndex=selectedIndex;
			}
		} else if (currentSource==SHARED_SOURCE) {
			if (selectedIndex>maxSharedIndex) {
				maxSharedIndex=selectedIndex;
			}
		}
		// At 20 and 15 the budget is measured again with a larger 700000-byte reserve.
		if (freeCache==20 || freeCache==15) {
			freeCache = (int)(MemoryUtil.gcFreeMemory()-screenWidth*screenHeight*4-700000)/ImageList.thumbHeight/ImageList.thumbWidth;
		}
		// Below 10, it frees 20 minus the budget, for example 13 when the budget is 7. Shared
		// thumbnails go first unless shared images are on screen, then own ones unless own images
		// are on screen, working down from the deepest index reached.
		if (freeCache<10) {
			int toFree = 20-freeCache;

			// Maximums can change when lists are updated.
			if (maxOwnIndex>=ownImages.size()) {
				maxOwnIndex=ownImages.size()-1;
			}
			if (maxSharedIndex>=sharedImages.size()) {
				maxSharedIndex=sharedImages.size()-1;
			}

			// Each freeing pass lowers the recorded maximum, so the next pass starts below what
			// was already cleared.
			int i = maxSharedIndex;
			if (currentSource!=SHARED_SOURCE) {
				while (i>=0 && toFree>0) {
					ImageData id = (ImageData)sharedImages.elementAt(i);
					if (id.hasThumbnail()) {
						id.clearThumbnail();
						--toFree;
					}
					--i;
				}
				maxSharedIndex=i;
			}
			i = maxOwnIndex;
			if (currentSource!=OWN_SOURCE) {
				while (i>=0 && toFree>0) {
					ImageData id = (ImageData)ownImages.elementAt(i);
					if (id.hasThumbnail()) {
						id.clearThumbnail();
						--toFree;
					}
					--i;
				}
				maxOwnIndex=i;		
			}

			// The budget is measured again after freeing. If it is still under 10, thumbnail
			// caching is switched off.
			freeCache = (int)(MemoryUtil.gcFreeMemory()-screenWidth*screenHeight*4-700000)/ImageList.thumbHeight/ImageList.thumbWidth;
			Log.debug("MainScreen image free cache="+freeCache);

			if (freeCache<10) {
				ImageData.setImageCaching(false);
				Log.debug("MainScreen disabled caching");
			}
		}
	}

}
