package com.lanteza.wms.stats.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.wms.stats.database.file.StatsFileDatabase;

/**
 * The stats database file: a database that could not be written is not reported as created, and
 * the file keeps only times after its epoch that fit its 32-bit time field.
 */
public class StatsDatabaseTest
{
	@Test
	public void createReportsAFileThatCouldNotBeWritten() throws Exception
	{
		File dir = Files.createTempDirectory("stats").toFile();
		// The folder "missing" is never created, so the file cannot be written.
		File missing = new File(new File(dir, "missing"), "server.db");
		try
		{
			StatsDatabaseServer db = new StatsDatabaseServer();
			assertFalse(db.create(missing.getPath(), 4));
			assertFalse(missing.exists());
			// A failed create leaves nothing to open.
			assertFalse(db.open());
		}
		finally
		{
			// Succeeds only because dir stayed empty: nothing was written into it.
			dir.delete();
		}
	}

	@Test
	public void validTimesLieAfterTheEpochWithin32Bits()
	{
		StatsFileDatabase db = new StatsFileDatabase();
		long epoch = db.getEpoch();
		// The epoch itself is out. Valid times run from epoch + 1 to epoch + 0x7fffffff
		// (2147483647, the largest signed 32-bit value); epoch + 0x80000000 no longer fits.
		assertFalse(db.isValidSecondsTime(epoch));
		assertTrue(db.isValidSecondsTime(epoch + 1));
		assertTrue(db.isValidSecondsTime(epoch + 0x7fffffffL));
		assertFalse(db.isValidSecondsTime(epoch + 0x80000000L));
	}
}
