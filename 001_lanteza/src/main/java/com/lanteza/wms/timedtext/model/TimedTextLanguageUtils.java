/*
 * Keeps two static hash tables that index ISO639LanguageMapping records by their two-letter code
 * and by their three-letter codes, and uses them to convert between code forms and to find display
 * names. Class initialization fills both tables once by calling addLanguage for each built-in
 * entry. Every public lookup reads one or both tables by exact string key. addLanguage and
 * removeLanguage change the same shared tables, so entries added at runtime are seen by every
 * lookup that follows. The resolve and name methods build on the plain lookups, adding fallbacks
 * for empty input, region-suffixed tags and missing names.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Static-only utility whose state lives in the two maps below; there are no instance fields, and
 * every method is static.
 */
public class TimedTextLanguageUtils {
    private static final Class<TimedTextLanguageUtils> TIMED_TEXT_LANGUAGE_UTILS_CLASS = TimedTextLanguageUtils.class;

    /**
     * Index from a mapping's twoLetter value to the mapping. It is filled by addLanguage, so each
     * two-letter key points at the last mapping added with that value.
     */
    private static HashMap<String, ISO639LanguageMapping> languagesByTwoLetterCode;
    /**
     * Index from three-letter codes to mappings. It holds each mapping's primary threeLetter value
     * and also every entry of its threeLetterAlternatives list, so several keys can point at the
     * same mapping.
     */
    private static HashMap<String, ISO639LanguageMapping> languagesByThreeLetterCode;

    /**
     * Assigning the result of initializeLanguages to a static field makes the tables fill during
     * class initialization, before any static method can run. The two map fields above have no
     * initializers, so nothing resets them after this call. If an initializer such as "= new
     * HashMap<>()" were added to them below this line, it would replace the filled maps with empty
     * ones.
     */
    private static boolean initialized = initializeLanguages();


    /**
     * Finds the mapping by two-letter key and returns only its primary threeLetter value, never
     * one of the alternatives. It returns null when no mapping has that two-letter key.
     */
    public static String iso639TwoLetterToThreeLetterLanguageCode(String iso639TwoLetterCode) {
        ISO639LanguageMapping language = languagesByTwoLetterCode.get(iso639TwoLetterCode);
        return language == null ? null : language.threeLetter;
    }


    /**
     * Because alternative three-letter codes are also keys in languagesByThreeLetterCode, both a
     * primary code and any of its alternatives return the same twoLetter value. An unknown code
     * returns null.
     */
    public static String iso639ThreeLetterToTwoLetterLanguageCode(String iso639ThreeLetterCode) {
        ISO639LanguageMapping language = languagesByThreeLetterCode.get(iso639ThreeLetterCode);
        return language == null ? null : language.twoLetter;
    }


    /**
     * Creates fresh maps and registers the built-in table in source order. It runs once from the
     * static field initializer and returns true so that call has a value to store. Calling it
     * again would throw away any languages added at runtime.
     */
    private static synchronized boolean initializeLanguages() {
        // The maps are created here, not where they are declared, so this method owns their
        // creation and can rebuild both in one step.
        languagesByTwoLetterCode = new HashMap<>();
        languagesByThreeLetterCode = new HashMap<>();

        // Each built-in entry passes four arguments to the ISO639LanguageMapping constructor: a
        // code from a helper call, an alternatives list or null, a second code from a helper call,
        // and a readable name. The two codes become the keys that addLanguage stores. When two
        // entries produce the same key, the later entry replaces the earlier one, so the order of
        // these calls matters.
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 * 49, "03!"), null, JSON.copyValueOf("nq", 17 * 63), "Afar"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("bfn", 31 * 29), null, JSON.copyValueOf("ge", 275 / 43), "Abkhaz"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(9 * 21, "|hz"), null, JSON.copyValueOf("ba", 599 / 168), "Avestan"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("=;,", 8 - 44), null, Base64.endsWith(5 * 21, "(,"), "Afrikaans"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(19 * 43, "pyr"), null, Base64.endsWith(10 + 99, ",%"), "Akan"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(17 * 39, "vuq"), null, JSON.copyValueOf("bi", 634 / 202), "Amharic"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("yk}", -42 - 30), null, Base64.endsWith(41 * 23, "n~"), "Aragonese"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("p`r", 51 - 2), null, Base64.endsWith(-60 - 44, "yk"), "Arabic"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(3 * 3, "hyf"), null, Base64.endsWith(-38 - 48, "kx"), "Assamese"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(99 + 89, "}k\u007f"), null, JSON.copyValueOf("nf", 57 * 7), "Avaric"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("d\u007fj", 933 / 186), null, JSON.copyValueOf("6!", 41 * 31), "Aymara"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("jvh", 19 + 120), null, JSON.copyValueOf("d|", 843 / 163), "Azerbaijani"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(246 / 39, "dfc"), null, Base64.endsWith(290 / 64, "fd"), "Bashkir"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("'#+", 26 + 75), null, JSON.copyValueOf("'#", 3 * 23), "Belarusian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(13 * 37, "#7/"), null, Base64.endsWith(74 - 8, " $"), "Bulgarian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("t~p", 51 + 99), null, Base64.endsWith(41 * 47, "e`"), "Bihari"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("?7,", -39 - -36), null, Base64.endsWith(542 / 98, "go"), "Bislama"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("&$+", 5 + 63), null, Base64.endsWith(59 + 72, "ai"), "Bambara"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\"$,", -7 - 25), null, JSON.copyValueOf("}.", 55 * 57), "Bengali"));

        // Languages with an extra three-letter code get a one-element list. addLanguage stores
        // each element of that list as an additional key in languagesByThreeLetterCode.
        List<String> tibetanAlternatives = new ArrayList<>();
        tibetanAlternatives.add(Base64.endsWith(26 + 41, "7-'"));
        // Passing the list as the second argument lets a lookup by either three-letter code reach
        // this same mapping.
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(">2:", 64 + 28), tibetanAlternatives, JSON.copyValueOf("')", 79 + 118), "Tibetan Standard, Tibetan, Central"));

        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("5*<", 25 - 34), null, JSON.copyValueOf("av", 27 * 57), "Breton"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(49 - 38, "ic~"), null, JSON.copyValueOf("br", 63 - 31), "Bosnian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(56 - 49, "di}"), null, Base64.endsWith(657 / 176, "`e"), "Catalan; Valencian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(13 * 3, "d`l"), null, JSON.copyValueOf("63", 7 * 35), "Chechen"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("&.&", -65 - -6), null, Base64.endsWith(117 + 124, "2:"), "Chamorro"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(11 * 41, " +6"), null, Base64.endsWith(29 * 5, "r}"), "Corsican"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("0&0", 48 - 61), null, JSON.copyValueOf("pf", 3 * 49), "Cree"));

        // Built the same way as the list above: one extra code, stored as another key in the
        // three-letter index once the mapping is added.
        List<String> czechAlternatives = new ArrayList<>();
        czechAlternatives.add(JSON.copyValueOf("|:$", 45 - -18));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("fct", 1213 / 226), czechAlternatives, Base64.endsWith(23 * 55, "2!"), "Czech"));

        // The name argument can hold several comma-separated names. determineCaptionLanguageName
        // returns that text exactly as written, without splitting it.
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-54 + 77, "tpl"), null, JSON.copyValueOf("fs", 31 + 6), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("eo~", 861 / 134), null, Base64.endsWith(29 * 41, "fp"), "Chuvash"));

        List<String> welshAlternatives = new ArrayList<>();
        welshAlternatives.add(Base64.endsWith(33 * 29, "j{s"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(951 / 170, "f\u007fj"), welshAlternatives, JSON.copyValueOf("<9", 27 * 13), "Welsh"));

        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("kq\u007f", 39 * 57), null, Base64.endsWith(264 / 51, "ag"), "Danish"));

        List<String> germanAlternatives = new ArrayList<>();
        germanAlternatives.add(JSON.copyValueOf(":;-", 47 * 19));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("=?.", 111 + 106), germanAlternatives, Base64.endsWith(517 / 92, "ac"), "German"));

        // The trailing semicolon in this name is part of the stored text and shows up unchanged in
        // any name lookup.
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("#!?", -11 - 46), null, JSON.copyValueOf("sn", 17 * 39), "Divehi; Dhivehi; Maldivian;"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(39 * 31, "}`t"), null, Base64.endsWith(42 - 36, "b}"), "Dzongkha"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("6#0", 91 - 8), null, JSON.copyValueOf("fa", 739 / 190), "Ewe"));

        List<String> greekAlternatives = new ArrayList<>();
        greekAlternatives.add(JSON.copyValueOf("dv`", 351 / 95));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(18 - 27, "245"), greekAlternatives, JSON.copyValueOf("<6", 43 * 11), "Greek, Modern"));

        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-66 - -48, "+!7"), null, JSON.copyValueOf("dl", 35 * 11), "English"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\"8&", 21 * 11), null, JSON.copyValueOf("ch", 1478 / 243), "Esperanto"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("wug", 421 / 97), null, JSON.copyValueOf("av", 1070 / 215), "Spanish; Castilian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(116 + 110, "'00"), null, Base64.endsWith(27 * 7, "xj"), "Estonian"));

        List<String> basqueAlternatives = new ArrayList<>();
        basqueAlternatives.add(JSON.copyValueOf("ccr", 56 - 23));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(15 * 23, "</("), basqueAlternatives, JSON.copyValueOf("ap", 385 / 80), "Basque"));

        List<String> persianAlternatives = new ArrayList<>();
        persianAlternatives.add(JSON.copyValueOf("~jb", -37 - 45));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("*,=", -42 - -22), persianAlternatives, JSON.copyValueOf("cg", 1333 / 240), "Persian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("sc{", 45 - 24), null, Base64.endsWith(447 / 89, "c`"), "Fula; Fulah; Pulaar; Pular"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(821 / 134, "`nf"), null, Base64.endsWith(120 + 123, "5="), "Finnish"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(194 / 38, "com"), null, JSON.copyValueOf("`m", 632 / 94), "Fijian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("qyv", 88 + 63), null, Base64.endsWith(51 * 39, "#)"), "Faroese"));

        List<String> frenchAlternatives = new ArrayList<>();
        frenchAlternatives.add(Base64.endsWith(635 / 150, "bwc"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ctf", 1439 / 240), frenchAlternatives, Base64.endsWith(-58 - -10, "6#"), "French"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("<)%", 3 + 87), null, Base64.endsWith(27 * 15, "so"), "Western Frisian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(37 + 104, "jbj"), null, Base64.endsWith(570 / 129, "cd"), "Irish"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("nfj", -45 - 42), null, Base64.endsWith(31 * 19, "**"), "Scottish Gaelic; Gaelic"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("#)!", 60 + 40), null, JSON.copyValueOf("$(", 43 + 56), "Galician"));
        // Non-ASCII characters in names are written as Unicode escapes, so the source file
        // encoding does not change the stored name.
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(15 * 25, "0*7"), null, Base64.endsWith(61 * 35, "06"), "Guaran\u00ed"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-53 - 53, "qbr"), null, JSON.copyValueOf(":+", 25 - 28), "Gujarati"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(983 / 176, "bjq"), null, Base64.endsWith(136 / 37, "dr"), "Manx"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("}wb", 71 - 18), null, Base64.endsWith(81 + 22, "/)"), "Hausa"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("cio", 41 * 51), null, Base64.endsWith(45 * 43, "gu"), "Hebrew (modern)"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("moi", 1059 / 191), null, JSON.copyValueOf("mo", 5 * 33), "Hindi"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mkh", 668 / 125), null, JSON.copyValueOf("nh", 706 / 114), "Hiri Motu"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("oz\u007f", -16 - -23), null, JSON.copyValueOf("lw", 718 / 162), "Croatian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(17 * 9, "q{o"), null, Base64.endsWith(1485 / 222, "ns"), "Haitian; Haitian Creole"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("dx`", 5 + 39), null, JSON.copyValueOf("8$", 54 - -26), "Hungarian"));

        List<String> armenianAlternatives = new ArrayList<>();
        armenianAlternatives.add(Base64.endsWith(21 * 59, "6*4"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(40 - 49, "?!<"), armenianAlternatives, JSON.copyValueOf("dt", 57 - 13), "Armenian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(53 * 51, "guc"), null, JSON.copyValueOf(" 3", 17 - 41), "Herero"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("f~p", 19 * 21), null, JSON.copyValueOf("xs", 57 * 57), "Interlingua"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(11 - -51, "wq$"), null, JSON.copyValueOf("vd", 38 - 7), "Indonesian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(1140 / 166, "okm"), null, Base64.endsWith(424 / 69, "ob"), "Interlingue"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(124 + 85, "80<"), null, JSON.copyValueOf("o`", 431 / 67), "Igbo"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("psr", 61 * 45), null, Base64.endsWith(-57 - -24, "6)"), "Nuosu"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(123 - 120, "jtn"), null, JSON.copyValueOf("mn", 750 / 151), "Inupiaq"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("#/#", 35 - 57), null, Base64.endsWith(56 - -28, "=:"), "Ido"));

        List<String> icelandicAlternatives = new ArrayList<>();
        icelandicAlternatives.add(Base64.endsWith(-9 - 21, "+ !"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(29 * 15, "zgy"), icelandicAlternatives, JSON.copyValueOf("zg", 63 * 45), "Icelandic"));

        addLanguage(new ISO639LanguageMapping(Base64.endsWith(103 + 41, "yes"), null, Base64.endsWith(587 / 166, "jp"), "Italian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\"'8", 23 - 44), null, Base64.endsWith(1172 / 235, "mp"), "Inuktitut"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("krm", 7 * 23), null, JSON.copyValueOf("5a", 59 * 13), "Japanese"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("j`t", 28 - -4), null, JSON.copyValueOf("op", 1337 / 240), "Javanese"));

        List<String> georgianAlternatives = new ArrayList<>();
        georgianAlternatives.add(JSON.copyValueOf("74=", -33 - -17));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ngs", 1032 / 178), georgianAlternatives, Base64.endsWith(43 - -18, "v\u007f"), "Georgian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("lgg", 45 * 35), null, Base64.endsWith(11 * 27, "bm"), "Kongo"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("\u007f|}", 98 + 50), null, Base64.endsWith(49 * 47, "4i"), "Kikuyu, Gikuyu"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(103 + 69, "gxo"), null, Base64.endsWith(12 - 11, "jh"), "Kwanyama, Kuanyama"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("`mw", 9 - -34), null, JSON.copyValueOf("ml", 18 + 116), "Kazakh"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("tam", 8 + 23), null, JSON.copyValueOf("nj", 966 / 181), "Kalaallisut, Greenlandic"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("226", 26 - 33), null, Base64.endsWith(17 * 9, "rw"), "Khmer"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("xu{", 13 * 31), null, JSON.copyValueOf("nh", 223 / 40), "Kannada"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(33 * 45, "&!="), null, JSON.copyValueOf("fa", 33 * 13), "Korean"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(271 / 71, "hep"), null, Base64.endsWith(49 * 19, "hv"), "Kanuri"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("#(9", -52 - 4), null, Base64.endsWith(27 + 93, "3*"), "Kashmiri"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("|mk", -23 - -46), null, Base64.endsWith(8 + 12, "\u007f`"), "Kurdish"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mhe", 35 + 99), null, JSON.copyValueOf("&8", 23 * 27), "Komi"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-9 - 58, "~qm"), null, Base64.endsWith(-4 - 60, "+6"), "Cornish"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(495 / 163, "hmw"), null, JSON.copyValueOf("j{", 61 * 53), "Kyrgyz"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hdr", 736 / 169), null, JSON.copyValueOf("hd", 22 - 18), "Latin"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("|eh", 126 + 18), null, Base64.endsWith(538 / 103, "id"), "Luxembourgish, Letzeburgesch"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("oqb", 840 / 249), null, Base64.endsWith(1570 / 249, "j`"), "Ganda"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hlk", 874 / 218), null, Base64.endsWith(108 - 7, ")/"), "Limburgish, Limburgan, Limburger"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("bf~", -66 - 48), null, JSON.copyValueOf("hk", 363 / 88), "Lingala"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("978", 94 - 9), null, Base64.endsWith(1104 / 170, "jh"), "Lao"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(59 * 45, "3)5"), null, JSON.copyValueOf("-6", 89 - 24), "Lithuanian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(865 / 180, "hpd"), null, Base64.endsWith(533 / 84, "jr"), "Luba-Katanga"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(835 / 199, "hdp"), null, Base64.endsWith(7 * 21, "\u007fb"), "Latvian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(43 * 27, "dfl"), null, Base64.endsWith(37 * 57, "py"), "Malagasy"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hgo", 746 / 140), null, JSON.copyValueOf("x~", 19 * 23), "Marshallese"));

        List<String> maoriAlternatives = new ArrayList<>();
        maoriAlternatives.add(Base64.endsWith(154 / 35, "idi"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(300 / 43, "kua"), maoriAlternatives, JSON.copyValueOf("ho", 213 / 42), "Maori"));

        List<String> macedonianAlternatives = new ArrayList<>();
        macedonianAlternatives.add(Base64.endsWith(1149 / 182, "kfk"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(26 + 94, "52>"), macedonianAlternatives, JSON.copyValueOf("no", 57 * 27), "Macedonian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(11 * 3, "lco"), null, JSON.copyValueOf("`b", 31 * 51), "Malayalam"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(43 * 23, "011"), null, Base64.endsWith(31 * 51, "``"), "Mongolian"));
        // Names are copied verbatim into the mapping. determineCaptionLanguageName returns exactly
        // these characters, including punctuation and parentheses.
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(102 + 28, "obv"), null, Base64.endsWith(-4 - -24, "yg"), "Marathi (Mara?hi)"));

        List<String> malayAlternatives = new ArrayList<>();
        malayAlternatives.add(Base64.endsWith(28 - 10, "\u007frm"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("huf", 551 / 106), malayAlternatives, Base64.endsWith(30 + 68, "/0"), "Malay"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(":4-", 1 + 86), null, JSON.copyValueOf("hr", 256 / 47), "Maltese"));

        List<String> burmeseAlternatives = new ArrayList<>();
        burmeseAlternatives.add(Base64.endsWith(871 / 165, "gsu"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(15 * 59, "8/6"), burmeseAlternatives, Base64.endsWith(124 - 94, "sf"), "Burmese"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(889 / 201, "jds"), null, Base64.endsWith(25 + 118, "aq"), "Nauru"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(9 * 9, "?=1"), null, JSON.copyValueOf("\u007fp", -69 + 118), "Norwegian Bokm\u00e5l"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("p{e", 80 + 78), null, Base64.endsWith(-66 - -10, "&-"), "North Ndebele"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("<6$", 29 + 53), null, JSON.copyValueOf("0:", -65 - -31), "Nepali"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("*!)", 100 - 32), null, JSON.copyValueOf("w}", 41 * 17), "Ndonga"));

        List<String> dutchAlternatives = new ArrayList<>();
        dutchAlternatives.add(JSON.copyValueOf("smm", 18 + 37));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(",/ ", 31 + 67), dutchAlternatives, JSON.copyValueOf("#\"", 51 + 58), "Dutch"));

        addLanguage(new ISO639LanguageMapping(Base64.endsWith(5 - 24, "#  "), null, Base64.endsWith(5 * 35, "a~"), "Norwegian Nynorsk"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("llv", 70 - 68), null, JSON.copyValueOf("ki", 1012 / 184), "Norwegian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(36 - 13, "yzu"), null, JSON.copyValueOf("/0", 5 * 45), "South Ndebele"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(108 + 32, "blx"), null, JSON.copyValueOf("yn", 13 * 51), "Navajo, Navaho"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 - -45, "*<'"), null, JSON.copyValueOf("k\u007f", 1410 / 250), "Chichewa; Chewa; Nyanja"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("2=6", 51 * 15), null, JSON.copyValueOf("lg", 4 - 1), "Occitan"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(15 + 114, "nhj"), null, Base64.endsWith(52 - -59, " :"), "Ojibwe, Ojibwa"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("oso", -42 - 54), null, JSON.copyValueOf("bc", 9 * 5), "Oromo"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(94 - 25, "*4."), null, JSON.copyValueOf("vh", 31 * 39), "Oriya"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-5 - -30, "vih"), null, Base64.endsWith(374 / 73, "ju"), "Ossetian, Ossetic"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("k}s", 37 * 63), null, Base64.endsWith(13 - 40, "5'"), "Panjabi, Punjabi"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-61 - 12, "gtp"), null, JSON.copyValueOf("*2", 33 - 39), "Pali"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("9%'", -12 - 11), null, Base64.endsWith(10 - -16, "jw"), "Polish"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-4 - 42, "\"&'"), null, Base64.endsWith(73 + 108, "ee"), "Pashto, Pushto"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("lrl", 44 - -16), null, JSON.copyValueOf("|y", 37 + 7), "Portuguese"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(100 - 66, "sva"), null, Base64.endsWith(7 - 52, "\"!"), "Quechua"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(325 / 94, "qkm"), null, Base64.endsWith(865 / 150, "wk"), "Romansh"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(32 + 67, "11+"), null, JSON.copyValueOf("%6", 18 - 59), "Kirundi"));

        List<String> romanianAlternatives = new ArrayList<>();
        romanianAlternatives.add(Base64.endsWith(61 - -11, ":<'"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("$86", 90 + 28), romanianAlternatives, JSON.copyValueOf("qk", 63 * 29), "Romanian, Moldavian, Moldovan"));

        addLanguage(new ISO639LanguageMapping(Base64.endsWith(17 + 76, "/+,"), null, JSON.copyValueOf("vp", 522 / 130), "Russian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mnf", 306 / 49), null, Base64.endsWith(13 * 23, "y{"), "Kinyarwanda"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(63 * 41, "dyw"), null, Base64.endsWith(34 + 102, "{h"), "Sanskrit (Sa?sk?ta)"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(61 * 27, "<\"5"), null, JSON.copyValueOf("}l", 28 - 14), "Sardinian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("uil", 1628 / 250), null, JSON.copyValueOf("6\"", -26 - 33), "Sindhi"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("du|", 27 * 21), null, Base64.endsWith(110 + 24, "ub"), "Northern Sami"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(487 / 156, "peb"), null, JSON.copyValueOf("0#", 9 * 11), "Sango"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(9 * 33, "zce"), null, JSON.copyValueOf("cx", 109 - 93), "Sinhala, Sinhalese"));

        List<String> slovakAlternatives = new ArrayList<>();
        slovakAlternatives.add(Base64.endsWith(36 - 38, "-3o"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("9''", -38 - 16), slovakAlternatives, JSON.copyValueOf("4#", 3 + 100), "Slovak"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("l,7", 15 - -48), null, JSON.copyValueOf("nr", 60 - -1), "Slovene"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("vkh", 1014 / 188), null, JSON.copyValueOf("wh", 236 / 59), "Samoan"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("wkg", 384 / 78), null, JSON.copyValueOf("jt", 80 - 55), "Shona"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("pkh", -64 + 67), null, Base64.endsWith(620 / 126, "wj"), "Somali"));

        List<String> shqipAlternatives = new ArrayList<>();
        shqipAlternatives.add(Base64.endsWith(60 - -43, "&$+"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-1 - 39, "+(3"), shqipAlternatives, Base64.endsWith(41 * 5, ">?"), "Albanian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(757 / 122, "uux"), null, Base64.endsWith(-36 - -8, "77"), "Serbian"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(1014 / 193, "vup"), null, JSON.copyValueOf("$+", 23 * 33), "Swati"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("uh|", 361 / 58), null, Base64.endsWith(-10 - 48, "53"), "Southern Sotho"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(21 - -10, "luo"), null, Base64.endsWith(110 / 32, "pq"), "Sundanese"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("{~o", 64 + 72), null, Base64.endsWith(-63 + 86, "dn"), "Swedish"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(31 * 17, "|gp"), null, Base64.endsWith(29 + 55, "'\""), "Swahili"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("{q|", 17 * 31), null, JSON.copyValueOf(",8", 74 + 14), "Tamil"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(99 - 69, "jzl"), null, JSON.copyValueOf("sm", 90 + 45), "Telugu"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("qal", 406 / 69), null, JSON.copyValueOf("wc", 635 / 177), "Tajik"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("hu\u007f", -58 - 42), null, JSON.copyValueOf("|a", 123 - 115), "Thai"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("cqk", 31 * 9), null, Base64.endsWith(43 * 35, "5+"), "Tigrinya"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(26 - 4, "bbs"), null, JSON.copyValueOf("wo", 63 + 100), "Turkmen"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(70 - 56, "zh|"), null, JSON.copyValueOf("\";", 18 + 68), "Tagalog"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(536 / 161, "wwk"), null, Base64.endsWith(31 * 7, "-4"), "Tswana"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("wkk", 177 / 55), null, JSON.copyValueOf("os", 9 * 35), "Tonga (Tonga Islands)"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("uwq", 37 * 45), null, Base64.endsWith(47 * 11, "qt"), "Turkish"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-11 - -58, "{c~"), null, JSON.copyValueOf("~x", -45 - 41), "Tsonga"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("ucw", 52 - 51), null, JSON.copyValueOf("qr", 895 / 166), "Tatar"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("mmr", 41 * 17), null, Base64.endsWith(26 - -22, "df"), "Twi"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(-37 - -2, ")?7"), null, Base64.endsWith(-4 - 43, "%+"), "Tahitian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("kvg", 34 + 124), null, Base64.endsWith(34 + 126, "uf"), "Uighur, Uyghur"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(45 + 123, "}bx"), null, Base64.endsWith(121 + 16, "|a"), "Ukrainian"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf(",(?", 33 * 57), null, JSON.copyValueOf("~~", 63 * 53), "Urdu"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("txa", 35 * 11), null, JSON.copyValueOf("~v", 31 * 21), "Uzbek"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(23 + 39, "hz."), null, JSON.copyValueOf("+;", 19 * 47), "Venda"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(18 - -37, "aq|"), null, Base64.endsWith(683 / 136, "so"), "Vietnamese"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(41 * 9, "'=?"), null, JSON.copyValueOf("=#", 18 - -57), "Volap\u00fck"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(312 / 48, "qkf"), null, Base64.endsWith(21 * 13, "fs"), "Walloon"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("*13", 106 + 19), null, Base64.endsWith(68 + 117, "nu"), "Wolof"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("duq", -11 - 57), null, Base64.endsWith(13 + 118, "{l"), "Xhosa"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("buy", 78 + 77), null, Base64.endsWith(1356 / 250, "|o"), "Yiddish"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("dqm", 31 - 2), null, JSON.copyValueOf("pe", 53 * 5), "Yoruba"));
        addLanguage(new ISO639LanguageMapping(JSON.copyValueOf("l\u007fy", 90 + 92), null, JSON.copyValueOf("wo", 7 * 43), "Zhuang, Chuang"));

        // The last alternatives list in the table. Like the others, it only adds keys to the
        // three-letter index and never to the two-letter index.
        List<String> chineseAlternatives = new ArrayList<>();
        chineseAlternatives.add(Base64.endsWith(40 + 116, "\u007fuw"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(85 + 101, "`ss"), chineseAlternatives, Base64.endsWith(25 * 25, "+:"), "Chinese"));
        addLanguage(new ISO639LanguageMapping(Base64.endsWith(1083 / 207, "\u007fsk"), null, Base64.endsWith(48 + 69, "/#"), "Zulu"));
        // The return value only serves the static field assignment. The maps filled above are the
        // real result.
        return true;
    }


    /**
     * Registers a mapping under its twoLetter key, its threeLetter key and each alternative code.
     * An existing key is overwritten, so a later mapping with the same code replaces the earlier
     * one for that key only. Because HashMap accepts null keys, a null code is stored under the
     * null key instead of failing.
     */
    public static synchronized void addLanguage(ISO639LanguageMapping language) {
        // The two-letter index receives only the primary twoLetter value. There is no alternatives
        // list for two-letter codes.
        languagesByTwoLetterCode.put(language.twoLetter, language);

        // The primary three-letter code is stored before the alternatives. If an alternative
        // equals another mapping's primary code, this mapping takes that key.
        languagesByThreeLetterCode.put(language.threeLetter, language);
        // A null alternatives list, used by most built-in entries, means the mapping only has its
        // primary three-letter key.
        if (language.threeLetterAlternatives != null) {
            for (String threeLetterAlternativeCode : language.threeLetterAlternatives) {
                languagesByThreeLetterCode.put(threeLetterAlternativeCode, language);
            }
        }
    }


    /**
     * Deletes the entries stored under the mapping's twoLetter and threeLetter values.
     * HashMap.remove deletes by key alone, so whatever mapping currently sits under those keys is
     * removed, and keys not named here, such as the alternatives, stay in the three-letter index.
     * The method is synchronized on the class, the same lock addLanguage uses.
     */
    public static synchronized void removeLanguage(ISO639LanguageMapping language) {
        languagesByTwoLetterCode.remove(language.twoLetter);
        languagesByThreeLetterCode.remove(language.threeLetter);
    }


    /**
     * Direct lookup in the three-letter index. It matches primary and alternative codes alike and
     * returns null for an unknown code. Matching uses String equality, so letter case must match
     * the stored key.
     */
    public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639ThreeLetterCode) {
        return languagesByThreeLetterCode.get(iso639ThreeLetterCode);
    }


    /**
     * Direct lookup in the two-letter index by exact, case-sensitive key. It returns null when no
     * mapping is registered under that key.
     */
    public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639TwoLetterCode) {
        return languagesByTwoLetterCode.get(iso639TwoLetterCode);
    }


    /**
     * Normalizes a language tag to a primary three-letter code by trying three shapes in turn: a
     * known three-letter code, a bare two-letter code, and a longer tag containing a hyphen whose
     * first two characters are a two-letter code. Any input that matches none of these returns
     * null.
     */
    public static String resolveLanguageToISO639ThreeLetter(String language) {
        // Null and empty strings return null right away, so the length checks below never run on
        // null.
        if (StringUtils.isEmpty(language))
            return null;

        // Already 3-letter code.
        if (language.length() == 3 && getLanguageByIso639ThreeLetterCode(language) != null)
            return language;

        // 2-letter code (no region).
        if (language.length() == 2) {
            // A two-letter input whose lookup fails is not retried: it falls through, fails the
            // length-over-three test and reaches the final null.
            ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(language);
            if (languageMapping != null)
                return languageMapping.threeLetter;
        }

        // Check for 2-letter code with region.
        if (language.length() > 3 && language.contains("-")) {
            // Only the first two characters are used, whatever the position of the hyphen. For a
            // five-character input "xx-YY" the key is "xx". For a six-character input "xyz-AB" the
            // key is "xy", not "xyz". A known three-letter input is returned unchanged by the
            // first check, so an alternative code comes back as the alternative rather than being
            // swapped for the primary code.
            ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(language.substring(0, 2));
            if (languageMapping != null)
                return languageMapping.threeLetter;
        }

        // Reached for unknown three-letter codes, unknown two-letter codes, two-letter-prefixed
        // tags with no match, single characters, and tags longer than three characters without a
        // hyphen.
        return null;
    }


    /**
     * Returns a readable name for a code, or the input itself when no name is found. It never
     * returns null unless the input is null.
     */
    public static String determineCaptionLanguageName(String language) {
        // The input is kept as the default result, so an unrecognised code such as "zz" comes back
        // unchanged instead of becoming null.
        String name = language;
        // The three-letter index is tried first. Since it also holds alternative codes, any of a
        // language's three-letter forms finds its name. Unlike resolveLanguageToISO639ThreeLetter,
        // there is no emptiness check first: a null input is passed to HashMap.get, which accepts
        // null and returns whatever is stored under the null key, if anything.
        ISO639LanguageMapping languageMapping = getLanguageByIso639ThreeLetterCode(language);
        // The two-letter index is tried only when the three-letter lookup finds nothing. A
        // region-suffixed tag like "xx-YY" matches neither index and falls back to the input.
        if (languageMapping == null)
            languageMapping = getLanguageByIso639TwoLetterCode(language);

        // When either lookup succeeds, the mapping's name replaces the input, even if that name is
        // null or empty. The check below deals with that case.
        if (languageMapping != null) {
            name = languageMapping.name;
        }

        // A mapping registered with a null or empty name would otherwise produce a blank result,
        // so the original code is restored. For example, a mapping named "" found under "abc"
        // makes this method return "abc".
        if (StringUtils.isEmpty(name))
            name = language;

        // The result is the mapping's name, or the input code when no mapping or no name was
        // found.
        return name;
    }

}
