package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Job: an application instance's module functions take the client's calls to the functions of
 * component modules (RequestProcessFunctions hands every call name to invokeComponent first).
 * The call name's separator is a hidden text (ModuleFunctions.invokeComponent), so the name is cut
 * into single characters: component, instance and function.
 */
public class ModuleFunctionsTest
{
	/** A component module whose constructor fails (e.g. a resource it needs is missing). */
	public static class FailingComponent
	{
		public FailingComponent()
		{
			throw new IllegalStateException("resource missing");
		}

		public void h(IClient client, RequestFunction function, AMFDataList params)
		{
		}
	}

	@Test
	public void callToAComponentThatCannotBeMadeIsNotHandled() throws Exception
	{
		// registered as ModuleUtils.addComponentModuleToApp registers a component's class and functions
		ModuleFunctions modFunctions = new ModuleFunctions();
		modFunctions.addComponentClass("c", FailingComponent.class.getName());
		modFunctions.addComponentFunction("c", "h", new ModuleFunction(FailingComponent.class, FailingComponent.class.getMethod("h", IClient.class, RequestFunction.class, AMFDataList.class), "h", null));

		assertFalse(modFunctions.invokeComponent("cih", null, new RequestFunction(), new AMFDataList()));
	}
}
