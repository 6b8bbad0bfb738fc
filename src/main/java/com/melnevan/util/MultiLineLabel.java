/*
 * A label that draws its text over several lines, split at newlines, inside a margin, each line
 * aligned LEFT, CENTER or RIGHT.
 */
package com.melnevan.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Lays text out as a column of lines and reports the size it needs; paint places each line from
 * the component's current size. Any alignment value other than CENTER or RIGHT draws as LEFT.
 */
public class MultiLineLabel extends Canvas {
    public static final int LEFT = 0, CENTER = 1, RIGHT = 2;

    private String [] _Lines;
    private int _MarginWidth, _MarginHeight, _Alignment;

    public MultiLineLabel(String label) {
        this(label, 10, 10, LEFT);
    }

    public MultiLineLabel(String label, int marginWidth, int marginHeight) {
        this(label, marginWidth, marginHeight, LEFT);
    }

    public MultiLineLabel(String label, int marginWidth, int marginHeight, int alignment) {
        // String.split drops trailing empty strings, so "Hi\n" gives one line while "a\n\nb" keeps
        // its blank middle line; an empty label still gives one empty line.
        _Lines = label.split("\n");
        _MarginWidth = marginWidth;
        _MarginHeight = marginHeight;
        _Alignment = alignment;
    }

    /**
     * Width is the widest line plus both width margins, and height is one font line per text line
     * plus both height margins. For example, lines of 80 and 120 pixels with margins of 10 give a
     * width of 140.
     */
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int w = 0;
        for (String line : _Lines) {
            w = Math.max(w, fm.stringWidth(line));
        }
        return new Dimension(w + 2*_MarginWidth,
                             _Lines.length * fm.getHeight() + 2*_MarginHeight);
    }

    /**
     * Returning the preferred size keeps layouts from shrinking the label below its text.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        // The block of lines is centred in the full height, and adding the ascent moves from the
        // top of the first line to its baseline. For example, with a height of 100, two lines of
        // height 15 and an ascent of 12, the first baseline is 35 + 12 = 47.
        int y = (getSize().height - _Lines.length * fm.getHeight()) / 2 + fm.getAscent();
        for (String line : _Lines) {
            int x = _MarginWidth;
            // For example, in a 200-pixel-wide label an 80-pixel line leaves space 120. CENTER
            // draws it at 60, and RIGHT with a margin of 10 draws it at 110.
            int space = getSize().width - fm.stringWidth(line);
            if (_Alignment == CENTER) {
                x = space / 2;
            }
            else if (_Alignment == RIGHT) {
                x = space - _MarginWidth;
            }
            g.drawString(line, x, y);
            y += fm.getHeight();
        }
    }
}  // MultiLineLabel
