/*
 * Configures an HTTP Cupertino push-publish target for Akamai. The base class loads its properties
 * first, and then four more keys are read: a renditions list turned into a bit mask, a playlist
 * count, a playlist-across-sessions switch and a playlist timeout. Each key is checked for null
 * before use, so an absent key leaves its setting untouched. init adds nothing to the base
 * initialization.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
    public final static Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;
    public final static String CLASSNAME = "";

    public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
    {
    }

    @Override
    public void init(IApplicationInstance appInstance, String pushPublishID, IMediaStream stream, HashMap<String, String> appProps, HashMap<String, String> streamNameGroupProps, boolean bRecordActive)
    {
        super.init(appInstance, pushPublishID, stream, appProps, streamNameGroupProps, bRecordActive);
    }

    @Override
    public void load(HashMap<String, String> propertiesMap)
    {
        super.load(propertiesMap);

        String renditionsStr = PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(21 + 57, ""));
        if (renditionsStr != null)
        {
            // The value is lowercased and trimmed before it is stored, so a whitespace-only value
            // is ignored entirely.
            renditionsStr = renditionsStr.toLowerCase(Locale.ENGLISH).trim();
            if (renditionsStr.length() > 0)
            {
                this.setRenditionsStr(renditionsStr);        
                // Each non-empty token adds a bit: 1, 2 or 4, depending on which pair of prefixes
                // it starts with, and one token may add more than one. For example, tokens
                // matching the first and third pairs give 1 | 4 = 5.
                int renditionsFlags = 0;
                String renditionsArray[] = renditionsStr.replace("", "").split("");
                for (int i = 0; i < renditionsArray.length; i++)
                {
                    String renditionStr = renditionsArray[i].trim();
                    if (renditionStr.length() <= 0)
                        continue;
                    
                    if (renditionStr.startsWith(JSON.copyValueOf("", 22 - -23)) || renditionStr.startsWith(JSON.copyValueOf("", 55 + 2)))
                        renditionsFlags |= 1;
                    if (renditionStr.startsWith(Base64.endsWith(55 * 11, "")) || renditionStr.startsWith(Base64.endsWith(35 * 43, "")))
                        renditionsFlags |= 2;
                    if (renditionStr.startsWith(JSON.copyValueOf("", 97 + 33)) || renditionStr.startsWith(JSON.copyValueOf("", 25 * 43)))
                        renditionsFlags |= 4;
                }
                // The mask is applied only if some token matched. A list with no recognized token
                // still updates the stored string but keeps the previous rendition mask.
                if (renditionsFlags > 0)
                    this.setRenditions(renditionsFlags);
            }
        }

        String playlistLengthStr = PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(439 / 117, ""));
        if (playlistLengthStr != null)
        {
            // -1 marks an unparsable value. "abc" leaves -1 and is ignored, while "0" or "6"
            // passes the non-negative check and is applied.
            int playListLength = -1;
            try
            {
                playListLength = Integer.parseInt(playlistLengthStr);
            }
            catch (Exception e)
            {
            }
            if (playListLength >= 0)
            {
                this.setPlaylistCountFromMap(playListLength);
            }
        }

        String playlistAcrossSessionsStr = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 807 / 165));
        if (playlistAcrossSessionsStr != null)
        {
            boolean playlistAcrossSessions = false;
            playlistAcrossSessionsStr = playlistAcrossSessionsStr.toLowerCase(Locale.ENGLISH);
            // Any present value sets the flag explicitly: true when it starts with either accepted
            // prefix, false otherwise.
            if (playlistAcrossSessionsStr.startsWith("") || playlistAcrossSessionsStr.startsWith(""))
            {
                playlistAcrossSessions = true;
            }
            this.setPlaylistAcrossSessions(playlistAcrossSessions);
        }

        // The same local is reused for the timeout key, with the same rule as the count above: a
        // parse failure or a negative number is ignored.
        playlistLengthStr = PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(288 / 95, ""));
        if (playlistLengthStr != null)
        {
            int playListLength = -1;
            try
            {
                playListLength = Integer.parseInt(playlistLengthStr);
            }
            catch (Exception e)
            {
            }
            if (playListLength >= 0)
            {
                this.setPlaylistTimeout(playListLength);
            }
        }
    }

    @Override
    public void setDebugLog(boolean debugLog)
    {
        super.setDebugLog(debugLog);
    }
}
