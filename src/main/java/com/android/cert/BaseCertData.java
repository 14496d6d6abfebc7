/*
 * Holds fixed hex-digit certificate fields, exposes each through a getter, and joins them in one
 * fixed order into a single string.
 */
package com.android.cert;

public class BaseCertData {	
	private String Provider = "B9E3B6AB44010001"; //64bit
	private String Type	    = "1A";               //8bit
	private String Version  = "01";		          //8bit
	private String ID       = "44014401164910000001";//80bit
	private String SignedDate = "20160106";      //32bit
	
	public void BaseCertData()
	{
		
	}
	
	public String getProvider() {
		return Provider;
	}
	public String getType() {
		return Type;
	}
	public String getVersion() {
		return Version;
	}
	public String getID() {
		return ID;
	}
	public String getSignedDate() {
		return SignedDate;
	}	
	
	public String build15File()
	{
		// Lengths 16+2+2+20+8 give a 48-character result, 192 bits at four bits per digit,
		// matching the field widths noted above.
		return Provider + Type + Version + ID + SignedDate;
	}
}
