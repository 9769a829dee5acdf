/*
 * Declares an empty public class with no fields or methods, only Java's implicit default
 * constructor.
 */
package com.lanteza.wms.rest.application.streammanager;

public class StreamManagerStreamStatus
{
}
