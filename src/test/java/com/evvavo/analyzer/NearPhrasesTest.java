package com.evvavo.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NearPhrasesTest {

    @Test
    public void turnsNearPhraseIntoPattern() {
        assertEquals("big.{0,3}data", NearPhrases.regexPattern("x \"big  data\"~3 y").pattern());
        assertNull(NearPhrases.regexPattern("\"big data\""));
        assertNull(NearPhrases.regexPattern("big~3"));
    }
}
