/*
 * Shared constants and static helpers: the separators that delimit serialized records, buffer size
 * limits, two UID generators, a tag-based text search used to read named command parameters, and
 * UTF-8/Base64 conversions. NEXTUID and random are shared by all callers, and only the sequential
 * generator takes the mutex.
 */
package cz.valdetix.radicalchat;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Random;

import java.util.Base64;

public class Const {
	public static String RADICALCHATVERSION = "Radical Chat 1.0.0";
	public static String RADICALCHATSUBVERSION = "1454";

	public static String SEPARATOR = "~~";
	public static String NEWLINE = "~!~";

	public static String ROOMSOPOSTFIX = "/roomsharedobject";
	public static String CLIENTSOPOSTFIX = "/clientsharedobject";
	public static String PATHSEPARATOR = "/";

	public static String USERSLIST = "userslist";
	public static String CHAT = "chat";
	public static String COMMANDS = "commands";
	public static String SKIN = "skin";

	public static String ALL = "_ALL";
	public static String NONE = "_NONE";
	public static String ADMIN = "_ADMIN";


	public static int SHAREDOBJECTSTRINGMAXLENGTH = 16300;
	public static int MESSAGESBUFFERMINSIZE = 25;
	/**
	 * The maximum is 25 + 7 = 32; the command and skin-object buffers reuse both of these values.
	 */
	public static int MESSAGESBUFFERMAXSIZE = MESSAGESBUFFERMINSIZE + 7;
	public static int COMMANDSBUFFERMINSIZE = MESSAGESBUFFERMINSIZE;
	public static int COMMANDSBUFFERMAXSIZE = MESSAGESBUFFERMAXSIZE;
	public static int SKINOBJECTSBUFFERMINSIZE = MESSAGESBUFFERMINSIZE;
	public static int SKINOBJECTSBUFFERMAXSIZE = MESSAGESBUFFERMAXSIZE;

	public static int NEXTUID = 100000000;

	public static int HIGHINTVALUE = 1000000000;

	public static String EVENT_BASICBUTTONCLICKED_WITHSELECTEDCLIENTS = "CHAT.SKIN.BASICBUTTON.CLICKED_WITHSELECTEDCLIENTS";
	public static String EVENT_BASICBUTTONCLICKED = "CHAT.SKIN.BASICBUTTON.CLICKED";
	public static String LIVESTREAMING = "LIVE";

	public static Random random = new Random();

	public static Mutex mutex = new Mutex("Const mutex.");

	public static String generateUID() {
		// nextInt(899999999) yields 0 to 899999998, so UIDs are nine-digit numbers from 100000000
		// to 999999998, and repeats are possible.
		return Integer.toString(100000000 + random.nextInt(899999999));
	}

	public static String generateNextContinuousUID() {
		int result = NEXTUID;
		// Reading and incrementing under the mutex gives concurrent callers distinct values: from
		// the start value, successive calls return 100000000, then 100000001. The read before the
		// lock is replaced inside it.
		mutex.lock();
		try {
			result = NEXTUID;
			NEXTUID++;
		}
		finally {
			mutex.release();
		}

		return Integer.toString(result);
	}

	public static String getCommandParam(String paramName, String textWhereToSearch, String defaultValue) {
		// The appended separator closes the last parameter too, so getCommandParam("url",
		// "a=1~~url=x", "") searches a=1~~url=x~~ and returns x. A missing name returns
		// defaultValue.
		StringComplexResult result = getTextInsideTags(paramName + "=", SEPARATOR, textWhereToSearch + SEPARATOR, 0);
		if (result.startIndex == -1 || result.stopIndex == Const.HIGHINTVALUE) {
			return defaultValue;
		}
		else {
			return result.text;
		}
	}

	public static StringComplexResult getTextInsideTags(String prefix, String postfix, String textWhereToSearch, int startIndex) {
		StringComplexResult result = new StringComplexResult();

		// If the prefix is absent, the result is startIndex -1, stopIndex -1, empty text and
		// isValid false. Otherwise startIndex points just past the prefix. A missing postfix sets
		// stopIndex to HIGHINTVALUE and takes the text to the end, still invalid. For example, [
		// and ] in a[bc]d give 2, 4, bc, valid.
		result.startIndex = textWhereToSearch.indexOf(prefix, startIndex);
		result.stopIndex = -1;
		result.text = "";
		result.isValid = false;
		if (result.startIndex == -1) {
			return result;
		}

		result.startIndex += prefix.length();
		result.stopIndex = textWhereToSearch.indexOf(postfix, result.startIndex);
		if (result.stopIndex == -1) {
			result.stopIndex = Const.HIGHINTVALUE;
		}
		else {
			result.isValid = true;
		}
		result.text = textWhereToSearch.substring(result.startIndex, Math.min(result.stopIndex, textWhereToSearch.length()));

		return result;
	}

	public static String utf8encode(String value) {
		Charset utf8 = Charset.forName("UTF-8");
		// Each UTF-8 byte becomes one ISO-8859-1 char, so é turns into two chars. Encoding that
		// back as ISO-8859-1 recovers the exact UTF-8 bytes, which utf8BASE64encode relies on.
		String result = new String(value.getBytes(utf8), Charset.forName("ISO-8859-1"));
		return result;
	}

	public static String utf8BASE64encode(String value) {
		String result = "";

		// The MIME encoder breaks its output into lines of 76 characters.
		Base64.Encoder code = Base64.getMimeEncoder();
		result = code.encodeToString( utf8encode(value).getBytes(Charset.forName("ISO-8859-1")) );

		return result;
	}

	public static String utf8decode(String value) {
		String result = "";
		// getBytes uses the platform default charset before the bytes are decoded as UTF-8.
		result = Charset.forName("UTF-8").decode(ByteBuffer.wrap(value.getBytes())).toString();
		return result;
	}

	public static String utf8BASE64decode(String value) {
		String result = "";

		Base64.Decoder code = Base64.getMimeDecoder();
		try {
			// The decoded bytes become a String in the platform default charset, and any decode
			// error yields an empty string.
			result = new String(code.decode(value));
		} catch (Exception err) {
			result = "";
		}

		return result;
	}
}
