/*
 * Checks that NearPhrases.regexPattern turns "words"~N into words quoted literally with up to N
 * characters between them, and returns null when the phrase has no ~N or no quotes.
 */
package com.evvavo.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NearPhrasesTest {

    @Test
    public void turnsNearPhraseIntoPattern() {
        assertEquals("\\Qbig\\E.{0,3}\\Qdata\\E", NearPhrases.regexPattern("x \"big  data\"~3 y").pattern());
        // The literal quoting makes the dot in node.js match only a dot, not any character.
        assertFalse(NearPhrases.regexPattern("\"node.js\"~3").matcher("nodexjs").find());
        assertNull(NearPhrases.regexPattern("\"big data\""));
        assertNull(NearPhrases.regexPattern("big~3"));
    }
}
