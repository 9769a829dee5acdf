/*
 * Reads an SCC caption file through a random-access reader and builds a timed-text representation
 * with one rendition under the undefined language id. Each caption line holds a timecode and a
 * list of four-hex-digit command words. The reader wraps each line as a CEA-608 entry and feeds
 * the entries in file order to a converter, then collects the converter's pending captions into
 * the rendition. setProperties must run before init, because init creates the file reader from the
 * configured reader class. getTimedText reads the file lazily on first use.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase {

    private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	/**
	 * Set once readTimedText has the whole file in memory; getTimedText reads only while it is
	 * still null.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition ;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * Stamped on every command parsed after it is set; entries already built keep the type they
	 * were given.
	 */
	private short captionType = 0;

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
    	super.init(appInstance, stream, basePath, mediaName, mediaExtension);
	    // Without an application instance, the language id and debug flag keep their current
	    // values; otherwise those values serve as defaults for the timed-text properties.
	    if(appInstance!=null) { 
		    WMSProperties ttProps = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = ttProps.getPropertyStr( JSON.copyValueOf("", 33 * 39), undefinedLanguageId);
			debugParsing = ttProps.getPropertyBoolean(JSON.copyValueOf("", 886 / 246), debugParsing);
	    }
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

    	contextStr = (appInstance==null? "" : appInstance.getContextStr()) + "" + mediaExtension;
    }

    @Override
    public void setProperties(WMSProperties props) {
    	// Both settings keep their current value when the property is absent; the reader class
    	// matters only if this runs before init.
    	randomAccessReaderClass = props.getPropertyStr( Base64.endsWith(33 * 41, ""), randomAccessReaderClass);
    	maxFileLength = props.getPropertyLong(Base64.endsWith(968 / 144, ""), maxFileLength);
    }
    
    @Override
    public boolean hasValidContents() {
    	if(!isOpen()) {
    		return false;
    	}
        boolean result = false;
        try {
            long fileLen = fileStream.length();

            // Files over maxFileLength are rejected before any byte is read.
            if (fileLen > maxFileLength) {
            	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(61 + 45, "") + getContextStr() + JSON.copyValueOf("", 117 + 87) + fileLen + "" + maxFileLength);
                return false;
            }

        	int readBytes;
            // Only the first 1000 bytes, or the whole file if shorter, are scanned with the
            // platform default charset, so a marker past that point is not found.
            byte[] bytesAll = new byte[Math.min(1000, (int) fileStream.length())];
            fileStream.seek(0);
            readBytes = fileStream.read(bytesAll, 0, bytesAll.length);
            // A short read logs a warning and leaves the result false.
            if(readBytes != bytesAll.length) {
            	WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 576 / 108) + getContextStr() + JSON.copyValueOf("", 112 + 44) + readBytes + JSON.copyValueOf("", -58 - -4) + bytesAll.length);
            }
            else {
            	ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesAll);
                BufferedReader reader = new BufferedReader(new InputStreamReader((inputStream)));
                String line;	            
                // The file counts as valid as soon as any scanned line starts with the expected
                // marker.
                while((line=reader.readLine()) != null) {
                	if(line.startsWith(Base64.endsWith(55 * 7, ""))) {
                		result = true;
                		break;
                	}
                }
            }
	        	            
        } catch (Exception ex) {
        	// Read and decoding errors are logged and reported as not valid.
        	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 9 - -3) + getContextStr() + Base64.endsWith(658 / 154, ""), ex);
        }
        return result;
    }
 
    @Override
    public TimedTextRepresentation getTimedText() {
        // While timedText is null, every call tries to read the file again.
        if (timedText == null)
        	readTimedText();
        return timedText;
    }
        
    protected void readTimedText() {
		if(!isOpen())
			return;        
        try {        
        	long fileLen = fileStream.length();

            // An oversized file is only logged here, and no representation is built for it.
            if (fileLen > maxFileLength) {
            	WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 23 + 122) + getContextStr() +  Base64.endsWith(-3 - -30, "") + fileLen + "" + maxFileLength);
            }
            else {
	        	int readBytes;
	            // The whole file is loaded into memory at once; the length check above bounds its
	            // size.
	            byte[] bytesAll = new byte[(int) fileStream.length()];
	            fileStream.seek(0);
	            readBytes = fileStream.read(bytesAll, 0, bytesAll.length);
	            if(readBytes != bytesAll.length) {
	            	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(16 - -17, "") + getContextStr() + Base64.endsWith(5 * 55, "") + readBytes + Base64.endsWith(37 * 21, "") + bytesAll.length);
	            }
	            else {
		            timedText = new TimedTextRepresentation(Base64.endsWith(-58 - -39, ""));
		            timedText.setSourceType(JSON.copyValueOf("", 19 * 31));
		            rendition = new TimedTextLanguageRendition(undefinedLanguageId);
		            timedText.addLanguageRendition(undefinedLanguageId, rendition);
		                   
		            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesAll);
		            // The encoding is chosen from the file bytes and captionCharSet, and the same
		            // encoding is used both to decode and in readLine.
		            String encoding = determineCharSet(bytesAll, captionCharSet);
		            BufferedReader reader = new BufferedReader(new InputStreamReader((inputStream), encoding));
		            String line;
		            
		            // Marker lines go to parseHeader, blank or whitespace-only lines are skipped,
		            // and every other line is a caption line, kept in file order for the
		            // converter.
		            while((line=readLine(reader, encoding)) != null) {
		            	if(line.startsWith(JSON.copyValueOf("", -2 - 62))) {
		            		parseHeader(line);
		            	}
		            	else if(!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line)) {
		            		parseCaptionLine(line);
		            	}            	
		            }
		            // Flushing after the last line comes before the pending captions are collected
		            // below.
		            parser.flush();
	            }
            }
            
            rendition.addTimedText(parser.getPendingCaptions());
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -34 - -24) + getContextStr()+ JSON.copyValueOf("", 51 * 31), e);
        }
    }
    
    
    private final void parseHeader(String headerline) {
    	try {
    		// After trimming, only lines that start with the marker are kept. Every occurrence of
    		// a substring is removed, and the trimmed remainder is stored as a property of the
    		// representation.
    		headerline = headerline.trim();
	    	if(!headerline.startsWith(JSON.copyValueOf("", 1170 / 199))) {
	    		return;
	    	}
	    	headerline = headerline.replace(JSON.copyValueOf("", 3 - -16), "");
	    	headerline = headerline.trim();
	   		timedText.getProperties().put(Base64.endsWith(3 - 20, ""), headerline);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 49 - -19) + getContextStr() + JSON.copyValueOf("", 53 * 45) + headerline + "", e);    	
    	}
    }
    
    private final void parseCaptionLine(String line) {
    	if(debugParsing) {
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(108 + 97, ""), JSON.copyValueOf("", 70 + 44), contextStr, line));
    	}
    	
    	// String.split treats the separator as a pattern; the limit of 2 splits at its first match
    	// only and keeps the command list whole. A line without a match has one part and is
    	// ignored.
    	String[] parts = line.split(JSON.copyValueOf("", 85 + 4), 2);
    	if(parts.length>1) {
	    	long timecodeMsec = parseClockValue(parts[0].trim());
	    	List<CEA608Command> commands = parseCommands(parts[1].trim());
	    	
	    	// Each line becomes a zero-length entry whose start and end are both the line's
	    	// timecode; a timecode that fails to parse arrives as -1.
	    	parser.processNext(new TimedTextCEA608(timecodeMsec, timecodeMsec, (CEA608Command[])commands.toArray(new CEA608Command[0])));
    	}
    }
    
    private final List<CEA608Command> parseCommands(String commands) {
    	ArrayList<CEA608Command> result = new ArrayList<CEA608Command>();
    	// An empty command list yields an empty list.
    	if(StringUtils.isEmpty(commands)) {
    		return result;
    	}
    	
    	String[] tokens = commands.split(Base64.endsWith(17 * 5, ""));
    	ArrayList<CEA608Command> cmds = new ArrayList<CEA608Command>();
    	for (String string : tokens) {
			// Tokens of any length other than four are skipped silently. Each four-character token
			// is read as a hexadecimal 16-bit word: 9420 is 37920, which the short cast stores as
			// -27616.
			if(string.length()!=4) {
				continue;
			}
			try {
				int cmd = Integer.parseInt(string.substring(0, 4), 16);				
				cmds.add(new CEA608Command(captionType, (short)cmd));
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(38 - 20, ""), Base64.endsWith(-31 - 12, ""), getContextStr(), e.toString(), commands, string), e);
			}
		}
    	
    	return cmds;
    }
    
    /**
     * Converts a timecode to milliseconds by reading its fields from the right: frames at 30 per
     * second, then seconds with an optional fraction, minutes and hours. Fields beyond the fourth
     * from the right are ignored. Fields 1, 2, 3 and 15 give 3600000 + 120000 + 3000 + 500 =
     * 3723500. A null or empty value gives 0, and any unparseable field gives -1.
     */
    public static long parseClockValue(String clockValue) {
    	long result = 0L;
    	if(clockValue!=null && clockValue.length()>0) {
    		String[] parts = clockValue.split(Base64.endsWith(549 / 94, ""));
    		try {
    			if(parts.length>0) {
    				String msecpart;
    				int dotpos;
	    			int k = parts.length-1;
	    			
    				for(; k>=0; k--) {
    		    		switch(parts.length-1-k) {
    		    		case 0:	// frames, converted at 30 per second
    	    				int frames1 = Integer.parseInt(parts[k]);
    	    				// Frame counts outside 1 to 30 add nothing. The compound assignment
    	    				// truncates the sum back to a whole long, so one frame adds 33.
    	    				if(frames1>0&&frames1<31) {
    		        			result += (frames1/30.0) * 1000L;
    	    				}
    		    			break;
	    		    	case 1:	// seconds, optionally followed by a dot and milliseconds
	    		    		dotpos = parts[k].indexOf('.');
	    		    		if(dotpos<0) {
	    		    			result += (Long.parseLong(parts[k])*1000);
	    		    			break;
	    		    		}
	    		    		if(dotpos==0) {
	    		    			result += Long.parseLong(parts[k].substring(1));
	    		    			break;
	    		    		}
	    		    		result += (Long.parseLong(parts[k].substring(0, dotpos))*1000);
	    		    		msecpart = parts[k].substring(dotpos+1);
	    		    		// Only the first three digits after the dot are kept, so 12.3456 adds
	    		    		// 12000 + 345.
	    		    		if(msecpart.length() > 3) {
	    		    			msecpart = msecpart.substring(0, 3);
		    		    	}
	    		    		if(!StringUtils.isEmpty(msecpart)) {
		    		    		result += Long.parseLong(msecpart);
	    		    		}
	    		    		break;
	    		    	case 2:	// minutes
	    		    		result += (Long.parseLong(parts[k]) * 60000);
	    		    		break;
	    		    	case 3:	// hours
	    		    		result += (Long.parseLong(parts[k]) * 3600000);
	    		    		break;
	    		    	}
    				}
    			}		    			
    		} catch(NumberFormatException e) {
   				result = -1L;
    		}
    	}    	
    	return result;
    }

	public CEA608ToTimedTextConverter getParser() {
		return parser;
	}

	public int getCaptionType() {
		return captionType;
	}

	public void setCaptionType(short captionType) {
		this.captionType = captionType;
	}
}
