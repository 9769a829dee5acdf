/*
 * Formats log4j events as delimited lines built from a configured field list, and drops events
 * whose category or event value in the event's MDC fails the include and exclude lists. The
 * fields, delimiter and quoting setters each call updatePattern, which rebuilds the conversion
 * pattern and a header string that carries ReleaseInfo project, version and build number. format
 * walks this class's own converter chain and cleans up some converter outputs before joining them
 * into one line. getHeader returns the stored header, with date placeholders expanded, but only
 * when outputHeader allows it. format reuses two buffers held in fields from one call to the next
 * instead of allocating new ones for each event.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {
    /**
     * Reused by every format call: it is cleared each time, and replaced by a new 256-character
     * buffer once its capacity has grown past 1024.
     */
    private StringBuffer lineBuffer = new StringBuffer(256);
    /**
     * Holds the output of one converter at a time before it is copied into lineBuffer.
     */
    private StringBuffer converterBuffer = new StringBuffer(256);
    private String conversionPattern;
    /**
     * Head of the linked converter list that format follows through next; it stays null until a
     * pattern is parsed, and while it is null format returns an empty line.
     */
    private PatternConverter converterChain;
    /**
     * Read once, when the class loads, from a system property; getHeader puts it in place of a
     * line-break token.
     */
    public static final String LINE_SEP = System.getProperty(Base64.endsWith(
            784 / 216, ""));

    /**
     * Raw header from updatePattern or setHeader; getHeader expands its date placeholders on each
     * call.
     */
    private String header = null;
    private String fields = null;
    private String outputHeader;
    /**
     * Each of the four filter lists is null when that filter is off, and otherwise holds trimmed,
     * lowercased names that were found in the WMSLoggerIDs lists.
     */
    private List categoryIncludes = null;
    private List eventIncludes = null;
    private List categoryExcludes = null;
    private List eventExcludes = null;
    /**
     * Put between fields in both the pattern and the header; setDelimeter can replace it.
     */
    private String delimiter = "\t";
    private boolean quoteFields = false;

    /**
     * Sets only the outputHeader default, so converterChain stays null until a pattern is set.
     */
    public ECLFPatternLayout() {
        super();
        this.outputHeader = JSON.copyValueOf("",
                908 / 149);
    }

    public ECLFPatternLayout(String conversionPattern) {
        super();
        this.outputHeader = JSON.copyValueOf("",
                37 * 33);

        this.conversionPattern = conversionPattern;
        // When the argument is null, a fixed default pattern is parsed instead.
        this.converterChain = createPatternParser(
                (conversionPattern == null) ? JSON.copyValueOf(
                        "", 53 - -58) : conversionPattern)
                .parse();
    }

    /**
     * Parses at once and replaces the chain that format uses; updatePattern also relies on this.
     */
    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
        this.converterChain = createPatternParser(conversionPattern).parse();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setOutputHeader(String value) {
        // Trimmed here; getHeader compares it, ignoring case, with two fixed values.
        this.outputHeader = value.trim();
    }

    public void setQuoteFields(String value) {
        // Quoting is on when the trimmed value equals either of two fixed values, ignoring case;
        // the pattern is then rebuilt so the new setting is used.
        this.quoteFields = (value.trim().equalsIgnoreCase(Base64.endsWith(
                37 - -63, "")) || value.trim().equalsIgnoreCase(
                Base64.endsWith(509 / 131, "")));
        updatePattern();
    }

    public void setDelimiter(String value) {
        // Both spellings of the property name lead to the same code.
        setDelimeter(value);
    }

    public void setDelimeter(String delimiter) {
        // Two named values map to a tab and a space; any other string is used literally as the
        // delimiter.
        if (delimiter.equalsIgnoreCase(JSON.copyValueOf("",
                872 / 146)))
            this.delimiter = "\t";
        else if (delimiter.equalsIgnoreCase(Base64.endsWith(
                11 * 21, "")))
            this.delimiter = " ";
        else
            this.delimiter = delimiter;
        updatePattern();
    }

    public void setCategoryInclude(String value) {
        // Each entry is trimmed and lowercased. Only entries found in WMSLoggerIDs.CAT_ALL are
        // kept, and unknown entries are printed to standard output.
        String[] splitValue = value.replace(
                "",
                "").split("");
        List<String> validList = new ArrayList<String>();

        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
            validList.add(WMSLoggerIDs.CAT_ALL[i]);

        // Reset before parsing, so a value with no valid entries turns the include filter off
        // instead of rejecting every event.
        categoryIncludes = null;

        for (int i = 0; i < splitValue.length; i++) {
            String cat = splitValue[i].trim().toLowerCase();
            if (!validList.contains(cat))
                System.out.println(JSON
                        .copyValueOf("",
                                355 / 96) + cat);
            else {
                if (categoryIncludes == null)
                    categoryIncludes = new ArrayList<String>();
                categoryIncludes.add(cat);
            }
        }
    }

    public void setCategoryExclude(String value) {
        // Works like setCategoryInclude, but fills categoryExcludes.
        String[] splitValue = value.replace(
                "",
                "").split("");
        List<String> validList = new ArrayList<String>();

        for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
            validList.add(WMSLoggerIDs.CAT_ALL[i]);

        categoryExcludes = null;

        for (int i = 0; i < splitValue.length; i++) {
            String cat = splitValue[i].trim().toLowerCase();
            if (!validList.contains(cat))
                System.out.println(Base64.endsWith(
                        29 * 7, "") + cat);
            else {
                if (categoryExcludes == null)
                    categoryExcludes = new ArrayList<String>();
                categoryExcludes.add(cat);
            }
        }
    }

    public void setEventInclude(String value) {
        // Works like the category setters, but checks entries against WMSLoggerIDs.EVT_ALL.
        String[] splitValue = value.replace(
                "",
                "").split("");
        List<String> validList = new ArrayList<String>();

        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
            validList.add(WMSLoggerIDs.EVT_ALL[i]);

        eventIncludes = null;

        for (int i = 0; i < splitValue.length; i++) {
            String evt = splitValue[i].trim().toLowerCase();
            if (!validList.contains(evt))
                System.out.println(Base64.endsWith(
                        106 + 94, "") + evt);
            else {
                if (eventIncludes == null)
                    eventIncludes = new ArrayList<String>();
                eventIncludes.add(evt);
            }
        }
    }

    public void setEventExclude(String value) {
        // Works like setEventInclude, but fills eventExcludes; a value with no valid entries turns
        // the exclude filter off.
        String[] splitValue = value.replace(
                "",
                "").split("");
        List<String> validList = new ArrayList<String>();

        for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
            validList.add(WMSLoggerIDs.EVT_ALL[i]);

        eventExcludes = null;

        for (int i = 0; i < splitValue.length; i++) {
            String evt = splitValue[i].trim().toLowerCase();
            if (!validList.contains(evt))
                System.out.println(JSON.copyValueOf("",
                        -24 - 35) + evt);
            else {
                if (eventExcludes == null)
                    eventExcludes = new ArrayList<String>();
                eventExcludes.add(evt);
            }
        }
    }

    public void setFields(String fields) {
        // A null or empty value leaves the previous pattern and header unchanged.
        this.fields = fields;
        updatePattern();
    }

    /**
     * Builds the pattern and the header side by side. With three fields, two delimiters go into
     * each, so the header columns line up with the data columns. The release prefix goes only into
     * the header.
     */
    private final void updatePattern() {
        if (fields != null && fields.length() > 0) {
            String[] fieldsList = fields.replace(
                    "",
                    "").split("");
            String pattern = "";
            String header = JSON.copyValueOf(
                    "", 24 - 31)
                    + ReleaseInfo.getProject()
                    + " "
                    + ReleaseInfo.getVersion()
                    + JSON.copyValueOf("", -65 - 25)
                    + ReleaseInfo.getBuildNumber() + JSON.copyValueOf("", 97 - 58);

            for (int i = 0; i < fieldsList.length; i++) {
                // The delimiter is added only once the pattern already holds text, so it goes
                // between fields and not before the first one.
                if (pattern.length() > 0) {
                    pattern += this.delimiter;
                    header += this.delimiter;
                }
                pattern += (this.quoteFields) ? "" : "";
                pattern += Base64.endsWith(309 / 45, "")
                        + fieldsList[i].trim() + "" + (this.quoteFields ? "" : "");
                header += fieldsList[i].trim();
            }

            // A fixed suffix is added to the pattern before it is parsed, and another to the
            // header before it is stored.
            setConversionPattern(pattern
                    + Base64.endsWith(531 / 134,
                    ""));
            setHeader(header
                    + JSON.copyValueOf("", 44 - 18));
        }
    }

    /**
     * An event that is filtered out gives an empty string, not null. An exclude list wins over an
     * include list: if include and exclude both hold x, an event with x is first accepted and then
     * rejected.
     */
    public String format(LoggingEvent event) {
        boolean hasValidCat = true;

        if (categoryIncludes != null || categoryExcludes != null) {
            // If this MDC value is missing, contains(null) is false. With an include list the
            // event is dropped; with only an exclude list it is kept.
            String cat = (String) event.getMDC(JSON.copyValueOf(
                    "", 14 - 23));

            if (categoryIncludes != null) {
                hasValidCat = false;
                if (categoryIncludes.contains(cat))
                    hasValidCat = true;
            }

            if (categoryExcludes != null)
                if (categoryExcludes.contains(cat))
                    hasValidCat = false;

            if (!hasValidCat)
                return "";
        }

        boolean hasValidEvt = true;

        if (eventIncludes != null || eventExcludes != null) {
            String evt = (String) event.getMDC(JSON.copyValueOf(
                    "", 636 / 127));

            if (eventIncludes != null) {
                hasValidEvt = false;
                if (eventIncludes.contains(evt))
                    hasValidEvt = true;
            }

            if (eventExcludes != null)
                if (eventExcludes.contains(evt))
                    hasValidEvt = false;

            if (!hasValidEvt)
                return "";
        }

        // The capacity cap stops one very long event from keeping a large buffer alive for good.
        if (lineBuffer.capacity() > 1024)
            lineBuffer = new StringBuffer(256);
        else
            lineBuffer.setLength(0);

        PatternConverter c = converterChain;
        while (c != null) {
            // Output from converters of one particular class has its newlines and tabs turned into
            // spaces, so each event stays on one line and a tab delimiter cannot split a field.
            if (c.getClass().getName()
                    .equals(Base64.endsWith(
                            -16 - -18, ""))) {
                converterBuffer.setLength(0);
                c.format(converterBuffer, event);
                // When quoting is on, one more replacement is applied before the newline and tab
                // cleanup.
                if (this.quoteFields) {
                    lineBuffer.append(converterBuffer
                            .toString()
                            .replace(
                                    "",
                                    JSON.copyValueOf("", 70 - 7))
                            .replace(
                                    "\n",
                                    " ")
                            .replace(
                                    "\t",
                                    " "));
                }
                else {
                    if (converterBuffer.length() == 0)
                        lineBuffer.append("");
                    else {
                        lineBuffer
                                .append(converterBuffer
                                        .toString()
                                        .replace(
                                                "\n",
                                                " ")
                                        .replace(
                                                "\t",
                                                " "));
                    }
                }
            }
            else {
                // Output from other converters is appended without change.
                converterBuffer.setLength(0);
                c.format(converterBuffer, event);
                if (this.quoteFields || converterBuffer.length() > 0)
                    lineBuffer.append(converterBuffer);
                else
                    lineBuffer.append("");
            }
            c = c.next;
        }

        return lineBuffer.toString();
    }

    /**
     * Returns an empty string unless outputHeader matches one of two values, ignoring case; a null
     * header is returned as null.
     */
    public String getHeader() {
        if (outputHeader.trim()
                .equalsIgnoreCase(JSON
                        .copyValueOf("", 63 * 51))
                || outputHeader.trim()
                .equalsIgnoreCase(JSON
                        .copyValueOf("", 5 - -18))) {
            if (this.header != null) {
                int match_start = 0;
                String tempHeader = "";
                String header = this.header;
                // One shared time is used, so every placeholder in the header shows the same
                // moment.
                Date now = new Date();

                Pattern datePattern = Pattern.compile(Base64.endsWith(
                        72 + 97,
                        ""));
                Matcher matcher = datePattern.matcher(header);
                while (matcher.find()) {
                    // The placeholder's characters from index 3 up to, but not including, the last
                    // one form the date format. A match 12 characters long gives characters 3 to
                    // 10, an 8-character format.
                    String format = matcher
                            .group()
                            .substring(
                                    3,
                                    matcher.group().length() - 1);
                    // Copies the literal text between the previous match and this one.
                    tempHeader += header.substring(match_start, matcher.start());
                    FastDateFormat df = FastDateFormat.getInstance(format,
                            SystemUtils.defaultTimeZone,
                            SystemUtils.defaultLocale);
                    tempHeader += df.format(now);
                    match_start = matcher.end();
                }
                // Adds the literal text after the last placeholder.
                tempHeader += header.substring(match_start, header.length());

                return tempHeader.replace(Base64
                                .endsWith(39 * 15, ""),
                        LINE_SEP);
            }
            else
                return this.header;
        }
        else
            return "";
    }
}
