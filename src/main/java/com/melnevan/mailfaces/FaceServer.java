/*
 * Holds one mail server's type, host, user and password, parsed from a whitespace-separated "type
 * host user password" string. createList builds a static list with one entry per MailServer option
 * value. createMailbox turns an IMAP or POP3 entry into a FaceMailboxJMail. getLoginInfo checks
 * the stored details with verifyLoginInfo and, if they are incomplete, opens a login prompt and
 * saves the type, host and user, without the password, to the properties under "FaceServer".
 * verifyLoginInfo falls back to that saved entry when no type was configured.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.util.StringTokenizer;

public class FaceServer {
    /**
     * Static list shared by all callers; it stays null until createList runs.
     */
    private static FaceServer[] _ServerList;
    private static int _ServerCount;
    private String _Type = null; //type of mail server
    private String _Host = null;
    private String _User = null;
    private String _Pass = null;
    /**
     * When set, verifyLoginInfo fails, so the next getLoginInfo call always prompts; a successful
     * prompt clears it.
     */
    private boolean _Respecify ;
    private FaceProperties _Properties;

    public FaceServer(String mailServer) {
        String[] tokens = parseServerInfo(mailServer);
        if(tokens[0] != null) {
            _Type = tokens[0].toUpperCase();
        }           
        _Host = tokens[1];
        _User = tokens[2];
        _Pass = tokens[3];
        _Properties = FaceProperties.getRef();
    }
    
    /**
     * Reads up to four tokens; missing ones stay null and extra ones are ignored. A "*PROMPT*"
     * token, in any case, becomes an empty string, e.g. "POP3 host user *PROMPT*" gives an empty
     * password that verifyLoginInfo rejects, which leads to a prompt.
     */
    private String[] parseServerInfo(String mailServer) {
        StringTokenizer st = new StringTokenizer(mailServer);
        String[] tokens = new String[4];
        //get tokens from MailServer parameter
        for(int i=0; st.hasMoreTokens() && i < 4; i++) {
            tokens[i] = st.nextToken();
            if(tokens[i].toUpperCase().equals("*PROMPT*")) {
                tokens[i] = "";
            }
        }
        return tokens;
    }
    
    public static void createList() {
        String[] list = FaceOptions.getRef().getList("MailServer");
        if(list.length == 0) {  
            Debug.out("No Mail Servers found");
            // A blank entry makes a server with all fields null, so the list always has at least
            // one element.
            list = new String[1];
            list[0] = ""; //set up a blank one
        }        
        _ServerCount = list.length;
        _ServerList = new FaceServer[_ServerCount];
        for(int i=0; i < _ServerCount; i++) {
            _ServerList[i] = new FaceServer(list[i]);
            Debug.out("Server " + i + ": " + _ServerList[i].toString());
        }
    }
    
    public static FaceServer[] getList() {return _ServerList;}
    public static int getCount() {return _ServerCount;}

    /**
     * Only IMAP and POP3 types, in any case, produce a mailbox; a construction failure shows a
     * dialog and returns null at once.
     */
    public FaceMailbox createMailbox() {
        FaceMailbox mailbox = null;
        //create a FaceMailboxJMail object for IMAP or POP3 as
        //specified by the server type
        if ( _Type != null ) {
            if(_Type.equalsIgnoreCase("IMAP")) { 
                try {
                    mailbox = new FaceMailboxJMail(this, "IMAP");
                }
                catch(Throwable e) {
                    Debug.out(0, "Unable to create FaceMailboxIMAP object",e);
                    MsgDialog.create("Unable to create FaceMailboxIMAP object");
                    return null;
                }
            }
            else if(_Type.equalsIgnoreCase("pop3")) {
                try {
                    mailbox = new FaceMailboxJMail(this, "pop3");
                }                    
                catch(Throwable e) {
                    Debug.out(0, "Unable to create FaceMailboxJMail object",e);
                    MsgDialog.create("Unable to create FaceMailboxJMail object");
                    return null;
                }
            }
        }
        // Covers a null or unlisted type, which is reported in a dialog before null is returned.
        if ( mailbox == null ) {
            //something didn't work out
            Debug.out(0, "Invalid mailbox Type: " + _Type);
            MsgDialog.create("Invalid mailbox Type: " + _Type);
        }
        return mailbox;
    }
    
    public String getType() {return _Type;}
    public String getHost() {return _Host;}
    public String getUser() {return _User;}
    public String getPass() {return _Pass;}
    public String getName() {return _User + "@" + _Host;}    
    
    //returns false if user presses cancel
    public boolean getLoginInfo() {
        boolean ok = verifyLoginInfo();
        if(ok) {
            return true;
        }
        
        //if invalid
        PromptLogin p =(PromptLogin)PromptLogin.create();
        p.setLoginDefaults(_Type, _Host, _User, _Pass );
        p.showPrompt();
        int status = p.getStatus(); 
        if(status == Prompter.STATUS_CANCEL) {
            Debug.out("User pressed Cancel");
            return false;
        }

        //gather the result data
        _Type = p.getServerType();
        _Host = p.getHost();
        _User = p.getUser();
        _Pass = p.getPass();
        Debug.out("getLoginInfo: result= " + toString());
        Debug.out("getLoginInfo: Status= "  + p._Status);

        //reset the Respecify flag
        _Respecify = false;
        //save the MailServer specification in properties to check later
        _Properties.put("FaceServer", 
            _Type + " " + _Host + " " + _User);
            
        _Properties.save();
        return true;
    }
    
    public void setRespecify(boolean flag) { _Respecify = flag;}
    /**
     * Succeeds only when the type is POP3, HOTMAIL, YAHOO or IMAP (exact uppercase), host and user
     * are set, and the password is non-empty and not "*PROMPT*".
     */
    public boolean verifyLoginInfo() {
        if(_Respecify) {
            return false;
        }
        if(_Type == null) {
            //attempt to extract info from Properties file
            String mailServer = _Properties.getProperty("FaceServer", null);
            if(mailServer == null) {
                return false;
            }
            //parse the available server specifications
            String tokens[] = parseServerInfo(mailServer);
            _Type = tokens[0].toUpperCase();
            _Host = tokens[1];
            _User = tokens[2];
            _Pass = tokens[3];
            if(_Type == null) {
                return false;
            }
        }
        //verify the login info against required info
        if(!_Type.equals("POP3") && !_Type.equals("HOTMAIL") && !_Type.equals("YAHOO") && !_Type.equals("IMAP")) {
            Debug.out(0, "Required Mail Server information not specified.\n"
                + "MailServerType=" + _Type );
            return false;
        }
        if( _Host != null && _User != null ) {
            if( _Pass != null && _Pass.length() != 0 && !_Pass.toUpperCase().equals("*PROMPT*")) {
                return true;
            }
            Debug.out("Password not specified");
            return false;
        }
        Debug.out("Required Mail Server information not specified.\n"
            + "MailHost=" + _Host + "\n"
            + "MailUserid=" + _User );
        return false;
    }
    /**
     * The password is shown only as "null" or "suppressed", so this string can be logged.
     */
    public String toString() {
        return _Type + "," + _Host + "," + _User + "," 
            + (_Pass == null? "null" : "suppressed");
    }
 }
