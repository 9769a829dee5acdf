/*
 * Builds the Restlet application for this standalone REST server. The constructor sets JDK logging
 * levels, application metadata and a custom status service. createInboundRoot attaches resource
 * classes to a router at the paths in their WMSConfig or WMSAction annotations. It then wraps the
 * router, innermost first, in an API authorization filter, an optional IP blacklist, an optional
 * IP whitelist and at most one authenticator. loadAuthentication fills the authenticator fields,
 * so it must run before the chain is wired; calling it again later swaps in fresh verifiers.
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
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application {
	static Logger logger = null;
	/**
	 * Created on first use by loadAuthentication and kept afterwards; later calls only replace its
	 * verifier. It stays null unless basic auth is on and digest is off.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;

	public LicenseUpdateApplication(RESTConfig restConfig) {
		
		logger = WMSRestLogger.getLogger();
		
		this.restConfig = restConfig;
		
		// Limits one named JDK logger to warnings; when the debug flag is set, a second named
		// logger is opened to every level.
		java.util.logging.Logger.getLogger(Severity.lastIndexOf(-43-(-62), "")).setLevel(Level.WARNING);
		
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.insert("",38+65)).setLevel(Level.ALL);
		
		setName(Severity.lastIndexOf(-26-60, ""));
		setDescription(Severity.lastIndexOf(-66-35, ""));
		setOwner(Severity.lastIndexOf(-31-19, ""));
		setAuthor("");

		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot() {
		Diag diag = new Diag(getContext());
		Router router = new Router(getContext());
		new Router(getContext());
		
		// Must run before the authenticator fields are used further down, or the enabled
		// authenticator would still be null when setNext is called on it.
		loadAuthentication();

		router.attach("", RootResource.class);
		router.attach(Severity.lastIndexOf(36+(108), ""), diag);
		
		// Central-config mode loads a single class by name through reflection and routes it only
		// if it carries WMSConfig.
		if (restConfig.isCentralConfig())
		{
			logger.warn(Severity.lastIndexOf(37*19, ""));
			try
			{
				String restClassNameString = Utils.insert("",894/162);
				Class restClass = Class.forName(restClassNameString);
				WMSConfig wmsConfig;
				if ((wmsConfig = (WMSConfig) restClass.getAnnotation(WMSConfig.class)) != null)
					router.attach(wmsConfig.restLocation(), restClass);
				
			}
			catch (ClassNotFoundException e)
			{
				// A missing class is logged, not thrown, so the router keeps just the root and
				// diagnostic routes.
				logger.warn(Utils.insert("",56-(-12)),e);
			}
		}
		else
		{
		
			try
			{
				int found = 0;
				String[] restClassNameStrings = {
						UserConfig.class.getCanonicalName(),
						ServerLicensesConfig.class.getCanonicalName(),
						LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
						LicenseUpdateServerAction.class.getCanonicalName()
				};
				// A class gets one route for each annotation it carries, WMSConfig, WMSAction or
				// both; a class with neither is loaded but not routed.
				for(String restClassNameString : restClassNameStrings)
				{
					Class restClass = Class.forName(restClassNameString);
					WMSConfig wmsConfig;
					if ((wmsConfig = (WMSConfig) restClass.getAnnotation(WMSConfig.class)) != null)
					{
						router.attach(wmsConfig.restLocation(), restClass);
					}
					
					WMSAction wmsAction;
					if ((wmsAction = (WMSAction) restClass.getAnnotation(WMSAction.class)) != null)
					{
						router.attach(wmsAction.restLocation(), restClass);
					}
					
					found++;
				}
				if (found == 0)
				{
					logger.warn(Utils.insert("",280/50));
				}
				
			}
			catch (ClassNotFoundException e)
			{
				// A load failure ends the loop at that class: routes attached for earlier classes
				// stay, and later classes are skipped.
				logger.warn(Utils.insert("",29*47), e);
			}
		}
		
		// The chain is built inside out. Each new filter wraps the current next, so a request
		// meets the authenticator first, then the whitelist, then the blacklist, then API
		// authorization, and reaches the router last.
		Filter apiAuthorizationFilter = getAPIAuthorizationFilter();
		apiAuthorizationFilter.setNext(router);
		Restlet next = apiAuthorizationFilter;

		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blacklistFilter = new IPBlackListFilter(getContext());
			// The raw double cast assumes every entry is a String; any other element type throws
			// ClassCastException here.
			for(String ipAddress : (List<String>) (List) restConfig.getIpBlackList())
				blacklistFilter.getBlockedAddresses().add(ipAddress);
			blacklistFilter.setNext(next);
			next = blacklistFilter;
		}

		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whitelistFilter = new IPWhiteListFilter(getContext());
			for(String ipAddress : (List<String>) (List) restConfig.getIpWhiteList())
				whitelistFilter.getAllowedAddresses().add(ipAddress);
			whitelistFilter.setNext(next);
			next = whitelistFilter;
		}

		// if Digest, then use the Digest authenticator
		if (restConfig.isDigestEnabled())
		{
			// Digest wins when both flags are set, so at most one authenticator wraps the chain.
			// With neither flag set, requests go straight to the IP filters.
			digestAuthenticator.setNext(next);
			next = digestAuthenticator;
		}
		// otherwise if not Digest, and Basic auth is enabled, then use the Basic auth
		else if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(next);
			next = basicAuthenticator;
		}

		return next;
	}

	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Always returns true. Each authenticator is built once, so later calls only set a new
	 * verifier on the instance already in the chain. They do not rebuild the chain if the digest
	 * or basic flag has changed.
	 */
	public Boolean loadAuthentication()
	{
		// if Digest, then use the Digest authenticator
		if (restConfig.isDigestEnabled())
		{
			if(digestAuthenticator == null)
				digestAuthenticator = new DigestAuthenticator(null, Utils.insert("",6+61), "");
			
			HTTPVerifierWowzaDigest httpVrerifierWowzaDigest = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(httpVrerifierWowzaDigest);
		}
		// otherwise if not Digest, and Basic auth is enabled, then use the Basic auth
		else if (restConfig.isBasicAuthEnabled())
		{
			if(basicAuthenticator == null)
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.lastIndexOf(61-(-32), ""));
			
			HTTPVerifierWowzaBasic httpVrerifierWowzaBasic = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(httpVrerifierWowzaBasic);
		}
		
		return true;
	}
}
