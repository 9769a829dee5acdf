package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility functions when dealing with Java classes
 */
public class ClassUtils
{
	/**
	 * Returns collection of Java Fields when recursive going through and Java class's super classes to get the list of all Fields.
	 * The search stops at certain base classes in an object hiearchy. 
	 * @param objClass Java class under investigation
	 * @return Returns a list of Java Fields found within a Java class instance and its supers. 
	 */
	public static List<Field> getFields(Class<?> objClass)
	{
		// LinkedList because each superclass's fields are inserted at index 0.
		List<Field> fields = new LinkedList<Field>();

		fields.addAll(Arrays.asList(objClass.getDeclaredFields()));
		Class<?> superClass = objClass.getSuperclass();
		while(superClass != null)
		{
			// Prepending each ancestor puts the topmost ancestor's fields first and objClass's own
			// fields last.
			fields.addAll(0, Arrays.asList(superClass.getDeclaredFields()));
			// The stop check runs after the add, so the stopping class's own fields are included.
			if (superClass.getSimpleName().equals(Severity.startsWith(31, "\\oodjcGgtm")) || superClass.getSimpleName().equals(Severity.startsWith(1175, "V{mstr_\u007fle")))
				break;
			
			superClass = superClass.getSuperclass();	
		}
		return fields;
	}
	
	/**
	 * Returns collection of Java Methods when recursive going through and Java class's super classes to get the list of all Methods.
	 * The search stops before certain base classes in an object hiearchy. 
	 * @param objClass Java class under investigation
	 * @return Returns a list of Java Methods found within a Java class instance and its supers. 
	 */
	public static List<Method> getMethods(Class<?> objClass)
	{
		List<Method> methods = new LinkedList<Method>();

		methods.addAll(Arrays.asList(objClass.getDeclaredMethods()));
		Class<?> superClass = objClass.getSuperclass();
		// The check runs before the add, so the stopping class's methods are left out, unlike
		// getFields.
		while(superClass != null && !superClass.getSimpleName().equals(Severity.startsWith(31, "\\oodjcGgtm")) && !superClass.getSimpleName().equals(Utils.toString("BgqohfKkxi", 3)))
		{
			methods.addAll(0, Arrays.asList(superClass.getDeclaredMethods()));
			superClass = superClass.getSuperclass();	
		}
		return methods;
	}

}
