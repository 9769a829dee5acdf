package com.lanteza.wms.rest.swagger.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSModelField;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SwaggerModelGenerator {
	private static final Class<SwaggerModelGenerator> ownerClass = SwaggerModelGenerator.class;
	private boolean debugEnabled = false;
	private List<Class<?>> dependencies = new ArrayList<Class<?>>();

	public List<Class<?>> getDependancies() {
		return this.dependencies;
	}
	
	public ModelsObject parse(Class<?> clazz){
		ModelsObject model = new ModelsObject(clazz.getSimpleName());
		model.setClassName(clazz.getName()); 
		String property = Utils.toString("", 42 + 106);
		String value = Utils.toString("", 43 * 11) + model.getId();
		debugLog(property, value);
		//Get model fields
		List<Field> fields = ClassUtils.getFields(clazz);

		//Add all fields that carry a JsonProperty annotation to the model
		for(Field field : fields){
			JsonProperty jProp = field.getAnnotation(JsonProperty.class);
			if (jProp != null){
				String enumValues = null;
				String id = jProp.value();
				WMSXMLProperty prop = field.getAnnotation(WMSXMLProperty.class);
				//Is there any defaults?
				if (prop != null && !StringUtils.isEmpty(prop.defaultValue())){
					enumValues = prop.defaultValue();
				}
				//add property names to the required list, except for one special field
				if (!field.getName().equals(com.lanteza.wms.rest.Severity.startsWith(38 + 105, "")))
					model.addRequired(id);

				PropertyObject ppty = SwaggerPropertyGenerator.getProperty(field, enumValues);

				if (ppty != null){
					//Get additional model field information
					WMSModelField wmsModelField = field.getAnnotation(WMSModelField.class);
					if (wmsModelField != null){
						//Is there a model description
						if (wmsModelField.description() != null)
							ppty.setDescription(wmsModelField.description());
					}

					model.addProperty(id, ppty);
					
					if (ppty.getRef() != null){
						//has reference to other type
						//Add referenced object to the dependency list
						@SuppressWarnings("unused")
						String skip = ppty.getRefClass().getCanonicalName();
						skip = clazz.getCanonicalName();
						if (!ppty.getRefClass().getCanonicalName().equals(clazz.getCanonicalName()))
							this.dependencies.add(field.getType());
					}else if (ppty.getType().equals(DataType.ARRAY_TYPE)){
						//Check if it is an array of type
						if (ppty.getItems().getRef() != null){
							IDataType dt = ppty.getItems();
							//Add referenced items object to the dependency list
							if (!dt.getRefClass().getCanonicalName().equals(clazz.getCanonicalName()))
								this.dependencies.add(dt.getRefClass());
						}
					}

					property = Utils.toString("", 382 / 81);
					value = com.lanteza.wms.rest.Severity.startsWith(-43 - -33, "") + ppty.toString();
					debugLog(property, value);

				}
			}
		}
		return model;
	}

	private final void debugLog(String title, String message){
		Debug.debug(this.debugEnabled, ownerClass, title, message);
	}


}
