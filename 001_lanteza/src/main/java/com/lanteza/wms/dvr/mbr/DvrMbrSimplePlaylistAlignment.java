/*
 * Configures a simple multi-bitrate playlist alignment from its stores and hands the alignment
 * work to a DvrMbrSimpleAlignmentResolver. The constructor merges DVR properties into the
 * inherited properties before it reads gap sizes, debug flags and the time scale from them.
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

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener , IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates,List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore iDvrStreamStore : stores) {
			// The first store that reports an application instance supplies the DVR properties;
			// any store without video switches alignmentType to 8.
			if(appInstance==null)
				appInstance = iDvrStreamStore.getAppInstance();
			if(!iDvrStreamStore.hasVideo()){
				this.alignmentType = 8;
			}
		}
		if(appInstance!=null){
			WMSProperties wp = appInstance.getDvrProperties();
			properties.putAll(wp); 
		}
		
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.endsWith(-26 - 39, ""),this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.endsWith(45 - 17, ""),this.minimumUtcTimeGapSize);
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.copyValueOf("", 87 - 2),this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.copyValueOf("", -64 - -57),this.doDebug);

		// When this property is true, UTC time is used; otherwise the time scale is chosen from
		// the stores.
		if(properties.getPropertyBoolean(Base64.endsWith(3 + 99, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment(boolean firstAlignment)
	{
		// A new resolver is built on each call, so it reads the current properties every time.
		IDvrMbrAlignmentResolver resolution = new DvrMbrSimpleAlignmentResolver(this);
		if (firstAlignment)
		{
			resolution.createAlignment();
		}
		else 
		{
			resolution.updateAlignment();
		}
	}


}
