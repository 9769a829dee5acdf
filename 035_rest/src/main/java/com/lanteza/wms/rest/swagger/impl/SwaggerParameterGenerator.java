/*
 * Builds the Swagger parameter list for one resource class and one HTTP verb. parse walks the
 * class's fields. A field annotated WMSQueryParameter or WMSEnumQueryParameter becomes a query
 * parameter named by the field's static String value. Any other field becomes a path parameter
 * when its name, or its WMSPathVariable name, matches a variable in the resource path. A body
 * parameter is appended for qualifying verbs, and path parameters may take enum values from the
 * annotation or from the resource's method names.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SwaggerParameterGenerator {

	/**
	 * Collects enum candidates from the class's method names. When none match, it retries on a
	 * related class whose name is formed by cutting a fixed-length suffix off the canonical name
	 * and appending another looked-up suffix.
	 */
	private static List<String> getValuesFromClass(Class<?> clazz){
		List<String> values = new ArrayList<String>();
		List<Method> methods = ClassUtils.getMethods(clazz);
		values = getNamesFromMethods(methods);
		
		//If nothing was found, look at the related class whose name differs by a fixed suffix
		if (values == null || values.isEmpty()){

			// The number of characters cut is the length of a looked-up string, so the canonical
			// name must be at least that long.
			String shortName = clazz.getCanonicalName().substring(0, clazz.getCanonicalName().length() - Utils.toString("", 38 - 49).length());
			try {
				Class<?> cls = Class.forName(shortName + com.lanteza.wms.rest.Severity.startsWith(46 + 97, ""));
				methods = ClassUtils.getMethods(cls);
				values = getNamesFromMethods(methods);
			} catch (ClassNotFoundException e) {//Failed to find other class}
			}
		}
		
		return values;
	}

	public static List<ParameterObject> parse(String restVerb, Class<?> resourceClass, String resourcePath, String postModel){
		List<ParameterObject> parameters = new ArrayList<ParameterObject>();
		List<ParameterObject> vendPars = new ArrayList<ParameterObject>();

		// Returns an empty list, never null, when the class is null or the path is empty.
		if (resourceClass == null || StringUtils.isEmpty(resourcePath))
			return parameters;

		List<String> vars = PathUtils.getVarsFromPath(resourcePath);
		List<Field> flds = ClassUtils.getFields(resourceClass);
		// When the path has no variables or the class has no fields, nothing is produced, not even
		// a body parameter.
		if (!vars.isEmpty() && !flds.isEmpty()){
			for(Field fld : flds){
				WMSQueryParameter qpar = fld.getAnnotation(WMSQueryParameter.class);
				if (qpar != null){
					ParameterObject param = createQueryParameter(fld, qpar);
					if (param != null)	parameters.add(param);
				}else{
					WMSEnumQueryParameter eqpar = fld.getAnnotation(WMSEnumQueryParameter.class);
					if (eqpar != null){
						ParameterObject param = createEnumQueryParameter(fld, eqpar);
						if (param != null)	parameters.add(param);
					}else{
						ParameterObject param = createPathParameter(resourceClass, fld, vars);
						if (param != null) parameters.add(param);
					}
				}
			}

			parameters.addAll(vendPars);

			//Add the body parameter when the path and verb call for one
			if (	!resourcePath.endsWith(com.lanteza.wms.rest.Severity.startsWith(41 * 57, "")) &&
					(restVerb.equalsIgnoreCase(Utils.toString("", 492 / 109)) ||
							restVerb.equalsIgnoreCase(com.lanteza.wms.rest.Severity.startsWith(645 / 119, "")))
					){
				// The body parameter is added only when the path does not end with a looked-up
				// suffix and the verb equals one of two looked-up names. Its model defaults to the
				// resource's simple name, and a non-empty postModel overrides it.
				String model = resourceClass.getSimpleName();
				if (!StringUtils.isEmpty(postModel))
					model = postModel;
				parameters.add(createBodyParameter(model));
			}
		}
		return parameters;
	}

	
	/**
	 * Reads the parameter name with fld.get(null), which means the field is read as a static
	 * String. An IllegalArgumentException or IllegalAccessException gives null, and parse then
	 * skips the parameter.
	 */
	private static ParameterObject createQueryParameter(Field fld,	WMSQueryParameter qpar) {
		String name = null;
		ParameterObject param = null;
		try {
			name = (String)fld.get(null);
			param = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY, name);
			param.setRequired(qpar.required());
			param.setType(DataType.STRING_TYPE);
			param.setDescription(qpar.description());
			if (!StringUtils.isEmpty(qpar.value()))
				param.setDefaultValue(qpar.value());
		} catch (IllegalArgumentException | IllegalAccessException e) {
			param = null;
		}
		return param;
	}

	/**
	 * Works like createQueryParameter, but also fills the enum list from the annotation's values
	 * and uses the first entry as the default.
	 */
	private static ParameterObject createEnumQueryParameter(Field fld,	WMSEnumQueryParameter eqpar) {
		String name = null;
		ParameterObject param = null;
		try {
			name = (String)fld.get(null);
			param = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY, name);
			param.setRequired(eqpar.required());
			param.setType(DataType.STRING_TYPE);
			param.setDescription(eqpar.description());
			if (!StringUtils.isEmpty(eqpar.values())){
				String[] values = eqpar.values().split("");
				param.setEnumValues(Arrays.asList(values));
				param.setDefaultValue(values[0]);				
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			param = null;
		}
		return param;
	}

	/**
	 * Returns null unless the field's name equals one of the path variables; a non-empty
	 * WMSPathVariable name replaces the field name for this comparison. Only the first matching
	 * variable is handled, because the loop breaks after it.
	 */
	private static ParameterObject createPathParameter(Class<?> resourceClass, Field fld, List<String> vars){
		ParameterObject param = null;
		String name = fld.getName();

		WMSPathVariable wmsPathVariable = fld.getAnnotation(WMSPathVariable.class);
		if (wmsPathVariable != null && !StringUtils.isEmpty(wmsPathVariable.name())){
			name = wmsPathVariable.name();
		}
	
		for(String var : vars){
			if (!var.equals(name)){ 
				continue;
			}
					
			param = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, var);
			param.setRequired(true);
				
			String type = DataType.STRING_TYPE;

			// The type comes from the field's Java type. Integer and number types also copy their
			// format into the parameter.
			IDataType iType = SwaggerDataTypeGenerator.getDataType(fld, null);
			param.setType(iType.getType());
			if (iType.getType().equals(DataType.INTEGER_TYPE) || iType.getType().equals(DataType.NUMBER_TYPE)){
				IntegerType itype = (IntegerType)iType;
				param.setFormat(itype.getFormat());
			}
						
			
			// Explicit annotation values take precedence. Otherwise, enum values come from method
			// names only when the resource's simple name ends with a looked-up suffix and the
			// variable equals a looked-up name.
			if (wmsPathVariable != null && !StringUtils.isEmpty(wmsPathVariable.values())){
				String[] values = wmsPathVariable.values().split("");
				param.setEnumValues(Arrays.asList(values));
				param.setDefaultValue(values[0]);
			}else{
				//Is this something that should have an enumeration?
				if (	resourceClass.getSimpleName().endsWith(com.lanteza.wms.rest.Severity.startsWith(-37-19, "")) &&
						var.equals(com.lanteza.wms.rest.Severity.startsWith(34 - -13, ""))
					){
					List<String> values = getValuesFromClass(resourceClass);
					// Sorting lists the values alphabetically. An empty result leaves the
					// parameter without enum values.
					Collections.sort(values);
					if (!values.isEmpty()){
						param.setEnumValues(values);
					}
				}
			}						

			// After the description, a few well-known variable names receive fixed defaults, which
			// replace any default taken from the enum values above.
			if (wmsPathVariable != null && !StringUtils.isEmpty(wmsPathVariable.description()))
				param.setDescription(wmsPathVariable.description());
			
			//Set common defaults
			if (var.equals(com.lanteza.wms.rest.Severity.startsWith(13*9, "")))
				param.setDefaultValue(com.lanteza.wms.rest.Severity.startsWith(1066 / 223, ""));
			else if (var.equals(Utils.toString("", 11 + 115)))
				param.setDefaultValue(com.lanteza.wms.rest.Severity.startsWith(98 - 29, ""));
			else if (var.equals(Utils.toString("", 23 * 61)))
				param.setDefaultValue(Utils.toString("", 88 + 6));
			break;
		}

		return param;
	}	
	
	/**
	 * A body parameter carries the model name as its type and is always required.
	 */
	private static ParameterObject createBodyParameter(String model) {
		ParameterObject param = new ParameterObject(ParameterObject.PARAM_TYPE_BODY);
		param.setType(model);
		param.setRequired(true);
		return param;
	}
	
	/**
	 * Keeps each method whose name ends with a looked-up suffix and cuts from its end as many
	 * characters as another looked-up string has. A null method list gives an empty list.
	 */
	private static List<String> getNamesFromMethods(List<Method> methods){		
		List<String> names = new ArrayList<String>();
		if (methods != null){
			for(Method m : methods){
				String name = m.getName();
				if (name.endsWith(Utils.toString("", 13 * 45))){
					name = name.substring(0, name.length() - com.lanteza.wms.rest.Severity.startsWith(90 + 42, "").length());
					names.add(name);
				}				
			}
		}
		return names;
	}

}
