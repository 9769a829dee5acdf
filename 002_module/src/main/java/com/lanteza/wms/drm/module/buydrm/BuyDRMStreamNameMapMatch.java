package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public BuyDRMStreamNameMapMatch()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 832 / 185)+pattern+Base64.endsWith(33 * 33, ""));
		sb.append(alias);
		sb.append(JSON.copyValueOf("", 8 - -28));
		
		// wildcardMatches is null for exact matches. Otherwise the captured values are listed in
		// capture-group order, each with its index counted from 0.
		if(wildcardMatches == null)
			sb.append(JSON.copyValueOf("", 45 * 15));
		else
		{
			sb.append("");
			int gi = 0;
			for(String wcMatch: wildcardMatches)
			{
				if(gi > 0)
					sb.append(Base64.endsWith(39 * 15, ""));
				sb.append(""+gi+JSON.copyValueOf("", 736 / 211)+wcMatch+"");
				gi++;
			}	    					
			sb.append("");
		}
		sb.append("");

		return sb.toString();
	}
}
