/*
 * Binds user creation to the POST users2 REST location as a UsersConfig subclass, with Jackson
 * auto-detection off, and hands each request to the inherited addUser2.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

// Adds users without the trade show mode check
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v1/{server}/users2" , restVerbs = "POST")
@XStreamAlias("Users")
public class UsersConfig2 extends UsersConfig
{
    /**
     * Being static, this hides rather than overrides any static addUser in UsersConfig, so which
     * one runs depends on the class named at the call site.
     */
    public static WMSResponse addUser(UserConfig uConfig)
    {
    	// The response from addUser2 is passed back unchanged.
    	return addUser2(uConfig);
    }
}
