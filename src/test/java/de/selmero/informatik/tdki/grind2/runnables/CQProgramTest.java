/*
 * Tests the conjunctive-query program in two ways: in-process through OntPlusQueryRunner with
 * standard output captured, and as a child process through MainRunnable with its -q, -f, -t and -v
 * options; its batch runners are run as well. Before each test the CQContext singleton is
 * refreshed, made quiet and given a timeout of 30000, and the example ontology's GCIs are loaded
 * as axioms. Rewritings are checked by evaluating the printed Datalog over University's ABox for
 * the bare head predicate Q.
 */
package de.selmero.informatik.tdki.grind2.runnables;

import static de.selmero.informatik.tdki.ProgramRun.example;
import static de.selmero.informatik.tdki.University.iri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.selmero.informatik.tdki.DatalogEvaluator;
import de.selmero.informatik.tdki.ProgramRun;
import de.selmero.informatik.tdki.University;
import de.selmero.informatik.tdki.grind.context.OriginalOntology;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.control.OntPlusQueryRunner;
import de.selmero.informatik.tdki.grind2.syntax.CQParser;
import de.selmero.informatik.tdki.grind2.utilities.CNBadnessPredictor;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * The conjunctive-query program and its runners: queries of every type rewritten over the README's
 * example ontology, and the rewritings evaluated over a small ABox.
 */
public class CQProgramTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Set<OWLAxiom> axioms;

    @Before
    public void loadExample() throws Exception {
        // The singleton is shared by every in-process test, and one test turns verbose on, so
        // verbose and timeout are set again after the refresh.
        CQContext.refresh();
        CQContext.getINSTANCE().setVerbose(false);
        CQContext.getINSTANCE().setTimeout(30000);
        // as MainRunnable joins them
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // The runner is given the GCIs as a set of axioms, not the ontology itself.
        axioms = new OriginalOntology(manager.loadOntologyFromOntologyDocument(
                new File(example("university.ofn"))), manager).getGCIsAsAxioms();
    }

    private String rewrite(String query) throws Exception {
        // The runner prints its rules to System.out, so the stream is swapped for a UTF-8 buffer
        // and restored in finally even when the rewriting throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            new OntPlusQueryRunner(axioms, "university").runAdhocquery(query);
        } finally {
            System.setOut(stdout);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Set<String> answers(String program) {
        // University's facts use full IRIs for predicates, but Q is the bare head name the
        // rewriting prints.
        return new DatalogEvaluator(program, University.abox()).answers("Q");
    }

    private static Set<String> set(String... answers) {
        return new TreeSet<>(Arrays.asList(answers));
    }

    private ProgramRun grind(String... args) throws Exception {
        return ProgramRun.run(tmp.getRoot().toPath(), MainRunnable.class, args);
    }

    @Test
    public void rewritesAQueryOfEachType() throws Exception {
        // Only bob is asserted a Student, so alice and eve must come from rules the rewriting
        // adds.
        assertEquals(set("alice", "bob", "eve"), answers(rewrite("Q(?0) <- Student(?0)")));
        assertEquals(set("alice", "eve"), answers(rewrite("Q(?0) <- attends(?0,?1), Course(?1)")));
        // eve's c2 is a Course and not a Seminar, so only the pair alice, c1 remains.
        assertEquals(set("alice,c1"), answers(rewrite("Q(?0,?1) <- Student(?0), attends(?0,?1), Seminar(?1)")));
        assertEquals(set("alice,c1", "eve,c2"),
                answers(rewrite("Q(?0,?1) <- attends(?0,?1), taughtBy(?1,?2), Staff(?2)")));
        // The query joins ?0 across teaches and taughtBy: dan teaches c2, c2 is taught by dan, and
        // c2 is a Course.
        assertEquals(set("dan"), answers(rewrite("Q(?0) <- teaches(?0,?1), taughtBy(?1,?0), Course(?1)")));
    }

    @Test
    public void mergedProgramsOfSeveralRunsKeepTheirNamesApart() throws Exception {
        // two trees, each rewritten in a run of its own and merged into one program
        assertEquals(set("alice,c1"), answers(rewrite(
                "Q(?0,?1) <- attends(?0,?1), taughtBy(?1,?2), Staff(?2), attends(?0,?3), Seminar(?3)")));
    }

    @Test
    public void reportsQueriesThatAreNotRewritable() throws Exception {
        // A query that is not rewritable prints a verdict ending in "(Omega CYCLIC)!" instead of
        // rules.
        assertTrue(rewrite("Q(?0) <- Campus(?0)").endsWith(" is not FO-rewritable (Omega CYCLIC)!\n"));
        // a rooted query whose tree is not rewritable goes through the full reduction
        assertTrue(rewrite("Q(?0) <- partOf(?0,?1), partOf(?1,?0), partOf(?1,?2), Campus(?2)")
                .endsWith(" is not FO-rewritable (Omega CYCLIC)!\n"));
    }

    @Test
    public void rewritesEveryQueryOfAFile() throws Exception {
        ProgramRun run = grind(example("university.ofn"), "-f", example("queries.txt"));
        assertEquals(0, run.exitCode);
        // Splitting on the per-query header leaves the text before query 1 plus one piece per
        // query. Eight pieces therefore mean seven queries, and results[6] and results[7] are
        // queries 6 and 7.
        String[] results = run.out.split("\nProcessing query \\d+: ");
        assertEquals(8, results.length);
        assertTrue(results[6].endsWith(" is not FO-rewritable (Omega CYCLIC)!\n"));
        // the second ConCQ of the file gets its query rules too
        assertEquals(set("gina"), answers(results[7]));
    }

    @Test
    public void printsInternalsAndKeepsToTheTimeout() throws Exception {
        ProgramRun verbose = grind(example("university.ofn"), "-v", "-q", "Q(?0) <- Student(?0)");
        assertTrue(verbose.out.contains("Detected as AQ."));
        assertTrue(verbose.out.contains("Concept Student is FO-rewritable (Gamma acyclic"));

        StringBuilder chain = new StringBuilder("Prefix(:=<http://example.org/chain#>)\nOntology(\n");
        for (int i = 0; i < 200; i++) {
            chain.append("SubClassOf(ObjectSomeValuesFrom(:r :C").append(i + 1).append(") :C").append(i).append(")\n");
        }
        Path ontology = tmp.newFile("chain.ofn").toPath();
        Files.write(ontology, chain.append(")\n").toString().getBytes(StandardCharsets.UTF_8));
        String query = "Q(?0) <- C0(?0)";
        // The 200-step chain cannot finish Gamma within a -t of 0.001, so the output ends with the
        // Gamma timeout line. With 60 the same query yields rules.
        assertTrue(grind(ontology.toString(), "-t", "0.001", "-q", query).out.endsWith("\nTIMEOUT Gamma!\n"));
        assertTrue(grind(ontology.toString(), "-t", "60", "-q", query).out.contains("Q(?0)  <-  "));
    }

    @Test
    public void forkRewritingsMergeWholeForksAndKeepTheAnswerVariable() throws Exception {
        // carl teaches an unnamed course: only the rewriting that merges ?0 and ?2 finds him
        assertEquals(set("carl", "dan", "gina"), answers(rewrite("Q(?0) <- teaches(?0,?1), teaches(?2,?1), Staff(?2)")));

        CQContext.getINSTANCE().setVerbose(true);
        String out = rewrite("Q(?0) <- attends(?0,?1), attends(?0,?2), taughtBy(?1,?3), taughtBy(?2,?3), "
                + "worksOn(?0,?4), worksOn(?0,?5), teaches(?4,?6), teaches(?5,?6)");
        // the query itself, each fork merged alone, and both merged
        assertEquals(4, out.split("fork rewriting p: ").length - 1);
    }

    @Test
    public void findsANameThatEndsAnotherName() throws Exception {
        Path ontology = ProgramRun.place(tmp.getRoot().toPath(), "suffix.ofn", "suffix.ofn");
        String suffix = "<http://example.org/suffix#";
        // c reaches d only through reattends and SupportStaff, names that end with the query's
        // attends and Staff. The expected set is just a, so c must not match.
        assertEquals(set("a"), new DatalogEvaluator(grind(ontology.toString(), "-q", "Q(?0) <- attends(?0,?1), Staff(?1)").out,
                suffix + "attends>(a,b)", suffix + "C>(b)", suffix + "reattends>(c,d)", suffix + "SupportStaff>(d)")
                .answers("Q"));
    }

    @Test
    public void refusesUnknownNamesMalformedQueriesAndWrongOptions() throws Exception {
        ProgramRun unknownClass = grind(example("university.ofn"), "-q", "Q(?0) <- Teacher(?0)");
        // Unknown concept or role names exit with 255, but a malformed query exits with 1.
        assertEquals(255, unknownClass.exitCode);
        assertTrue(unknownClass.err.contains("Could not find concept name ``Teacher''"));
        ProgramRun unknownRole = grind(example("university.ofn"), "-q", "Q(?0) <- likes(?0,?1)");
        assertEquals(255, unknownRole.exitCode);
        assertTrue(unknownRole.err.contains("Could not find role name ``likes''"));
        ProgramRun malformed = grind(example("university.ofn"), "-q", "Q(?0) : Student(?0)");
        assertEquals(1, malformed.exitCode);
        assertTrue(malformed.err.contains("Malformed query, line 1: No '<-' !"));
        ProgramRun both = grind(example("university.ofn"), "-q", "Q(?0) <- Student(?0)", "-f", "q.txt");
        assertEquals(255, both.exitCode);
        // The option parser's messages are matched word for word, including their extra spaces.
        assertTrue(both.err.contains("-f/--queryfile:  not  allowed  with  argument -q/--"));
        ProgramRun neither = grind(example("university.ofn"));
        assertEquals(255, neither.exitCode);
        assertTrue(neither.err.contains("one of the arguments -f/--queryfile -q/--query is required"));
    }

    @Test
    public void runsTheConceptNamesOfTheQueries() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // RunOccurringCNs reads five fixed file names, so the same resource is placed under each
        // of them.
        for (String name : new String[] {"envo", "fbbi", "mohse", "not-galen", "so"}) {
            ProgramRun.place(dir, "occurring.ofn", "ontologies/grind1-test-ontologies/" + name + ".owl");
        }
        ProgramRun run = ProgramRun.run(dir, RunOccurringCNs.class);
        assertEquals(0, run.exitCode);
        assertTrue(run.out.contains("Working on: owlENVO_00002272\n<http://example.org/occurring#owlENVO_00002272>(?0)"
                + "  <-  <http://example.org/occurring#owlENVO_00000358>(?0)\n"));
        assertTrue(run.out.contains("### Total time spent on SO: "));
    }

    @Test
    public void rewritesRandomQueries() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // RunRandomCQs reads grind-test-ontologies/envo.owl from its working directory.
        ProgramRun.place(dir, "random.ofn", "grind-test-ontologies/envo.owl");
        ProgramRun run = ProgramRun.run(dir, RunRandomCQs.class);
        assertEquals(run.err, 0, run.exitCode);
        // (?s) lets the dot match newlines, so the two headers may sit anywhere in the multi-line
        // output, in this order.
        assertTrue(run.out, run.out.matches("(?s).*##### \\(avar-envo2, [0-9.]+\\) .*##### \\(rcq-envo2, [0-9.]+\\) .*"));
    }

    @Test
    public void predictsGammaTuplesOfAParsedQuery() throws Exception {
        // the working directory of the tests is target/
        Files.createDirectories(new File("onto-statistics").toPath());
        // The predictor reads this file from a relative path, so it is written into the test JVM's
        // own working directory rather than the temp folder.
        Files.write(new File("onto-statistics/NBO-grind1.csv").toPath(),
                "Student,3\nCourse,4\nSeminar,5\n".getBytes(StandardCharsets.UTF_8));
        Signature sigma = Signature.getSignatureForAxioms(axioms);
        // The parser and the predictor share one signature built from the example axioms. readLine
        // appends, so the second query is at index 1.
        CQParser parser = new CQParser(sigma);
        parser.readLine("Q(?0) <- Student(?0), attends(?0,?1), Course(?1)");
        assertEquals(13, CNBadnessPredictor.predictNoGammatuples(parser.getListOfCQs().get(0), sigma));
        // Lecturer has no row
        parser.readLine("Q(?0) <- Lecturer(?0), teaches(?0,?1), Course(?1)");
        assertEquals(5, CNBadnessPredictor.predictNoGammatuples(parser.getListOfCQs().get(1), sigma));
    }
}
