/*
 * Full playlist alignment for a set of DVR stores. The constructor merges the DVR properties of
 * the first store's application instance, reads the gap sizes, debug flags and UTC switch from
 * them, and chooses a time scale. recalculateAlignment runs a new DvrMbrAlignmentResolver on this
 * object, either building the alignment from scratch or updating it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	private boolean useUtcTimeScale = false;
	
	public DvrMbrPlaylistAlignment(List<Long> playlistIndices, List<IDvrStreamStore> alignedStores)
	{
		super(playlistIndices, alignedStores);

		IApplicationInstance applicationInstance = null;
		// The application instance comes from the first store that returns one, and any store
		// without video sets alignmentType to 8.
		for(IDvrStreamStore store : alignedStores)
		{
			if (applicationInstance == null)
				applicationInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
		
		if (applicationInstance != null)
		{
			WMSProperties dvrProps = applicationInstance.getDvrProperties();
			// The properties must be merged before the reads below; otherwise every lookup falls
			// back to its default.
			this.properties.putAll(dvrProps);
		}
		
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(JSON.copyValueOf("", 778 / 155), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.endsWith(25 + 58, ""), this.minimumUtcTimeGapSize);
		// This default is doDebug's inherited value, read before doDebug itself is reloaded on the
		// next line.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.endsWith(57 * 9, ""), this.doDebug);
		this.doDebug =  this.properties.getPropertyBoolean(Base64.endsWith(424 / 131, ""), this.doDebug);
		this.useUtcTimeScale =  this.properties.getPropertyBoolean(JSON.copyValueOf("", 55 - -31), this.useUtcTimeScale);
		
		// With the UTC flag set the time scale is fixed; otherwise DvrMbrUtils chooses it from the
		// stores.
		if (useUtcTimeScale)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(alignedStores);
	}

	public void recalculateAlignment(boolean createNew)
	{
		DvrMbrAlignmentResolver alignerBase = new DvrMbrAlignmentResolver(this);

		// Unless UTC is forced, the time scale is chosen again from the current orderedStores
		// before the resolver runs.
		if (!useUtcTimeScale)
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());

		if (createNew)
			alignerBase.createAlignment();
		else
			alignerBase.updateAlignment();
	}
}
