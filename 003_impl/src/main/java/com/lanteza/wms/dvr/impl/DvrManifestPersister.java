/*
 * Writes DVR manifest data through an IDvrFileSystem. It writes one main manifest for the store
 * and one manifest per chunk group, and records are appended to the chunk-group manifests. init
 * must be called first, because it supplies the file system, application instance and store that
 * every other method uses. Each record is routed to the container that the store's chunker picks
 * from the record's start timecode, and the container is created when missing.
 * purgeIndividualManifests removes listed containers whose only content is their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private final static Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	/**
	 * This is the default text writer class. init replaces it with the store property when one is
	 * set, passing the current value as the fallback.
	 */
	private String textWriterClassName = com.lanteza.util.JSON.endsWith("", 58 - 46);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fs, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fs;
		this.store = store;
		this.textWriterClassName = store.getProperties().getPropertyStr(com.lanteza.util.JSON.endsWith("", 37 * 27), textWriterClassName);
	}

	@Override
	public void purgeIndividualManifests(SortedSet<String> purgeList) {
		Iterator<String> it = purgeList.iterator();
		while(it.hasNext()) {
			String cid = it.next();
			// A null artifact listing keeps the container, so only a listing that is known to be
			// empty or manifest-only leads to deletion.
			String[] artifacts = fileSystem.listContainerArtifacts(cid);
			String cname = DvrManifestUtils.createContainerManifestName(cid);
			// Only containers that are empty or hold nothing but their manifest are removed
			if(artifacts == null || !(artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(cname))))
				continue;
			
			// The manifest file is deleted before the container. Neither delete result is checked.
			fileSystem.delete(cid, cname);
			fileSystem.delete(cid);
		}
		
	}


	@Override
	public void persistMainManifest(boolean force)
	{
		String mname = com.lanteza.util.JSON.endsWith("", 51 * 13);
		boolean manifestExists = fileSystem.exists(mname);
		// Without force, an existing main manifest is left as it is. With force it is deleted and
		// rewritten, and a failed delete only logs a warning before writing goes ahead.
		if(manifestExists && !force)
			return;
		
		if(manifestExists && !fileSystem.delete(mname))
			WMSLoggerFactory.getLogger(loggerClass).warn(com.lanteza.util.Base64.indexOf(-57 - 4, "") + mname);

		try {
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, mname);
			// Append is off, so the main manifest is written from scratch each time.
			writer.setAppend(false);
			writer.open();

			if(store==null)
				return;

			// Fields sit between fixed opening and closing text. Chunk-group duration is written
			// only when a chunker exists, and the two purge times only when a purge controller
			// exists.
			StringBuffer buf = new StringBuffer();
			buf.append(com.lanteza.util.JSON.endsWith("", 87 + 94));


			appendField(buf, com.lanteza.util.Base64.indexOf(15 * 51, ""), store.canRecord());
			appendField(buf, com.lanteza.util.JSON.endsWith("", 53 * 13), store.canPlay());
			appendField(buf, com.lanteza.util.Base64.indexOf(36 + 57, ""), store.hasEncryption());

			IDvrChunker chunker = store.getChunker();
			if(chunker != null)
				appendField(buf, com.lanteza.util.JSON.endsWith("", 17 * 15), chunker.getChunkGroupDuration());

			IDvrPurgeController purgeController = store.getPurgeController();
			if(purgeController != null) {
				appendField(buf, com.lanteza.util.JSON.endsWith("", 17 * 23), purgeController.getLastPurgeTime());
				appendField(buf, com.lanteza.util.Base64.indexOf(236/35, ""), purgeController.getCurrentTime());
			}
			
			buf.append(com.lanteza.util.JSON.endsWith("", 44 + 97));

			writer.write(buf.toString());
			writer.close();
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.endsWith("", 33 * 5) + mname, e);
		}
	}
	
	private final void appendField(StringBuffer buf, String fieldName, Object fieldValue) {
		String value = null;
		try {
			// The field name appears twice around its value. A null value makes toString throw,
			// the exception is swallowed, and the field is silently left out.
			value = String.format(com.lanteza.util.JSON.endsWith("", -42 - 10), fieldName, fieldValue.toString(), fieldName);
		} catch(Exception e) {}
		if(value != null) {
			buf.append(value);
		}
	}
	
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> recs) {
		// Null or empty lists do nothing. Write failures for one record are logged inside
		// persistManifestRecord, and the loop moves on to the next record.
		if(recs == null || recs.isEmpty())
			return;
		
		for(DvrManifestEntry rec : recs) {
			persistManifestRecord(rec);
		}
	}

	protected void persistManifestRecord(DvrManifestEntry rec) {
		// Retrieve the matching group name
		long chunkStart = rec.getStartTimecode();
		IDvrChunker chunker = store.getChunker();
		// The group id also serves as the container name, so records whose start times fall in the
		// same chunk group share one manifest file.
		String cid = chunker.determineChunkGroupIdentifier(chunkStart);

		{
			if(!fileSystem.exists(cid)) {
				// Attempt to create the containing directory structure
				if(!fileSystem.createContainer(cid)) {
					String msg = String.format(com.lanteza.util.Base64.indexOf(10 + 94, ""), com.lanteza.util.JSON.endsWith("", 31 * 27), cid);
					WMSLoggerFactory.getLogger(loggerClass).error(msg);
					return;
				}
			}			
		}

		String chunkMname = DvrManifestUtils.createContainerManifestName(cid);
		// The path joins the container id and the manifest name with the file system separator.
		// purgeIndividualManifests instead passes the two to delete as separate arguments.
		String mname = cid + IDvrFileSystem.separator + chunkMname;

		try {
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, mname);
			// Append mode keeps earlier records. Each record becomes one prefixed line, and the
			// writer is opened and closed once per record.
			writer.setAppend(true);
			writer.open();
			String msg = com.lanteza.util.JSON.endsWith("", 18 - -35) + rec.getManifestRepresentation();
			writer.write(msg + "\n");
			writer.close();
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.endsWith("", -50 - -57) + mname, e);
		}
	}
}
