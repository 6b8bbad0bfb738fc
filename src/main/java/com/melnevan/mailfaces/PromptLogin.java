/*
 * Shows a modal dialog that collects a mail host, user name, password and server type (POP3 or
 * IMAP). create() returns one shared instance whose owner is Prompter's static frame.
 * setLoginDefaults rebuilds the form each time it is called. OK, or Enter in the password field,
 * copies all four values into private strings and sets STATUS_OK. Cancel clears the strings and
 * sets STATUS_CANCEL. The getters return values only while the status is OK. This dialog builds
 * its own button row instead of using Prompter.setupButtons.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PromptLogin extends Prompter {
    /**
     * Single instance reused by every create() call, so each setLoginDefaults call replaces the
     * previous form.
     */
    private static PromptLogin _PromptLogin;
    
    // form fields
    private Choice    _TypeChoice;
    private TextField _HostField;
    private TextField _UserField;
    private TextField _PassField;
    
    // user data fields
    private String _Type;
    private String _Host;
    private String _User;
    private String _Pass;

    /**
     * Private, so instances come only through create().
     */
    private PromptLogin(Frame prompt_frame, String title, boolean modal ) {
	super(prompt_frame, title, modal );
    }
    
    public static Prompter create() {
	Debug.out("PromptLogin.create()");
	if ( _DialogFrame == null )
	    _DialogFrame = new Frame("Dialog");
	if ( _PromptLogin == null )
	    _PromptLogin = new PromptLogin(_DialogFrame, "Prompt", true);
	// Forces modal mode so that getStatus waits for an answer.
	_PromptLogin._Modal = true;
	return _PromptLogin;
    }
    
    public void setLoginDefaults (String type, String host, String user, String password) {
	
	// Null arguments become "POP3" or empty strings, which the focus choice at the end relies on
	// when it calls length().
	type = (type == null) ? "POP3" : type;
	host = (host == null) ? "" : host;
	user = (user == null) ? "" : user;
	password = (password == null) ? "" : password;
	
	// Clears the previous form from the shared instance before building the new one.
	this.removeAll();
	this.setLayout(new BorderLayout(5,5));

	// handle main portion of dialog
	Panel main = new Panel();
	main.setLayout(new BorderLayout(5,5));

	// top
	Panel toppanel = new Panel();
	toppanel.setFont(new Font("TimesRoman", Font.BOLD, 16));
	Label topline = new Label("Enter Login Information for the Mail Server");
	toppanel.add(topline);
	
	main.add("North", toppanel);
	
	// center
	Panel center = new Panel();
	// Three rows: host, user with server type, and password.
	center.setLayout(new GridLayout(3,1, 10, 10));
	center.setFont(new Font("Courier", Font.BOLD, 14));
	
	// host
	Panel p2 = new Panel();
	p2.setLayout(new FlowLayout(FlowLayout.LEFT));
	Label l2 = new Label("Mail Host:");
	_HostField = new TextField(33);
	_HostField.setText(host);
	p2.add(l2);
	p2.add(_HostField);
	center.add(p2);

	// user and type selection
	Panel p3 = new Panel();
	Panel p3a = new Panel();
	Panel p3b = new Panel();
	p3.setLayout (new FlowLayout(FlowLayout.LEFT));
	p3a.setLayout(new FlowLayout(FlowLayout.LEFT));
	p3b.setLayout(new FlowLayout(FlowLayout.LEFT));
	
	Label l3 = new Label("Mail User:");
	_UserField = new TextField(10);
	_UserField.setText(user);
	
	_TypeChoice = new Choice();
	_TypeChoice.addItem("POP3");
	_TypeChoice.addItem("IMAP");
	// A type that matches neither item leaves the first item, POP3, selected.
	_TypeChoice.select(type);
	
	p3a.add(l3);
	p3a.add(_UserField);
	p3b.add(new Label("Server Type:"));
	p3b.add(_TypeChoice);
	
	p3.add(p3a);
	p3.add(p3b);
	center.add(p3);

	// password
	Panel p4 = new Panel();
	p4.setLayout(new FlowLayout(FlowLayout.LEFT));
	Label l4 = new Label(" Password:");
	_PassField = new TextField(10);
	_PassField.setText(password);
	// Shows '*' for each typed character, while getText still returns the real password.
	_PassField.setEchoChar('*');
	
	p4.add(l4);
	p4.add(_PassField);
	center.add(p4);

	// pressing enter in password field similar to pressing OK
	_PassField.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    _Type = _TypeChoice.getSelectedItem();
		    _Host = _HostField.getText();
		    _User = _UserField.getText();
		    _Pass = _PassField.getText();
		    _Status = STATUS_OK;
		    // Hiding the dialog ends the blocking setVisible(true) in showPrompt.
		    PromptLogin.super.setVisible(false);
		}
	    });
	
	main.add("Center", center);
	this.add("Center", main);
	this.pack();
	
	// OK and Cancel buttons
        Panel panel = new Panel();
        panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
        // Sets the dialog font, which components without their own font inherit.
        this.setFont(new Font("Dialog", Font.BOLD, 15));
	
	Button okButton = new Button("  OK  ");
	panel.add(okButton);
	okButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    _Type = _TypeChoice.getSelectedItem();
		    _Host = _HostField.getText();
		    _User = _UserField.getText();
		    _Pass = _PassField.getText();
		    _Status = STATUS_OK;
		    PromptLogin.super.setVisible(false);
		}
	    });
	
	Button cancelButton = new Button("Cancel");
	panel.add(cancelButton);
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Cancel clears all four values, so nothing entered survives a cancelled prompt.
		    _Type = null;
		    _Host = null;
		    _User = null;
		    _Pass = null;
		    _Status = STATUS_CANCEL;
		    PromptLogin.super.setVisible(false);
		}
	    });
	
	// The button row is added after the first pack, then the dialog is packed again, validated and
	// enlarged by 30 by 5 pixels.
	this.add("South", panel);
        this.pack();
	
	this.validate();
	Dimension size = this.getSize();
	this.setSize(size.width+30, size.height+5);

	// Focus goes to the first empty field, for example host "mail.example" and user "someuser" put
	// focus on the password.
	if ( host.length() == 0 )
	    _HostField.requestFocus();
	else if ( user.length() == 0 )
	    _UserField.requestFocus();
	else
	    _PassField.requestFocus();
    }
    
    /**
     * Each getter returns null unless the status is STATUS_OK, even if a value was stored earlier.
     */
    public String getServerType() {
	if ( _Status == STATUS_OK )
	    return _Type;
	else
	    return null;
    }
    public String getHost() {
	if ( _Status == STATUS_OK )
	    return _Host;
	else
	    return null;
    }
    public String getUser() {
	if ( _Status == STATUS_OK )
	    return _User;
	else
	    return null;
    }
    public String getPass() {
	if ( _Status == STATUS_OK )
	    return _Pass;
	else
	    return null;
    }

    public static void main (String[] args) {
	Debug.setDebugOn(true);
	if ( args.length > 0 )
	    Debug.setDebugFile(args[0]);
	PromptLogin p = (PromptLogin) PromptLogin.create();
	p.setLoginDefaults("POP3", "mail.example", "someuser", "");
	p.showPrompt();
	if ( p.getStatus() == STATUS_OK )
	    Debug.out("result="+p.getServerType()+" "+p.getHost()+" "+p.getUser()+" "+(p.getPass() != null ? "****" : null));
        Debug.out("Status="+p._Status);
	// Note the system exit is needed to complete the operation!?
	System.exit(0);
        
    }
}
