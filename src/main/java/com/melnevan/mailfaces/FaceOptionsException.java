/*
 * Unchecked exception carrying why an options file could not be found or read.
 */
package com.melnevan.mailfaces;

class FaceOptionsException extends RuntimeException {
  FaceOptionsException(String msg)
  {
    super(msg);
  }
}
