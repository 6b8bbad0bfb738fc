/*
 * Queries one picon search web service over HTTP and pulls the first image link out of the
 * returned page. Each instance holds a URL prefix, a type string, and optional proxy settings and
 * credentials. search builds the request path and reads the whole response through getInputStream.
 * After an I/O failure, search refuses requests until a retry interval has passed. Proxy and
 * timeout settings are written as JVM-wide system properties, so they also apply to other URL
 * connections in the process.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;

import java.util.Base64;

public class PiconDBServer
{
 	/**
 	 * Milliseconds, kept as a string because it is passed straight to System.setProperty.
 	 */
 	private static final String _TIMEOUT = "30000";
  private String _DbUrl;                            // url pattern
  /**
   * Sent as its own path segment in every search URL.
   */
  private String _DbTypes;                          // users+domains...
	private String _DbProxy;
	private int _DbPort;
	private  String _DbProxyUser;
	private  String _DbProxyPassword;
	private String _DbHost = null;

	private boolean _ConnectionDown = false;
	/**
	 * Milliseconds that search waits after a failure before contacting the server again.
	 */
	private long _ConnectionRetryTime = 120000;	// 2 minutes
	private long _ConnectionDownTime = 0;

	public PiconDBServer()
	{
		_DbUrl = "http://www.cs.indiana.edu:800/piconsearch";
		_DbTypes = "users+domains";

    Debug.out("PicondbServer() - Default to "+ _DbUrl+
		" , "+ _DbTypes+ " )");
  }

  public PiconDBServer(String url, String types)
  {
		_DbUrl = url;
		_DbTypes = types;

    Debug.out("PicondbServer() - Settings: "+ _DbUrl+
		" , "+ _DbTypes);
	}

	public PiconDBServer(String url, String types, String proxy, int port)
	{
    _DbUrl = url;
    _DbTypes = types;
    _DbProxy = proxy;
    _DbPort = port;
    
    Debug.out("PicondbServer() - Settings: "+ _DbUrl+
    " , "+ _DbTypes+ " Proxy: "+_DbProxy+":"+_DbPort);
  }

  public void setProxyUser(String user, String password)
  {
    _DbProxyUser = user;
    _DbProxyPassword = password;
  }

  /**
   * Parsed lazily and remembered. If the URL is malformed the result stays null and parsing is
   * tried again on the next call.
   */
  public String getHost()
  {
    if(_DbHost == null)
    {
      try {
        _DbHost = new URL(_DbUrl).getHost();
      } catch(Exception e) {}
      Debug.out("PicondDB.getHost():"+_DbHost);
    }
    return _DbHost;
  }

  public String getProxy()
  {
    return _DbProxy;
  }

  public int getPort()
  {
    return _DbPort;
  }

	public String search(String mailhost, String mailuserid) throws IOException
	{
    String bufstr, gifurl, urlstr;
    InputStream istream;
    StringBuffer buffer;
    String data;


		// Example: a failure at time t makes a request at t+60000 throw without touching the
		// network. At t+120000 or later the flag is cleared and a real attempt is made.
		if(_ConnectionDown)
		{
			long now = new Date().getTime();
			if(now - _ConnectionDownTime < _ConnectionRetryTime)	// we're still having problems
			{
    		Debug.out(0,
					"PIconDBServer: No connection for "+mailuserid+" @ "+mailhost);
				throw new IOException("PIconDB connection is down");
			}

			_ConnectionDown = false;	// reset to see if it works now
		}
    
    // Example: for host "example.org" and user "bob", the prefix is followed by
    // "/example.org/bob/users+domains/up/on".
    urlstr = _DbUrl+"/"+mailhost+"/"+mailuserid+"/"+_DbTypes+"/up/on";
    
    if(Debug.ON)
  		Debug.out("PIconDB Search URL='"+urlstr+"'");

		try
		{
      istream=getInputStream(urlstr);
                                                    
      if (istream == null)
      {
        Debug.out(0,
					"PIcondDBServer: Failure: Failed in getInputStream");
        throw new IOException("Failed in getInputStream");
      }
      BufferedReader url_data=new BufferedReader(new InputStreamReader(istream));
      buffer = new StringBuffer();
            
      try
      {
        while((data=url_data.readLine()) != null)
        {
          buffer.append(data);
        }
      }
      finally
      {
        url_data.close();	// releases the connection
      }

		}
		catch(IOException e)
		{
			Debug.out(0,
				"PIcondDBServer: Failure: "+e.getMessage());
			Debug.out(0,
				"PIconDB Search for "+mailuserid+" @ "+mailhost);
			Log.out("PiconDBServer",
				 "Failure: Search for "+mailuserid+" @ "+mailhost+"; "+e.getMessage());
			_ConnectionDown = true;	// recognize that we're having problems
			_ConnectionDownTime = new Date().getTime();
			throw(e);
		}

    bufstr = buffer.toString();
		
		// A page without this marker returns null, which counts as "not found" rather than a
		// failure, so the connection-down state is not set.
		if(bufstr.indexOf("Picons Search - Results") == -1)
		{
			Debug.out(0, "Unexpected Message from PiconSearch");
      Debug.out(0, "PiconDB returned:"+bufstr.length()+"\n"+bufstr);
     	return null;
    }
    
    int gif = bufstr.indexOf(".gif\">");
    int xbm = bufstr.indexOf(".xbm\">");
    int end;
    
    if(gif == -1)
    {
      if(xbm == -1)
      {
				Debug.out("PiconDB returned:"+bufstr.length()+"\n"+bufstr);
        Debug.out("PiconDBServer.search: No image found");
        return null;
      }
      else
        end = xbm;
    }
    else
    {
      end = gif;
      if(xbm >= 0 && xbm < gif)
      end = xbm;
    }

        
    end = end + 4;
    int start = bufstr.lastIndexOf("href=\"", end);
    if(start == -1)
    {
      Debug.out("PiconDBServer.search: No link for the image");
      return null;
    }
    start = start + 6;
        
    gifurl = bufstr.substring(start, end);
    
    if(Debug.ON)
			Debug.out("PiconDB returned: gifurl="+gifurl);
    
    return gifurl;
	}


  /**
   * Returns null when openConnection yields null. Exceptions are logged and rethrown unchanged, so
   * search can mark the connection as down.
   */
  public InputStream getInputStream(String urlstr) throws IOException, MalformedURLException
  {
		URL url = null;
		URLConnection urlcon = null;
		InputStream istream=null;
		try
		{
			//hack to pass proxy options to java.net
			if(_DbProxy != null)
			{
        if(Debug.ON)
     			Debug.out("Access via "+_DbProxy+":"+_DbPort);

        Properties prop = System.getProperties();
			  prop.put("http.proxyHost",_DbProxy);
			  prop.put("http.proxyPort",Integer.toString(_DbPort));
      }
			// Catching Throwable lets the lookup proceed on runtimes where setting these
			// properties fails.
			try
			{
      	System.setProperty("sun.net.client.defaultConnectTimeout", _TIMEOUT);
      	System.setProperty("sun.net.client.defaultReadTimeout", _TIMEOUT);
			}
			catch(Throwable thrown)
			{
				Debug.out("PIconDBServer.getInputStream: System.setProperty not supported on Java 1.1");
			}


			url = new URL(urlstr);
      if(Debug.ON)
				Debug.out("PiconDBServer: url="+url);

			urlcon = url.openConnection();
      if(Debug.ON)
				Debug.out("PiconDBServer: urlcon="+urlcon);

			// Basic proxy authentication: the header value is "Basic " plus the Base64 form of
			// "user:password".
			if(_DbProxyUser != null)
			{
        String authString = _DbProxyUser + ":" + _DbProxyPassword;
        String encodedPassword = "Basic " + Base64.getEncoder().encodeToString(authString.getBytes());
      	urlcon.setRequestProperty("Proxy-Authorization", encodedPassword);
			}
			if(urlcon != null)
			{
				urlcon.connect();
				istream = urlcon.getInputStream();
			}	
			return istream;
		}
		catch (MalformedURLException e)
    {
			Debug.out("PiconDBServer.MalformedURLException: "+e.getMessage());
      Debug.out("PiconDBServer.getInputStream: MalformedURL - " +urlstr);

      throw(e);
    }

    catch (IOException e)
    {
			Debug.out("PiconDBServer.getInputStream: "+e.getMessage());
      Debug.out("PiconDBServer.getInputStream: Can not connect to server - "+urlstr);
			throw(e);
    }
	}
}
