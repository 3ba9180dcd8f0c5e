/*
 * Builds the ABox facts used with the example ontology. Each fact's predicate becomes a full IRI
 * in angle brackets, while the arguments stay bare individual names.
 */
package de.selmero.informatik.tdki;

/**
 * Test helper: a small ABox for the README's example ontology examples/university.ofn.
 */
public class University {

    public static String iri(String name) {
        return "<http://example.org/university#" + name + ">";
    }

    public static String[] abox() {
        String[] facts = {
            "Student(bob)",
            "attends(alice,c1)", "Seminar(c1)",
            "attends(eve,c2)", "Course(c2)", "taughtBy(c2,dan)", "teaches(dan,c2)", "attends(eve,dan)",
            "Lecturer(carl)",
            "worksOn(erin,s1)", "Seminar(s1)",
            "teaches(gina,s2)", "Seminar(s2)",
            "partOf(p1,p2)", "Campus(p2)",
        };
        for (int i = 0; i < facts.length; i++) {
            facts[i] = iri(facts[i].substring(0, facts[i].indexOf('('))) + facts[i].substring(facts[i].indexOf('('));
        }
        return facts;
    }
}
