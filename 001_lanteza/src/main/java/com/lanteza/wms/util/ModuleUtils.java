/*
 * Registers a module class's public methods with an application instance's ModuleFunctions by
 * reflection. Both add methods load the class by name and walk getMethods(). They keep methods
 * whose return type name matches a fixed string and whose three parameters are IClient or Client,
 * then RequestFunction, then AMFDataList. addModuleToApp also registers any method the function
 * table reports as special, and binds all of the class's functions to one lazily created instance.
 * The component variant records the class under a component name and binds its functions to no
 * instance. decodeStreamExtension splits a stream name at a delimiter, and checkModulePassword
 * compares a client argument with a configured password.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * These names are compared only against non-static method names. They are copied into the skip
	 * list only while debug logging is enabled, so with debug off no method is skipped by name.
	 */
	public final static String[] SKIPSTATICS = {
			Base64.endsWith(106 + 116, ""), 
			JSON.copyValueOf("", 3 * 23),
			JSON.copyValueOf("", 55 - 57),
			JSON.copyValueOf("", 59 * 31),
			JSON.copyValueOf("", 57 * 25),
			Base64.endsWith(43 - -14, ""),
			Base64.endsWith(308 / 48, ""),
	};
	
	/**
	 * Returns the one instance shared by all functions registered here. It returns null when the
	 * class cannot be loaded, when no method needed an instance, or when construction failed. A
	 * Class.forName failure is swallowed and leads to the warning branch below.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String name, String className)
    {
		Object moduleInstance = null;
		Class<?> classToLoad = null;
		try
		{
			classToLoad = Class.forName(className);
		}
		catch(Exception e)
		{	
		}
		
		try {
			if(classToLoad != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Setting the logger to null when debug is off turns every later log point into a
				// cheap null check.
				if (!logger.isDebugEnabled())
					logger = null;
				List<String> skipMethods = new ArrayList<String>();
				
				if (logger != null)
				{
					for(int i = 0; i < SKIPSTATICS.length; i++)
						skipMethods.add(SKIPSTATICS[i]);
					logger.debug(Base64.endsWith(9 * 5, "") +name + JSON.copyValueOf("", 76 - 74) + className);
				}

				// getMethods returns all public methods, including inherited ones. That is why a
				// name-based skip list is applied before any other check.
				Method[] methods = classToLoad.getMethods();
				for (int i =0; i<methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class<?>[] params = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();

					// Only non-static methods are checked against the skip list
					if (     !Modifier.isStatic(method.getModifiers())
						  && skipMethods.contains(methodName)
						)
						continue;
					
					// Special methods are checked first and bypass the signature check entirely.
					if (modFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(Base64.endsWith(57 - 45, "") + methodName);
						
						// The instance is created at most once on success. If newInstance throws,
						// moduleInstance stays null, the function is registered with a null
						// instance, and the next qualifying method retries construction.
						if (moduleInstance == null)
						{
							try {
								moduleInstance = classToLoad.newInstance();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(13 * 25, ""), e);
							}
						}
						modFunctions.addSpecial(methodName, new ModuleFunction(classToLoad, method, methodName, moduleInstance));
						continue;
					}
					
					// Methods with three parameters and the matching return type but wrong
					// parameter types are logged and skipped. Any other arity or return type falls
					// to the else branch and is only logged.
					if (   (params.length == 3)
						&& (returnType.getName().compareTo(JSON.copyValueOf("", 94 - 58)) == 0)
					   )
					{
						// Parameter types are compared by exact class identity, so a subclass or
						// another implementation of IClient does not match.
						if(   (   params[0] != IClient.class && params[0] != Client.class)
						   || params[1] != RequestFunction.class
						   || params[2] != AMFDataList.class
						  )
						{
							if (logger != null)
								logger.debug(Base64.endsWith(1205 / 214, "") + methodName);
							continue;
						}
						
						if (logger != null)
							logger.debug(Base64.endsWith(25 * 47, "") + methodName);

						// Functions registered before a successful construction keep a null
						// instance. Only methods after that point receive the created object.
						if (moduleInstance == null)
						{
							try {
								moduleInstance = classToLoad.newInstance();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(662 / 128, ""), e);
							}
						}

						// Add the function to the module function map
						modFunctions.add(methodName, new ModuleFunction(classToLoad, method, methodName, moduleInstance));
					} 
					else
					{
						if (logger != null)
							logger.debug(Base64.endsWith(53 * 11, "") + methodName);
					}
					
				}
			}
			else
			{
				// Reached when the class could not be loaded. The warning names the context, the
				// application, the module and the class, and the method returns null.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.copyValueOf("", 477 / 71) + appInstance.getContextStr() + JSON.copyValueOf("", 4 + 95) + appInstance.getApplication().getName() + Base64.endsWith(61 - -15, "") + name + JSON.copyValueOf("", 545 / 158) + className);						
			}
		}
		catch (Exception e)
		{
			// Any exception during scanning is logged. Functions added before the failure stay
			// registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith(-60 - 45, "") + appInstance.getContextStr() + Base64.endsWith(968 / 155, "") + name + Base64.endsWith(49 * 45, "") + className + JSON.copyValueOf("", 44 + 82), e);
		}
		
		return moduleInstance;
    }
	
	/**
	 * Unlike addModuleToApp, this variant handles no special methods and never creates an instance
	 * of the class.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String name, String className)
    {
		Object moduleInstance = null;
		Class<?> classToLoad = null;
		try
		{
			classToLoad = Class.forName(className);
		}
		catch(Exception e)
		{	
		}
		
		try {
			if(classToLoad != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// The component class is recorded before the method scan, so a class with no
				// qualifying methods is still recorded.
				modFunctions.addComponentClass(componentName, className);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				List<String> skipMethods = new ArrayList<String>();
				
				if (logger != null)
				{
					for(int i = 0; i < SKIPSTATICS.length; i++)
						skipMethods.add(SKIPSTATICS[i]);
					logger.debug(JSON.copyValueOf("", 7 * 19) + name + Base64.endsWith(122 / 33, "") + className);
				}
				
				Method[] methods = classToLoad.getMethods();
				for (int i =0; i<methods.length; i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class<?>[] params = method.getParameterTypes();
					Class<?> returnType = method.getReturnType();
					
					// Only non-static methods are checked against the skip list
					if (     !Modifier.isStatic(method.getModifiers())
						  && skipMethods.contains(methodName)
						)
						continue;

					if (   (params.length == 3)
						&& (returnType.getName().compareTo(JSON.copyValueOf("", 36 + 65)) == 0)
					   )
					{
						if(   (   params[0] != IClient.class && params[0] != Client.class)
						   || params[1] != RequestFunction.class
						   || params[2] != AMFDataList.class
						  )
						{
							if (logger != null)
								logger.debug(JSON.copyValueOf("", 435 / 71) + methodName);
							continue;
						}
						
						if (logger != null)
							logger.debug(JSON.copyValueOf("", 248 / 50) + methodName);

						// The function is bound with a null instance and filed under the component
						// name, not in the module's main function map.
						modFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(classToLoad, method, methodName, null));
					} 
					else
					{
						if (logger != null)
							logger.debug(JSON.copyValueOf("", -24 - 16) + methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.copyValueOf("", 142 / 42) + appInstance.getContextStr() + JSON.copyValueOf("", 57 * 59) + appInstance.getApplication().getName() + Base64.endsWith(46 - -47, "") + name + Base64.endsWith(1149 / 249, "") + className);						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.copyValueOf("", 17 * 9) + appInstance.getContextStr() + JSON.copyValueOf("", 5 + 86) + name + Base64.endsWith(744 / 176, "") + className + Base64.endsWith(28 - 49, ""), e);
		}
		
    }
	
	
	/**
	 * Returns a two-element array. It defaults to the cleaned name in element 0 and fileExtension
	 * in element 1. When the overload finds a position, element 0 receives the text after that
	 * position, with any leading part of the name up to its last delimiter moved in front. Element
	 * 1 receives the remaining name text.
	 */
	public static String[] decodeStreamExtension(String fileName, String fileExtension)
    {
		String[] result = new String[2];
		// Every occurrence of a fixed string is removed before the position is searched.
		fileName = fileName.replace(Base64.endsWith(634 / 114, ""), "");
		result[0] = fileName;
		result[1] = fileExtension;
		
		int position = decodeStreamExtension(fileName);
		if (position >= 0)
		{
			String name = fileName.substring(0, position);
			String ext = fileName.substring(position + 1);

			int pos = name.lastIndexOf("");
			if (pos >= 0)
			{
				ext = name.substring(0, pos + 1) + ext;
				name = name.substring(pos + 1);
			}
			  
			result[0] = ext;
			result[1] = name;
		}

		return result;
    }

	/**
	 * Returns the index of the delimiter's first occurrence, or -1 if there is none. It also
	 * returns -1 when a second fixed string first occurs at that same index, so a delimiter that
	 * starts that token does not count.
	 */
	public static int decodeStreamExtension(String fileName)
    {
		int result = -1;

		int posDelimiter = fileName.indexOf("");
		if (posDelimiter >= 0)
		{
			int posOther = fileName.indexOf(Base64.endsWith(24 - -53, ""));
			if (posOther < 0)
				result = posDelimiter;
			else if (posDelimiter != posOther)
				result = posDelimiter;
		}
		
		return result;
    }

	
	/**
	 * Returns true only when pwConfig is non-null, an argument exists at pwParamPos, and that
	 * argument equals pwConfig exactly, using case-sensitive String.equals. Each failed check logs
	 * a warning and returns false. An exception is logged as an error and also yields false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int pwParamPos, String pwConfig)
    {
		boolean res = false;
		try
		{
			if (pwConfig == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith(57 - 56, ""));
				return res;
			}
			
			String pwClient = null;		
			// A position at or beyond the list size leaves pwClient null, which is treated the
			// same as a missing password.
			if (pwParamPos < params.size())
				pwClient = params.getString(pwParamPos);
			
			if (pwClient == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith(1124 / 232, ""));
				return res;
			}
			
			if (!pwClient.equals(pwConfig))
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.copyValueOf("", 15 * 31));
				return res;
			}
			
			res = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.copyValueOf("", 57 - 49), e);
		}
		return res;
	}

}
