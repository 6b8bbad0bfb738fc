/*
 * Plays local audio clips on a background thread, fed through a 16-slot queue of URL strings.
 * run() reads the AudioSupport option. When that option is on, it takes strings from the queue and
 * plays them one by one until anything is thrown, then marks itself inactive. queuePut only
 * enqueues while active, so strings put before run() has read the option, or after a failure, are
 * dropped.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;
import com.melnevan.util.Queue;

import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import java.applet.Applet;

public class FaceAudio implements Runnable {
    private static FaceAudio _FaceAudio;
    private Queue  _Queue;
    private boolean _Active = false;

    public FaceAudio() {
        _Queue = new Queue(16);
        // The static reference holds the last instance built.
        _FaceAudio = this;
    }

    public void run() {
        _Active = FaceOptions.getRef().getBoolean("AudioSupport", true);
        if (_Active) {
            Debug.out("FaceAudio.run():");
            
            try {
                while (true) {
                    String audiourl = (String) _Queue.get();
                    Debug.out("Playing "+audiourl);

                    play(audiourl);
                }
            }
            catch (Throwable e) {
                Debug.out("FaceAudio: Exception in run(); ", e);
            }
            finally {
                Debug.out(0, 
                    "Audio support is not available");
                _Active = false;
            }
        }
        else {
            Debug.out("FaceAudio is not active");
        }
    }

    public void queuePut(Object obj) {
        if (_Active) {
            _Queue.put(obj);
        }
    }

    private void play(String urlstr) {
        URL audioURL = null;
        String filename = null;

        if (urlstr.startsWith("file:./")) {
            filename = urlstr.substring(7);
        }

        if (urlstr.startsWith("file:")) {
            filename = urlstr.substring(5);

            // Extra slashes of file:/// are dropped down to one, so an absolute path stays absolute.
            while (filename.startsWith("//")) {
                filename = filename.substring(1);
            }

            File file = new File(filename);
            if (file.exists()) {
                // The absolute path is rebuilt into a file URL with forward slashes in place of
                // the platform separator.
                urlstr = "file:///" + file.getAbsolutePath().
                    replace(File.separatorChar, '/');
                Debug.out("url="+urlstr+" filename=" + filename);
                try {
                    Debug.out(urlstr);
                    audioURL = new URL(urlstr);
                }
                catch (MalformedURLException e) {
                    MsgDialog.create(
                            "Invalid Audio specification:\n"
                            + "  "+urlstr);
                }

                if (audioURL != null) {
                    Debug.out(audioURL.toString());
                    AudioClip audioClip = Applet.newAudioClip(audioURL);

                    audioClip.play();
                    try {
                        // Each clip is only started here; sleeping five seconds keeps queued clips
                        // at least that far apart.
                        Thread.sleep(5000);
                    }catch(Exception ex) {};
                }
                else {
                    MsgDialog.create(
                            "Null Audio specification:\n"
                            + "  " +urlstr);
                }
            }
            else {
                MsgDialog.create(
                    "Selected local audio file "+urlstr +
                    " does not exist.");
            }
        }
        else {
            // Any string not starting with file: is refused, so remote clips are never fetched.
            MsgDialog.create(
                "Audio file "+ urlstr + 
                " must be a local file.");
        }
    }

}
