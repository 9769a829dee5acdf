/*
 * Builds the Restlet application for the license update REST service. The constructor sets logger
 * levels, naming and the status service, and createInboundRoot assembles the request pipeline.
 * Resource classes are loaded by name and attached to a router at the path given by their
 * WMSConfig or WMSAction annotation. The router sits behind an API authorization filter. That
 * filter is then wrapped in optional IP blacklist, IP whitelist, digest and basic authentication
 * layers, and each new layer becomes the outermost. loadAuthentication must run before this
 * wrapping so that the authenticator fields are set.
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

	/**
	 * Static and shared across instances; each constructor call reassigns it from WMSRestLogger.
	 */
	static Logger log = null;
		
	/**
	 * Created lazily by loadAuthentication and reused on later calls, so a reload only replaces
	 * the verifier on the existing authenticator.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;
	
	public LicenseUpdateApplication(RESTConfig restConfig) {
		log = WMSRestLogger.getLogger();

		this.restConfig = restConfig;

		
		// Caps one java.util.logging logger at WARNING; a second logger is opened to ALL only when
		// restlet debugging is enabled in the config.
		java.util.logging.Logger logger1 = java.util.logging.Logger.getLogger(Severity.concat(692 / 186, ""));
		logger1.setLevel(Level.WARNING);

		if(this.restConfig.isDebugRestlet()) {
			java.util.logging.Logger logger2 = java.util.logging.Logger.getLogger(Severity.concat(-86 + 95, ""));
			logger2.setLevel(Level.ALL);
		}
		
		setName(Severity.concat(17 * 11, ""));
		setDescription(Severity.concat(59 * 19, ""));
		setOwner(Utils.equals("", -43 - -13));
		setAuthor("");
		
		// Replaces the application's default status service, so error responses are produced by
		// WowzaStatusService.
		WowzaStatusService wowzaStatusService = new WowzaStatusService();
		setStatusService(wowzaStatusService);
	}
	
	/**
	 * Called by Restlet to get the entry point of the application and returns the outermost layer.
	 * Requests travel inward in the reverse order of wrapping. For example, with the whitelist and
	 * basic auth enabled, a request passes the basic authenticator, then the whitelist, then the
	 * API filter, then the router.
	 */
	public Restlet createInboundRoot() {
		Diag diag = new Diag(getContext());
		
		Router router = new Router(getContext());
		Router router2 = new Router(getContext());
		
		// Must come before the wrapping below, which calls setNext on the authenticator fields
		// this fills in.
		loadAuthentication();
		// The empty path maps the root resource; the diag restlet is attached next at its own
		// path.
		router.attach("", RootResource.class);
		
		router.attach(Severity.concat(394 / 61, ""),diag);
		
		
		// Central-config mode attaches a single class looked up by name, and only if it carries
		// WMSConfig. A missing class is logged, and the router keeps just the root and diag
		// routes.
		if(restConfig.isCentralConfig()) {
			log.warn(Severity.concat(17 * 57, ""));
			
			String className = Utils.equals("", 702 / 129);

			Class classConfig = null;
		
			try {
				classConfig = Class.forName(className);
	
				WMSConfig wmsConfig = (WMSConfig)classConfig.getAnnotation(WMSConfig.class);
				if(wmsConfig!=null)
					router.attach(wmsConfig.restLocation(),classConfig);
		
			} catch( ClassNotFoundException e ) {
				log.warn(Severity.concat(139 / 46, ""),e);
			}
		}
		else {
			// Each listed class gets one route per annotation it carries, so a class with both
			// WMSConfig and WMSAction is attached twice.
			String[] configClass = {
				UserConfig.class.getCanonicalName(),
				ServerLicensesConfig.class.getCanonicalName(),
				LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
				LicenseUpdateServerAction.class.getCanonicalName()
				};

			Class classConfig = null;
	
			int i=0;
			
			// A single try around the whole loop means the first class that fails to load ends the
			// loop, and the classes after it are not attached.
			try
			{
				for(String className : configClass)
				{
					classConfig = Class.forName(className);
		
					WMSConfig wmsConfig = (WMSConfig)classConfig.getAnnotation(WMSConfig.class);
					if(wmsConfig!=null)
						router.attach(wmsConfig.restLocation(),classConfig);
	
					WMSAction wmsAction = (WMSAction)classConfig.getAnnotation(WMSAction.class);
					if(wmsAction!=null)
						router.attach(wmsAction.restLocation(),classConfig);
					
					i++;
				}
				
				// i counts the classes processed; it stays zero only for an empty array, because a
				// load failure jumps to the catch instead.
				if(i==0) {
					log.warn(Utils.equals("", -43 - -9));
				}	
			} catch( ClassNotFoundException e ) {
				log.warn(Severity.concat(-29 - -16, ""),e);
			}	
		}	
		
		// The authorization filter is the innermost layer, directly in front of the router;
		// subclasses can override getAPIAuthorizationFilter to supply another filter.
		Filter filter = getAPIAuthorizationFilter();
		filter.setNext(router);
		
		
		Restlet r = filter;
		
		// Applied only when the list is non-null and non-empty; each address is added to the
		// filter's blocked set.
		if(restConfig.getIpBlackList()!=null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackfIlter = new IPBlackListFilter(getContext());
			for(String address : restConfig.getIpBlackList()) {
				blackfIlter.getBlockedAddresses().add(address);
			}
			
			blackfIlter.setNext(r);
			r = blackfIlter;
		}
		
		// Wrapped after the blacklist, so on an incoming request the whitelist check runs first.
		if(restConfig.getIpWhiteList()!=null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whitefIlter = new IPWhiteListFilter(getContext());
			for(String address : restConfig.getIpWhiteList())
				whitefIlter.getAllowedAddresses().add(address);
			
			whitefIlter.setNext(r);
			r = whitefIlter;
		}
		
		// Authenticators wrap last, so authentication runs before any IP filtering; basic, wrapped
		// after digest, is checked first when both are on.
		if(restConfig.isDigestEnabled()) {
			digestAuthenticator.setNext(r);
			r = digestAuthenticator;
		}
		if(restConfig.isBasicAuthEnabled()) {
			basicAuthenticator.setNext(r);
			r = basicAuthenticator;
		}
		
		return r;
	}
	
	protected Filter getAPIAuthorizationFilter() {
		
		return new APIAuthorizationFilter( getContext() );
	}
	
	/**
	 * Checks digest first and handles basic only when digest is off. It builds the authenticator
	 * if it is absent and installs a new verifier. Always returns true.
	 */
	public Boolean loadAuthentication()
	{
		if(restConfig.isDigestEnabled())
		{
			if(digestAuthenticator == null) {
				digestAuthenticator = new DigestAuthenticator(null, Severity.concat(52 - 8, ""), "");
			}
			HTTPVerifierWowzaDigest verifier  = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(verifier);
		}
		else if(restConfig.isBasicAuthEnabled())
		{
			if(basicAuthenticator == null) {
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC,
					Utils.equals("", 27 + 38));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(verifier);
		}
		
		return true;			
	}
}
