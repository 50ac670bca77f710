/*
 * Checks Phrase from end to end: translating rules into query strings, keywords and readable
 * forms, matching documents against near clauses, and telling an include parse error from an
 * exclude one.
 */
package com.evvavo.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PhraseTest {

    @Test
    public void translatesRule() throws Exception {
        // Full-width colon and parentheses are accepted as ':' and '(' ')', and the field name
        // comes out lower-cased.
        Phrase phrase = new Phrase("Title：（big NEAR/3 data） or cloud", "spam and \"junk mail\"");
        assertEquals(Arrays.asList("title:\"big data\"~3.0", "cloud"), phrase.getIncludeQueries());
        assertEquals(Arrays.asList("big data", "cloud"), phrase.getIncludeKeywords());
        assertEquals(Arrays.asList("title:(big NEAR/3 data)", "cloud"), phrase.getIncludeHumanReadableQueries());
        // The exclude side's and-clauses come back as one space-separated query.
        assertEquals(Arrays.asList("spam \"junk mail\""), phrase.getExcludeQueries());
        assertEquals(Arrays.asList("spam \"junk mail\""), phrase.getExcludeKeywords());
        assertEquals("Include:[title:\"big data\"~3.0,cloud],Exclude:[spam \"junk mail\"]", phrase.toString());

        // An and over an or-group is expanded into one query for each alternative.
        assertEquals(Arrays.asList("a c", "b c"), new Phrase("(a or b) and c", null).getIncludeQueries());
        Phrase chain = new Phrase("a near/3 b near c", "");
        // A chained near collapses into one phrase with slop 11, which is the 3 of near/3 plus the
        // default 8 of the plain near.
        assertEquals(Arrays.asList("\"a b c\"~11.0"), chain.getIncludeQueries());
        assertEquals(Arrays.asList("a NEAR/3 b NEAR c"), chain.getIncludeHumanReadableQueries());
    }

    @Test
    public void matchesDocumentAgainstNearClauses() throws Exception {
        Phrase phrase = new Phrase("title:(big near/3 data)", "body:(cheap near/2 pills)");
        // Matching ignores case, and the two spaces in "Big  Data" fit within the 3 characters
        // that near/3 allows.
        assertTrue(phrase.match(doc("Big  Data today", "nothing")));
        // " fast " puts 6 characters between the words, more than near/3 allows.
        assertFalse(phrase.match(doc("big fast data", "nothing")));
        // A match on the exclude near clause rejects the document even though the include side
        // matches.
        assertFalse(phrase.match(doc("big data", "cheap  pills")));
        assertFalse(phrase.match(new HashMap<String, String>()));
        assertFalse(new Phrase("title:(node.js near/3 react)", null).match(doc("nodexjs react", "")));
        // without a near clause the include side is left to the Lucene query
        assertTrue(new Phrase("anything", null).match(doc(null, "x")));
    }

    @Test
    public void tellsBadIncludeFromBadExclude() throws Exception {
        try {
            new Phrase("title:(big near data", "x and");
            fail();
        } catch (IncludeParseException e) {
            // Error positions count within the rule that failed, here the include string.
            assertEquals("Unclosed '(' at position 6", e.getMessage());
        }
        try {
            new Phrase("ok", "x and");
            fail();
        } catch (ExcludeParseException e) {
            assertEquals("Operator 'and' at position 2 has no operand on its right", e.getMessage());
        }
    }

    private static Map<String, String> doc(String title, String body) {
        Map<String, String> doc = new HashMap<String, String>();
        doc.put("title", title);
        doc.put("body", body);
        return doc;
    }
}
