/*
 * Finds a face image URL for each queued mail message by asking one or more picon search servers,
 * with a cache in front of them. The constructor builds the server list from "PIconDB" option
 * statements and re-reads the defer, ignore and domain-only options whenever an options-refreshed
 * event arrives. run() takes messages off the bounded queue one at a time and passes each to
 * resolvePiconDB. Messages that are not resolved go to the resolver with ActionResolveAfter.
 * Resolved URLs go through processURL, which may copy the image into the cache on a background
 * thread, and then the message is queued on the FaceBoard.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;
import com.melnevan.util.Queue;

import java.io.IOException;
import java.util.StringTokenizer;

public class PiconDB implements Runnable
{

	/**
	 * Servers are tried in array order by resolvePiconDB, and the first non-null URL wins.
	 */
	private PiconDBServer[]	_DBServerList;
	private int	_DBServerCount;
	/**
	 * Entries are compared case-insensitively with the host that getHostFromPiconURL derives from
	 * a returned image URL.
	 */
	private String[] _PiconDeferList = null;	// Optional list giving top-level hosts - defer to DB
	private String[] _PiconIgnoreList = null;	// Optional list giving top-level hosts to ignore

	private MailFaces _MailFaces;
	private FaceOptions _Options;
	private FaceResolver _Resolver;
  private FaceBoard _FaceBoard;
	private FaceCache _Cache = null;
  /**
   * When true, lookups use the host alone, both in the cache and on the servers. refreshOptions
   * defaults it to true.
   */
  private boolean _PIconDBDomainOnly = false;

	private Queue _Queue;

	/** PiconDB Constructor
	 *
	 *  Initialize anything required - get data from the options
	 */

	public PiconDB()
	{
		Debug.out("PiconDB constructor");
		_MailFaces = MailFaces.getRef();
		_Options = FaceOptions.getRef();

    // Called before any message is handled, so the defer and ignore lists are loaded before
    // checkDeferList or checkIgnoreList read their lengths.
    refreshOptions();
		_MailFaces.addFaceEventListener(
			new FaceEventListener()
			{
				public void actionPerformed(FaceEvent e)
				{
			    if(e.getID() == FaceEvent.ID_OPTIONS_CHANGED)	// Options refreshed
    			    refreshOptions();
				}
			}
		);

		_Queue = new Queue(100);		// Queue up to 100 mail msgs

		String[] list = _Options.getList("PIconDB");

		// With no statements configured, a single server with built-in defaults is used.
		if(list.length == 0)
    {
			Debug.out("No PiconDB Servers found. Use defaults");
			_DBServerList = new PiconDBServer[1];
      _DBServerList[0] = new PiconDBServer();
			_DBServerCount = 1;
    }
    else
    {
			_DBServerCount = list.length;
			_DBServerList = new PiconDBServer[_DBServerCount];

      for(int i=0; i<_DBServerCount; i++)
      {
        String stmt = list[i];
        // Token counts accepted: "url types" is 2 tokens, "url types PROXY host port" is 5, and
        // adding "user password" makes 7. Any other count of 2 or more still keeps the server
        // built from the earlier tokens, but a message dialog reports the statement.
        StringTokenizer st = new StringTokenizer(stmt, " ");
        int n = st.countTokens();

        String[] tokens = new String[n];
        int j = 0;
        while(st.hasMoreTokens())
        {
          tokens[j] = st.nextToken().trim();     // Remove blanks from ends
          Debug.out(j  + ": " + tokens[j]);
          j++;
        }

        if(n >= 2)
        {
          _DBServerList[i] = new PiconDBServer(tokens[0], tokens[1]);
					if(n == 2)
						continue;

          if(n >= 5)
          {
						// If the fifth token is not a number, a dialog is shown and the server is
						// still built with port 0.
						int port = 0;
						if(tokens[2].toUpperCase().equals("PROXY"))
						{
        			try
        			{
		      			port = Integer.parseInt(tokens[4]);
          		}
        			catch(Exception e)
        			{
          			MsgDialog.create("PIconDB option - Proxy port was invalid.");
        			}
           		_DBServerList[i] = new PiconDBServer(tokens[0], tokens[1],tokens[3], port);
							if(n == 5)
								continue;
						}
						else
							MsgDialog.create("PIconDB: - Invalid Proxy statement. " + stmt);

						if(n == 7)
            	_DBServerList[i].setProxyUser(tokens[5], tokens[6]);
						else
            	MsgDialog.create("PIconDB:  Invalid statement. " + stmt);
          }
					else
            MsgDialog.create("PIconDB:  Invalid statement. " + stmt);
        }
        else
          MsgDialog.create("PIconDB:  Invalid statement. " + stmt);
      }
    }
	}

	/**
	 * Entry point for other stages to hand a message to the thread running run().
	 */
	public void queuePut(Object obj)
	{
		_Queue.put(obj);
	}

	/** refreshOptions
	 *
	 *  Reload mutable options
	 */

	public void refreshOptions()
	{
    _PIconDBDomainOnly = _Options.getBoolean("PIconDBDomainOnly", true);
    _PiconDeferList = _Options.getList("PiconDefer");
    _PiconIgnoreList = _Options.getList("PiconIgnore");
		return;
	}

	public PiconDBServer[] getList()
	{
		return _DBServerList;
	}

	public int getCount()
	{
		return _DBServerCount;
	}

	/**
	 * The board, cache and resolver references are fetched when the thread starts, so those
	 * objects must exist by then. Each message is handled inside its own try, so one failure does
	 * not stop the loop. A null from the queue ends the thread.
	 */
	public void run()
	{
			Debug.out("PiconDB.run()");

      _FaceBoard = _MailFaces.getFaceBoardRef();
			_Cache = _MailFaces.getCacheRef();
			_Resolver = _MailFaces.getResolverRef();

			for(;;)
			{
				try
				{
					Mailmsg mailmsg = (Mailmsg)_Queue.get();
					if(mailmsg == null)
					{
						Debug.out(0, "Null returned from Queue.  something is broken");
						break;
					}
					else
						Debug.out("PiconDB.run() dequeued mailmsg "+mailmsg.getKey());

					boolean resolved = resolvePiconDB(mailmsg, true, _PIconDBDomainOnly);

					// This is checked after the lookup, so during shutdown an unresolved message
					// is not passed to the next resolver.
					if(_MailFaces.getFlagQuitMail())
						break;

					if(resolved == false)
					{
						mailmsg.setAction(Mailmsg.ActionResolveAfter);	// Use next resolver
						Debug.out("PiconDB.run() queued mailmsg "+mailmsg.getKey()+" for ResolveAfter");
						_Resolver.queuePut(mailmsg);
					}

				} catch (Exception e) {
						Debug.out("PiconDB: Exception in run(); ", e);
				} catch (Throwable e) {
						Debug.out("PiconDB Error", e);
				}
			}
	}

	public boolean resolvePiconDB(Mailmsg mailmsg, boolean usecache, boolean domainonly)
	{
		boolean exceptionflag = false;
		String imageurl = null;

    StringBuffer logmsg = new StringBuffer(256);

    String from = mailmsg.getHeader("from");
    logmsg.append("Mail from: "+from+";");

    if(from.length() == 0)
		{
			Debug.out("PiconDB: Invalid mailmsg: No From: Header. Cannot use PIconDB");
      Log.out("PiconDB", logmsg.toString());
   		return false;
		}
	
		String[] address = Mailmsg.parseNetworkAddress(from);	// from
		String user = address[0];
		String host = address[1];

		// Make an alternate address with reply-to
		String replyto = mailmsg.getHeader("reply-to");
		if(replyto.length() > 0)
		{
			address = Mailmsg.parseNetworkAddress(replyto);	// reply-to
 			if(user.equalsIgnoreCase(address[0]) == false)
				user = address[0] + "+" + user;
 			if(host.equalsIgnoreCase(address[1]) == false)
				host = address[1] + "+" + host;
		}
    
    Debug.out("PiconDB: "+user+" @ "+host);   // Dump the userhost

		// The user entry is tried first, then the host entry in domain-only mode. A null from the
		// cache means unknown and leads to a server search. An empty string is the stored "no
		// image" entry, so the method returns false without contacting any server.
		if(usecache && _Cache != null)
		{
				imageurl = _Cache.getUser(user, host);
				if(imageurl == null || imageurl.length() == 0)
				{
          if(domainonly)
          {
					  imageurl = _Cache.getHost(host);
				    Debug.out("Cache Found "+imageurl+" for host "+host);
          }
          else
  					Debug.out("Cache Found "+imageurl+" for "+user+"@"+host);
  			}
				if(imageurl != null &&imageurl.length() == 0)
				{
          logmsg.append(" Cache returns null.");
          Log.out("PiconDB", logmsg.toString());
		      return false;
        }
		}

		if(imageurl == null)
		{
      // Only used for the status label; the server search itself always receives the host and
      // searchUser.
      String searchfor = domainonly? host : user+"@"+host;
      String searchUser = user;
      FaceStatusLabel.setStatus("PiconDB", "Search for "+searchfor);

			// Not found in cache, so search the DB instead
			if(domainonly)
				searchUser = "unknown";		// In domain-only mode don't send user address to DB

      // The found-check sits at the top of the loop, so a later server is asked only when every
      // earlier one returned null or threw.
      for(int i=0; i < _DBServerList.length; i++)
      {
			  if(imageurl != null)	// found  - use it
				  break;
			  if(_DBServerList[i] == null)	// an invalid statement built no server
				  continue;

		    try {
					imageurl = _DBServerList[i].search(host, searchUser);
			  } catch (IOException e) { 
				  exceptionflag = true;
        }
      }

			FaceStatusLabel.clearStatus("PiconDB");

			if(imageurl != null)
			{
				// A deferred URL is recorded on the message but the method still returns false, so
				// the next resolver runs. An ignored URL is simply dropped.
				if(mailmsg.getAction() == Mailmsg.ActionPiconDB) // Recheck the defer and ignore lists
				{
					if(checkDeferList(imageurl, host))
					{
      			Debug.out("checkDeferList returned true for "+imageurl);
						mailmsg.setPiconImageURL(imageurl);   // Set but we can't continue now
						imageurl = null;
					}
					else if(checkIgnoreList(imageurl, host))
					{
      			Debug.out("checkIgnoreList returned true for "+imageurl);
						imageurl = null;
					}
				}
			}
		}

    logmsg.append("imageurl: "+imageurl);
    Log.out("PiconDB", logmsg.toString());

		if(imageurl != null)
		{
			processURL(mailmsg, imageurl, user,host, usecache);   // Use cache and send to FaceBoard when done
			return true;
		}

		// The empty entry written here is what a later cache lookup returns as "", which makes the
		// next lookup for this user and host skip the servers.
		if(_Cache != null && exceptionflag == false)
			_Cache.cacheImage(null, user, host);	//  Save an empty index entry

		return false;
	}

	/**
	 * Every path queues the message on the FaceBoard once. "file:" URLs, or a missing cache,
	 * bypass caching. If the cache already holds the image, the message is indexed and queued at
	 * once. Otherwise a thread downloads the image and falls back to the original URL if caching
	 * returns null.
	 */
	private void processURL(Mailmsg mailmsg, String imageurl, String user, String host, boolean usecache)
	{
		if(_Cache != null && imageurl.startsWith("file:") == false)
		{
			// Copy image to the cache and return the cached URL on success

			if(usecache)
			{
				String newurl = _Cache.getURL(imageurl);	// imageurl-image looks up URL in the index
				if(newurl != null)
				{
					_Cache.indexImage(newurl, user, host, newurl);	// user@host-image indexes URL if not already set
					mailmsg.setImageURL(newurl);
					Debug.out("Use "+imageurl+" for "+user+"@"+host);
					Debug.out("PiconDB queued mailmsg "+mailmsg.getKey()+" for FaceBoard");
					_FaceBoard.queuePut(mailmsg);
					return;
				}
			}

			// load cache in background

			final String f_imageurl = imageurl;
			final String f_user = user;
			final String f_host = host;
			// The anonymous Runnable can only capture final locals, hence these copies.
			final Mailmsg f_mailmsg = mailmsg;			// Final copy so we don't step on a new assignment
			Thread inner = new Thread(
				new Runnable()
				{
					public void run()
					{		
        		Debug.out("Cache image: "+f_imageurl);
						String cacheURL = _Cache.cacheImage(f_imageurl, f_user, f_host);
      			if(cacheURL != null)
        			f_mailmsg.setImageURL(cacheURL);
						else
        			f_mailmsg.setImageURL(f_imageurl);
      			
      			Debug.out("Use "+cacheURL+" for "+f_user+"@"+f_host);
      			Debug.out("PiconDB queued mailmsg "+f_mailmsg.getKey()+" for FaceBoard");
      			_FaceBoard.queuePut(f_mailmsg);
					}
				}, "CacheURLThread");
			inner.start();
		}
		else
		{
			mailmsg.setImageURL(imageurl);
			Debug.out("Use "+imageurl+" for "+user+"@"+host);
			Debug.out("PiconDB queued mailmsg "+mailmsg.getKey()+" for FaceBoard");
			_FaceBoard.queuePut(mailmsg);
		}
	}
	
	/**
	 * Returns true when the host derived from the image URL equals a defer entry. An empty list
	 * returns false without parsing the URL.
	 */
	public boolean checkDeferList(String imageurl, String host)
	{
		if(_PiconDeferList.length > 0)
		{
			// Get DNS toplevel from URL
			String urlhost = getHostFromPiconURL(imageurl, host);

			if(urlhost == null)	// fail
				return false;

		 	for(int i=0; i<_PiconDeferList.length; i++)
			{
		 		if(urlhost.equalsIgnoreCase(_PiconDeferList[i]))
		   		return true;
		 	}	
			return false;
		}
		else
			return false;
	}

	/**
	 * Same matching as checkDeferList, against the ignore entries.
	 */
	public boolean checkIgnoreList(String imageurl, String host)
	{
		if(_PiconIgnoreList.length > 0)
		{
			// Get DNS toplevel from URL

			String urlhost = getHostFromPiconURL(imageurl, host);

			if(urlhost == null)	// fail
				return false;

		 	for(int i=0; i<_PiconIgnoreList.length; i++)
			{
		 		if(urlhost.equalsIgnoreCase(_PiconIgnoreList[i]))
		   		return true;
		 	}	
			return false;
		}
		else
			return false;
	}

	private String getHostFromPiconURL(String imageurl, String hostInput)
	{
    Debug.out("getHostFromPiconURL: "+imageurl+" "+hostInput);
		int x = imageurl.indexOf("//");
		int y = imageurl.lastIndexOf("/unknown/");

		// '+' becomes '.' so a merged reply-to host such as "b.org+a.org" can match segments from
		// either address.
		String searcharg = "."+hostInput.replace('+','.');

		if(x > 0 && y > x) // scan string
		{
			String list = imageurl.substring(x+9, y);	// 9 skips "//xxx.xxx/"

			StringTokenizer t = new StringTokenizer(list,"/");
			int n = t.countTokens();
			String[] tokens = new String[n];
			for(int i=0; i<n; i++)
				tokens[n-i-1] = t.nextToken();

			String host = "";
			for(int i=0 ; i<n; i++)		// Scan from toplevel
			{
				// Search for the token in the host string
				String check = "."+tokens[i];
				if(searcharg.indexOf(check) >= 0)
				{
					if(host.length() > 0)
						host += ".";
					host += tokens[i];
				}
			}
			Debug.out(host);	// If fail, return ""
			return host;
		}
		return null;
	}

	/**
	 * Standalone check: searches the default server for the given host and user, then prints the
	 * URL.
	 */
	public static void main(String args[])
	{
		Debug.setDebugOn(true);
		if(args.length < 2)
		{
			Debug.out("syntax: java PiconDB hostname userid");
			System.exit(0);
		}
		PiconDBServer db = new PiconDBServer();
		String url;
		try
		{
			url = db.search(args[0], args[1]);
			Debug.out("URL="+url);
		}
		catch (IOException e)
		{
			Debug.out(0, e);
		}
		System.exit(0);
	}
}
