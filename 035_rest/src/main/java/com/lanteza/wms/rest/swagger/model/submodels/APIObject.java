/*
 * One path of an API declaration with the operations offered on it, gathered by addOperation into
 * a list that starts empty.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One path of an API declaration and the operations (verbs) it offers.
 */
public class APIObject
{
	private String path;
	private List<OperationObject> operations = new ArrayList<OperationObject>();

	public APIObject(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public List<OperationObject> getOperations()
	{
		return operations;
	}

	/**
	 * Replaces the list itself, so later addOperation calls add into the caller's list.
	 */
	public void setOperations(List<OperationObject> operations)
	{
		this.operations = operations;
	}

	public void addOperation(OperationObject operation)
	{
		this.operations.add(operation);
	}
}
