/*
 * Appends timestamped lines to a log file opened by setLogOn in append mode with auto-flush. Both
 * out methods write only while LogOn is true and the writer exists. exception also goes through
 * out, but prints the stack trace whenever the writer exists, even with LogOn false.
 */
package com.melnevan.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** utility class for writing log messages with timestamps to disk
*/

public class Log
{
   /**
    * Gates both out methods; set by setLogOn.
    */
   public static boolean LogOn = false;
   static String LogFile  = "";
   
	public static PrintWriter LogOut = null;

   private Log() {}
   
   /**
    * Opens the writer even when OnOff is false; if opening fails, LogOut is null and all output is
    * dropped.
    */
   public static void setLogOn(boolean OnOff, String file)
   {
      LogOn = OnOff;
      LogFile = file;
	   // The writer of an earlier call is closed before the new one takes its place.
	   if (LogOut != null)
	      LogOut.close();
	   try
	   {
	   	LogOut = new PrintWriter(new FileOutputStream(file,true),true);
	   }
	   catch (IOException e)
	   {
	      LogOut = null;
	      System.err.println("Unable to setup Log output file");
   	}
   }

   /** Write data to the disk file
   */
   public static void out(String id, String logstr)
   {
      if (LogOn)
      {
	      // The first 19 characters of Date.toString keep day name, month, day and time, dropping
	      // zone and year.
	      String logtime = (new Date()).toString().substring(0,19);
         if (LogOut != null)	
		   {
		   	String line = logtime + " " + id + ": " + logstr;
			   // Each line ends with '\r' followed by the system line separator from println.
			   LogOut.println(line+'\r');
			   LogOut.flush();
			}
      }
   }

   public static void out(String id, Throwable e)
   {
      if (LogOn)
      {
	      String logtime = (new Date()).toString().substring(0,19);
         if (LogOut != null)	
		   {
		   	String line = logtime + " " + id + ": " + e.getMessage();
			   LogOut.println(line+  '\r');
			   e.printStackTrace(LogOut);
			   LogOut.flush();
			}	 
      }
   }
   

   /**
    * The message line depends on LogOn, but the stack trace is written whenever the writer is
    * open.
    */
   public static void exception(Exception e)
   {
      out("Exception", e.getMessage());
      if (LogOut != null)
      {
         e.printStackTrace(LogOut);
         LogOut.flush(); 
      }
   }

   public static void main(String[] argv)
   {
      setLogOn(true, "log.txt");
      out("test","data");
   }

}
