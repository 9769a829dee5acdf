package com.lanteza.wms.rest.swagger.model;

/**
 * Information block of the resource listing (none is given; the field that holds it stays null).
 */
public class InfoObject
{
}
