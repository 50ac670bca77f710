/*
 * Checked wrapper around a query-parser ParseException that keeps it as the cause and returns its
 * message as its own.
 */
package com.evvavo.analyzer;

import com.evvavo.analyzer.queryParser.ParseException;

public class IncludeParseException extends Exception {
    private ParseException parseException;

    public IncludeParseException(ParseException e) {
        super(e);
        this.parseException = e;
    }

    @Override
    public String getMessage() {
        return parseException.getMessage();
    }
}
