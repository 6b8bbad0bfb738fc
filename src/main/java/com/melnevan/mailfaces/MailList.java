/*
 * Shows one window in either list mode, with one entry per message, or single-message mode, with
 * the text or the headers of one message, and turns button presses into delete flags or new
 * windows. Each constructor sets the mode flags, then calls setup, which builds the centre area
 * and then the button row. The button row depends on the same mode flags and on the delete-support
 * flag that setup reads first. Delete actions only flag the messages and raise the check-mail flag
 * on the shared MailFaces object; "Show" actions open another MailList and, except for Show
 * Checked Mail, dispose of this one.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.MultiLineLabel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Displays a list of messages, one entry per message,
 * or the text or headers of a single message.
 */
public class MailList extends Frame {
    static final int NUMSHOW = 10;        // number of entries to show at a time

    /**
     * Holds the most recent window opened from this one; it is only written, never read here.
     */
    private MailList _MailList = null;
    /**
     * At most one of _ShowText and _ShowHeaders is true; both false means list mode.
     */
    private boolean _ShowText = false;
    private boolean _ShowHeaders = false;
    /**
     * The array this window was built from; Show Text and Show Headers reopen it.
     */
    private Mailmsg[] _Mailmsgs = null;
    /**
     * The message shown in single-message mode, set by buildTextPanel and used by deleteCurrent.
     */
    private Mailmsg _Mailmsg = null;
    /**
     * Filled only in list mode by buildList, in the same order as _Mailmsgs.
     */
    private MailListEntry[] _MailListEntries;
    private ScrollPane _ScrollPanel;
    /**
     * Read in setup before any panel is built, because both the entries and the button row depend
     * on it.
     */
    private boolean _DeleteSupported;




    private MailList() {
	// Constructor not to be called
    }

    /**
     * Create and initialize the Maillist window.
     *
     * @param mailmsgs messages to list
     *
     */
    public MailList(Mailmsg[] mailmsgs) {
	super("List of all Mail");

	setup(mailmsgs);
	setLocation(10, 10);
	this.show();
    }

    /**
     * Create and initialize the Maillist window for a single message.
     *
     * @param mailmsgs messages; only the first one is displayed
     * @param showText true to show the text, false to show the headers
     *
     */
    public MailList(Mailmsg[] mailmsgs, boolean showText) {
	// Both flags must be set before setup runs, because setup and setupBottomButtons branch on
	// them.
	super(showText ? "Display Mail Message" : "Display Mail Headers");
	if(showText)
	    _ShowText = true;
	else
	    _ShowHeaders = true;

	setup(mailmsgs);
	setLocation(10, 10);
	this.show();
    }

    /**
     * Create and initialize the Maillist window for the messages of a face.
     *
     * @param face face whose messages are listed
     *
     */
    public MailList(Face face) {
	super("List of Selected Mail");

	setup(face.getMailmsgs());
	Point p = face.getButton().getLocation();
	// Places the window 30 pixels right of and below the face's button, so it opens near the face
	// that was clicked.
	setLocation(p.x + 30, p.y + 30);
	this.show();
    }




    /**
     *
     * Display the mail list
     *
     */
    private void setup(Mailmsg[] mailmsgs) {
	ScrollPane sp;

	_Mailmsgs = mailmsgs;
	// Setup to listen for the window closing event
	this.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		Debug.out("Window Closing Event");
		dispose();
	    }
	});

	// If mail delete is supported, display a checkbox before each entry
	_DeleteSupported = MailFaces.getRef().getMailboxRef().isDeleteSupported();
	// Sets the font of the whole frame, which the buttons inherit; list entries set their own font
	// and keep it. It is set before the first pack: a font change on a packed TextArea overflows the
	// stack in the X11 TextArea peer.
	setFont(new Font("Dialog", Font.BOLD, 15));

	if (_ShowText || _ShowHeaders) {
	    Panel panel = buildTextPanel(mailmsgs);
	    add("Center", panel);

	}  else {
	    sp = buildList(mailmsgs);
	    add("Center", sp);
	}
	// The first pack sizes the window around the centre area alone; the second pack, after the
	// buttons are added, resizes it to fit both.
	pack();

	Panel bottom = setupBottomButtons();
	add("South", bottom);
	pack();

	validate();
    }


    /**
     *
     *  This builds and displays a list of all messages.
     *  Each message is displayed in this format:
     * 	    From: from-address  Size: size
     *      Subject: subject
     *
     */
    private ScrollPane buildList(Mailmsg[] mailmsgs) {
	Panel main = new Panel();
	main.setBackground(Color.lightGray);

	// Use GridLayout to automatically space all the entries evenly.
	main.setLayout(new GridLayout(0, 1, 10, 10));
	int num = mailmsgs.length;
	_MailListEntries = new MailListEntry[num];
	int maxwidth = 0;
	int winheight;
	// Stays 0 by 0 for an empty list, so the window is built with no rows.
	Dimension entrySize = new Dimension(0, 0);
	for (int i = 0; i < num; i++) {
	    _MailListEntries[i] = new MailListEntry(this, mailmsgs[i], _DeleteSupported);
	    // Every entry reports the same height, so the height of the last entry is used below for
	    // all rows.
	    entrySize = _MailListEntries[i].getPreferredSize();
	    maxwidth = Math.max(maxwidth, entrySize.width);
	    main.add(_MailListEntries[i]);
	}
	// The panel is sized to the widest entry and to the full height of all entries; the scroll
	// pane shows only part of it.
	main.setSize(maxwidth, num * entrySize.height);
	// Only up to NUMSHOW rows are visible, each with its 10-pixel gap. For example, 25 entries of
	// height 44 give min(25, 10) * (44 + 10) = 540 pixels.
	winheight = Math.min(num, NUMSHOW) * (entrySize.height + 10);

	ScrollPane scrollPanel = new ScrollPane();
	// The scroll pane is 8 pixels wider than the widest entry.
	scrollPanel.setSize(maxwidth + 8, winheight);
	scrollPanel.add(main);
	return scrollPanel;
    }




    /**
     *
     * Build and display a panel containing one mail message
     */
    private Panel buildTextPanel(Mailmsg[] mailmsgs) {
	Panel main = new Panel();
	main.setBackground(Color.lightGray);

	// Only element 0 is shown, so a window opened with several messages still displays just the
	// first.
	Mailmsg mailmsg = mailmsgs[0];	// This version accepts only one message
	_Mailmsg = mailmsg;
	StringBuffer sb = new StringBuffer(1024);
	sb.append("From: ");
	sb.append(mailmsg.getHeader("From"));
	sb.append("\n");
	sb.append("Subject: ");
	sb.append(mailmsg.getHeader("Subject"));
	sb.append("\n");
	// Shows -1 when the size was never set on the message.
	sb.append("Size: ");
	sb.append(mailmsg.getSize());
	sb.append("\n\n");

	if (_ShowText) {
	    sb.append(mailmsg.getText());

	} else {
	    sb.append(getMsgHeaders(mailmsg));
	}

	// The area is 10 rows by 80 columns and scrolls for longer text.
	TextArea textArea = new TextArea(sb.toString(), 10, 80);
	main.add(textArea);

	return main;
    }




    /**
     * Return a String containing all the headers.
     *
     */
    private String getMsgHeaders(Mailmsg mailmsg) {
	// Each header is one "KEY: value" line, so joining them with newlines gives one header per
	// line.
	String[] headers = mailmsg.getHeaders();
	StringBuffer sb = new StringBuffer(headers.length * 100);

	for (int i = 0; i < headers.length; i++) {
	    sb.append(headers[i]);
	    sb.append("\n");
	}

	return sb.toString();
    }


    /**
     * Delete the currently displayed mail.
     *
     */
    private void deleteCurrent() {
	// Only flags the message; any removal happens in code that acts on the check-mail flag.
	_Mailmsg.setDeleteFlag(true);
	MailFaces.getRef().setFlagCheckMail(true);
    }


    /**
     * Delete all of the listed messages that are explicitly checked.
     *
     */
    private void deleteChecked() {
	for (int i = 0; i < _MailListEntries.length; i++) {
	    // An entry reports false when there is no checkbox, so without delete support nothing is
	    // marked here.
	    if (_MailListEntries[i].getState())
		_MailListEntries[i].markDeleted();
	}
	MailFaces.getRef().setFlagCheckMail(true);
    }


    /**
     * In response to user, delete all listed messages.
     *
     */
    private void deleteAll() {
	for (int i = 0; i < _MailListEntries.length; i++) {
	    _MailListEntries[i].markDeleted();
	}
	MailFaces.getRef().setFlagCheckMail(true);
    }


    /**
     * In response to the user, select only those messages that are explicitly checked.
     * If none is checked, the first message is selected.
     * Create a new MailList window to display these messages.
     *
     */
    private void selectChecked() {
	Vector show = new Vector(16);
	for (int i = 0; i < _MailListEntries.length; i++) {
	    if (_MailListEntries[i].getState()) {
		MailListEntry entry = _MailListEntries[i];
		Mailmsg msg = entry.getContent();
		show.addElement(msg);
	    }
	}

	// With nothing checked, the first listed message is shown instead; an empty list shows none.
	if (show.size() == 0) {
	    if (_MailListEntries.length == 0)
		return;
	    MailListEntry entry = _MailListEntries[0];
	    Mailmsg msg = entry.getContent();
	    show.addElement(msg);
	}

	Mailmsg[] msgs = new Mailmsg[show.size()];
	show.copyInto(msgs);

	// Opens a text window; since buildTextPanel shows element 0 only, just the first checked
	// message appears. This window stays open.
	_MailList = new MailList(msgs, true);
    }

    private void selectText() {
	// Reopens the same message array in text mode; the button handler then disposes of this
	// headers window.
	_MailList = new MailList(_Mailmsgs, true);
    }


    /**
     * Reopens the same message array in headers mode; the button handler then disposes of this
     * text window.
     */
    private void selectHeaders() {
	_MailList = new MailList(_Mailmsgs, false);
    }



    // Add "Delete Checked", "Delete Listed", "Show Checked", "Delete", "Show Headers", "Show Text", "Cancel" buttons as appropriate
    private Panel setupBottomButtons() {
	Panel panel = new Panel();
	panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));

	// Give option of deleting messages, only if deleting is supported.
	if (_DeleteSupported && !(_ShowText) && !(_ShowHeaders)) {
	    // Create callback to delete all checked messages
	    Button delete = new Button("Delete Checked Mail");
	    panel.add(delete);
	    delete.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    deleteChecked();
		    // Hides and then disposes of the window once the messages are flagged; the same close
		    // sequence follows every action that ends this window.
		    setVisible(false);
		    dispose();
		}
	    });

	    // Create callback to delete all messages
	    Button deleteAll = new Button("Delete Listed Mail");
	    panel.add(deleteAll);

	    deleteAll.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    deleteAll();
		    setVisible(false);
		    dispose();
		}
	    });
	}

	// Create callback to Show Checked messages
	if (!(_ShowText) && !(_ShowHeaders)) {
	    Button select = new Button("Show Checked Mail");
	    panel.add(select);
	    select.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {

		    selectChecked();
		}
	    });
	}

	//// Single Mail option buttons ////

	// Create callback to delete the displayed message, only if deleting is supported.
	if (_DeleteSupported && (_ShowText || _ShowHeaders)) {

	    Button delete = new Button("Delete Mail");
	    panel.add(delete);
	    delete.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    deleteCurrent();
		    setVisible(false);
		    dispose();
		}
	    });
	}

	// Create callback to show the headers of the displayed message
	if (_ShowText) {
	    Button select = new Button("Show Headers");
	    panel.add(select);
	    select.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {

		    selectHeaders();
		    setVisible(false);
		    dispose();
		}
	    });
	}

	// Create callback to show the text of the displayed message
	if (_ShowHeaders) {
	    Button select = new Button("Show Text");
	    panel.add(select);
	    select.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {

		    selectText();
		    setVisible(false);
		    dispose();
		}
	    });
	}

	// Create callback to dismiss the list - no delete.
	Button close = new Button("Cancel");
	panel.add(close);
	close.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		setVisible(false);
		dispose();
	    }
	});

	return panel;
    }

    ///////////////////////////////////////////////////////////////////////////
    //

    static class MailListEntry extends Panel {
	private final MailList mailList;
	private Mailmsg _Mailmsg;
	/**
	 * Computed once in the constructor and returned as both the preferred and the minimum size.
	 */
	private int width, height;
	private Checkbox _Checkbox;


	/**
	 *
	 * Initialize the MailListEntry as two lines of text.
	 * If the user has delete capability, a checkbox is displayed before the text.
	 *
	 */
	MailListEntry(MailList owner, Mailmsg mailmsg, boolean deleteSupported) {


	    mailList = owner;
	    _Mailmsg = mailmsg;
	    Font font = new Font("TimesRoman", Font.PLAIN, 14);
	    setFont(font);
	    FontMetrics fm = this.getFontMetrics(this.getFont());
	    setLayout(new BorderLayout(5, 5));

	    String l0 = "From: " + mailmsg.getHeader("From") + "  Size: " + mailmsg.getSize();
	    String l1 = "     Subject: " + mailmsg.getHeader("Subject");
	    // The width is that of the longer of the two lines in this entry's font.
	    width = Math.max(fm.stringWidth(l0), fm.stringWidth(l1));

	    if (deleteSupported) {
		_Checkbox = new Checkbox(" ");
		// Messages already marked as kill candidates start out checked.
		_Checkbox.setState(mailmsg.getKillCandidate());
		add("West", _Checkbox);
	    }


	    MultiLineLabel ml = new MultiLineLabel(l0 + "\n" + l1,
						   5,
						   6,
						   MultiLineLabel.LEFT);

	    // Two text lines plus 12 pixels. For example, a font height of 17 gives 2 * 17 + 12 = 46.
	    height = 2 * fm.getHeight() + 12;		    // double-spaced
	    // 54 pixels are added to the text width to leave room for the checkbox and the label's
	    // margins.
	    width += 54;
	    add("Center", ml);
	    Debug.out("width=" + width + " height=" + height);
	}




	/**
	 * Mark this message for deletion
	 *
	 */
	void markDeleted() {
	    // Flags the message without touching the checkbox or the display.
	    _Mailmsg.setDeleteFlag(true);
	}



	/**
	 * Return the content of this list - the message it represents.
	 *
	 */
	Mailmsg getContent() {
	    return _Mailmsg;
	}



	public Dimension getPreferredSize() {
	    return new Dimension(width, height);
	}

	public Dimension getMinimumSize() {
	    return new Dimension(width, height);
	}

	// Without delete support there is no checkbox, so nothing is checked.
	public boolean getState() {
	    return _Checkbox != null && _Checkbox.getState();
	}



    }
}
