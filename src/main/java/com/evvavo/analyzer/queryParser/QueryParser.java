/*
 * Turns a keyword expression into a tree of TermQuery, PhraseQuery, NearQuery and BooleanQuery
 * nodes in two passes. tokenize cuts the text into words, quoted phrases and the characters ( ) :,
 * each with its 0-based start position. A recursive descent then walks that list: query handles
 * and/or and plain adjacency, near handles near operators, which bind tighter, and clause handles
 * field prefixes, terms, phrases and parenthesised subqueries by recursing into query. The token
 * list and cursor are instance fields shared by every step and reset by each parse call, so one
 * instance must not parse two strings at once.
 */
package com.evvavo.analyzer.queryParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvavo.analyzer.query.BooleanClause;
import com.evvavo.analyzer.query.BooleanQuery;
import com.evvavo.analyzer.query.NearQuery;
import com.evvavo.analyzer.query.PhraseQuery;
import com.evvavo.analyzer.query.Query;
import com.evvavo.analyzer.query.Term;
import com.evvavo.analyzer.query.TermQuery;

import org.apache.commons.lang.StringUtils;

/**
 * Parses a keyword expression into a query tree:
 * <pre>
 * query  := near ( [and|or] near )*
 * near   := clause ( (near | near/N) clause )*
 * clause := [field ':'] ( term | "phrase" | '(' query ')' )
 * </pre>
 * Operators are whole words in any case. A field prefix holds for the clause after it; elsewhere
 * the default field holds. One parser parses one expression at a time.
 */
public class QueryParser {

	/**
	 * Matches near or near/N in any case, with group 1 holding the digits. A plain near leaves the
	 * NearQuery default slop, which the tests expect to be 8.
	 */
	private static final Pattern NEAR = Pattern.compile("near(?:/(\\d+))?", Pattern.CASE_INSENSITIVE);

	private static final char WORD = 'w';

	private static final char PHRASE = '"';

	/**
	 * Each of these characters becomes a one-character token whose type is the character itself,
	 * and each one also ends a word.
	 */
	private static final String SYNTAX = "():";

	private final String defaultField;

	private List<Token> tokens;

	/**
	 * Cursor into tokens. peek returns null once it passes the end.
	 */
	private int index;

	public QueryParser(String defaultField) {
		this.defaultField = defaultField;
	}

	public Query parse(String query) throws ParseException {
		if (StringUtils.isBlank(query)) {
			throw new ParseException("Query is blank");
		}
		tokens = tokenize(query);
		index = 0;
		Query q = query(defaultField);
		// query stops at a token that cannot start an item, so "a) b" ends at ')' and is reported
		// here as unbalanced.
		if (peek() != null) {
			throw unexpected(peek());
		}
		return q;
	}

	/**
	 * Reads near-items and records an occur for each. "and" gives MUST, while "or" and plain
	 * adjacency give SHOULD, so "a b" means a OR b.
	 */
	private Query query(String field) throws ParseException {
		List<Query> items = new ArrayList<Query>();
		List<BooleanClause.Occur> occurs = new ArrayList<BooleanClause.Occur>();
		items.add(near(field, null));
		// Placeholder for the first item, whose occur is copied from the second once it is known.
		occurs.add(null);
		while (peek() != null) {
			Token op = null;
			if (peek().isWord("and") || peek().isWord("or")) {
				op = next();
			} else if (peek().type != WORD && peek().type != PHRASE && peek().type != '(') {
				break;
			}
			occurs.add(op != null && op.isWord("and") ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
			items.add(near(field, op));
		}
		// A single item is returned unwrapped, so "(a)" yields a plain TermQuery.
		if (items.size() == 1) {
			return items.get(0);
		}
		// the first item is joined like the one after it: a and b is MUST, MUST
		occurs.set(0, occurs.get(1));
		BooleanQuery bq = new BooleanQuery();
		// The boolean node carries the field in effect at this level, e.g. body at the top even
		// when its clauses use title.
		bq.setField(field);
		for (int i = 0; i < items.size(); i++) {
			bq.add(items.get(i), occurs.get(i));
		}
		return bq;
	}

	/**
	 * Folds near operators from left to right, so a near/3 b near c becomes Near(Near(a, b), c).
	 * The near token is passed on as before, so a missing right operand is reported with that
	 * operator's name.
	 */
	private Query near(String field, Token before) throws ParseException {
		Query q = clause(field, before);
		Matcher m;
		// m is assigned inside the condition so that group 1 of the same match can be read in the
		// loop body.
		while (peek() != null && peek().type == WORD && (m = NEAR.matcher(peek().text)).matches()) {
			NearQuery nq = new NearQuery(q, clause(field, next()));
			if (m.group(1) != null) {
				nq.setSlop(Float.parseFloat(m.group(1)));
			}
			// The near node gets the field passed in, not its operands' fields, so inside
			// title:(...) it is title.
			nq.setField(field);
			q = nq;
		}
		return q;
	}

	/**
	 * @param before the operator just read, or null
	 */
	private Query clause(String field, Token before) throws ParseException {
		// A word followed by ':' is a field prefix that replaces field for this clause only,
		// including any parenthesised query after it. An operator word is never taken as a field
		// name.
		Token t = next();
		if (t != null && t.type == WORD && !isOperator(t) && peek() != null && peek().type == ':') {
			next();
			field = t.text;
			Token fieldToken = t;
			t = next();
			if (t == null || t.type == ')' || isOperator(t)) {
				throw new ParseException("Field '" + field + "' at position " + fieldToken.pos
						+ " has nothing after the colon");
			}
		}
		// A non-null before means an operator was just read, so reaching the end or ')' here means
		// its right operand is missing, as in "a near/2".
		if (before != null && (t == null || t.type == ')')) {
			throw new ParseException("Operator '" + before.text + "' at position " + before.pos
					+ " has no operand on its right");
		}
		// An operator where an operand is expected means the left side is missing, as in "OR a".
		if (isOperator(t)) {
			throw new ParseException("Operator '" + t.text + "' at position " + t.pos + " has no operand on its left");
		}
		if (t != null && t.type == WORD) {
			return new TermQuery(new Term(field, t.text));
		}
		if (t != null && t.type == PHRASE) {
			return new PhraseQuery(new Term(field, t.text));
		}
		if (t == null || t.type != '(') {
			throw unexpected(t);
		}
		// "()" is reported at the position of the '(' token.
		if (peek() != null && peek().type == ')') {
			throw new ParseException("Empty parentheses at position " + t.pos);
		}
		// nothing left after '(' is reported as unclosed below, like "(a"
		Query q = peek() == null ? null : query(field);
		// The ')' is consumed here, which is why query stops at ')' without taking it.
		Token close = next();
		if (close == null) {
			throw new ParseException("Unclosed '(' at position " + t.pos);
		}
		if (close.type != ')') {
			throw unexpected(close);
		}
		return q;
	}

	private static ParseException unexpected(Token t) {
		if (t == null) {
			return new ParseException("Unexpected end of query");
		}
		if (t.type == ')') {
			return new ParseException("Unbalanced ')' at position " + t.pos);
		}
		return new ParseException("Unexpected '" + t.text + "' at position " + t.pos);
	}

	/**
	 * Only word tokens can be operators, so a quoted "and" parses as a phrase.
	 */
	private static boolean isOperator(Token t) {
		return t != null && (t.isWord("and") || t.isWord("or") || (t.type == WORD && NEAR.matcher(t.text).matches()));
	}

	private Token peek() {
		return index < tokens.size() ? tokens.get(index) : null;
	}

	private Token next() {
		Token t = peek();
		index++;
		return t;
	}

	/**
	 * A quote runs to the next quote with no escaping. Recorded positions are indexes into the
	 * original string and appear unchanged in error messages.
	 */
	private static List<Token> tokenize(String s) throws ParseException {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				int end = s.indexOf('"', i + 1);
				if (end < 0) {
					throw new ParseException("Unclosed quote at position " + i);
				}
				tokens.add(new Token(PHRASE, s.substring(i + 1, end), i));
				i = end + 1;
			} else if (SYNTAX.indexOf(c) >= 0) {
				tokens.add(new Token(c, String.valueOf(c), i));
				i++;
			} else {
				int start = i;
				// A word also ends at a quote, so phrase1"x y" yields a word followed by a phrase.
				while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '"'
						&& SYNTAX.indexOf(s.charAt(i)) < 0) {
					i++;
				}
				tokens.add(new Token(WORD, s.substring(start, i), start));
			}
		}
		return tokens;
	}

	/**
	 * A word, a quoted phrase (text without the quotes) or one of the characters ( ) :
	 */
	private static class Token {
		private final char type;
		private final String text;
		private final int pos;

		private Token(char type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}

		private boolean isWord(String word) {
			return type == WORD && text.equalsIgnoreCase(word);
		}
	}

}
