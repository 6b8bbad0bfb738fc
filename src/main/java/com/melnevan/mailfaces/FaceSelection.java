/*
 * Turns one textual select rule into a matcher that tests a Mailmsg and carries the actions to
 * take on a match (image, audio, copy, move, SMS, auto-delete, exit). getFaceSelection builds each
 * instance: init tokenizes the rule with parseStatement, strips an optional name and "not", then
 * reads either a header-and-match pair or an any/all list, followed by keyword and positional
 * operands. Named rules go into a static table shared by every instance, and an any/all rule
 * resolves its names from that table when it is built, so the named rules it uses must be created
 * first. selectImage evaluates the rule, delegating header tests to match and matchHeader and
 * any/all tests to the referenced selections.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import starwave.util.regexp.MalformedRegexpException;
import starwave.util.regexp.Regexp;

public class FaceSelection {
    /**
     * A header written as "NotTo", in any case, is rewritten by init into a negated "recipient"
     * selection.
     */
    private static final String NOT_TO_ME = "NotTo"; //deprecated syntax
    private String _SelectStatement;
    private boolean _SelectValid = true;
    private Regexp _SelectRegexp;

    /**
     * Lowercased text searched for in header values; set only for a non-regex header rule, and an
     * empty value means any non-empty header matches.
     */
    private String _SelectMatch;
    /**
     * Header name, lowercased in init; the values "recipient", "sender" and "group" pick special
     * modes in selectImage.
     */
    private String _SelectHeader;

    private String _SelectImageURL;
    private String _SelectAudioURL;
    private boolean _SelectAutoDelete;
    private boolean _SelectSMS;
    private boolean _SelectSMSCopy;
    private String _SelectCopy;
    private String _SelectMove;
    private FaceExit _ExitInstance = null;
    /**
     * Set by a leading "not" or by NotTo; selectImage inverts its final result when set, including
     * for any/all rules.
     */
    private boolean _Negative = false;
    private String _Type; //KILLSELECT, SELECT, SELECTAFTER or NAMEDSELECT
    public static final String KILLSELECT = "KILLSELECT";
    public static final String SELECT = "SELECT";
    public static final String SELECT_AFTER = "SELECTAFTER";
    public static final String NAMED_SELECT = "NAMEDSELECT";
    /**
     * Static and filled lazily on the first getFaceSelection call, so every instance shares one
     * FaceGroup.
     */
    private static FaceGroup _FaceGroup = null;
    private MailFaces _MailFaces;
    private static FaceOptions _Options = null;
    private String _Name = null;
    /**
     * Static registry of valid named selections keyed by name; getFaceSelection fills it and
     * processMulti reads it.
     */
    private static Hashtable _NamedSelects = new Hashtable(32);
    /**
     * Referenced named selections for an any/all rule; a slot stays null when its name was not
     * found.
     */
    private FaceSelection[] _Selections = null;
    private boolean _All = false;
    private boolean _Any = false;

    /**
     * Private so that instances come only from getFaceSelection, which always runs init.
     */
    private FaceSelection() {
    }

    /**
     * Builds and validates a selection; a NAMEDSELECT name already in the table is reported in a
     * dialog, and the new instance is marked invalid while the first one stays registered.
     */
    public static FaceSelection getFaceSelection(String type, String statement) {
        if(_Options == null) {_Options = FaceOptions.getRef();} //initialize if first time
        if(_FaceGroup == null) {_FaceGroup = FaceGroup.getRef();} //initialize if first time
        //Instantiate the FaceSelection object.
        FaceSelection faceSelection = new FaceSelection();
        faceSelection.init(type, statement);
        if(faceSelection.isValid() == true) {
            Debug.out("FaceSelection.getFaceSelection: created " + faceSelection);
            //save named Selections in Hashtable for later reference
            if(type.equals(NAMED_SELECT)) {
                String name = faceSelection.getName();
                //check for duplicate name
                if(_NamedSelects.get(name) != null) {
                    String errorMsg = "Select: " + statement + "\n Name: " + name + " duplicate found";
                    MsgDialog.create(errorMsg);
                    faceSelection.setValid(false);
                }
                else {
                    _NamedSelects.put(name, faceSelection);
                }
            }
        }
        // Returned even when invalid, so callers must check isValid before using it.
        return faceSelection;
    }

    static Hashtable getNamedSelects() {return _NamedSelects;}

    /**
     * Parses the rule into fields, in this order: name (NAMEDSELECT only), optional "not", then
     * any/all or header plus match, then the remaining operands; any error shows a dialog and
     * clears _SelectValid.
     */
    private void init(String type, String statement) {
        String errorMsg = null;
        String regexp = null;
        String arg = null;
        String token = null;
        int next = -1; //first index to start processing parsed statements
        
        _Type = type.toUpperCase();
        _SelectStatement = statement;
        if(Debug.ON) {Debug.out("FaceSelection: " + statement);}
        //parse the select statement an assign parsed parts to array
        String[] tokens = parseStatement(statement);
        if(Debug.ON) {
            StringBuffer sb = new StringBuffer("FaceSelection: ");
            for(int di=0; di < tokens.length; di++) {
                sb.append(di + ": " + tokens[di] + " ");
            }
            Debug.out(0, sb.toString());
        }
        //check for parsing errors
        if(tokens[0] == null) {
            //parsing error
            Debug.out(0, "FaceSelection: Invalid: " + statement);
            _SelectValid = false;
            return;
        }
        //Process a NamedSelect
        if(_Type.equals(NAMED_SELECT)) {
            _Name = tokens[0];
            // Shifting the array left means every later index refers to what follows the name.
            removeToken(tokens, 0);
        }
        //Process a "not" statement
        if(tokens[0].equals("not")) {
            _Negative = true;
            removeToken(tokens, 0);
        }
        //preprocess the header or any/all statements
        String[] args = getArg(tokens[0]);
        token = args[0].toLowerCase();
        arg = args[1];
        // For example "any(work family)" sets _Any and collects the named rules work and family;
        // positional operands then start at index 1.
        if(token.equals("any") || token.equals("all"))  {
            //process the multi select statements
            processMulti(token, arg);
            next = 1;
        }
        else {
            //process the header statement
            _SelectHeader = token;
            if(_SelectHeader.equalsIgnoreCase(NOT_TO_ME)) {
                //deprecated syntax change to "not recipient"
                Debug.out(0, "Deprecated statement: use \"not recipient\"");
                Debug.out(0, "-> " + statement);
                _Negative = true;
                _SelectHeader = "recipient";
            }
            //try to parse match string
            next = 2;  //start processing tokens after the match phrase
            if(tokens[1] == null) {
                //a header with no match phrase
                MsgDialog.create("Select: " + statement + "\n" + "Missing match text");
                _SelectValid = false;
                return;
            }
            args = getArg(tokens[1]);
            token = args[0];
            arg = args[1];

            // A regex is written either as "re(pattern)" or as re followed by a separate pattern
            // token.
            if(token.equalsIgnoreCase("re")) {
                //this is a RE match
                if(arg != null) {
                    regexp = arg;
                }
                else {
                    regexp = tokens[2]; //regular expression is the next token
                    next++;
                }
            }
            else {
                //this is NOT a re
                regexp = null;
                // Lowercased here so that match can compare it against a lowercased header value.
                _SelectMatch = token.toLowerCase();
            }
        }

        //process the rest of the tokens
        for(int j = next; j < tokens.length; j++) {
            token = tokens[j];
            if(token == null) {
                //reached the end
                break;
            }
            args = getArg(token);
            token = args[0];
            arg = args[1];
            if(token.equalsIgnoreCase("autodelete")) {
                _SelectAutoDelete = true;
            }
            else if(token.equalsIgnoreCase("sms")) {
                _SelectSMS = true;
            }
            else if(token.equalsIgnoreCase("smscopy")) {
                //if the smscopy argument is not supplied use the default Copy address
                _SelectSMS = true;
                _SelectSMSCopy = true;
                if(arg != null) {
                    _SelectCopy = arg;
                }
                else {
                    _SelectCopy = _Options.get("DefaultCopyAddress", null);
                }
            }
            else if(token.equalsIgnoreCase("exit")) {
                //run an exit module.
                String exit = null;
                if(arg != null) {
                    exit = arg;
                }
                else {
                    exit = _Options.get("DefaultExit", null);
                }
                // With neither an argument nor a DefaultExit option, no exit is created.
                if(exit != null) {
                    //Instantiate the designated exit instance
                    try{
                        // The named class must be a FaceExit with an accessible no-argument
                        // constructor; any failure is logged, leaves no exit, and does not
                        // invalidate the selection.
                        _ExitInstance = (FaceExit)Class.forName(exit).newInstance();
                    }
                    catch (Throwable t) {
                        Debug.out(t);
                        _ExitInstance = null;
                    }
                }
            }
            else if(token.equalsIgnoreCase("copy")) {
                //if no arg use the default copy address from the options
                if(arg != null) {
                    _SelectCopy = arg;
                }
                else {
                    _SelectCopy = _Options.get("DefaultCopyAddress", null);
                }
            }
            else if(token.equalsIgnoreCase("move")) {
                if(arg != null) {
                    _SelectMove = arg;
                }
                else {
                    _SelectMove = _Options.get("DefaultMoveAddress", null);
                }
            }
                else if(token.equalsIgnoreCase("audio")) {
                    if(arg != null) {
                        _SelectAudioURL = arg;
                    }
                    else {
                        // Without parentheses, the token after "audio" is taken as the URL and the
                        // loop skips past it.
                        _SelectAudioURL = tokens[j+1];
                        j++;
                    }
                }
                else if(j == 1) { //image is in second position only if match is blank.
                    _SelectImageURL = tokens[1];
                }
                else if(j == 2) { //audio is in 2nd or 3rd position.
                    if(_SelectImageURL == null) {
                        _SelectImageURL = tokens[2];
                    }
                    else {
                        _SelectAudioURL = tokens[2];
                    }
                }
                else if(j == 3) {
                    _SelectAudioURL = tokens[3];
                }
                else {
                    errorMsg = "Select: " + statement + "\n"
                        + "Invalid operand: \"" + token + "\" ";
                    break;
                }
        } //end for

        //Create regular expression if not already done
        if(regexp != null) {

            try {
                _SelectRegexp = Regexp.compile(regexp);
            }
            catch(MalformedRegexpException e) {
                _SelectRegexp = null;
            }
            // Regexp.compile either throws or returns null on a bad pattern; both cases reach this
            // check.
            if(_SelectRegexp == null) {
                errorMsg = "Select: " + statement + "\n" +
                    "Error in Regular Expression. \""+ regexp + "\" ";
            }
        }
        //if Sending to SMS address but no copy address specified -- default to copy address
        if(_SelectSMSCopy && _SelectCopy == null) {
            _SelectCopy = _Options.get("DefaultCopyAddress",null);
        }
        //display error message and discard this instance of FaceSelection
        if(errorMsg != null) {
            MsgDialog.create(errorMsg);
            _SelectValid = false;
        }
    } //init

    /**
     * Returns {name, arg}; "copy(box)" gives {"copy", "box"} by dropping the final character, and
     * a token without "(" gives {token, null}.
     */
    private String[] getArg(String token) {
        String[] args = new String[2];
        int paren = token.indexOf("(");
        // Requires at least one character before "(", so a token that starts with "(" is kept
        // whole.
        if(paren > 0 ) {
            //get the arg value. it MUST end with a ')'
            args[1] = token.substring(paren+1, token.length() - 1);
            //strip off the paren and argument
            args[0] = token.substring(0, paren);
        }
        else {
            args[0] = token;
            args[1] = null;
        }
        return args;
    }

    /**
     * Marks the rule as any or all and resolves the whitespace-separated names in arg against the
     * named-select table as it stands now.
     */
    private void processMulti(String token, String arg) {
        //Process the "any" and  "all" functions
        if(token.equals("any")) {
            _Any = true;
        }
        else {
            _All = true;
        }
        //get the list of named selects
        Hashtable table = getNamedSelects();
        //parse the arg into a list of names
        StringTokenizer st = new StringTokenizer(arg);//separate by delimiter only
        //create array of FaceSelections
        int n = st.countTokens();
        _Selections = new FaceSelection[n];
        //Add FaceSelections to array from Hashtable
        int i=0;
        while(st.hasMoreTokens()) {
            String name = st.nextToken();
            _Selections[i] = (FaceSelection)table.get(name);
            // An unknown name leaves a null slot and makes this selection invalid.
            if(_Selections[i] == null) {
                String errorMsg = "Select: " + _SelectStatement + "\n Name: " + name + " not found";
                MsgDialog.create(errorMsg);
                setValid(false);
            }
            i++;
        }
    }

    /**
     * Tokenizes a rule into at most ten words or double-quoted strings, each trimmed; on any error
     * it nulls tokens[0] so init treats the rule as invalid.
     */
    private String[] parseStatement(String statement) {
        int MAX = 10;
        int n = 0;
        String[] tokens = new String[MAX];
        StringReader sr = new StringReader(statement);
        StreamTokenizer tokenstream = new StreamTokenizer(sr);
        tokenstream.quoteChar('\"');
        tokenstream.slashSlashComments(false);
        tokenstream.slashStarComments(false);
        //Parse statement and verify it is valid
        try {
            while (true) {
                if(tokenstream.nextToken() == StreamTokenizer.TT_EOF) {
                    break;
                }
                // Tested only after an eleventh token has been read, so exactly ten tokens are
                // accepted.
                if(n >= MAX) {
                    Debug.out(0, "Too many tokens. " + statement);
                    String errorMsg = "Error parsing Statement: " + statement + "\n" +
                        "Too many parameters";
                    MsgDialog.create(errorMsg);
                    //Set the first token to null to force invalidation of this FaceSelection
                    tokens[0] = null;
                    break;
                }

                switch (tokenstream.ttype) {
                    case StreamTokenizer.TT_WORD:
                        tokens[n] = tokenstream.sval.trim();
                        n++;
                        break;
                    case '"':
                        tokens[n] = tokenstream.sval.trim();
                        n++;
                        break;
                    // Any other token type, such as a bare punctuation character, rejects the
                    // whole statement.
                    default:
                        String errorMsg = "Error parsing Statement: " + statement + "\n" +
                            "Found unquoted char: " + (char)tokenstream.ttype;
                        Debug.printStackTrace(errorMsg);
                        MsgDialog.create(errorMsg);
                        //Set the first token to null to force invalidation of this FaceSelection
                        tokens[0] = null;
                        return tokens;
                }
            }
        }
        catch(IOException e) {
            Debug.out(0, "Error parsing Statement: " + statement);
            Debug.out(e);
            String errorMsg = "Error parsing Statement: " + statement + "\n" +
                "IOException " + e.getMessage();
            MsgDialog.create(errorMsg);
            //Set the first token to null to force invalidation of this FaceSelection
            tokens[0] = null;
        }
        return tokens;
    }

    /**
     * Shifts every element left by one, which discards index 0, and clears the last slot.
     */
    private void removeToken(String[] tokens, int num) {
        //TODO check for bounds
        for(int j=0; j < tokens.length-1; j++) {
            tokens[j] = tokens[j+1];
        }
        tokens[tokens.length-1] = null;
    }

    /**
     * Evaluates the rule in one of five modes (any, all, recipient, sender, group or plain
     * header), then applies negation and logs on a match.
     */
    public boolean selectImage(Mailmsg mailmsg) {
        String buffer = null;
        String header = null;
        String matchMsg = null;
        boolean found = false;
        //process any/all list
        if(_Any) {
            for(int i=0; i < _Selections.length; i++){
                if(_Selections[i].selectImage(mailmsg) == true) {
                    found = true;
                    break;
                }
            }
        }
        else if(_All) {
            // With an empty list the result stays true.
            found = true; //assume true if "all" loop doesn't set to false sooner
            for(int i=0; i < _Selections.length; i++){
                if(_Selections[i].selectImage(mailmsg) != true) {
                    found = false;
                    break;
                }
            }
        }
        else if(_SelectHeader.equalsIgnoreCase("recipient")) {
            //check if "recipient"mode to select on message
            boolean recipient = false;
            //more --- need to check for domain and wildcards
            if(matchHeader(mailmsg, "to")) {
                recipient = true;
            }
            else if(matchHeader(mailmsg, "cc")) {
                recipient = true;
            }
            matchMsg = " Recipient ";
            found = recipient;
        }
        //check if this a sender selection
        else if(_SelectHeader.equalsIgnoreCase("sender")) {
            boolean sender = false;
            //more to come. need to check for domain, etc
            if(matchHeader(mailmsg, "from")) {
                sender = true;
            }
            else if(matchHeader(mailmsg, "reply-to")) {
                sender = true;
            }
            else if(matchHeader(mailmsg, "sender")) {
                sender = true;
            }
            found = sender;
            matchMsg = " Sender ";
        }
        //You can't get here unless AnyAll, Recipient or Sender selection fails
        // check for a "group"
        else if(_SelectHeader.equalsIgnoreCase("group")) {
            //check list of group names to see if arg matches something in list
            String group = _SelectMatch;
            if(_FaceGroup.resolve(group, mailmsg)) {
                found = true;
                matchMsg = " Group Member ";
            }
        }
        else { //process in normal fashion for ordinary headers

            // Plain mode reads the named header, and only a non-empty value is passed to match.
            header = _SelectHeader;
            buffer = mailmsg.getHeader(header);
            if(buffer.length() > 0) {
                if(match(buffer) == true) {
                    if(Debug.ON) {
                        Debug.out(0, "FaceSelection: Matched header " + _SelectHeader + ":" + buffer);
                    }
                    found = true;
                    matchMsg = " header " + header + ":" + buffer;
                }
            }
        }

        //check for negative select
        if(_Negative) {
            found = ! found;
            matchMsg = " Not " + matchMsg;
        }

        if(found) {
            String subject = mailmsg.getHeader("subject");
            if(Debug.ON) {
                Debug.out(0, "FaceSelection: Matched " + _SelectStatement + ":" + matchMsg
                    + " subject: " + subject);
            }
            if(Log.LogOn) {
                Log.out("Select"," Matched " + _SelectStatement + ":" + matchMsg
                    + " subject: " + subject);
            }
        }

        return found;
    }

    /**
     * Uses the compiled regex when there is one; otherwise does a case-insensitive substring test,
     * e.g. match "joe" against "Joe Smith" gives "joe smith".indexOf("joe") = 0, which is a match.
     */
    public boolean match(String buffer) {
        if(_SelectRegexp != null) {
            return matchRE(buffer, _SelectRegexp);
        }

        String match = _SelectMatch;
        //an empty match string means a non-empty header is sufficient to match
        if(match.length() == 0 && buffer.length() > 0) {
            return true;
        }

        //normal string match
        int found = buffer.toLowerCase().indexOf(match);
        if(found >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test as match, except that a missing or empty header value is always rejected first.
     */
    public boolean matchHeader(Mailmsg mailmsg, String header) {
        String buffer = mailmsg.getHeader(header);
        if(buffer.length() == 0) {
            return false;
        }

        if(_SelectRegexp != null) {
            return matchRE(buffer, _SelectRegexp);
        }

        String match = _SelectMatch;
        //an empty match string means the existence of the header is sufficient
        if(match.length() == 0) {
            return true;
        }

        //normal string match
        int found = buffer.toLowerCase().indexOf(match);
        if(found >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Searches from index 0, so the pattern may match anywhere in the buffer, not only at the
     * start.
     */
    boolean matchRE(String buffer, Regexp re) {
        Object result = re.searchForward(buffer, 0);
        if(result != null) {
            return true;
        }
        return false;
    }

    public String getImageURL() {
        return _SelectImageURL;
    }

    public String getAudioURL() {
        return _SelectAudioURL;
    }

    public boolean getAutoDelete() {
        return _SelectAutoDelete;
    }

    public boolean getSMS() {
        return _SelectSMS;
    }
    
    public boolean getSMSCopy() {
        return _SelectSMSCopy;
    }
    
    /**
     * Holds either the copy(...) argument or DefaultCopyAddress when copy or smscopy was given
     * without one; otherwise null.
     */
    public String getCopyAddress() {
        return _SelectCopy;
    }

    public String getMoveAddress() {
        return _SelectMove;
    }

    public FaceExit getExit() {
        return _ExitInstance;
    }

    public String getName() {
        return _Name;
    }

    public boolean isValid() {
        return _SelectValid;
    }

    public void setValid(boolean onOff) {
        _SelectValid = onOff;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("FaceSelection:");
        if(_Name != null) {sb.append(" Name: " + _Name + " ");}
        if(_Negative) { sb.append(" Not ");}

        if(_Any) {
            sb.append(" Any() \n");
            for(int i = 0; i < _Selections.length; i++){
                sb.append("  " + _Selections[i] + "\n");
            }
        }
        else if(_All) {
            sb.append(" All() \n");
            for(int i = 0; i < _Selections.length; i++){
                sb.append("  " + _Selections[i] + "\n");
            }
        }
        else {
            sb.append(_SelectHeader);
            sb.append(" ");
            // A header rule shows its match text, or the compiled regex when no match text was
            // set.
            sb.append((_SelectMatch != null ? _SelectMatch : _SelectRegexp.toString()));
        }
        if(_SelectImageURL != null) {sb.append(" Image  " + _SelectImageURL); }
        if(_SelectAudioURL != null) {sb.append(" Audio  " + _SelectAudioURL); }
        if(!isValid()) { sb.append(" Invalid ");}
        if(_SelectSMS) {sb.append(" SMS ");}
        if(_SelectSMSCopy) {sb.append(" SMSCopy  ");}
        if(_SelectCopy != null) {sb.append(" Copy  " + _SelectCopy);}
        if(_SelectMove != null) {sb.append(" Move  " + _SelectMove);}
        if(_SelectAutoDelete) {sb.append(" AutoDelete  ");}
        if(_ExitInstance != null) {sb.append(" Exit  " + _ExitInstance);}
        return sb.toString();
    }
} //end FaceSelection
