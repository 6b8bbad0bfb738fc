/*
 * Abstract base for a mailbox that polls a mail server on its own thread and keeps the face board
 * in step with the messages found. run loops over the quit, reset and check flags held by
 * MailFaces, calls checkMail, and then sleeps for the configured delay. checkMail opens the
 * mailbox, zeroes the server status of every known message and lets the subclass read.
 * postProcessMail then removes messages whose status is still zero and queues their deletion on
 * the board. Subclasses supply open, read, close and terminate. setServer must come before init,
 * because refreshOptions reads the server.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

//******************************************************
//FaceMailbox
//******************************************************
public abstract class FaceMailbox implements Runnable
{
	public static final String COPY_HEADER = "X-MAILFACES-COPY";
    private MailFaces       _MailFaces;
    private FaceBoard       _FaceBoard;
    private String          _DefaultAudioURL;
    
	protected int           _Count = 0;
	protected final FaceOptions  _Options = FaceOptions.getRef();
    protected FaceServer    _Server;
    protected FaceCache		_Cache;
    private FaceResolver    _Resolver;

	protected String  _Type = null;
	protected static Hashtable _ValidTypes = new Hashtable();
	protected String  _Host = null;
	protected String  _User = null;
	protected String  _Password = null;
	protected boolean _ValidInfo;
	/**
	 * Messages currently known, keyed by the key given to addMailmsg; cleared on reset and when
	 * the mailbox turns out empty.
	 */
	private   Hashtable  _Mailmsgs    = new Hashtable(100);
	/**
	 * Incremented once per loop in run; the value 1 marks the first check, which asks for login
	 * details and handles an open failure with a dialog.
	 */
	private   int   _Passes = 0;
	/**
	 * Set when an open fails on a later pass, so the next successful open logs one recovery
	 * message.
	 */
	protected boolean _OpenFailure = false;
	protected boolean _Modified;
	protected 		FaceMailbox()
	{

	}
    public void setServer(FaceServer server)
	{
    	_Server = server;
	}

    /**
     * Fetches the shared cache, face board and resolver from MailFaces, then loads options. It
     * must follow setServer, because refreshOptions calls methods on _Server.
     */
    public void init()
	{
		Debug.out("FaceMailbox.init():");
        
		_MailFaces = MailFaces.getRef();
        
        Debug.out("access Cache");
		_Cache = _MailFaces.getCacheRef();
        
        Debug.out("access FaceBoard");
        _FaceBoard = _MailFaces.getFaceBoardRef();
        
        Debug.out("access Resolver");
        _Resolver = _MailFaces.getResolverRef();
        
        Debug.out("create Hashtable");
        _Mailmsgs = new Hashtable(100);
        
        Debug.out("refresh Options");
		refreshOptions();
		_MailFaces.addFaceEventListener(new FaceEventListener()
			{
				public void actionPerformed(FaceEvent e)
				{
					// options changed
					if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED)
					{
						FaceMailbox.this.refreshOptions();
					}
				}
			}
		);
		Debug.out("Init ended");
	}
	
	public void run()
	{
		Debug.out("FaceMailbox.run()");
		boolean 	done;
		boolean     checkmail;
		long 		total;
		long 		free;
		
		int 		delaytimes;
		done      = false;
		checkmail = true;
		
		Runtime  runtime = Runtime.getRuntime();
		try
		{
	        while (!done)
	        {
	            _Passes++;
	            
				total = runtime.totalMemory()/1024;
				free  = runtime.freeMemory()/1024;
				Log.out("MailboxOpen", "Pass " + _Passes + " Memory: Total=" + total + "K"
				    + "  Free=" + free + "K"
				    + "  Used=" + (total-free) + "K");
	
				// Quit is tested both before and after checkMail, so a quit requested during a
				// check ends the loop without sleeping.
				if (_MailFaces.getFlagQuitMail())
				{
					terminate();
					break;
				}
				// A server reset clears the board and ends this thread instead of checking again.
				if (_MailFaces.getFlagResetServer())
				{
					resetMail();
					terminate();
					break;
				}
				
				if (_MailFaces.getFlagResetMail())
				{
					resetMail();
					_MailFaces.setFlagResetMail(false);
				}
				
				// checkmail starts true and is set true again after every completed wait, so each
				// pass that reaches here checks mail.
				if (checkmail || _MailFaces.getFlagCheckMail())
				{
					checkMail();
					checkmail = false;
				}
				if (_MailFaces.getFlagQuitMail())
				{
					terminate();
					break;
				}

				if (Debug.ON)
				{
					Debug.out("FaceMailbox.run: Sleeping " + _MailFaces.getDelay() + " seconds");
				}
				
				// A delay of 60 gives 30 two-second sleeps. An odd delay of 61 also waits 60
				// seconds, and a delay below 2 gives no wait at all.
				delaytimes = _MailFaces.getDelay()/2;
				// Busy is false only during the wait and is set back to true on waking.
				_MailFaces.setBusy(false);

				try
				{
					// sleep in 2 second steps so a check-mail request can end the wait early
					for (int i=0;i<delaytimes;i++)
					{
						Thread.sleep(2000);
						// gc runs after the sixth sleep, about 12 seconds into the wait, and only
						// if the delay allows at least six steps.
						if (i == 5)
						{
							runtime.gc();
						}
						if (_MailFaces.getFlagCheckMail())
						{
							break;
						}
					}
					checkmail = true;
					
					// Clearing the request here keeps one check-mail request from also cutting
					// short later waits.
					if (_MailFaces.getFlagCheckMail())
					{
						_MailFaces.setFlagCheckMail(false);
					}
				}
				catch (InterruptedException e)
				{
					Debug.out(0, "FaceMailbox.run: Interrupted");
					// An interrupt during the wait ends the loop after busy is set back to true.
					done = true;
				}
				_MailFaces.setBusy(true);
				if (Debug.ON)
				{
					Debug.out("FaceMailbox.run: Awake");
				}
	        }
		}
		catch(Exception e)
		{
			// Any other exception ends the polling thread and is only logged.
			Debug.out("FaceMailbox.run(): ", e);
		}
        Debug.out("FaceMailbox.run() terminated");
	}
	
	/**
	 * The first step of each pass: postProcessMail later removes every message whose status read
	 * leaves at zero.
	 */
	protected synchronized void resetMailmsgs()
	{
	    Debug.out("FaceMailbox.resetMailmsgs()");
	    Mailmsg mailmsg;
	    Enumeration enumeration;
	    if (_Mailmsgs != null)
	    {
	        enumeration = _Mailmsgs.elements();
	        while (enumeration.hasMoreElements())
	        {
	            mailmsg = (Mailmsg)enumeration.nextElement();
	            // mark as not yet seen on the server in this pass
	            mailmsg.setServerStatus(Mailmsg.StatusUnknown);
			}
	    }
	}
	private synchronized void checkMail()
	{
		boolean opened;
		// Login details are requested only on the first pass; on Cancel the quit flag is set, so
		// run terminates.
		if (_Passes == 1)
		{
			if (!_Server.getLoginInfo())
			{
				_MailFaces.setFlagQuitMail(true);
				Debug.out("FaceMailbox.checkmail: User pressed Cancel");
				return;
			}
		}
		FaceStatusLabel.setStatus("Mailbox", "Contact server " + _User + "@" + _Host);
		opened = open();
		while (true)
		{
			if (opened == true)
			{
				if (_OpenFailure)
				{
					Log.out("MailboxOpen", "Mailbox Open OK. pass " + _Passes);
					Debug.out("FaceMailbox.checkmail: Mailbox Open OK. pass " + _Passes);
					_OpenFailure = false;
				}
				if (_Count == 0)
				{
					close();
					Debug.out("FaceMailbox.checkmail: Mailbox closed - count=0");
					// Nothing is read when _Count is zero. NOMAIL goes to the board only if
					// messages were known or this is the first pass, so an already empty board is
					// not told again.
					if (count() != 0 || _Passes == 1)
					{
						_FaceBoard.queuePut("NOMAIL");
						_Mailmsgs.clear();
					}
					FaceStatusLabel.clearStatus("Mailbox");
				}
				else
				{
					boolean readOK = false;
					try
					{
						// Order matters: statuses are zeroed before read and swept after it by
						// postProcessMail.
						resetMailmsgs();
						read();
						readOK = true;
						close();
					}
					catch (Exception e)
					{
						// A failing read or close is logged. After a failed read the mailbox is
						// still closed, and no message is swept, since the read did not mark them.
						Log.exception(e);
						Debug.out("Exception while processing Mailbox", e);
						if (!readOK)
						{
							close();
						}
					}
					if (_MailFaces.getFlagQuitMail())
					{
						terminate();
						break;
					}
					if (readOK)
					{
						postProcessMail();
					}

			        if (count() == 0)
			        {
						_FaceBoard.queuePut("NOMAIL");
						_Mailmsgs.clear();
			        }
					FaceStatusLabel.clearStatus("Mailbox");
					// The default sound plays at most once per check, and only if the set changed,
					// for example through removals in postProcessMail; the flag is then cleared
					// for the next pass.
					if (getModified() && _MailFaces.getFlagAudio() && _DefaultAudioURL != null)
					{
						_MailFaces.getFaceAudioRef().queuePut(_DefaultAudioURL);
						Debug.out("Audio Play:" + _DefaultAudioURL);
					}
					setModified(false);
				}
				break;
			}

			FaceStatusLabel.setStatus("Mailbox", "Unable to Open Mailbox");
			// After the first pass, a failure is only logged and retried on the next pass.
			if (_Passes != 1)
			{
				_OpenFailure = true;
				Log.out("MailboxOpen", "Mailbox unable to Open on pass " + _Passes);
				Debug.out("FaceMailbox.checkmail: Mailbox unable to Open on pass " + _Passes);
				break;
			}

			boolean ok = MsgDialog.create("Failed to open Mail Server " + _Host + "\n"
				+ "Press OK to continue  or Cancel to change address");
			// Cancel makes run reset the board and stop, and marks the server address for
			// re-entry.
			if (!ok)
			{
				_MailFaces.setFlagResetServer(true);
				_MailFaces.setFlagQuitMail(true);
				_Server.setRespecify(true);
				break;
			}
			// OK clears the board and retries once; if that also fails, it is logged and left for
			// the next pass.
			_FaceBoard.queuePut("NOMAIL");
			opened = open();
			if (!opened)
			{
				_OpenFailure = true;
				Debug.out("FaceMailbox.checkmail: Mailbox unable to Open");
				Log.out("MailboxOpen", "Mailbox unable to Open on pass " + _Passes);
				break;
			}
		}
	}

	public void refreshOptions()
		{
		_Type     = _Server.getType().toLowerCase();
		_Host     = _Server.getHost();
		_User     = _Server.getUser();
		_Password = _Server.getPass();
        _DefaultAudioURL = _Options.get("DefaultAudioURL", null);
	}

	protected boolean verifyLoginInfo()
	{
	    if (_Server != null)
		{
			return _Server.verifyLoginInfo();
		}
		return false;
	}

	private synchronized void resetMail()
	{
	    Debug.out("FaceMailbox.resetMail():  ");
		_FaceBoard.queuePut("RESET");

		_Mailmsgs.clear();
		_FaceBoard.queuePut("NOMAIL");
	}
	
	/**
	 * Iterates over a snapshot array, so removing entries does not disturb the enumeration; a quit
	 * request stops it partway.
	 */
	private synchronized void postProcessMail()
	{
	    Debug.out("FaceMailbox.postProcessMail: " + count());
	    Mailmsg[] mailmsgs;
	    Mailmsg mailmsg;

	    mailmsgs = getMailmsgs();
	    for (int i = 0; i < mailmsgs.length; i++)
	    {
	        if (_MailFaces.getFlagQuitMail())
	        {
	            break;
	        }

	        mailmsg = mailmsgs[i];
	        // no longer on the server
	        if (mailmsg.getServerStatus() == Mailmsg.StatusUnknown)
	        {
				removeMailmsg(mailmsg);
	        	setModified(true);
	        }
	    }
	}

	/**
	 * After marking the message, queues it to the resolver when init obtained one.
	 */
	protected synchronized void addMailmsg(String key, Mailmsg mailmsg)
	{
		if (Debug.ON)
		{
			Debug.out("FaceMailbox.addMailmsg(): " + key + ":" + mailmsg);
		}
		
		Log.out("NewMsg", mailmsg.toString());
		
		_Mailmsgs.put(key, mailmsg);
		// add action
		mailmsg.setAction(Mailmsg.ActionResolve);
		
		if (_Resolver != null)
		{
			_Resolver.queuePut(mailmsg);
		}
	}
	
	/**
	 * Queues the deletion to the face board before dropping the entry. The table removal uses
	 * mailmsg.getKey(), so the entry is removed only when that matches the key given to
	 * addMailmsg.
	 */
	protected synchronized void removeMailmsg(Mailmsg mailmsg)
	{
		if (Debug.ON)
		{
			Debug.out("FaceMailbox.removeMailmsg(): " + mailmsg.getKey());
		}
		
		// delete action
		mailmsg.setAction(Mailmsg.ActionRemove);
		if (_FaceBoard != null)
		{
			_FaceBoard.queuePut(mailmsg);
		}
		_Mailmsgs.remove(mailmsg.getKey());
	}
    
	protected synchronized Mailmsg getMailmsg(String key)
	{
		if (Debug.ON)
		{
			Debug.out("FaceMailbox.getMailmsg(): " + key);
		}
		return (Mailmsg)_Mailmsgs.get(key);
	}
	
	/**
	 * The array is sized from the table and filled while the lock is held, so its size and
	 * contents agree.
	 */
	protected synchronized Mailmsg[] getMailmsgs()
	{
	    Debug.out("FaceMailbox.getMailmsgs()");
	    Mailmsg mailmsgs[] = new Mailmsg[_Mailmsgs.size()];
	    int i = 0;
	    Enumeration enumeration = _Mailmsgs.elements();
	    while (enumeration.hasMoreElements())
	    {
	        mailmsgs[i] = (Mailmsg)enumeration.nextElement();
	        i++;
	    }
	    return mailmsgs;
	}
	public int count()
	{
		return (_Mailmsgs.size());
	}
	
	public void setModified(boolean modified)
	{
		_Modified = modified;
	}
	public boolean getModified()
	{
		return _Modified;
	}
	
	public  abstract boolean open();
	public  abstract void read();
	
	/**
	 * By default neither deleting nor copying is supported: delete and copymsg do nothing and
	 * return false.
	 */
	public boolean isDeleteSupported()
	{
		return false;
	}
    public boolean isCopySupported()
	{
		return false;
	}
	public boolean delete(Mailmsg[] mailmsgs) throws FaceMailboxException
	{
		return false;
	}
	
	public boolean copymsg(Mailmsg msg, String addr) throws FaceMailboxException
	{
        return false;
	}

	public  abstract void close();
	public  abstract void terminate();
	
	public String toString()
	{
		return "FaceMailbox: " + _Server;
	}
}
