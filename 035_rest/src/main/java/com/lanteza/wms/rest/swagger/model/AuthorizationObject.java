package com.lanteza.wms.rest.swagger.model;

/**
 * Authorization scheme of the specification (none are declared; the fields that hold it stay null).
 */
public class AuthorizationObject
{
}
