/*
 * Forwards an incoming mail message as an SMTP mail to a configured SMS address, with the subject,
 * sender and body trimmed to fit a length budget. The constructor reads the options once and
 * registers a listener that rereads them on ID_OPTIONS_CHANGED. The active flag, target address,
 * length limit and SMTP session therefore follow option changes. sendSMS passes over messages when
 * SMS is inactive or when they carry an X-MAILFACES-COPY header; otherwise it builds a MimeMessage
 * and hands it to Transport.send, with getText doing the body trimming.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Log;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
* FaceSMS. Manages the SMS function. (Send mail message as text message to cell phone.)
*/
public class FaceSMS{

	private MailFaces _MailFaces;
	private FaceOptions _Options;
	private String  _SmsEmail = null; // SMS email address
	private int     _SmsMaxLength = 160; // SMS maximum message length
	private boolean _SmsActive = false; // do not send SMS by default
	private Session _Session = null;

	/**
	* Construct FaceSMS.
	*/
	public FaceSMS(){
		_MailFaces = MailFaces.getRef();
		_Options = _MailFaces.getFaceOptionsRef();
		refreshOptions();

		_MailFaces.addFaceEventListener(new FaceEventListener(){
			public void actionPerformed( FaceEvent e){
				if ( e.getID() == FaceEvent.ID_OPTIONS_CHANGED){
					refreshOptions();
				}
			}});
	}

	/**
	* refreshOptions. Get options.
	*/
	public void refreshOptions(){

		// The active flag and the length limit use their current values as defaults, so a missing
		// option keeps the last setting, while a missing SmsEmail becomes null.
		_SmsActive = _Options.getBoolean("SMS",_SmsActive);
		_SmsEmail = _Options.get("SmsEmail",null);
		String host = _Options.get("SendMailHost","localhost");
		_SmsMaxLength = _Options.getInt("SmsMaxLength",_SmsMaxLength);
		Debug.out("FaceSMS: email=" + _SmsEmail);

		// create some properties and a Session of their own
		Properties props = System.getProperties();
		props.put( "mail.smtp.host", host);

		// The session is built anew from the SendMailHost option and kept for sendSMS; the default
		// Session would keep the properties it was first made with.
		_Session = Session.getInstance( props, null);
	}

	/**
	* sendSMS.	Send this Mailmsg as SMS message to phone (as text message).
	*/
	public void sendSMS( Mailmsg mailmsg){
		if ( !getSMSActive()){
			Debug.out("FaceSMS:sendSMS: inactive. " + mailmsg);
			// When SMS is off, a message marked for SMS copying has its copy address set back to
			// null.
			if ( mailmsg.getSMSCopy()){
				mailmsg.setCopyAddress(null);
			}
			return;
		}
		// Only messages without a non-empty X-MAILFACES-COPY header are forwarded, so a copy does
		// not produce a second SMS.
		if ( mailmsg.getHeader(FaceMailbox.COPY_HEADER).length() > 0){
			Debug.out("FaceSMS: Current message is a copy of original message");
			return;
		}
		Debug.out("FaceSMS:sendSMS: " + mailmsg);
		try {
			int cum = 0;
			// create a message
			MimeMessage message = new MimeMessage( _Session);

			// set the subject
			String subject = mailmsg.getHeader("subject");
			cum += subject.length();
			message.setSubject(subject);

			// set the from address
			String from = mailmsg.getHeader("from");
			Address address = new InternetAddress( from );
			message.setFrom( address );
			cum += address.toString().length();

			// set the text
			// A subject and sender that use up the budget leave an empty body.
			int left = Math.max(0, _SmsMaxLength - cum);
			String text = getText(mailmsg,left);
			message.setText(text);

			// add the recipient
			Address toAddress = new InternetAddress( _SmsEmail );
			message.addRecipient( Message.RecipientType.TO, toAddress );

			// send the message
			Transport.send( message );

			if (Debug.ON) Debug.out("FaceSMS: To: " + _SmsEmail + " Sent " + mailmsg + "\n" +
				" body: " + " " + text);
			if (Log.LogOn) Log.out("SMS","To: " + _SmsEmail + " Sent " + mailmsg);
		} catch ( Exception e ){
			Debug.out( 0, "FaceSMS: Exception: " + e.getMessage() +
				"\n while sending SMS message for " + mailmsg);
			if ( Debug.ON ) Debug.out( 0, e);
		}
	}

	// return a string which can be displayed on the screen of a cell phone.
	protected String getText(Mailmsg mailmsg, int max){
		// Text longer than max is rebuilt line by line. A run of quoted '>' lines collapses to a
		// single '> ...' line, and each kept line costs its length plus one for the newline. The
		// first line that no longer fits is cut to max-1 characters and ends the loop. For
		// example, with max 10, "hello" is kept and leaves 4, then "world!" is cut to "wor".
		StringBuffer returns = new StringBuffer( max);
		String text = mailmsg.getText();
		boolean quote = false;
		if ( text == null) {
			// A message with no text is sent with "?" as its body.
			returns.append("?");
		} else if ( text.length() > max ){
			StringTokenizer st = new StringTokenizer( text, "\n");
			String line;
			while( st.hasMoreTokens()){
				line = st.nextToken();
				if ( line.startsWith(">")){
					if ( quote) {
						continue;
					}
					quote = true;
					line = "> ...";
				} else {
					quote = false;
				}
				if ( max > line.length()) {
					max -= line.length() + 1;
					returns.append( line);
					returns.append("\n");
				} else {
					if ( max != 0) returns.append( line.substring(0,max-1));
					break;
				}
			}
		} else { // less than max in length
			returns.append( text );
		}

		return returns.toString();
	}

	/**
	* setSMSActive. Turn SMS sending on or off.
	*/
	public void setSMSActive( boolean onOff){
		_SmsActive = onOff;
		// Keeps the frame's SMS indicator in step with the flag.
		_MailFaces.getFaceFrameRef().setSMSActive(onOff);
	}
	
	/**
	* getSMSActive. Are we sending SMSs?
	*/
	public boolean getSMSActive(){
		return _SmsActive;
	}

}
