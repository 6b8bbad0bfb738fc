/*
 * Collects the messages that share one displayed picture, keyed by each message's key, and keeps a
 * running count that it pushes to the attached button. The board calls the two-argument update for
 * the first message, before any button is attached, and then attaches the button. Later additions
 * and removals go through the one-argument update.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

public class Face {
    private String                  _URLstr = null;  // URL of image
    private Mailmsg             _Mailmsg;
    private FaceButton          _FaceButton;
    private FaceBoard           _FaceBoard;
    private Hashtable           _Mailmsgs = new Hashtable(10);
    private int                 _Number;

    Face(FaceBoard faceboard) {

        _FaceBoard = faceboard;
    }


    public void reset() {
        if (_FaceButton != null) {
            _FaceButton.reset();
        }
    }

    public synchronized void update(Mailmsg mailmsg,
                                String imageurl) {
        _Mailmsgs.put(mailmsg.getKey(), mailmsg);
        _Number++;
        _URLstr = imageurl;
    }

    /**
     * _Number moves by one on each call, whatever the table holds. A zero count is left for the
     * board, which then takes the button away.
     */
    public synchronized void update(Mailmsg mailmsg) {
        // ActionRemove removes the message from this face
        if (mailmsg.getAction() == Mailmsg.ActionRemove) {
            _Number--;
            _Mailmsgs.remove(mailmsg.getKey());
        }
        else {
            _Mailmsgs.put(mailmsg.getKey(), mailmsg);
            _Number++;
        }

        if (_Number != 0) {
            if (_FaceButton == null) {
                Debug.out("Face.update() Internal error");
            }
            else {
                _FaceButton.setCount(_Number);
            }
        }
    }

    public int getNumber() { return _Number; }

    public void setButton(FaceButton button) { _FaceButton = button; }
    public FaceButton getButton() { return _FaceButton; }


    /**
     * The array order follows hashtable enumeration, so it is unspecified.
     */
    public synchronized Mailmsg[] getMailmsgs() {
        int n = _Mailmsgs.size();
        Mailmsg[] mailmsgs = new Mailmsg[n];
        Enumeration e = _Mailmsgs.elements();

        int i = 0;
        while (e.hasMoreElements()) {
            mailmsgs[i] = (Mailmsg) e.nextElement();
            i++;
        }

        return mailmsgs;
    }

}
