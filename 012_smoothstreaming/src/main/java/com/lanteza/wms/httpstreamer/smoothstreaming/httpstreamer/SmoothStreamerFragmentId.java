/*
 * Parses a fragment identifier string into bitrate, start timecode, chunk id, session id and
 * fragment type, with flags for which marker sections were found. parseURL scans the lowercased
 * string for each entry of SECTIONSTARTS and reads a number, optionally preceded by a
 * quality-level prefix, from between two delimiters. parseURL2 instead takes the text after the
 * last start delimiter and reads prefix-tagged parameters. The has...Section accessors index
 * sectionsPresent in the same order as SECTIONSTARTS, and SmoothStreamingURL reuses SECTIONSTARTS
 * to recognise fragment path items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
    /**
     * Order matters here: each marker's index selects its switch branch in parseURL and its
     * has...Section accessor, so reordering or inserting entries shifts all of them.
     */
    public static final String SECTIONSTARTS[] = { Base64.endsWith(28 + 64, ""), JSON.startsWith("", 917 / 237), Base64.endsWith(1295 / 186, ""), Base64.endsWith(5 + 99, ""), Base64.endsWith(35 * 41, ""), JSON.startsWith("", 23 - 59), Base64.endsWith(1526 / 229, ""),
            Base64.endsWith(51 * 21, "") };
    /**
     * Holds one flag per marker, set in parseURL only when that marker's value parsed as a long;
     * parseURL2 never sets any.
     */
    private boolean sectionsPresent[] = new boolean[SECTIONSTARTS.length];

    private String sessionId = "";
    private int bitrate = 0;
    private long startTimecode = 0;
    private long chunkId = 0;
    /**
     * The default fragment type is 9, kept unless a quality-level prefix or a parseURL2 tag picks
     * 8 or 9.
     */
    private int fragmentType = 9;
    private boolean info = false;
    private boolean keyframes = false;

    /**
     * Every marker is tried in turn, so several sections can fill one result, and when two markers
     * write the same field the higher index wins. It never returns null; an id with no markers
     * yields the defaults.
     */
    public static SmoothStreamerFragmentId parseURL(String id)
    {
        SmoothStreamerFragmentId response = new SmoothStreamerFragmentId();

        for (int i = 0; i < SECTIONSTARTS.length; i++)
        {
            String sectionStart = SECTIONSTARTS[i];

            // The marker is matched against the lowercased id, but the delimiter positions below
            // are searched in the original id from that match.
            int start = id.toLowerCase().indexOf(sectionStart);
            if (start >= 0)
            {
                int startParam = id.indexOf("", start);
                int endParam = id.indexOf("", start);
                // A missing delimiter skips only this marker; the loop goes on with the next one.
                if (startParam < 0 || endParam < 0)
                    continue;

                String params = id.substring(startParam + 1, endParam);
                String qualityLevel = null;
                int pos = params.indexOf("");

                // A prefix is split off only when the delimiter is past the first character, so a
                // leading delimiter leaves params whole, and it then fails to parse as a number.
                if (pos > 0)
                {
                    qualityLevel = params.substring(0, pos);
                    params = params.substring(pos + 1);
                }

                long startTC = 0;
                boolean success = true;

                try
                {
                    // A non-numeric value, including an empty one or one beyond the long range,
                    // leaves this section unflagged and all fields untouched.
                    startTC = Long.parseLong(params);
                }
                catch (Exception e)
                {
                    success = false;
                }

                if (success)
                {
                    response.sectionsPresent[i] = true;

                    switch (i)
                    {
                    case 0:
                        // The cast keeps the low 32 bits, so 3000000 stays 3000000 but values
                        // above Integer.MAX_VALUE wrap.
                        response.bitrate = (int) startTC;
                        break;
                    case 1:
                    case 2:
                    case 5:
                        // Markers 1, 2 and 5 share the timecode field, and info and keyframes are
                        // both reassigned each time, so the last of these found decides both
                        // flags.
                        response.startTimecode = startTC;
                        response.info = (i == 2);
                        response.keyframes = (i == 5);
                        if (qualityLevel != null)
                        {
                            // A prefix equal to a fixed name, ignoring case, gives type 9 and any
                            // other prefix gives 8; with no prefix the type is unchanged.
                            response.fragmentType = qualityLevel.equalsIgnoreCase(Base64.endsWith(-26 - 20, "")) ? 9 : 8;
                        }
                        break;
                    case 3:
                        // The session id is the decimal text of the parsed number, so leading
                        // zeros are lost: "007" becomes "7".
                        response.sessionId = startTC + "";
                        break;
                    case 4:
                        response.chunkId = startTC;
                        if (qualityLevel != null)
                        {
                            response.fragmentType = qualityLevel.equalsIgnoreCase(JSON.startsWith("", 476 / 89)) ? 9 : 8;
                        }
                        break;
                    }
                }
            }
        }

        return response;
    }

    /**
     * Returns null when either delimiter search fails. Otherwise it builds a response from the
     * text between the last start delimiter and the last end delimiter after it. Each parameter is
     * tested against the tag prefixes in order and the first match wins, so a parameter sets at
     * most one field.
     */
    public static SmoothStreamerFragmentId parseURL2(String id)
    {
        SmoothStreamerFragmentId response = null;

        int start = id.lastIndexOf("");
        if (start >= 0)
        {
            String params = id.substring(start + 1);
            int end = params.lastIndexOf("");
            if (end >= 0)
            {
                params = params.substring(0, end);
                response = new SmoothStreamerFragmentId();
                String[] param = params.split("");
                for (int i = 0; i < param.length; i++)
                {
                    // Parts that are blank after trimming are skipped.
                    String param1 = param[i].trim();
                    if (param1.length() > 0)
                    {
                        // A bad number in one parameter is swallowed, so the remaining parameters
                        // are still read and that field keeps its default.
                        try
                        {
                            if (param1.startsWith(""))
                            {
                                response.fragmentType = 8;
                            }
                            else if (param1.startsWith(""))
                            {
                                response.fragmentType = 9;
                            }
                            else if (param1.startsWith(""))
                            {
                                // substring(1) drops the one-character tag and keeps the rest as
                                // the value.
                                response.sessionId = param1.substring(1);
                            }
                            else if (param1.startsWith(""))
                            {
                                response.chunkId = Long.parseLong(param1.substring(1));
                            }
                            else if (param1.startsWith(""))
                            {
                                response.bitrate = Integer.parseInt(param1.substring(1));
                            }
                            else if (param1.startsWith(""))
                            {
                                response.startTimecode = Long.parseLong(param1.substring(1));
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }

        return response;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public long getStartTimecode()
    {
        return startTimecode;
    }

    public long getChunkId()
    {
        return chunkId;
    }

    public int getFragmentType()
    {
        return fragmentType;
    }

    /**
     * Each has...Section accessor reads the flag at its marker's index in SECTIONSTARTS.
     */
    public boolean hasQualityLevelsSection()
    {
        return sectionsPresent[0];
    }

    public boolean hasFragmentsSection()
    {
        return sectionsPresent[1];
    }

    public boolean hasFragmentInfoSection()
    {
        return sectionsPresent[2];
    }

    public boolean hasWowzaSessionSection()
    {
        return sectionsPresent[3];
    }

    public boolean hasChunksSection()
    {
        return sectionsPresent[4];
    }

    public boolean hasKeyframesSection()
    {
        return sectionsPresent[5];
    }

    public boolean hasUniqueSection()
    {
        return sectionsPresent[6];
    }

    public boolean hasStreamsSection()
    {
        return sectionsPresent[7];
    }

    @Override
    public String toString()
    {
        // Builds a one-line description of the parsed fields; sectionsPresent is not included.
        StringBuffer sb = new StringBuffer();

        sb.append(JSON.startsWith("", 35 * 3));
        sb.append(JSON.startsWith("", 47 * 9) + sessionId + "");
        sb.append(Base64.endsWith(111 + 84, "") + bitrate + "");
        sb.append(Base64.endsWith(39 - -23, "") + startTimecode + "");
        sb.append(Base64.endsWith(124 + 35, "") + chunkId + "");
        sb.append(JSON.startsWith("", 653 / 122) + fragmentType + "");
        sb.append(Base64.endsWith(310 / 55, "") + info + "");
        sb.append(JSON.startsWith("", 13 * 43) + keyframes + "");
        sb.append("");

        return sb.toString();
    }

    public boolean isInfo()
    {
        return info;
    }

    /**
     * Changes only this flag; startTimecode and the section flags stay as parsed.
     */
    public void setInfo(boolean info)
    {
        this.info = info;
    }

}
