/*
 * Base listener that collects the sections of one table version, keyed by section number, and
 * calls buildTable once every section has arrived. headerNotify decides from the header alone
 * whether the section body should be delivered. sectionNotify then stores the section. Both share
 * `deliver` and `sections`. A section with a different version throws away the partly collected
 * map. Subclasses supply tableVersion(), the version already built, and buildTable().
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;
	/**
	 * Holds the decision of the last headerNotify call; sectionNotify clears it again.
	 */
	public boolean deliver = false;
	/**
	 * Null until the first accepted section. The map is kept after buildTable, so later copies of
	 * the same version are refused because their numbers are already present.
	 */
	protected Map<Integer,MPEG2Section> sections = null;
	public int currentVersion = INVALID;
	private String shortClassName = null;

	@Override
	public abstract void adaptationHeader(AdaptationField adaptationField);

	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		deliver = false;
		// Only process current sections that carry a new version
		// or belong to a table that is being assembled
		if (!(section.isCurrent() && (section.getVersion() != tableVersion() || sections != null)))
			return deliver;
		if (sections == null)
		{
			sections = new HashMap<Integer, MPEG2Section>();
			currentVersion = section.getVersion();
			deliver = true;
		}
		else if (section.getVersion() != currentVersion)
		{
			sections = new HashMap<Integer, MPEG2Section>();
			currentVersion = section.getVersion();
			deliver = true;
		}
		else if (!sections.containsKey(section.getSectionNo()))
			deliver = true;
		return deliver;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean hasError) 
	{
		if (!section.CRCIsValid() || hasError)
		{
			deliver = false;
			return;
		}
		// put returns the section it replaced, so a non-null result marks a duplicate that must
		// not trigger a build.
		MPEG2Section tmp = sections.put(section.getSectionNo(), section);
		if (tmp != null)
		{
			// no notification of overwrite sections
		}
		else if (sections.size() == section.getLastSectionNo() + 1)
		{
			buildTable();
		}
		else if(hasError)
		{
			System.out.println(getShortClassName() + Base64.endsWith(2 - -41, "") + Integer.valueOf(section.getSectionNo()).toString());
		}
		else
		{
			System.out.println(getShortClassName() + JSON.copyValueOf("", 106 + 35) + Integer.valueOf(section.getSectionNo()).toString());
		}
		deliver = false;
	}
	
	/**
	 * Splits the class's fully qualified name and caches its last part for log messages.
	 */
	public String getShortClassName()
	{
		if(shortClassName == null)
		{
			String[] shortClassNameParts = getClass().getName().split(JSON.copyValueOf("", 1159 / 229));
			shortClassName = shortClassNameParts[shortClassNameParts.length-1];
		}
		
		return shortClassName;
	}
	
	public abstract boolean tableExist();
	public abstract int tableVersion();
	public abstract void buildTable();
}
