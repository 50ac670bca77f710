/*
 * Static helpers turn a comma-separated phrase list into query strings (parse) or into distinct
 * bare words (tokenize). Both can lowercase the input, map full-width commas and curly quotes to
 * ASCII, and recognise the near operator as near or near/N with a single space on each side.
 */
package com.evvavo.analyzer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PhraseParser implements Serializable {

    /**
     * Built from the name of Operator.near; matching is case-sensitive, so with toLowerCase false
     * an upper-case NEAR stays plain text.
     */
    private final static Pattern nearPattern = Pattern.compile(" " + Operator.near + "(/(\\d+))? ");

    /**
     * Each match is one run of non-comma characters, i.e. one phrase between commas.
     */
    private static final Pattern splitPattern = Pattern.compile("([^,]+)");

    /**
     * Phrases are trimmed, blank ones dropped and duplicates merged; the returned list has no set
     * order. Example: big near/3 data gives "big data"~3 "big" "data", and without /N the slop is
     * 8.
     */
    @Deprecated
    public static List<String> parse(final String phrases, boolean toLowerCase){
        if ( StringUtils.isBlank(phrases) ) return Collections.emptyList();

        String phrasesCopy = phrases;
        if ( toLowerCase ) {
            phrasesCopy = phrasesCopy.toLowerCase();
        }

        phrasesCopy = phrasesCopy.replaceAll("，", ",");

        phrasesCopy = phrasesCopy.replaceAll("“|”", "\"");
        phrasesCopy = phrasesCopy.replaceAll("„|“", "\"");

        Matcher m = splitPattern.matcher(phrasesCopy);

        //去重
        Set<String> set = new HashSet();
        while ( m.find() ) {
            String phrase = null;

            if ( m.group(1) != null ) {
                phrase = m.group(1).trim();
            }

            if ( StringUtils.isNotBlank(phrase) ) {
                set.add(phrase);
            }
        }

        Set<String> result = new HashSet(set.size());

        for ( String phrase : set ) {
            Matcher matcher = nearPattern.matcher(phrase);

            if ( matcher.find() ){
                int slop = 8;
                if ( matcher.group(2)!=null ){
                    slop = Integer.parseInt(matcher.group(2));
                }

                String phraseQuery = matcher.replaceAll(" ");
                //因为只支持两个token的phrase
                String[] phs = phraseQuery.split("\\s+");

                // The phrase is trimmed and the operator needs a space on each side, so words
                // exist on both sides and phs has at least two entries; only the first two get
                // their own quoted terms, and any further words appear only inside the quoted
                // phrase.
                StringBuilder sb = new StringBuilder();
                sb.append("\"").append(phraseQuery).append("\"~").append(slop).append(" \"").append(phs[0]).append("\"").append(" \"").append(phs[1]).append("\"");

                result.add(sb.toString());

            } else {
                // A phrase containing a quote is kept exactly as written.
                if ( phrase.contains("\"") ) {
                    result.add(phrase);
                } else {


                    // Unquoted words are sorted, so data big and big data both become big data and
                    // merge in the result set.
                    String[] wordArr = phrase.split("\\s+");
                    Arrays.sort(wordArr);

                    StringBuilder sb = new StringBuilder();
                    for ( int i=0 ; i<wordArr.length; i++ ){
                        String s = wordArr[i];

                        sb.append(s);
                        if ( i!=wordArr.length-1 ) {
                            sb.append(" ");
                        }
                    }

                    result.add(sb.toString());
                }

            }
        }

        return new ArrayList(result);
    }

    /**
     *
     * @param phrases 格式:  phrase1"phrase number 2" "large scale" near/8 customers
     */
    public static List<String> tokenize(final String phrases, boolean toLowerCase){
        // Example with the format above: it yields phrase1, phrase, number, 2, large, scale and
        // customers, in no set order; blank input gives an empty list.
        if ( StringUtils.isBlank(phrases) ) return Collections.emptyList();

        String phrasesCopy = phrases;
        if ( toLowerCase ) {
            phrasesCopy = phrasesCopy.toLowerCase();
        }

        phrasesCopy = phrasesCopy.replaceAll("，", ",");

        phrasesCopy = phrasesCopy.replaceAll("“|”", "\"");
        phrasesCopy = phrasesCopy.replaceAll("„|“", "\"");

        Matcher matcher = nearPattern.matcher(phrasesCopy);
        if (matcher.find()) {
            // replaceAll rescans from the start, so every operator is removed, not only the one
            // find located.
            phrasesCopy = matcher.replaceAll(" ");
        }

        // Commas, quotes and whitespace runs all separate tokens; the empty strings left between
        // adjacent separators are dropped below.
        String[] tokenArr = phrasesCopy.split(",|\"|\\s+");

        Set<String> tokens = new HashSet();
        for ( String s : tokenArr ) {
            if (  StringUtils.isNotBlank(s) ) {
                tokens.add(s.trim());
            }
        }

        return new ArrayList(tokens);
    }
}
