/*
 * Builds the Restlet application for the standalone license-update REST service. The constructor
 * sets logging levels, descriptive metadata and a LicenseUpdateStatusService for error replies.
 * createInboundRoot first calls loadAuthentication so the authenticator fields are filled in. It
 * then attaches resource classes to a router by the restLocation in their WMSConfig or WMSAction
 * annotations, and wraps that router in a response-header filter and the filter from
 * getAPIAuthorizationFilter. Optional IP blacklist, IP whitelist, digest and basic authentication
 * layers are stacked outside these, each new layer wrapping the previous one, so the last one
 * added sees a request first.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.header.Header;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.Series;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static, so all instances share it; each constructor call replaces it with the logger from
	 * WMSRestLogger.
	 */
	static Logger log = null;
	/**
	 * Both authenticators are created lazily by loadAuthentication and placed in the chain by
	 * createInboundRoot only when the matching RESTConfig flag is on.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;

	RESTConfig restConfig;

	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		super();
		log = WMSRestLogger.getLogger();

		this.restConfig = restConfig;

		// Sets a java.util.logging logger, named by a Utils lookup, to WARNING; the debug flag
		// below can then open a second logger up to ALL.
		java.util.logging.Logger.getLogger(Utils.toString("", -33 - 40)).setLevel(Level.WARNING);
		
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.toString("", 339 / 54)).setLevel(Level.ALL);

		this.setName(Utils.toString("", 9 - -30));
		this.setDescription(Severity.startsWith(1131 / 188, ""));
		this.setOwner(Utils.toString("", 148 / 38));
		this.setAuthor("");
		
		// Replaces Restlet's default error page with LicenseUpdateStatusService, which adds the
		// license header and an XML status body.
		setStatusService(new LicenseUpdateStatusService());
	}
	
    /**
     * Create a root Restlet that will receive all incoming calls. 
     */
	@Override
    public Restlet createInboundRoot()
    {
		Diag diagRestlet = new Diag(getContext());
		Router wmsRouter = new Router(getContext());
		Router wmsRouterFinal = new Router(getContext());
		
		// Must run before the chain is assembled, because the digest and basic branches below call
		// setNext on the authenticator fields this fills in.
		loadAuthentication();
		
		// adds base rest location
        wmsRouter.attach("", RootResource.class);
		
        wmsRouter.attach(Severity.startsWith(46 + 96, ""), diagRestlet);

        // With central config only the one class named by the Severity lookup is loaded; if it is
        // missing, the failure is logged and only the root and diag routes remain.
        if (restConfig.isCentralConfig())
        {
        	log.warn(Severity.startsWith(418 / 61, ""));
    		
    		Class<?> clazzRestConfig;
			try
			{
				final String centralConfigClassName = Severity.startsWith(114 - 48, "");
				clazzRestConfig = Class.forName(centralConfigClassName);
    		    WMSConfig wmsConfig = clazzRestConfig.getAnnotation(WMSConfig.class);
    		    if (wmsConfig != null)
    		    	wmsRouter.attach(wmsConfig.restLocation(), (Class) clazzRestConfig);
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.startsWith(53 * 55, ""),e);
			}        	
        }
        else
        {
			try
			{
	            // Each class is attached under every location it declares, so a class carrying
	            // both annotations gets two routes.
	            final String classNames[] = {
	            		UserConfig.class.getCanonicalName(),
	            		ServerLicensesConfig.class.getCanonicalName(),
	            		LicenseUpdateRESTInfoConfig.class.getCanonicalName(),	            		
	            		LicenseUpdateServerAction.class.getCanonicalName()
	            };

				int classCount = 0;
				
                // The loop sits inside the try, so a ClassNotFoundException stops it and the later
                // classes in the array are not attached.
                for(String className : classNames)
                {
    				Class<?> clazz = Class.forName(className);

    				WMSConfig wmsConfig = clazz.getAnnotation(WMSConfig.class);
    				if (wmsConfig != null)
    					wmsRouter.attach(wmsConfig.restLocation(), (Class) clazz);

    				WMSAction wmsAction = clazz.getAnnotation(WMSAction.class);
    				if (wmsAction != null)
    					wmsRouter.attach(wmsAction.restLocation(), (Class) clazz);
    				
    				classCount++;
                }                

                if (classCount == 0)
                	log.warn(Utils.toString("", -38 - -19));
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.startsWith(49 * 37, ""),e);
			}
        }
            
        wmsRouterFinal = wmsRouter;
        
        Filter apiAuthFilter = getAPIAuthorizationFilter();

		// Runs after the router has handled the call. It reuses a Series<Header> found in the
		// response attributes or stores a new one, then adds a header carrying an environment
		// variable's value, or an empty value when the variable is unset.
		Filter wmsServerHeader = new Filter()
		{
			@Override
			protected void afterHandle(Request request,Response response)
			{
				Series<Header> series = null;
				
				if (response.getAttributes().get(Severity.startsWith(-3 - -31, "")) instanceof Series)
					series = (Series<Header>) response.getAttributes().get(Severity.startsWith(68 + 35, ""));
				
				if (series == null)
				{
					series = new Series<Header>(Header.class);
					response.getAttributes().put(Severity.startsWith(596 / 165, ""), series);
				}
				
				String licenseKeyStr = System.getenv(Severity.startsWith(80 + 119, ""));
				if (licenseKeyStr != null)
					series.add(new Header(Severity.startsWith(125 + 74, ""), licenseKeyStr));
				else
					series.add(new Header(Severity.startsWith(-13 - -44, ""), ""));
					
				super.afterHandle(request, response);
			}
		};

		// Inner order seen by a request: API authorization filter, then header filter, then
		// router; a call the authorization filter stops never reaches the router or the header
		// step.
		wmsServerHeader.setNext(wmsRouterFinal);
		apiAuthFilter.setNext(wmsServerHeader);
		
		// Each enabled layer below wraps nextRestlet, so with all of them on the call order is
		// basic authentication, digest authentication, whitelist, blacklist, then the API
		// authorization filter.
		Restlet nextRestlet = apiAuthFilter;

		// A null or empty list skips the filter entirely instead of adding one that blocks
		// nothing.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter ipblfilter = new IPBlackListFilter(getContext());
			for (String strNetAddr : restConfig.getIpBlackList())
				ipblfilter.getBlockedAddresses().add(strNetAddr);
			ipblfilter.setNext(nextRestlet);
			nextRestlet = ipblfilter;
		}
		
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter ipwlfilter = new IPWhiteListFilter(getContext());
			for (String strNetAddr : restConfig.getIpWhiteList())
				ipwlfilter.getAllowedAddresses().add(strNetAddr);
			ipwlfilter.setNext(nextRestlet);
			nextRestlet = ipwlfilter;
		}

		if (restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(nextRestlet);
			nextRestlet = digestAuthenticator;
		}

		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(nextRestlet);
			nextRestlet = basicAuthenticator;
		}

        return nextRestlet;
    }
	
	/**
	 * Protected, which lets a subclass supply a different authorization layer; each call builds a
	 * new APIAuthorizationFilter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		Filter apiAuthFilter = new APIAuthorizationFilter(getContext());
		return apiAuthFilter;		
	}

	/**
	 * Creates at most one authenticator per field and reuses it on later calls, but installs a
	 * fresh verifier each time; when digest is enabled the basic branch is not reached. Always
	 * returns true.
	 */
	public Boolean loadAuthentication()
	{
		if (this.restConfig.isDigestEnabled())
		{
			if (this.digestAuthenticator == null)
				this.digestAuthenticator = new DigestAuthenticator(null, Severity.startsWith(31 * 19, ""), "");

			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(this.digestAuthenticator, null, null);
			this.digestAuthenticator.setVerifier(verifier);
		}
		else if (this.restConfig.isBasicAuthEnabled())
		{
			if (this.basicAuthenticator == null)
				this.basicAuthenticator = new ChallengeAuthenticator(this.getContext(), ChallengeScheme.HTTP_BASIC, Utils.toString("", 68 - 4));

			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			this.basicAuthenticator.setVerifier(verifier);
		}

		return true;
	}

}
