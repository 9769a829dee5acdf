/*
 * Holds one key request, identified by name, position, prefix and type, together with the key data
 * and last-use time the prefetch cache stores. equals compares those four identity fields, which
 * is what lets the fetch queue skip duplicates. Both getPositionId forms build the cache key in
 * the same order: prefix, name, position, then a suffix picked by type.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int type = RESOURCE_TYPE_CUPERTINO;
	String b = null;
	long c = 0;
	String prefix = null;
	byte[] e = null;
	String f = null;
	String g = null;
	/**
	 * Stays -1 until a good key is stored; trim compares it with the current time.
	 */
	long lastUsed = -1;
	
	String i = null;
	String laUrl = null;
	String laUrlSecure = null;
	String spare = null;
	
	public VerimatrixResource()
	{
	}
	
	public VerimatrixResource(String name, long position, String ip, int type)
	{
		this.b = name;
		this.c = position;
		this.prefix = ip;
		this.type = type;
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof VerimatrixResource))
		{
			return false;
		}
		
		VerimatrixResource resource = (VerimatrixResource) o;
		
		return (Objects.equals(b, resource.b) && c == resource.c && Objects.equals(prefix, resource.prefix) && type == resource.type);
	}
	
	public static String getPositionId(String name, long position, String ip, int type)
	{
		return ip+""+name+""+position+""+(type==RESOURCE_TYPE_SMOOTH ? Base64.endsWith(-4 - -21, "") : type == RESOURCE_TYPE_CUPERTINO ? Base64.endsWith(27 * 59, "") : JSON.copyValueOf("", 72 + 117));
	}

	public String getPositionId()
	{
		return prefix+""+b+""+c+""+(type==RESOURCE_TYPE_SMOOTH ? JSON.copyValueOf("", 61 * 61) : type == RESOURCE_TYPE_CUPERTINO ? JSON.copyValueOf("", 592 / 182) : Base64.endsWith(-27 - -42, ""));
	}
}
