package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Class converting source stream timed text entries into CEA-608 compatible
 * entries. This class uses the simplest approach by using the source CEA-608
 * commands as is, without any type of intermediary processing step.
 */
public class TimedTextIdentityCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextIdentityCEA608Converter> loggerClass = TimedTextIdentityCEA608Converter.class;

	protected ITimedTextContext ctx;

	@Override
	public void init(ITimedTextContext oCtx)
	{
		ctx = oCtx;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation sourceType, String strSourceID, List<TimedTextEntry> oEntries)
	{
		List<TimedTextCEA608> oResult = new ArrayList<TimedTextCEA608>();
		for (TimedTextEntry oEntry : oEntries)
		{
			byte[] oBinaryData = oEntry.getBinaryData();
			if (oBinaryData != null && oBinaryData.length >= 2)
			{
				int nCommands = oBinaryData.length / 2;
				CEA608Command[] arrCommands = new CEA608Command[nCommands];
				for (int i = 0, j = 0; i < nCommands; ++i, j += 2)
				{
					arrCommands[i] = new CEA608Command((short)0, (short) ((oBinaryData[j] & 0xFF) << 8 | (oBinaryData[j + 1] & 0xFF)));
				}
				oResult.add(new TimedTextCEA608(oEntry.getStartTime(), oEntry.getEndTime(), arrCommands));
			}
		}
		return oResult;
	}
}
