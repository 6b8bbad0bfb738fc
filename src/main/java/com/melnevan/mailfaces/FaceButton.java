/*
 * Draws one face icon and opens the message list of its Face on a click. The board attaches the
 * Face and optional sender lines, and Face pushes counts through setCount. A click disposes any
 * list this button had open, builds a new MailList and grays the image until the next setCount;
 * reset disposes the open list.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.ImageButton;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The image button displayed in the FaceBoard.
 */
public class FaceButton extends ImageButton {

    private int         _Count = 0;
    private Face        _Face;
    /**
     * Once the count badge has been drawn it stays, so a count falling back to 1 still shows 1
     * instead of the badge vanishing.
     */
    private boolean     _Paint1    = false;
    private MailList    _MailList;
    private String []   _OverlayText;
    private boolean     _GrayOut   = false;

    public FaceButton(Image image) {
        super(image);
        _Count = 1;
    }  // FaceButton() constructor


    public void reset() {
        if (_MailList != null) {
            _MailList.dispose();
            _MailList = null;
        }
    }

    
    /**
     * A new count also clears the gray-out left by a click. The button repaints at once when it
     * has a graphics context.
     */
    public void setCount(int count) {
        _Count = count;
        _GrayOut = false;

        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    public void setText(String [] overlay) {
        _OverlayText = overlay;
    }

    
    public void setFace(Face face) {
        _Face = face;
    }


    public void paint(Graphics g) {
        if (g == null) {
            return;
        }

        super.paint(g);

        //
        //If selected, overlay the gray image
        //
        if (_GrayOut) {
            // With an explicit size, the gray image is scaled to the area inside the margin;
            // otherwise it is drawn at its natural size.
            if (explicitSize) {
                g.drawImage(grayImage, margin, margin,
                      width - (2*margin),
                      height - (2*margin), this);
            }
            else {
                g.drawImage(grayImage, margin, margin,
                           this);
            }
            drawBorder(g, false);
        }

        //
        //Draw the "count" on top of the image
        //
        if (_Count > 1 || _Paint1) {
            g.setColor(Color.white);
            // The 14-pixel badge sits at (2, 32) with a text baseline of 44, low and to the left
            // in the 52-pixel icon. The sender lines below use baselines 12, 24 and 36.
            g.fillRect(2, 32, 14, 14);

            Font f = new Font("Monospaced", Font.BOLD, 14);
            g.setFont(f);
            g.setColor(Color.black);
            g.drawString(Integer.toString(_Count), 4, 44);
            _Paint1 = true;
        }

        //
        //Draw the sender
        //
        if (_OverlayText != null) {
            Font f = new Font("Monospaced", Font.PLAIN, 12);
            g.setFont(f);
            g.setColor(Color.black);

            g.drawString(_OverlayText[0], 4, 12);
            g.drawString(_OverlayText[1], 4, 24);
            g.drawString(_OverlayText[2], 4, 36);
        }

    }  // paint()


    /**
     * Draws margin nested 3D rectangles, each one pixel further in and two pixels smaller; false
     * gives a sunken look.
     */
    private void drawBorder(Graphics g, boolean isUp) {
        g.setColor(marginColor);
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        for (int i = 0; i < margin; i++) {
            g.draw3DRect(x, y, w, h, isUp);
            x++;
            y++;
            w -= 2;
            h -= 2;
        }
    }


    public boolean action(Event event, Object arg)  {
        if (Debug.ON) {
            Debug.out("FaceButton.action: "+ event.toString());
        }
        // The event is consumed whenever the target is a FaceButton, including the placeholder,
        // which has no Face.
        if (event.target instanceof FaceButton) {
            if (_Face != null) {
                if (_MailList != null) {
                    _MailList.dispose();
                }
                _MailList = new MailList(_Face);
                _GrayOut = true;

                Graphics g = this.getGraphics();
                if (g != null) {
                    this.paint(g);
                    g.dispose();
                }
            }
            else if (Debug.ON) {
              Debug.out("FaceButton.action: Ignore select of NoMail Button");
            }
            return true;
        }
        return false;
    }


    public boolean mouseEnter(Event evt, int x, int y) {
        Graphics g = this.getGraphics();
        if (g != null) {
            this.paint(g);
            g.dispose();
        } else {
            Debug.out("Mouse Enter but no Graphic object");
        }

        return true;
    }



}  // FaceButton
