/*
 * Provides a modal AWT dialog base class with a status that starts at NOTSET, becomes PENDING in
 * showPrompt, and becomes OK or CANCEL through the buttons or the window close. A caller creates a
 * prompter, fills it with setMsgPrompt, setTextInputPrompt or a subclass setter, calls showPrompt,
 * and then reads getStatus and the getters. setupButtons builds the OK and Cancel row that
 * subclasses also use, and OK copies the text field into _TextInput only in text-input mode. All
 * instances share one static owner frame.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.MultiLineLabel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Prompter extends Dialog {

    /**
     * Status values stored in _Status.
     */
    static final int STATUS_NOTSET  = 0;
    static final int STATUS_PENDING = 1;
    static final int STATUS_OK      = 2;
    static final int STATUS_CANCEL  = 3;

    /**
     * Owner frame shared by every Prompter and subclass instance.
     */
    protected static Frame _DialogFrame = null;
    protected static Prompter _Prompter = null;

    /**
     * Written by button and window listeners and read by getStatus and the getters.
     */
    public volatile int _Status = STATUS_NOTSET;

    // form fields
    private boolean _FlagTextInput = false;
    private String _TextInput;
    private TextField _TextField;
    
    boolean _Modal;
    
    Prompter (Frame prompt_frame, String title, boolean modal ) {
	super(prompt_frame, title, modal);
	// Closing the window counts as a cancel and also disposes of the dialog.
	addWindowListener(new WindowAdapter()  {
		public void windowClosing(WindowEvent e) {
		    Debug.out("Window Closing Event");
		    Prompter.this._Status = STATUS_CANCEL;
		    Prompter.super.setVisible(false);
		    Prompter.super.dispose();
		}
	    });
    }
    

    /**
     * Makes the caller's frame the shared owner and builds a new Prompter on each call.
     */
    public static Prompter create(Frame prompt_frame, boolean modal) {
	Debug.out("Prompter.create(frame)");
	if ( _DialogFrame != null && _DialogFrame != prompt_frame )
	    _Prompter = null;
	_DialogFrame = prompt_frame;
	_Prompter = new Prompter(_DialogFrame, "Prompt", modal);
	_Prompter._Modal = modal;
	return _Prompter;
    }

    /**
     * Unlike the subclass create methods, this builds a new Prompter on every call and reuses only
     * the frame.
     */
    public static Prompter create() {
	Debug.out("Prompter.create()");
	if ( _DialogFrame == null )
	    _DialogFrame = new Frame("Dialog");
	_Prompter = new Prompter(_DialogFrame, "Prompt", true);
	_Prompter._Modal = true;
	return _Prompter;
    }
    
    public void setMsgPrompt(String msg) {
	Debug.out ("Prompter.setMsgPrompt("+msg+")");
	
	this.removeAll();
	this.setLayout(new BorderLayout(5,5));

	// handle main portion of dialog
	Panel main = new Panel();
	main.setLayout(new BorderLayout(5,5));

	// Dialog-level font, which the message label inherits unless it sets its own.
	this.setFont(new Font("TimesRoman", Font.BOLD, 15));
        MultiLineLabel msgline = new MultiLineLabel(msg, 5, 5);

	main.add("Center", msgline);
	this.add("Center", main);
	this.pack();

	// handle OK and Cancel buttons at the bottom.	
	Panel panel = setupButtons();
	this.add("South", panel);
        this.pack();
	Dimension size = this.getSize();
        this.setSize(size.width+20, size.height+5);


    }
    
    public void setTextInputPrompt(String lbl, String deflt, String title) {
	Debug.out ("Prompter.setTextInputPrompt("+lbl+","+deflt+","+title+")");
	_FlagTextInput = true;
	// The default is stored at once, but getTextInput only returns it after OK.
	_TextInput = deflt;
	
	this.removeAll();
	this.setLayout(new BorderLayout(5,5));

	// handle main portion of dialog
	Panel main = new Panel();
	main.setLayout(new BorderLayout(5,5));

	this.setFont(new Font("TimesRoman", Font.BOLD, 15));
	Panel toppanel = new Panel();
        MultiLineLabel topline = new MultiLineLabel(title, 5, 5);
	toppanel.add(topline);
	main.add("North", toppanel);

	this.setFont(new Font("Dialog", Font.BOLD, 15));

	Label promptLabel = new Label (lbl);

	main.add("West", promptLabel);

	// The field is at least 15 columns wide, so the 7-character "default" gives 15 and a
	// 20-character default gives 20. deflt must not be null.
	int fieldLen = deflt.length();
	fieldLen = (fieldLen < 15) ? 15 : fieldLen;

	_TextField = new TextField(fieldLen);
	_TextField.setText(deflt);
	_TextField.requestFocus();
	main.add("Center", _TextField);
	this.add("Center", main);
	this.pack();

	// handle OK and Cancel buttons at the bottom.	
	Panel panel = setupButtons();
	this.add("South", panel);
        this.pack();
	this.validate();
	Debug.out(this.getSize().toString());
	Dimension size = this.getSize();
        this.setSize(size.width+50, size.height+5);

    }

    /**
     * The row goes in the South region, and callers pack again afterwards so that the size
     * includes it.
     */
    protected Panel setupButtons() {

	Button OK = new Button ("  OK  ");
	Button Cancel = new Button ("Cancel");

	Panel panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
        // Only the button row takes this font, so the message keeps the dialog's own.
        panel.setFont(new Font("Dialog", Font.BOLD, 15));
        panel.add(OK);
        panel.add(Cancel);

	OK.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Debug.out("OK Pressed");
		    if ( _FlagTextInput )
			_TextInput = _TextField.getText();
		    _Status = STATUS_OK;
		    // Hiding the dialog returns control from the modal setVisible(true) in showPrompt;
		    // disposing it releases its native window, which a later show makes again.
		    Prompter.this.setVisible(false);
		    Prompter.this.dispose();
		}
	    });

	Cancel.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Debug.out("Cancel Pressed");
		    _Status = STATUS_CANCEL;
		    Prompter.this.setVisible(false);
		    Prompter.this.dispose();
		}
	    });

	return panel;
    }

    /**
     * Gives null after Cancel or a window close, and the entered or default text after OK.
     */
    public String getTextInput() {
	if ( _Status == STATUS_OK )
	    return _TextInput;
	else
	    return null;
    }

    void showPrompt() {
	Debug.out("Prompter.showPrompt() ");
	// PENDING is set before the dialog is shown because a modal setVisible(true) blocks, and the
	// listeners replace the status before control comes back.
	_Status = STATUS_PENDING;
	super.setVisible(true);
    }

    public void setVisible( boolean show ) {
	super.setVisible(show);
    }

    public int getStatus() {
	Debug.out("Prompter.getStatus()");
	// Non-modal prompts report the current status at once, which may still be PENDING.
	if ( !_Modal )
	    return _Status;
	
	// modal prompts poll until the dialog has been answered
	if ( _Status == STATUS_PENDING ) {
	    Debug.out("Prompter.getStatus() will poll for status");
	    // Checks once a second, and an interrupt is logged and the loop keeps waiting.
	    while ( _Status == STATUS_PENDING ) {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    Debug.out ("Interrupted");
		}
	    }
	} else {
	    Debug.out("getStatus() _Status = "+_Status);
	}
	Debug.out("Prompter.getStatus() - returned"+_Status);
	return _Status;
    }

    public static void main (String[] args) {
	Debug.setDebugOn(true);
	if ( args.length > 0 )
	    Debug.setDebugFile(args[0]);
	Prompter p = Prompter.create ();
	p.setMsgPrompt("This is the first line\nThis is the 2nd line\nand this is the last line");
	p.showPrompt();
	// With a modal dialog, showPrompt blocks, so this line runs only after OK, Cancel or a window
	// close.
	Debug.out ("This line should not show until promt satisfied.");
	int status = p.getStatus();
	Debug.out ("Status="+status);

	// A second create builds a fresh dialog on the same shared frame.
	p = Prompter.create ();
	p.setTextInputPrompt("Enter text value", "default", "Prompt for testing");
	p.showPrompt();
	if ( p.getStatus() == STATUS_OK ) {
	    Debug.out(p.getTextInput());
	}
        
    }
}
