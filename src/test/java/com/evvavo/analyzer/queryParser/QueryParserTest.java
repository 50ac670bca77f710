/*
 * Exercises QueryParser with default field body: the rendered tree, how and/or/adjacency form one
 * flat BooleanQuery, near precedence and slop, field scoping, and the exact error messages with
 * their 0-based positions.
 */
package com.evvavo.analyzer.queryParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.evvavo.analyzer.query.BooleanClause;
import com.evvavo.analyzer.query.BooleanQuery;
import com.evvavo.analyzer.query.NearQuery;
import com.evvavo.analyzer.query.Query;
import com.evvavo.analyzer.query.TermQuery;

public class QueryParserTest {

    private final QueryParser parser = new QueryParser("body");

    @Test
    public void parsesAndRendersQueryTree() throws Exception {
        Query q = parser.parse("title:(big NEAR/3 \"data lake\") AND (cloud or sky) rain");
        // rain is joined by OR because adjacency is SHOULD, and the near child prints its slop as
        // a float.
        assertEquals("({[big] NEAR/3.0 [\"data lake\"]} AND (cloud OR sky) OR rain)", q.toString());
        // The field passed to toString is printed only at the top, and children print without any
        // field.
        assertEquals("body:(a AND b)", parser.parse("a and b").toString("body"));
    }

    @Test
    public void andOrAreOneFlatBooleanAndFirstItemTakesNextOccur() throws Exception {
        // a takes b's MUST, c gets SHOULD from or, and d gets SHOULD from adjacency.
        BooleanClause[] clauses = ((BooleanQuery) parser.parse("a and b or c d")).getClauses();
        assertEquals(4, clauses.length);
        assertEquals(BooleanClause.Occur.MUST, clauses[0].getOccur());
        assertEquals(BooleanClause.Occur.MUST, clauses[1].getOccur());
        assertEquals(BooleanClause.Occur.SHOULD, clauses[2].getOccur());
        assertEquals(BooleanClause.Occur.SHOULD, clauses[3].getOccur());
        assertTrue(parser.parse("(a)") instanceof TermQuery);
    }

    @Test
    public void nearBindsTighterLeftToRightWithDefaultSlop() throws Exception {
        // near binds tighter than or, so the boolean's first clause is the whole near chain.
        BooleanQuery bq = (BooleanQuery) parser.parse("a near/3 b near c or d");
        NearQuery outer = (NearQuery) bq.getClauses()[0].getQuery();
        // The outer near is a plain near, so it keeps the default slop of 8.
        assertEquals(8.0f, outer.getSlop(), 0);
        assertEquals(3.0f, ((NearQuery) outer.getQ1()).getSlop(), 0);
        assertEquals("c", outer.getQ2().toString());
    }

    @Test
    public void fieldHoldsForTheClauseAfterItAndInsideItsParentheses() throws Exception {
        BooleanQuery bq = (BooleanQuery) parser.parse("title:(big near data) title:x y");
        NearQuery near = (NearQuery) bq.getClauses()[0].getQuery();
        // The top boolean keeps the default field. title: holds inside its parentheses and for the
        // next clause only, so y falls back to body.
        assertEquals("body", bq.getField());
        assertEquals("title", near.getField());
        assertEquals("title", near.getQ2().getField());
        assertEquals("title", bq.getClauses()[1].getQuery().getField());
        assertEquals("body", ((TermQuery) bq.getClauses()[2].getQuery()).getTerm().field());
    }

    @Test
    public void reportsWhatIsWrongAndWhere() {
        assertError(" ", "Query is blank");
        assertError("a \"b c", "Unclosed quote at position 2");
        assertError("(a or (b)", "Unclosed '(' at position 0");
        // ')' stops the top-level query, so parse reports it as unbalanced at its own position.
        assertError("a) b", "Unbalanced ')' at position 1");
        assertError("OR a", "Operator 'OR' at position 0 has no operand on its left");
        assertError("a near/2", "Operator 'near/2' at position 2 has no operand on its right");
        assertError("a and ()", "Empty parentheses at position 6");
        assertError("b title:", "Field 'title' at position 2 has nothing after the colon");
        // A phrase cannot take a field prefix, so the ':' after it is unexpected at position 3.
        assertError("\"a\":b", "Unexpected ':' at position 3");
    }

    /**
     * fail(query) names the input that wrongly parsed without an error.
     */
    private void assertError(String query, String message) {
        try {
            parser.parse(query);
            fail(query);
        } catch (ParseException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
