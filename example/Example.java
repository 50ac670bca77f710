/*
 * Command-line driver that builds a Phrase from an include rule and an exclude rule, prints the
 * queries and keywords derived from them, and reports whether a document built from field=text
 * arguments matches. A rule that fails to parse is reported by which side failed, and the run
 * stops before any document is built.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import com.evvavo.analyzer.ExcludeParseException;
import com.evvavo.analyzer.IncludeParseException;
import com.evvavo.analyzer.Phrase;

/**
 * Usage: Example INCLUDE EXCLUDE [field=text ...]
 * Translates the rule and tells whether the document made of the given fields matches it.
 */
public class Example {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Example INCLUDE EXCLUDE [field=text ...]");
            // Exit status 2 marks a usage error, while a parse failure below only prints a message
            // and returns.
            System.exit(2);
        }
        Phrase phrase;
        try {
            phrase = new Phrase(args[0], args[1]);
        } catch (IncludeParseException e) {
            System.out.println("Bad include rule: " + e.getMessage());
            return;
        } catch (ExcludeParseException e) {
            System.out.println("Bad exclude rule: " + e.getMessage());
            return;
        }
        Map<String, String> doc = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Splits at the first '=', so a value may itself contain '='. A repeated field name
            // overwrites the earlier value but keeps its original place in the LinkedHashMap
            // order.
            doc.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        System.out.println("Include queries:  " + phrase.getIncludeQueries());
        System.out.println("Exclude queries:  " + phrase.getExcludeQueries());
        System.out.println("Include keywords: " + phrase.getIncludeKeywords());
        System.out.println("Exclude keywords: " + phrase.getExcludeKeywords());
        System.out.println("Readable queries: " + phrase.getIncludeHumanReadableQueries());
        System.out.println("Document matches: " + phrase.match(doc));
    }
}
