/*
 * Holds one cache record: original image URL, sender user and host, cached file URL, created,
 * last-used and verified times, and an expired flag. dump turns a record into one line of the
 * Index file and the string constructor parses such a line back. FaceCache reads the four string
 * fields directly, calls reference on every lookup hit, uses checkExpire to pick stale records,
 * and sets the expired flag so writeIndex skips them.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

  class FaceCacheEntry {

    /**
     * These fields are package-visible so FaceCache can read them directly as hashtable keys and
     * for file paths; any of them may be null.
     */
    String  _User;
    String  _Host;
    String  _URL;
    String  _CacheURL;
    private Date    _Created;
    private Date    _LastUsed;
    private Date    _Verified;
    /**
     * Not written by dump, so every entry parsed from the Index starts out live.
     */
    private boolean _Expired;

   /**
   * Constructor
   **/
   FaceCacheEntry(String url, String host, String user, String pathurl) {
     _User = user;
     _Host = host;
     _URL = url;
     _CacheURL = pathurl;
     _Created = new Date();
     _LastUsed = new Date();
     _Verified = new Date();
   }

   /**
   * Constructor with String
   * string is the output of the dump() service
   **/
   FaceCacheEntry(String entry) {
     if ( Debug.ON ) {
        Debug.out(0, "FaceCacheEntry: "+entry);
     }
     // Holds up to ten fields; fields missing from the line stay null.
     String[] tokens =  new String[10];
     StringTokenizer st = new StringTokenizer(entry, " ");
     int i = 0;
     String token;
     while ( st.hasMoreTokens() ) {
      token = st.nextToken(" ");
      // A token that opens a quote without closing it is joined with the text up to the next
      // quote, so the pieces "file:/c:/jdoe/my and  icons/duke.gif become file:/c:/jdoe/my
      // icons/duke.gif; the next nextToken call then consumes the closing quote.
      if ( token.startsWith("\"") && !token.endsWith("\"") ) {
        String rest = st.nextToken("\"");
        tokens[i] = token.substring(1) + rest;
        st.nextToken(" ");
      } else {
        // "null" is a special string in a cache for blank
        if ( token.equals("null") ) {
          // dump writes null fields as the word null, so that word reads back as a real null.
          tokens[i] = null;
        } else {
          tokens[i] = token;
        }
      }
      i++;
     }
     _URL = tokens[0];
     _User = tokens[1];
     _Host = tokens[2];
     _CacheURL = tokens[3];
     try {
       _Created = new Date(Long.parseLong(tokens[4]));
       _LastUsed = new Date(Long.parseLong(tokens[5]));
       // A line with only six fields takes its verify date from the create date.
       if ( tokens[6] != null )
         _Verified = new Date(Long.parseLong(tokens[6]));
       else
         _Verified = _Created;
     } catch ( Exception e ) {
       // A bad or missing create or last-used value resets all three dates to now, which restarts
       // the entry's expiry clock.
       Debug.out(0, "FaceCacheEntry: "+entry+"Exception: "+e.getMessage());
       Debug.out(0, "Cache Entry had bad date. Replace with today's date");
       _Created = new Date();
       _LastUsed = new Date();
       _Verified = new Date();
     }
   }

   public String toString() {
     return (_URL + " " + _User + " " + _Host + " " + _CacheURL);
   }

   /**
   * dump
   * Notes: the format of a dump is
   *   <URL> <User> <Host> <CacheURL> <CreateDate> <UsedDate> <VerifyDate>
   * where
   *   <URL>   null or a valid URL  ...quoted if contain spaces
   *   <User>  user name ...
   *   <Host>  name of machine ...
   *   <CacheURL>  null or a ref into the disk cache ...quoted if contain spaces
   *   <CreateDate>  time value when created
   *   <UsedDate>    time value when last used
   *   <VerifyDate>  time value when last verified
   **/
   String dump() {
     StringBuffer sb = new StringBuffer(200);
     sb.append(quote(_URL));
     sb.append(" ");
     sb.append(_User);
     sb.append(" ");
     sb.append(_Host);
     sb.append(" ");
     sb.append(quote(_CacheURL));
     sb.append(" ");
     sb.append(Long.toString(_Created.getTime()));
     sb.append(" ");
     sb.append(Long.toString(_LastUsed.getTime()));
     sb.append(" ");
     sb.append(Long.toString(_Verified.getTime()));
     sb.append("\n");
     return(sb.toString());
  }

  /**
  * quote --- given a string, if it contains spaces, put it in ""
  **/
  private String quote(String str) {
     // Only strings containing a space are quoted; null passes through, and dump appends it as the
     // word null.
     if ( str != null && str.indexOf(' ') >= 0 ) {
       return '"' + str + '"';
     } else {
          return str;
     }
  }

  /**
  * list -- list contents of entry
  **/
   public String list() {
     StringBuffer sb = new StringBuffer(100);
     sb.append(_User+" @ "+_Host+" URL="+_URL+" Created: "+_Created.toString()
           +" Verified: "+_Verified.toString()
           +" Used: "+_LastUsed.toString());
     sb.append("\n");

     try {
       if ( _CacheURL != null ) {
         sb.append("  CachedImage: '"+_CacheURL+"'");
         // The cached file URL is turned into a local path to flag entries whose image file is
         // missing; a malformed URL is only logged.
         File image =  new File(new URL(_CacheURL).getFile());
         if ( !image.exists() ) {
           sb.append(" <<-- Cached Image file does not exist");
         }
       }
     } catch ( Exception e ) {
       Debug.out("FaceCacheEntry:list() Failed listing "+_CacheURL);
     }
     return sb.toString();
  }

  /**
  * checkExpire
  * param: comparison date for expiration unusedDate
  **/
  public boolean checkExpire(Date unusedDate) {
     // True only when the last use falls strictly before the cut-off date.
     if ( unusedDate.after(_LastUsed) ) {
       return true;
     } else {
       return false;
     }
  }

   /**
   * checkVerify
   * param: comparison date for latest verify date
   **/
  public boolean checkVerify(Date verifyDate) {
     // A record older than the cut-off also has its verify date set to now as part of the check.
     if ( verifyDate.after(_Verified) ) {
          _Verified = new Date();
          return true;
     } else {
          return false;
     }
  }

    /**
   * reference
   * updates last used date
   **/
  public void reference() {
     _LastUsed = new Date();
  }

   /**
   * get Expired flag
   **/
   public boolean getExpired() {
     return _Expired;
   }

   public void setExpired(boolean truefalse) {
     _Expired = truefalse;
   }

}
