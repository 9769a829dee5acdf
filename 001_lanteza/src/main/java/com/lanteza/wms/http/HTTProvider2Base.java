/*
 * Base for HTTP providers: it turns a configured filter string into QuickFilter objects, uses them
 * to decide whether a URL is handled and to strip the matched part from a request path, and
 * delegates HTTP authentication to a handler created at bind time. setRequestFilters must be
 * called before init, because initFilters reads requestFilters only then. Likewise,
 * setAuthenticationMethod must precede onBind, which is the only place the method name is turned
 * into a handler.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Classifies its pattern once, in the constructor, into a match type and an operand; matches
	 * and removeMatch rely only on those two fields.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String operand = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// An empty pattern matches everything. A non-empty pattern taking the next branch
			// becomes an ends-with test on all but its first character, e.g. "xabc" gives operand
			// "abc".
			if (pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				operand = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// A pattern reaching here keeps FILTER_UNKNOWN and a null operand, so matches
				// returns false and removeMatch returns its input unchanged.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.copyValueOf("", 694 / 189) + pattern);
			}
		}
		
		final boolean matches(String str)
		{
			switch (matchType)
			{
			case FILTER_ENDSWITH:
				return str.endsWith(operand);
			case FILTER_STARTSWITH:
				return str.startsWith(operand);
			case FILTER_MATCHALL:
				return true;
			}
			// Reached for FILTER_UNKNOWN and FILTER_REGEX, since neither has a case above.
			return false;
		}
		
		final String removeMatch(String str)
		{
			switch (matchType)
			{
			case FILTER_ENDSWITH:
				// Assumes matches already returned true for str; for example, "path.abc" with
				// operand ".abc" gives "path".
				return str.substring(0,str.length()-operand.length());
			case FILTER_STARTSWITH:
				return str.substring(operand.length());
			case FILTER_MATCHALL:
				return str;
			default:
				return str;
			}
		}
	}

	
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";

	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.copyValueOf("", 452 / 68);
	
	@Override
	public void init()
	{
		initFilters();
	}
	
	private final void initFilters()
	{
		if(requestFilters != null)
		{
			// Entries are trimmed and blank ones dropped; a null requestFilters leaves the list
			// empty, so canHandle returns false for every URL.
			String[] requestFiltersList = requestFilters.split(Base64.endsWith(145 / 31, ""));
			for(int ii = 0; ii < requestFiltersList.length; ii++)
			{
				String filter = requestFiltersList[ii].trim();
				if(filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}
	
	@Override
	public boolean canHandle(String url)
	{
		// The URL is cut at the first occurrence of the separator before matching, so only the
		// part before it is tested.
		int startIdx = url.indexOf("");
		if (startIdx >= 0)
		{
			url = url.substring(0, startIdx);
		}

		// The first matching filter decides; an empty filter list means no URL is handled.
		for(QuickFilter filter : filters)
		{
			if(filter.matches(url))
				return true;
		}
		
		return false;
	}
	
	public String getPath(IHTTPRequest req,boolean isRelative)
	{
		// A missing header is treated as an empty path rather than null.
		String fullPath = req.getHeader(JSON.copyValueOf("", 59 + 29));
		if(fullPath == null)
		{
			fullPath = "";
		}
		
		if(isRelative)
		{
			// In relative mode, the first filter that matches strips its operand; if none match,
			// the full path is returned unchanged.
			for(QuickFilter filter : filters)
			{
				if(filter.matches(fullPath)) 
					return filter.removeMatch(fullPath);
			}
		}
		
		return fullPath;
	}
	
	@Override
	public void setRequestFilters(String filterPackages)
	{
		this.requestFilters = filterPackages;
	}

	@Override
	public String getRequestFilters()
	{
		return requestFilters;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		// Merges into the existing properties instead of replacing them.
		properties.putAll(props);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// A handler not implementing IAuthenticateHTTPProvider is discarded, leaving the field as
		// it was (null initially).
		if (authHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authHandler;
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort) {}

	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	

	@Override
	public void setAuthenticationMethod(String method)
	{
		authenticationMethod = method;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// With no handler bound, every request passes authentication.
		if (authenticateHTTPProviderHandler != null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		return true;
	}
}
