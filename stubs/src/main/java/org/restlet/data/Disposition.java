/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

/**
 * The Content-Disposition of a body: inline or attachment, with a file name.
 */
public class Disposition
{
	public static final String TYPE_ATTACHMENT = "attachment";
	public static final String TYPE_INLINE = "inline";
	public static final String TYPE_NONE = "none";

	private String type;
	private String filename;

	public Disposition()
	{
		this(TYPE_ATTACHMENT);
	}

	public Disposition(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * The header value, or null for TYPE_NONE.
	 */
	public String toHeaderValue()
	{
		if (type == null || TYPE_NONE.equals(type))
			return null;
		return filename == null ? type : type + "; filename=\"" + filename.replace("\"", "") + "\"";
	}
}
