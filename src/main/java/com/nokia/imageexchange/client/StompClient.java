/*
 * Runs a client that opens a stream connection to a message broker, sends STOMP text frames over
 * it (CONNECT, SUBSCRIBE, UNSUBSCRIBE, SEND, DISCONNECT) and tracks the connection's state.
 * Callers first go online through setOnline or waitForOnline, then call connect, which opens the
 * socket, hands the input stream to frameHandler and polls until markConnected sets the connected
 * flag. The online flag is shared between threads through this object's monitor. The connected
 * flag, the read-error fields and the stream fields are read by connect's loops and reset together
 * by disconnect. Numeric connection states go to stateListener only for clients built with the
 * default URL.
 */
package com.nokia.imageexchange.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

import unnamed.Log;

/**
 * 
 * StompClient <code>StompClient</code> is base class for STOMP protocol clients.
 *
 */
public class StompClient extends Thread
{
    /**
     * Passed as the body of frames that carry none; sendFrame ignores its body argument anyway.
     */
    private static final String NO_BODY = null;
	protected String clientName = "Sender";
	/**
	 * Replaced by the "Url" property in the no-argument constructor, or by the explicit
	 * constructor argument.
	 */
	protected String url = "ssl://broker.example:61613";
	/**
	 * The connection and both streams are opened together in connect and cleared together in
	 * disconnect.
	 */
	private StreamConnection connection = null;
	private DataOutputStream outputStream = null;
	/**
	 * Protected so subclasses can read incoming frames; a null value means no socket is open,
	 * which isStreamClosed reports.
	 */
	protected DataInputStream inputStream = null;   
    /**
     * Guarded by this object's monitor; a change from false to true wakes a thread blocked in
     * waitForOnline.
     */
    private boolean online = false;
    /**
     * Becomes true only when both streams were obtained, and stays true after a failed connect
     * that returned early, so the next connect reuses the socket.
     */
    private boolean socketOpen = false;
    /**
     * Set only through markConnected; connect keeps resending CONNECT until this becomes true.
     */
    protected boolean connected = false;
    /**
     * Checked by every retry loop in connect so that it can stop early.
     */
    protected boolean interrupted = false;   
    /**
     * Holds one chunk of at most 1000 bytes while a file is copied to the socket in
     * sendBinaryMessage.
     */
    private byte[] readBuffer = new byte[1000];
    /**
     * Incremented on each failed write and reset to zero by each successful one.
     */
    protected int sendErrorCount = 0;  
    /**
     * connect stops waiting for the broker once this reaches 15; disconnect resets it.
     */
    protected int readErrorCount = 0;
    /**
     * False only after the explicit constructor, which silences notifyState for that client.
     */
    private boolean defaultUrl = true;
    /**
     * Set by onMaxReadErrors; it ends connect's wait loops in the same way a read-error count of
     * 15 does.
     */
    protected boolean maxReadErrorsReached = false;

    /**
     * Receives the input stream after the socket opens and null when disconnecting.
     */
    protected ImageReceiver frameHandler = null;

    /**
     * Creates new instance
     */
    public StompClient()
    {
        super();
        String property = null;
        // A configured property replaces the default URL, but defaultUrl stays true, so state
        // changes are still reported.
        if ((property = ImageExchangeLite.getProperty("Url")) != null)
        {
            url = property;
            Log.debug(clientName + " url= " + property); 
        }
    }

    /**
     * Creates new instance
     * 
     * @param clientName
     * @param url
     */
    public StompClient(String clientName, String url)
    {
        super();
        this.clientName = clientName;
        this.url = url;
        // Marks the client as using an explicit URL, so notifyState passes nothing to
        // stateListener.
        defaultUrl = false;
        Log.debug(clientName + " url explicit= " + url);
    }
    
    /**
     * Notify state 
     */
    protected final void notifyState(int state)
    {
	    // In this class connect reports 1 before it opens the socket and 2 once the socket is
	    // open, and going offline reports 5.
	    synchronized (this) {
		    if(defaultUrl) {
		        // pass only default url connections
		    	stateListener.setConnectingStatus(state);
		    }
	    }
    }
    
    /**
     * Mark state as connected
     */
    protected final void markConnected()
    {
        // connect never sets this itself; its receive loop only polls the flag that this call
        // sets.
        connected = true;
    }    

    /**
     * Set state: online or offline
     */
    public void setOnline(boolean online)
    {
	    // Acts only on transitions: repeating the current value logs nothing and wakes no one.
	    synchronized (this) {
	        boolean wasOnline = this.online;
	        this.online = online;
	        if (!wasOnline && online) {
	            Log.debug(clientName + " online set to: " + online);  
	            // Wakes a single thread waiting in waitForOnline.
	            this.notify();
	        } else if (wasOnline && !online) {
		        Log.debug(clientName + " online set to: " + online);  
		        notifyState(5);
	        }
		}
    }
    
    /**
     * Check if online
     * 
     * @return
     */
    public final boolean isOnline()
    {
		synchronized(this) {
            return online;
        }
    }
 
    /**
     * Wait for online
     * 
     * @return
     */
    public final boolean waitForOnline()  
    {
	    // Blocks without a timeout until setOnline(true) calls notify. An interrupted wait also
	    // returns, and then gives back the current flag, which can still be false.
	    synchronized (this) {
		    if (online) {
		        return true;
		    }
		    Log.debug(clientName + " offline");  
	        notifyState(5);
		    try {      
		        wait();
		    }  catch (InterruptedException e) {
                Log.debug(clientName + " offline interrupted");  
            }        
		    Log.debug(clientName + (online?" online":" offline"));
	    }
        return online;
    }

    /**
     * Open the socket and connect to the broker
     * 
     * @param user
     * @param passcode
     * @param clientId
     * @return
     */

    protected final boolean connect(String user, String passcode, String clientId)
    {
        // Returns at once while already connected, without touching the socket.
        if (connected) {
            return true;
        }
        notifyState(1);
        // Limits socket opening to 10 attempts, with a pause of one second after each failure.
        int count = 0;
        // try to connect
        Log.debug(clientName + " client socket opening: " + url);
        do
        {
            // Skipped when a socket from an earlier, abandoned connect call is still open.
            if (!socketOpen) {
	            try   {
	                connection = (StreamConnection) Connector.open(url);
	                if (connection != null) {
	                    outputStream = connection.openDataOutputStream();
	                    inputStream = connection.openDataInputStream();
	                    if (outputStream != null && inputStream != null) {
		                    socketOpen = true;
	                    }
	                    // Only logs the negotiated protocol and cipher suite; it does not check
	                    // them.
	                    if (connection instanceof SecureConnection) {
	                        SecureConnection sc = (SecureConnection)connection;
	                        SecurityInfo info = sc.getSecurityInfo();
	                        Log.trace(clientName + " SSL info: protocol name=" + info.getProtocolName()
	                           + " protocol version=" + info.getProtocolVersion()
	                           + " cipher suite=" + info.getCipherSuite());
	                    }
	                }
	            }   catch (CertificateException e) {
	                Log.error(clientName + " client socket open certificate error: " + e);
	                Log.debug(clientName + " reason: " + e.getReason());
	              
	                // Logs the rejected certificate's details, and the loop then retries like any
	                // other open failure.
	                Certificate certificate = e.getCertificate();
	                Log.debug(clientName + " certificate: (" + certificate
	                          + ") sigalg=" + certificate.getSigAlgName()
	                          + " subject=" + certificate.getSubject()
	                          + " type=" + certificate.getType()
	                          + " issuer=" + certificate.getIssuer()
	                          + " serial no=" + certificate.getSerialNumber()
	                          + " version=" + certificate.getVersion()
	                          );
	            }   catch (IOException e) {
	                Log.error(clientName + " client socket open error: " + e);
	            }
	            // Each close is attempted separately and any exception is swallowed, so partly
	            // opened or never-opened resources do not stop the retry.
	            if (!socketOpen) {
	                // Whatever was opened before the failure is closed before the next try.
	                try {
	                    outputStream.close();
	                } catch (Exception ex) {
	                }
	                try {
	                    inputStream.close();
	                } catch (Exception ex) {
	                }
	                try {
	                    connection.close();
	                } catch (Exception ex) {
	                }
	                // One second, because sleep here is the class's own seconds-based method.
	                sleep(1);
	            }
            }
        } while (!interrupted && online && !socketOpen && ++count < 10);
        
        // Reached after 10 failed attempts, or earlier if the client went offline or was
        // interrupted.
        if (!socketOpen) {
            Log.info(clientName + " client socket not opened");
            return false;
        }
        notifyState(2);
        
        // These early returns leave the socket open and socketOpen true, so a later connect skips
        // straight to the CONNECT step.
        if (!online) {
	        Log.debug(clientName + " switched to offline");
            return false;
        }
        if (interrupted) {
            Log.debug(clientName + " interrupted");
            return false;
        }

        // Waits five seconds after the socket opens before the CONNECT frame is sent.
        Thread.yield();
        // Wait for 5 seconds
        ExchangeUser.sleepSeconds(5);
        Log.debug(clientName + " client socket opened");
        Thread.yield();
        
        
        Hashtable headers = new Hashtable();
        // Hashtable rejects null values, so user and passcode must both be non-null.
        headers.put("login", user);
        headers.put("passcode", passcode);
        if (clientId != null) {
	        headers.put("client-id", clientId);
        }
        
	        if (frameHandler != null) {
	        	// The handler gets the stream before CONNECT is sent, so it can read the broker's
	        	// reply.
	        	frameHandler.setStream(inputStream);
	        }

        // Sends up to 10 CONNECT frames, and after each one sleeps up to 150 times for 2 seconds.
        // That is up to 300 seconds per request and about 3000 seconds in all, unless connected,
        // an interrupt, going offline or read errors end the loops sooner.
        count = 0;
        do
        {
            Log.debug(clientName + " connecting: " + user + "-***");
            sendFrame("CONNECT", headers, NO_BODY);
            Log.debug(clientName + " connecting request sent");
            Thread.yield();
            Log.debug(clientName + " trying to receive...");
            int countReceive = 0;
            do 
            {
                // wait in 2 second steps, up to 150 times per connect request
                sleep(2);
                Thread.yield();
            }   while (!interrupted && online && !connected && ++countReceive < 150 && !maxReadErrorsReached && readErrorCount < 15);
            Log.debug(clientName + " tried to receive");
        }   while (!interrupted && online && !connected && ++count < 10 && !maxReadErrorsReached && readErrorCount < 15);
        if (maxReadErrorsReached || readErrorCount > 15) {
        	Log.debug(clientName + " max read error count reached when connecting.");
        }
        // A failed handshake tears down the socket, so the next call starts from a fresh open.
        if (!connected)
        {
            Log.info(clientName + " client not connected");
            disconnect();
            socketOpen = false;
            return false;
        }
        // Here connected is already true, so the connection stays up and a later connect returns
        // true at once.
        if (interrupted) {
            Log.debug(clientName + " interrupted");
            return false;
        }
        if (!online) {
	        Log.debug(clientName + " switched to offline");
            return false;
        }
        return true;
    }    

    
    /** Check if connected 
     *  
     * @return
     */
    public final boolean isConnected()
    {
        return connected;
    }

    public final boolean isStreamClosed() {
    	// Null both before the first connect and after any disconnect.
    	return inputStream == null ? true : false;
    }
    /**
     * Disconnect from Broker
     */
    protected final void disconnect()
    {    	
        /**
         * N.B. "final" - cannot be overridden !!!
         */
        Log.debug(clientName + " disconnecting...");
        
	        if (frameHandler != null) {
	        	// Detaches the reader before the streams are closed under it.
	        	frameHandler.setStream(null);
	        }
        // Try to send disconnect
        if (connected) {
            // DISCONNECT goes out only after a successful handshake.
            sendFrame("DISCONNECT", null, NO_BODY);
            Log.info(clientName + " sent disconnect");  
            if (frameHandler != null && frameHandler.isReceiving()) {
                // Sleeps in one-second steps until the handler reports waiting; loop runs 0, 1, 2,
                // 3, so at most four sleeps.
                int loop=0;
                // stop waiting once the reader is blocked in a read
                do {
                    ExchangeUser.sleepSeconds(1);
                } while (!frameHandler.isWaiting() && loop++ < 3);
            }
            Log.debug(clientName + " disconnect continuing...");
        } 
        
        // The streams and connection are closed only if the socket was fully opened, with the
        // output flushed before it is closed; every failure is ignored.
        if (socketOpen) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            try {     
                outputStream.flush();
            } catch (Exception ex) {
            }
            try {
                outputStream.close();
            } catch (Exception ex) {
            }            
            try {
                connection.close();
            } catch (Exception ex) {
            }            
        }
      
        // State is reset whether or not the socket was open, so the next connect starts from
        // scratch.
        connection = null;
        connected = false;  
        socketOpen = false;
        outputStream = null;
        inputStream = null;
        readErrorCount = 0;
        sendErrorCount = 0;
        maxReadErrorsReached = false;
        Log.debug(clientName + " disconnected");
    }

    /**
     * Subscribe destination with the given headers
     *
     * @param destination
     * @param headers
     */
    protected final void subscribe(String destination, Hashtable headers)
    {
        // Sends SUBSCRIBE without a subscription name.
        subscribe(destination, null, headers);
    }
    
    /**
     * Subscribe destination, optionally with a subscription name
     * 
     * @param destination
     * @param subscName
     * @param headers
     */
    public final void subscribe(String destination, String subscName, Hashtable headers)
    {
    	// A null destination is logged and nothing is sent.
    	if (destination == null) {
            // error
            Log.error(clientName + " subscribe: no channel name");
            return;
        }
        if (headers == null) {
            // A table passed in by the caller is changed in place: destination, and the
            // subscription name if given, are added to it.
            headers = new Hashtable();
        }
        headers.put("destination", destination);
        if (subscName != null) {
            headers.put("activemq.subscriptionName", subscName);
        }
        sendFrame("SUBSCRIBE", headers, NO_BODY);
        Log.debug(clientName + " subscribed " + destination +
            (subscName != null ? " " + subscName : ""));
    }
    
    /**
     * Unsubscribe channel
     * 
     * @param destination channel name
     */
    protected final void unsubscribe(String destination)
    {
        // A null destination is ignored without logging.
        if (destination == null) {
            return;
        }
        Hashtable headers = new Hashtable();
        headers.put("destination", destination);
        sendFrame("UNSUBSCRIBE", headers, NO_BODY);
        Log.debug(clientName + " unsubscribed " + destination);
    }

    /**
     * Send frame without body
     * 
     * @param command
     * @param headers
     * @param body not sent
     * @return 
     */
    protected final boolean sendFrame(String command, Hashtable headers,
                                     String body)
    {
        // Builds the command line, one "key:value" line per header in Hashtable enumeration order,
        // then two newlines and a NUL. For example, UNSUBSCRIBE with destination d becomes
        // "UNSUBSCRIBE\ndestination:d\n\n\n\0".
        Log.debug(clientName + " sending: " + command + " ");
        StringBuffer text = new StringBuffer(command);
        text.append("\n");
        if (headers != null) {
            Enumeration enu = headers.keys();
            while (enu.hasMoreElements()) {
                // Keys and values must be Strings; the casts run before the try block.
                String key = (String) enu.nextElement();
                String value = (String) headers.get(key);
                text.append(key);
                text.append(":");
                text.append(value);
                text.append("\n");
            }
        }
        text.append("\n");
        text.append("\n");
        text.append("\0");
        try {
           // US-ASCII encoding turns characters outside that range into replacement bytes. A null
           // stream, before connect or after disconnect, ends up in the Exception handler and
           // returns false.
           outputStream.write(text.toString().getBytes("US-ASCII"));
           outputStream.flush();
           Log.debug(clientName + " sent: ");
           sendErrorCount = 0;
           return true;
        }   catch (IOException e) {
            sendErrorCount++;
            Log.error(clientName + " send io error: " + e);
            return false;
        }   catch (Exception e) {
            sendErrorCount++;
            Log.error(clientName + " send error: " + e);
            return false;
        } catch (OutOfMemoryError oome) {
            sendErrorCount++;
            Log.error(clientName + " send error: Out of memory");
            Log.gcPrintMemoryLine("*** StompClient OOME *** ");
            oome.printStackTrace();
            return false;
        }
    }  
    
    /**
     * Send message
     * 
     * @param headers
     * @param body
     */
    protected final boolean sendMessage(Hashtable headers, byte[] body)
    {
        return writeFrame("SEND", headers, body);
    }
        
    /**
     * Write frame to socket
     * 
     * @param command
     * @param headers
     * @param body
     * @return 
     */
    private boolean writeFrame(String command, Hashtable headers,
                               byte[] body)
    {
        // body must be non-null. The log shows at most its first 120 bytes, decoded with the
        // platform default charset.
        Log.debug(clientName + " sending: " + command + " " 
            + (body.length > 120 ? (new String(body, 0, 120) + "...") : new String(body)));
        StringBuffer text = new StringBuffer(command);
        text.append("\n");
        if (headers != null) {
            Enumeration enu = headers.keys();
            while (enu.hasMoreElements()) {
                String key = (String) enu.nextElement();
                String value = (String) headers.get(key);
                text.append(key);
                text.append(":");
                text.append(value);
                text.append("\n");
            }
        }
        // The length is in bytes, so a 5-byte body "hello" gives "content-length:5\n\nhello"
        // followed by a single 0 byte.
        text.append("content-length:");
        text.append(body.length);
        text.append("\n");
        text.append("\n");
        
        try {
           outputStream.write(text.toString().getBytes("US-ASCII"));
           outputStream.write(body);
           outputStream.write(0);
           outputStream.flush();
           Log.debug(clientName + " sent: " 
               + (body.length > 70 ? (new String(body, 0, 70) + "...") : new String(body)));
           sendErrorCount = 0;
           return true;
        } catch (IOException e) {
            sendErrorCount++;
            Log.error(clientName + " send io error: " + e);
            return false;    
        }   catch (Exception e) {
            sendErrorCount++;
            Log.error(clientName + " send error: " + e);
            return false;    
        }   catch (OutOfMemoryError oome) {
            sendErrorCount++;
            Log.error(clientName + " send error: Out of memory");
            Log.gcPrintMemoryLine("*** StompClient OOME *** ");
            oome.printStackTrace();
            return false;    
        }
    }
    
    /**
     * Send binary message
     * 
     * @param destination
     * @param headers
     * @param body
     * @param file
     * @return
     */
    protected final boolean sendBinaryMessage(String destination, Hashtable headers,
                                             byte[] body, FileConnection file)
    {
        // Writes the headers, the in-memory body and then the file's contents as one SEND frame,
        // with one content-length covering both.
        DataInputStream inStream = null;
        Log.trace("Send binary message start");
        // The caller's headers are copied, then the destination and the two fixed headers below
        // are written with them.
        Hashtable lheaders = new Hashtable();
        if (headers != null) {
            for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                lheaders.put(key, headers.get(key));
            }
        }
        // Overrides any destination the caller supplied; Hashtable rejects a null destination.
        lheaders.put("destination", destination);
        StringBuffer text = new StringBuffer("SEND");
        text.append("\n");
        // These two header lines always come before the caller's headers.
        text.append("persistent:true\n");
        text.append("priority:4\n");

        // Do not allow modifying content-length header from higher layer
        lheaders.remove("content-length");
        lheaders.remove("Content-length");
        
        Enumeration enu = lheaders.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String value = (String) lheaders.get(key);
            text.append(key);
            text.append(":");
            text.append(value);
            text.append("\n");
        }
        text.append("content-length:");
        try {
            // The sum of the prefix body and the file size, for example 10 + 2000 = 2010.
            text.append(body.length + file.fileSize());
            text.append("\n");
            text.append("\n");
            
            
            outputStream.write(text.toString().getBytes("US-ASCII"));
            outputStream.write(body);

            Log.debug(clientName + " send message start: " + text.toString() + new String(body));
            inStream = file.openDataInputStream();
            int read;
            // Copies the file in chunks of up to 1000 bytes through the shared readBuffer.
            while ((read=inStream.read(readBuffer)) != -1) {
                outputStream.write(readBuffer, 0, read);
            }
            inStream.close();           
            inStream = null;
            // The terminating NUL follows the file contents, not the prefix body.
            outputStream.write(0);
            outputStream.flush();
            Log.trace("Send binary end");
            sendErrorCount = 0;
            return true;
        } catch (IOException e) {
            Log.error(clientName + " send io error: " + e);
            sendErrorCount++;
            e.toString().indexOf("StompClient: Secure write failed");
            return false;     
        }   catch (Exception e) {
           Log.error(clientName + " send error: " + e);
           sendErrorCount++;
           return false;    
        }   catch (OutOfMemoryError oome) {
           Log.error(clientName + ": Out of memory");
           Log.gcPrintMemoryLine("*** StompClient OOME *** ");
           oome.printStackTrace();
           return false;    
        }   finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }
    }     

    /**
     * Wait
     * 
     * @param sec interval in seconds
     */
    protected void sleep(int sec)
    {
        // Has a different signature from the static Thread.sleep(long), so calls such as sleep(2)
        // in this class count in seconds, not milliseconds.
        ExchangeUser.sleepSeconds(sec);
    }
    
    /**
     * Skip input to zero occurrence. Use with feared STOMP "error" frames
     * and other unexpexted messages. 
     *
     */
    protected final void skipMessage()
    {
        int currByte = 0;
        int loopCount = 0;
        try {
            // Reads and discards one byte at a time until a 0 byte or end of stream, blocking
            // while no data arrives; the terminator itself is not counted.
            while ((currByte = inputStream.read()) != 0 && currByte != -1) {
                loopCount++;
            }
            Log.debug(clientName + " skipped " + loopCount + " bytes "
                + (currByte == 0?"until first null, which may be end of message":"but no null encountered"));
        } catch (IOException e) {
            Log.error(clientName + " error skipping message: " + e);
        }
    }
    
    protected final void logReceived(String body)
    {
        Log.debug(clientName + " rec: " + body);                      
    }
    
    /**
     * Subclasses override this to consume a frame's body from inStream.
     */
    protected boolean handleMessage(Hashtable headers,
    		                                DataInputStream inStream)
    {
    	// The default reports the message as not handled.
    	return false;
    }
    
    protected void logError(String errorMessage)
    {
        Log.error(clientName + " error: " + errorMessage);
    }    
    
    /**
     * Package-private; the flag stays set until clearMaxReadErrors or disconnect clears it.
     */
    final void onMaxReadErrors()
    {
        Log.debug(clientName + " max read errors reached");
        maxReadErrorsReached = true;
    }
    final void clearMaxReadErrors()
    {
    	maxReadErrorsReached = false;
    }
    /**
     * notifyState uses this without a null check, so a default-URL client needs it assigned before
     * connect or setOnline(false).
     */
    protected MainScreen stateListener;
}
