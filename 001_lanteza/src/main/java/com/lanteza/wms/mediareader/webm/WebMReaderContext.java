package com.lanteza.wms.mediareader.webm;

/**
 * State of a WebM parse: the listener the parser reports to.
 */
public class WebMReaderContext
{
	/**
	 * While null, the parser still reads tracks but reports nothing.
	 */
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderContext()
	{
	}

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
