/*
 * Holds one chat message and turns it to and from a single text line. The constructor stamps a new
 * UID and the current UTC time. serializeToString joins a type tag and key=value fields with
 * Const.SEPARATOR, and deserializeFromString finds the first line that starts with that tag and
 * copies back the fields it recognises.
 */
package cz.valdetix.radicalchat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextMessage 
{
	
	/**
	 * Set on creation.
	 */
	public String UID = "";
	
	/**
	 * Set on creation.
	 */
	public String timeUTC = "";
	
	public String message = "";
	public String color = "";
	public String fromClientUID ="";
	public String fromClientNickName ="";
	public String toClientUID ="";
	
	public TextMessage()
	{
		UID = Const.generateNextContinuousUID();
		Date dateNow = new Date();
		// The pattern gives the year first, down to seconds, all joined by hyphens and with no
		// spaces.
		DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	    // Formatting in UTC makes the stamp independent of the server's own time zone.
	    isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	   	timeUTC = isoFormat.format(dateNow);
	}
	
	public String serializeToString()
	{
		return "TextMessage"+Const.SEPARATOR+
				"UID="+UID+Const.SEPARATOR+
				"timeUTC="+timeUTC+Const.SEPARATOR+
				"message="+message+Const.SEPARATOR+
				"color="+color+Const.SEPARATOR+
				"fromClientUID="+fromClientUID+Const.SEPARATOR+
				"fromClientNickName="+fromClientNickName+Const.SEPARATOR+
				"toClientUID="+toClientUID+
				Const.NEWLINE;

	}
	
	public void deserializeFromString(String pValue)
	{
		
		// String.split treats Const.NEWLINE as a regular expression, and the same holds for
		// Const.SEPARATOR below.
		String[] arr = pValue.split(Const.NEWLINE);
		
		String[] textMessageData = null;
		
		for (int i=0; i<arr.length; i++)
		{
			// indexOf equal to 0 means the line starts with the tag, so only a line such as
			// "TextMessage" followed by the separator is taken.
			if (arr[i].indexOf("TextMessage"+Const.SEPARATOR)==0)
			{
				textMessageData = arr[i].split(Const.SEPARATOR);
				break;
			}
		}
		// If no tagged line is found, every field keeps its current value.
		if (textMessageData==null){return;}
		
		// Only message, color and the three client fields are read back; UID and timeUTC keep the
		// values this object's constructor set.
		for (int i=0; i<textMessageData.length; i++)
		{
			
			String subval = "message";
			if (textMessageData[i].indexOf(subval+"=")==0)
			{
				// The text after "key=" is kept; for example, "color=red" gives "red".
				message = textMessageData[i].substring(subval.length()+1);
			}					
			
			subval = "color";
			if (textMessageData[i].indexOf(subval+"=")==0)
			{
				color = textMessageData[i].substring(subval.length()+1);
			}		
			
			subval = "fromClientUID";
			if (textMessageData[i].indexOf(subval+"=")==0)
			{
				fromClientUID = textMessageData[i].substring(subval.length()+1);

			}		
			
			subval = "fromClientNickName";
			if (textMessageData[i].indexOf(subval+"=")==0)
			{
				fromClientNickName = textMessageData[i].substring(subval.length()+1);

			}		

			subval = "toClientUID";
			if (textMessageData[i].indexOf(subval+"=")==0)
			{
				toClientUID = textMessageData[i].substring(subval.length()+1);
			}		

		}
		

	}	

}
