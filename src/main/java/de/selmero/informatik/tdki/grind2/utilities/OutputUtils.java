package de.selmero.informatik.tdki.grind2.utilities;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class OutputUtils {
    /**
     * Sorts lines lexicographically and drops the final newline: "b\na" gives "a\nb". Trailing
     * empty lines vanish in the split, and an empty or newline-only input gives "".
     */
    public static String sortMultilineString(String s) {
        String result = "";
        List<String> output = Lists.newArrayList(s.split("\\n"));
        Collections.sort(output);
        for(String line : output) {
            result += line + '\n';
        }
        if (!result.isEmpty())
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
