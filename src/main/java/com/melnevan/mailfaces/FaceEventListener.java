package com.melnevan.mailfaces;

import java.util.EventListener;

/**
 * The MailFaces UserInterface is able to respond to one of
 * several different user actions that are called 'Face Events'
 *
 * Some of these events are used for the Cache subsystem
 *
 * ID_CACHE_EXPIRE -- expire and remove images that are too
 *                     old (according to user configs)
 * ID_CACHE_CLEAR  -- delete all images and entries
 * ID_CACHE_LIST   -- list out all of the images
 *
 **/

public interface FaceEventListener extends EventListener
{
  /**
   * Invoked when a Face Event occurs.
   */
  public void actionPerformed(FaceEvent e);
}
