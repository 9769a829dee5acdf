/*
 * Shared base for log-file resources. It supplies reflection over the fields declared across the
 * class chain, and a directory scan that returns DateEncodedLogFile lists ordered by header date.
 * getLogFiles lists the logs directory through a name filter, skips files whose date cannot be
 * read, and sorts by that date. When a start or end time is given, it keeps only files dated
 * inside that inclusive window.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ServerLogFilesConfigAbstractBase extends ConfigBase {

	@Override
	protected Field[] getDeclaredFields()
	{
		// collect declared fields of this class and its parents below ConfigBase
		List<Field> fieldList = new ArrayList<Field>();
		// object class
		Class<?> objClass = this.getClass();

		// Walks from the runtime class up through its superclasses, collecting each class's
		// declared fields, and stops before ConfigBase, so ConfigBase's own fields are excluded;
		// the test compares class names.
		do
		{
			Field[] classFields = objClass.getDeclaredFields();

			for (Field f : classFields)
				fieldList.add(f);

			objClass = objClass.getSuperclass();
		} while (!objClass.getName().equals(ConfigBase.class.getName()));

		Field[] rtn = null;
		try
		{
			rtn = new Field[fieldList.size()];
			for (int i = 0; i < fieldList.size(); i++)
			{
				rtn[i] = (Field) fieldList.get(i);
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return rtn;
	}

	public static String getLogsDir() {
		// The returned path ends with "/", so file names can be appended to it directly.
		return wowzaBasePath + Severity.startsWith(15 + 43, "") + "/";
	}

	public static List<DateEncodedLogFile> getLogFiles(boolean sortAscending, final String logtypeName, DateTime startTime, DateTime endTime)
	{
		LinkedList<DateEncodedLogFile> rtn=new LinkedList<DateEncodedLogFile>();
		
		File dir = new File(getLogsDir());
		
		String[] logs = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Every accepted name must contain a fixed looked-up substring, and must also
                // contain logtypeName when that is given.
                boolean accepted = true & name.contains(Utils.toString("~==4", 56 + 56));
                if (logtypeName != null)
                    accepted &= name.contains(logtypeName);
                return accepted;
            }
        });
		// dir.list returns null when the directory is missing or unreadable, and an empty list is
		// returned in that case.
		if(logs!=null) {
			for (String s:logs) {
				try {
					// Files that fail DateEncodedLogFile's date check throw here and are skipped,
					// so every kept file has a non-null date, which the sort and the filter depend
					// on.
					rtn.add(new DateEncodedLogFile(getLogsDir() + s));
				} catch (Exception e) {
				}
			}
			
			// Ascending order puts the oldest file first; reverse order puts the newest first.
			if(sortAscending)
				Collections.sort(rtn);
			else
				Collections.sort(rtn,Collections.reverseOrder());

			if (startTime != null || endTime != null) {
				LinkedList<DateEncodedLogFile> dtRtn = new LinkedList<DateEncodedLogFile>();
				Iterator<DateEncodedLogFile> it = rtn.iterator();
				while (it.hasNext()) {
					DateEncodedLogFile log = it.next();

					// Both bounds are inclusive, so a file dated exactly at startTime or endTime
					// is kept, and a null bound leaves that side open.
					if ((startTime == null || !startTime.isAfter(log
							.getEncodedDate()))
							&& (endTime == null || !endTime.isBefore(log
									.getEncodedDate())))
						dtRtn.add(log);
				}

				rtn = dtRtn;
			}
		}
		
		return rtn;
	}
}
