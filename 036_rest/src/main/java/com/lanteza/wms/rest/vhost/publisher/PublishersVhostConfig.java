/*
 * Manages the publishers of one virtual host, which are kept as lines of a text file under the
 * vhost directory, each line holding a name and a password. loadPublishPassword parses the file
 * into the publishers list, and getPublisher reloads it on every lookup. addPublisher appends a
 * line, while removePublisher and updatePublisher read all lines, change them in memory and
 * rewrite the whole file. Each mutating method first checks inTradeShowMode and, if it is set,
 * reports success without writing.
 */
package com.lanteza.wms.rest.vhost.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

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
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/publishers", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Publishers")
@JsonAutoDetect(JsonMethod.NONE)
public class PublishersVhostConfig extends ConfigBase
{
	/**
	 * XStream writes each entry directly as a Publisher element inside Publishers. Only
	 * loadPublishPassword fills this list.
	 */
	@JsonProperty("publishers")
	@XStreamImplicit(itemFieldName = "Publisher")
	public List<PublisherVhostConfig> publishers = new ArrayList<PublisherVhostConfig>();
	
	@XStreamOmitField
	protected String vhostName;

	public PublishersVhostConfig()
	{
	}
	
	/**
	 * The vhost name enters the string key map before initUrl, so the URL template can be filled.
	 */
	public PublishersVhostConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.insert("", 3), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(7, ""));
	}
	
	public List<PublisherVhostConfig> getPublishers()
	{
		return publishers;
	}

	public void setPublishers(List<PublisherVhostConfig> publishers)
	{
		this.publishers = publishers;
	}
	
	/**
	 * Returns true even when the file is missing, in which case the list keeps its earlier
	 * contents.
	 */
	@Override
	public boolean loadObject()
	{
		loadPublishPassword();
		return true;
	}
	
	/**
	 * Takes the vhost from the string key map, not from the vhostName field, so the constructor or
	 * doInit must have filled the map.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.lastIndexOf(106, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.lastIndexOf(40, ""); 
	}
	
	protected String getPulisherPasswordFile()
	{
		String publisherFile = getBaseDir() + Severity.lastIndexOf(40, ""); 
		return publisherFile;
	}
	
	/**
	 * Returns true only if the file exists. The list is cleared before reading, so repeated calls
	 * do not duplicate entries. Lines that split into fewer than two tokens are skipped. An I/O
	 * error is logged, rc stays true, and the list keeps whatever was read before the failure.
	 */
	public boolean loadPublishPassword()
	{
		boolean rc = false;
		
		String pulisherPasswordFile = getPulisherPasswordFile();
		File file = new File(pulisherPasswordFile);
		if (file.exists())
		{
			rc = true;
			this.publishers.clear();
			FileInputStream fstream;
			try
			{
				fstream = new FileInputStream(pulisherPasswordFile);
				DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    while ((strLine = br.readLine()) != null)
			    {
					if (!strLine.startsWith("")) 
					{
						String[] user = strLine.split(Severity.lastIndexOf(403, ""));
						if (user.length>=2)
						{
							PublisherVhostConfig publisherVhostConfig = new PublisherVhostConfig();
							publisherVhostConfig.setName(user[0]);
							publisherVhostConfig.setPrivatePassword(user[1]);
							publishers.add(publisherVhostConfig);
						}
					}
			    }
			    fstream.close();
			}
			catch (FileNotFoundException e1)
			{
				log.warn(Utils.insert("", 6) + pulisherPasswordFile, e1);
			}
			catch (IOException e)
			{
				log.warn(Severity.lastIndexOf(4, "") + pulisherPasswordFile, e);
			}
		}
		return rc;
	}
	
	/**
	 * If the file is missing, the broad catch returns a response that carries the exception
	 * message. success is set only on the normal path.
	 */
	public WMSResponse removePublisher(String name)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(6, ""));
			restResponse.success = true;
			restResponse.message = Utils.insert("", 85);
			return restResponse;
		}
		try
		{
			FileInputStream fstream = new FileInputStream(getPulisherPasswordFile());
			DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    String strLine;
		    List<String> linesToWrite = new ArrayList<String>();
		    // A line is kept unless its first token equals name, so all lines with that name are
		    // removed together.
		    while ((strLine = br.readLine()) != null)
		    {
		    	boolean allow = true;
		    	if (!strLine.startsWith("".substring(-31 + 31)))
				{
					String[] user = strLine.split(Severity.lastIndexOf(1519, ""));
					if (user.length>=2)
					{
						if (user[0].equals(name))
							allow = false;
					}
				}
		    	if (allow)
		    		linesToWrite.add(strLine);
		    }
			fstream.close();
		
			// Opened with append false, so the file is truncated and rewritten from the kept
			// lines.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPulisherPasswordFile()), false));
			// Lines are joined with breaks between them and no trailing break, and addPublisher
			// relies on this by writing a break before its record. For example, kept lines "a x"
			// and "b y" followed by adding "c z" give three lines.
			boolean first = true;
			for (String line : linesToWrite)
			{
				if (!first)
					out.newLine();
				out.write(line);
				first = false;
			}
			out.close();
			
			restResponse.success = true;
			restResponse.message = Utils.insert("", 3);			
		}
		catch (Exception e)
		{
			restResponse.message = e.getMessage();
			log.warn(Utils.insert("", 189), e);
		}
		return restResponse;
	}

	public WMSResponse updatePublisher(PublisherVhostConfig publisherVhostConfig)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(185, ""));
			restResponse.success = true;
			restResponse.message = Severity.lastIndexOf(-71, "");
			return restResponse;
		}
		// A CR or LF would split one record across two file lines, so such input is refused before
		// anything is written.
		if (containsLineBreak(publisherVhostConfig.getName()) || containsLineBreak(publisherVhostConfig.getPassword()))
		{
			restResponse.success = false;
			restResponse.message = "Publisher name and password must not contain line breaks";
			return restResponse;
		}
		try
		{
			FileInputStream fstream = new FileInputStream(getPulisherPasswordFile());
			DataInputStream in = new DataInputStream(fstream);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    String strLine;
		    List<String> linesToWrite = new ArrayList<String>();
		    while ((strLine = br.readLine()) != null)
		    {
		    	if (!strLine.startsWith("".substring(0,0)))
				{
					String[] user = strLine.split(Utils.insert("", 60));
					if (user.length>=2)
					{
						// Each matching line becomes the name, one space and the new password. If
						// nothing matches, the file is rewritten unchanged and success is still
						// reported.
						if (user[0].equals(publisherVhostConfig.getName()))
							strLine = publisherVhostConfig.getName() + " " + publisherVhostConfig.getPassword();
					}
				}
		    	linesToWrite.add(strLine);
		    }
			fstream.close();
		
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPulisherPasswordFile()), false));
			boolean first = true;
			for (String line : linesToWrite)
			{
				if (!first)
					out.newLine();
				out.write(line);
				first = false;
			}
			out.close();
			
			restResponse.success = true;
			restResponse.message = Utils.insert("", 285);			
		}
		catch (Exception e)
		{
			restResponse.message = e.getMessage();
			log.warn(Utils.insert("", 6), e);
		}
		return restResponse;
	}
	
	public WMSResponse addPublisher(PublisherVhostConfig publisherVhostConfig)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(35, ""));
			restResponse.success = true;
			restResponse.message = Severity.lastIndexOf(2457, "");
			return restResponse;
		}
		// Checks privatePassword, the field written below.
		if (containsLineBreak(publisherVhostConfig.name) || containsLineBreak(publisherVhostConfig.privatePassword))
		{
			restResponse.success = false;
			restResponse.message = "Publisher name and password must not contain line breaks";
			return restResponse;
		}
		
		try
		{
			// Append mode with no duplicate check, so an existing name ends up on two lines and
			// getPublisher returns the first.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getPulisherPasswordFile()), true));
			out.newLine();
			out.write(publisherVhostConfig.name + " " + publisherVhostConfig.privatePassword);
			out.close();
			restResponse.success = true;
		}
		catch (IOException e)
		{
			restResponse.message = e.getMessage();
			log.warn(Utils.insert("", 1035), e);
		}
		return restResponse;
	}
	
	private static boolean containsLineBreak(String value)
	{
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}
	
	/**
	 * Returns null when the file is missing or nothing matches; otherwise it returns the first
	 * equal name in file order.
	 */
	public PublisherVhostConfig getPublisher(String name)
	{
		PublisherVhostConfig obj = null;
		if (loadPublishPassword())
		{
			for (PublisherVhostConfig element : this.publishers)
			{
				if (element.getName().equals(name))
				{
					obj = element;
					break;
				}
			}
		}
		return obj;
	}
	
	/**
	 * Hands creation to a fresh PublisherVhostConfig with the current request, then copies its
	 * status here. If that object recorded an exception, the exception's XML becomes the response
	 * body.
	 */
	@Override
	public Representation post(Representation entity)
	{
		PublisherVhostConfig obj = new PublisherVhostConfig();
		Representation rc = obj.post(entity, getRequest());
		setStatus(obj.getStatus());
		if (obj.currentException != null)
		{
			getResponse().setEntity(obj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rc;
	}	

	public static PublishersVhostConfig getObjectFromREST(String vhost, WMSClientSecurity security)
	{
		Class configClass = PublishersVhostConfig.class;
		String restUrl = getUrl(Utils.insert("", -16), vhost, configClass);
		PublishersVhostConfig retObj = (PublishersVhostConfig)getObjectFromREST(restUrl, configClass, security);
		return retObj;
	}
}
