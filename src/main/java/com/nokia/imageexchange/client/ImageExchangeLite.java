/*
 * Serves as the application's MIDlet. On first start it initialises logging, checks the file API,
 * classifies the phone by platform string and memory, and verifies the JAD attributes and file
 * access rights. It then picks a working directory through a chain of fallbacks and creates the
 * image subdirectories beneath it. Next it starts ImagingClient as a background thread that shares
 * the download and update queues with MainScreen, and has MainScreen load the image cache from the
 * chosen directory. Static state (instance, model, workDir and the displays stack) lets other
 * classes read settings and move between screens through push and pop. Exit goes from confirmExit,
 * which may postpone it, to beginExit, which schedules run through callSerially, and then to quit,
 * which calls destroyApp to stop the client thread, shut the screen down and delete public images
 * before notifyDestroyed.
 */
package com.nokia.imageexchange.client;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Log;

/**
 * This is the MIDLLet for Image Exchange client.
 */
public class ImageExchangeLite extends MIDlet implements Runnable, CommandListener
{
    /**
     * Phone model codes stored in model by setModel; the values 0 to 7 also index modelNames, so
     * the two must stay in the same order.
     */
    public static final int Nokia_S60 = 0;
    public static final int Nokia_S40_high = 1;
    public static final int Nokia_S40_low = 2;
    public static final int SE = 3;
    public static final int Samsung = 4;
    public static final int Samsung_old = 5;
    public static final int Other_high = 6;
    public static final int Other_low = 7;

    /**
     * Navigation stack shared by the static push and pop helpers: push saves whatever is shown
     * before replacing it, and pop restores an earlier entry. It can hold null when nothing was on
     * screen yet.
     */
    public static Stack displays = new Stack();

    /** Names of the phone models, indexed by the model constants. */
    private final static String[] modelNames = {"Nokia_S60", "Nokia_S40_high", "Nokia_S40_low", "SE", "Samsung", "Samsung (old)", "Other_high", "Other_low"};

    /** Command shown on start-up error messages; quits the application. */
    private final Command retryCommand = new Command(Strings.get(Strings.cancelLabel), Command.ITEM, 1);

    /** Command for returning to this application. */
    private final Command backCommand = new Command(Strings.get(Strings.backLabel), Command.ITEM, 1);
        
    /** Global 'Cancel' command must be in priority 2 after the backCommand */
    private final Command cancelCommand = new Command(Strings.get(Strings.cancelLabel), Command.BACK, 2);

	/**
	 * Stays null if start-up stops before MainScreen is built, for example when the file API is
	 * missing, which is why destroyApp checks it.
	 */
	private MainScreen mainScreen = null;
	
	/**
	 * Set by the constructor; every static helper (setCurrent, push, pop, getProperty) goes
	 * through it, so they only work once the MIDlet has been constructed.
	 */
	private static ImageExchangeLite instance = null;
	
	/**
	 * Written only by setModel; it holds 0 until setModel runs, so getModel returns 0 before
	 * start-up reaches model detection.
	 */
	private static int model;	

	/** This is where we send the requests to download images etc */
	private ImagingClient imagingClient = null;
	    
    /** Uploadqueue containing the queue for both uploads and upload updates. */
    private Vector uploadQueue = new Vector();

	/** Downloadqueue containing the queue for both downloads and delete repeats. */
    private Vector downloadQueue = new Vector();
	
    /** Updatequeue containing the queue for albumbrowse updates. */
    private Vector updateQueue = new Vector();

	/** This is true when we are in a memory-constrained environment. */
    private static boolean lowMemory = false;
    
    /** Identifier of the work directory. */
    private static String workDir = null;
    
    /**
     * Only records the instance so the static helpers work; all real set-up waits for startApp.
     */
    public ImageExchangeLite()
    {
        instance = this;
    }

	/**
     * Starts the MIDlet and initiates the application. MIDLet lifecycle method.
     */
    protected void startApp()
    {
        /* it is called once when midlet starts */
    	Displayable midletDisplay;
    	
    	// startApp runs again after a resume from pause; a non-null current screen means set-up
    	// already happened, so the else branch just shows that screen again instead of repeating
    	// the initialisation.
    	if ((midletDisplay = Display.getDisplay(this).getCurrent()) == null) {
        	try
        	{	
        		/*
        		 * The following has to be the first call to the Log in the application.
        		 */
				Log.init(getProperty("Log"), null, -1);

        		Log.debug("-----------------------------------------------------------");
        		Log.debug("-----------------------------------------------------------");
        		
        		Log.info("ImageExchangeLite client start " + new Date().toString());
        		
        		Log.printMemoryLine("*** STARTING *** ");
        
        		Log.debug("-----------------------------------------------------------");
        		Log.debug("-----------------------------------------------------------");
        		
        		Log.debug("microedition.locale="+ System.getProperty("microedition.locale"));
        		Log.debug("microedition.encoding="+ System.getProperty("microedition.encoding"));
        		Log.debug("microedition.io.file.FileConnection.version= " + System.getProperty("microedition.io.file.FileConnection.version"));
        		// Check for the FileConnection API
        		if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
        			// Without the file API the application cannot store images, so start-up stops
        			// here; the form's only command is retryCommand, which commandAction treats as
        			// exit.
        			MessageForm form = new MessageForm(Strings.get(Strings.alertTitle), Strings.get(Strings.fileApiMissingMessage), retryCommand, null, this);
        			push(form);
        			return;
        		}
        		// Preliminary guess/check of the phone model
        		Log.debug("phone model= "+modelNames[setModel()]);
        		// Low-memory mode follows from the model alone: only values 2 and 7 set it, and
        		// MainScreen receives it at construction.
        		lowMemory = model == Nokia_S40_low || model == Other_low;

				// The upload queue goes only to MainScreen, while the download and update queues
				// are also handed to ImagingClient later, so both objects work on the same Vector
				// instances.
				mainScreen = new MainScreen(this, uploadQueue, downloadQueue, updateQueue, lowMemory);
				
        		Log.debug("MainScreen created");
        		
        		// Directories and files resolved below
        		String shareImagesDir = null;
        		String publicImagesDir = null;
        		String imageCacheFilename = null;

        		Log.debug("MIDlet-Certificate-1-1= "+(getProperty("MIDlet-Certificate-1-1") != null));
        		Log.debug("MIDlet-Certificate-1-2= "+(getProperty("MIDlet-Certificate-1-2") != null));

        		// verifyRights has already pushed whatever it needed to show, so returning here
        		// skips every later step, including directory set-up and ImagingClient.
        		if (!verifyRights()) {
        			// No good. MessageForm with a quit command was shown.
        			return;
        		}

        		FileConnection fc = null;
        		String userDir = null;
        		
        		// Check for the user-definable default directory
        		boolean validUserDir = false;
        		if ((userDir = getProperty("UserDir")) != null)
        		{
                    if (userDir.length() < 8 || !userDir.substring(0, 8).equals("file:///")) {
                        userDir = "file:///" + userDir;
                    }
        			validUserDir = ensureDirectory(userDir);
        		}
        		
        		// Fall back to the E: drive directory
        		if (!validUserDir)
        		{
        			userDir = "file:///E:/ImageExchangeLite/";
        			
                    if (userDir.length() < 8 || !userDir.substring(0, 8).equals("file:///")) {
                        userDir = "file:///" + userDir;
                    }
        		}
        		// Each fallback below runs only while no directory has been opened or created, in
        		// this order: UserDir, the fixed E: path, the memory card, the parent of the
        		// photos directory, the photos directory, then the fixed C: path; the first
        		// success ends the search.
        		boolean validDir = ensureDirectory(userDir);
        		
        		if (!validDir)
        		{
        			// Use memory card root /ImageExchangeLite/
        			userDir = System.getProperty("fileconn.dir.memorycard");
        			if (userDir != null)
        			{
        				userDir += "ImageExchangeLite/";
        				validDir = ensureDirectory(userDir);
        			}
        		}
        		
        		if (!validDir)
        		{
        			// Use parent of the photos dir/ImageExchangeLite/
        			userDir = System.getProperty("fileconn.dir.photos");
        			if (userDir != null)
        			{
        				// Strip the last directory of the photos path
        				int lastDir = userDir.lastIndexOf('/', userDir.length() - 2);
        				if (lastDir > 0)
        					userDir = userDir.substring(0, lastDir + 1);
        				
        				userDir += "ImageExchangeLite/";
        				validDir = ensureDirectory(userDir);
        			}
        		}
        		
                if (!validDir)
                {
                    // Use photos dir/ImageExchangeLite/
                    userDir = System.getProperty("fileconn.dir.photos");
                    if (userDir != null)
                    {
                        userDir += "ImageExchangeLite/";
                        validDir = ensureDirectory(userDir);
                    }
                }
                
        		// Fall back to a fixed directory.
        		if (!validDir) {
        			userDir = "file:///C:/predefgallery/ImageExchangeLite/";
        			validDir = ensureDirectory(userDir);
        		}				
        		
        		if (validDir)
        		{
        			if (userDir != null)
        			{
        				String libraryImagesDir = userDir;
        				// Set client images dir to libraryimages/_PAlbTN,
        				// public to libraryimages/_PAlbTN/public and
        				// scaled to libraryimages/_PAlbTN/scaled

        				shareImagesDir = userDir + "_PAlbTN/";
        				publicImagesDir = userDir + "_PAlbTN/public/";
        				String scaledImagesDir = userDir + "_PAlbTN/scaled/";

        				imageCacheFilename = libraryImagesDir + "imageCache.dat";
        				
        				ImageData.setPublicImagesDir(publicImagesDir);
        				ImageData.setScaledImagesDir(scaledImagesDir);

        				// workDir stays null when no directory could be used, and getWorkDir then
        				// returns null.
        				workDir = libraryImagesDir;
        			}
        		}
        		
        		//Start Logging
        		if (validDir && userDir != null)
        			Log.init(getProperty("Log"), userDir, -1);
        			        
        		// The shared directory is handled before the public one because the public path
        		// lies inside it; on any failure the variable is set to null, and ImagingClient
        		// later receives that null.
        		if (shareImagesDir != null)
        		{
            		Log.debug("Shared images dir = "+shareImagesDir);
                 	try
                 	{
                 		fc = (FileConnection)Connector.open(shareImagesDir);
                 		if (!fc.exists()) {
                 			fc.mkdir();
                 			Log.debug("Created shared images dir= "+shareImagesDir);
                 		}
                 		else {
                 			Log.debug("Verified shared images dir= "+shareImagesDir);
                 		}
                 	}
                 	catch (IOException e) {
                		Log.error("Cannot set shared images dir: " + e);
                		shareImagesDir = null;
                	}
                 	catch (SecurityException e) {
                		Log.error("Cannot set shared images dir: " + e);
                		shareImagesDir = null;
                 	}
                 	catch (IllegalModeException e) {
                 		Log.error("Cannot set shared images dir: " + e);
                 		shareImagesDir = null;
                 	}
                 	catch (Exception e) {
                 		Log.error("Cannot set shared images dir: " + e);
                 		shareImagesDir = null;
                 	}
                 	finally {
                		if (fc != null) {
                			try {fc.close();} catch (IOException e) {}
                		}
                 	}
         		}
        		else
        			Log.error("No shared directory");

        		// Same pattern as above; a failure here nulls the local publicImagesDir, but
        		// ImageData has already been given the path.
        		if (publicImagesDir != null)
        		{
            		Log.debug("Public images dir = "+publicImagesDir);
                 	try
                 	{
                 		fc = (FileConnection)Connector.open(publicImagesDir);
                 		if (!fc.exists()) {
                 			fc.mkdir();
                 			Log.debug("Created public images dir= "+publicImagesDir);
                 		}
                 		else {
                 			Log.debug("Verified public images dir= "+publicImagesDir);
                 		}
                 	}
                 	catch (IOException e) {
                		Log.error("Cannot set public images dir: " + e);
                		publicImagesDir = null;
                	}
                 	catch (SecurityException e) {
                		Log.error("Cannot set public images dir: " + e);
                		publicImagesDir = null;
                 	}
                 	catch (IllegalModeException e) {
                 		Log.error("Cannot set public images dir: " + e);
                 		publicImagesDir = null;
                 	}
                 	catch (Exception e) {
                 		Log.error("Cannot set public images dir: " + e);
                 		publicImagesDir = null;
                 	}
                 	finally {
                		if (fc != null) {
                			try {fc.close();} catch (IOException e) {}
                		}
                 	}
         		}
        		else
        			Log.error("No public directory");

        		Log.debug("MIDlet-Version= "+getProperty("MIDlet-Version"));
        		Log.debug("Total memory="+Runtime.getRuntime().totalMemory()+" bytes");
        		Log.debug("com.nokia.memoryramfree= "+System.getProperty("com.nokia.memoryramfree"));
        		Log.debug("Free memory="+Runtime.getRuntime().freeMemory()+" bytes");
        		Log.debug("microedition.platform= "+System.getProperty("microedition.platform"));
        		
        		Log.debug("phone.imei= "+System.getProperty("phone.imei"));
        		Log.debug("IMSI= "+System.getProperty("IMSI"));
        		// Vendor-specific system properties are only logged; the model decides which set
        		// is queried, and the optional ones are written only when present and non-empty.
        		if (model != SE)
        		{
        			Log.debug("com.nokia.mid.imei= "+System.getProperty("com.nokia.mid.imei"));
        			Log.debug("com.nokia.IMEI= "+System.getProperty("com.nokia.IMEI"));
        			String val;
        			if (((val = System.getProperty("com.nokia.mid.imsi")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.imsi= "+val);
        			if (((val = System.getProperty("com.nokia.mid.spn")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.spn= "+val);
        			if (((val = System.getProperty("com.nokia.mid.mnc")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.mnc= "+val);
        			if (((val = System.getProperty("com.nokia.mid.ons")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.ons= "+val);
        			if (((val = System.getProperty("com.nokia.mid.spn")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.spnf = "+val);
        			if (((val = System.getProperty("com.nokia.mid.networkID")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.networkID= "+val);
        			if (((val = System.getProperty("com.nokia.mid.networkid")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.networkid= "+val);
        			if (((val = System.getProperty("com.nokia.mid.countrycode")) != null) && (val.length() > 0))
        				Log.debug("com.nokia.mid.countrycode= "+val);
        		}
        		else
        		{
        			Log.debug("com.sonyericsson.imei= "+System.getProperty("com.sonyericsson.imei"));
        			Log.debug("com.sonyericsson.IMEI= "+System.getProperty("com.sonyericsson.IMEI"));
        			Log.debug("com.sonyericsson.imsi= "+System.getProperty("com.sonyericsson.imsi"));
        		}
        		
        		/* Photos dir log */
        		Log.debug("fileconn.dir.photos= "+System.getProperty("fileconn.dir.photos"));
        		String photosName = System.getProperty("fileconn.dir.photos.name");
        		Log.debug("fileconn.dir.photos.name= "+photosName);
        		
        		/* Memory card log */
        		String memoryDir = System.getProperty("fileconn.dir.memorycard");
        		Log.debug("fileconn.dir.memorycard= "+memoryDir);
        		Log.debug("fileconn.dir.memorycard.name= "+System.getProperty("fileconn.dir.memorycard.name"));
        		
        		/* PIM version log*/
        		Log.debug("microedition.pim.version= " + System.getProperty("microedition.pim.version"));
        		
        		/* Log the images directory on the memory card */
        		if (photosName != null && memoryDir != null)
        		{	
                    int nameIdx;
                    // Drops everything up to the first slash after index 0, so a name like
                    // "C:/Images/" becomes "Images/" and is appended to the memory card root; the
                    // result is only logged.
                    if ((nameIdx = photosName.indexOf('/', 1)) >= 0) {
                        photosName = photosName.substring(nameIdx + 1);
                    }
        			String memoryDirImages = memoryDir + photosName;
        			Log.debug("Memory card images dir= "+memoryDirImages);
        		}
        		
        		Log.debug("fileconn.dir.private= "+System.getProperty("fileconn.dir.private"));
        		
        		new ContactManager();        		
        		
        		
        		// ImagingClient runs as its own thread and shares downloadQueue and updateQueue
        		// with MainScreen; yielding right after start gives it a chance to begin running
        		// before the screens load.
        		imagingClient = new ImagingClient(shareImagesDir, downloadQueue, publicImagesDir, updateQueue);	
        		Log.gcPrintMemoryLine("*** STARTING ImagingClient *** ");
        		imagingClient.start();
        		Thread.yield();
        		Log.gcPrintMemoryLine("*** STARTED ImagingClient *** ");
        		
        		// Missing PIM support is not fatal: the form carries backCommand, which pops back,
        		// and start-up continues below whether or not the form is shown.
        		if (System.getProperty("microedition.pim.version") == null)
        		{
        			MessageForm form = new MessageForm(Strings.get(Strings.alertTitle), Strings.get(Strings.pimMissingMessage), backCommand, null, this);
        			push(form);
        		}

        		// imageCacheFilename is null when no directory was usable, and startLoading
        		// receives it as is.
        		mainScreen.clearTitle();
        		mainScreen.startLoading(imageCacheFilename);
        		Log.debug("Screens created");
        		Log.gcPrintMemoryLine("*** SCREENS CREATED *** ");
        	}
        	catch (Exception e)
        	{
        		// Any exception thrown by the set-up above lands here and is reported on a form
        		// with retryCommand, whose handling in commandAction exits.
        		Log.enablePersistence(true);
        		String msg = "ImageExchangeLite exception:"+e.getClass().getName()+":"+e.getMessage();
        		e.printStackTrace();
        		Log.error(msg);
        		System.out.println(msg);
                String error = e.getClass().getName() + ":" + e.getMessage();
                String tempLog;
                Log.debug("Prompt Log.error");
                // A NullPointerException without a message has a toString equal to its class name,
                // so only that case gets the localized text; one with a message keeps the
                // class:message form.
                if (e.toString().equalsIgnoreCase("java.lang.NullPointerException"))
                {
                    error = Strings.get(Strings.nullPointerMessage);
                }
                // The temporary log is embedded in the message; when it is null or empty, the
                // placeholder text is used instead.
                tempLog = Log.getTempLog();
                MessageForm form = new MessageForm(Strings.get(Strings.alertTitle), 
                    Strings.format(Strings.exceptionMessage, 
                    new String[] {error, 
                                tempLog != null && tempLog.length() > 0 ? tempLog.toString() : "(not available)",
                                "support@mail.example",
                                Log.getLogFileName()
                                }), retryCommand, null, this);
                push(form);
        	}
    	} else {
    		Display.getDisplay(this).setCurrent(midletDisplay);
    	}
    }
    
    
    /**
     * Pauses the MIDlet.
     * MIDLet lifecycle method.
     */
    protected void pauseApp()
    {
    	//not required in this midlet
    }

    /**
     * Destroys the MIDlet.
     * MIDLet lifecycle method.
     * @param unconditional True if the destruction is mandatory.
     */
    protected void destroyApp(boolean unconditional)
    {
    	int i = 0;  	
        Log.debug("Destroy started");
        
        // destroyApp is reached through quit as well as from the platform; it first asks the
        // client thread to stop, then waits for it.
        if (imagingClient != null) {
            imagingClient.stopClient();
            Log.debug("Destroy stop sent");
            
        	i = 0;
        	// Polls every 250 ms for at most 16 rounds, so shutdown waits up to about 4 seconds;
        	// the do-while always sleeps at least once, even if the thread has already ended.
        	do {
        		ExchangeUser.sleepMillis(250);
        		i++;
        	} while (imagingClient.isAlive() && (i < 16));
        	
        	Log.debug("Destroy continuing");
        
        	if (!imagingClient.isAlive()) {
        		Log.info("ImagingClient stopped");
            }
            else {
                Log.error("ImagingClient could not be stopped");
            }
        }
        
        if (mainScreen != null) {
        	mainScreen.shutdown();
        }
        
        // Runs after the wait above, whether or not the client thread has stopped.
        ImageData.deletePublicImages();
        
        Log.close();
    }
         
    
    /**
     * Exits the application, unless a registration or an upload/update is
     * still in progress, in which case a message is shown instead.
     */
    final void confirmExit()
    {
        // Two cases postpone the exit: the client is in its retry window, or an account is
        // configured and items are still queued. Both push a form with backCommand, which returns
        // to the previous screen, and cancelCommand, which commandAction turns into beginExit, so
        // the user can still force the exit.
        if (imagingClient != null && imagingClient.isInRetryWindow())
        {
        	Log.debug("Waiting registration to finish before exiting");
			MessageForm form = new MessageForm(Strings.get(Strings.alertTitle),   
			Strings.get(Strings.waitRegistrationMessage), 
			backCommand, cancelCommand, this);
			push(form);
			return;
        }
        else if (ImagingClient.getInstance().isAccountConfigured() && ImagingClient.getInstance().hasQueuedItems())
        {	
        	Log.debug("Waiting uploading/updating to finish before exiting");
        	MessageForm form = new MessageForm(Strings.get(Strings.alertTitle),
        	Strings.get(Strings.waitUploadMessage), 
        	backCommand, cancelCommand, this);
			push(form);
			return;
        }
        else
        {
            beginExit();
        }
    }
    
    private void beginExit()
    {
        // On model 0 the display is set to null, which in MIDP asks to move the application to the
        // background; other models show the quit screen. Either way, quit runs later through
        // callSerially, after pending UI events, so this screen change can be shown first.
        if (getModel() == Nokia_S60)
        {
        Display.getDisplay(this).setCurrent(null);
        }
        else
        {
        mainScreen.showQuitScreen();
        }
        
        // Quit later through run()
        Display.getDisplay(this).callSerially(this);
    }
    
    /**
     * Called serially after the exit has begun; quits the application.
     */
    public void run()
    {
        // Any exception from quit is ignored here, so it does not propagate out of the serial
        // callback.
        try
        {
            quit();
        }
        catch (Exception e)
        {
            // Maybe in pause state, do nothing then.
        }
    }
    
    /**
     * Quits the application.
     */
    protected final void quit()
    {
    	// MIDP's notifyDestroyed does not call destroyApp itself, so the cleanup must run first,
    	// in this order.
    	destroyApp(true);    	
    	notifyDestroyed();
    	return;
    }

    /**
     * Handles commands given by user.
     * @param command Command to handle
     * @param displayable Displayable on which the command was given
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // Only backCommand navigates; every other command, including retryCommand and
        // cancelCommand, starts the exit without the checks in confirmExit.
        if (command == backCommand)
        {
        	pop(1);
        	return;
        }

    	beginExit();
    }
    
    /**
     * Replaces the current screen without saving it, so a later pop cannot return to the screen
     * replaced here.
     */
    public static void setCurrent(Displayable d) {
    	Display.getDisplay(instance).setCurrent(d);
    }
    
    /**
     * Saves the screen being replaced so that pop can restore it; a sequence of pushes nests
     * screens in order.
     */
    public static void push(Displayable d) {
    	displays.push(Display.getDisplay(instance).getCurrent());    	
    	Display.getDisplay(instance).setCurrent(d);
    }
    
    public static void pop() {
    	pop(1);
    }
    
    public static void pop(int times) {
    	// Discards times-1 saved screens but stops while one is left: with 3 saved and times 2,
    	// one is dropped and the second-newest is shown; with 2 saved and times 5, the loop ends
    	// after one drop because the size falls to 1. The empty check keeps pop from throwing when
    	// nothing was pushed.
    	for (int i = 1; i < displays.size() && i < times; i++) {
    		displays.pop();    		
    	}    	
    	
    	// Defence!
    	if (!displays.empty())
    		Display.getDisplay(instance).setCurrent((Displayable) displays.pop());
    }

    /**
     * Verifies the JAD properties (unless disabled with the VerifyJad property)
     * and the access rights to the photos directory (unless disabled with the
     * VerifyAccessRights property). Returns false after having shown a message
     * if the application cannot continue, otherwise true.
     */
    private boolean verifyRights()
    {
        // VerifyJad absent or equal to True (any case) turns the attribute checks on; any other
        // value skips them.
        String verify = getProperty("VerifyJad");
        String accessRights;

        if (verify == null || verify.equalsIgnoreCase("True"))
        {
            // At least one of these two attributes must exist, and then the first certificate
            // attribute; each failure pushes a form whose command exits and returns false.
            if (getProperty("WebDownloadUrl") == null && 
                getProperty("Nokia-MIDlet-Category") == null)
            {
				MessageForm form = new MessageForm(Strings.get(Strings.alertTitle), 
					Strings.get(Strings.notWebDownloadMessage), retryCommand, null, this);
				push(form);
                return false;
            }
            
            if (getProperty("MIDlet-Certificate-1-1") == null)
            {
				MessageForm form = new MessageForm(Strings.get(Strings.alertTitle), 
					Strings.get(Strings.certificateMissingMessage), retryCommand, null, this);
				push(form);
                return false;
            }
        }

        // Verify unless VerifyAccessRights is False.
        accessRights = getProperty("VerifyAccessRights");
        // Only the word False (any case) turns the file access test off; when it is on, models 1
        // and 2 without a second certificate attribute pass without testing.
        if (accessRights == null || !accessRights.equalsIgnoreCase("False"))
        {
            // Unsigned S40 apps are not tested.
            if ((getModel() == Nokia_S40_low || getModel() == Nokia_S40_high) && 
                getProperty("MIDlet-Certificate-1-2") == null)
                return true;
            
            FileConnection fc = null;

            try
            {
                // Opening the photos directory is timed: a call longer than 600 ms is taken to
                // mean the platform asked the user, and AccessRightsTester decides the result; a
                // quick open passes.
                long when = System.currentTimeMillis();

                fc = (FileConnection)Connector.open(System.getProperty("fileconn.dir.photos"), Connector.READ);
                
                long howLong = System.currentTimeMillis() - when;
                
                // A slow open means the access rights query dialog was shown.
                if (howLong > 600)
                {
                    Log.debug("Access rights query start: " + howLong);
                    AccessRightsTester accessRightsTester = new AccessRightsTester(false);
                    boolean result = accessRightsTester.awaitResult();
                    Log.debug("Access rights query end");
                    return result;
                }
                
                Log.debug("Tested access rights: OK");
            }
            catch (IOException e)
            {
                // An IOException, or any other exception besides SecurityException (for example
                // one caused by a missing photos property), is only logged, and the method still
                // returns true.
                Log.error("Access rights query Log.error: " + e);
            }
            catch (SecurityException e)
            {
                // A SecurityException means access was refused; the tester is waited for, but its
                // result is ignored and false is returned, so startApp stops.
                Log.error("Access rights query security Log.error: " + e);

                AccessRightsTester accessRightsTester = new AccessRightsTester(true);
                accessRightsTester.awaitResult();
                Log.debug("Access rights query end");
                return false;
            }
            catch (Exception e)
            {
                Log.error("Access rights query Log.error: " + e);
            }
            finally
            {
                if (fc != null)
                {
                    try { fc.close(); } catch (IOException e) {}
                }
            }
        }

        return true;
    }
    
    
    /**
     * Returns true when the directory already exists or mkdir succeeds, and false for null or any
     * exception; whenever a connection was opened, it is closed before returning.
     */
    private static boolean ensureDirectory(String dir)
    {
        FileConnection fc = null;
        
        Log.debug("Trying user dir: = "+dir);
        if (dir == null) {
            return false;
        }
        
        try
        {
            fc = (FileConnection)Connector.open(dir);
            if (!fc.exists()) {
                fc.mkdir();
                Log.debug("Created user dir= "+dir);
            }
            else {
                Log.debug("Opened user dir= " + dir);
            }
        }
        catch (IOException e)
        {
            Log.error("Set user dir: " + e);
            System.out.println("Set user dir: " + e);
            return false;
        }
        catch (SecurityException e)
        {
            Log.error("Set user dir: " + e);
            System.out.println("Set user dir: " + e);
            return false;
        }
        catch (IllegalModeException e)
        {
            Log.error("Set user dir: " + e);
            System.out.println("Set user dir: " + e);
            return false;
        }
        catch (Exception e)
        {
            // Something else.
            Log.error("Set user dir: " + e);
            System.out.println("Set user dir: " + e);
            return false;
        }
        finally
        {
            if (fc != null)
            {
                try { fc.close(); } catch (IOException e) {}
            }
        }
        
        return true;
    }
    
    
	/**
	 * Gets the directory storing the application's working files.
	 * 
	 * @return Work Dir.
	 */
	public static String getWorkDir() {
		// Null until startApp has found a usable directory.
		return workDir;
	}
	
	public static ImageExchangeLite get() {
		return instance;
	}
	
	/**
	 * Reads a JAD or manifest attribute through getAppProperty, giving null for absent attributes;
	 * it needs instance to have been set by the constructor.
	 */
	public static String getProperty(String prop) {
		return instance.getAppProperty(prop);		
	}
	
	public static int setModel()
	{
		String platformstr;
		
		platformstr = System.getProperty("microedition.platform");
		// A missing platform property is treated as empty, which matches no prefix and falls
		// through to the memory test in the last branch.
		if (platformstr == null)
		{
			platformstr = "";
		}
		// Classification goes by platform prefix, with memory deciding high or low: 1,048,576
		// bytes gives high and 500,000 gives low, while exactly 750,000 is low in this branch
		// (strict >) but high in the last one (>=).
		if (platformstr.startsWith("Nokia"))
		{
			// Prefixes with N or E after the vendor name, or the presence of the free-RAM
			// property, select model 0 without looking at memory.
			if ((platformstr.startsWith("NokiaN")) || (platformstr.startsWith("NokiaE")) || (System.getProperty("com.nokia.memoryramfree") != null))
			{
				model = Nokia_S60;
			}
			else
			{
				// Recognize using the amount of memory
				if (Runtime.getRuntime().totalMemory() > 750000L)
				{
					model = Nokia_S40_high;
				}
				else
				{
					model = Nokia_S40_low;
				}
			}
		}
        else if (platformstr.startsWith("SonyEricsson"))
        {
            model = SE;
        }
        else if(platformstr.startsWith("Samsung"))
        {
            model = Samsung;
        }
        else if(platformstr.equals("j2me"))
        {
            // Only the exact string "j2me" maps to value 5; longer strings that start with it fall
            // through to the memory test.
            model = Samsung_old;
        }
		else
		{
			if (Runtime.getRuntime().totalMemory() >= 750000L)
			{
				model = Other_high;
			}
			else
			{
				model = Other_low;
			}
		}
		return model;
	}
	
	/**
	 * Returns 0 until setModel has run, since model is never written anywhere else.
	 */
	public static int getModel() {
		return model;
		
	}
}
