/*
 * Checks PhraseParser. parse splits a comma list, including full-width commas, into unique
 * lower-cased entries, drops blank ones, turns curly-quoted text into a quoted phrase, and
 * rewrites a near b into a sloppy phrase followed by each word in quotes, with a plain near taking
 * slop 8. tokenize yields unique words from words and phrases and drops the near operator.
 */
package com.evvavo.analyzer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PhraseParserTest {

    @Test
    public void parsesCommaListIntoUniquePhrases() {
        assertEquals(new HashSet<String>(Arrays.asList("big data", "\"cloud computing\"", "\"a b\"~3 \"a\" \"b\"", "\"x y\"~8 \"x\" \"y\"")),
                new HashSet<String>(PhraseParser.parse("Big Data，data big, “cloud computing”, a near/3 b, x near y,  ", true)));
        assertEquals(0, PhraseParser.parse(" ", true).size());
        // The double space between a and b is kept inside the generated phrase.
        assertEquals(Arrays.asList("\"a  b\"~3 \"a\" \"b\""), PhraseParser.parse("a  near/3 b", true));
    }

    @Test
    public void tokenizesIntoUniqueWords() {
        assertEquals(new HashSet<String>(Arrays.asList("phrase1", "phrase", "number", "2", "large", "scale", "customers")),
                new HashSet<String>(PhraseParser.tokenize("phrase1\"phrase number 2\" \"large scale\" NEAR/8 customers, Phrase1", true)));
    }
}
