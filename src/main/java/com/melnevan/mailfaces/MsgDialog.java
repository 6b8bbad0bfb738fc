/*
 * Shows one message through a Prompter and turns the prompt's status into a boolean result.
 */
package com.melnevan.mailfaces;

import java.awt.Frame;

/**
 *
 * A simple message dialog, to display one message.
 *
 */
public class MsgDialog {

    private MsgDialog() {
    }


    /**
     * Display the message dialog.
     * @param msg message to display
     * @return false if the prompt status is STATUS_CANCEL, otherwise true
     */
    public static boolean create(String msg) {

	Prompter p = Prompter.create();
	p.setMsgPrompt(msg);
	p.showPrompt();
	int status = p.getStatus();
	// Only STATUS_CANCEL gives false; any other status gives true.
	if(status == Prompter.STATUS_CANCEL) return false;
	return true;
    }    




    /**
     * Display the message dialog.
     * @param f owner frame
     * @param msg message to display
     * @param modal whether the dialog is modal
     * @return false if the prompt status is STATUS_CANCEL, otherwise true
     */
    public static boolean create(Frame f, String msg, boolean modal) {

	// The same status mapping as the single-argument form, with an owner frame and modality passed
	// to Prompter.
	Prompter p = Prompter.create(f, modal);
	p.setMsgPrompt(msg);
	p.showPrompt();
	int status = p.getStatus();
	if(status == Prompter.STATUS_CANCEL) return false;
	return true;
    }    
}
