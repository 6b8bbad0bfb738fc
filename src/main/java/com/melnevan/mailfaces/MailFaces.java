/*
 * Application entry point and controller for the mail faces display. main reads the arguments (-d
 * turns on debug output, ? prints usage, any other argument names the options file), then init
 * reads options, sets up logging and creates the cache, resolver, portrait database, board, frame
 * and audio objects and starts their threads; if init fails, the quit flag makes main exit. run
 * then loops over mail servers: it checks the login, creates a mailbox, runs it on its own thread
 * and waits for it, and repeats while the reset-server flag is set. Afterwards it writes the cache
 * index, saves properties and exits the JVM. Other components reach the singleton through getRef
 * and share the control flags through the accessors.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.JEditor;
import com.melnevan.util.Log;

import java.util.Date;
import java.util.Vector;

/**
 * MailFaces  Main application.
 *    Startup threads and shutdown application.
 */

public class MailFaces implements Runnable {

   /**
    * Singleton created by main before argument parsing; getRef and the static methods reach the
    * application through it.
    */
   static MailFaces _MailFaces = null;

   static final String _Version = "2.1.5";
   static final String _VersionDate = "July 25, 2002";
   /**
    * Set from the DelayTime option, default 30, each time the options are parsed.
    */
   private int _Delay;

   /**
    * Control flags shared with other components through the accessors below; run reads
    * _FlagResetServer and _FlagQuitMail.
    */
   private boolean _FlagCheckMail = false;
   private boolean _FlagResetMail = false;
   private boolean _FlagResetServer = false;
   private boolean _FlagQuitMail = false;
   private boolean _FlagAudio = false;

   private FaceProperties _Properties; // properties file
   private String _OptionsFile;     // options file
   private FaceOptions _Options;    // options

   private FaceResolver _Resolver;  // resolver object
   private Thread _ResolverThread;  // resolver thread
 
   private FaceCache _Cache;        // cache object

   private FaceFrame _FaceFrame;    // faces frame window
   private FaceBoard _FaceBoard;    // readout
   private Thread _FaceBoardThread; // readout thread

   private FaceMailbox _Mailbox;    // generic mailbox object
   private int _MailboxMsgCount;
   private int _OldMsgCount;
   private Thread _MailboxThread;   // mailbox thread

   private PiconDB _PiconDB;        // pictures of mailees
   private Thread _PiconDBThread;   // portrait server thread

   private FaceServer _Server; // generic mail server
   private FaceServer[] _ServerList;// mail server list
   /**
    * Index into _ServerList of the server run uses next; changed through setServer.
    */
   private int _ServerCurrent = 0;

   /**
    * Created on the first addFaceEventListener call, so it stays null until a listener registers.
    */
   private Vector _FaceEventListeners = null;
   private FaceAudio _FaceAudio;
   private Thread _FaceAudioThread;
   private FaceSMS _FaceSMS = null;
   private FaceGroup _FaceGroup = null;



// --------------------------------------------------------

static public String version()
{
   return(_Version+" - "+_VersionDate);
} // version

public static MailFaces getRef()
{
   Debug.asserted(_MailFaces != null,"MailFaces instance not available");
   return _MailFaces;
}

// --------------------------------------------------------

private MailFaces()
{
} // MailFaces


// --------------------------------------------------------

/**
 *  Get Options.  Need to do this before starting
 *  any threads since Debug intialization happens here.
 */
public void init()
{
  _Properties = FaceProperties.create("MailFaces.ini");
  // If the options cannot be read, the quit flag makes main stop before run starts.
  if (!setupOptions())
  {
     _FlagQuitMail = true;
     return;
  }

  try
  {
     boolean log = (_Options.get("Log","true").equals("true"));
     Log.setLogOn(log,_Options.get("LogFile","faces.log"));
     Log.out("Start","Start MailFaces Version "+version());
     // Date.toString begins with weekday, month, day and time; the first 19 characters keep those
     // and drop the zone and year.
     String time = (new Date()).toString().substring(0,19);
     Debug.println(time+" Start MailFaces Version "+version());

     // create the mail server or servers
     FaceServer.createList();
     // The list must exist before run indexes it with _ServerCurrent.
     _ServerList = FaceServer.getList();
     
     // startup audio
     _FaceAudio = new FaceAudio();

     // create sms interface
     _FaceSMS = new FaceSMS();

     // create face group
     _FaceGroup = new FaceGroup();

     String dir = null;
     if ((dir = _Options.get("CacheDirectory",null)) != null)
     {
        try
        {
          // When the cache cannot be opened, _Cache stays null and caching is off; getCacheRef
          // then returns null.
          if (_Cache != null)
             _Cache.writeIndex();

          _Cache = new FaceCache(dir);
        } catch (Exception e)
        {
          Debug.out("Unable to open the Image Cache");
          _Cache = null;
        }
     }
     _Resolver = new FaceResolver();

     _PiconDB = new PiconDB();

     _FaceBoard = new FaceBoard();
     // The board is set up before the frame is built around it.
     _FaceBoard.setup();
     
     _FaceFrame = new FaceFrame(_FaceBoard);

     // The busy cursor stays on until a setBusy(false) call clears it.
     _FaceFrame.setCursorBusy(true);


     // start audio i/o
     if (_FaceAudioThread == null)
     {
        Debug.out("Start FaceAudioThread");
        _FaceAudioThread = new Thread(_FaceAudio,"FaceAudioThread");
        _FaceAudioThread.start();
     }


     _MailboxMsgCount = -1;
     _OldMsgCount = 0;

     // start hostname resolver
     if (_ResolverThread == null)
     {
        Debug.out("Start FaceResolverThread");
        _ResolverThread = new Thread(_Resolver,"ResolverThread");
        _ResolverThread.start();
     }
     try
     {
         // The 200 ms pause gives the new thread time to start before its isAlive state is logged.
         Thread.sleep(200);
     } catch (Exception e)
     {
     }
     Debug.out(_ResolverThread.toString()+" isAlive="+_ResolverThread.isAlive());

     // start portrait server
     if (_PiconDBThread == null)
     {
        Debug.out("Start PiconDBThread");
        _PiconDBThread = new Thread(_PiconDB,"PiconDBThread");
        _PiconDBThread.start();
     }
     try
     {
         Thread.sleep(200);
     } catch (Exception e)
     {
     }
     Debug.out(_PiconDBThread.toString()+" isAlive="+_PiconDBThread.isAlive());



     // start readout
     if (_FaceBoardThread == null)
     {
        Debug.out("Start FaceBoardThread");
        _FaceBoardThread = new Thread(_FaceBoard,"FaceBoardThread");
        _FaceBoardThread.start();
        
     }
     try
     {
         Thread.sleep(200);
     } catch (Exception e)
     {
     }
     Debug.out("Threads should be started!");
                                                        
  } catch (Throwable te)
  {
     Debug.out(te);
     _FlagQuitMail = true;
     return;
  }

} // init

// --------------------------------------------------------

public boolean editOptionsSupported()
{
  // determine if we can edit the options
  boolean returns = true;
  try
  {
     // Building a JEditor only checks whether its class can be loaded; a NoClassDefFoundError
     // means editing is unavailable.
     JEditor editor = new JEditor();
  } catch (NoClassDefFoundError ncdfe)
  {
     Debug.out(0,"MailFaces:  Editing of Options file not supported on Java 1.1");
     returns = false;
  }
  return returns;
} // editOptionsSupported

public void editOptions()
{
  Debug.out("editOptions():");
  try
  {
     JEditor editor = new JEditor();
     // Opens the editor on the file the options were read from; any failure is only logged.
     editor.setFileName(_Options.getFileName());
     editor.setup();
  } catch (Throwable e)
  {
     Debug.out(e);
  }
} // editOptions

private boolean setupOptions()
{
    Debug.out("setupOptions():");

    try
    {
      // The options object is reused, so refreshOptions re-parses the same file.
      if (_Options == null)
         _Options = new FaceOptions(_OptionsFile);
      _Options.parseOptions(null);
    } catch (Exception e)
    {
      String msg = "Options Error: "+e.getMessage();
      Log.out("Options",msg);
      // The error is both logged and shown in a dialog; returning false makes init set the quit
      // flag.
      MsgDialog.create(msg);
      return false;
    }

// verify options where possible
    _Options.verifyOptions();

// set debug level
    if (_Options.getBoolean("Debug",false))
    {
       Debug.setDebugOn(true);
    }
    // Console output that -d already enabled stays on; otherwise the DebugConsole option decides.
    // These options can only turn debug output on, not off.
    boolean console = Debug.getDebugOut();
    if (!console)
    {
       console = _Options.getBoolean("DebugConsole",false);
    }
    if (console)
    {
       Debug.setDebugOut(true);
    }
    String file = _Options.get("DebugFile",null);
    if (file != null)
    {
       Debug.setDebugFile(file);
    }

    if (Debug.isDebugOn())
    {
       Debug.out("Start MailFaces Version "+version()+" at "+(new Date()).toString().substring(0,19));
       
       String version = System.getProperty("java.version");
       Debug.out("java.version="+version);
       String os = System.getProperty("os.name");
       Debug.out("os.name="+os);
       String userdir = System.getProperty("user.dir");
       Debug.out("user.dir="+userdir);
       String compiler = System.getProperty("java.compiler");
       Debug.out("java.compiler="+compiler);
    }

    // Read on every parse, so refreshOptions picks up changes to DelayTime and AudioSupport.
    setDelay(_Options.getInt("DelayTime",30));
    _MailFaces._FlagAudio = _Options.getBoolean("AudioSupport",false);
    return true;
} // setupOptions

public void refreshOptions()
{
  Debug.out("refreshOptions():");
  setupOptions();
} // refreshOptions

// --------------------------------------------------------

public void setServer(int ServerNumber)
{
  Debug.out("MailFaces.setServer "+ServerNumber);
  // Choosing the current server does nothing; otherwise the reset flag makes run switch to the new
  // index once the running mailbox thread ends.
  if (_ServerCurrent != ServerNumber) // quit THIS server
  {
     _ServerCurrent = ServerNumber;
     _FlagResetServer = true;
     setFlagCheckMail(true);
  }
}

// --------------------------------------------------------

public void run()
{
  Debug.out("MailFaces.run()");

  do // loop through servers
  {
     // Cleared at the start of each pass, so the loop ends after this server unless something sets
     // the flag while the mailbox runs.
     _FlagResetServer = false;

     // server control
     Debug.out("Access MailServer");
     _Server = _ServerList[_ServerCurrent]; // get current

// verify login info
     while (!_Server.verifyLoginInfo())
     {
        if (!_Server.getLoginInfo())
        {
           // user canceled a prompt for username/password
           // this indicates that he wants to exit here
           _FlagQuitMail = true;
           break;
        }
     }


// Create face mailbox
     Debug.out("Create Mailbox object for "+_Server.toString());
     _Mailbox = _Server.createMailbox();
     // With no mailbox, the user is asked again for server and login; new details set the reset
     // flag so the loop retries, while a cancel leaves the flag false and ends the loop.
     if (_Mailbox == null)
     {
        // ask again for username/password and server
        _Server.setRespecify(true);
        if (!_Server.getLoginInfo())
        {
           _FlagQuitMail = true;
        } else
        {
           _FlagResetServer = true;
        }
     } else // have a mailbox
     {
        // initialize mailbox
        _Mailbox.init();

        // start mailbox thread
        Debug.out("Start Mailbox thread");


        Log.out("OpenMailbox",_Mailbox.toString());

        _FaceFrame.setTitle(_Server.getUser()+"@"+_Server.getHost());
        _MailboxThread = new Thread(_Mailbox,"MailboxThread");
        _MailboxThread.start();
        // Raises the mailbox thread one priority step above its current level after it starts.
        _MailboxThread.setPriority(_MailboxThread.getPriority()+1);

        try
        {
           Debug.out("waiting...");
           // Blocks until the mailbox thread ends; the loop then repeats only if the reset flag
           // was set in the meantime.
           _MailboxThread.join(); // hang around mailbox
        } catch (Exception e) // might get interrupted exception
        {
        }
        _FlagQuitMail = false;
     }

  } while (_FlagResetServer);

  // Shutdown order: flush the cache index and save properties before System.exit, which also ends
  // the worker threads.
  if (_Cache != null)
  {
     _Cache.writeIndex();
  }
  _Properties.save();

  Debug.out("MailFaces is done!");
  Log.out("Stop","MailFaces is done!");
  System.exit(0);

} // run


// --------------------------------------------------------

public static void displayDebugInfo() { // static
 
    // Memory is shown in kilobytes; for example, Total=8192K and Free=2048K give Used=6144K.
    Runtime r = Runtime.getRuntime();
    long t = r.totalMemory()/1024;
    long f = r.freeMemory()/1024;
    Debug.out(0,"Memory: Total="+t+"K  Free="+f+"K  Used="+(t-f)+"K");
    
    Thread t2;
    // Logs whether each worker thread is alive and passes null to the queues of the resolver,
    // portrait database, board and audio workers.
    t2 = _MailFaces._MailboxThread;
    Debug.out(0,
      t2.toString()+" isAlive="+t2.isAlive());

    t2 = _MailFaces._ResolverThread;
    Debug.out(0,
      t2.toString()+" isAlive="+t2.isAlive());
    _MailFaces._Resolver.queuePut(null);

    t2 = _MailFaces._PiconDBThread;
    Debug.out(0,
      t2.toString()+" isAlive="+t2.isAlive());
    _MailFaces._PiconDB.queuePut(null);

    t2 = _MailFaces._FaceBoardThread;
    Debug.out(0,
      t2.toString()+" isAlive="+t2.isAlive());
    _MailFaces._FaceBoard.queuePut(null);

    t2 = _MailFaces._FaceAudioThread;
    Debug.out(0,
      t2.toString()+" isAlive="+t2.isAlive());
    _MailFaces._FaceAudio.queuePut(null);

} // displayDebugInfo

// --------------------------------------------------------
//		Events
// --------------------------------------------------------

/**
 * Add the given listener to the list of those interested in an action event firing.
 *
 * @param rcl the listener to be added.
 */
public synchronized void addFaceEventListener(FaceEventListener rcl) {
  if (_FaceEventListeners == null) {
     _FaceEventListeners = new Vector(10);
  }

  // A listener that is already registered is not added a second time.
  if (!_FaceEventListeners.contains(rcl)) _FaceEventListeners.addElement(rcl);
}

/**
 * Remove the given listener from the list of those interested in receiving
 * events.
 *
 * @param rcl the listener to be removed.
 */
public synchronized void removeFaceEventListener(FaceEventListener rcl) {
  if (_FaceEventListeners == null) return;
  _FaceEventListeners.removeElement(rcl);
}

/**
 * Pass an event to each of the interested parties
 *
 * @param id event id
 */
public void fireFaceEvent(int id) {

  // Make a clone of the listeners
  Vector targets = null;
  // The listener list is copied under the lock, so listeners added or removed during delivery do
  // not affect this pass; delivery itself runs without the lock, on the caller's thread, in
  // registration order.
  synchronized (this) {
    if (_FaceEventListeners == null) return;
    targets = (Vector)_FaceEventListeners.clone();
  }

  //Create the action event
  FaceEvent event = new FaceEvent(this, id);

  // Deliver the event
  for (int i = 0; i < targets.size(); i++) {
    FaceEventListener target = (FaceEventListener)targets.elementAt(i);
    target.actionPerformed(event);
  }
}


// --------------------------------------------------------
//		References
// --------------------------------------------------------

public FaceCache getCacheRef()        { return _Cache; }
public FaceMailbox getMailboxRef()    { return _Mailbox; }
public FaceResolver getResolverRef()  { return _Resolver; }
public PiconDB getPiconDBRef()        { return _PiconDB; }
public FaceBoard getFaceBoardRef()    { return _FaceBoard; }
public FaceFrame getFaceFrameRef()    { return _FaceFrame; }
public FaceAudio getFaceAudioRef()    { return _FaceAudio; }
public FaceOptions getFaceOptionsRef(){ return _Options; }
public FaceSMS getFaceSMSRef()        { return _FaceSMS; }

public void setDelay(int delay)       { _Delay = delay; }
public int getDelay()                 { return _Delay; }

public void setBusy(boolean busy) {
  // Skips building the debug string when Debug.ON is false.
  if (Debug.ON) {
    Debug.out("Cursor busy = " + busy);
  }
  _FaceFrame.setCursorBusy(busy);
}

public boolean getFlagCheckMail()     { return _FlagCheckMail; }
public void setFlagCheckMail(boolean flag) { _FlagCheckMail = flag; }

public boolean getFlagResetMail()     { return _FlagResetMail; }
public void setFlagResetMail(boolean flag) { _FlagResetMail = flag; }

public boolean getFlagResetServer()     { return _FlagResetServer; }
public void setFlagResetServer(boolean flag) { _FlagResetServer = flag; }

public boolean getFlagQuitMail()     { return _FlagQuitMail; }
public void setFlagQuitMail(boolean flag) { _FlagQuitMail = flag; }

public boolean getFlagAudio()      { return _FlagAudio; }
public void setFlagAudio(boolean flag) { _FlagAudio = flag; }

// --------------------------------------------------------

public static void main(String args[])
{
   try
   {
     _MailFaces = new MailFaces();

     // Console output is off by default and only -d turns it on.
     Debug.setDebugOut(false);// no console
     
     // When several file arguments are given, the last one wins; ? prints usage and exits at once.
     for (int i = 0; i < args.length; i++)
     {
        if (args[i].equals("-d")) // use Debug output
        {
           Debug.setDebugOn(true);
           Debug.setDebugOut(true);
           continue;
        } else if (args[i].equals("?"))
        {
           System.out.println("Options:  -d   your.opt");
           System.exit(0);
        } else
        {
           _MailFaces._OptionsFile = args[i]; // get options file name
           continue;
        }
     } // for i
     
     _MailFaces.init();
     if (_MailFaces._FlagQuitMail)
     {
        Debug.out(0,"Failed during initialization");
        System.exit(0); // Abort
      }
     Thread jf = new Thread(_MailFaces,"MailFaces");
     jf.start();
     // Keeps main waiting until run ends, which it does through System.exit.
     jf.join(); // don't return until jf completes

   } catch (Exception e)
   {
     Debug.out(e);
   }

} // main

} // MailFaces


// eof
