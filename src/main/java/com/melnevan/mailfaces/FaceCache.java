/*
 * Keeps an on-disk cache of face images for mail senders: a directory of numbered image files plus
 * a text file named Index, one FaceCacheEntry per line. readIndex loads that file into _Entries
 * and three hashtables, keyed by user@host, by host alone and by original URL. The lookups return
 * the cached file URL, an empty string for a sender recorded as having no picture, or null when
 * the sender is unknown. cacheImage downloads an image, directly or through a matching PiconDB
 * server, into the next numbered file and indexes it. Deletion marks entries expired and drops
 * them from the hashtables; writeIndex then saves only live entries, and expire and clearIndex
 * reload afterwards.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FaceCache implements FaceEventListener {

    /**
     * Used only as the initial capacity of the three hashtables and the entry vector built in
     * readIndex.
     */
    static final int MAX_ENTRIES = 200;
    /**
     * Set true once readIndex has loaded the index or found none; set false when reading fails or
     * the constructor catches an error.
     */
    public boolean _Active = false;
    /**
     * Holds entries that have both a user and a host, keyed as user@host, e.g.
     * jdoe@mail-two.example.
     */
    private Hashtable _ByUser;
    /**
     * Holds entries with a host but no user, keyed by host name alone.
     */
    private Hashtable _ByHost;
    private Hashtable _ByURL;
    /**
     * Holds every entry added since the last readIndex, including those deleteIndex has marked
     * expired; writeIndex skips the expired ones and readIndex rebuilds the vector from the file.
     */
    private Vector _Entries;
    private File _DirFile;
    private File _IndexFile;
    private String _Path;
    private String _PathURL;
    /**
     * Highest cache file number in use; getTempFilename increments it before use, so a new file
     * never reuses a number found in the index.
     */
    private int _FileNumber;
    /**
     * Set by addIndex and deleteIndex and cleared at the end of readIndex; writeIndex does nothing
     * while it is false.
     */
    private boolean _Updated = false;
    private int _Count;
    /**
     * Loaded on the first download from the MailFaces PiconDB list, then kept.
     */
    private PiconDBServer[] _PiconDBList;
    private FaceOptions _Options;
    private MailFaces _MailFaces;

    // Parameter passed in to constructor for Cache Directory
    // will be tested using the exists() method
  public FaceCache(String directory) throws IOException
  {
    // The IOException for a directory that is not writable is caught below, together with any
    // other failure, so the caller sees a dialog and _Active false rather than an exception.
    try {
      _MailFaces = MailFaces.getRef();

      _DirFile  = new File(directory);
      if ( !_DirFile.exists() ) {
        Debug.out("FaceCache: "+directory+" Directory does not exist");
        _DirFile.mkdir();
      }
      if ( !_DirFile.canWrite() ) {
        Debug.out(0, "FaceCache: " +directory+ " Directory is not writable");
        throw new IOException();
      }

      _Path = _DirFile.getAbsolutePath();
      // A trailing separator lets file names be appended directly, both here and in _PathURL.
      if ( !_Path.endsWith(File.separator) ) {
          _Path += File.separatorChar;
      }
      // For example /tmp/faces becomes /tmp/faces/ and file:/tmp/faces/; on Windows C:\faces\
      // becomes file:C:/faces/.
      _PathURL =
              "file:" + _Path.replace(File.separatorChar,'/');
      Debug.out( _Path +" ?= "+_PathURL);
      // Loads the existing entries before this object is registered for cache events.
      readIndex();

      // Add action listener to MailFaces if its activated
      if ( _MailFaces != null ) {
          _MailFaces.addFaceEventListener(this);
        _Options = FaceOptions.getRef();
      }

    } catch ( Exception e ) {
      Debug.out(e);
      Debug.out("Failed to create Cache Object.");
      MsgDialog.create("Failed creating Cache.");
      _Active = false;
    }
  }

  /**
  * respond to event requests regarding Cache
  **/
  public void actionPerformed(FaceEvent e) {
    // Only the four cache IDs are handled; any other ID, such as ID_OPTIONS_CHANGED, is ignored.
    switch ( e.getID() ) {
      case FaceEvent.ID_CACHE_EXPIRE:
        expire();
        break;
      case FaceEvent.ID_CACHE_CLEAR:
        clearIndex();
        break;
      case FaceEvent.ID_CACHE_LIST:
        listIndex();
        break;
      case FaceEvent.ID_CACHE_VERIFY:
        // A verify age of zero puts the cut-off date at the current time.
        verify(0);
        break;
    }
  }


  /**
   * Read the Face Cache Index file and create the
   * three hashtables of cache items.  These include
   *     a cache by user's name
   *     a cache by machine's internet name
   *     a cache by URL
   * The data in the index should be unique by these
   * three items.  That is there is only one copy
   * of the data, but three different links into the data.
   **/
  synchronized private void readIndex() {
    FaceCacheEntry entry;
    String  entrystr;
    int count = 0;
    // All tables are replaced, so entries that were only marked expired in the old vector
    // disappear on reload.
    _ByUser =  new Hashtable(MAX_ENTRIES);
    _ByHost =  new Hashtable(MAX_ENTRIES);
    _ByURL =  new Hashtable(MAX_ENTRIES);
    _Entries =  new Vector(MAX_ENTRIES);
    try {
      _IndexFile =  new File(_Path, "Index");
      // Starts at zero and rises to the largest number parsed from any cached file URL; entries
      // without a cached file do not affect it.
      _FileNumber = 0;
      if ( _IndexFile.exists() ) {
        entry = null;
        BufferedReader datafile = new BufferedReader( new FileReader(_IndexFile) );
        try {
          while ( (entrystr = datafile.readLine()) != null ) {
            entry = new FaceCacheEntry(entrystr);
            if ( entry._CacheURL != null ) {
              _FileNumber = Math.max(_FileNumber, getFileNumber(entry));
            }
            // addIndex also increments _Count and sets _Updated; both are set again below once the
            // file is read.
            addIndex(entry);
            count++;
          }
        } finally {
          datafile.close();
        }
        Debug.out("ReadIndex: "+count+ " entries from Cache index "
                  + _IndexFile + " Next:" + _FileNumber);
        _Active = true;
        // Replaces the total addIndex accumulated, so _Count equals the number of lines read.
        _Count = count;
      } else {
        Debug.out("Cache Index file "+_IndexFile+" not found.  Start from scratch");
        _Active = true;
        _Count = 0;
      }
      // The loaded state matches the file, so a writeIndex right after a load writes nothing.
      _Updated = false;
    } catch ( IOException e ) {
      Debug.out(0,
           "FaceCache.ReadIndex: Failed reading the Index file - "
            + _IndexFile + " " + e);
      _Active = false;
    }
  }

  /**
   * Add one Index entry to all three hashtables
   **/
  synchronized public void addIndex(FaceCacheEntry entry) {
    // The entry goes into _Entries unconditionally; a later entry with the same key replaces the
    // earlier one in its hashtable, while both stay in the vector and writeIndex writes both.
    _Entries.addElement(entry);
    // An entry with a host goes into exactly one of _ByUser or _ByHost, depending on whether it
    // has a user; an entry with no host can be found only by URL, if it has one.
    if ( entry._Host != null ) {
      if ( entry._User != null ) {
          String key = entry._User + "@" + entry._Host;
        _ByUser.put(key, entry);
      }
      else {
        _ByHost.put(entry._Host, entry);
      }
    }
    if ( entry._URL != null ) {
        _ByURL.put(entry._URL, entry);
    }
    _Count++;
    _Updated = true;
  }

  /**
   * remove one Index entry from all three hashtables
   **/
  synchronized public void deleteIndex(FaceCacheEntry entry) {
    // The entry is marked expired rather than removed from _Entries, which keeps the enumerations
    // over the vector in clearIndex and expire valid; writeIndex leaves it out and the next
    // readIndex drops it.
    entry.setExpired(true);
    if ( entry._Host != null ) {
      if ( entry._User != null ) {
          String key = entry._User + "@" + entry._Host;
        _ByUser.remove(key);
      }
      else {
        _ByHost.remove(entry._Host);
      }
    }
    if ( entry._URL != null ) {
        _ByURL.remove(entry._URL);
    }
    _Count--;
    _Updated = true;
  }

  /**
   * writeIndex - create the new index file
   **/
   synchronized public void writeIndex() {
     if ( !_Updated ) {
         return;
     }
     int count = 0;
     try
     {
       // FileOutputStream truncates the existing Index, so the file ends up holding exactly the
       // entries not marked expired.
       DataOutputStream
         datafile =
           new DataOutputStream(
             new FileOutputStream(_IndexFile) );

       Enumeration e = _Entries.elements();
       try {
          while ( e.hasMoreElements() ) {
              FaceCacheEntry entry = (FaceCacheEntry) e.nextElement();
              if ( entry.getExpired() ) {
                 continue;
              }
              datafile.writeBytes(entry.dump());
              count++;
          }
       } finally {
          datafile.close();
       }
          Debug.out("Wrote " + count + " entries to Cache index " + _IndexFile);

     } catch ( IOException e ) {
       Debug.out("Failed writing the Index file - "
            + _IndexFile, e);
     }
   }

   /**
   * listIndex -- list the contents of the index
   *     Note: these are done in Debug.out() debug mode
   **/
  public void listIndex() {
    int count = 0;
    Enumeration e = _Entries.elements();
    while ( e.hasMoreElements() ) {
      FaceCacheEntry entry = (FaceCacheEntry) e.nextElement();
      Debug.out(0,"** Cache: "+entry.list());
      count++;
    }
    Debug.out(0,"** Cache: Index has "+count+" entries");
  }

  /**
  * Clear the Cache of all entries.
  **/
  public void clearIndex() {
      int count = 0;
      Enumeration e = _Entries.elements();
      while ( e.hasMoreElements() ) {
        FaceCacheEntry entry = (FaceCacheEntry) e.nextElement();
        Debug.out("<- Deleting "+entry.toString());
        // deleteIndex runs first so this entry is already marked expired when deleteCacheImage
        // looks for other live users of the same file; in the reverse order the scan would find
        // this entry and keep the file.
        deleteIndex(entry);
        deleteCacheImage(entry);
        count++;
      }
      Debug.out("Deleted "+count+" entries");
      // The Index file is removed rather than rewritten, so the readIndex below finds no file and
      // starts with empty tables.
      if ( _IndexFile.delete() ){
              Debug.out("Deleted " + _IndexFile);
      }
      else {
              Debug.out("Deletion of " + _IndexFile + " failed.");
      }
      readIndex();
  }

   /**
   * getHost - get the entry that maps to this machines internet
   *           machine name
   **/
  synchronized public String getHost(String host) {
    // Returns null if the host was never recorded, the empty string if it was recorded with no
    // picture, and otherwise the cached file URL; a hit refreshes the entry's last-used date,
    // which expire compares against.
    FaceCacheEntry entry = (FaceCacheEntry) _ByHost.get(host);
    if ( entry == null ) {
      return null;
    }
    entry.reference();
    if ( entry._CacheURL == null ) {
      return "";
    } else {
      return entry._CacheURL;
    }
  }

  /**
   * getUser - get the entry that maps to this user's name
   *           note: user@host is the key.
   **/
  synchronized public String getUser(String user, String host) {
    // The key must match the user@host form addIndex builds; the return contract is the same as
    // getHost.
    String key = user + "@" + host;
    FaceCacheEntry entry = (FaceCacheEntry) _ByUser.get(key);
    if ( entry == null ) {
      return null;
    }
    entry.reference();
    if ( entry._CacheURL == null ) {
      return "";
    } else {
      return entry._CacheURL;
    }
  }

  /**
   * getURL - get the entry that maps to this URL name
   **/
  synchronized public String getURL(String url) {
    // Same contract as getHost, keyed by the original image URL.
    FaceCacheEntry entry = (FaceCacheEntry) _ByURL.get(url);
    if ( entry == null ) {
      return null;
    }
    entry.reference();
    if ( entry._CacheURL == null ) {
      return "";
    } else {
      return entry._CacheURL;
    }
  }

  /**
  *  get the number of entries currently in the Cache
  **/
  public int getCount() {
     return _Count;
  }

  /**
   * cacheImage --- copy the image into the cache directory and
   *   store a pointer to it in the cache index
   *
   * String urlstr   Original url name associated with picture
   * String user     user name of the eMail sender
   * String host     host in whatever name provided by the header of eMail
   *
   * returns: a string with the name of the cached file
   **/
  synchronized String cacheImage(String urlstr, String user, String host)
  {
     if ( urlstr == null || urlstr.equals("") ) {
          // If no URL to image, just record that this user/host has
          // no picture and won't need to bother looking again
          FaceCacheEntry entry = new FaceCacheEntry(null, host, user, null);
          addIndex(entry);
          return "";
     }

     // make sure this is a valid image type
     String type = ".gif";

     // Only names ending in .xbm or .gif are downloaded; any other URL is returned unchanged and
     // not indexed, so the caller keeps using the original URL.
     if ( urlstr.endsWith(".xbm") ) {
          type = ".xbm";
     }
     else
     if ( urlstr.endsWith(".gif") ) {
          type = ".gif";
     }
     else {
          Debug.out("Image type is not .gif or .xbm. ");
          return urlstr;
     }

     // With _FileNumber at 12 this gives 13.gif, stored at _Path plus 13.gif and referenced as
     // _PathURL plus 13.gif.
     String filename = getTempFilename(type);
     String path = _Path + filename;

     // When the copy fails, the original URL is returned and nothing is indexed, so a later lookup
     // for this sender returns null.
     if ( !copyURL2File(urlstr, path) ) {
          Debug.out("Failed to cache the image");
          return urlstr;
     }

     String pathurl =  _PathURL + filename;
     FaceCacheEntry entry = new FaceCacheEntry(urlstr, host, user, pathurl);
     addIndex(entry);
     return pathurl;

  }

  /**
   * indexImage --- given a cached image, put entry for it in the index
   *
   * String urlstr   Original url name associated with picture
   * String user     user name of the eMail sender
   * String host     host in whatever name provided by the header of eMail
   * String pathurl  path to the (already) cached image
   *
   * returns: nothing (added to index)
   **/

   void indexImage(String urlstr, String user,
                                String host, String pathurl)
   {
     // Used for an image that is already in the cache directory: nothing is copied and _FileNumber
     // is not changed.
     FaceCacheEntry entry = new FaceCacheEntry(urlstr, host, user, pathurl);

     addIndex(entry);
   }

  /**
  * expire - go through the cache data and see which
  *     entries are to be expired.
  **/
  synchronized void expire() {
    int expire = 0;
    long day = 24*60*60*1000;
    int maxUnusedAge;
    try {
       // CacheExpire is a number of days; zero or less turns expiry off, and so does a value that
       // fails to parse, which also shows a dialog.
       maxUnusedAge = Integer.parseInt(_Options.get("CacheExpire", "0"));
    } catch ( Exception e ) {
       MsgDialog.create("CacheExpire not specified or was invalid.");
       maxUnusedAge = 0;
    }

    if ( maxUnusedAge > 0 ) {
      // With CacheExpire 30 the cut-off is now minus 30 days, and an entry last used 31 days ago
      // falls before it and is expired; the product is computed as a long because day is a long.
      Date unusedDate = new Date(new Date().getTime() - (maxUnusedAge*day));
      Debug.out("Expire based on Last Used date > "+unusedDate);
      Enumeration e = _Entries.elements();
      while ( e.hasMoreElements() ) {
        FaceCacheEntry entry = (FaceCacheEntry) e.nextElement();
        if ( entry.checkExpire(unusedDate) ) {
          Debug.out("***Expire this entry***");
          Debug.out(entry.list());
          // The same order as in clearIndex: the entry must be marked expired before its file is
          // checked for other live users.
          deleteIndex(entry);
          deleteCacheImage(entry);
          expire++;
        }
      }
      Debug.out("Expired " + expire + " entries.");
      if ( expire > 0 ) {
        _Updated = true;
        // Writing drops the expired entries from the file, and reading it back drops them from
        // _Entries and the tables.
        writeIndex();
        readIndex();
      }
    }
  }


   /**
   * verify - go through the cache data and count the entries
   * parameter is the number of days for re-verify
   **/
   synchronized public void verify(int verifyAge) {
      int reset = 0;
      long day = 24*60*60*1000;
      Date verifyDate = new Date(new Date().getTime() - (verifyAge*day));
      Debug.out(verifyDate.toString());
      // Walks _Entries to count them, including entries marked expired, and logs the count after
      // the cut-off date.
      Enumeration e = _Entries.elements();
      int i = 0;
      while ( e.hasMoreElements() ) {
        FaceCacheEntry entry = (FaceCacheEntry) e.nextElement();
        i++;
      }
      Debug.out(0,"Verified " + i + " entries");
      if ( reset > 0 ) {
        _Updated = true;
        writeIndex();
        readIndex();
      }
   }

   /**
    * getTempFilename - return a filename (w/o path) for a new
    *                   cache file.
    **/
   synchronized private String getTempFilename(String type)
   {
      // Pre-increment: the number is raised before use, so the highest number read from the index
      // is never handed out again.
      _FileNumber++;
     return ( Integer.toString(_FileNumber) +  type );
   }

   /**
   * getFileNumber --- decode the CacheURL as a filename
   *    and then extract the number part of it. Used to determine _FileNumber
   **/
   private int getFileNumber(FaceCacheEntry entry) {
        int index1, index2;
        String filename;
        String pathurl = entry._CacheURL;
        try {
          // For file:/tmp/faces/12.gif the text between the last slash and the last dot is 12,
          // giving 12; a name that is not a number, or a URL with no dot, is logged and gives 0.
          index1 = pathurl.lastIndexOf('/') + 1;
          index2 = pathurl.lastIndexOf('.');
          filename = pathurl.substring(index1, index2);

          Debug.out("entry="+entry+" FileNumber="+filename);
          return Integer.parseInt(filename);
        }
        catch ( Exception e ) {
          Debug.out("Could not parse "+pathurl);
          return 0;
        }
   }

   /**
    *  deleteCacheImage - delete the image only if no other
    *       live entry still references it
    **/
   private boolean deleteCacheImage(FaceCacheEntry entry) {
     int index1; 
     String filename;
     boolean found = false;
     String pathurl = entry._CacheURL;
     // An entry without a cached file has nothing to delete.
     if ( pathurl == null ) {
       return false;
     }
     // make sure this is the only live cache entry for this image
     Enumeration e = _Entries.elements();
     // Looks for any other entry not marked expired that points at the same file; the caller must
     // mark this entry expired first, or it finds itself.
     while ( e.hasMoreElements() ) {
       FaceCacheEntry thisentry = (FaceCacheEntry) e.nextElement();
       if ( thisentry._CacheURL != null && !thisentry.getExpired() ) {
         if ( thisentry._CacheURL.equals(pathurl) ) {
           found = true;
           break;
         }
       }
     }
     if ( !found ) {
       try {
            // The file name is the part after the last slash, resolved against _Path, so
            // file:/tmp/faces/13.gif removes /tmp/faces/13.gif; true is returned once deletion is
            // attempted, even if File.delete fails.
            index1 = pathurl.lastIndexOf('/') + 1;
            filename = pathurl.substring(index1);
            File file = new File(_Path, filename);
            if ( file.delete() ) {
              Debug.out("Deleted file "+filename);
            }
            else {
              Debug.out("Delete failed for file "+filename);
            }
            return true;
       }
       catch ( Exception ex ) {
            Debug.out("Could not delete "+pathurl);
            return false;
       }
     }
     else {
       return false;
     }
   }


   /**
    * copyURL2File
    * Inputs:  urlStr should be a valid URL of a file to read
    * Inputs:  filename should be the fully qualified path + filename
    * Outputs: Will copy bytes until either error occurs or
    *          end of object. Returns true for no errors.
    **/
   synchronized private boolean copyURL2File(String urlstr, String filename)
   {
       int size = 0;
       InputStream istream = getInputStream(urlstr);
       Debug.out("copyURL2File: " + urlstr + " -> " + filename);

       // A null stream means getInputStream already logged the failure.
       if (istream == null) {
            Debug.out(0,
                        "copyURL2File: Unable to get data for " + urlstr);
            return false;
       }

       byte buffer[] = new byte[1024];

       FileOutputStream file = null;
       try {
            int numbytes = 0;
            file = new FileOutputStream(filename);
            // Only the first chunk is checked; if its first four bytes spell HTTP, the stream
            // holds a raw HTTP response and handleHTTPStream reads the rest and writes only the
            // body.
            boolean header = true; // first bytes may be an "HTTP" header

            // copy the bytes to the file
            while ( (numbytes = istream.read(buffer)) != -1) {
                 size += numbytes;
                 if ( header ) {
                      String data = new String(buffer, 0, 4);
                      if ( data.equals("HTTP") ) {
                          handleHTTPStream(buffer, numbytes, istream, file);
                          break;
                      } else {
                          // Once cleared, later chunks are written unchanged.
                          header = false;
                      }
                 }
                 file.write(buffer, 0, numbytes);
            }
            file.close();
            istream.close();
       } catch (IOException e) {
            Debug.out(0,"copyURL2File: IO Failure " +
                          urlstr + " to " + filename);
            // Both streams are released and the partial file is removed, as nothing indexes it.
            try {
                 istream.close();
                 if ( file != null ) file.close();
            } catch (IOException ex) {}
            new File(filename).delete();
            return false;
       }
       // An empty download counts as failure, so cacheImage does not index it.
       if ( size == 0 ) {
            Debug.out(0,"copyURL2File: Zero length file. " +
                          urlstr + " to " + filename);
            return false;
       }
       return true;
  }


  /**
  * get an input stream to this file
  **/
  private InputStream getInputStream(String urlstr) {
       String hosts[] = null;
       boolean found = false;
       int dbcount=0;
       URL url = null;
       InputStream istream = null;

       // The PiconDB list is fetched lazily and kept; without MailFaces the host list is empty and
       // every URL is opened directly.
       if ( _PiconDBList == null ) {
           if ( _MailFaces != null )
           _PiconDBList
                =  _MailFaces.getPiconDBRef().getList();
       }
       if ( _PiconDBList != null ) {
           hosts=new String[_PiconDBList.length];
           for (int i=0;i<_PiconDBList.length;i++)
           {
               // An invalid PIconDB statement leaves its slot empty, and no host then matches it.
               hosts[i]=(_PiconDBList[i] == null) ? null : _PiconDBList[i].getHost();
               Debug.out("hosts=" + hosts[i]);
           }
       } else {
           hosts=new String[0];
       }

       try {
           url = new URL(urlstr);
           // Only URLs starting with http are compared with PiconDB hosts, ignoring case; the loop
           // stops at the first match, so dbcount then indexes the matching server.
           if (urlstr.startsWith("http")) {
                for (dbcount = 0; dbcount < hosts.length; dbcount++)
                   if ((found=url.getHost().equalsIgnoreCase(hosts[dbcount]))==true) {
                       break;
                   }
           }
           // The PiconDB server supplies the stream only when its proxy is set; otherwise, or when
           // no host matched, the URL is opened directly, which also covers file: URLs.
           if (found && (_PiconDBList[dbcount].getProxy()!=null)) {
               // get the InputStream to resource using PiconDB
               Debug.out("Get input stream from PiconDB");
               istream =
                       _PiconDBList[dbcount].getInputStream( urlstr );
           }
           else {
               istream = url.openStream();
           }

       } catch ( MalformedURLException e ) {
            // Any failure returns null, which copyURL2File reports as no data.
            Debug.out(0,"FaceCache: InvalidURL - " + urlstr);
            if ( Debug.ON ) {
              Debug.out(e);
            }
            return null;
       } catch ( Exception e ) {
            Debug.out(0,"FaceCache: Exception: "+e.getMessage());
            Debug.out(0,"FaceCache: Cannot connect to server for URL: "+urlstr);
            if ( Debug.ON ) {
              Debug.out(e);
            }
            return null;
       }
       return(istream);
  }

   /**
   * Read the rest of a raw HTTP response, skip its header and
   * write the body to the file.
   **/
   private void handleHTTPStream(byte[] buffer, int len,
                                 InputStream istream,
                                 FileOutputStream file) throws IOException {
       Debug.out("handleHTTPStream()");
       ByteArrayOutputStream bytes = new ByteArrayOutputStream();

       // The chunk already read by copyURL2File starts the buffer, and the rest of the stream
       // follows, so the whole response is in memory before the header is parsed.
       bytes.write(buffer,0,len);

       // copy all of the bytes (in buffer) into the byte array output stream
       int numbytes;
       while ( (numbytes=istream.read(buffer)) != -1 ) {
            bytes.write(buffer,0,numbytes);
       }
       //Now I have the whole http thing in the byte array
       byte[] filebuffer = bytes.toByteArray();
       String filestring = bytes.toString(); // use default encoding
       Debug.out("Total="+filebuffer.length);

       // Now I want to parse the header
       BufferedReader br =  new BufferedReader(new StringReader(filestring));

       int headerlen = 0;
       // Note: each header line is ASSUMED to end with the normal CRLF terminator
       String line;
       try {
       // Header lines are read until the first empty line, which separates the HTTP header from
       // the body; only the bytes after that point are written to the file.
       while ( true ) {
            line = br.readLine();
            Debug.out(line.length()+":"+line);
            headerlen += line.length() + 2;
            // check if CRLF (empty line)
            if ( line.length() == 0 )
            break;
       }
       // The body starts right after the header lines and their CRLFs.
       int offset = headerlen;
       Debug.out("offset="+offset);
       file.write(filebuffer, offset, filebuffer.length - offset);
       file.close();
       }
       catch ( Exception e ) {
            // A response without its blank header line, or a failed write, fails the copy, so
            // copyURL2File does not report the file as cached.
            Debug.out(e);
            throw new IOException("handleHTTPStream: " + e);
       }
   }

   /**
   * main method as unit test, but can be used as command
   * line interface to the cache
   **/
   public static void main(String [] args) {
     String dir=null;
     String user = "jdoe";
     String host1 = "mail-one.example";
     String host2 = "mail-two.example";
     String url = "file:/c:/jdoe/my icons/duke.gif";
     String newurl;
     FaceCache cache = null;
     boolean list = false;
     boolean expire = false;
     boolean create = false;
     Debug.setDebugOn(true);

     // -l lists and exits, -e expires then counts and lists, and -c adds sample entries when the
     // cache is empty; any other argument is taken as the cache directory, and the last such
     // argument is used.
     if ( args.length >= 1 ) {
        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].equals("-l") ) {
                list = true;
                continue;
            }
            else
            if ( args[i].equals("-e") ) {
                expire = true;
                continue;
            }
            else
            if ( args[i].equals("-c") ) {
                create = true;
                continue;
            }
            else {
              dir = args[i];
            }
        }
     } else {
       Debug.out("syntax: java FaceCache directory");
       System.exit(4);
     }

     Debug.out(dir);
     try {
        cache = new FaceCache(dir);
     } catch (IOException ex) {
     }

     // The first sample has no user and goes into _ByHost; the second has a user and goes into
     // _ByUser; writing and reading the index back tests the dump and parse round trip.
     if ( cache.getCount() == 0 && create ) {
        newurl = cache.cacheImage(url, null, host1);
        Debug.out(newurl);
        newurl = cache.cacheImage(url, user, host2);
        Debug.out(newurl);
        newurl = cache.getHost(host1);
        Debug.out(newurl);
        cache.writeIndex();
        Debug.out("Wrote the Index file");
        cache.readIndex();
        newurl = cache.getHost(host2);
        Debug.out(newurl);
     }

     if ( list ) {
       cache.listIndex();
       System.exit(0);
     }

     if ( expire ) {
        cache.expire();
        // verify(5) puts the cut-off five days back.
        cache.verify(5);
        cache.listIndex();
     }
     System.exit(0);
   }
 }
