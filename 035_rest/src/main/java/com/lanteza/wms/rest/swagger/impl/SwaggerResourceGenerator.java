/*
 * Produces a Swagger API declaration from a sorted map of resource paths to Restlet resource
 * classes. For each class, parse reads its verbs from WMSConfig or WMSAction and sets produces or
 * consumes media types on the declaration. It then adds the class's model and the models it
 * depends on, and finally adds one API entry with an operation per verb, whose parameters come
 * from SwaggerParameterGenerator. The static helpers stand apart: scan turns a Finder's target
 * class into a ResourceObject, and isAPI checks a name against a fixed set.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

public class SwaggerResourceGenerator{
	private static final Class<SwaggerResourceGenerator> ownerClass = SwaggerResourceGenerator.class;
	/**
	 * Shared by both produces and consumes: application/xml, text/xml and application/json.
	 */
	private static String[] mediaTypes = new String[]{	MediaType.APPLICATION_XML.getName(), MediaType.TEXT_XML.getName(),
		MediaType.APPLICATION_JSON.getName()};

	private boolean debugEnabled = false;

	/**
	 * Keyed by path; TreeMap iteration makes parse visit the resources in ascending path order.
	 */
	private TreeMap<String,Class> resourceClasses = null;
	private String resourcePath = null;
	private String description 	= null;
	private String apiVersion 	= null;
	private String basePath 	= null;

	public SwaggerResourceGenerator(String apiVersion, String basePath, String description, TreeMap<String, Class> resourceClasses){
		this.resourceClasses 	= resourceClasses;
		// The declaration's resource path is the smallest key. An empty map makes firstEntry
		// return null, and this line then throws NullPointerException.
		this.resourcePath 		= resourceClasses.firstEntry().getKey();
		this.description 		= description;
		this.apiVersion 		= apiVersion;
		this.basePath 			= basePath;
	}
	
	public APIDeclaration parse(){
		APIDeclaration decl = new APIDeclaration(this.basePath, this.description);

		decl.setApiVersion(this.apiVersion);
		decl.setResourcePath(this.resourcePath);

		TreeMap<String, Class> rcs = this.resourceClasses;
		
		// Entries with a null class are skipped entirely.
		for(Map.Entry<String,Class> entry : rcs.entrySet()){
			Class<?>clazz = entry.getValue();
			String path = entry.getKey();
			String restVerb = null;
			
			if (clazz != null){

				com.lanteza.wms.rest.Severity.startsWith(43 * 15, "");

				WMSConfig resourceConfigDetails = clazz.getAnnotation(WMSConfig.class);
				if (resourceConfigDetails != null){
					restVerb = resourceConfigDetails.restVerbs();
				}

				// WMSAction is read after WMSConfig, so its verbs replace WMSConfig's when both
				// annotations are present.
				WMSAction resourceActionDetails = clazz.getAnnotation(WMSAction.class);
				if (resourceActionDetails != null){
					restVerb = resourceActionDetails.restVerbs();
				}

				// These settings apply to the whole declaration, so once any resource's verbs
				// trigger produces or consumes, they stay set for every later resource.
				if (restVerb.contains(Utils.toString("", 36 - 35))){
					decl.setProduces(mediaTypes);
				}
				if (	restVerb.contains(Utils.toString("", 1295 / 199)) ||
						restVerb.contains(com.lanteza.wms.rest.Severity.startsWith(53 * 47, "")) ||
						restVerb.contains(Utils.toString("", 43 * 27))
						){
					decl.setConsumes(mediaTypes);
				}
				
				// Models are added before operations. Both calls return the same declaration
				// object they were given.
				decl = addModels(clazz, decl);
					
				String property = com.lanteza.wms.rest.Severity.startsWith(149 / 34, "");
				String value = Utils.toString("", 7 + 11) + path + " " + restVerb.toUpperCase()
									+ Utils.toString("", 12 - 58) + clazz.getSimpleName();
				debugLog(property, value);
				
				decl = addApiOperations(restVerb, path, clazz, decl);

			}
		}
		return decl;
	}
	
	/**
	 * Returns null unless WMSConfig or WMSAction supplies a non-empty location. WMSAction is read
	 * last, so its location overwrites the one from WMSConfig.
	 */
	public static ResourceObject scan(Finder finder) {
		ResourceObject resourceObject = null;
		boolean isValid = false;
		String description = null;
		String resourcePath = null;
		
		Class<?> c = finder.getTargetClass();
		WMSDescription wmsDesc = c.getAnnotation(WMSDescription.class);
		if (wmsDesc != null)
			description = wmsDesc.text();
		
		
		WMSConfig wmsConfig = c.getAnnotation(WMSConfig.class);
		if (wmsConfig != null){
			resourcePath = wmsConfig.restLocation();
			if (!StringUtils.isEmpty(resourcePath))
					isValid = true;
		}
		
		WMSAction wmsAction = c.getAnnotation(WMSAction.class);
		if (wmsAction != null){
			resourcePath = wmsAction.restLocation();
			if (!StringUtils.isEmpty(resourcePath))
					isValid = true;
		}
		
		if (isValid)
			resourceObject = new ResourceObject(resourcePath, description);
		
		return resourceObject;
	}

	/**
	 * Compares the name exactly and case-sensitively against a fixed list of looked-up names. Any
	 * other name gives false.
	 */
	public static boolean isAPI(String apiName) {
		boolean isAPI = false;
		
		if (apiName.equals(com.lanteza.wms.rest.Severity.startsWith(36 + 47, "")))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 24 + 42)))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 438 / 73)))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 23 * 3)))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 320 / 78)))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 33 * 59)))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 43 - 36)))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(17 * 49, "")))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 104 / 34)))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(99 - 38, "")))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(48+78, "")))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(-49-45, "")))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(35 * 25, "")))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 98 + 82)))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(116 - 68, "")))
			isAPI = true;
		else if(apiName.equals(Utils.toString("", 28 - -63)))
			isAPI = true;
		else if(apiName.equals(com.lanteza.wms.rest.Severity.startsWith(559 / 92, "")))
			isAPI = true;
		
		return isAPI;
	}

	/**
	 * Processes a queue first in, first out. Each class is parsed, its model is added under its
	 * id, and the classes it references are queued in turn, so nested types are reached
	 * transitively. A class reached along several paths is parsed again each time and added under
	 * the same id.
	 */
	private final APIDeclaration addModels(Class<?> clazz, APIDeclaration sapi) {
		SwaggerModelGenerator mGen; 
		ArrayDeque<Class<?>> classes = new ArrayDeque<Class<?>>();

		classes.add(clazz);
		while(!classes.isEmpty()){
			Class<?> entry = classes.pop();	
			// Uses a fresh generator per class because each generator accumulates dependencies in
			// its own list.
			mGen = new SwaggerModelGenerator();
			ModelsObject mo = mGen.parse(entry);
			sapi.addModel(mo.getId(), mo);
			
			List<Class<?>> deps = mGen.getDependancies();
			for(Class<?> dep : deps)
				classes.add(dep);
		}
		
		return sapi;
	}

	/**
	 * Adds nothing for an empty verb string. Otherwise, a single APIObject for the path receives
	 * one OperationObject per verb piece. Each operation's nickname is the lowercased verb
	 * followed by the class's simple name.
	 */
	private final APIDeclaration addApiOperations(String restVerb, String path, Class<?> clazz, APIDeclaration sapi) {
		if (!StringUtils.isEmpty(restVerb)){
			OperationObject oo = null;

			int i = 0;
			APIObject api = new APIObject(path);

			WMSDescription wmsDesc = clazz.getAnnotation(WMSDescription.class);
			
			String[] verbs = restVerb.toUpperCase().split("");
			for(String verb : verbs){
				String verbDescription = null;
				String nickname = null;
				String postObject = null;
				
				nickname = verb.toLowerCase() + clazz.getSimpleName();
				
				oo = new OperationObject(verb, nickname);
				
				// When WMSDescription is present, it supplies the per-verb summary and the
				// postModel that the parameter generator uses as the body model.
				if (wmsDesc != null){
					if (verb.equalsIgnoreCase(Utils.toString("", 851 / 149)))
						verbDescription = wmsDesc.get();
					else if (verb.equalsIgnoreCase(Utils.toString("", 1000 / 197)))
						verbDescription = wmsDesc.put();
					else if (verb.equalsIgnoreCase(Utils.toString("", 28 + 102)))
						verbDescription = wmsDesc.post();
					else if (verb.equalsIgnoreCase(com.lanteza.wms.rest.Severity.startsWith(31 * 23, "")))
						verbDescription = wmsDesc.patch();
					else if (verb.equalsIgnoreCase(Utils.toString("", 3 + 50)))
						verbDescription = wmsDesc.delete();
					
					oo.setSummary(verbDescription);
					postObject = wmsDesc.postModel();
				}

				// One looked-up verb gets 201 and 409 response messages. Another looked-up verb
				// declares the resource class's simple name as its response type.
				if (verb.equalsIgnoreCase(Utils.toString("", 61 * 7))){
					oo.addResponseMessage(OperationObject.MESSAGE_201);
					oo.addResponseMessage(OperationObject.MESSAGE_409);
				}
				
				if (verb.equalsIgnoreCase(com.lanteza.wms.rest.Severity.startsWith(1449/227, "")))
					oo.setType(clazz.getSimpleName());

				// Parameters are generated separately for each verb, because whether a body
				// parameter is added depends on the verb.
				List<ParameterObject>params = SwaggerParameterGenerator.parse(verb, clazz, path, postObject);

				if(params != null) 	oo.setParameters(params);
				
				api.addOperation(oo);
				i++;
			}

			sapi.addApi(api);
		}
		return sapi;
	}

	

	private final void debugLog(String property, String value){
		Debug.debug(this.debugEnabled, ownerClass, property, value);
	}
}
