package de.selmero.informatik.tdki.grind.utilities;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;

/**
 * Contains some utilities for string manipulation.
 */
public class StringTools {

    /**
     * Removes duplicate lines and returns them in natural order without a trailing newline.
     * Example: "b\na\nb" gives "a\nb".
     */
    public static String uniq(final String lines) {
        Set<String> resultingSet = new TreeSet<>();
        String[] splitLines = lines.split("\n");

        resultingSet.addAll(Arrays.asList(splitLines));

        String result = "";

        for (String line : resultingSet) {
            result += line + "\n";
        }
        result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Unlike uniq, this keeps duplicates and ends with "\n". Example: "b\na" gives "a\nb\n".
     */
    public static String sort(final String lines) {
        String[] splitLines = lines.split("\n");
        Arrays.sort(splitLines);
        String result = "";
        for (String line : splitLines) {
            result += line + "\n";
        }
        return result;
    }

    /**
     * Example: "ObjectSomeValuesFrom(<r> <A>)" becomes "ex(r A)".
     */
    public static String shorten(final Object input) {
        return input.toString()
                .replace("<", "")
                .replace(">", "")
                .replace("ObjectIntersectionOf", "and")
                .replace("ObjectSomeValuesFrom", "ex");

    }

    @Deprecated
    public static String getFragment(final IRI iri) {
        String result;
        // Takes the text after the first '#', up to any second '#'. Otherwise it takes the last
        // '/' segment. Example: "o#A" gives "A", "o#" gives "", and "a/b/C" gives "C".
        if (iri.toString().contains("#")) {
            result = iri.toString().split("#", -1)[1];
        } else {
            String[] tokens = iri.toString().split("/");
            result = tokens[tokens.length - 1];
        }
        return result;
    }

}
