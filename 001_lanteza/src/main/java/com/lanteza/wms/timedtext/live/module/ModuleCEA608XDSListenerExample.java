/*
 * Logs the XDS (extended data services) commands that CEA-608 decoding finds on each new live
 * stream. onAppStart reads three decoder logging flags from the application properties and logs
 * them. onStreamCreate then creates a decoder for the stream with field 2 and XDS parsing enabled
 * and registers an XDSListener on it. The decoder hands that listener batches of XDSCommand
 * objects, and the listener writes one log line for each command. The format of that line depends
 * on the command code.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	private IApplicationInstance applicationInstance = null;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;

	public ModuleCEA608XDSListenerExample()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		WMSProperties appProperties = appInstance.getProperties();

		log608AsSCC = appProperties.getPropertyBoolean(JSON.copyValueOf("", 24 + 105), log608AsSCC);
		verboseLogging = appProperties.getPropertyBoolean(Base64.endsWith(47 * 15, ""), verboseLogging);
		log608AsRaw = appProperties.getPropertyBoolean(JSON.copyValueOf("", -16 - 20), log608AsRaw);
		
		getLogger().info(JSON.copyValueOf("", 69 - 25) + appInstance.getContextStr() + JSON.copyValueOf("", -33 - 27) + log608AsSCC);
		getLogger().info(Base64.endsWith(25 * 57, "") + appInstance.getContextStr() + Base64.endsWith(5 * 55, "") + log608AsRaw);
		getLogger().info(JSON.copyValueOf("", -56 - -59) + appInstance.getContextStr() + JSON.copyValueOf("", 43 + 14) + verboseLogging);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("", 33 + 91) + appInstance.getContextStr() + "");
	}

	public void onStreamCreate(IMediaStream stream)
	{
    	// Field 2 is switched on here, unlike the caption module's default, and XDS parsing is
    	// enabled so that onXDSAdded receives commands. The decoder is not stored; the listener
    	// registration is the only link to it.
    	CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
    	decoder.setEnableField2(true);
    	decoder.setXDSParsingEnabled(true);
    	decoder.setLog608AsSCC(log608AsSCC);
    	decoder.setLog608AsRaw(log608AsRaw);
    	decoder.setVerboseLogging(verboseLogging);
    	decoder.addCaptionListener(new XDSListener());
	}

	/**
	 * Ignores caption text and logs only XDS commands, in the order each batch lists them.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
	    private boolean logCaptionUnused = false;
	    
	    private boolean logXdsFlagB = false;
	    private boolean logXdsFlagC = false;
	    
	    private int maxWarnMessages = 20;
	    
	    private String languageId = Locale.getDefault().getISO3Language();
	    private int trackNumber = 99;
	    
	    private int idleTimeToFlushDecoder = 250;
	    private long lastXdsTime = -1;
			    	    	    	    	    
	    @Override
	    public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
	    {
	    	// N/A
	    }

		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
		{
			for (XDSCommand xdsCommand : xdsCommands)
				logCommand(xdsCommand);
		}
		
	    private final void logCommand(XDSCommand cmd)
	    {
	    	String logMessage = "";
	    	
	    	cmd.toString();
	    	
	    	// The mask clears bit 7 of both bytes before the switch compares the code, so 0x8184
	    	// becomes 0x0104. The formatters still look up the command name from the unmasked
	    	// code.
	    	int xdsInt = cmd.getCommand() & 0x7F7F;
	
	    	// The masked code selects the formatter. Codes 0x0104 and 0x0304 get program-type
	    	// names, the listed string-carrying codes get their bytes rendered as text, and every
	    	// other code gets its raw bytes.
	    	switch(xdsInt)
	    	{
	    		// formatProgramTypes
	    		case 0x0104:
	    		case 0x0304:
	    			logMessage = formatProgramTypes(cmd);
	    			break;
	    			
	    		// formatCommandBytesAsString
	    	   	case 0x0103:
	        	case 0x0110:
	        	case 0x0111:
	        	case 0x0112:
	        	case 0x0113:
	        	case 0x0114:
	        	case 0x0115:
	        	case 0x0116:
	        	case 0x0117:
	        	case 0x0303:
	        	case 0x0310:
	        	case 0x0311:
	        	case 0x0312:
	        	case 0x0313:
	        	case 0x0314:
	        	case 0x0315:
	        	case 0x0316:
	        	case 0x0317:
	        	case 0x0501:
	        	case 0x0502:
	        	case 0x0902:
	    			logMessage = formatCommandBytesAsString(cmd);	    			
	    			break;
	
	    		default:
	    			logMessage = formatCommandBytes(cmd);
	    	}
	    	
	    	WMSLoggerFactory.getLogger(null).info(logMessage);
	
	    }
	    
	    private final String formatCommandBytesAsString(XDSCommand xdsCommand)
	    {
	    	String commandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());		
	    	return commandStr + Base64.endsWith(111 - 86, "") + xdsCommand.getBytesAsString() + "";
	    }
	    
	    /**
	     * For a command with no payload, it returns the name plus a fixed suffix. Otherwise it
	     * appends each byte in turn by reformatting the string built so far, which for n bytes
	     * means n String.format calls.
	     */
	    private final String formatCommandBytes(XDSCommand xdsCommand)
	    {
	    	String commandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());		
	    	
	    	ArrayList<Byte> xdsBytes = xdsCommand.getBytes();
	    	if (xdsBytes.isEmpty())
	    		return commandStr + Base64.endsWith(35 - -14, "");
	    	
	    	commandStr = commandStr + Base64.endsWith(67 + 73, "");
			for (Byte xdsByte : xdsBytes)
				commandStr = String.format(Base64.endsWith(78 - 18, ""), commandStr, xdsByte);
		
			return commandStr + "";
	    }
	    
	    /**
	     * Uses the same empty-payload rule as formatCommandBytes. Each payload byte is mapped to a
	     * program-type name through CEA608XDSUtils and appended in order.
	     */
	    private final String formatProgramTypes(XDSCommand xdsCommand)
	    {
	    	String commandStr = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());		
	    	
	    	ArrayList<Byte> programTypeXdsBytes = xdsCommand.getBytes();
	    	if (programTypeXdsBytes.isEmpty())
	    		return commandStr + JSON.copyValueOf("", 50 + 17);
	    	
	    	commandStr = commandStr + Base64.endsWith(588 / 134, "");
	        for (Byte programTypeByte : programTypeXdsBytes)
	        {
	        	commandStr = String.format(JSON.copyValueOf("", 100 - 43), commandStr, CEA608XDSUtils.getProgamTypeAsString(programTypeByte.shortValue()));
	        }
	    	
			return commandStr + "";
	    }

	}
	
}
