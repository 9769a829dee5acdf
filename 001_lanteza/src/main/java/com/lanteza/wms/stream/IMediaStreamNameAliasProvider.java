package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Resolves the names players and publishers use to the real stream names.
 */
public interface IMediaStreamNameAliasProvider
{
	/**
	 * Play aliases map the names players ask for; stream aliases map the names publishers use.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
