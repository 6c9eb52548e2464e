package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import unnamed.Log;

/**
 * A thread which is launched to receive messages from the STOMP server.  It either runs continously
 * to appear to receive messages asynchronously or it runs in singleShot mode to receive a 
 * response in a synchronous style.
 */
public final  class ImageReceiver extends Thread {
    
    /**
     * Set only when setStream takes the receiver from offline to online. A null argument marks it
     * offline but leaves this reference as it was.
     */
    private DataInputStream stream = null;
    /**
     * Cleared by terminate(), or by a CONNECTED frame in singleShot mode. The run loop checks it
     * once per pass.
     */
    private boolean running = true;
    // online is initially false and is set for the first time when setStream is called with a nonnull arg.
    private boolean online = false;
    private boolean waiting = false;
    private boolean receiving = false;
    /**
     * Set by logError and cleared before each receive, so after a pass it tells whether anything
     * was logged.
     */
    private boolean errorFlag = false;
    private boolean singleShot = false;   // whether this thread runs in singleShot mode.
    
    // Caching an object to reduce garbage creation: this is used by readLine.
    private StringBuffer lineBuffer = new StringBuffer();
    
    private StompClient listener;
    /**
     * Above 15 the listener is told and the loop pauses. Reset by a dispatched message, by going
     * online, and after that pause.
     */
    private int errorCount = 0;
    
    private String name = "Receiver";
    
    /**
     * The last logged message, and how many identical ones followed it without being logged; see
     * logError and flushRepeats.
     */
    private String lastError = null;
    private int repeatCount = 0;


    /**
     * Create a new ImageReceiver in default mode.
     * @param listener the instance of StompClient that presumably has registered this ImageReceiver
     */
    public ImageReceiver(StompClient listener) {
        this.listener = listener;
    }

   /**
    * Create a new ImageReceiver in singleShot mode.
    * @param name  used to provide a visual identifier in log messages
    * @param listener  the instance of StompClient that presumably called this constructor
    * @param singleShot  ignored; this constructor always enables singleShot mode
    */
    public ImageReceiver(String name, StompClient listener, boolean singleShot) {
        this.name = name;
        this.listener = listener;
        this.singleShot = true;
    }

    // After too many errors, or on a secure read failure or out of memory, the thread yields
    // and sleeps to give the other threads a chance to run before receiving again.

    public final void run() {
      // Any Exception escaping the loop ends the thread for good.
      try {
        Log.debug(name + " starting...");

        this.errorCount = 0;
        
        // waitForOnline comes first so that a thread parked offline is woken by terminate() or
        // setStream(). A wake-up that still finds the receiver offline ends the loop, not just the
        // pass.
        while (waitForOnline() && isRunning()) {
            try {
                // Each secure read failure and each out of memory error adds 3, so six such
                // failures in a row (18) also pass this limit.
                if (errorCount > 15) { 
                    // tell the listener that the read errors have reached the maximum
                    listener.onMaxReadErrors();
                    errorCount = 0;
                    Thread.yield();
                    
                    // sleep to give the other threads a chance to run
                    ExchangeUser.sleepSeconds(2);
                    Thread.yield();
                } // if errorcount

                errorFlag = false;
                receiveMessage();
                // Flushing only after a pass with nothing logged lets an error repeated over
                // several passes be counted instead of logged each time.
                if(!errorFlag)
                    this.flushRepeats();
                Thread.sleep(250);

            } catch (java.lang.Exception e) {
                // Counted as 1; a secure read failure adds 2 more, 3 in all.
                this.logError(name + " error: " + e);
                ++errorCount;

                // a secure read failure triggers a longer sleep
                if (e.toString().indexOf("Secure read failed") >= 0)                 
                { 
                    this.logMemoryStatus("*** " + name + " SECURE READ FAILED *** ");
                    errorCount += 2; // Add 2 each time this error occurs

                    // when this error happens we sleep for a few seconds
                    Thread.yield(); 
                    ExchangeUser.sleepSeconds(5);
                    Thread.yield();                  
                } // if e secure read error
            
            } catch(java.lang.OutOfMemoryError oome)
            {
                // An OutOfMemoryError while reading headers or body is handled inside
                // receiveMessage. This one comes from elsewhere in the pass, such as the command
                // read.
                this.logMemoryStatus("*** " + name + " OOME *** ");
                errorCount += 3;
                Thread.yield(); 
                ExchangeUser.sleepSeconds(10);  // sleep longer after an out of memory error
                Thread.yield();                  
            }	// catch OOM

        } // while
        Log.debug(name + " exiting...");
        
      } catch (Exception e) {
        this.logError(name + " serious error exiting: " + e);
      }
    } // run

    public final void setStream(DataInputStream stream) {
    	// Only the offline-to-online change takes the new stream and wakes the thread. A second
    	// non-null call while online is ignored, and null just marks offline.
    	Log.debug(name + " online set to: " + (stream != null));
        synchronized (this) {
            boolean wasOn = this.online; 
            this.online = (stream != null);

            // if receiver was offline and is now online
            if (!wasOn && this.online) {
                this.stream = stream;
                this.errorCount = 0;    
                this.notify();  // the thread may be waiting in waitForOnline()
            }
        }
    }

    /**
     * Blocks while online is false.  When online becomes true it returns immediately.
     * @return true only if we are still online.
     */
    private boolean waitForOnline() {
        // if offline then wait
        synchronized (this) {
            // An if, not a loop: the method returns after one wake-up, whether from setStream,
            // terminate or an interrupt. The caller then acts on the online flag it finds.
            if (!this.online) {
                try {
                	Log.debug(name + " waiting...");
                    this.waiting = true;
                    // wait() releases the monitor, which setStream and terminate need in order to
                    // enter and notify.
                    this.wait();      
                    this.waiting = false;
                } catch (InterruptedException e) {
                    Log.debug(name + " interrupted");
                }
                Log.debug(name + " continuing...");
            }

            // we should only allow processing to continue if online
            return this.online;
        }
    }

    public final boolean isWaiting() {
        synchronized (this) {
            return this.waiting;
        }
    }

    /**
     * Terminate the run loop in a timely manner.
     */
    public final void terminate() {
        
        Log.debug(name + " requested to terminate...");
        
        synchronized (this) {
            this.running = false;
            
            /* this notify() also needs to be called to allow the receiver thread
             * to complete if terminate() is called when the receiver thread is
             * waiting in waitForOnline(), if we don't notify the thread will block
             * forever.
             */
            this.notify();  
        }
        
        Log.debug(name + " terminated");
    }

    private boolean isRunning() {
        synchronized (this) {
            return this.running;
        }
    }

    /**
     * Reads the next message from the stream and dispatches it.  It is called repeatedly
     * from the main receive loop of this thread.
     */ 
    private void receiveMessage()  {
        Log.trace("Receive message start");
        String cmd;
        Hashtable headers = new Hashtable();
      StringBuffer buf = new StringBuffer();
        
        try {
          // True only while blocked reading the command line.
          receiving = true;
          cmd = readCommand();
          receiving = false;
          
          // null only when readCommand caught something other than an IOException.
          if (cmd == null) { //Case where command is not found
              // couldn't find a command, bail out
            
          } else {
            try { //Case where message could have a problem
                headers.clear();
    
                // Read the headers
                while (true) {
                    // An empty result means a blank line, a zero byte or a non-IO read error; each
                    // of these ends the headers.
                    String line = readLine();
                    
                    if (line.length() > 0) {
                        int p = line.indexOf(':');
    
                        // A line without a colon also ends the headers and is itself dropped.
                        if (p == -1) break; // break out of while(true)
                        
                        // Split at the first colon, so "a: b:c" gives key "a" and value "b:c". A
                        // repeated key keeps the later value.
                        String h = line.substring(0, p);
                        String v = line.substring(p + 1, line.length());
    
                        // Ok, we got a valid header.
                        headers.put(h.trim(), v.trim());
                        
                    } else {
                        break; // we're at end of headers.
    
                    } 
                    
                } // while
    
                
                long contentLength = -1;
                
                try {
                    // A missing header gives parseLong null, which throws NumberFormatException,
                    // so it also reads as text. Any other parsed value, zero or negative included,
                    // takes the stream path.
                    contentLength = Long.parseLong((String) headers.get("content-length"));
                    
                } catch (NumberFormatException e) { 
                    // no valid content-length: the body is read as text
                    
                } // catch
    
                if (contentLength == -1) {  // the body is text ending in a zero
                    
                	buf.setLength(0);
                	// Each byte becomes one char, with no multi-byte decoding. The terminating
                	// zero is consumed and not kept.
                	int c;
    
                    // Read the body, the message ends in a zero
                    while ((c = stream.read()) != 0) { 
                    	// End of stream surfaces as an IOException in this method's outer handler.
                    	if (c == -1) {
                    		throw new EOFException("end of stream in message body");
                    	}
                    	buf.append((char) c); 
                    } // while reading byte from stream
                    
                    // Since we're at the end of the frame, we now try and dispatch the message.
                    try {
                    	dispatch(cmd, headers, buf.toString());
                        // Only a dispatch that completes resets the count; a failed one leaves the
                        // message ignored.
                        errorCount = 0; // we've had a valid message processed.
                    
                    } catch(java.lang.Exception e) {
                        // if an exception happens during message dispatch it shouldn't be propogated
                    	// in this case we merely ignore the message.
                    }	                       	
                
                } else {  // the listener reads the body from the stream.
                	// The listener gets the stream at the start of the body. A terminating zero
                	// left unread is later taken by readLine as a heartbeat and discarded.
                	dispatch(cmd, headers, stream);
                    errorCount = 0; // we've had a valid message processed.
                    
                }

            } catch (Error et) { //If error write to the log and then if possible dispatch error  
              try {
                this.logError(name + " error: " + et + " skipping...");
                
                // Skips to the next zero or end of stream so that the next read starts at a frame
                // boundary.
                int c;
                // Read the body until the next message 
                while (((c = stream.read()) != 0) && c != -1) { 
                } // while - skipping unknown message
                Log.debug("Rec skipped");
                
              } catch (java.lang.Exception jle) {
              }
              try {
                // getMessage() may be null, giving the body "null\n".
                dispatch("ERROR", null, et.getMessage() + "\n" );
              } catch (Exception e) {
              }
              
            } // try {} catch 
            
          } // read command
        
        } catch (InterruptedIOException e) {     
            // Timed out of reading remote command
            this.logError(name + " interrupted: " + e);
            // A timeout is counted but not dispatched. This handler must stay before the
            // IOException one, which would otherwise catch it.
            ++errorCount;
        
        } catch (IOException e) {
            // Try and recover
            this.logError(name + " exiting receive because of io exception: " + e);
            e.printStackTrace();
            // The body is null if the exception had no message.
            dispatch("ERROR", null, e.getMessage());
            ++errorCount;
            
          // a secure read failure triggers a sleep
          if (e.toString().indexOf("Secure read failed") >= 0) {
              // Here a secure read failure adds 3 in all and pauses for 2 seconds.
              this.logMemoryStatus("*** " + name + " SECURE READ FAILED *** ");
              errorCount += 2; // Add 2 each time this error occurs
              Thread.yield(); 
              // when this error happens we sleep for a few seconds
              ExchangeUser.sleepSeconds(2);
          } // if e secure read error
            
        } catch (java.lang.Exception e) {
            this.logError("Serious error: " + name + " exiting: " + e);
            e.printStackTrace();
            dispatch("ERROR", null, e.getMessage());
            ++errorCount;
      
        } 
        
        Log.trace(name + " exit");
    } // receiveMessage

    /**
     * headers is null only on the ERROR calls made in this class; other commands need a table.
     */
    private void dispatch(String cmd, Hashtable headers, String body) {
    	if (!cmd.equals("ERROR"))
    		Log.debug(name + ": command=" + cmd + " headers=" + headers + " message body= " + body);
        if (cmd.equals("MESSAGE")) {
            headers.get("destination");
            
            listener.logReceived(body);
                        
        } else if (cmd.equals("CONNECTED")) {
        	Log.debug(name + " received CONNECTED");
        	// The loop ends at its next check, so a singleShot receiver handles one CONNECTED and
        	// stops.
        	if (this.singleShot) {
                // in singleShot mode we are now finished and can be ended.  
                this.running = false;
            }
        	listener.markConnected();
            
        } else if (cmd.equals("RECEIPT")) {
            // RECEIPT frames are ignored.
            
        } else if (cmd.equals("ERROR")) {
            listener.logError(body);
        } else {
            this.logError(name + ": Unknown command: " + cmd);
        }
    } // dispatch

    /**
     * Hands a message with a content-length to the listener, which reads its body from the stream.
     */
    private void dispatch(String cmd, Hashtable headers, DataInputStream bodyStream) {
        // Only MESSAGE frames are handed on here; any other command is just logged.
        if (cmd.equals("MESSAGE")) {
            headers.get("destination");
            try {
                listener.handleMessage(headers, bodyStream);
            } catch (Exception e) {
                this.logError(name + " binary message exception: " + e);
            }
        } else {
            this.logError("Unknown binary command: " + cmd);
        }
    } // dispatch
    
	/**
	 * Tries to read a valid STOMP command from the input stream.  Discards any invalid content.
	 * If the read is interrrupted it throws InterruptedIOException.
	 * If the read otherwise fails, it throws IOException.
	 * Any other exception is caught and logged and null is returned.
	 * @return the command name, if invalid then null is returned.
	 * @throws IOException 
	 */
    private String readCommand() throws IOException {
    	// Keeps reading lines until one is exactly a known command; blanks, heartbeats and
    	// anything else are dropped. Only the first dropped line in a call is logged, cut to 20
    	// characters.
    	boolean first = true;
    	try {
    		String cmd;
    		do { 
    			cmd = readLine(); 
    		
    			if ( !(cmd.equals("MESSAGE") || cmd.equals("CONNECTED") || cmd.equals("RECEIPT") || cmd.equals("ERROR")) ) {
    				
    				if (first) {  // only log for the first invalid command in a burst
	    				if (cmd.length() == 0) {
	    					Log.debug(name + " discards null command");
	    					
	    				} else  {
	    					if (cmd.length() > 20) {
	    						this.logError(name + " discards unknown command: '" + cmd.substring(0, 20) + "...'");
	    						
	    					} else {
	    						this.logError(name + " discards unknown command: '" + cmd + "'");
	    						
	    					} // if cmd length <= or > 20
	    				} // if cmd length 0
    					
	    				first = false;
    				} // if first
    			} // if cmd is not one of the recognised commands 
    			
    		} while (!( cmd.equals("MESSAGE") || cmd.equals("CONNECTED") || cmd.equals("RECEIPT") || cmd.equals("ERROR") ));
    		
    		return cmd;
    		
        } catch (InterruptedIOException e) {
        	this.logError(name + " read command interrupted: " + e);
        	throw e;

        } catch (IOException e) {
        	this.logError(name + " io error reading command: " + e);
        	throw e;
        	
        } catch (java.lang.Exception e) {
        	this.logError(name + " error reading command: " + e);
        	return null;
    	}
    }
    
    /**
     * Reads up to '\n'. A '\r' stays in the line, so CRLF endings don't match the command names.
     */
    private String readLine() throws IOException {
        this.lineBuffer.setLength(0);
        int c;
        
        try {
            while ((c = stream.read()) != '\n') { 
                if (c == -1) {
                    throw new EOFException("end of stream in line");
                }
                // Note: if we get a null in the stream we assume it's a part of a heartbeat so we skip it.
            	if (c == 0) {
                    Log.debug(name + " read null and discarded:  '" 
                    		+ (lineBuffer.length() > 20 ? 
                    			lineBuffer.toString().substring(0, 20) + "...'" : 
                    			lineBuffer.toString() + "'"));
                    // drop whatever we've read on this line
                    lineBuffer.setLength(0);
                    // A zero drops the partial line and returns "", the same as a blank line.
                    return "";	// use "" as indication of heart beat being received
                    
                } else {                	
                    lineBuffer.append((char) c);
                }
             } // while
            
        } catch (InterruptedIOException e) {
        	this.logError(name + " read line interrupted: " + e);
        	throw e;

        } catch (IOException e) {
        	this.logError(name + " io error reading line: " + e);
        	throw e;
        	
        } catch (java.lang.Exception e) {
        	this.logError(name + " error reading line: " + e);
        	// A non-IO error reads as a blank line rather than propagating.
        	return "";
    	}
    	
    	return lineBuffer.toString();
    }

    public final boolean isReceiving() {
        return this.receiving;
    }

    /**
     * This performs a SystemGC and then logs memory information, it is used to see what the
     * free memory is when an OOM exception occurs.
     * @param errType user defined string to describe the type of exception reported
     */
    private void logMemoryStatus(String errType){
        // The gc runs first so that the free and used figures reflect memory after collection. The
        // free ram figure is appended only if the platform property exists.
        try {
            // force a system gc to help trigger low memory events
            Runtime.getRuntime().gc();

            // attempt to read the memory levels
            String memoryRAMFree = System.getProperty("com.nokia.memoryramfree");

            StringBuffer msg = new StringBuffer();
            msg.append(errType);
            msg.append("*** Memory in bytes *** ");

            // have we successfully read the memory levels?
            if (memoryRAMFree!=null)
            {
                msg.append( "free ram=");
                msg.append( memoryRAMFree );
            }

            msg.append( " reserved=");
            msg.append( Runtime.getRuntime().totalMemory() );

            msg.append( " used=");
            // For example, 2000000 total and 500000 free report used=1500000.
            msg.append( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() );

            msg.append( " free=");
            msg.append( Runtime.getRuntime().freeMemory() );

            this.logError(msg.toString());

        } catch (java.lang.Exception gcError)
        {
            this.logError("Serious error: gcError: " + errType); 
        }         
    } // logMemoryStatus

	/**
	 * Logs an error, but counts an immediately repeated error instead of logging it again,
	 * to avoid flooding the log with repeated errors.
	 * 
	 * @param errorMessage
	 */
	private void logError(String errorMessage) {
		// A null message is ignored and does not set errorFlag.
		if (errorMessage == null) return;
		this.errorFlag = true;
		
		// Compared ignoring case. After a flush lastError is null, which never matches, so the
		// next message is logged.
		if ( errorMessage.equalsIgnoreCase(this.lastError) ) {
			++this.repeatCount;
		
		} else {
			// Report the pending count before logging a different message, so that it follows the
			// message it belongs to.
			this.flushRepeats();
			
			this.lastError = errorMessage;
			Log.error(errorMessage);
		}
	}
	
	private void flushRepeats() {
		if (this.repeatCount > 0) {			
			Log.error("Repeated (" + this.repeatCount + "): " + this.lastError);
			this.repeatCount = 0;
		}
		
		// Cleared even with no repeats, so after a flush the same message is logged again rather
		// than counted.
		this.lastError = null;
	}
} // ImageReceiver
