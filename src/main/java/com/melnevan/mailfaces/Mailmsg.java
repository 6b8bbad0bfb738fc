/*
 * Holds one incoming mail message: its headers, its body text when known, its size and number, and
 * a set of flags and settings that other code reads to decide how to handle it. Headers are kept
 * in a hashtable under upper-case names, so putHeader and getHeader match regardless of case.
 * Repeated headers are joined as continuation lines. Every From header that is stored is rewritten
 * to a user@host form through parseNetworkAddress. getKey gives a stable identifier, falling back
 * from an explicit key to the Message-ID header to the message number and caching the result.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.Message;

/**
 *
 * Holds information relevant to an incoming message.
 *
 */
public class Mailmsg {
    /**
     * Maps upper-case header names to values; a repeated header holds all of its values joined by
     * newline and tab.
     */
    private Hashtable _Headers;
    protected String _TextContents;				// Not always available
    private Message _Message = null;					// Not always available
    private String _Key;					// Unique ID for hashtable key
    /**
     * Stays -1 until setSize is called.
     */
    private int _Size = -1;					// mail message size in bytes
    private int _MsgNum;
    private boolean _ToBeDeleted = false;			// if true, caller asks that it be deleted
    private String _CopyAddress = null;		// if present, send copy of this message to this address
    /**
     * MailList uses this flag to pre-check a message's checkbox.
     */
    private boolean _KillCandidate = false;		// until set true, default is false
    private String _ImageURL;
    private String _AudioURL;
    private String _PiconImageURL;
    private boolean _SendSMS = false;					// send incoming message immediately
    private boolean _SendSMSCopy = false;				// send copy of incoming message immediately
    private boolean _BuildIcon = false;				// create an icon for this message
    /**
     * Holds one of the Action constants below; it starts at 0, which equals ActionDone.
     */
    private int _Action;
    public static final int ActionDone = 0;
    public static final int ActionDelete = 1;			// delete from mail account
    public static final int ActionRemove = 4;			// remove from our mail table only
    public static final int ActionResolve = 5;			// resolve the From header immedately
    public static final int ActionResolveAfter = 6;			// resolve the From header later
    public static final int ActionPiconDB = 7;			// Lookup/update mailmsg in Picon DB immedately
    public static final int ActionPiconDBDefer = 8;			// Lookup/update mailmsg in Picon DB later
    public static final int ActionDummy = 10;			// Use while creating MsgRuleDesc, etc.

    private int _ServerStatus = StatusUnknown;			// Status on the mail server
    public static final int StatusUnknown = 0;
    public static final int StatusOld = 1;
    public static final int StatusNew = 2;

    private Face _Face;						// default face for this message


    /**
     * Construct this object and initialize it.
     *
     * @param msgnum int message number within the JavaMail folder.
     */
    public Mailmsg(int msgnum) {
	// Starts with room for 40 headers; the table grows if more are added.
	_Headers = new Hashtable(40);
	_MsgNum = msgnum;
    }





    /**
     *
     * Store the header in the hashtable; if already there, append the value as a continuation line.
     *
     * @param type String key for hashtable element.  If null, the key is parsed from val, in the form:  key:value.
     * @param val String value for the hashtable element.
     *
     */
    public synchronized void putHeader(String type, String val) {
	String key;

	// A null type means val is a whole "name: value" line, which is split at its first colon.
	if (type == null) {
	    // If key is null, parse the value for a key:value pair.
	    String[] parsed = parse(val);
	    key = parsed[0].trim().toUpperCase();
	    val = parsed[1];

	} else {
	    // Header names are trimmed and stored in upper case, so "from " and "From" share one
	    // entry.
	    key = type.trim().toUpperCase();
	}

	// A line with no name before a colon gives an empty name, which is no header either.
	if (key == null || key.length() == 0 || val == null) {
	    Debug.out(0, "Mailmsg.putHeader: Invalid header: " + type + "=" + val);
	    return;
	}
	Debug.out("Mailmsg.putHeader " + key + "=" + val);

	// If the header is already present,
	String oldval = (String)_Headers.get(key);
	// A second value for the same name is appended on an indented new line. For example, Received
	// "a" then Received "b" stores "a\n\tb".
	if (oldval != null)
	    val = oldval + "\n\t" + val; 		// indent another line
	_Headers.put(key, val);
	// Runs after every From header is stored, so the stored value is always the normalized one.
	if (key.equals("FROM"))
	    verifyFromHeader();
    }



    /**
     *
     * Retrieve this header from the hashtable.
     *
     * @param key String key for hashtable element; case does not matter.
     * @return the header value, or an empty string if not present.
     */
    public synchronized String getHeader(String key) {
	// Upper-casing the key matches how putHeader stores names; a missing header yields "" instead
	// of null.
	String val = (String)_Headers.get(key.toUpperCase());
	return (val == null ? "" : val);
    }



    /**
     *
     * Verify that the From header is present in correct format.
     * If the username and/or host name are missing, substitute a dash - for
     *  each missing element.
     * Always stores a non-null string.
     * @see parseNetworkAddress
     *
     */
    private void verifyFromHeader() {
	String val = (String)_Headers.get("FROM");

	// An absent or empty From becomes "-@-".
	if (val == null || val.length() == 0) {
	    val = "-@-";

	} else {
	    String[] tokens = parseNetworkAddress(val);
	    // Only a value missing a user or host part is rewritten. For example, "<jane>" parses to
	    // user "jane" and host "-" and becomes "jane@-", while "jane" alone fails to parse and
	    // becomes "-@-". A complete address keeps its original text.
	    if (tokens[0].equals("-") || tokens[1].equals("-")) {
		String newval = tokens[0] + "@" + tokens[1];
		Debug.out("Mailmsg.verifyFromHeader: Replace '" + val + "' with '" + newval + "'");
		val = newval;
	    }
	}

	Debug.out("Mailmsg.verifyFromHeader: From: " + val);
	_Headers.put("FROM", val);
    }



    /**
     *
     * The key is a unique string that identifies this element in a hashtable.
     * The caller must guarantee its uniqueness within a hashtable.
     *
     */
    public synchronized void setKey(String key) {
	_Key = key;
    }




    /**
     * Get the key value.  If hashtable key has not been set, use the Message-ID header,
     * or the message number if that header is missing.
     *
     */
    public synchronized String getKey() {

	if (_Key == null) {
	    // The first call caches its result in _Key, so later calls return it without looking at
	    // the headers again.
	    _Key = getHeader("Message-ID");
	    if (_Key.length() > 0)
		return _Key;

	    // When Message-ID is missing, the message number is used instead; message number 7 gives
	    // the key "7".
	    _Key = Integer.toString(_MsgNum);
	    return _Key;
	}

	return _Key;
    }




    /**
     * Set the action to be done in handling this message. 
     */
    public void setAction(int val) {
	_Action = val;
    }




    /**
     * Get the action to be done in handling this message. 
     */
    public int getAction() {
	return _Action;
    }




    /**
     * Set the status of the message on the mail server. 
     *
     * @param val Mailmsg.StatusUnknown, StatusNew or StatusOld
     */
    public synchronized void setServerStatus(int val) {
	_ServerStatus = val;
    }



    /**
     * Get the status of the message on the mail server. 
     *
     * @return int Mailmsg.StatusUnknown, StatusNew or StatusOld
     */
    public synchronized int getServerStatus() {
	return _ServerStatus;
    }




    /**
     * Set the size of the message.
     *
     * @param size Size of message, in bytes.
     */
    public void setSize(int size) {
	_Size = size;
    }



    /**
     * Return the size of this mail message.
     *
     */
    public int getSize() {
	return _Size;
    }




    /**
     *
     * Send this mail message as a Text Message.
     *
     */
    public void setSMS(boolean onOff) {
	_SendSMS = onOff;
    }



    /**
     * Inquire whether the user wants this Mail message to be a text message.
     *
     */
    public boolean getSMS() {
	return _SendSMS;
    }



    /**
     *
     * Send a copy of this mail message SMS.
     *
     */
    public void setSMSCopy(boolean onOff) {
	_SendSMSCopy = onOff;
    }



    /**
     * Inquire whether the user wants to send a copy of this message.
     *
     */
    public boolean getSMSCopy() {
	return _SendSMSCopy;
    }




    /**
     * Return the message number within the JavaMail folder.
     * Array-oriented stores may use this as an index.
     *
     */
    public synchronized int getMsgNum() {
	return _MsgNum;
    }



    /**
     * Set the Message for this mail message
     *
     */
    public synchronized void setMessage(Message msg) {
	_Message = msg;
    }



    /**
     * Return the JavaMail message object.
     *
     */
    public synchronized Message getMessage() {
	return _Message;
    }



    /**
     * set the value of the contents portion as a String object.
     * @param val contents.
     */
    public synchronized void setText(String val) {
	_TextContents = val;
    }




    /**
     * return the textual contents portion of this object.
     * @return String contents or null if not set.
     */
    public synchronized String getText() {
	return _TextContents;
    }


    /**
     *
     * Return an array of all the headers, each in the form  key: value.
     *
     */
    public synchronized String[] getHeaders() {
	// Can't get directly, so get enumerations.
	String[] strings = new String[_Headers.size()];
	Enumeration e = _Headers.keys();
	Enumeration a = _Headers.elements();

	// Each entry comes out as "KEY: value" with an upper-case key, in the hashtable's own order
	// rather than the order the headers were added. Continuation lines stay inside their entry.
	for (int i = 0; e.hasMoreElements(); i++) {
	    String key = (String)e.nextElement();
	    String ele = (String)a.nextElement();
	    strings[i] = key + ": " + ele;
	}
	return strings;
    }




    /**
     *
     * Set the address for sending a copy of this message, if any.
     *
     */
    public synchronized void setCopyAddress(String addr) {
	_CopyAddress = addr;
    }



    /**
     * Inquire the address for sending a copy of this message, if any.
     *
     */
    public synchronized String getCopyAddress() {
	return _CopyAddress;
    }




    /**
     * Indicate that this message should be removed from the mail folder/store.
     */
    public synchronized void setDeleteFlag(boolean val) {
	_ToBeDeleted = val;
    }




    /**
     * Inquire whether this message be removed from the mail folder/store.
     */
    public synchronized boolean getDeleteFlag() {
	return _ToBeDeleted;
    }




    /**
     * Mark or unmark this message as a candidate to be deleted.
     */
    public synchronized void setKillCandidate(boolean val) {
	_KillCandidate = val;
    }




    /**
     * determine whether or not this message is a candidate for deletion.
     */
    public synchronized boolean getKillCandidate() {
	return _KillCandidate;
    }




    /**
     *
     * Assign this message a URL for an image used
     * to identify this message.
     *
     */
    public void setImageURL(String val) {
	_ImageURL = val;
    }



    /**
     * Inquire the URL that points to an image.
     *
     */
    public String getImageURL() {
	return _ImageURL;
    }



    /**
     *
     * Assign this message a URL for a Picon image used
     * to identify this message.
     *
     */
    public void setPiconImageURL(String val) {
	_PiconImageURL = val;
    }



    /**
     * Inquire the URL that points to an Picon image.
     *
     */
    public String getPiconImageURL() {
	return _PiconImageURL;
    }



    /**
     *
     * Assign this message a URL for an audio/sound file used
     * to identify this message.
     *
     */
    public void setAudioURL(String val) {
	_AudioURL = val;
    }




    /**
     * Inquire the URL that points to a sound file.
     *
     */
    public String getAudioURL() {
	return _AudioURL;
    }




    /**
     *
     * Set the default face object to use for this message.
     *
     */
    public void setFace(Face face) {
	_Face = face;
    }


    /**
     * Inquire the default face object for this message.
     *
     */
    public Face getFace() {
	return _Face;
    }


    /**
     *
     * Set the flag that indicates whether this message will have an icon.
     *
     */
    public void setBuildIcon(boolean setting) {
	_BuildIcon = setting;
    }



    /**
     * Inquire whether an icon should be created for this message.
     *
     */
    public boolean isBuildIcon() {
	return _BuildIcon;
    }



    //////////////////////////////////////////////////////////////////////////
    //

    /**
     *
     * Parse a line input from the server in the form
     *  		keyword:argument
     * If the input is invalid, both keyword and argument are empty strings.
     *
     */
    private String[] parse(String val) {
	// Only the first two slots are used: the name before the first colon and the trimmed value
	// after it.
	String[] tokens = new String[3];
	tokens[0] = "";
	tokens[1] = "";

	if (val != null) {
	    int colonposn = val.indexOf(':');
	    // A colon at position 0 or no colon leaves both parts empty.
	    if (colonposn > 0) {		// If starts with the colon, its invalid
		tokens[0] = val.substring(0, colonposn);
		tokens[1] = val.substring(colonposn + 1).trim();
	    }
	}
	return tokens;
    }



    /**
     *
     * Split a network address into its component parts.
     * Return an array containing these parts, in this order:
     *   userName, hostname, optional real name.
     *      E.g. "Jane Doe<jane@host.example>" would return:
     *                 jane, host.example, Jane Doe
     * Missing parts are "-" for user and host names and "?" for the real name.
     * Recognized forms are:
     * 		with real name <> delimiters:	Jane Doe<jane@host.example>
     * 		with optional real name (...) delimiters: jane@host.example (Jane Doe)
     * 		network addr only:  jane@host.example
     * Although not officially expected, mixed formats such as this work too:
     *     "Jane Doe <jane>"
     *
     */
    public static String[] parseNetworkAddress(String netaddr) {
	// Default results, returned as they are for null input or when no known form is found.
	String tokens[] = {"-", "-", "?"};
	boolean failed = false;
	String netaddress = "";

	if (netaddr == null) return tokens;

	// The last '>' and the '<' before it mark the angle-bracket form. Everything before '<'
	// becomes the real name.
	int right = netaddr.lastIndexOf('>');

	if (right != -1) {
	    int left = netaddr.lastIndexOf('<', right);
	    if (left != -1) {
		tokens[2] = netaddr.substring(0, left).trim();
		netaddress = netaddr.substring(left + 1, right).trim(); // Extract jane@host.example
	    } else {
		failed = true;
	    }

	} else {
	    // With no '>', the parenthesized form is tried: the text inside the last "( )" pair is the
	    // real name, and the text before '(' is the address.
	    right = netaddr.lastIndexOf(')');		// Try form jane@host.example (Jane Doe)

	    if (right != -1) {
		int left = netaddr.lastIndexOf('(', right);
		if (left != -1) {
		    tokens[2] = netaddr.substring(left + 1, right).trim();
		    netaddress = netaddr.substring(0, left).trim(); // Extract jane@host.example
		}

	    } else {	// try network address only
		// With no brackets of either kind, the whole trimmed input is used as the address only if
		// it contains '@'.
		right = netaddr.lastIndexOf('@');

		if (right != -1) {
		    netaddress = netaddr.trim(); // Extract jane@host.example

		} else {
		    failed = true;

		}
	    }
	}

	if (!failed) {
	    // Take the network address and split into user name and host name
	    int at = netaddress.indexOf('@');
	    // Without '@', the whole address is taken as the user name and the host stays "-". For
	    // example, "Jane Doe <jane>" gives jane, -, Jane Doe.
	    if (at == -1) {
		tokens[0] = netaddress.trim();

	    } else if (at == 0) {
		// If the first character is an at sign, use as host name and let user name default.
		tokens[1] = netaddress.substring(1).trim();

	    } else {
		tokens[0] = netaddress.substring(0, at).trim();
		tokens[1] = netaddress.substring(at + 1).trim();
	    }
	}

	return tokens;
    }





    //////////////////////////////////////////////////////////////////////
    //

    public String toString() {
	StringBuffer sb = new StringBuffer(256);
	sb.append("Mailmsg: ");
	// getKey may cache a key here as a side effect.
	sb.append(getKey());
	sb.append(" From: ");
	sb.append(getHeader("from"));
	sb.append(" Subject: ");
	sb.append(getHeader("subject"));
	return sb.toString();
    }



}
