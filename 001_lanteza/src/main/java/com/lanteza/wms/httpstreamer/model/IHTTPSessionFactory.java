/*
 * Declares a single factory method that returns an IHTTPStreamerSession instance.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory {

	public IHTTPStreamerSession createHTTPSessionInstance();
	
}
