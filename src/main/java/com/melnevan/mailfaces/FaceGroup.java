/*
 * Builds named groups of e-mail addresses from the GROUP option list and tests whether a message's
 * sender belongs to one. refreshOptions splits each statement into a group name and a file name,
 * reads that file through getAddressesFromFile, and stores the result in _GroupTable.
 * getAddressesFromFile picks one address per line with parseEudora or parseCSV. resolve reduces
 * the From and then the Reply-To header with parseEmailAddress and looks the result up in the
 * group's table. The constructor registers the instance for getRef and reloads the groups whenever
 * the options-changed event arrives.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//******************************************************
//FaceGroup
//******************************************************
public class FaceGroup
{
    /**
     * Last constructed instance, returned by getRef; null until a FaceGroup has been built.
     */
    private static FaceGroup _FaceGroup = null;
	private FaceOptions _Options;
	private String[]    _GroupList;
	private int         _GroupCount;
    /**
     * Maps a group name to a Hashtable whose keys are the members' lowercase addresses; the values
     * are empty strings and only key presence is tested.
     */
    private Hashtable   _GroupTable = null;
    
    public static FaceGroup getRef()
	{
		return _FaceGroup;
	}
	public FaceGroup()
	{
		_Options = FaceOptions.getRef();
        // Assigned before refreshOptions, so getRef already returns this object while the groups
        // load.
        _FaceGroup = this;
		
		refreshOptions();
		MailFaces.getRef().addFaceEventListener(new FaceEventListener()
		{
			public void actionPerformed(FaceEvent e)
			{
				// options changed
				if (e.getID() == FaceEvent.ID_OPTIONS_CHANGED)
				{
					FaceGroup.this.refreshOptions();
				}
			}
		});
	}
	
	public void refreshOptions()
	{
		_GroupList = FaceOptions.getRef().getList("GROUP");
		boolean groupDisplay = FaceOptions.getRef().getBoolean("GroupDisplay", false);
		_GroupCount = 0;
        int n = _GroupList.length + 1;
        String statement;
		String groupname;
		String filename;
        String tokens[];
		Hashtable groups;
        // A new table replaces the old one, so a group dropped from the options disappears on
        // refresh.
        _GroupTable = new Hashtable(n);
		int k = 0;
		for (int i = 0; i < _GroupList.length; i++)
		{
			statement = _GroupList[i];
			
			Debug.out("FaceGroup: "+statement);
			tokens = parseStatement(statement);
			
			if (Debug.ON)
			{
				StringBuffer sb = new StringBuffer("FaceGroup: ");
				for (int di = 0; di < tokens.length; di++)
				{
					sb.append(di+": "+tokens[di]+" ");
				}
				Debug.out(0, sb.toString());
			}
			
			// parseStatement nulls the first token when a statement has more than three tokens,
			// and an empty statement has no first token, so both are skipped. With only one token
			// the file name is null; new File(null) then throws inside getAddressesFromFile, so
			// the group is stored empty.
			if (tokens[0] != null)
			{
				groupname = tokens[0];
				filename  = tokens[1];
                
                Debug.out("FaceGroup: " + groupname + " " + filename);
				
				groups = getAddressesFromFile(filename);
				
				_GroupTable.put(groupname, groups);
			}
		}
		_GroupCount = k ;
		
		if (groupDisplay)
		{
			display();
		}
	}
	/**
	 * Splits on whitespace into at most three tokens, unused slots left null: "friends
	 * friends.csv" gives {"friends", "friends.csv", null}. A fourth token shows an error dialog
	 * and nulls the first token.
	 */
	private String[] parseStatement(String statement)
	{
		StringTokenizer tstr;
		String token;
		final int MAX = 3;
		int n = 0;
        String tokens[] = new String[MAX];
		tstr = new StringTokenizer(statement);
		while (tstr.hasMoreTokens())
		{
			if (n < MAX)
			{
				token = tstr.nextToken();
                tokens[n] = token;
				n++;
			}
			else
			{
				Debug.out(0, "Too many tokens. "+statement);
				String errorMsg = "Error parsing Statement: " + statement + "\n"
					+ "Too many parameters";
				MsgDialog.create(errorMsg);
                tokens[0] = null;
				break;
			}
	    }
        return tokens;
	}
	/**
	 * Any exception, such as a missing file, shows a dialog and returns the addresses collected
	 * before the failure, possibly none.
	 */
	private Hashtable getAddressesFromFile(String filename)
	{
		Hashtable group = new Hashtable(100);
		BufferedReader bufferReader = null;
		
		try
		{
	        File          file;
	        FileReader    fileReader;
	        String        line;
		    String email;
		    file = new File(filename);
			fileReader   = new FileReader(file);
		    bufferReader = new BufferedReader(fileReader);
			while (true)
			{
				line = bufferReader.readLine();
				if (line == null)
				{
					break;
				}
				// Eudora address book lines start with "alias " or "note ", anything else is CSV
				if (line.startsWith("alias ") || line.startsWith("note "))
				{
					email = parseEudora(line);
				}
				else
				{
					email = parseCSV(line);
				}
				
				if (email != null)
				{
					email = email.toLowerCase();
					Debug.out("Group email=" + email);
					// Only the key matters, so an address listed twice is simply stored once.
					group.put(email,"");
				}
			}
		}
		catch(Exception e)
		{
			Debug.out(0, e);
			String errorMsg = "Error reading Group file: " + filename + "\n"
				+ e.getMessage();
			MsgDialog.create(errorMsg);
		}
		finally
		{
			// The file is released whether it was read to the end or not.
			try
			{
				if (bufferReader != null) bufferReader.close();
			}
			catch (IOException e) {}
		}
		return group;
	}
	
    private String parseCSV(String csv)
	{
		String token = null;
		StringTokenizer tstr;
	    tstr = new StringTokenizer(csv,",");
		while (tstr.hasMoreTokens())
		{
			// A space after the comma is not part of the field.
			token = tstr.nextToken().trim();
			if (token.indexOf("@") > 0)
			{
				if (token.startsWith("\""))
				{
					token = token.substring(1);
				}
				if (token.endsWith("\""))
				{
					token = token.substring(0, token.length() - 1);
				}

				if (token.indexOf("<") >= 0)
				{
					token = parseEmailAddress(token);
				}
				break;
			}
			token = null;
		}
		return token;
	}
	private String parseEudora(String line)
	{
		String token = null;
		StringTokenizer tstr;
		if (line.startsWith("alias "))
		{
			tstr = new StringTokenizer(line);
			int i = 0;
			while (tstr.hasMoreTokens())
			{
				token = tstr.nextToken();
				i++;
				if (token.indexOf("@") >  0)
				{
					if (token.startsWith("\""))
					{
						token = token.substring(1);
					}
					if (token.endsWith("\""))
					{
						token = token.substring(0, token.length() - 1);
					}
					if (token.indexOf("<") >= 0)
					{
						token = parseEmailAddress(token);
					}
					return token;
				}
				token = null;
			}
		}
		return token;
	}
	/**
	 * An unknown group name gives false. Otherwise the result is true when the From address, or
	 * failing that the Reply-To address, is a member.
	 */
	public boolean resolve(String group, Mailmsg mailmsg)
	{
	    if (Debug.ON)
	    {
	        Debug.out("FaceGroup.resolve: " + group + " " + mailmsg);
	    }
	    Hashtable table = (Hashtable)_GroupTable.get(group);
	    if (table == null)
	    {
	        Debug.out(0, "Group " + group + " Not found.");
	        return false;
	    }
	    String email = mailmsg.getHeader("from");
		email = parseEmailAddress(email);

		// The match works because both the stored addresses and this header address are lowercase.
		String test = (String)table.get(email);
		if ( test != null)
		{
			return true;
		}
		
		email = mailmsg.getHeader("reply-to");
		email = parseEmailAddress(email);
		
		test = (String)table.get(email);
		if ( test != null )
		{
			return true;
		}
		
	    return false;
	}
	
	private String parseEmailAddress(String email)
	{
		int i = 0;
		
		if ((i = email.indexOf("<")) >= 0)
		{
			email = email.substring(i+1);
			if ((i = email.indexOf(">")) >= 0)
			{
				email = email.substring(0,i);
			}
		}
		email = email.toLowerCase();
		return email;
	}
	/**
	 * Prints each group name and its members to standard output, in the tables' enumeration order.
	 */
	public void display()
	{
		Enumeration keys;
		Enumeration members;
        String groupname;
        String memberEmail;
        Hashtable group;
        
        keys = _GroupTable.keys();
        while (keys.hasMoreElements())
        {
            groupname = (String)keys.nextElement();
            System.out.println("Group: " + groupname);
            group = (Hashtable)_GroupTable.get(groupname);
	        members = group.keys();
	        while (members.hasMoreElements())
	        {
	            memberEmail = (String)members.nextElement();
	            System.out.println("  " + memberEmail);
	        }
        }
	}
}
