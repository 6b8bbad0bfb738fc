/*
 * Connects to a POP3 or IMAP mailbox through JavaMail and mirrors its messages into the inherited
 * Mailmsg list, keyed by each message's server UID. Callers run open() to get the Store and open
 * the default folder, then read() to load messages, then close() or terminate(). read() passes
 * every server message to checkForNewMsg, which builds a Mailmsg for unknown UIDs. For known UIDs
 * it carries out pending actions: a copy address makes copyMsg re-send the message through SMTP,
 * and a delete flag marks it DELETED. close() expunges those deletions only when _deleted has been
 * set.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;
import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Extends the FaceMailbox and uses the JavaMail api to 
 * get access to mail messages on email systems. 
 */
public class FaceMailboxJMail extends FaceMailbox 
{
  /**
   * Byte size above which getTextContent returns a notice instead of fetching a part's content;
   * static, so the "MaxReadMsgSize" option read by the server constructor changes it for every
   * instance.
   */
  private static int _MaxRead = 100000; 
  private Session _Session = null; 
  private Store _Store = null;
  private Folder _Folder = null;
  private static final String DEFAULT_FOLDER = "inbox";
  /**
   * Messages from the last read(); null means the next read() calls resetMailmsgs first, and
   * open() sets it back to null whenever it creates a new Store.
   */
  private Message [] _Messages = null;
  private boolean _Opened = false;
  /**
   * Set once listen() has put its listener on the folder, which keeps it across reads.
   */
  private boolean _Listening = false;
  private int _OldCount = 0; 
  /**
   * Passed to Folder.close as the expunge flag, so DELETED marks are removed from the server only
   * after checkForNewMsg has flagged at least one message.
   */
  private boolean _deleted = false;
  /**
   * Maximum number of characters kept from a message's text; longer text is cut in getTextContent.
   * Overridden by the "MaxMsgSize" option.
   */
  private static int _MaxMsg = 8 *1000; 
  
  /**
   * Registers the two accepted mailbox types in the shared _ValidTypes table; both constructors
   * check the lowercased type against it.
   */
  static 
  {
    _ValidTypes.put("imap","imap"); 
    _ValidTypes.put("pop3","pop3"); 
  }
  
  /**
   * If the type is not registered, nothing is assigned and only an error is logged.
   */
  FaceMailboxJMail(FaceServer server, String type)
  {
    if(_ValidTypes.get(type.toLowerCase()) != null)  
    {
      _Type = type.toLowerCase(); 
      _Server = server; 
      Debug.out(_Server.toString());
      // The password is never written out, only "null" or "suppressed".
      Debug.out(_Type +" "+ _Host +" "+ _User+" "+ (_Password==null? "null" : "suppressed"));
      
      // get a Session object
      try {
        Properties props = System.getProperties();
        _Session = Session.getDefaultInstance(props, null);
        _MaxMsg = _Options.getInt("MaxMsgSize", _MaxMsg);
        _MaxRead = _Options.getInt("MaxReadMsgSize", _MaxRead);
        long seed = new Date().getTime();
        Random random = new Random(seed);
        // nextInt may be negative, so the seed ranges from -999 to 999; for example nextInt() =
        // -123456 gives -456. copyMsg increments it and appends it to changed header values.
        _CopyCount = random.nextInt() % 1000; 
      } 
      catch (Exception e) {
        Debug.out("FaceMailboxJMail: Exception: ", e);
      }   
    }
    else Debug.out(0, 
        "FaceMailboxJMail: Invalid mailbox type specified. "+type);
  }

  /**
   * Used only by main: takes the connection details directly and reads no options, so the size
   * limits keep their defaults and _CopyCount starts at 0.
   */
  private FaceMailboxJMail(String type, String host,
                    String user, String pass) 
  {
    if(_ValidTypes.get(type.toLowerCase()) != null)  
    {
      _Type = type.toLowerCase(); 
      _Host = host;
      _User = user; 
      _Password = pass; 
      try {
        // get a Session object
        Properties props = System.getProperties();
        _Session = Session.getDefaultInstance(props, null);
        Debug.out("Session="+_Session);
      } 
      catch (Exception e) {
        Debug.out("JavaMail Session.getDefaultInstance: ", e);
      }   
    }
    else Debug.out(0, 
        "FaceMailboxJMail: Invalid mailbox type specified. "+type);
  }
  
  /**
   * Open mailbox.  Return T/F
   */
  public boolean open()
  {
    if (Debug.ON) Debug.out("MaceMailboxJPop.open()");    
    
    // The Store is made once. After terminate() it is not set back to null, so a later open()
    // reuses it and reconnects below.
    if(_Store == null) 
    {
      if(Debug.ON) Debug.out("FaceMailboxJMail: Get Store object") ;
      _Messages = null; 
      try { 
        Properties props = System.getProperties();
        _Session = Session.getDefaultInstance(props, null);
        _Store = _Session.getStore(_Type);
      }
      catch (MessagingException e) {
        Debug.out("FaceMailboxJMail: getStore: ", e);
        return false; 
      }     
    }

    if(!_Store.isConnected())
    {
      if(Debug.ON) Debug.out("FaceMailboxJMail: Connect to Store") ;
      try {
        _Store.connect(_Host, _User, _Password);
        // The folder is looked up only the first time; later reconnects keep the same Folder
        // object.
        if(_Folder == null) _Folder = _Store.getFolder(DEFAULT_FOLDER);
        if(_Folder == null || !_Folder.exists())
        {
          Debug.out(0, "FaceMailboxJMail: Invalid folder");
          return false;
        }
      }
      catch (MessagingException e) { 
        Log.out("MailboxConnectFailure", e.getMessage());
        Debug.out(0, "FaceMailboxJMail: connect failure: "+e.getMessage()) ;
        if(Debug.ON) Debug.out(e);
        return false; 
      }
    }
    
    try {
      // Opened READ_WRITE so checkForNewMsg can set the DELETED flag; _Count is refreshed only
      // when the folder goes from closed to open.
      if(!_Folder.isOpen()) 
      {
        _Folder.open(Folder.READ_WRITE);
        _Count = _Folder.getMessageCount(); 
      }
    }
    catch (MessagingException e) {
      Debug.out("POP3 open: ", e);
      return false;
    }
    if(Debug.ON) Debug.out("FaceMailboxJMail has "+_Count +" messages") ;
    return _Folder.isOpen(); 
  }

  /**
   * Read message list from Server
   */
  public void read()
  {
    if (Debug.ON) Debug.out("FaceMailboxJMail.read()");    
    try {
      // A fresh Store (or the first read) starts from an empty local list, so UIDs seen earlier
      // are treated as new again.
      if ( _Messages == null) super.resetMailmsgs() ; 
       
      // get the message list. 
      _Messages = _Folder.getMessages();
      // Prefetches UIDs for all messages in one batch, so the getUID calls in checkForNewMsg don't
      // each go back to the server.
      FetchProfile fp = new FetchProfile();
      fp.add(UIDFolder.FetchProfileItem.UID);
      _Folder.fetch(_Messages, fp);
    
      for(int i=0; i< _Messages.length; i++) 
      {
        Message jmailMsg = _Messages[i]; 
        checkForNewMsg(jmailMsg); 
      }
      listen();  
    }
    catch (Exception e) {
      // A failure is logged and passed on, so checkMail keeps the messages this read did not reach.
      Debug.out(e);
      throw new IllegalStateException("FaceMailboxJMail.read: " + e.getMessage(), e);
    }
  }

  /**
   * Close connection to Mail Server.
   */  
  public void close()
  {
    if (Debug.ON) Debug.out("FaceMailboxJMail.close()");    
    try {
      if(_Folder.isOpen()) _Folder.close(_deleted);
    }
    catch (MessagingException me) {
      Debug.out(me);
    }
  }
  
  public void terminate()
  {
    Debug.out("FaceMailboxJMail.terminate()");    
    try {
      // Closes without expunging, so DELETED marks are applied only if close() ran before this.
      if(_Folder != null && _Folder.isOpen()) _Folder.close(false);
      if(_Store != null) _Store.close();
    }
    catch (MessagingException e) {
      Debug.out("FaceMailboxJMail.terminate(): ", e);
    }
  }
  
  /**
   * Is Delete Supported.   
   */
  public boolean isDeleteSupported()
  {
    return true;  
  }

  /**
   * Is Copy Supported.   
   */
  public boolean isCopySupported()
  {
    return true;  
  }
  
  /**
   * Incremented once per copy attempt; the value gives each copy a changed header value different
   * from earlier copies.
   */
  int _CopyCount = 0; 
  /** 
   * Copy Message to Address.
   * Sends the message out through SMTP server. 
   */
  private boolean copyMsg(Mailmsg msg, String addr) throws FaceMailboxException
  {
    // Sends a copy of msg to addr through the SMTP host from the "SendMailHost" option. Returns
    // true on success, or when the original is already a copy; on failure it clears msg's delete
    // flag, so checkForNewMsg, which checks the flag after copying, leaves the original on the
    // server.
    boolean returns = false; 
    String emsg, ctype;
 
    Debug.out("FaceMailboxJMail.copyMsg: "+msg + " to "+addr); 
    String host = _Options.get("SendMailHost", "localhost"); 
    
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    
    try {
      // getDefaultInstance returns the existing default session if one was already made, which
      // would ignore these props; the host is also passed to transport.connect below.
      Session session = Session.getDefaultInstance(props, null);
      Message origMessage = msg.getMessage(); 
      // check if already copied. 
      if(origMessage.getHeader(COPY_HEADER) != null) 
      {
        Debug.out("FaceMailboxJMail.copyMsg: already copied");
        return true; 
      }
      
      Message newMessage = new MimeMessage(session);
      
      {
        // copy headers
        javax.mail.Header header = null;
        _CopyCount++;
        for (Enumeration allHeaders = origMessage.getAllHeaders(); 
                allHeaders.hasMoreElements();) 
        {
          header = (javax.mail.Header) allHeaders.nextElement();
          String value = header.getValue();
          // look for Message Id and change it.
          if(header.getName().equalsIgnoreCase("Message-ID"))
          {
            value += _CopyCount;
          }
          newMessage.setHeader(header.getName(), value);
          Debug.out(header.getName()+" : "+value);
        }
      }
      newMessage.setHeader(COPY_HEADER, "MailFaces"); 
      /** 
       * Copy all the content to new message
       */
      Object content = null; 
      try 
      {
        ctype = origMessage.getContentType(); 
        if(ctype != null) 
        {
          content = origMessage.getContent(); 
          // A Multipart is reused as it is, a String becomes plain text via setText, and anything
          // else keeps the original content type.
          if(content instanceof Multipart)
              newMessage.setContent((Multipart)content);
          else if(content instanceof String)
            newMessage.setText((String)content);
          else 
              newMessage.setContent(content, ctype); 
        }
        else 
        {
          content = null;
          Debug.out(0, 
             "FaceMailboxJMail.copyMsg: Unknown content. ");
        }
      }
      catch(MessagingException me) 
      {
        if(Debug.ON) Debug.out(0, me); 
        emsg = me.getMessage(); 
        Debug.out(0, 
            "FaceMailboxJMail.copyMsg: Failure while "+
            "getting message content. MessagingException - "+ 
            emsg); 
      }
      catch(IOException ioe) 
      {
        if(Debug.ON) Debug.out(0, ioe);
        Debug.out(0, 
            "FaceMailboxJMail.copyMsg: IO Failure while getting message "+
            "content. ");
      }
      // content stays null when the content type is missing or reading the content failed, and
      // then nothing is sent.
      if(content != null) 
      {
        try {
          Address addresses [] = new Address[1];
          // An invalid addr throws AddressException, a MessagingException, which the catch below
          // logs as a send failure.
          addresses[0] = new InternetAddress(addr); 
          Transport transport = session.getTransport("smtp");
          try {
            // Null user and password give a connection with no authentication.
            transport.connect(host, null, null);
            // sendMessage delivers only to the given address; the To and Cc headers copied from the
            // original are not used for delivery.
            transport.sendMessage(newMessage, addresses);
          } finally {
            transport.close();
          }
          if(Debug.ON) Debug.out("FaceMailboxJMail.copyMsg: "+
              " Sent "+msg + " to "+addr);
          if(Log.LogOn) 
            Log.out("CopyMsg", "Copy "+msg + " to "+addr);  
          returns = true; 
        }
        catch(MessagingException me) 
        {
          if(Debug.ON) Debug.out(0, me); 
          Debug.out(0, 
              "FaceMailboxJMail.copyMsg: Failure "+
              "while sending Message. "+me.getClass() + " " + me.getMessage());  
        }
      }
    }
    catch(MessagingException me) 
    {
      if(Debug.ON) Debug.out(0, me); 
      emsg = me.getMessage(); 
      Debug.out(0, 
          "FaceMailboxJMail.copyMsg: MessagingException - "+emsg); 
    }
    catch(Exception e)
    {
      Debug.out(0, e); 
    }
    if(!returns) 
    {
      Debug.out(0, 
          "FaceMailboxJMail.copyMsg:  Failed Sending "+msg + " to "+addr); 
      if(Log.LogOn) 
        Log.out("CopyMsg", "Failed Sending  "+msg + " to "+addr);   
      msg.setDeleteFlag(false); 
    }
    return returns; 
  }
  
  /**
   * Returns the new Mailmsg for a UID not yet in the list, and null both for known messages (after
   * their pending copy or delete is handled) and on any exception.
   */
  final Mailmsg checkForNewMsg(Message jmailMsg)
  {
    String uid, key = null;
    Mailmsg msg = null;
    int seqnum ;

    try {
      // POP3 gives a string UID, IMAP a numeric one turned into a string; if the folder is not of
      // the expected kind the cast throws and the catch returns null.
      if(_Type.equalsIgnoreCase("pop3"))
      {
        uid = ((POP3Folder)_Folder).getUID(jmailMsg);
      }
      else 
      {
        UIDFolder uidf = (UIDFolder)_Folder;
        long uidLong  = uidf.getUID(jmailMsg);
        uid = String.valueOf(uidLong); 
      }
      Debug.out("FaceMailboxJMail.checkForNewMsg: uid="+uid);
      seqnum  = jmailMsg.getMessageNumber();  
      if(uid != null) 
      {
        key = uid; 
        msg = getMailmsg(key);
        if(msg != null )
        {
          msg.setServerStatus(Mailmsg.StatusOld);
          if(Debug.ON) Debug.out("FaceMailboxJMail.checkForNewMsg: Msg "+(seqnum+1)
              +" key="+key+" already processed");
          String copyAddress = msg.getCopyAddress(); 
          if(copyAddress != null) 
          {
            Debug.out("FaceMailboxJMail.checkForNewMsg: Copy "+msg+" to "
                +copyAddress);
            // The copy runs before the delete check, so a failed copy clears the delete flag first
            // and the message is kept. The copy address is cleared even after a failure, so no
            // retry happens.
            copyMsg(msg, copyAddress);
            msg.setCopyAddress(null);  // clear copy address. 
          }
          if(msg.getDeleteFlag())
          {
            FaceStatusLabel.setStatus("Mailbox", "Delete message ");
            if(Debug.ON) Debug.out("FaceMailboxJMail.delete: Delete Msg "+key);
            Log.out("DeleteMsg", "From: "+msg.getHeader("from")+
                ";  Subject: "+msg.getHeader("subject"));
            // Only marks the message; it is removed from the server when close() expunges because
            // _deleted is now true.
            jmailMsg.setFlag(Flags.Flag.DELETED, true);
            _deleted = true;
            // set modified here 
            super.setModified(true);
            super.removeMailmsg(msg);
          }
          msg = null;
        }
        else 
        {
          msg = buildNewMsg(key, jmailMsg); 
        }
      }
      else 
      {
        Debug.out(0, "FaceMailboxJMail.checkForNewMessage: Uid is null."+
              "  Should not happen");      
      }  
    }
    catch(Exception e) 
    {
      Debug.out(e); 
      msg = null;
    }
    return msg; 
  }
  
  /** 
   * Build new message and add to list. 
   */
  private Mailmsg buildNewMsg(String key, Message jmailMsg)
  {
    // Makes a Mailmsg with sequence number, size, UID key, StatusNew and the JavaMail message,
    // copies every header, sets the text and adds it to the list under the key. Returns null if
    // any step throws.
    String text = null; 
    int seqnum ;
    Mailmsg msg = null; 
    try {
      seqnum  = jmailMsg.getMessageNumber();
      msg = new Mailmsg(seqnum);
      msg.setSize(jmailMsg.getSize()); 
      msg.setKey(key);
      msg.setServerStatus(Mailmsg.StatusNew);
      msg.setMessage(jmailMsg); 
      // Get all the headers for this message. 
      javax.mail.Header header = null; 
      for (Enumeration allHeaders = jmailMsg.getAllHeaders(); 
            allHeaders.hasMoreElements();) 
      {
        header = (javax.mail.Header) allHeaders.nextElement(); 
        if(Debug.ON) Debug.out(header.getName()+" : "+header.getValue());
        msg.putHeader(header.getName(), header.getValue());
      }
      // Get Mail text message.  Can be Mime type. 
      // at present, only text/plain is shown. 
      try {
        // A failure reading the body becomes error text, so the message is still added with its
        // headers.
        text = getTextContent(jmailMsg); 
      }
      catch(Exception e) 
      {
        Debug.out(0, "FaceMailboxJMail.buildNewMessage: Exception: "+
            e.getMessage() +" " +msg.toString());
        text = "Exception: "+e.getMessage() + " while reading Mail message";
        if(Debug.ON) Debug.out(e); 
      }
      msg.setText(text); 
      if(Debug.ON) Debug.out( "FaceMailboxJMail.checkForNewMsg: "+
                "New msg="+key);
      super.setModified(true); 
      super.addMailmsg(key, msg);     
    }
    catch(Exception e) 
    {
      Debug.out(e); 
      msg = null;
    }
    return msg; 
  }   
  
  /**
   * handle mime message 
   */
  private String getTextContent(Part part) 
      throws MessagingException, IOException
  {
    String result = "?"; 
    if(Debug.ON) Debug.out("FaceMailboxJMail.getTextContext: "+
        "contentType="+part.getContentType()); 
    // getSize returns -1 when the size is unknown, which passes this check. With the default
    // 100000, a 150000-byte part gets only the notice.
    if(part.getSize() > _MaxRead) 
    {
      return "Message is too large to read from Server."; 
    }
    // Plain text is returned as is, multipart is flattened by getMultipart, HTML and unknown types
    // get a fixed notice. The result is then cut to _MaxMsg characters, e.g. 10000 characters to
    // the first 8000 by default.
    if(part.isMimeType("text/plain")) 
    {
      result = (String)part.getContent();
    }
    else if(part.isMimeType("multipart/*"))
    {
      Multipart mp = (Multipart)part.getContent();
      if(Debug.ON) Debug.out(0, "Multipart mail: "+part.getContentType());
     result = getMultipart(mp); 
    }
    else if(part.isMimeType("text/html")) 
    {
      result = "HTML Formated mail. It can not be displayed";
    }
    else 
    {
      Object content = part.getContent(); 
      if(content instanceof String) result = (String)content;
      else result = "Unknown mail format";
    }
    // limit the message size to this limit. 
    if(result.length() > _MaxMsg) 
      result = result.substring(0, _MaxMsg); 
    return result; 
  }
  
  /**
   * Read Multipart section
   */
  private String getMultipart(Multipart mp) 
      throws MessagingException, IOException 
  {
    int count;
    // Joins inline plain-text parts, each followed by a newline; parts with a file name become a
    // "--> content-type" line; nested multiparts are flattened the same way; other parts without a
    // file name are dropped. No parts gives "".
    String result = ""; 
    
    count = mp.getCount();
    for(int i=0; i< count; i++)
    {
      Part bodyPart = mp.getBodyPart(i);
      if(Debug.ON) Debug.out("--> "+bodyPart.getContentType()+"\n");
      if(bodyPart.isMimeType("text/plain")) 
      {
        // A plain-text part with a file name is an attachment, so only its type is listed.
        String filename = bodyPart.getFileName(); 
        if(filename==null) 
          result += (String)bodyPart.getContent()+"\n";
        else     
          result += "--> "+bodyPart.getContentType()+"\n";
      }
      else if(bodyPart.isMimeType("multipart/*"))
      {
        Multipart mp2 = (Multipart)bodyPart.getContent();
        result += getMultipart(mp2);
      }
      else if (bodyPart.getFileName() != null)
      {
          result += "--> "+bodyPart.getContentType()+"\n";
      }
    }
    return result;
  }
  
  /**
   *  Listen for mail server events.
   */
  private void listen()
  {
    // Added messages go through checkForNewMsg like those from read(); removed ones go to
    // removeMsg. The folder is the same object on every read, so one listener is enough.
    if(_Listening) return;
    _Listening = true;
    _Folder.addMessageCountListener(new MessageCountAdapter() {
        public void messagesAdded(MessageCountEvent event) {
          Message imsg=null;
          Message[] msgs = event.getMessages();
          Debug.out(0, "FaceMailboxJMail.listen: messagesAdded = "+msgs.length); 
          for (int i = 0; i < msgs.length; i++) {
            imsg = msgs[i];
            checkForNewMsg(imsg);
          }
        }

        public void messagesRemoved(MessageCountEvent event) {
          Message imsg=null;
          Message[] msgs = event.getMessages();
          Debug.out(0, "FaceMailboxJMail.listen: messagesRemoved = "
          +msgs.length); 
          for (int i = 0; i < msgs.length; i++) {
            imsg = msgs[i];
            removeMsg(imsg); 
          }
        }
      });
  }
  
  /** 
   * Remove a message from Mailbox.
   */
  final void removeMsg(Message imsg)
  {
    Debug.out(0, "FaceMailboxJMail.removeMsg: ");
  }
  
  /**
   * Dump Message to output for debug.
   */
  public void dumpMsg(Message jmailMsg)
  {
    // Writes the subject, Message-ID headers, senders and deleted flag to the debug output;
    // failures are only logged.
    try {
      Debug.out("Subject: "+jmailMsg.getSubject());
      String strings[];
      strings = jmailMsg.getHeader("subject"); 
      if(strings != null) 
        for(int i=0; i<strings.length; i++)
          Debug.out("Subject: "+strings[i]);
      strings = jmailMsg.getHeader("Message-ID"); 
      if(strings != null) 
        for(int i=0; i<strings.length; i++)
          Debug.out("Message-ID: "+strings[i]);

      Address [] addr; 
      if((addr = jmailMsg.getFrom()) != null) 
      {
        for (int i=0; i< addr.length; i++)
        {
          Debug.out("From:"+addr[i].toString());
        }
      }
      if(jmailMsg.isSet(javax.mail.Flags.Flag.DELETED)) 
        Debug.out("Message Deleted Flag");
    }
    catch (Exception e) {
      Debug.out(e);
    }
  }
  
  /**
   * With fewer than four arguments it uses the placeholder values. The first read loads the list
   * and the first message gets its delete flag. After reopening, the second read meets the same
   * UID, so checkForNewMsg marks it DELETED and the last close() expunges it. An empty mailbox
   * makes msgs[0] throw, which the catch logs.
   */
  public static void main(String args[])
  {
    String type = "pop3"; 
    String host = "mail.example"; 
    String user = "user"; 
    String pass = "*"; 
    Debug.setDebugOn(true);
    if(args.length < 4) 
    {
      Debug.out("java FaceMailboxJMail type host user password");
    }
    else 
    {
      type = args[0]; 
      host = args[1]; 
      user = args[2]; 
      pass = args[3]; 
    }
    
    try {
      FaceMailboxJMail m1 = new FaceMailboxJMail(type, host, user, pass);
      m1.open();
      m1.read();
 
      Mailmsg msgs[] = m1.getMailmsgs(); 
      msgs[0].setDeleteFlag(true); 
      Debug.out("Delete: " + msgs [0]); 
      
      m1.close(); 
      m1.open(); 
      m1.read(); 
      m1.close(); 
      m1.terminate(); 
    }
    catch(Throwable t) 
    {
      Debug.out(t); 
    }
 // Ends the JVM whatever threads are still running.
 System.exit(0);
  }
}
