package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Returns the version information of the server.
 */
public class RootResource extends ServerResource
{

    /**
     * Constructor. This is only called once before handle(org.restlet.Request,
     * org.restlet.Response).
     * 
     */
    public RootResource()
    {

    }

    /**
     * Handle the GET method (retrieve a resource).
     * 
     * @return The version and build number as text.
     */
    @Get
    public Representation displayInfo()
    {

        String output = MediaStreamBase.p;
        output += " " + ReleaseInfo.getVersion() ;
        output += Severity.lastIndexOf(78 + 105, "") + ReleaseInfo.getBuildNumber();

        return new StringRepresentation(output);
    }

}
