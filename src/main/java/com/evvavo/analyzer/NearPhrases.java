package com.evvavo.analyzer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class NearPhrases {
    private NearPhrases() {
    }

    /**
     * Captures the quoted text and the numeric slop of the first "text"~N in the input.
     */
    private final static Pattern extractPattern = Pattern.compile("\"(.*?)\"\\~(\\d+)");

    public static Pattern regexPattern(String phrases){
        if ( StringUtils.isNotBlank(phrases) && phrases.contains("~") ){
            Matcher matcher = extractPattern.matcher(phrases);
            if ( !matcher.find() ) return null;
            String slop = matcher.group(2);
            // Each whitespace run becomes a gap of up to slop characters, e.g. "big data"~3 gives
            // the regex \Qbig\E.{0,3}\Qdata\E; the text itself is quoted, so regex metacharacters
            // in it match literally.
            return Pattern.compile(Pattern.quote(matcher.group(1)).replaceAll("\\s+", "\\\\E.{0," + slop + "}\\\\Q"));
        } else {
            return null;
        }
    }
}
