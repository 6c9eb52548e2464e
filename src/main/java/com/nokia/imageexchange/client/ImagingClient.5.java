package com.nokia.imageexchange.client;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.CommandListener;

import unnamed.Log;

public final class ImagingClient extends StompClient implements CommandListener
{
	
	private static final Byte CODE_34 = new Byte((byte) 34);
	private static final Byte titleKey = new Byte((byte) 36);
	private static final Byte qvgaSizeKey;
	private static final Byte smallSizeKey;
	private static final Byte midSizeKey;
	
    private int maxPrefetchCount = 105;
	
	private static final Integer DEFAULT_JAR_ID;
	
	private Integer accountId2 = DEFAULT_JAD_ID;
	
	private Integer altSwId = DEFAULT_JAR_ID;
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	private String accountName;
	private String password;
	private String screenName = null;
	private String imei = null;
	
	private String SOFTWARE_URL = "http://photoshare.example/";
	private String USERS_API_URL = "http://photoshare.example/api/rest/1.0/users/";
	private String baseUrl = null;
	
	/**
	 * Account id of the mobile client
	 */
	Long accountId = null;
	private Long deviceId = null;
	private long lastAckTime = 0;
	private boolean initialized = false;
	
	private Vector listeners = null;
    
    private boolean copyFile(String sourceName, String targetFileName)
    {
    	int count = 0;
    	DataInputStream reader = null;
    	DataOutputStream writer = null;
		FileConnection file1 = null;
		FileConnection file2 = null;
		try
		{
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
	        
	        if (size != count)
	        {
	        	Log.error("Copied byte count "+count+" differs from original "+size);
	        }
			return true;
		}
		catch (IOException e)
		{
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return true;
		}
		catch (SecurityException e)
		{
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return true;
		}
		catch (IllegalModeException e)
		{
			readErrorCount++;
			Log.error("ImagingClient cannot store shared image: "+e);
			return true;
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
    
    protected final void sleep(int timeout)
    {
    	if (initialized)
    	{
    		Contact2.sleepSeconds(timeout);
    	}
    	else
    	{
        	disableWrites();
        	ContactManager.getInstance().loadContacts();
    		enableWrites();
	        
			initialized = true;
    	}
    }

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

	
	private void resolveAuthor(Long imageId, String name, Long accountId)
	{
		Log.debug("ImagingClient resolve author image="+imageId+" screenName="+name+" ownerId="+accountId);
		
		ImageData image = null;
		String uniqueName = null;
		
		if (listeners.contains(imageId))
		{
			Log.debug("ImagingClient resolving image "+imageId+" author "+name);
			image = MainScreen.getInstance().getSharedImage(imageId);
			if (image != null)
			{
				uniqueName = image.getAuthor();
			}
			listeners.removeElement(imageId);
		}
		ContactManager.getInstance().resolveAuthor(name, accountId, uniqueName);
		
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
		
		if (listeners.size() == 0)
		{
			listeners = null;
			lastAckTime = 0;
			MainScreen.getInstance().setAuthorOnly(false);
			Log.debug("ImagingClient no more images to resolve");
		}
	}
	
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
				ObjectSerializer.writeIntegerObject(accountId2, os);
				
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
	
	private boolean requestSwOverHttp()
	{
		Log.debug("getSwUsingHttp start");
		
		try
        {
			ImageExchangeLite.get().platformRequest(SOFTWARE_URL);
			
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
			ObjectSerializer.writeIntegerObject(accountId2, os);
			os.flush();
			os.close();
			byte [] firsSw = buffer.toByteArray();
			buffer.close();
			sendMessage(headers, firsSw);
			
			buffer = new ByteArrayOutputStream();
			os = new DataOutputStream(buffer);
			
			ObjectSerializer.writeNamedByte("getSw", 1, os);
			ObjectSerializer.writeIntegerObject(altSwId, os);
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
				
				ObjectSerializer.writeNamedByte("clientEvent", 5, os);
				ObjectSerializer.writeByteObject(operationCode, os);
				ObjectSerializer.writeLongAsInt(Contact2.toTicks(System.currentTimeMillis()), os);
				if (result == null)
				{
					// typed null value
					ObjectSerializer.writeNull(Integer.class, os);
				}
				else
				{
					ObjectSerializer.writeIntegerObject(result, os);
				}
				
				ObjectSerializer.writeNull(String.class, os);
				ObjectSerializer.writeNull(Integer.class, os);
				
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
			String url = USERS_API_URL + accountId + "/devices/" + deviceId + "/model";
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
		return responseCode;
	}

}
