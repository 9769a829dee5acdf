/*
 * Holds what an AMF3 object's traits carry. Sealed names are appended in the order given, and
 * getSealedNames returns the live list, so changes a caller makes to it show through here.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 object traits: class name, dynamic flag and sealed member names.
 */
public class AMF3Trait
{
	private String className = "";
	private boolean dynamic = false;
	private List sealedNames = new ArrayList();

	public AMF3Trait(String className, boolean dynamic)
	{
		this.className = className;
		this.dynamic = dynamic;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isDynamic()
	{
		return dynamic;
	}

	public void addSealedName(String name)
	{
		sealedNames.add(name);
	}

	public List getSealedNames()
	{
		return sealedNames;
	}
}
