/*
 * Lets Jackson emit DateTime values as text in one fixed pattern instead of Jackson's own form.
 * The pattern is compiled once into a shared formatter.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**Writes a Joda DateTime as a formatted string. 
*/
public class JodaTimeSerializer extends JsonSerializer<DateTime>
{
	/**
	 * DateTimeFormatter is immutable and thread-safe, so one static instance can serve concurrent
	 * serializations.
	 */
	private static DateTimeFormatter formatter=DateTimeFormat.forPattern(Utils.insert("",53*9));
	@Override
	public void serialize(DateTime dateTime, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)throws IOException, JsonProcessingException 
	{
		// print formats in the DateTime's own time zone; writing the String through writeObject
		// emits a JSON string value.
		jsonGenerator.writeObject(formatter.print(dateTime));
	}
}
