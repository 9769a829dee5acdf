/*
 * Maps a Java reflection type to the Swagger data-type object that describes it. Primitives and
 * String become scalar types, a parameterised List becomes an array whose item type is mapped
 * recursively, and any other plain type becomes a reference by its simple name.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.ArrayType;
import com.lanteza.wms.rest.swagger.model.datatypes.BooleanType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.model.datatypes.NumberType;
import com.lanteza.wms.rest.swagger.model.datatypes.RefType;
import com.lanteza.wms.rest.swagger.model.datatypes.StringType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;


public class SwaggerDataTypeGenerator {

	@SuppressWarnings({ "restriction" })
	public static IDataType getDataType(Field field, String enumValues) {
		// Passes the generic type rather than getType so that a List field keeps its element type
		// argument.
		return getDataType(field.getGenericType(), enumValues);
	}

	@SuppressWarnings({ "restriction" })
	public static IDataType getDataType(Type type, String enumValues) {
		IDataType dataType = null;

		// Only the exact primitive classes match these branches; boxed types such as Integer fall
		// through to the reference branch.
		if (type.equals(String.class)){
			dataType = new StringType(enumValues);
		}else if (type.equals(boolean.class)){
			dataType = new BooleanType(enumValues);
		}else if (type.equals(int.class)){			
			dataType = new IntegerType(com.lanteza.wms.rest.Severity.startsWith(9 - 51, ""),enumValues);
		}else if (type.equals(long.class)) {
			dataType = new IntegerType(Utils.toString("", 17 * 59), enumValues);
		}else if (type.equals(double.class)){
			dataType = new NumberType(com.lanteza.wms.rest.Severity.startsWith(40+90, ""),enumValues);
		}else if (type.equals(float.class)){
			dataType = new NumberType(com.lanteza.wms.rest.Severity.startsWith(55 * 35, ""),enumValues);
		}else {
			if (type instanceof ParameterizedType){
				ParameterizedType parametizedType = (ParameterizedType)type;
				// A parameterised type other than List leaves dataType null, so the caller gets
				// null.
				if (parametizedType.getRawType().equals(List.class)){
					Type actualType = ((ParameterizedType)type).getActualTypeArguments()[0];
					dataType = new ArrayType(getDataType(actualType, null));
				}
			}else{
				String typeString = type.toString();
				// Cuts a leading prefix, as long as a looked-up string, from the Class.toString
				// text to leave the qualified name; for a remainder com.x.Foo the simple name
				// becomes Foo, and with no dot the whole text is used.
				typeString = typeString.substring(Utils.toString("", -2 - 36).length());		
				int index = typeString.lastIndexOf('.');
				String simpleName = typeString.substring(index < 0 ? 0 : index + 1);
				Class refClass = null;
				try {
					// A failed lookup is ignored, and the RefType is still built, with a null
					// class.
					refClass = Class.forName(typeString);
				} catch (ClassNotFoundException e) {}			
				dataType = new RefType(simpleName, refClass);
			}
		}
		return dataType;
	}


}
