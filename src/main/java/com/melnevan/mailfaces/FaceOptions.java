/*
 * Locates the MailFaces options file, parses it into a table of keyword statements, and serves
 * typed lookups from that table. The constructor settles on an existing file name from the
 * argument, the "OptionsFile" property or a user prompt. It then records that name back in
 * FaceProperties. parseOptions(null) builds a fresh table from that file, follows INCLUDE
 * statements into the same table, and fires ID_OPTIONS_CHANGED so listeners reload. get, getList
 * and put all use that table, so they need that call first. verifyOptions checks the parsed table
 * and fills in two built-in image URLs when they are missing.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////
// Maintain Configurable option parameters for mailfaces
//
public class FaceOptions {
 
  private static FaceOptions  _TheOptions;
  /**
   * Maps each upper-cased keyword to a String for one statement, or to a Vector of Strings in file
   * order once the keyword appears more than once.
   */
  private Hashtable           _Options;
  private Hashtable           _OptionsList;
  private final String        DefaultImageURL = "http://mailfaces.example/images/q_mark.gif";
  private final String        NoMailURL       = "http://mailfaces.example/images/nomail.gif";
  private String              _OptionsFile;
  private Prompter            _Prompter;  

  // Get an reference to the FaceOptions object
  public static FaceOptions getRef()
  {
    return MailFaces.getRef().getFaceOptionsRef();
  }

  /**
   * Throws FaceOptionsException when the user cancels the prompt or enters an empty name;
   * otherwise it loops until the named file exists.
   */
  FaceOptions(String optionsfile) throws FaceOptionsException
  {
    File file = null;
    boolean verified = false;
    String dflt = "faces.opt";
    String distrib = "distribute.opt";
    String title = "Enter MailFaces Options FileName";

    if(_TheOptions != null)
      Debug.out("Creating a new FaceOptions object");

    Debug.out("FaceOptions("+optionsfile+")");

    if(optionsfile == null) {
      _OptionsFile = FaceProperties.getRef().getProperty("OptionsFile");
      Debug.out("OptionsFile="+optionsfile);
    } else {
      _OptionsFile = optionsfile;
    }

    // Each pass either accepts an existing file or clears the name. A rejected name becomes the
    // new default and the dialog title changes, so the next pass prompts again.
    while((_OptionsFile == null) || (_OptionsFile.length() == 0) || (! verified) ) {

      if((_OptionsFile == null) || (_OptionsFile.length() == 0) ) {
	File facesOpt   = new File(dflt);
	File distribOpt = new File(distrib);
	// When faces.opt is absent, distribute.opt is renamed to it, so the default offered in the
	// prompt can name a real file.
	if((! facesOpt.exists()) && (distribOpt.exists())) {
	  distribOpt.renameTo(facesOpt);
	}
	_OptionsFile = prompt("Enter name of Options File:",dflt,title);
	if((_OptionsFile == null) || (_OptionsFile.length() == 0) )
	  throw new FaceOptionsException("Option file not specified");
      }
      try {
	file         = new File(_OptionsFile);
	Debug.out("file="+file);
      } catch(Exception e) {
	Debug.out("Bad Filename",e);
      } 
      if((file != null) && file.exists()) {
	verified = true;
      } else {
	dflt = _OptionsFile;
	title = "Options Filename invalid or not found\nPlease Reenter";
	_OptionsFile = null;
      }
    }
    
    // Stores the accepted name in the in-memory properties; FaceProperties.save is what writes
    // them to disk.
    FaceProperties.getRef().put("OptionsFile",_OptionsFile);

  }


  //////////////////////////////////////////////////////////////////////////
  // Read the Options file. 
  // We use the StreamTokenizer mechanism to parse the file
  //
  public void parseOptions(String filename) throws FaceOptionsException
  { 
    // For these keys, quoted arguments keep their double quotes in the stored value.
    String reparseKeys[] = { "SELECT","SELECTAFTER","KILLSELECT","NAMEDSELECT"};
    String parseFile = null;
    FileReader          filereader;

    boolean reparse=false;
    if(Debug.ON) Debug.out("parseOptions("+filename+")"); 
    parseFile=filename;
    // A null name means a full reload: the table is replaced and the main options file is read. An
    // INCLUDE call passes its own name and adds to the current table.
    if (parseFile == null) {
      parseFile = _OptionsFile;
      _Options  = new Hashtable(40);
    } 
    // Open the options file
    filereader = null;
    try {
      filereader = new FileReader(parseFile);
    } catch (FileNotFoundException e) {
      Debug.out("File not found. '"+parseFile+"'");
      throw new FaceOptionsException("File not found");
    }

    // Create a StreamTokenizer
    StreamTokenizer tokenstream = new StreamTokenizer(filereader);

    // Set up for C++ and C style comments.
    tokenstream.slashSlashComments(true);
    tokenstream.slashStarComments(true);

    // Set for EndOfLine tokens
    tokenstream.eolIsSignificant(true);
    // Digits lose numeric parsing and become word characters, so 8080 arrives as the word "8080"
    // and not as a double.
    tokenstream.ordinaryChars('0','9');
    tokenstream.wordChars('0','9');

    // Look for words and reserved characters
    // Handle Quoted strings

    // Now read all of the tokens
    String key=null;
    String value="";

    try {
      // Tokens build one statement per line: the first word, upper-cased, is the key, and later
      // tokens are appended to the value. A statement is stored when its end-of-line token is
      // read, or at the end of the file for a last line without one.
      while ( tokenstream.nextToken() != StreamTokenizer.TT_EOF || key != null) {
	switch (tokenstream.ttype) {
	case StreamTokenizer.TT_EOF :
	case StreamTokenizer.TT_EOL :
	  value=value.trim();
	  if(key != null) {
	    Debug.out("Statement: "+key+" : "+value);

	    // An INCLUDE value is a file name parsed recursively into the same table. Any failure
	    // there, including a missing file, becomes a FaceOptionsException that names the file.
	    if(key.equals("INCLUDE")) {
	      try {
		Debug.out("Read Include file: "+value);
		parseOptions(value);
	      } catch(Exception e) {
		Debug.out("Failed parsing Include file "+value);
		throw new FaceOptionsException("Could not parse Include File\n'"+
					       value+"'");
	      }
	    } else {
	      // Repeated keys accumulate: the first value is stored as a String, the second turns the
	      // entry into a Vector holding both, and later ones are appended. Example: lines
	      // "MailServer a" and "MailServer b" give the Vector [a, b].
	      Object old =  _Options.get(key);
	      if(old == null) {
		_Options.put(key,value.trim());
	      } else {
		if(old instanceof Vector) 
		  ((Vector)old).addElement(value);
		else {
		  Vector v = new Vector(5);
		  v.addElement(old);
		  v.addElement(value);
		  _Options.put(key,v);
		}
	      }
	    }
	    key   = null;
	    value = "";
	    reparse = false;
	  }
	  break;
	case StreamTokenizer.TT_WORD:
	  if ( key == null ) {
	    // Keys are upper-cased, so option names in the file are case-insensitive.
	    key = tokenstream.sval.trim().toUpperCase();
	    for(int i=0; i < reparseKeys.length ; i++ ) {
	      if(key.equals(reparseKeys[i])) {
		reparse = true;
		break;
	      }
	    }
	  } else {
	    value+=(" "+tokenstream.sval);
	  }
	  break;
	// Example: SELECT from "Ann" stores the value from "Ann" with its quotes, while a non-SELECT
	// key would store from Ann.
	case '"':
	  if(reparse) {
	    value+=" \""+tokenstream.sval+"\"";
	  } else {
	    value+=(" "+tokenstream.sval);
	  }
	  break;
	// Any other single character, such as '=' or ',', is appended with no leading space.
	default : 
	  value+=(String.valueOf((char)tokenstream.ttype));
	  break;
	}// end switch

      } // end while 
      filereader.close();
    } catch (IOException e) {
      Debug.out("Error while reading Options File. "+parseFile);
      throw new FaceOptionsException("Error reading Options File");
    } finally {
      // Also released when a read or an INCLUDE file fails.
      try { filereader.close(); } catch (IOException e) { }
    }

    // Only the top-level reload fires ID_OPTIONS_CHANGED, so listeners reload once, after all
    // INCLUDE files are read.
    if(filename == null) {
      // Options refresh event
      MailFaces.getRef().fireFaceEvent(FaceEvent.ID_OPTIONS_CHANGED);
    }

  }

  public boolean verifyOptions()
  {
    String pgm   = MailFaces.version();
    String opt   = get("Version","Unknown");
    boolean errs = false;

    String msg;

    // Only the first two characters of the two versions are compared, ignoring case.
    if(!pgm.regionMatches(true,0,opt,0,2)) {
      msg = "Your Option file version is Version: "+opt+"\n";
      msg+= "MailFaces version is Version: "+pgm+"' \n \n";
      errs = true;
    } else {
      msg = "Your Option file has errors: \n \n";
    }

    // A missing image URL is filled in with the built-in default but still counts as an error. The
    // dialog is therefore still shown, while later lookups get a usable URL.
    if(get("NoMailURL",null)==null) {
      msg+="Add NoMailURL \n";
      put("NoMailURL",NoMailURL);
      errs = true;
    }

    if(get("DefaultImageURL",null)==null) {
      msg+="Add DefaultImageURL \n";
      put("DefaultImageURL",DefaultImageURL);
      errs = true;
    }

    // At least one MailServer and one PIconDB entry are required; the entries found are only
    // logged.
    String serverlist[]=getList("MailServer");
    if(serverlist != null && serverlist.length > 0) {
      for(int i=0;i<serverlist.length;i++) {
	Debug.out(serverlist[i]);
      }
    } else {
      msg+="No Mail Server specified! \n";
      errs = true;
    }

    String picondblist[]=getList("PIconDB");
    if(picondblist != null && picondblist.length > 0) {
      for(int i=0;i<picondblist.length;i++) {
	Debug.out(picondblist[i]);
      }
    } else {
      msg+="No PIconDB specified! \n";
      errs = true;
    }

    // Any problem shows the collected message in a dialog and makes the method return false.
    if(errs) {
      Debug.out(msg);
      MsgDialog.create(msg);
      return false;
    }

    return true;
  }

  // Get an option

  public String get(String option) 
  {
    return get(option,"");
  }

  /**
   * Keys are matched upper-cased, and for a repeated key the last value wins. A stored value of
   * *PROMPT*, in any case, asks the user instead, offers dflt as the default and falls back to
   * dflt on cancel.
   */
  public String get(String option,String dflt) 
  {
    String value=null;
    Object obj= _Options.get(option.toUpperCase());

    if(obj == null) {
      value=dflt;
    } else {
      if (obj instanceof String)
	value=(String)obj;
      else {
	Vector v = (Vector)obj;
	Debug.out("Requested Single value for key="+option);
	Debug.out("but there are multiple values. Using last value!");
	value=(String)v.lastElement();
      }
    } 
    if(value != null && value.toUpperCase().equals("*PROMPT*")) 
    {  
      value=prompt("Enter "+option+":",dflt);
      if(value == null) value = dflt;
    }
    return value;
  }

  // Get an boolean
  public boolean getBoolean(String option,boolean dflt)
  {
    String value=get(option,null);
    if(value == null) return dflt;
    // Only "true", in any case, gives true; any other stored text gives false. dflt applies only
    // when the option is absent.
    return value.toUpperCase().equals("TRUE");
  }

  // Get an integer
  public int getInt(String option,int dflt)
  {
    String value=get(option,null);
    if(value == null) return dflt;
    try {
      // A value that is not a decimal integer is logged and replaced by dflt; for example, "abc"
      // with dflt 5 gives 5.
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      Debug.out("Error Option: "+option+"="+value+" "+nfe);
      return dflt;
    }
  }

  // Put single value into option
  public void put(String option,String value)
  {
    Debug.out("FaceOptions.put: "+option+" Value:"+value);
    // A null value removes the option; a non-null value replaces any list with a single String.
    if(value != null) {
      _Options.put(option.toUpperCase(),value);
    } else {
      _Options.remove(option.toUpperCase());
    }
  }

  // Get all entries for an option
  public String[] getList(String option) 
  {
    // Never returns null: an absent key gives an empty array, a single value gives a one-element
    // array, and a repeated key gives every value in file order.
    String value[]=null;
    Object obj= _Options.get(option.toUpperCase());

    if(obj == null) {
      return new String[0];
    } else {
      if (!(obj instanceof String) ) {
	Vector v = (Vector)obj;
	int n   = v.size();
	value = new String[n];
	for(int i=0; i < n; i++) {
	  value[i]=(String)v.elementAt(i);
	}
	return value;
      }
    } 

    // Else return single element
    value = new String[1];
    value[0]=(String)obj;
    return value;
  }

  ///////////////////////////////////////////////
  // Prompt for a value
  //
  private String prompt(String prompt,String deflt) 
  {
    return prompt(prompt,deflt,"MailFaces Options");
  }
  //
  private String prompt(String prompt,String deflt,String title) 
  {
    Prompter p= Prompter.create();
    p.setTextInputPrompt(prompt,deflt,title);
    p.showPrompt();
    int status = p.getStatus();
    if(status == Prompter.STATUS_OK)
      return p.getTextInput();
    else 
      return null;
  }

  /**
   * The name the constructor accepted, which is also the file a full reload reads.
   */
  public String getFileName() { return _OptionsFile;}

}
