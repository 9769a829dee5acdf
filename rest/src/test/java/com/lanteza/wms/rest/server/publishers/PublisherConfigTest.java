package com.lanteza.wms.rest.server.publishers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rest.ConfigBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.security.User;

/**
 * Adding and removing a publisher ask for the same group membership as updating one (both copies of
 * PublisherConfig are built: /v2 here, /v1 in com.lanteza.wms.rest.publisher). The publishers file and
 * the users file are both at ConfigBase.wowzaBasePath here (their names are hidden texts); the requesting
 * user is not in the users file, so is in no group.
 */
public class PublisherConfigTest
{
	private File file;
	private String oldBasePath;

	@Before
	public void setUp() throws Exception
	{
		file = File.createTempFile("publishers", ".txt");
		Files.write(file.toPath(), "pub1 secret".getBytes(StandardCharsets.UTF_8));
		oldBasePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = file.getPath();
	}

	@After
	public void tearDown()
	{
		ConfigBase.wowzaBasePath = oldBasePath;
		file.delete();
	}

	private String content() throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addNeedsTheGroup() throws Exception
	{
		PublisherConfig v2 = new PublisherConfig("pub2");
		v2.setPassword("pw2");
		v2.setUser(new User("guest"));
		assertFalse("/v2 added a publisher for a user outside the group", v2.saveNewObject().isSuccess());

		com.lanteza.wms.rest.publisher.PublisherConfig v1 = new com.lanteza.wms.rest.publisher.PublisherConfig("pub3");
		v1.setPassword("pw3");
		v1.setUser(new User("guest"));
		assertFalse("/v1 added a publisher for a user outside the group", v1.saveNewObject().isSuccess());

		assertEquals("pub1 secret", content());
	}

	@Test
	public void removeNeedsTheGroup() throws Exception
	{
		PublisherConfig v2 = new PublisherConfig("pub1");
		v2.setUser(new User("guest"));
		assertFalse("/v2 removed a publisher for a user outside the group", v2.deleteObject().isSuccess());

		com.lanteza.wms.rest.publisher.PublisherConfig v1 = new com.lanteza.wms.rest.publisher.PublisherConfig("pub1");
		v1.setUser(new User("guest"));
		assertFalse("/v1 removed a publisher for a user outside the group", v1.deleteObject().isSuccess());
	}
}
