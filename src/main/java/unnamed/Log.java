package unnamed;

import com.nokia.imageexchange.client.ImageExchangeLite;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** 
    Provides output to a log file.

    Until persistence is enabled, entries are kept in a memory buffer.
    When runtime reading is allowed, the stream is closed after each entry
    so the log file can be read while the MIDlet is running.

    To avoid building messages that will not be logged:

    if (Log.isDebugEnabled())
    {
      Log.debug("message");
    }
*/ 
public final class Log
{

  private static final String LEVEL_NAMES[] = {"NONE", "ERROR", "INFO", "DEBUG", "TRACE"};

  private static final int NONE = 0;
  private static final int ERROR = 1;
  private static final int INFO = 2;
  private static final int DEBUG = 3;
  private static final int TRACE = 4;

  private static DataOutputStream logStream = null;

  private static int level = NONE;
  private static boolean persistenceOn = false;
  private static boolean runtimeReading = false;

  private static StringBuffer tempBuffer = new StringBuffer();

  private static int maxLogSize = 300000;

  private static FileConnection logFile = null;

  private static Object lock = new Object();


  /**
        Initialize the log.
        A log file is used only if the level is not NONE and a directory is given.
        A log file larger than the maximum size is moved to log-old.txt and a new one is started.
      
      @param logLevel level name: ERROR, INFO, DEBUG or TRACE; anything else means NONE
      @param directory directory URL the log file name is appended to
      @param logSpaceMax not used
      
  */

  public static void init(String logLevel, String directory, int logSpaceMax)
  {

    if (logLevel != null)
    {
      if (logLevel.equalsIgnoreCase("INFO"))
      {
        Log.level = INFO;
      }
      else if (logLevel.equalsIgnoreCase("DEBUG"))
      {
        Log.level = DEBUG;
      }
      else if (logLevel.equalsIgnoreCase("TRACE"))
      {
        Log.level = TRACE;
      }
      else if (logLevel.equalsIgnoreCase("ERROR"))
      {
        Log.level = ERROR;
      }
      else
      {
        Log.level = NONE;
      }
    }
    else
    {
      Log.level = NONE;
    }

    Log.logStream = null;

    if (Log.level == NONE)
    {
      return;
    }

    if (directory == null)
    {
      return;
    }

    try
    {

      long fileSize = 0;

      logFile = (FileConnection) Connector.open(directory + getLogFileName() );

      if (logFile.exists())
      {
        fileSize = logFile.fileSize();
        if (fileSize > maxLogSize)
        {
          log(Log.DEBUG, "Log file size " + fileSize + " bigger than maximum " + maxLogSize);
          try
          {
            logFile.close();
          }
          catch (IOException ex)
          {
          }

          // exchange log file with the old one
          logFile = (FileConnection) Connector.open(directory + "log-old.txt");
          if (logFile.exists())
          {
            logFile.delete();
            log(Log.DEBUG, "Old backup log file log-old.txt deleted");
          }
          try
          {
            logFile.close();
          }
          catch (IOException ex2)
          {
          }

          logFile = (FileConnection) Connector.open(directory + getLogFileName());
          logFile.rename("log-old.txt");
          log(Log.DEBUG, "Log file renamed as log-old.txt");

          try
          {
            logFile.close();
          }
          catch (IOException ex1)
          {
          }

          logFile = (FileConnection) Connector.open(directory + getLogFileName());
          logFile.create();
          log(Log.DEBUG, "New log file created");

        }
      }
      else
      {
        logFile.create();
        log(Log.DEBUG, "Created log file= " + directory + getLogFileName());
      }

      logStream = new DataOutputStream(logFile.openOutputStream(fileSize));
      log(Log.INFO, "Log file= " + directory + getLogFileName());
      enablePersistence(true);

      //__________________________________________________________
      // Used to enable runtime reading of log files.  
      //__________________________________________________________

      String allowReading = ImageExchangeLite.getProperty("AllowLogRuntimeReading");
      if ( (allowReading != null &&
            allowReading.equalsIgnoreCase("True")) ||
          (ImageExchangeLite.getProperty("AllowLogRuntimeReading") == null && level >= DEBUG))
      {
        //allow runtime log reading by closing and reopening the stream which is done in each log() method.
        runtimeReading = true;
      }
    }
    catch (java.io.IOException e)
    {
      log(Log.DEBUG, "Set log file: " + e);
    }
    catch (java.lang.SecurityException se)
    {
      log(Log.DEBUG, "Set log file: " + se);
    }
    catch (Exception e)
    {
      log(Log.DEBUG, "Set log file: " + e);
    }

  }

  /**
        Close the log
      
  */
  public static void close()
  {

    log(Log.INFO, "--------------------------------------");

    if (!persistenceOn)
    {
      enablePersistence(true);
    }

    if (logStream != null)
    {
      try
      {
        logStream.flush();
        logStream.close();
      }
      catch (IOException e)
      {
      }
      logStream = null;
    }

    if (logFile != null)
    {
      try
      {
        logFile.close();
      }
      catch (IOException e)
      {
      }
    }

  }

  /**
        Check if trace or debug level requested.
  */
  public static boolean isDebugEnabled()
  {

    if (level == DEBUG || level == TRACE)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
        Check if trace level requested.
  */
  public static boolean isTraceEnabled()
  {
    if (level == TRACE)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
        log text with INFO 
  */
  public static void info(String msg)
  {

    log(Log.INFO, msg);
  }

  /**
        log text with ERROR 
  */
  public static void error(String msg)
  {

    log(Log.ERROR, msg);
  }

  /**
        log text with DEBUG 
  */
  public static void debug(String msg)
  {

    log(Log.DEBUG, msg);
  }

  /**
        Log text with TRACE
  */
  public static void trace(String msg)
  {

    log(Log.TRACE, msg);
  }

  private static void log(int logLevel, String msg)
  {
    final String CRLF = "\r\n";

    msg += CRLF;

    if (logLevel <= level)
    {

      //add the date & time to the entry

      Calendar glCal = Calendar.getInstance();

      int hr = glCal.get(Calendar.HOUR_OF_DAY);
      int min = glCal.get(Calendar.MINUTE);
      int sec = glCal.get(Calendar.SECOND);
      int ml = glCal.get(Calendar.MILLISECOND);

      String timeLine = (hr > 9 ? "" : "0") + hr +
          ":" + (min > 9 ? "" : "0") + min +
          ":" + (sec > 9 ? "" : "0") + sec +
          "," + (ml > 99 ? "" : (ml > 9 ? "0" : "00")) + ml;

      synchronized (lock)
      {

        //check if log is opened
        if (persistenceOn && runtimeReading)
        {

          try
          {
            //re-open the log stream
            if (logStream == null)
            {
              logStream = new DataOutputStream(logFile.openOutputStream(logFile.fileSize()));
            }
          }
          catch (IOException e)
          {
            msg = "Set log file: " + e + CRLF + msg;
          }
          catch (SecurityException se)
          {
            msg = "Set log file: " + se + CRLF + msg;
          }
          catch (Exception e)
          {
            msg = "Set log file: " + e + CRLF + msg;
          }

        } //end if persistence

        if ( (!persistenceOn) || logStream == null)
        {
          if (tempBuffer == null)
          {
            tempBuffer = new StringBuffer();
          }

          tempBuffer.append(timeLine).append(" ").
              append(LEVEL_NAMES[logLevel]).append(" ").
              append(msg);

        }
        else
        {

          //write the stream information to the log file
          try
          {
            logStream.write( (timeLine + " " + LEVEL_NAMES[logLevel] + " " + msg).getBytes());
            logStream.flush();
            if (runtimeReading)
            {
              if (logStream != null)
              {
                //close the log stream
                try

                {
                  logStream.flush();
                  logStream.close();
                }
                catch (IOException e)
                {
                }
                logStream = null;
              }
            }

          }
          catch (IOException e)
          {
          }
          catch (Exception e)
          {
          }
        }
      }

    }
  }

  /**
      Set persistence on. Before it, all text is stored in memory.
    
     From the moment, it goes to the log file.
     If the log stream is open, the in-memory buffer is written to it first.
    @param b not used
  */
  public static void enablePersistence( boolean b)
  {
    if (!persistenceOn)
    {

      if (logStream != null && tempBuffer != null && tempBuffer.length() > 0)
      {
        try
        {
          logStream.write(tempBuffer.toString().getBytes());
          logStream.flush();
        }
        catch (IOException e)
        {
          log(Log.ERROR, "Log cannot flush temp log: " + e);
        }
        catch (Exception e)
        {
          log(Log.ERROR, "Log cannot flush temp log: " + e);
        }
      }
      else
      {
        log(Log.DEBUG, "Log temp not flushed");
      }
      persistenceOn = true;
      tempBuffer = null;
      log(Log.DEBUG, "Log persistence on");
    }
  }

  /**
     Name of the log file
  */
  public static String getLogFileName()
  {

    return "log.txt";
  }

  /**
     Temp log kept in memory, or null if empty
  */
  public static String getTempLog()
  {

    String s = null;

    if (tempBuffer != null && tempBuffer.length() > 0)
    {
      s = tempBuffer.toString();
    }
    return s;
  }

  public static void printMemory()
  {

    try

    {
      String ramFree = System.getProperty("com.nokia.memoryramfree");
      if (ramFree != null)
      {
        log(Log.DEBUG, "com.nokia.memoryramfree= " + ramFree);
      }

      log(Log.DEBUG, "Total memory=" + Runtime.getRuntime().totalMemory() + " bytes");
      log(Log.DEBUG, "Free memory=" + Runtime.getRuntime().freeMemory() + " bytes");
      log(Log.DEBUG, "Memory in use=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " bytes");
    }
    catch (Exception e)
    {
      log(Log.ERROR, "Serious error: printMemory");
    }
  }

  /**
    Same as printMemoryLine("")
  */
  public static void printMemoryLine()
  {
    printMemoryLine("");
  }

  /**
      * "[info]*** Memory in bytes *** [free ram=xxxx] reserved=xxx used=xxx free=xxx"
      * 
	      @param info text to be written in front of the memory values
   */
  public static void printMemoryLine(String info)
  {

    try
    {

      String ramFree = System.getProperty("com.nokia.memoryramfree");

      info += "*** Memory in bytes *** " +
          (ramFree == null ? "" : "free ram=" + ramFree) +
          " reserved=" + Runtime.getRuntime().totalMemory() +
          " used=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) +
          " free=" + Runtime.getRuntime().freeMemory();

      log(Log.INFO, info);
    }
    catch (Exception e)
    {
      log(Log.ERROR, "Serious error: printMemoryLine");
    }
  }

  /**
   * Same as gcPrintMemoryLine("")
   */
  public static void gcPrintMemoryLine()
  {
    gcPrintMemoryLine("");
  }

  /**
   * Runs gc, then writes memory usage line with DEBUG.
   * @param info text to be written in front of the memory values
   */
  public static void gcPrintMemoryLine(String info)
  {

    try
    {

      Runtime.getRuntime().gc();

      String ramFree = System.getProperty("com.nokia.memoryramfree");

      info += "*** Memory in bytes *** " +

          (ramFree == null ? "" : "free ram=" + ramFree) +

          " reserved=" + Runtime.getRuntime().totalMemory() +
          " used=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) +
          " free=" + Runtime.getRuntime().freeMemory();

      log(Log.DEBUG, info);
    }
    catch (Exception e)
    {
      log(Log.ERROR, "Serious error: gcPrintMemoryLine");
    }
  }

}
