/*
 * Turns an include and an exclude boolean query string into lists of AND-groups (a disjunctive
 * form: any group may match, every clause in a group must). Each group is rendered as a
 * Lucene-style query and a keyword string, and include groups also as a readable query. The
 * constructor normalizes both strings, parses them with QueryParser, flattens each tree through
 * analyzeQuery and fills the output collections once; parse failures surface as
 * IncludeParseException or ExcludeParseException. match then tests a field-to-text map locally,
 * rebuilding substring and regex matchers from the stored groups on each call and evaluating a
 * side only when it contains a near query. A document passes when the include side holds and no
 * exclude group matches.
 */
package com.evvavo.analyzer;

import com.evvavo.analyzer.query.BooleanClause;
import com.evvavo.analyzer.query.BooleanQuery;
import com.evvavo.analyzer.query.NearQuery;
import com.evvavo.analyzer.query.PhraseQuery;
import com.evvavo.analyzer.query.Query;
import com.evvavo.analyzer.query.TermQuery;
import com.evvavo.analyzer.queryParser.ParseException;
import com.evvavo.analyzer.queryParser.QueryParser;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Phrase {
    private String includeQueryStr;
    /**
     * Output collections hold one entry per AND-group, added in the same order as includeClauses,
     * so index i of each describes the same group.
     */
    private Collection<String> includeHumanReadableQueries = new ArrayList();
    private Collection<String> includeQueries = new ArrayList();
    private Collection<String> includeKeywords = new ArrayList();
    private Collection<List<Clause>> includeClauses = new ArrayList();
    /**
     * Rebuilt from includeClauses by initMatchers on every match call: one field-to-matcher
     * multimap per group.
     */
    private Collection<Multimap<String, Matcher>> includeMatchers = new ArrayList();

    private String excludeQueryStr;
    private Collection<String> excludeQueries = new ArrayList();
    private Collection<String> excludeKeywords = new ArrayList();
    private Collection<List<Clause>> excludeClauses = new ArrayList();
    private Collection<Multimap<String, Matcher>> excludeMatchers = new ArrayList();

    /**
     * Set during parsing; when false, match skips that side entirely, so includes count as matched
     * and excludes as not matched.
     */
    private boolean nearQueryInIncludes = false;
    private boolean nearQueryInExcludes = false;

    /**
     * Nothing changes this after construction, so match always lowercases the document values; the
     * query strings are lowercased by normalize.
     */
    private boolean toLowCase = true;
    /**
     * One parser instance parses the include string and then the exclude string.
     */
    private QueryParser parser = new QueryParser("");

    /**
     * The include string is parsed before the exclude string, so an include error ends
     * construction before the exclude string is looked at. A blank string is skipped and leaves
     * that side's collections empty.
     */
    public Phrase(String includesStr, String excludeStr) throws IncludeParseException,ExcludeParseException{
        this.includeQueryStr = normalize(includesStr);
        this.excludeQueryStr = normalize(excludeStr);

        try {
            parseIncludeQuery();
        } catch ( ParseException e){
            throw new IncludeParseException(e);
        }

        try {
            parseExcludeQuery();
        } catch ( ParseException e){
            throw new ExcludeParseException(e);
        }
    }

    /**
     * Example: groups [[a], [b, c]] give includeQueries a and b c, keywords a and b c, and
     * readable queries a and b AND c; separators go only between clauses, so a one-clause group
     * has none. Fields, when present, are prefixed by each clause.
     */
    private void parseIncludeQuery() throws ParseException {
        if ( StringUtils.isBlank(includeQueryStr) ) return;

        Query q = parser.parse(includeQueryStr);
        // A null result from the parser records nothing for this side, the same as blank input.
        if ( q !=null ) {

            nearQueryInIncludes = containsNearQuery(q);
            includeClauses = analyzeQuery(q);

            for ( List<Clause> clauses : includeClauses ) {
                StringBuilder hq = new StringBuilder();
                StringBuilder es = new StringBuilder();
                StringBuilder keywords = new StringBuilder();

                for (int i=0; i<clauses.size(); i++) {
                    Clause clause = clauses.get(i);
                    hq.append(clause.toHumanReadableQuery());
                    es.append(clause.toLuceneQuery());
                    keywords.append(clause.toKeywords());

                    if ( i!=clauses.size()-1 ) {
                        hq.append(" AND ");
                        es.append(" ");
                        keywords.append(" ");
                    }
                }

                includeQueries.add(es.toString());
                includeKeywords.add(keywords.toString());
                includeHumanReadableQueries.add(hq.toString());
            }
        }
    }

    /**
     * Like parseIncludeQuery but builds no readable query; every clause is followed by a space and
     * the result is trimmed, which gives the same single-space joining.
     */
    private void parseExcludeQuery() throws ParseException {
        if ( StringUtils.isBlank(excludeQueryStr) ) return;

        Query q = parser.parse(excludeQueryStr);
        if ( q !=null ) {
            nearQueryInExcludes = containsNearQuery(q);
            excludeClauses = analyzeQuery(q);

            for ( List<Clause> clauses : excludeClauses ) {
                StringBuilder es = new StringBuilder();
                StringBuilder keywords = new StringBuilder();

                for (Clause clause : clauses) {
                    es.append(clause.toLuceneQuery()).append(" ");
                    keywords.append(clause.toKeywords()).append(" ");
                }
                excludeQueries.add(es.toString().trim());
                excludeKeywords.add(keywords.toString().trim());
            }
        }
    }

    /**
     * Blank input, null included, is returned unchanged. Otherwise the text is lowercased and
     * full-width colon and parentheses and curly or low double quotes become their ASCII forms, so
     * the parser sees one syntax.
     */
    private String normalize(String str){
        if (  StringUtils.isBlank(str) ) return str;

        str = str.toLowerCase();
        str = str.replaceAll("：", ":");
        str = str.replaceAll("）", ")");
        str = str.replaceAll("（", "(");
        str = str.replaceAll("“|”", "\"");
        str = str.replaceAll("„|“", "\"");
        return str;
    }

    /**
     * True if a NearQuery appears anywhere under nested BooleanQuery nodes; any other node type
     * ends the search on that branch.
     */
    private boolean containsNearQuery(Query query){
        if ( query instanceof NearQuery ){
            return true;
        }
        if ( query instanceof BooleanQuery ){
            BooleanQuery bq = (BooleanQuery)query;
            for (BooleanClause clause : bq.getClauses()) {
                if ( containsNearQuery(clause.getQuery()) )
                    return true;

            }
            return false;
        }
        return false;
    }

    /**
     * Flattens a query tree into AND-groups: the outer list holds alternatives, each inner list a
     * conjunction of clauses. A term or phrase becomes one group holding one clause.
     */
    private List<List<Clause>> analyzeQuery(Query query){
        if ( query instanceof PhraseQuery ){
            List<List<Clause>> result = new ArrayList();
            result.add(analyzePhraseQuery((PhraseQuery) query));
            return result;
        }
        if ( query instanceof TermQuery ){
            List<List<Clause>> result = new ArrayList();
            result.add(analyzeTermQuery((TermQuery) query));
            return result;
        }
        if ( query instanceof NearQuery ){
            return analyzeNearQuery((NearQuery) query);
        }
        if ( query instanceof BooleanQuery ){
            return analyzeBooleanQuery((BooleanQuery) query);
        }
        // Unchecked, so it leaves the constructor as is rather than as IncludeParseException or
        // ExcludeParseException.
        throw new IllegalStateException("Unknown query type");
    }

    /**
     * Only the first clause's occur decides how all the children combine: SHOULD concatenates
     * their group lists, MUST folds them with mergeAndQuery, and any other occur yields no groups.
     * For children whose groups are [[a], [b]] and [[c]], MUST gives [[a, c], [b, c]] and SHOULD
     * gives [[a], [b], [c]].
     */
    private List<List<Clause>> analyzeBooleanQuery(BooleanQuery query){
        List<List<Clause>> result = new ArrayList();
        BooleanClause[] clauses = query.getClauses();

        BooleanClause.Occur occur = clauses[0].getOccur();
        if ( BooleanClause.Occur.SHOULD == occur ) {
            for ( BooleanClause clause : clauses ){
                result.addAll(analyzeQuery(clause.getQuery()));
            }
            return result;
        }
        if ( BooleanClause.Occur.MUST == occur ){
            List<List<Clause>> cursor = analyzeQuery(clauses[0].getQuery());
            for ( int i=1; i<clauses.length; i++ ){
                BooleanClause clause = clauses[i];
                List<List<Clause>> current = analyzeQuery(clause.getQuery());
                cursor = mergeAndQuery(cursor, current);
            }
            result.addAll(cursor);
            return result;
        }

        return result;
    }

    // Cartesian product: every clause list of part1 concatenated with every clause list of part2
    private List<List<Clause>> mergeAndQuery(List<List<Clause>> part1, List<List<Clause>> part2){
        List<List<Clause>> result = new ArrayList();

        // Group counts multiply (2 groups by 3 gives 6) with part1 varying slowest; if either side
        // has no groups the result is empty.
        for ( List<Clause> c1 : part1 ){
            for ( List<Clause> c2 : part2 ){
                // Copies c1 so the same c1 can be paired with every c2 without carrying clauses
                // over from earlier pairs.
                List<Clause> ls = new ArrayList(c1);
                ls.addAll(c2);
                result.add(ls);
            }
        }
        return result;
    }

    /**
     * Pairs every group of q1 with every group of q2 and, inside that pair, every clause with
     * every clause, turning each clause pair into one near chain. A plain left clause starts the
     * chain with slop 0, while a left chain keeps its own slops; the right side's first element
     * gets this query's slop. Example: a near b at slop 3, then that result near c at slop 5,
     * gives the chain [a/0, b/3, c/5].
     */
    private List<List<Clause>> analyzeNearQuery(NearQuery query){
        List<List<Clause>> result = new ArrayList();

        List<List<Clause>> clauses1 = analyzeQuery(query.getQ1());
        List<List<Clause>> clauses2 = analyzeQuery(query.getQ2());

        for ( List<Clause> clauseList1 : clauses1 ){
            for ( List<Clause> clauseList2 : clauses2 ){
                List<Clause> clauseList = new ArrayList();
                for ( Clause clause1 : clauseList1 ){
                    for ( Clause clause2 : clauseList2 ){
                        List<NearClause> nearClauses = new ArrayList();

                        if ( clause1.isNearClause() ){
                            nearClauses.addAll(clause1.getNearClauses());

                            if ( clause2.isNearClause() ){
                                // setSlop changes the NearClause object in place, so every chain
                                // already holding this object sees the new slop too.
                                clause2.getNearClauses().get(0).setSlop(query.getSlop());
                                nearClauses.addAll(clause2.getNearClauses());
                            } else {
                                nearClauses.add(new NearClause(clause2.getClause(), query.getSlop()));
                            }
                        } else {
                            nearClauses.add(new NearClause(clause1.getClause(), 0));
                            if ( clause2.isNearClause() ){
                                clause2.getNearClauses().get(0).setSlop(query.getSlop());
                                nearClauses.addAll(clause2.getNearClauses());
                            } else {
                                nearClauses.add(new NearClause(clause2.getClause(), query.getSlop()));
                            }
                        }
                        // The chain takes the near query's own field, not the fields of its parts.
                        Clause clause = new Clause(query.getField(), nearClauses);
                        clauseList.add(clause);
                    }
                }
                // One output group per pair of groups; groups of n and m clauses yield n*m chains
                // here.
                result.add(clauseList);
            }
        }
        return result;
    }

    private List<Clause> analyzeTermQuery(TermQuery query){
        return newClauseList(new Clause(query.getField(), query.getTerm().text()));
    }

    private List<Clause> analyzePhraseQuery(PhraseQuery query){
        return newClauseList(new Clause(query.getField(), query.getTerm().text()));
    }

    /**
     * Returns false for a null or empty map. Lowercasing, and replacing null values with an empty
     * string, are written back into the caller's map, so the caller sees its document changed.
     */
    public boolean match(Map<String, String> doc) {
        if ( doc == null || doc.isEmpty() ) return false;

        initMatchers();

        if ( toLowCase ) {
            for ( Map.Entry<String,String> entry : doc.entrySet() ) {
                if ( entry.getValue() == null ) {
                    doc.put(entry.getKey(), "");
                } else {
                    doc.put(entry.getKey(), entry.getValue().toLowerCase());
                }
            }
        }

        // Include groups are tested only when a near query is present; otherwise the include side
        // passes without reading the document. The first matching group ends the loop.
        boolean matchIncludes = false;
        if ( nearQueryInIncludes ){
            for ( Multimap<String, Matcher> multimap : includeMatchers ){
                if ( match(multimap, doc) ){
                    matchIncludes = true;
                    break;
                }
            }
        } else {
            matchIncludes = true;
        }

        // Exclude groups count only when the exclude side has a near query; with none, nothing is
        // excluded.
        boolean matchExcludes = false;
        if ( nearQueryInExcludes ){
            for ( Multimap<String, Matcher> multimap : excludeMatchers ){
                if ( match(multimap, doc) ){
                    matchExcludes = true;
                    break;
                }
            }
        }

        return matchIncludes && !matchExcludes;
    }

    public boolean isNearQueryInIncludes(){
         return nearQueryInIncludes;
    }

    public boolean isNearQueryInExcludes(){
         return nearQueryInExcludes;
    }

    /**
     * Clears and refills both matcher lists in group order, so each call works with fresh matcher
     * objects. HashMultimap keys by field; the matcher classes keep identity equality, so several
     * clauses on one field each stay as separate entries.
     */
    private void initMatchers(){
        includeMatchers.clear();
        excludeMatchers.clear();

        for ( List<Clause> clauses : includeClauses ) {
            Multimap<String, Matcher> fieldClauses = HashMultimap.create();
            for ( Clause clause : clauses ){
                fieldClauses.put(clause.getField(), clause.createMatcher());
            }
            includeMatchers.add(fieldClauses);
        }

        for ( List<Clause> clauses : excludeClauses ) {
            Multimap<String, Matcher> fieldClauses = HashMultimap.create();
            for ( Clause clause : clauses ){
                fieldClauses.put(clause.getField(), clause.createMatcher());
            }
            excludeMatchers.add(fieldClauses);
        }
    }

    /**
     * A group passes only if every field/matcher entry finds its text; a field that is missing or
     * blank in the document fails the group at once. An empty multimap has no entries and passes.
     */
    private boolean match(Multimap<String, Matcher> matchers, Map<String, String> docs) {
        for ( Map.Entry<String, Matcher> entry : matchers.entries() ){
            String doc = docs.get(entry.getKey());
            if ( StringUtils.isBlank(doc) ) return false;

            if ( !entry.getValue().find(doc) ) return false;
        }
        return true;
    }


    /**
     * Either a plain text clause (clause set, chain empty) or a near chain (nearClauses set,
     * clause left null); isNearClause tells them apart.
     */
    private static class Clause {
        private String field;
        private String clause;
        /**
         * The default is the immutable empty list, so addNearClause or addNearClauses on a plain
         * clause throw UnsupportedOperationException unless setNearClauses replaced the list
         * first.
         */
        private List<NearClause> nearClauses = Collections.emptyList();

        private Clause(String field, String clause) {
            this.field = field;
            this.clause = clause;
        }

        private Clause(String field, List<NearClause> nearClauses) {
            this.field = field;
            this.nearClauses = nearClauses;
        }

        public boolean isNearClause(){
            return !nearClauses.isEmpty();
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getClause() {
            return clause;
        }

        public void setClause(String clause) {
            this.clause = clause;
        }

        public List<NearClause> getNearClauses() {
            return nearClauses;
        }

        public void setNearClauses(List<NearClause> nearClauses) {
            this.nearClauses = nearClauses;
        }

        public void addNearClause(NearClause nearClause){
            this.nearClauses.add(nearClause);
        }

        public void addNearClauses(List<NearClause> nearClauses){
            this.nearClauses.addAll(nearClauses);
        }

        /**
         * A near chain becomes an ordered regex, e.g. [big/0, data/5] gives \Qbig\E.{0,5}\Qdata\E.
         * Element order matters and terms are quoted, so they match literally. Slop here counts
         * characters, not words.
         */
        public Matcher createMatcher(){
            // A plain clause uses a case-sensitive substring test; match lowercases the document,
            // and normalize lowercased the query.
            if ( nearClauses.isEmpty() ) {
                return new StringContainsMatcher(clause);
            } else {
                StringBuilder ps = new StringBuilder();
                ps.append(Pattern.quote(nearClauses.get(0).getClause()));
                for ( int i=1; i<nearClauses.size(); i++ ){
                    NearClause nearClause = nearClauses.get(i);
                    ps.append(".{0,").append(nearClause.getSlop().intValue()).append("}");
                    ps.append(Pattern.quote(nearClause.getClause()));
                }
                return new RegexMatcher(Pattern.compile(ps.toString()));
            }
        }


        public String toHumanReadableQuery() {
            String hq = humanReadableQuery();
            if ( StringUtils.isBlank(field) ) return hq;
            return field + ":" + hq;
        }

        /**
         * Text containing whitespace is quoted. In a chain, slop-0 elements are written bare and
         * others as NEAR/slop followed by the text, with /slop omitted when the slop is 8.
         * Example: [a/0, big data/3] on field f gives f:(a NEAR/3 "big data").
         */
        private String humanReadableQuery() {
            if ( nearClauses.isEmpty() ) {
                if ( pattern.matcher(clause).find() ) {
                    return "\"" + clause + "\"";
                } else {
                    return clause;
                }
            }
            StringBuffer nq = new StringBuffer();

            if ( StringUtils.isNotBlank(field) ){  nq.append("(");  }


            for ( NearClause nearClause : nearClauses ){
                if ( nearClause.getSlop() == 0 ) {
                    if ( pattern.matcher(nearClause.clause).find() ) {
                        nq.append("\"").append(nearClause.clause).append("\"");
                    } else {
                        nq.append(nearClause.clause);
                    }
                } else {
                    nq.append(" NEAR");
                    if ( nearClause.getSlop() != 8 ) {
                        nq.append("/").append(nearClause.getSlop().intValue());
                    }

                    nq.append(" ");
                    if ( pattern.matcher(nearClause.clause).find() ) {
                        nq.append("\"").append(nearClause.clause).append("\"");
                    } else {
                        nq.append(nearClause.clause);
                    }
                }
            }
            if ( StringUtils.isNotBlank(field) ){  nq.append(")");  }

            return nq.toString();
        }

        public String toLuceneQuery() {
            String luceneQuery = luceneQuery();
            if ( StringUtils.isBlank(field) ) return luceneQuery;
            return field + ":" + luceneQuery;
        }

        /**
         * Plain text is quoted when it holds whitespace; a chain yields its element texts joined
         * by single spaces with no quotes or slops, e.g. [big data/0, cloud/5] gives big data
         * cloud.
         */
        public String toKeywords(){
            if ( nearClauses.isEmpty() ) {
                if ( pattern.matcher(clause).find() ) {
                    return "\"" + clause + "\"";
                } else {
                    return clause;
                }
            }
            StringBuffer nq = new StringBuffer();

            for ( int i=0; i<nearClauses.size(); i++ ){
                NearClause nearClause = nearClauses.get(i);
                nq.append(nearClause.getClause());
                if ( i != nearClauses.size()-1 ) {
                    nq.append(" ");
                }
            }

            return nq.toString();
        }

        /**
         * Whitespace test that decides quoting; each Clause instance compiles its own copy.
         */
        private Pattern pattern = Pattern.compile("\\s+");

        /**
         * A chain becomes one sloppy phrase whose slop is the sum of all element slops, appended
         * as a float: [a/0, b/3, c/5] gives "a b c"~8.0.
         */
        private String luceneQuery(){
            if ( nearClauses.isEmpty() ) {
                if ( pattern.matcher(clause).find() ) {
                    return "\"" + clause + "\"";
                } else {
                    return clause;
                }
            }
            StringBuffer nq = new StringBuffer();
            nq.append("\"");
            float slop = 0;

            for ( int i=0; i<nearClauses.size(); i++ ){
                NearClause nearClause = nearClauses.get(i);
                slop += nearClause.getSlop();
                nq.append(nearClause.getClause());
                if ( i!=nearClauses.size()-1 ) {
                    nq.append(" ");
                }
            }
            nq.append("\"~").append(slop);

            return nq.toString();
        }
    }

    /**
     * One element of a near chain: its text and the largest gap, in characters, allowed before it.
     * createMatcher ignores the first element's slop, while luceneQuery adds it into the sum.
     */
    private static class NearClause {
        private Float slop;
        private String clause;

        private NearClause(String clause, float slop) {
            this.slop = slop;
            this.clause = clause;
        }

        public Float getSlop() {
            return slop;
        }

        public void setSlop(Float slop) {
            this.slop = slop;
        }

        public String getClause() {
            return clause;
        }

        public void setClause(String clause) {
            this.clause = clause;
        }

        @Override
        public String toString() {
            return "NearClause{" + "clause='" + clause + '\'' + '}';
        }
    }

    /**
     * Inside Phrase the name Matcher means this interface, not java.util.regex.Matcher, which is
     * not imported here.
     */
    private static interface Matcher {
        public boolean find(String docText);
    }

    /**
     * Plain contains test with no tokenizing, so data also finds database.
     */
    private static class StringContainsMatcher implements Matcher {
        private String phrase;

        private StringContainsMatcher(String phrase) {
            this.phrase = phrase;
        }

        public boolean find(String str) {
            return str.contains(phrase);
        }
    }

    /**
     * Uses find, so the pattern may match anywhere in the text rather than across the whole
     * string.
     */
    private static class RegexMatcher implements Matcher {
        private Pattern pattern;

        private RegexMatcher(Pattern pattern) {
            this.pattern = pattern;
        }

        public boolean find(String str) {
            return pattern.matcher(str).find();
        }
    }

    /**
     * Mutable single-element list holding the given clause.
     */
    private List<Clause> newClauseList(Clause clause){
        List<Clause> clauses = new ArrayList();
        clauses.add(clause);
        return clauses;
    }


    /**
     * Example: include queries a and b c with no excludes give Include:[a,b c],Exclude:[].
     */
    @Override
    public String toString() {
        Joiner joiner = Joiner.on(",");
        StringBuilder sb = new StringBuilder();
        sb.append("Include:[");
        sb.append(joiner.join(includeQueries));
        sb.append("],");

        sb.append("Exclude:[");
        sb.append(joiner.join(excludeQueries));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns the live internal collection, not a copy, so changes by the caller alter this
     * Phrase's output.
     */
    public Collection<String> getIncludeQueries() {
        return includeQueries;
    }

    public Collection<String> getExcludeQueries() {
        return excludeQueries;
    }

    public Collection<String> getIncludeKeywords() {
        return includeKeywords;
    }

    public Collection<String> getExcludeKeywords() {
        return excludeKeywords;
    }

    public Collection<String> getIncludeHumanReadableQueries(){
        return includeHumanReadableQueries;
    }
}
