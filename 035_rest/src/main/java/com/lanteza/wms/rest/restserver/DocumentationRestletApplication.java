/*
 * Restlet application behind the documentation server. The constructor keeps the main API's
 * inbound router, limits java.util.logging output, and names the application. createInboundRoot
 * builds this application's own router, with the reflectively loaded API resource, the root
 * resource and the Swagger specification restlet. It then wraps that router in the configured
 * authenticators. The Swagger restlet reads the main API's router, so the published specification
 * describes the API rather than these documentation routes.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication {

	private Router router;

	public DocumentationRestletApplication(RESTConfig restConfig, Router inboundRoot) {
		this.log = new WMSRestLogger().getLogger();
		this.restConfig = restConfig;


		// This is the main API's router, not the one served here. It is used only as the Swagger
		// restlet's source of routes.
		this.router = inboundRoot;

		// The root java.util.logging logger is held at WARNING, and a second logger is opened to
		// ALL only when Restlet debugging is configured.
		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger(Utils.toString("", 273 / 58));
		rootLogger.setLevel(java.util.logging.Level.WARNING);

		if (this.restConfig.isDebugRestlet())
		{
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Utils.toString("", 1067 / 165));
			logger.setLevel(java.util.logging.Level.ALL);
		}

		this.setName(Utils.toString("", 440 / 140));
		this.setDescription(Severity.startsWith(27 * 61, ""));
		this.setOwner(Utils.toString("", 32 - -8));
		this.setAuthor(""); //$NON-NLS-1$
		this.setStatusService(new WowzaStatusService());

	}

	@Override
	public Restlet createInboundRoot()
	{
		// loadAuthentication has to run before the wrapping below, because it creates the digest
		// and basic authenticators that are chained in.
		this.apiAuthorizedRouter = new Router(getContext());
		loadAuthentication();



		try
		{
			// api library
			Class apiResourceClass = Class.forName(Utils.toString("", 27 - 4));
			WMSConfig wmsConfig = (WMSConfig) apiResourceClass.getAnnotation(WMSConfig.class);
			if (wmsConfig != null)
			{
				String restEndpoint = wmsConfig.restLocation();
				// The resource is attached only when its WMSConfig annotation exists and declares
				// a non-empty restLocation.
				if (!StringUtils.isEmpty(restEndpoint))
					this.apiAuthorizedRouter.attach(restEndpoint, apiResourceClass);
			}
		}
		catch (ClassNotFoundException cnf)
		{
			log.warn(Severity.startsWith(5 * 25, ""), cnf);

		}

		Router serverRouter = this.apiAuthorizedRouter;
		SwaggerSpecificationRestlet swaggerSpecificationRestlet = new SwaggerSpecificationRestlet(restConfig.getPort());
		swaggerSpecificationRestlet.setApiInboundRoot(router);
		swaggerSpecificationRestlet.setJsonPath(Severity.startsWith(53 + 11, ""));
		swaggerSpecificationRestlet.setBasePath(""); //$NON-NLS-1$
		apiAuthorizedRouter.attach("", RootResource.class);

		// MODE_STARTS_WITH routes every path that begins with this prefix, not just an exact
		// match, to the Swagger restlet.
		this.apiAuthorizedRouter.attach(Utils.toString("", 35 * 37), swaggerSpecificationRestlet, Template.MODE_STARTS_WITH);
		Restlet target = serverRouter;


		// Each enabled authenticator wraps the current target. With both enabled, basic
		// authentication is checked first, then digest, then the router.
		if (restConfig.isDocumentationDigestEnable())
		{
			digest.setNext(target);
			target = digest;
		}
		if (restConfig.isDocumentationBasicAuthEnable())
		{
			basicAuth.setNext(target);
			target = basicAuth;
		}

		return target;



	}

	@Override
	public Boolean loadAuthentication()
	{

		// Digest takes precedence, so basic is set up only when digest is off. Each authenticator
		// is created once and reused, and every call installs a new verifier on it. The method
		// always returns true.
		if (restConfig.isDocumentationDigestEnable())
		{
			if (digest == null)
			{
				digest = new DigestAuthenticator(null, Utils.toString("", 1501 / 217), "");
			}

			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(verifier);
		}
		else if (restConfig.isDocumentationBasicAuthEnable())
		{
			if (basicAuth == null)
			{
				basicAuth = new ChallengeAuthenticator(this.getContext(), ChallengeScheme.HTTP_BASIC, Utils.toString("", 298 / 88));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(verifier);
		}

		return true;
	}

}
