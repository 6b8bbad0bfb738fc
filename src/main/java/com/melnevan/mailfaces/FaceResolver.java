/*
 * Runs a worker thread that takes Mailmsg objects from a blocking queue and chooses the image and
 * audio URLs for each one. Messages with ActionResolve go through resolve, which tries the Select
 * and then the KillSelect lists. Unresolved messages get ActionPiconDB and go to the PiconDB queue.
 * Any other action goes through resolveAfter. Resolved messages pass through processSelection,
 * which caches the image and queues any audio, and then go to the FaceBoard queue. The selection
 * lists and image URLs come from FaceOptions and are rebuilt on every ID_OPTIONS_CHANGED.
 * checkAddress runs the same chain synchronously for one user-entered address.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Queue;

import java.util.Hashtable;

/////////////////////////////////////////////////////////////////////////////
//  Face Resolver.
//  The FaceResolver class is responsible for selecting an image URL 
//  (and an optional audio URL) to apply to a mail message.
//  The FaceResolver class gets a mailmsg from its queue, either for the
//  first resolve pass (ActionResolve case) or after the PiconDB lookup
//  (ActionResolveAfter case).
//
//  In the ActionResolve case the AddressSpec's in the "Select" option list 
//  are sucessively tested against the mailmsg. If no match is made, then 
//  the AddressSpec's in the KillSelect optionlist are tested.
//  A KillSelect match flags the mailmsg as a delete candidate and uses
//  the selected image URL or the KillImageURL.
//  An image URL of "PICONDB", or no match at all, leaves the mailmsg
//  unresolved and it is passed to the PiconDB queue.
//
//  In the ActionResolveAfter case the AddressSpec's in the "SelectAfter"  
//  optionlist are sucessively tested against the mailmsg. If no match is 
//  made, then the PiconDB image, the BuildImageURL or the DefaultImageURL
//  is used.
//
//  Resolved mailmsg's are passed to the FaceBoard queue.
//  
/////////////////////////////////////////////////////////////////////////////
public class FaceResolver implements Runnable {

  private MailFaces           _MailFaces;           // Reference to main class

  private FaceOptions         _Options;             // Read configuration file options

  /**
   * Fetched when run starts; while it is null, images are not cached.
   */
  private FaceCache           _Cache=null;          // Reference to the Cache object

  private FaceSelect          _Select;              // Active selection  makes the default Select tests

  private FaceSelect          _SelectAfter;         // Active selection  makes the default Select After tests

  private FaceSelect          _KillSelect;          // Active kill Select tests

  private FaceSelect          _NamedSelect;         // Object used to make select tests for named selection objects


  /**
   * Fetched in run; checkAddress asks MailFaces for the PiconDB object directly instead of using
   * this field.
   */
  private PiconDB             _PiconDB;             // Reference to PIconDB object 
  private boolean             _PIconDBDomainOnly=false; // Do domain name only for PIconDB web  searches

  /**
   * Null when the option is absent; in that case resolveAfter can return false.
   */
  private String              _DefaultImageURL=null;       // default imageURL in the case all else fails

  private String              _KillImageURL=null;          // The image URL to use for delete candidates

  /**
   * Used only for messages that have a non-empty reply-to or from header.
   */
  private String              _BuildImageURL=null;          // The image URL to use for Face Build

  // FaceResolver Queue interface for supplying input Mailmsg objects
  private Queue               _Queue; 

  // Resolved mail output is sent to the FaceBoard;
  private FaceBoard           _FaceBoard = null;  
  /**
   * Null means no SMS is sent for any match.
   */
  private FaceSMS             _FaceSMS = null;


  ////////////////////////////////////////////////////////////////////
  public FaceResolver() {
    Debug.out("FaceResolver()");
    // Needs the options already parsed, because refreshOptions reads them and builds the selection
    // lists right away.
    _MailFaces     = MailFaces.getRef();
    _Options       = _MailFaces.getFaceOptionsRef();
    _FaceSMS       = _MailFaces.getFaceSMSRef(); 
    refreshOptions();

    // Event 20 follows each full options reparse; the lists are then rebuilt as new FaceSelect
    // objects.
    _MailFaces.addFaceEventListener(new FaceEventListener() {
      public void actionPerformed(FaceEvent e)
      {
        // Selection options get reloaded whenever the options file gets parsed
        if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED) refreshOptions();
      }});

    _Queue         = new Queue();
    Debug.out("FaceResolver() done");
  }

  ////////////////////////////////////////////////////////////////////
  // Receive queued requests  
  public void queuePut(Object obj) 
  {
      // Hands a Mailmsg to the worker loop in run.
      _Queue.put(obj);
  }

  ////////////////////////////////////////////////////////////////////
  public void run() 
  {

    try {
      Debug.out("FaceResolver.run()");

      // These references are taken here, not in the constructor, so _FaceBoard stays null until
      // run starts; checkAddress also relies on it.
      _PiconDB     = _MailFaces.getPiconDBRef();
      _FaceBoard    = _MailFaces.getFaceBoardRef();
      _Cache       = _MailFaces.getCacheRef();
  
      Mailmsg mailmsg=null;
      boolean resolved;

      // The quit flag is checked only after a message is handled, so a thread waiting in get keeps
      // waiting until one more message arrives.
      do {
          resolved = false;
          // Block if nothing in the queue
          mailmsg = (Mailmsg) _Queue.get();
      
          // A null from the queue ends the loop and the thread.
          if (mailmsg == null) {
              Debug.out(0,"Null returned from Queue.  Something is broken");
              break;
          } 

          // Looks like we got some mail to process
          // Try to find a candidate for the image and audio URL's
          if ( mailmsg.getAction() == Mailmsg.ActionResolve ) {
              Debug.out("FaceResolver.run() dequeue mailmsg ActionResolve "+mailmsg.getKey());
              resolved = resolve(mailmsg,true,_PIconDBDomainOnly);
              if(resolved) {
                  processSelection(mailmsg,true,_PIconDBDomainOnly);
                  _FaceBoard.queuePut(mailmsg);
              } else {
                  Debug.out("FaceResolver.run() queue mailmsg "+mailmsg.getKey()+
                            " for PiconDB");
		  // Queue this for PiconDB processing
		  mailmsg.setAction(Mailmsg.ActionPiconDB);
		  _PiconDB.queuePut(mailmsg);
              }
          } else { 
              // The Action == ActionResolveAfter case
              Debug.out("FaceResolver.run() dequeue mailmsg ActionResolveAfter "+mailmsg.getKey());
              // Any action other than ActionResolve is treated as mail returning from the PiconDB
              // lookup.
              resolved = resolveAfter(mailmsg,true,_PIconDBDomainOnly);
              if(resolved) {
                  processSelection(mailmsg,true,_PIconDBDomainOnly);
                  _FaceBoard.queuePut(mailmsg);
              } else {
                  // A message still unresolved here is only logged and not passed on.
                  Debug.out(0,"FaceResolver: Mailmsg: "+mailmsg+" UnResolved mail ???????????????? ");
              }
          }
 
      } while(!_MailFaces.getFlagQuitMail());
    }
    // Trying to catch and log the fatal exception
    catch (Exception e) {
        // Any Exception or Error ends the thread after logging, and the queue is no longer
        // drained.
        Debug.out("FaceResolver: Exception in run(); ",e);
    } catch (Error e) {
        Debug.out("FaceResolver: Error in run(); ",e);
    }
    Debug.out(0,"FaceResolver terminating Thread");
  }

  ////////////////////////////////////////////////////////////////////
  ///////////////////////////// Image Selection Option //////////////
  //
  // Queue the Audio if an audioURL is found
  //
  // Look up cache name for the image url.

  private void processSelection(Mailmsg mailmsg,boolean usecache,boolean domainonly)
  {

      // Expects a non-null image URL; resolve and resolveAfter return true only after setting one.
      // URLs starting with "file" are not cached.
      String imageurl = mailmsg.getImageURL();
      String audiourl = mailmsg.getAudioURL(); 
      Debug.out("Selected: imageurl='"+imageurl+"'  audiourl='"+audiourl+"'");
      // If the cache is active, then cache the image
      if((_Cache != null) && (!imageurl.startsWith("file"))) {
	  String newurl=null;
	  // With usecache, an existing cached copy is looked up first; without it, or when no copy
	  // exists, cacheImage is asked to cache the image.
	  if(usecache) {
	      // After a successful search, check to see if the the image
	      // has already been cached.
	      newurl = _Cache.getURL(imageurl);
	  }
	  if(newurl == null) {
	      newurl = _Cache.cacheImage(imageurl,null,null);
	  }
	  if(newurl != null) {
	      Debug.out("Use "+newurl+" for "+imageurl);
	      // As long as the cache request does not fail,
	      // use a new imageURL to access the cached image.
	      // At some point, figure out a better way to do 
	      // this, so that the image object used for notification 
	      // can be used consistently for accessing both the 
	      // cached and the original image.
	      imageurl=newurl;
	      mailmsg.setImageURL(imageurl);
	  }
      }

      // Audio is queued only when its URL is non-empty and the audio flag is on.
      if (audiourl != null && audiourl.length() > 0 && _MailFaces.getFlagAudio()) {
          _MailFaces.getFaceAudioRef().queuePut(audiourl);
      }

  }

  ////////////////////////////////////////////////////////////////////
  ///////////////////////////// Image Resolve Option //////////////
  //
  public boolean resolve(Mailmsg mailmsg,boolean usecache,boolean domainonly)
  {
        // Returns true only after setting a non-null image URL on mailmsg; false leaves the choice
        // to the PiconDB lookup. The URLs are read back from mailmsg after a list matches.
        String imageurl=null;
	String audiourl=null;
	FaceSelection select=null;
	//
	//  First test the Select for valid addresses
	//
	select = _Select.selectImage(mailmsg);
	if(select != null) {
	  // An SMS is sent only for Select matches whose message is flagged for it, and only when an
	  // SMS sender exists.
	  if(_FaceSMS != null && mailmsg.getSMS()) {
	      _FaceSMS.sendSMS(mailmsg);  
	  }
	  imageurl = mailmsg.getImageURL();
	  audiourl = mailmsg.getAudioURL();
	} else {
	  //
	  // Now test the Kill Selection  
	  // If the kill address Matches then use the selected image
	  // URL or the Kill Image URL if no image URL was selected.
	  //
	  select = _KillSelect.selectImage(mailmsg);
	  // A kill match marks the message for deletion, drops its audio and falls back to
	  // KillImageURL when no image was chosen. With that option unset, the URL stays null and
	  // false is returned.
	  if(select != null) {
	    // Flag the mail as a delete candidate
          mailmsg.setKillCandidate(true);         
	    imageurl=mailmsg.getImageURL();
	    audiourl=null;
	    if(imageurl == null) {
	      imageurl = _KillImageURL;
	    }

	  }
	} // end Kill select

        // Null here means neither list matched, or a kill match had no image and no KillImageURL.
        if(imageurl != null) {
	  // "PICONDB" defers the selection to the PiconDB lookup
	  if(imageurl.equalsIgnoreCase("PICONDB")) {
	    mailmsg.setImageURL(null);
	    return false;
	  } else {
                mailmsg.setImageURL(imageurl);
                mailmsg.setAudioURL(audiourl);
                return true;
          }
	}
	return false;
  }
	
  //
  // Resolve after the mail was not found in the PiconDB
  //
  private boolean resolveAfter(Mailmsg mailmsg,boolean usecache,boolean domainonly)
  {
        // Fallback order is: a SelectAfter match, the PiconDB image, BuildImageURL when the
        // message has a reply-to or from header, and finally DefaultImageURL. Example: no match,
        // no Picon image, BuildImageURL set and only a from header gives BuildImageURL with the
        // build-icon flag set.
        String imageurl=null;
	String audiourl=null;
	//
	// First test the SelectAfter for valid addresses
	//
	FaceSelection select = _SelectAfter.selectImage(mailmsg);
	if(select != null) {
	  imageurl = mailmsg.getImageURL();
	  audiourl = mailmsg.getAudioURL();
	  if(_FaceSMS != null && mailmsg.getSMS() ) {
	      _FaceSMS.sendSMS(mailmsg);
	  }
	}

	//
	//  There were no matches.
	//  So this might be an interesting message that
	//  normally is either tossed or left in the mailbox
	//
        // So we need to determine the default image URL
	//
	// Check for a downloaded icon already resolved
	// If none, then check for Build Default
	// then the default image URL
	//
	if(imageurl == null) {
	  // Use the PiconDB image if one was found
	  imageurl = mailmsg.getPiconImageURL();
	  if(imageurl == null && _BuildImageURL != null) {
	      String from = mailmsg.getHeader("reply-to");
	      // reply-to is checked first; from is consulted only when reply-to is empty.
	      if(from.length() == 0) from = mailmsg.getHeader("from");
	      if(from.length() > 0) {
		imageurl = _BuildImageURL;
		mailmsg.setBuildIcon(true);
	      }
	  }
	  if(imageurl == null) {
	    imageurl = _DefaultImageURL;
          } 
	}
	// An empty audio URL is stored as null so processSelection skips it.
	if(audiourl == null || audiourl.length() == 0) 
            audiourl = null;
        // imageurl should not be null at this point
        if(imageurl != null) {
            mailmsg.setImageURL(imageurl);
            mailmsg.setAudioURL(audiourl);
            return true;
	} else {
	  return false;
	}
  }


  ////////////////////////////////////////////////////////////////////
  //
  // Setup selection options
  //
  public void refreshOptions()
  {
    Debug.out("FaceResolver:refreshOptions()");

    selectSetup();

    // An absent option means domain-only is on; any value other than "true" turns it off.
    _PIconDBDomainOnly = _Options.get("PIconDBDomainOnly","true").
                equalsIgnoreCase("TRUE");

    _DefaultImageURL   = _Options.get("DefaultImageURL",null);

    _KillImageURL      = _Options.get("KillImageURL",null);

    _BuildImageURL     = _Options.get("BuildImageURL",null);

  }
  ////////////////////////////////////////////////////////
  // Build the optional named selection lists
  // The Named selects are first cached in the NamedSelects Hashtable()
  // then the "magic" names SELECT, SELECTAFTER and KILLSELECT
  // reference the normal select
  //
  private void selectSetup()
  {
    // First clear the hashtable
    Hashtable namedSelects = FaceSelection.getNamedSelects();
    // The named-select table is shared static state, and clearing it keeps entries from a previous
    // options file from surviving a reload. NamedSelect is set up before the three standard lists.
    namedSelects.clear();
    _NamedSelect = new FaceSelect("NamedSelect");
    _NamedSelect.setup(); 
    _Select = new FaceSelect("Select");
    _SelectAfter = new FaceSelect("SelectAfter");
    _KillSelect  = new FaceSelect("KillSelect");
    _Select.setup(); 
    _SelectAfter.setup(); 
    _KillSelect.setup(); 
  }

  ////////////////////////////////////////////////////////
  // Check an address by building a mailmsg, resolving it,
  // then placing the mailmsg with the resolved URL
  // in the FaceBoard queue
  public void checkAddress()
  {
      // Runs the whole chain in this thread with the dialog's cache and domain-only choices:
      // resolve, then the PiconDB lookup called directly, then resolveAfter. A cancelled dialog
      // does nothing.
      PromptCheck cd = (PromptCheck) PromptCheck.create();
      boolean resolved=false;

      cd.setCheckDefaults("",false,false);
      cd.showPrompt();
      if(cd.getStatus() == Prompter.STATUS_OK) {
	  boolean usecache   = cd.getUseCache();
	  boolean domainonly = cd.getDomainOnly();
	  Mailmsg mailmsg    = cd.getMailmsg();
          mailmsg.setAction(Mailmsg.ActionDummy);

	  resolved=resolve(mailmsg,usecache,domainonly);

	  if(resolved) {
	      processSelection(mailmsg,usecache,domainonly);
	      _FaceBoard.queuePut(mailmsg);    
	  } else {
	      resolved = _MailFaces.getPiconDBRef().resolvePiconDB(mailmsg,usecache,domainonly);
	      if(resolved) {
		  // Queue for the FaceBoard only if there is an image URL
		  if(mailmsg.getImageURL() != null) {
		      // A PiconDB success with no image URL is dropped here without reaching resolveAfter.
		      processSelection(mailmsg,usecache,domainonly);
		      _FaceBoard.queuePut(mailmsg);  
		  }
	      } else {
		  // resolveAfter runs only when both resolve and the PiconDB lookup have failed.
		  resolved = resolveAfter(mailmsg,usecache,domainonly);
		  if(resolved) {
		      processSelection(mailmsg,usecache,domainonly);
		      _FaceBoard.queuePut(mailmsg);  
		  } else {
		      Debug.out("FaceResolver.run(): Unresloved mailmsg "+mailmsg.getKey());
		  }
	      }
	  }
      }
  }
}
