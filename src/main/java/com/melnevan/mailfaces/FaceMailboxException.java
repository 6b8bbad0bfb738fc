/*
 * Checked exception with a message, declared by FaceMailbox's delete and copymsg.
 */
package com.melnevan.mailfaces;

public class FaceMailboxException extends Exception {
    public FaceMailboxException(String msg)
    {
        super(msg);
    }
} // FaceMailboxException
