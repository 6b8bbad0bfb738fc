/*
 * Holds the startup properties in one static instance created by create. That method loads an
 * existing file, or otherwise starts with just a Version entry and writes it out. getRef returns
 * the instance, which stays null until create runs. save writes every entry to the file name
 * create was given. Failures are logged, not thrown.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class FaceProperties extends Properties {

    private static FaceProperties  _Properties;
    private static String          _Filename;

    public static FaceProperties create(String filename) 
    {
        _Filename = filename;

	// A second create replaces both the shared instance and the file name that save writes to.
	if(_Properties != null)
	  Debug.out("FaceProperties.create(): Warning.  Already created.");

        _Properties = new FaceProperties();

        try {
            File propFile = new File(_Filename);

            if(propFile.exists()) {
                FileInputStream in = new FileInputStream(propFile);
                _Properties.load(in);
                in.close();
            } else {
                _Properties.put("Version", MailFaces.version());
                _Properties.save();
            }
        } catch (Exception e) {
            Debug.out("FaceProperties: "+e.getMessage());
        }

        return _Properties;
   
    }

   public static FaceProperties getRef() {
       return _Properties;
   }


    public synchronized void save() {
        String header = "#MailFaces Initialization file";

        try {
            // Overwrites the whole file with all current entries under a comment header.
            FileOutputStream out = new FileOutputStream(_Filename);
            super.save(out, header);
            out.close();
        } catch (Exception e) {
            Debug.out("FaceProperties.save(): "+e.getMessage());
        }

    }

    /**
     * Exercises create, put through both references, and save against a.ini with debug output on.
     */
    public static void main(String[] args)
    {
	Debug.setDebugOn(true);
        FaceProperties  properties = FaceProperties.create("a.ini");
	String          test;

	test = properties.getProperty("Test1");
	Debug.out("Test1="+test);
	properties.put("Test1","This is a test");
	getRef().put("Test2","This is another test");
        properties.save();
    }
     

}
