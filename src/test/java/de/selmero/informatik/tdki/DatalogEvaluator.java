/*
 * Parses rules and facts as strings with one regex, then computes the fixpoint naively. Each pass
 * matches every rule body against all facts again and stops after a pass that adds no new fact. A
 * fact is a list holding the predicate and then its arguments. Rule bodies are matched left to
 * right by backtracking over variable bindings, and answers reads the result back for one
 * predicate.
 */
package de.selmero.informatik.tdki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: evaluates a printed datalog program ("H(?0)  <-  A(?0), r(?0, ?1)" per line)
 * bottom-up over a set of facts such as "A(a)" and "r(a,b)", with predicates written as the
 * program prints them.
 */
public class DatalogEvaluator {

    /**
     * Group 1 is the shortest non-space run before "(" and group 2 is the argument text up to the
     * first ")"; for example, "r(?0, ?1)" yields r and "?0, ?1".
     */
    private static final Pattern ATOM = Pattern.compile("(\\S+?)\\(([^)]*)\\)");

    private final List<List<String[]>> rules = new ArrayList<>();
    private final Set<List<String>> facts = new HashSet<>();

    public DatalogEvaluator(String program, String... abox) {
        for (String line : program.split("\n")) {
            if (line.contains("<-")) {
                // Removing the arrow leaves the head as the first matched atom and the body atoms
                // after it, so index 0 of a rule is always its head.
                List<String[]> rule = atoms(line.replace("  <-  ", " "));
                rules.add(rule);
            }
        }
        for (String fact : abox) {
            // Only the first atom found in each fact string is used.
            String[] atom = atoms(fact).get(0);
            List<String> tuple = new ArrayList<>();
            for (String s : atom) {
                tuple.add(s);
            }
            facts.add(tuple);
        }
        saturate();
    }

    private static List<String[]> atoms(String s) {
        List<String[]> result = new ArrayList<>();
        Matcher m = ATOM.matcher(s);
        while (m.find()) {
            String[] args = m.group(2).split(",");
            String[] atom = new String[args.length + 1];
            atom[0] = m.group(1);
            for (int i = 0; i < args.length; i++) {
                atom[i + 1] = args[i].trim();
            }
            result.add(atom);
        }
        return result;
    }

    private void saturate() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (List<String[]> rule : rules) {
                // Matching starts at index 1 to skip the head.
                for (Map<String, String> binding : match(rule, 1, new HashMap<String, String>())) {
                    String[] head = rule.get(0);
                    List<String> fact = new ArrayList<>();
                    fact.add(head[0]);
                    for (int i = 1; i < head.length; i++) {
                        // A head variable that does not occur in the body maps to null here; match
                        // later treats such null arguments as wildcards.
                        fact.add(binding.get(head[i]));
                    }
                    // Facts live in a set of lists, so deriving a fact that already exists leaves
                    // changed false and lets the loop end.
                    changed |= facts.add(fact);
                }
            }
        }
    }

    private List<Map<String, String>> match(List<String[]> rule, int i, Map<String, String> binding) {
        List<Map<String, String>> result = new ArrayList<>();
        if (i == rule.size()) {
            result.add(binding);
            return result;
        }
        String[] atom = rule.get(i);
        for (List<String> fact : facts) {
            // Predicate and arity must both agree; atom.length and fact.size() each count the
            // predicate as well.
            if (!fact.get(0).equals(atom[0]) || fact.size() != atom.length) {
                continue;
            }
            Map<String, String> extended = new HashMap<>(binding);
            boolean fits = true;
            for (int k = 1; k < atom.length && fits; k++) {
                if (fact.get(k) == null) {
                    continue; // derived by a rule with an empty body: holds for every individual
                }
                // Binds a rule variable or checks an existing binding: if ?0 is already bound to
                // a, a fact argument b rejects this fact.
                String old = extended.put(atom[k], fact.get(k));
                fits = old == null || old.equals(fact.get(k));
            }
            if (fits) {
                // Each fitting fact continues with its own copy of the bindings, so alternative
                // matches do not share state.
                result.addAll(match(rule, i + 1, extended));
            }
        }
        return result;
    }

    /** The derived tuples of a predicate, e.g. "a" or "a,b", sorted. */
    public Set<String> answers(String predicate) {
        Set<String> result = new TreeSet<>();
        for (List<String> fact : facts) {
            if (fact.get(0).equals(predicate)) {
                // Arguments are joined without spaces; for example, the fact [r, a, b] gives
                // "a,b".
                result.add(String.join(",", fact.subList(1, fact.size())));
            }
        }
        return result;
    }
}
