/*
 * Builds a modal dialog that asks for a mail header line or a sender user and host, plus two
 * options, and turns the answers into a Mailmsg. create() hands out one shared instance whose
 * owner is the static frame inherited from Prompter. setCheckDefaults rebuilds the dialog's
 * contents each time it is called. The caller then runs showPrompt and getStatus from Prompter,
 * then getMailmsg, getUseCache and getDomainOnly. Checkbox listeners keep the two option flags
 * current while the dialog is open, and getMailmsg reads them again when it runs.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.MultiLineLabel;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class PromptCheck extends Prompter {
    /**
     * Single instance reused by every create() call, so each setCheckDefaults call replaces the
     * widgets built by the previous call.
     */
    private static PromptCheck _PromptCheck;
    
    // form fields
    private TextField _HeaderField;
    private TextField _UserField;
    private TextField _HostField;
    private Checkbox  _CBox1;
    private Checkbox  _CBox2;
    
    // user data fields
    private boolean _UseCache;
    private boolean _DomainOnly;
    
    private String _Headerline;
    private String _User;
    private String _Host;

    /**
     * Private, so instances come only through create().
     */
    private PromptCheck(Frame prompt_frame, String title, boolean modal ) {
	super(prompt_frame, title, modal );
    }
    
    public static Prompter create() {
	Debug.out("PromptCheck.create()");
	// The owner frame is static and shared with Prompter and its other subclasses, and it is
	// created on first use.
	if ( _DialogFrame == null )
	    _DialogFrame = new Frame("Dialog");
	if ( _PromptCheck == null )
	    _PromptCheck = new PromptCheck(_DialogFrame, "Prompt", true);
	// Forces modal mode so that getStatus polls until the dialog is answered.
	_PromptCheck._Modal = true;
	return _PromptCheck;
    }
    
    public void setCheckDefaults (String headerline, boolean usecache, boolean domainonly) {
	
	// A null header becomes the starting text "from: ".
	headerline = (headerline == null) ? "from: " : headerline;
	
	// Clears the earlier layout so that repeated calls on the shared instance do not stack old
	// panels.
	this.removeAll();
	this.setLayout(new BorderLayout(5,5));

	Panel main = new Panel();
	main.setLayout(new BorderLayout(5,5));

	Panel toppanel = new Panel();
	toppanel.setFont(new Font("TimesRoman", Font.BOLD, 16));
	MultiLineLabel topline = new MultiLineLabel("     Verify Icon Selection\n  Enter a Mail Header or the\n  From: Userid@ Host address ");
	toppanel.add(topline);
	
	main.add("North", toppanel);
	
	Panel center = new Panel();
	// Three rows: the header field, the sender fields and the checkboxes.
	center.setLayout(new GridLayout(3,1, 10, 10));
	center.setFont(new Font("Courier", Font.BOLD, 14));
	
	// header field
	Panel p2 = new Panel();
	p2.setLayout(new FlowLayout(FlowLayout.LEFT));
	Label l2 = new Label("Mail Header:");
	_HeaderField = new TextField(40);
	_HeaderField.setText(headerline);
	p2.add(l2);
	p2.add(_HeaderField);
	center.add(p2);

	// sender field
	Panel p3 = new Panel();
	p3.setLayout(new FlowLayout(FlowLayout.LEFT));
	
	Label l3 = new Label("From: Userid@HostDomain ");
	_UserField = new TextField(10);
	Label l4 = new Label(" @ ");
	_HostField = new TextField(20);
	
	p3.add(l3);
	p3.add(_UserField);
	p3.add(l4);
	p3.add(_HostField);
	center.add(p3);

	// checkboxes
	Panel p4 = new Panel();
	p4.setLayout(new FlowLayout(FlowLayout.CENTER));
	
	// The boxes start from the given defaults, and so do the flags they keep.
	_UseCache = usecache;
	_DomainOnly = domainonly;
	_CBox1 = new Checkbox("Use Cache", usecache);
	_CBox2 = new Checkbox("HostDomain only", domainonly);
	p4.add(_CBox1);
	
	// Keeps _UseCache in step with the box while the dialog is open, so getUseCache reflects the
	// latest click.
	_CBox1.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    _UseCache = _CBox1.getState();
		}
	    });
	
	p4.add(_CBox2);
	_CBox2.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    _DomainOnly = _CBox2.getState();
		}
	    });
	center.add(p4);

	_HeaderField.requestFocus();

	main.add("Center", center);
	this.add("Center", main);
	// The first pack sizes the form before the button row is added.
	this.pack();

	// setupButtons supplies OK and Cancel, whose listeners set _Status and hide the dialog.
	Panel okPanel = super.setupButtons();
	this.add("South", okPanel);
	
	this.pack();
	Dimension size = this.getSize();
        // After the second pack, the dialog is widened by 30 pixels and made 5 pixels taller.
        this.setSize(size.width+30, size.height+5);
    }
    
    
    public Mailmsg getMailmsg() {
	
	// Returns null unless OK was pressed, so Cancel or closing the window gives no message.
	if ( _Status != STATUS_OK ) {
	    return null;
	}
	Debug.out("getMailmsg()");
	_Headerline = _HeaderField.getText();
	_User       = _UserField.getText();
	_Host       = _HostField.getText();
	_UseCache   = _CBox1.getState();
	_DomainOnly = _CBox2.getState();

	// create a mailmsg object from the entered fields
	Mailmsg mailmsg = new Mailmsg(0);
		
	// The header text is passed with a null key; putHeader drops it when it holds no header name.
	mailmsg.putHeader(null, _Headerline);
	if ( _Host.length() > 0 )
	    mailmsg.putHeader("FROM", _User+"@"+_Host);
	else if ( _User.length() > 0 )
	    mailmsg.putHeader("FROM", _User );
	
	mailmsg.setSize(0);
	mailmsg.setKey("Generated");
	
	return mailmsg;
    }

    /**
     * Returns the last checkbox state whatever the dialog status.
     */
    public boolean getUseCache() {
	return _UseCache;
    }

    public boolean getDomainOnly() {
	return _DomainOnly;
    }

    public static void main (String[] args) {
	Debug.setDebugOn(true);
	if ( args.length > 0 )
	    Debug.setDebugFile(args[0]);
	PromptCheck p = (PromptCheck) PromptCheck.create ();
	p.setCheckDefaults ("from: someuser@mail.example", false, false );
	p.showPrompt();
	// Because the dialog is modal, getStatus waits for an answer before the result is logged.
	if ( p.getStatus() == STATUS_OK ){
	    Debug.out("result="+p.getMailmsg());
	    Debug.out("Status="+p._Status);
	} else {
	    Debug.out("Cancel?");
	    Debug.out("result="+p.getMailmsg());
	    Debug.out("Status="+p._Status);
	}
	// Note the system exit is needed to complete the operation!?
	System.exit(0);
        
    }
}
