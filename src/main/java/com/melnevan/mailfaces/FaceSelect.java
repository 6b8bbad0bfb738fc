/*
 * Holds the ordered rule list for one selection type, read from the options list named by that
 * type, and matches mail messages against it. setup must run before selectImage: it parses each
 * option statement into a FaceSelection and keeps the valid ones packed at the front of the array.
 * selectImage tries the rules in order and applies a match to the message: the delete flag, the
 * SMS and copy or move settings, the image and audio URLs, and an optional exit hook.
 */
package com.melnevan.mailfaces;

import com.melnevan.util.Debug;

/**
* FaceSelect is a list of selections used to choose the face images to be displayed.
* There is a list of selections for SELECT and for KILLSELECT.
*/
public class FaceSelect{

	private String[] 		_SelectList;
	private FaceSelection[] _Selections;
	private int				_SelectCount; // number valid in _Selections
	private String  		_Type; // selection type, e.g. SELECT or KILLSELECT
	private MailFaces		_MailFaces;
	public static final String KILLSELECT="KILLSELECT";
	public static final String SELECT="SELECT";
	/**
	* SELECTAFTER selections stay matched even when no image URL is assigned.
	*/
	public static final String SELECT_AFTER="SELECTAFTER";
	public static final String NAMED_SELECT="NAMEDSELECT";
	private FaceGroup _FaceGroup = null;
	FaceExit _ExitInstance = null;
	String   _ExitName = null;
	
	public FaceSelect( String type){

		_Type = type.toUpperCase();
		_MailFaces = MailFaces.getRef();
		_FaceGroup = FaceGroup.getRef();
	}
	
	/**
	* setup will create the selection list
	*/
	public void setup(){
		
		_SelectList = FaceOptions.getRef().getList( _Type);
		int n = _SelectList.length;
		int k = 0;
		_Selections = new FaceSelection[ n];
		for ( int i=0; i < n; i++){
			String statement = _SelectList[i];
			if (Debug.ON) Debug.out("FaceSelect: "+ statement);
			FaceSelection selection = FaceSelection.getFaceSelection( _Type, statement);
			// Invalid statements are dropped, so _SelectCount can be smaller than the list length
			// and the slots after it stay null.
			if ( selection.isValid()){
				_Selections[k] = selection;
				k++;
			}
		}
		_SelectCount = k;
	}
	
	
	/**
	* selectImage
	* @param mailmsg Specific Mailmsg which will be used to select.
	* @return The selection which was match or null if no match.
	*/
	public FaceSelection selectImage(Mailmsg mailmsg){
		boolean found=false;
		FaceSelection selection=null;
		String addr = null;
		
		if ( Debug.ON ) Debug.out("FaceSelect.selectImage: " + mailmsg);
		for (int i=0; i < _SelectCount && !found; i++) {
			selection = _Selections[i];
			if (selection.selectImage(mailmsg)){
				found = true;
				if ( Debug.ON ) Debug.out("FaceSelect.selectImage: " + selection);
				if ( selection.getAutoDelete()){
					mailmsg.setDeleteFlag(true);
				}
				// Routing settings are applied only to messages without an X-MAILFACES-COPY
				// header, so a copied message does not pick up SMS, copy or move settings again.
				if (mailmsg.getHeader(FaceMailbox.COPY_HEADER).length() == 0) {
					if ( selection.getSMS()){
						mailmsg.setSMS(true);
					}
					if ( selection.getSMSCopy()){
						mailmsg.setSMSCopy(true);
					}
					if (( addr=selection.getCopyAddress()) != null){
						mailmsg.setCopyAddress(addr);
						_MailFaces.setFlagCheckMail(true);
					}
					if (( addr=selection.getMoveAddress()) != null){
						// A move is a copy to the given address plus marking the original for
						// deletion.
						mailmsg.setCopyAddress(addr);
						mailmsg.setDeleteFlag(true);
						_MailFaces.setFlagCheckMail(true);
					}
				} 
				mailmsg.setImageURL(selection.getImageURL());
				mailmsg.setAudioURL(selection.getAudioURL());
				FaceExit exit = selection.getExit();
				if ( exit != null){
					try{
						exit.process(mailmsg,selection);
					} catch ( Throwable t){
						Debug.out(t);
					}
				}
				// for SELECTs, if URL not assigned, then not selected
				if (( _Type.equals(SELECT)) && ( mailmsg.getImageURL()==null)){
					found = false;
				}
			}
		}

		// return the matching selection, or null
		return (found)?selection:null;
	}
	
}
