/*
 * Main AWT window: the FaceBoard sits in the center and a status label sits below it. Its size
 * comes from the board's minimum size plus the status height and the frame insets. setup runs from
 * the constructor and again on every options-changed event. Each run builds a fresh menu bar whose
 * items mostly set flags on the MailFaces singleton (check, quit, reset, audio, delay) or fire
 * cache events. Window moves are written to FaceProperties so the frame reopens at the same place.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class FaceFrame extends Frame {
	private FaceScrollablePanel	_ScrollPanel;
	private Panel			_FacePanel;
	private FaceStatusLabel		_Status;
	private MenuBar			_MBar;
	private MailFaces		_MailFaces;
	private FaceOptions		_Options;
	private FaceProperties		_Properties;
	private FaceSMS			_FaceSMS;

	private FaceBoard		_FaceBoard;

	private boolean			_NoMailIcon;
	
	private int			_Width;
	/**
	 * _WidthOld and _HeightOld are recorded only at the end of setup. paint compares the current
	 * width against _WidthOld to detect a resize.
	 */
	private int			_WidthOld;
	private int			_HeightOld;
	private int			_Height;
	/**
	 * Last position accepted by handleMove. A move is saved only when the frame leaves this point.
	 */
	private Point			_Location;

	private CheckboxMenuItem	_Audio;
	private CheckboxMenuItem	_Statusbox;
	private CheckboxMenuItem	_Debugbox;
	private CheckboxMenuItem	_SMSbox;
	/**
	 * Created only when more than one server exists. Otherwise it is not reassigned.
	 */
	private MenuItem []		_ServerMenuItems;
	private MenuItem		_DelayLongOn;
	private MenuItem		_DelayLongOff;
	/**
	 * At most one mail list window is kept. ListMail disposes the previous one before opening
	 * another.
	 */
	private MailList		_MailList=null;


	//-------------------------------------------------------------------------
	// Constructor
	FaceFrame(FaceBoard faceboard)
	{
		super("MailFaces");

		_FaceBoard = faceboard;
		_Options = FaceOptions.getRef();
		_Properties = FaceProperties.getRef();
		_MailFaces = MailFaces.getRef();
		_Status = new FaceStatusLabel();
		_FaceSMS = _MailFaces.getFaceSMSRef();

		// Setup Window Listener to handle window closing
		this.addWindowListener( new WindowAdapter(){
			// Requests quit through the same two flags as the Exit menu item, then disposes the
			// frame.
			public void windowClosing(WindowEvent e) {
				Debug.out("Window Closing Event");
				MailFaces.getRef().setFlagQuitMail(true);
				MailFaces.getRef().setFlagCheckMail(true);
				dispose();
			}
		});

		// watch for size &/or position changes
		this.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				Debug.out("Component moved Event:" + e);
				handleMove();
			}
			public void componentResized(ComponentEvent e) {
				Debug.out("Component resized Event:" + e);
				handleResize();
			} });

		// Setup to watch for "options change" events
		refreshOptions();
		// Every options-changed event re-runs setup, rebuilding the menus and re-adding the board
		// and status label.
		_MailFaces.addFaceEventListener(new FaceEventListener() {
			public void actionPerformed(FaceEvent e) {
				if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED)
					refreshOptions();
			} });
	}


	//-------------------------------------------------------------------------
	// Initialize all objects based on _Options.  If parameters
	// change at run time, this will be executed to update our settings.

	public void refreshOptions()
	{
		Debug.out("FaceFrame:refreshOptions()");
		setup();
	}


	//-------------------------------------------------------------------------
	// Sets up the GUI
	private void setup()
	{
		setLayout(new BorderLayout(0,0));
		// Only a first estimate. The size is replaced below by getMinimumSize.
		setSize(250,60); // good place to estimate size
		
		_MBar = new MenuBar();
		InitializeMenus(_MBar);
		setMenuBar(_MBar);

		// Add the Faceboard object at the center of the layout
		add("Center", _FaceBoard);

		// Calculate the desired status bar state
		boolean status = _Options.getBoolean("StatusMsg", true);
		// ...but initialize with the flag on so we have room
		FaceStatusLabel.setStatusFlag(true);
		// The label is added while the status flag is true so the layout reserves room for it. The
		// flag is then set to the configured StatusMsg value, which defaults to true.
		_Status.setVisible(true);
		add("South", _Status);
		// Now, turn it off (if desired)
		FaceStatusLabel.setStatusFlag(status);

		// Load our window location
		int x = Integer.parseInt(_Properties.getProperty("FaceFrameX", "10"));
		// The saved position defaults to (10,10). A non-numeric stored value makes parseInt throw
		// NumberFormatException out of setup.
		int y = Integer.parseInt(_Properties.getProperty("FaceFrameY", "10"));
		
		setLocation(x, y);
		// Recording the location here means the componentMoved caused by setLocation finds no
		// change, so properties are not rewritten.
		_Location = getLocation();

		Dimension d = getMinimumSize();
		setSize(d);
		// Frame insets are typically zero until pack creates the native peer. The minimum size,
		// which includes the insets, is therefore computed again after pack.
		pack();
		d = getMinimumSize();
		setSize(d);
		show();
		_HeightOld = d.height;
		_WidthOld = d.width;
	}


	//-------------------------------------------------------------------------
	void handleMove()
	{
		Point location = getLocation();
		Dimension size = getSize();
		Debug.out("FaceFrame.handleMove():  at " + location);
		// Moves to the same point as _Location are ignored.
		if (!location.equals(_Location)) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Debug.out(screen);
			// A frame wholly outside the screen is not saved. For example, with a width of 250 at
			// x=-260, -260+250 = -10 < 0, so the move is dropped and _Location is kept.
			if (location.x >= screen.width || location.x + size.width < 0
				|| location.y >= screen.height || location.y + size.height < 0)
			{
				// ignore move if "completely off screen"
				return;
			}
			_Properties.put("FaceFrameX", location.x + "");
			_Properties.put("FaceFrameY", location.y + "");
			// Each accepted move writes the properties out through save.
			_Properties.save();
			Debug.out( "Properties updated to " + location);
			_Location = location;
		}
	}


	//-------------------------------------------------------------------------
	void handleResize()
	{
		Dimension size = getSize();
		Debug.out("FaceFrame.handleResize(): " + size);
		// Repaints the board directly with its own Graphics, then relays out the frame.
		Graphics g = _FaceBoard.getGraphics();
		_FaceBoard.paint(g);
		validate();
	}

	// If our window is resized, we need to let the FaceBoard know
	public synchronized void paint(Graphics g) {
		Dimension d = getSize();
		int width = d.width;
		// A width of 0 occurs before layout. Because _WidthOld changes only in setup, once the
		// width differs from it every later paint goes to the FaceBoard until setup runs again.
		if ( width!=0 && width != _WidthOld) {
			_FaceBoard.paint(g);
			validate();
		} else {
			super.paint(g);
		}
	}

	
	//-------------------------------------------------------------------------
	public void setCursorBusy(boolean busy)
	{
		if (busy) {
			// Only the board gets the wait cursor, not the menu bar or the status label.
			_FaceBoard.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			_FaceBoard.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}


	//-------------------------------------------------------------------------
	public void setSMSActive(boolean onOff)
	{
		// Keeps the checkbox in step with changes made elsewhere. A programmatic setState fires no
		// ItemEvent, so this does not call back into FaceSMS. _SMSbox exists only after setup has
		// built the menus.
		_SMSbox.setState(onOff);
		Debug.out("FaceFrame.setSMSActive: SMS = "+ onOff);
	}


	//-------------------------------------------------------------------------
	private void InitializeMenus(MenuBar mbar)
	{
		MenuItem mi=null;

		Menu m = new Menu("File");
		// Configure "Servers" submenu
		Menu serverMenu = new Menu("Servers");
		int n = FaceServer.getCount();
		if (n > 1) {
			_ServerMenuItems = new MenuItem[n];
			for (int i=0; i<n; i++) {
				// servernumber copies i into a final local so each listener passes its own index.
				// For example, the third item calls setServer(2).
				String name = FaceServer.getList()[i].getName();
				_ServerMenuItems[i] = new MenuItem(name);
				serverMenu.add(_ServerMenuItems[i]);
				// Add listener to each "server" menu item
				final int servernumber = i;
				_ServerMenuItems[i].addActionListener( 
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							MailFaces.getRef().setServer(servernumber);
						}
					});
			}
		} else {
			serverMenu.setEnabled(false);
		}
		m.add(serverMenu);

		// Configure "Check for new Mail" item
		mi = new MenuItem("Check for new Mail");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MailFaces.getRef().setFlagCheckMail(true);
			} } );

		// Configure "Verify Icon Selection" item
		mi = new MenuItem("Verify Icon Selection");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
			       _MailFaces.getResolverRef().checkAddress();
	                }
		} );

		// Configure "Reset" item
		mi = new MenuItem("Reset");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reset also sets the check flag, the same pairing Exit uses with the quit flag.
				MailFaces.getRef().setFlagResetMail(true);
				MailFaces.getRef().setFlagCheckMail(true);
			} } );

		// Configure "Exit" item
		m.addSeparator();
		mi = new MenuItem("Exit");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MailFaces.getRef().setFlagQuitMail(true);
				MailFaces.getRef().setFlagCheckMail(true);
			} } );

		mbar.add(m);


		//-----------------------------------------------------------------------------------
		// Second menu
		m = new Menu("Options");

		// Configure "Edit Options" item
		if (_MailFaces.editOptionsSupported()) {
		       	mi = new MenuItem("Edit Options");
			m.add(mi);
			mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MailFaces.getRef().editOptions();
					} } );
		}

		mi = new MenuItem("Refresh Options");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				MailFaces.getRef().refreshOptions();
			} } );

		// Configure "Audio" checkbox item

		_Audio = new CheckboxMenuItem("Audio");
		// Checked only when the option is exactly "true". "TRUE" leaves the box unchecked.
		_Audio.setState(_Options.get("AudioSupport", "false").equals("true"));
		m.add(_Audio);
		_Audio.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				MailFaces.getRef().setFlagAudio( _Audio.getState() );
			} } );


		// Add two menu items for switching the delay time.
		// The ON switch changes to the "long" delay time.
		// The OFF switch reverts back to the "normal delay".

		int  delaylong = _Options.getInt("DelayTimeLong", 0);
		int delay =_Options.getInt("DelayTime", 30);

		// A DelayTimeLong of 0 (the default) omits both delay items. The labels use integer
		// division by 60, so 600 gives "Delay 10 Minutes" and 90 gives "Delay 1 Minutes".
		if ( delaylong != 0) {
			_DelayLongOn  = new MenuItem("Delay " + delaylong / 60 + " Minutes");
			m.add(_DelayLongOn);
			_DelayLongOff = new MenuItem("Delay " + delay / 60 + " Minutes");
			m.add(_DelayLongOff);
			// The normal delay is in effect at start, so its item starts disabled. Each handler
			// swaps the enabled states so only the other item is clickable.
			_DelayLongOff.setEnabled(false);

			_DelayLongOn.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The option is re-read at click time, here with a default of 600, so later
					// option edits take effect.
					int d= _Options.getInt("DelayTimeLong", 600);
					MailFaces.getRef().setDelay(d);
					_DelayLongOff.setEnabled(true);
					_DelayLongOn.setEnabled(false);
					MailFaces.getRef().setFlagCheckMail(true);
				}
			} );

			_DelayLongOff.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int d= _Options.getInt("DelayTime", 30);
					MailFaces.getRef().setDelay(d);
					_DelayLongOn.setEnabled(true);
					_DelayLongOff.setEnabled(false);
					MailFaces.getRef().setFlagCheckMail(true);
				}
			} );
		}

		// Configure "SMS" checkbox item
		
		_SMSbox = new CheckboxMenuItem("SMS");
		Debug.out("FaceFrame.InitializeMenus: SMS = "+ _FaceSMS.getSMSActive());
		// The initial state comes from FaceSMS, not from options. A remote "set sms" mail reaches
		// this box through setSMSActive.
		_SMSbox.setState(_FaceSMS.getSMSActive());
		m.add(_SMSbox);
		_SMSbox.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean state = _SMSbox.getState();
				Debug.out("FaceFrame.InitializeMenus: SMS = "+ state);
				_FaceSMS.setSMSActive(state);  
			}} );

		// Configure "Debug" checkbox item

		_Debugbox = new CheckboxMenuItem("Debug");
		_Debugbox.setState(Debug.isDebugOn());
		m.add(_Debugbox);
		_Debugbox.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean state = _Debugbox.getState();
				Debug.out(0,"FaceFrame.InitializeMenus: Set Debug = "+ state);
				// Logged at level 0 so the change is recorded even when debug is being turned off.
				Debug.setDebugOn(state);
			} } );

		mbar.add(m);


		//-------------------------------------------------------------------------------
		// Third menu
		m = new Menu("View");

		MenuItem listMail = new MenuItem("ListMail");
		m.add(listMail);
		listMail.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_MailList !=null) _MailList.dispose();
				// The list is built from the board's messages at click time. It is not updated
				// after that.
				_MailList = new MailList(_FaceBoard.getAllMailmsgs());

			} } );

		// Configure "Status Message" checkbox item
		_Statusbox = new CheckboxMenuItem("Status Message");
		_Statusbox.setState( _Options.getBoolean("StatusMsg", true) );
		m.add(_Statusbox);
		_Statusbox.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Writing StatusMsg back into options lets a later setup rebuild the label with
				// the user's choice. pack then resizes the frame to add or drop the label's
				// height.
				_Options.put("StatusMsg",
					  _Statusbox.getState() ? "true" : "false");
				FaceStatusLabel
					.setStatusFlag(_Statusbox.getState());
				validate();
				pack();
			} } );

		MenuItem debugDisplay = new MenuItem("DebugInfo");
		m.add(debugDisplay);
		debugDisplay.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MailFaces.displayDebugInfo();
			} } );

		MenuItem groupDisplay = new MenuItem("Groups");
		m.add(groupDisplay);
		groupDisplay.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				FaceGroup.getRef().display();
			} } );

		// Cache events
		Menu cache = new Menu("Cache");
		mi = new MenuItem("Cache Expire");
		cache.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				_MailFaces.fireFaceEvent(FaceEvent.ID_CACHE_EXPIRE);
			} } );
		mi = new MenuItem("Cache Clear");
		cache.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				_MailFaces.fireFaceEvent(FaceEvent.ID_CACHE_CLEAR);
			} } );
		mi = new MenuItem("Cache List");
		cache.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				_MailFaces.fireFaceEvent(FaceEvent.ID_CACHE_LIST);
			} } );
		mi = new MenuItem("Cache Verify");
		cache.add(mi);
		mi.addActionListener( new ActionListener() {
		       public void actionPerformed(ActionEvent e) {
				_MailFaces.fireFaceEvent(FaceEvent.ID_CACHE_VERIFY);
			} } );
		m.add(cache);
		mbar.add(m);

		//------------------------------------------------------------------------
		// Fourth menu
		//
		m = new Menu("Help");
		mi = new MenuItem("Help");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			       // The help location is shown in a text prompt for the user to open in a
			       // browser. Nothing is launched.
			       String urlstr = FaceOptions.getRef().get("HelpURL");
			       Prompter p=Prompter.create();
			       p.setTextInputPrompt(
					   "Use your web browser to view:",
				           urlstr, "MailFaces Help");
				p.showPrompt();
			} } );

		m.addSeparator();
		mi = new MenuItem("About");
		m.add(mi);
		mi.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String v = MailFaces.version();
				String out = "MailFaces:\n"
					+ " Version " + v + "\n"
					+ " by Alex Doe\n"
					+ "    alex.doe@mail.example\n"
					+ "    http://www.mail.example/~adoe";
					// Shown through MsgDialog with this frame as owner. The text is built around
					// MailFaces.version().
					MsgDialog.create(FaceFrame.this, out, false);
			} } );
		// Registered with setHelpMenu rather than add, so AWT may place it apart from the other
		// menus.
		mbar.setHelpMenu(m);
	}


	//----------------------------------------------------------------------
	public Dimension getMinimumSize()
	{
		Insets in = getInsets();
		Dimension fb = _FaceBoard.getMinimumSize();
		Dimension st = _Status.getMinimumSize();
		// The status label's width is ignored and only its height is added. For example, insets of
		// 30/4/4/4 (top/left/bottom/right), a 200x100 board and a status height of 20 give
		// 208x154.
		int width = in.left + in.right + fb.width;
		int height = in.top + in.bottom + fb.height + st.height;
		Debug.out( "FaceFrame.getMinimumSize: " + width +"x"+ height);

		return new Dimension(width, height);
	}

	//----------------------------------------------------------------------
	public Dimension getPreferredSize()
	{
		// Returning the minimum makes pack size the frame exactly to the board plus the status
		// label.
		return getMinimumSize();
	}


	//----------------------------------------------------------------------
	public Insets getInsets()
	{
		Insets in = super.getInsets();

		// replace a negative bottom inset with a small one
		if (in.bottom < 0) {
			// Only the bottom inset is replaced, by 4. For example, top 30, left 4, bottom -2,
			// right 4 becomes 30, 4, 4, 4.
			return new Insets(in.top, in.left, 4, in.right);
		}
		return in;
	}

} //class FaceFrame
