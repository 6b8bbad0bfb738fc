/*
 * Shows one icon button per distinct sender picture in a horizontally scrolling strip and keeps
 * that strip sized to its contents. Other code feeds it through queuePut with Mailmsg objects or
 * the strings NOMAIL and RESET, and run(), on its own thread, dispatches them to update, reset or
 * nomail. update groups messages into Face objects, creates buttons through displayImage and sets
 * _FaceUpdate, which makes paint recompute the visible icon count, scroll to the newest icon and
 * pack the Frame. setup() must run before any message, since it builds _Faces, _FacePanel and
 * _ScrollPane.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Queue;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FaceBoard extends Panel implements Runnable {

    /**
     * Icon edge in pixels. It is also the scroll increment and the unit that turns a pixel width
     * into a number of visible icons.
     */
    static final int ICONSIZE  = 52;
    static final int VGAP      =  4;
    static final int HGAP      =  4;

    private FaceScrollablePanel _ScrollPane;
    private Panel               _FacePanel;

    private FaceStatusLabel     _Status;
    private MenuBar             _MBar;

    private MailFaces     _MailFaces;
    private FaceOptions         _Options;
    private Queue               _Queue;
    /**
     * Maps an image URL, or the sender address for built icons, to its Face. It is replaced by a
     * new table on each reset.
     */
    private Hashtable           _Faces;
    /**
     * True while the no-mail placeholder is shown. The next message whose action is not
     * ActionDummy clears the board first.
     */
    private boolean             _NoMailIcon;

    /**
     * Number of buttons on the strip, not of messages; nomail sets it to 1 for the placeholder.
     */
    private int                 _Number = 0;
    private boolean             _FaceUpdate;   // forces a relayout on the next paint
    /**
     * Icons visible side by side; paint never lets it drop below _ShowMin.
     */
    private int                 _ShowMax = 10;
    private int                 _ShowMin = 4;
    private int                 _Width;
    private int                 _WidthOld;
    private int                 _HeightOld;
    private int                 _Height;
    private Point               _Location;

    private FaceProperties      _Properties;

    /**
     * Options are read before setup builds the UI, and refreshOptions skips the repaint while
     * _ScrollPane is null.
     */
    FaceBoard() {
        _Options = FaceOptions.getRef();
        _MailFaces = MailFaces.getRef();
        _Queue = new Queue(100);

        _Properties = FaceProperties.getRef();
        refreshOptions();
        _MailFaces.addFaceEventListener( new FaceEventListener() {
            public void actionPerformed(FaceEvent e) {
                if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED) {
                    refreshOptions();
                }
            }
        });
    }  // FaceBoard constructor


    public void refreshOptions() {
        Debug.out("FaceBoard:refreshOptions()");
        //Invoked by the event listener registered in the constructor.
        _ShowMax = _Options.getInt("ShowMaxPIcons", _ShowMax);
        _ShowMin = _Options.getInt("ShowMinPIcons", _ShowMin);

        //Repaint the panel to show changes in the ScrollPane.
        if (_ScrollPane != null) {
            _ScrollPane.setMax(_ShowMax);
            _FaceUpdate = true;
            Graphics g = getGraphics();
            paint(g);
        }
    }


    //
    //Set up FaceBoard with a ScrollPanel and a Panel holding
    //a horizontal row of Icons.
    //
    public void setup() {

        setLayout(new BorderLayout(0, 0));

        // A saved FaceFrameShowMax, written by paint after a resize, overrides the option value. A
        // non-numeric saved value makes parseInt throw NumberFormatException.
        _ShowMax = Integer.parseInt(_Properties.getProperty(
                "FaceFrameShowMax", (""+_ShowMax)));
        _Faces = new Hashtable(20);

        _FacePanel = new Panel();
        _FacePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0) );
        // The strip starts _ShowMin icons wide and one icon high; displayImage later widens it to
        // _Number icons.
        _FacePanel.setSize(ICONSIZE*_ShowMin, ICONSIZE);

        //
        //Make a ScrollPane containing _FacePanel
        //
        _ScrollPane = new FaceScrollablePanel(
                            _FacePanel,         // Panel
                            ICONSIZE,           // vertical inc
                            ICONSIZE,           // horiz inc
                            _ShowMin,           // vertical vis
                            _ShowMax);          // horiz vis
        add("Center", _ScrollPane);

        Dimension d = _ScrollPane.getPreferredSize();
        _ScrollPane.setSize(d);
        _Width = d.width;
        _Height = d.height;
        _HeightOld = _Height;
        _WidthOld = getSize().width;

        _Location = getLocation();

        Graphics g = getGraphics();
        paint(g);
    }  // setup() FaceBoard

   
    /**
     * Relayout happens only when the pane reports a new nonzero width or height, or when
     * _FaceUpdate is set; otherwise this method just paints the children.
     */
    public synchronized void paint(Graphics g) {
        //Get the values for the main view Panel.
        Dimension d = _ScrollPane.getSize();
        int width = d.width;
        int height = d.height;
        Debug.out("FaceBoard.paint(): "+d);
        if (((width != 0) && (width != _WidthOld)) ||
                ((height != 0) && (height != _HeightOld)) ||_FaceUpdate) {
            // w: new width, _W: old width
          if (width != _WidthOld && _Number > 0) {
              Debug.out("w="+width+" _W="+_WidthOld+" "+ _Number);
              Insets in = getInsets();
              int mainwidth = width - in.left + in.right;
              // With zero insets, shrinking to 300 pixels gives 300/52 = 5, so _ShowMax = max(5,
              // 4) = 5.
              if (width < _WidthOld) {  //If new smaller than old 
                  //recompute the number of visible icons from the new width.
                  _ShowMax = Math.max(mainwidth/ICONSIZE, _ShowMin);
              }
              else {
                  //new larger than old, check if it's as large as we need.
                  int n = mainwidth/ICONSIZE;
                  // Growing to 700 pixels with 8 icons gives n = 13 > 8, so _ShowMax = max(8, 4) =
                  // 8. The strip is never widened past the icons present.
                  if (n > _Number) {
                      _ShowMax = Math.max(_Number, _ShowMin);
                  }
                  else {
                      _ShowMax = Math.max(n, _ShowMin);
                  }
              }

              _ScrollPane.setMax(_ShowMax);
              _FaceUpdate = true;
              // Persisting the count lets setup restore the same strip width next time.
              _Properties.put("FaceFrameShowMax", ""+_ShowMax);
              _Properties.save();
          }
          Debug.out("_Number="+_Number+" _ShowMax="+_ShowMax+
                                   " _ShowMin="+_ShowMin);
          if (_FaceUpdate) {
              _FaceUpdate = false;

              //Scroll the panel to the rightmost area (i.e. show latest mail).
              int n = _Number - _ShowMax;
              if (n > 0) {              // horizontal for now
                  Adjustable adjust = _ScrollPane.getHAdjustable();
                  n = n * adjust.getUnitIncrement();
                  _ScrollPane.setScrollPosition(n, 0); 
              }

              //Mark this Panel for re-layout, then pack the enclosing Frame.
              invalidate();

              // Walks up the parent chain to the enclosing Frame and packs it so the window takes
              // the new preferred size. With no Frame ancestor, c ends null and nothing is packed.
              Container c;
              for (c = this; c != null; c = c.getParent()) {
                  if (c instanceof Frame) {
                      break;
                  }
              }
              if (c != null) {
                  ((Frame) c).pack();
              }
            }  //_FaceUpdate

            d = _ScrollPane.getSize();
            _WidthOld = d.width;
            _HeightOld = d.height;
            super.paint(g);

        } else {

            super.paint(g);

        }  // if something changed

    }  // paint()


    /**
     * Disposes any open mail lists through Face.reset, removes every button and zeroes _Number.
     * _NoMailIcon is left for callers to set, and setup must already have built _FacePanel.
     */
    private void reset() {
        Debug.out("FaceBoard.reset()");

        if (_Faces != null) {
            Enumeration e = _Faces.elements();
            while (e.hasMoreElements()) {
                ((Face) e.nextElement()).reset();
            }
        }

        _FacePanel.removeAll();
        _FacePanel.setVisible(false);

        _Faces = new Hashtable(20);
        _Number = 0;
        _FaceUpdate = true;

    }  // reset()


    /**
     * Never returns. Objects of any other type, and any other strings, are taken off the queue and
     * ignored.
     */
    public void run() {

        while (true) {
            Object obj = _Queue.get();

            if (obj instanceof Mailmsg) {
                Mailmsg mailmsg = (Mailmsg) obj;
                Debug.out("From Queue: Mailmsg "+mailmsg.getKey()+" "+
                                                mailmsg.getImageURL());
                update(mailmsg);
            }
            else if (obj instanceof String) {
                String str = (String) obj;
                Debug.out("From Queue: String "+str);

                // NOMAIL clears the board and shows the placeholder; RESET only clears it.
                if (str.equals("NOMAIL")) {
                    reset();
                    nomail();
                }
                else if (str.equals("RESET")) {
                    reset();
                }
            }

        }  // while
    }  // run


    public void queuePut(Object obj) {
        _Queue.put(obj);
    }
    

    public void update(Mailmsg mailmsg) {
        String buildFrom = null;
        String imageurl;
        Face face;
        FaceButton button = null;

        if (_NoMailIcon & mailmsg.getAction() != Mailmsg.ActionDummy) {
            reset();
            _NoMailIcon = false;
        }

        // ActionRemove removes the message
        if (mailmsg.getAction() == Mailmsg.ActionRemove) {

            // The Face was attached by an earlier update. A message that was never displayed has
            // none, and its removal is ignored.
            face = mailmsg.getFace();
            if (face != null) {
                face.update(mailmsg);
                // Only when the Face's last message is gone is its button taken off the strip and
                // the count reduced.
                if (face.getNumber() == 0) {
                    button = face.getButton();
                    _FacePanel.remove(button);
                    // The Face may be keyed by its sender or by the default image, not by this
                    // message's image URL, so it is removed by value.
                    _Faces.values().remove(face);
                    _Number--;
                    _ScrollPane.setNumber(_Number);
                    // Below _ShowMin icons the pane is hidden, laid out and repainted, then shown
                    // again, so the strip is redrawn with fewer icons.
                    if ((_Number - _ShowMin) < 0) {
                    Debug.out("Clear Panel - Special handling");
                        _FaceUpdate = true;
                        _ScrollPane.setVisible(false);
                        _ScrollPane.invalidate();
                        _ScrollPane.doLayout();
                        Graphics g = getGraphics();
                        paint(g);
                        _ScrollPane.setVisible(true);
                    }
                }
            }
        }
        else {   //end if REMOVE

            imageurl = mailmsg.getImageURL();
            if (Debug.ON) {
                Debug.out(0, "FaceBoard.update: imageURL="+imageurl);
            }

            if (imageurl == null) {
                Debug.out("FaceBoard.update: No image to display");
                return;
            }

            // Built icons are grouped by sender: reply-to, or from when reply-to is empty. One
            // sender's messages therefore share a Face whatever image URL they carry.
            if (mailmsg.isBuildIcon()) {
                buildFrom = mailmsg.getHeader("reply-to");
                if (buildFrom.length() == 0) {
                    buildFrom = mailmsg.getHeader("from");
                }
                face = (Face) _Faces.get(buildFrom);
            }
            else {
                face = (Face) _Faces.get(imageurl);
            }

            if (face != null) {
              
                face.update(mailmsg);
            }
            else {

                // _Number rises before displayImage because that method sizes the panel as
                // ICONSIZE * _Number. It is lowered again if no image loads.
                _Number++;
                face = new Face(this);
                face.update(mailmsg, imageurl);
                button = displayImage(mailmsg, imageurl);

                if (button == null) {
                    // Falls back to DefaultImageURL. The reassigned imageurl is also the key used
                    // below for non-built icons.
                    imageurl = _Options.get("DefaultImageURL");
                    button = displayImage(mailmsg, imageurl);
                    if (button == null) {
                        Debug.out(0, "FaceBoard.update: Unable to create a Face "
                            +"Button from image "+imageurl);
                        _Number--;
                        return;
                    }
                }

                if (mailmsg.isBuildIcon()) {
                    _Faces.put(buildFrom, face);
                }
                else {
                    _Faces.put(imageurl, face);
                }

                // The two-way link lets a count change reach the button and lets a click open the
                // Face's messages.
                face.setButton(button);
                button.setFace(face);
                _ScrollPane.setNumber(_Number);
            }
            mailmsg.setFace(face);
        }  // if remove
        _FaceUpdate = true;

        Graphics g = getGraphics();

        //call paintComponents(g) so that the image will be painted immediately.
        _FacePanel.paintComponents(g);  
        paint(g);     

    } // update()


    /**
     * Flattens every Face's messages into one array. The order follows hashtable enumeration and
     * is unspecified, and the array is empty when no faces are shown.
     */
    public Mailmsg[] getAllMailmsgs() {
        Mailmsg[] answer = null;
        Mailmsg[] msgs;
        Vector    temp = new Vector(50);
        Face      face;

        //Iterate thru all Faces
        Enumeration enumeration = _Faces.elements();
        while (enumeration.hasMoreElements()) {
            face = (Face)enumeration.nextElement();

            //For each Face, enumerate all of the mailmsgs;
            msgs = face.getMailmsgs();
            for (int i = 0; i < msgs.length; i++) {
                temp.addElement(msgs[i]);
            }
        }

        enumeration = temp.elements();
        answer = new Mailmsg[temp.size()];
        int i = 0;
        while (enumeration.hasMoreElements()) {
            answer[i] = (Mailmsg) enumeration.nextElement();
            i++;
        }

        return answer;
    }


    /**
     * The placeholder is built with a null message, so it has no overlay text. Its button is never
     * given a Face, so clicking it opens nothing.
     */
    private void nomail() {
        _Number = 1;

        //This will cause the "No Mail" icon to be added to the panel.
        String imageurl = _Options.get("NoMailURL");
        displayImage(null, imageurl);

        _NoMailIcon = true;
        _ScrollPane.setNumber(_Number);

        Graphics g = getGraphics();
        _FacePanel.paintComponents(g);
        _FaceUpdate = true;
        paint(g);
    }



    /**
     * Resolves the URL, loads the image and blocks until MediaTracker reports it complete; any
     * failure shows a dialog and returns null. On success it builds a 52x52 button with a 2-pixel
     * border and adds sender text for built icons. It then appends the button to the strip and
     * resizes the strip to _Number icons.
     */
    private FaceButton displayImage(Mailmsg mailmsg, String imageurl) {
        Image image = null;
        URL   url;

        MediaTracker tracker;
        FaceButton  ibutton;

        imageurl = checkURL(imageurl);
        if (imageurl == null) {
            return null;
        }

        //Returns a default toolkit.
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        try {
            url = new URL(imageurl);
            image = toolkit.getImage(url);
        }
        catch (MalformedURLException ex) {
            Debug.out("FaceBoard.displayImage: Invalid URL for Image\n"+
                      imageurl);
            MsgDialog.create("Invalid URL for Image\n"+imageurl);
            return null;
        }

        tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            tracker.waitForAll();
        }
        catch (InterruptedException ex) {
            Debug.out("MediaTracker Failed to get image "+imageurl);
            MsgDialog.create("MediaTracker failed to get image:\n  "+imageurl);
            return null;
        }

        if (tracker.isErrorAny()) {
            image.flush();
            Debug.out("Error loading image for "+imageurl);
            MsgDialog.create("Error loading image:\n  "+imageurl);
            return null;
        }

        ibutton = new FaceButton(image);
        ibutton.setBorderWidth(2);
        ibutton.setSize(ICONSIZE, ICONSIZE);

        if (mailmsg != null && mailmsg.isBuildIcon()) {
            String buildFrom = mailmsg.getHeader("reply-to");
            if (buildFrom.length() == 0) {
                buildFrom = mailmsg.getHeader("from");
            }
            String [] overlay = parseEmailAddr(buildFrom);
            ibutton.setText(overlay);
        }

        //this is the panel allocated under scrollpanel.
        _FacePanel.add(ibutton);

        _FacePanel.setSize(new Dimension(ICONSIZE*_Number, ICONSIZE));
        _FacePanel.setVisible(true);
        Graphics g = getGraphics();
        paint(g);

        return ibutton;
    }  // displayImage


    //Parse email address to get three lines.
    //
    //returns array of 3 strings: the user name and the last two
    //parts of the domain name.
    //
    private String[] parseEmailAddr(String from) {
       String[] answer = {"Unknown", "?", "?"};

        String[] temp = Mailmsg.parseNetworkAddress(from);
        //First handle email address.
        if (temp[0].length() > 0) {
            answer[0] = temp[0];
        }

       //Now handle domain name.
       int i, n;
       // Keeps the last two dot-separated labels. A domain of mail.example.com has n = 3, so i = 1
       // gives example and i = 2 gives com. A one-label domain such as localhost fills only
       // answer[2], leaving answer[1] as ?.
       StringTokenizer st = new StringTokenizer(temp[1], ".");
       n = st.countTokens();
       i = 0;
       String str;
       while (st.hasMoreElements()) {
           str = st.nextToken();
           if (i == n-2) {
               answer[1] = str;
           }
           else if (i == n-1) {
               answer[2] = str;
           }
           i++;
       }

       return answer;
    }


    //Converts a local file URL to one with an absolute pathname
    private static String checkURL(String imageURL) {

        String newURL = null;
        String filename = null;

        if (imageURL.startsWith("file:")) {
            filename = imageURL.substring(5);

            if (filename.startsWith("./")) {
                filename = filename.substring(2);
            } else if (filename.startsWith("//")) {
                filename = filename.substring(2);
            }

            File file = new File(filename);
            if (file.exists()) {
                newURL = "file:" + file.getAbsolutePath().
                     replace(File.separatorChar, '/');
            }
            else {
                MsgDialog.create(
                    "Selected local image "+imageURL+" does not exist.");
                Debug.out(0, "url="+imageURL+" filename="+filename);
                newURL = null;
            }

            return newURL;
        }
        return imageURL;
    }


    /**
     * Preferred size equals this minimum, so packing the Frame fits the window exactly to the
     * scroll pane.
     */
    public Dimension getMinimumSize() {
        return _ScrollPane.getMinimumSize();
    }


    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

}  // FaceBoard
