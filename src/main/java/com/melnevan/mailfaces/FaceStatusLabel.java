/*
 * A single status-bar label that shows the newest of a stack of keyed messages. setStatus files a
 * message under a key, drops any older entry with that key, and shows the new text; clearStatus
 * drops a key's entry and, if that entry was on display, shows the one beneath it. The static
 * methods act on the most recently constructed label and do nothing until one exists. A shared
 * flag controls visibility, and while it is off both size methods report 0x0.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.util.Enumeration;
import java.util.Stack;

public class FaceStatusLabel extends Label {

   /**
    * Lower bound in pixels on the reported width, so short or empty messages never make the label
    * narrower than this.
    */
   private final static int MINWIDTH = 100;

   private static FaceStatusLabel _StatusLabel;
   private static boolean _FaceStatusFlag = false;

   private int _Width,_Height;
   private String _Message = "Status";
   private String _MessageKey = "";
   /**
    * Stack of {key, text} pairs shared across instances; the top entry is the message on display.
    */
   private static Stack _MessageStack = new Stack();

   private FontMetrics _FM;

public FaceStatusLabel()
{
   super("Starting MailFaces");
   setBackground(new Color(0xd2b48c));
   Font font = new Font("Dialog",Font.BOLD,12);
   setFont(font);
   _FM = getFontMetrics(font);
   _Height = _FM.getHeight();
   _Width = MINWIDTH;
   // Registers this instance as the one every static method updates.
   _StatusLabel = this;
} // FaceStatusLabel

public static FaceStatusLabel getRef()
{
   return _StatusLabel;
} // getRef

public static synchronized void setStatus(String key,String statusinfo)
{
  Debug.out("FaceStatusLabel.setStatus: "+key+";"+statusinfo);
  if (_StatusLabel == null)
  {
     Debug.out("StatusLabel has not yet been created");
     return;
  }

  String[] status = new String[2];
  status[0] = key;
  status[1] = statusinfo;

// add new message to stack
  removemsg(key);
  _MessageStack.push(status);

// set status label
  _StatusLabel.setText(statusinfo);
  _StatusLabel._Message = statusinfo;
  _StatusLabel._MessageKey = key;
  _StatusLabel._Height = _StatusLabel._FM.getHeight();
  int width = _StatusLabel._FM.stringWidth(statusinfo);
  // Example: text 60 px wide gives width 100, while text 250 px wide gives 250; getPreferredSize
  // reports this value.
  _StatusLabel._Width = Math.max(MINWIDTH,width);
} // setStatus


public static synchronized void clearStatus(String key)
{
  Debug.out("FaceStatusLabel.clearStatus: "+key);
  if (_StatusLabel == null)
  {
     return;
  }

// default to an empty message
  String statusinfo = "";
  String oldkey = _StatusLabel._MessageKey;

// remove msg from stack if not current
  if (_MessageStack.empty())
  {
     return;
  }
  // The top entry is the one shown, so popping removes exactly the cleared message; the label then
  // shows the new top, or an empty string if the stack is now empty.
  if (oldkey.equals(key))
  {
     _MessageStack.pop();
// show next message from stack
     if (!_MessageStack.empty())
     {
        String[] status = (String[])_MessageStack.peek();
        statusinfo = status[1];
        _StatusLabel._MessageKey = status[0];
     }
     _StatusLabel.setText(statusinfo);
     int width = _StatusLabel._FM.stringWidth(statusinfo);
     _StatusLabel._Width = Math.max(MINWIDTH,width);
     _StatusLabel._Message = statusinfo;
  } else
  {
     // The cleared key is not on display, so its entry is dropped and the visible text stays as it
     // is.
     removemsg(key);
  }

} // clearStatus



private static void removemsg(String key)
{
  for (Enumeration enumeration=_MessageStack.elements(); // get enumerator
       enumeration.hasMoreElements(); // see if more
       )
  {
     String[] entry = (String[])enumeration.nextElement();
     if (entry[0].equals(key))
     {
        _MessageStack.removeElement(entry);
     }
  }

}


/**
 * Showing the label restores the latest message text first; hiding it also makes the size methods
 * return 0x0 so a layout can collapse it.
 */
public static synchronized void setStatusFlag(boolean statusflag)
{
  _FaceStatusFlag = statusflag;
  if (statusflag)
  {
     _StatusLabel.setText(_StatusLabel._Message);
     _StatusLabel.setVisible(true);
  } else
  {
     _StatusLabel.setVisible(false);
  }
} // setStatusFlag

public static synchronized boolean getStatusFlag()
{
  return _FaceStatusFlag;
} // getStatusFlag



public Dimension getMinimumSize()
{
  Debug.out("StatusLabel.MinimumSize: "+MINWIDTH+","+_Height);
  if (_FaceStatusFlag)
     return new Dimension(MINWIDTH,_Height);
  else
     return(new Dimension(0,0));
} // getMinimumSize



public Dimension getPreferredSize()
{
  Debug.out("StatusLabel.PreferredSize: "+_Width+","+_Height);
  if (_FaceStatusFlag)
     return new Dimension(_Width,_Height);
  else
     return(new Dimension(0,0));
} // getPreferredSize


} // FaceStatusLabel


// eof
