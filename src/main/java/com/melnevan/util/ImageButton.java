/*
 * A button that shows an image inside a raised 3D border of borderWidth pixels. A click sends an
 * ACTION_EVENT to action(). Until setSize is called it takes the size of its image plus the
 * border; after it, the image is scaled into the area inside the border. grayImage is a grayed
 * copy of the image for subclasses to draw over it.
 */
package com.melnevan.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

public class ImageButton extends Canvas {
    protected Image   image;
    protected Image   grayImage;
    protected boolean explicitSize = false;
    protected int     margin = 2;
    protected int     width;
    protected int     height;
    protected Color   marginColor = Color.lightGray;

    public ImageButton(Image image) {
        this.image = image;
        grayImage = createImage(new FilteredImageSource(image.getSource(), new RGBImageFilter() {
            public int filterRGB(int x, int y, int rgb) {
                int gray = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 6 + 64;
                return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | gray;
            }
        }));
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { }
        setImageSize();
    }

    public void setBorderWidth(int borderWidth) {
        margin = borderWidth;
        setImageSize();
    }

    private void setImageSize() {
        if (!explicitSize) {
            width = image.getWidth(this) + 2*margin;
            height = image.getHeight(this) + 2*margin;
        }
    }

    public void setSize(int w, int h) {
        explicitSize = true;
        width = w;
        height = h;
        super.setSize(w, h);
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    public void paint(Graphics g) {
        if (explicitSize) {
            g.drawImage(image, margin, margin, width - 2*margin, height - 2*margin, this);
        }
        else {
            g.drawImage(image, margin, margin, this);
        }
        g.setColor(marginColor);
        for (int i = 0; i < margin; i++) {
            g.draw3DRect(i, i, width - 1 - 2*i, height - 1 - 2*i, true);
        }
    }

    public boolean mouseUp(Event event, int x, int y) {
        return postEvent(new Event(this, Event.ACTION_EVENT, image));
    }
}  // ImageButton
