/*
 * Horizontally scrolling container for a panel of equal-width items, sized to show between a
 * minimum and a maximum number of items. setNumber records the item count, and when the count
 * grows past the maximum it scrolls so that the newest items come into view. getMinimumSize and
 * getPreferredSize both derive the size from that count.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.awt.Adjustable;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
* FaceScrollablePanel.
*/
class FaceScrollablePanel extends ScrollPane {
	private Panel _InnerPanel;
	private int _ShowMin;
	private int _ShowMax;
	private int _Number;
	private int _Width;
	private int _Height;
	private int _Increment;

	/**
	* FaceScrollablePanel.
	* @param p Panel to be displayed.
	*/
	public FaceScrollablePanel(Panel p,int w,int h,int min,int max)
	{
		_Width  = w;
		_Height = h;
		_ShowMin = min;
		_ShowMax = max;
		_Number = 0;
		_InnerPanel = p;

		// One scroll unit equals the item width w, so scroll positions move in whole items; it is
		// set before the first size, which is counted in items.
		_Increment = w;
		add(_InnerPanel);
		setSize(getMinimumSize());
		setVisible(true);
		Adjustable adj = getHAdjustable();
		adj.setUnitIncrement(_Increment);
	}
	
	public void setNumber(int number){
		int old = _Number;
		_Number = number;
		if ( _Number > old && _Number > _ShowMax){
			Adjustable adjust = getHAdjustable();
			// With a maximum of 5 and 8 items of width 40, v = 3 * 40 = 120, which hides the first
			// three items.
			int v = (_Number-_ShowMax) * adjust.getUnitIncrement();
			adjust.setValue(v);
			setScrollPosition(v,0);
			validate();
			doLayout();
		}
	}
	
	public void setMax(int max){
		_ShowMax = max;
	}

	public Dimension getMinimumSize(){
		Debug.out("FaceScrollablePanel.getMinimumSize()");
		int w = 0;
		int h = 0;

		// Past the maximum, the width is capped at max items and the height adds the scrollbar; 4
		// pixels pad each dimension.
		if ( _Number > _ShowMax){
			w = _Increment * _ShowMax + 4;
			h = _Height + getHScrollbarHeight() + 4;
		} else if ( _Number > _ShowMin){
			w = _Increment * Math.min(_Number,_ShowMax) + 4;
			h = _Height + 4;
		} else {
			w = _Increment * Math.max(_Number,_ShowMin) + 4;
			h = _Height + 4;
		}
		Debug.out("n="+_Number+" w="+w+" h="+h);
		return new Dimension(w,h);
	}

	public Dimension getPreferredSize(){
		return getMinimumSize();
	}
}
