/*
 * Checked wrapper for a query-parser ParseException; it keeps the original as its cause and
 * reports that exception's message unchanged.
 */
package com.evvavo.analyzer;

import com.evvavo.analyzer.queryParser.ParseException;

public class ExcludeParseException extends Exception {
    private ParseException parseException;

    public ExcludeParseException(ParseException e) {
        super(e);
        this.parseException = e;
    }

    public String getMessage() {
        return parseException.getMessage();
    }
}
