/*
 * Carries an integer ID along with the event source; FaceCache.actionPerformed switches on IDs 10
 * through 13 for cache actions, and 20 marks an options change.
 */
package com.melnevan.mailfaces;

import java.io.Serializable;
import java.util.EventObject;

/** Face Event is for display related events...
 *  Cache related events
 *  Options related events
 * */

public class FaceEvent extends EventObject implements Serializable
{
  public static final int ID_CACHE_EXPIRE = 10;
  public static final int ID_CACHE_CLEAR = 11;
  public static final int ID_CACHE_LIST = 12;
  public static final int ID_CACHE_VERIFY = 13;
  public static final int ID_OPTIONS_CHANGED = 20;
  /**
   * -1 matches none of the ID constants; the constructor always overwrites it.
   */
  private int _ID = -1; // Not-a-Valid ID for all intents and purposes

/**
 * constructor
 **/
  public FaceEvent(Object source, int id)
  {
    super(source);
    _ID = id;
  }

/**
 * getID -- method to get the id of this event
 **/
  public int getID()
  {
    return(_ID);
  }

  public String toString()
  {
    return("FaceEvent " + _ID);
  }

}
