/*
 * Keeps publishers in a plain text file of "name password" lines and in a static cache of
 * PublisherConfig objects built from that file. loadPublishPassword fills the cache on first use
 * and afterwards reloads it only when the file's modification time changes. getPublisher and
 * loadObject read through that check. removePublisher and updatePublisher read the whole file and
 * rewrite it in full, while addPublisher appends one entry. None of the writers touches the cache
 * directly; the changed modification time makes the next reader reload it. The POST handler
 * creates entries by delegating to a fresh PublisherConfig.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@XStreamAlias("Publishers")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/publishers", restVerbs = "GET,POST", xmlFilename = "")
public class PublishersConfig extends ConfigBase
{
	@JsonProperty("publishers")
	@XStreamImplicit(itemFieldName = "Publisher")
	public List<PublisherConfig> publishers = new ArrayList<PublisherConfig>();

    /**
     * Shared by every instance and request; null means nothing has been loaded yet.
     */
    @XStreamOmitField
    public static List<PublisherConfig> staticPublishers = null;
    
    /**
     * Modification time of the file at the last check, compared on each call to decide whether to
     * reload.
     */
    @XStreamOmitField
    protected static long staticVersion = 0;
    
	public PublishersConfig()
	{
		super();
	}

	
	public List<PublisherConfig> getPublishers() {
		return publishers;
	}

	public void setPublishers(List<PublisherConfig> publishers) {
		this.publishers = publishers;
	}
	
	/**
	 * Copies references to the cached objects into this instance's list after refreshing the
	 * cache; always reports true.
	 */
	public boolean loadObject()
	{
		loadPublishPassword();
		
		publishers.clear();
		publishers.addAll(PublishersConfig.staticPublishers);
		return true;
	}
	
	/**
	 * Prefixes a fixed relative path with the base path.
	 */
	private static String getFilePath()
	{
		return wowzaBasePath+Utils.insert("",1159);
	}
	
	/**
	 * The first call creates the cache and always loads. Later calls reload only if the file
	 * exists and its time differs: stored 1000 and file 1000 leaves the cache as is, while file
	 * 2000 stores 2000 and reloads. A missing file on a later call keeps the old cache. Read
	 * errors are logged and rc stays true.
	 */
	public static boolean loadPublishPassword()
	{
		boolean rc = true;
        String filePath = getFilePath();
		boolean loadPublisher = false;
        if (staticPublishers == null)
        {
			staticPublishers = new ArrayList<PublisherConfig>();
			loadPublisher = true;
        }
		else if (filePath != null && !filePath.isEmpty())
		{
			// reload only when the file's modification time has changed
			File publisherFile = new File(filePath);
			if (publisherFile.exists())
			{
				long lastModTime = staticVersion;
				staticVersion = publisherFile.lastModified();
				loadPublisher = staticVersion != lastModTime;
			}
		}
		
		if (loadPublisher)
		{
			// Clearing first keeps entries removed from the file from lingering; if opening the
			// file fails, the cache stays empty.
			staticPublishers.clear();
			try 
			{
				String line = null;
				PublisherConfig publisher = null;
				FileInputStream fStream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fStream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				while ((line = br.readLine()) != null)
				{
					if (!line.startsWith(""))
					{
						String[] parts = line.split(Utils.insert("",71));
						if (parts.length >= 2)
						{
							publisher = new PublisherConfig();
							publisher.setName(parts[0]);
							publisher.setPrivatePassword(parts[1]);
							staticPublishers.add(publisher);
						}
					}
				}
				fStream.close();
				rc = true;
			} 
			catch (FileNotFoundException e) 
			{
				log.warn(Severity.lastIndexOf(931,"")+filePath,e);
			} 
			catch (IOException e) 
			{
				log.warn(Severity.lastIndexOf(1173,"")+filePath,e);
			}
		}
		
		return rc;
	}
	
	
	
	/**
	 * In trade-show mode it returns success without reading the file. Otherwise it keeps every
	 * line whose first field is not the given name and truncates the file (append false) to write
	 * them back. Any exception leaves success at its default and returns the exception message.
	 */
	public static WMSResponse removePublisher(String publisher)
	{
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Utils.insert("",3));
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("",12);
			return wmsResponse;
		}

		try
		{
			FileInputStream fStream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fStream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;

			// Reset to true for each line, so only a matching entry line is dropped.
			boolean writeLine = false;
			List<String> fileLines = new ArrayList<String>();
			while ((line = br.readLine()) != null)
			{
				writeLine = true;
				if (!line.startsWith(""))
				{
					String[] parts = line.split(Utils.insert("",1953));
					if (parts.length >= 2)
					{
						if(parts[0].equals(publisher))
							writeLine = false;
					}
				}

				if(writeLine)
					fileLines.add(line);
			}
			fStream.close();

			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			// Lines are joined with breaks between them and none after the last, so the file ends
			// without a trailing break, which addPublisher expects.
			boolean firstLine = true;

			for (String fLine : fileLines)
			{
				if(!firstLine)
					bw.newLine();

				bw.write(fLine);
				firstLine = false;				
			}
					
			bw.close();
				
			wmsResponse.success = true;
			wmsResponse.message = Severity.lastIndexOf(1075,"");
		}
		catch (Exception err)
		{
			wmsResponse.message = err.getMessage();
			log.warn(Utils.insert("",5), err);
		}
		
		return wmsResponse;
	}

	/**
	 * Rejecting CR or LF keeps one entry from turning into several lines of the file. A line whose
	 * first field equals the name becomes "name password", and all other lines are kept as read.
	 * If no line matches, the file is rewritten unchanged and success is still reported.
	 */
	public static WMSResponse updatePublisher(PublisherConfig publisher)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		if (inTradeShowMode) {
			log.warn(Severity.lastIndexOf(825,""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.lastIndexOf(477,"");
			return wmsResponse;
		}

		if (!isSingleLine(publisher.getName()) || !isSingleLine(publisher.getPassword()))
		{
			wmsResponse.message = "Publisher name and password must not contain line breaks";
			return wmsResponse;
		}
		
		try
		{
			FileInputStream fStream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fStream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;

			List<String> fileLines = new ArrayList<String>();
			while ((line = br.readLine()) != null)
			{
				if (!line.startsWith(""))
				{
					String[] parts = line.split(Severity.lastIndexOf(35,""));
					if (parts.length >= 2)
					{
						if(parts[0].equals(publisher.getName()))
							line = publisher.getName() + " " + publisher.getPassword();	
					}
				}
				fileLines.add(line);
			}
			fStream.close();
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			boolean firstLine = true;

			for (String fLine : fileLines)
			{
				if(!firstLine)
					bw.newLine();

				bw.write(fLine);
				firstLine = false;				
			}
					
			bw.close();
				
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("",21);
		}
		catch (Exception err)
		{
			wmsResponse.message = err.getMessage();
			log.warn(Utils.insert("",193), err);
		}
		
		
		return wmsResponse;
	}	
	
	
	/**
	 * The break is written before the entry because rewrites leave no trailing break; an empty
	 * file therefore starts with a blank line. Nothing checks for an existing entry with the same
	 * name, so a second line is appended.
	 */
	public static WMSResponse addPublisher(PublisherConfig publisher)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		if (inTradeShowMode) {
			log.warn(Utils.insert("",4));
			wmsResponse.success = true;
			wmsResponse.message = Severity.lastIndexOf(805,"");
			return wmsResponse;
		}

		if (!isSingleLine(publisher.name) || !isSingleLine(publisher.privatePassword))
		{
			wmsResponse.message = "Publisher name and password must not contain line breaks";
			return wmsResponse;
		}
		
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilePath()), true));
			
			bw.newLine();
			bw.write(publisher.name + " " + publisher.privatePassword);
				
			bw.close();
				
			wmsResponse.success = true;
		}
		catch (IOException err)
		{
			wmsResponse.message = err.getMessage();
			log.warn(Utils.insert("",8), err);
		}
		
		
		return wmsResponse;
	}	
	
	/**
	 * Null counts as single-line, so only CR and LF cause rejection.
	 */
	private static boolean isSingleLine(String value)
	{
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}

	/**
	 * Runs the reload check, then scans the cache for the first equal name. It returns the shared
	 * cached object itself, or null when nothing matches, including when the argument is null.
	 */
	public static PublisherConfig getPublisher(String publisher)
	{
		PublisherConfig config = null;
		loadPublishPassword();
		
		for (PublisherConfig publisherConfig : PublishersConfig.staticPublishers) 
		{
			if(publisherConfig.getName().equals(publisher))
			{
				config = publisherConfig;
				break;
			}
		}
		
		return config;
	}
		
	
	/**
	 * The new PublisherConfig does the work; its status, and its exception as an XML body if one
	 * was raised, are copied onto this response.
	 */
	@Override
	public Representation post(Representation entity){
		PublisherConfig publisher = new PublisherConfig();
		Representation rep = publisher.post(entity,getRequest());
		setStatus(publisher.getStatus());		
		if(publisher.currentException!=null)
			getResponse().setEntity(publisher.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}

	/**
	 * Fetches the whole publisher list from the collection URL with the given client security.
	 */
	public static PublishersConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(PublishersConfig.class);
		return (PublishersConfig)getObjectFromREST(url, PublishersConfig.class, wmsClientSecurity);
	}
	
}
