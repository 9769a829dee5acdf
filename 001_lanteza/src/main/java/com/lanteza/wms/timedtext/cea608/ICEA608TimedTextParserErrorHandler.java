/*
 * Receives parser errors and warnings as text, each together with the CEA608ToTimedTextConverter
 * that reported it.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserError(CEA608ToTimedTextConverter converter, String errorMessage);
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warningMessage);
}
