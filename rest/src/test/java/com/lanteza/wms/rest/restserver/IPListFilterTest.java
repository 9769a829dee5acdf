/*
 * Checks the white and black list filters by sending a GET with a chosen client address through
 * each filter and reading the status code it leaves.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.resource.Finder;
import org.restlet.routing.Filter;

/**
 * The IP white and black list filters of the REST interface.
 */
public class IPListFilterTest
{
	private static int status(Filter filter, String clientAddress)
	{
		// Once the filter lets a request pass, the Finder hands it to RootResource, whose answer
		// is 200; a refusal leaves 403.
		filter.setNext(new Finder(filter.getContext(), RootResource.class));
		Request request = new Request(Method.GET, "http://127.0.0.1:8087/");
		request.getClientInfo().setAddress(clientAddress);
		Response response = new Response(request);
		filter.handle(request, response);
		return response.getStatus().getCode();
	}

	@Test
	public void whiteListLetsOnlyListedAddressesThrough()
	{
		IPWhiteListFilter filter = new IPWhiteListFilter(new Context());
		filter.getAllowedAddresses().add("127.0.0.1");
		filter.getAllowedAddresses().add("10.0.0.5");

		assertEquals(200, status(filter, "127.0.0.1"));
		assertEquals(200, status(filter, "10.0.0.5"));
		assertEquals(403, status(filter, "127.0.0.2"));
		assertEquals(403, status(filter, "127.0.0.11"));
	}

	@Test
	public void blackListStopsOnlyListedAddresses()
	{
		IPBlackListFilter filter = new IPBlackListFilter(new Context());
		filter.getBlockedAddresses().add("127.0.0.2");

		assertEquals(403, status(filter, "127.0.0.2"));
		assertEquals(200, status(filter, "127.0.0.1"));
		assertEquals(200, status(filter, "127.0.0.22"));
	}
}
