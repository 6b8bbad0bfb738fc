/*
 * Handles an incoming mail message whose subject is a "set sms" command: it switches the shared
 * FaceSMS active flag held by the MailFaces singleton, then turns the message into an SMS whose
 * text reports the new setting.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

public class FaceExit
{
	private MailFaces	_MailFaces;
	private FaceOptions _Options;

	// Constructor
	public FaceExit() {	
		Debug.out("FaceExit.constructor()");
		_MailFaces = MailFaces.getRef();
		_Options = _MailFaces.getFaceOptionsRef();
		refreshOptions();
		_MailFaces.addFaceEventListener(new FaceEventListener() {
			public void actionPerformed(FaceEvent e) {
				if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED)
					refreshOptions();
			} });
	}

	private void refreshOptions()
	{

	}

	public void process(Mailmsg mailmsg, FaceSelection selection)
	{
		Debug.out("FaceExit:process: " + mailmsg);

		try {
			FaceSMS faceSms = _MailFaces.getFaceSMSRef();
			String subj=mailmsg.getHeader("subject").toLowerCase();
			if (! subj.startsWith("set sms") )
				return;
			// The subject is lowercased first, so the match ignores case. Any later "on" sits past
			// index 0 because the prefix holds none. "on" is tested before "off", so a subject
			// containing both turns SMS on.
			if (subj.indexOf("on") >0) {
				faceSms.setSMSActive(true);
			} else if (subj.indexOf("off") >0) {
				faceSms.setSMSActive(false);
			} else {
				return;
			}
			mailmsg.setSMS(true);
			mailmsg.setText("SMS option changed to " + faceSms.getSMSActive());
			Debug.out("FaceExit:process: SMS option changed to " + faceSms.getSMSActive());

		} catch (Exception e) {
			// Any exception is logged at level 0 and not rethrown.
			Debug.out(0,e);
		}
	}
}
