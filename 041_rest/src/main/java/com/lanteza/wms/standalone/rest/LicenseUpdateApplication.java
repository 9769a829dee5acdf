/*
 * Builds the Restlet request chain for the standalone license-update REST service. The constructor
 * sets JDK logging levels, the application metadata and the status service. createInboundRoot
 * first calls loadAuthentication so the authenticator fields exist, then routes the root and
 * diagnostics paths, attaches annotated resource classes, and wraps the router in filters. Each
 * new filter takes the current head as its next step, so the filter added last runs first on a
 * request. loadAuthentication can be called again later to install new verifiers on the
 * authenticator objects already linked into the chain.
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

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static, and reassigned by every constructor call to the shared REST logger.
	 */
	static Logger log = null;
	/**
	 * Created lazily by loadAuthentication and then kept, so a reload reuses the object that
	 * createInboundRoot put in the chain.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	/**
	 * Configuration read for routing mode, IP lists and which authentication schemes to use.
	 */
	RESTConfig restApp;

	public LicenseUpdateApplication(RESTConfig restApp)
	{
		log = WMSRestLogger.getLogger();
		this.restApp = restApp;
		
		// A JDK logger is capped at WARNING, and in debug mode a logger is opened fully to ALL.
		java.util.logging.Logger.getLogger(Severity.equals(14 - 19, "")).setLevel(java.util.logging.Level.WARNING);
		if (restApp.isDebugRestlet()) {
			java.util.logging.Logger.getLogger(Utils.toString("", 43 - 44)).setLevel(java.util.logging.Level.ALL);
		}
		
		setName(Severity.equals(63 - -42, ""));
		setDescription(Utils.toString("", 39 * 23));
		setOwner(Utils.toString("", 15 + 107));
		setAuthor("");

		// Replaces the default status service, which shapes error responses.
		setStatusService(new WowzaStatusService());
	}

	public Restlet createInboundRoot() {
		Diag diag = new Diag(getContext());
		
		Router router = new Router(getContext());
		Router authdRouter = new Router(getContext());
		
		// Must run before the chain is assembled below, because the digest and basic branches
		// dereference the authenticator fields this call fills in.
		loadAuthentication();

		router.attach("", RootResource.class);
		router.attach(Severity.equals(399 / 59, ""), diag);

		// In central-config mode only one class is loaded by name, and it is routed only if it
		// carries WMSConfig; if the class is missing, the router keeps just the root and
		// diagnostics routes.
		if (restApp.isCentralConfig())
		{
			log.warn(Utils.toString("", 348 / 80));
			try
			{
				Class cls = Class.forName(Severity.equals(695 / 196, ""));
				WMSConfig cfgAnnotation = (WMSConfig) cls.getAnnotation(WMSConfig.class);
				if (cfgAnnotation != null)
				{
					router.attach(cfgAnnotation.restLocation(), cls);
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.toString("", 95 - 48), e);
			}
		}
		else
		{
			try
			{
				// A class that carries both WMSConfig and WMSAction gets two routes. A
				// ClassNotFoundException ends the loop, so the classes listed after a missing one
				// are not attached.
				String[] aClassList = {
					UserConfig.class.getCanonicalName(),
					ServerLicensesConfig.class.getCanonicalName(),
					LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
					LicenseUpdateServerAction.class.getCanonicalName()
				};

				int classRouterCnt = 0;

				for (String cClassName : aClassList)
				{
					Class cls = Class.forName(cClassName);
					WMSConfig cfgAnnotation = (WMSConfig) cls.getAnnotation(WMSConfig.class);
					if (cfgAnnotation != null)
					{
						router.attach(cfgAnnotation.restLocation(), cls);
					}

					WMSAction cActionAnnotation = (WMSAction) cls.getAnnotation(WMSAction.class);
					if (cActionAnnotation != null)
					{
						router.attach(cActionAnnotation.restLocation(), cls);
					}
					
					classRouterCnt++;
				}
				
				if (classRouterCnt==0)
				{
					log.warn(Utils.toString("", -65 - 11));
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.equals(7 * 19, ""), e);
			}
		}
		
		// The chain is built from the inside out: router, then API authorization, blacklist,
		// whitelist, digest and basic, each wrapping the previous head.
		Restlet baseAuthFilter = null;
		baseAuthFilter = router;
		
		Filter apiauth = getAPIAuthorizationFilter();
		apiauth.setNext(baseAuthFilter);
		baseAuthFilter = apiauth;

		if (restApp.getIpBlackList() != null && !restApp.getIpBlackList().isEmpty()) {
			IPBlackListFilter baseIPBlackListFilter = new IPBlackListFilter(getContext());
			// The double cast treats the configured entries as strings, each added as a blocked
			// address.
			for (String ip : (List<String>) (List) restApp.getIpBlackList()) {
				baseIPBlackListFilter.getBlockedAddresses().add(ip);
			}
			baseIPBlackListFilter.setNext(baseAuthFilter);
			baseAuthFilter = baseIPBlackListFilter;
		}

		// The whitelist is added after the blacklist, so it wraps it and checks a request first.
		if (restApp.getIpWhiteList() != null && !restApp.getIpWhiteList().isEmpty()) {
			IPWhiteListFilter baseIPWhiteListFilter = new IPWhiteListFilter(getContext());
			for (String ip : (List<String>) (List) restApp.getIpWhiteList()) {
				baseIPWhiteListFilter.getAllowedAddresses().add(ip);
			}
			baseIPWhiteListFilter.setNext(baseAuthFilter);
			baseAuthFilter = baseIPWhiteListFilter;
		}

		// Relies on loadAuthentication having created digestAuthenticator when digest is enabled.
		if (restApp.isDigestEnabled())
		{
			this.digestAuthenticator.setNext(baseAuthFilter);
			baseAuthFilter = this.digestAuthenticator;
		}

		// Basic auth is outermost when present; its field is created by loadAuthentication only
		// when digest is not enabled.
		if (restApp.isBasicAuthEnabled())
		{
			this.basicAuthenticator.setNext(baseAuthFilter);
			baseAuthFilter = this.basicAuthenticator;
		}

		return baseAuthFilter;
	}

	/**
	 * Protected hook, so a subclass can supply a different authorization filter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Digest takes precedence over basic, and the method returns true in every case.
	 */
	public Boolean loadAuthentication()
	{
		if (restApp.isDigestEnabled())
		{
			if (this.digestAuthenticator == null)
			{
				this.digestAuthenticator = new DigestAuthenticator(null, Utils.toString("", 21 * 35), "");
			}
			// A new verifier is built on each call, while the authenticator object stays the one
			// already in the chain, so verification changes without rebuilding routes.
			HTTPVerifierWowzaDigest restVerifier = new HTTPVerifierWowzaDigest(this.digestAuthenticator, null, null);
			this.digestAuthenticator.setVerifier(restVerifier);
		}
		else if (restApp.isBasicAuthEnabled())
		{
			if (this.basicAuthenticator == null)
			{
				this.basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.toString("", 1033 / 182));
			}
			HTTPVerifierWowzaBasic restVerifier = new HTTPVerifierWowzaBasic();
			this.basicAuthenticator.setVerifier(restVerifier);
		}

		return true;
	}


}
