/*
 * Runs the concept-name MainRunnable and the project's other runnables as separate processes in a
 * temporary folder, then checks exit codes, printed text and written files. Printed rewritings are
 * Datalog. They are evaluated with DatalogEvaluator over small ABoxes, and the answer sets for the
 * target predicate are compared, so the checks rest on results rather than on exact rule text.
 * Runners that read fixed relative paths under ontologies/ or grind-logs/ first get those files
 * copied into the working directory.
 */
package de.selmero.informatik.tdki.grind.runnables;

import static de.selmero.informatik.tdki.ProgramRun.example;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.selmero.informatik.tdki.DatalogEvaluator;
import de.selmero.informatik.tdki.ProgramRun;
import de.selmero.informatik.tdki.University;
import de.selmero.informatik.tdki.grind.statistics.DetailsEvaluator;
import de.selmero.informatik.tdki.grind.statistics.OntologyComparator;
import de.selmero.informatik.tdki.grind.utilities.syntax.InterestingnessChecker;
import de.selmero.informatik.tdki.grind.utilities.syntax.OntologyELSyntaxCheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The concept-name program and its ad hoc runners, each run as a user would.
 */
public class GrindProgramTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProgramRun grind(String... args) throws Exception {
        // Every call starts a new JVM in the same temp folder, so files a run writes, such as
        // grind-logs, are visible to later runs and to assertions in the same test.
        return ProgramRun.run(tmp.getRoot().toPath(), MainRunnable.class, args);
    }

    @Test
    public void rewritesAConceptNameAndReportsOneThatIsNotRewritable() throws Exception {
        ProgramRun staff = grind(example("university.ofn"), "Staff");
        assertEquals(0, staff.exitCode);
        // a domain, an equivalence, a role inclusion and a complex subsumption take part
        assertEquals(new TreeSet<>(Arrays.asList("carl", "dan", "erin", "gina")),
                new DatalogEvaluator(staff.out, University.abox()).answers(University.iri("Staff")));

        ProgramRun campus = grind(example("university.ofn"), "Campus");
        // When a single name is not FO-rewritable, the run exits with 1 and prints only the
        // Omega-cyclic verdict.
        assertEquals(1, campus.exitCode);
        assertEquals("Concept Campus is not FO-rewritable (Omega cyclic).\n", campus.out);
    }

    @Test
    public void omegaRulesNameTheWitnessesTheyWereBuiltFrom() throws Exception {
        // each witness has a successor of its own
        ProgramRun run = grind(ProgramRun.place(tmp.getRoot().toPath(), "two-witnesses.ofn", "two.ofn").toString(), "N");
        String two = "<http://example.org/two#";
        // a and f each have an r-successor and an s-successor that carry further facts, and each
        // is an answer. x has the same r and C facts as a, but its s-successor z has nothing
        // further, so x must not be returned.
        assertEquals(new TreeSet<>(Arrays.asList("a", "f")), new DatalogEvaluator(run.out,
                two + "r>(a,b)", two + "C>(b)", two + "s>(a,c)", two + "u>(c,d)",
                two + "r>(f,g)", two + "t>(g,h)", two + "s>(f,i)", two + "D>(i)",
                two + "r>(x,y)", two + "C>(y)", two + "s>(x,z)").answers(two + "N>"));

        // a witness tuple's last triple is pruned, but the rule names the one it was built from
        run = grind(ProgramRun.place(tmp.getRoot().toPath(), "pruned-witness.ofn", "pruned.ofn").toString(), "D");
        // stderr is passed as the assertion message, so a failing run shows what the child
        // printed.
        assertEquals(run.err, 0, run.exitCode);
        String pruned = "<http://x#";
        // a is expected through its s, r, B chain and d through A alone.
        assertEquals(new TreeSet<>(Arrays.asList("a", "d")), new DatalogEvaluator(run.out,
                pruned + "s>(a,b)", pruned + "r>(b,c)", pruned + "B>(c)", pruned + "A>(d)").answers(pruned + "D>"));
    }

    @Test
    public void printsAHeaderAndAResultPerName() throws Exception {
        // With several names, each result follows a header line made of the name and a blank line.
        // A name that is not rewritable does not turn the exit code to 1 here, unlike the
        // single-name run above.
        ProgramRun run = grind(example("university.ofn"), "Campus", "Person");
        assertEquals(0, run.exitCode);
        assertTrue(run.out.contains("\nCampus:\n\nConcept Campus is not FO-rewritable"));
        assertTrue(run.out.contains("\nPerson:\n\n<"));
        // Printed rules have the head with its IRI, then two spaces on each side of the arrow.
        assertTrue(run.out.contains("\n" + University.iri("Person") + "(?0)  <-  "));
    }

    @Test
    public void checksAllNamesAndLogsThem() throws Exception {
        // With -v a progress counter reaches 7 of 7 names. With -n the output gives verdicts only,
        // so no rule arrow appears.
        ProgramRun check = grind("--all", "-n", "-v", example("university.ofn"));
        assertEquals(0, check.exitCode);
        assertTrue(check.out.contains("(7 / 7) Working on class"));
        assertTrue(check.out.contains("Concept Staff is FO-rewritable."));
        assertTrue(check.out.contains("Concept Campus is not FO-rewritable (Omega cyclic)."));
        assertFalse(check.out.contains("<-"));

        assertEquals(0, grind("--all", "-l", example("university.ofn")).exitCode);
        // Logging writes two files into grind-logs in the working directory. Sorted by name, the
        // details file comes first and the overview second.
        File[] logs = new File(tmp.getRoot(), "grind-logs").listFiles();
        assertEquals(2, logs.length);
        Arrays.sort(logs);
        assertTrue(logs[0].getName().endsWith("-university.ofn-details.txt"));
        List<String> details = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        // One details line per concept name, seven in all.
        assertEquals(7, details.size());
        assertTrue(details.toString(), details.stream().anyMatch(l -> l.matches(
                "Campus,success,\\d+,\\d+,\\d+,\\d+,[0-9.]+,cyclicYes,\\d+,\\d+,FOno,\\d+")));
        assertTrue(details.stream().anyMatch(l -> l.startsWith("Staff,success,") && l.contains(",FOyes,")));
        String overview = new String(Files.readAllBytes(logs[1].toPath()), StandardCharsets.UTF_8);
        // The counts fit the single-name runs: of 7 concept names, only Campus fails, so 6 are
        // rewritable and exactly one is FOno.
        assertTrue(overview, overview.contains("  # of CNs:            7\n  # of RNs:            5\n"
                + "  # of FOrewr CNs:     6\n"));
        assertTrue(overview.contains("    # of FOno:           1\n"));
    }

    @Test
    public void refusesWrongOptionCombinations() throws Exception {
        ProgramRun loggingAlone = grind("-l", example("university.ofn"), "Staff");
        // Option errors exit with 255. An unknown concept name only needs its error on stderr and
        // nothing on stdout; its exit code is not checked.
        assertEquals(255, loggingAlone.exitCode);
        assertTrue(loggingAlone.err.contains("Use --logging only together with --all"));
        ProgramRun allWithNames = grind("-a", example("university.ofn"), "Staff");
        assertEquals(255, allWithNames.exitCode);
        assertTrue(allWithNames.err.contains("Option --all cannot take concept name parameters"));
        ProgramRun noNames = grind(example("university.ofn"));
        assertEquals(255, noNames.exitCode);
        assertTrue(noNames.err.contains("Missing concept names"));
        ProgramRun unknown = grind(example("university.ofn"), "Nobody");
        assertTrue(unknown.err.contains("Concept name Nobody not found"));
        assertEquals("", unknown.out);
    }

    @Test
    public void adHocRunnersRewriteTheirOntologies() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // RunSingleConceptname takes no arguments and reads this fixed relative path, so the
        // resource must be placed exactly there.
        ProgramRun.place(dir, "collapse.ofn", "ontologies/petersCollapseExample02.owl");
        ProgramRun single = ProgramRun.run(dir, RunSingleConceptname.class);
        assertEquals(0, single.exitCode);
        // Gamma is cyclic and Omega cancels: N <- B | r(x,y)
        assertTrue(single.out.contains("Concept N is FO-rewritable (Omega cancelling)."));
        String collapse = "<http://example.org/collapse#";
        // a is B and b has an r-successor, so both are answers; c, the successor itself, is not.
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), new DatalogEvaluator(single.out,
                collapse + "B>(a)", collapse + "r>(b,c)").answers(collapse + "N>"));

        // RunManyOntologies reads files from ontologies/cyclic-ontologies. It prints each path
        // starting with ./ and its axiom count, 10 for the example, and writes two log files.
        Files.copy(Paths.get(example("university.ofn")), Files.createDirectories(
                dir.resolve("ontologies/cyclic-ontologies")).resolve("not-galen.owl"));
        ProgramRun many = ProgramRun.run(dir, RunManyOntologies.class);
        assertEquals(0, many.exitCode);
        assertTrue(many.out.contains("./ontologies/cyclic-ontologies/not-galen.owl:\n  # of axioms:         10\n"));
        assertEquals(2, new File(dir.toFile(), "grind-logs").list().length);
    }

    @Test
    public void statisticsAndSyntaxRunnersReadTheirFiles() throws Exception {
        Path dir = tmp.getRoot().toPath();
        Path cyclic = Files.createDirectories(dir.resolve("ontologies/cyclic-ontologies"));
        // The comparator reads these two file names. Both copies hold the same axioms, so it
        // reports equal sets.
        Files.copy(Paths.get(example("university.ofn")), cyclic.resolve("ENVO-resaved-protege-402.owl"));
        Files.copy(Paths.get(example("university.ofn")), cyclic.resolve("SO-from-obo-402.owl"));
        ProgramRun comparator = ProgramRun.run(dir, OntologyComparator.class);
        assertTrue(comparator.out.contains("Size of SO-from-obo.402.owl: 8\nSets equal."));

        ProgramRun interesting = ProgramRun.run(dir, InterestingnessChecker.class);
        assertTrue(interesting.out.contains("Number of SubClassOf axioms:          6"));
        assertTrue(interesting.out.contains("Syntactical analysis: Cyclic."));

        Files.copy(Paths.get(example("university.ofn")), Files.createDirectories(
                dir.resolve("ontologies/elk")).resolve("university.owl"));
        // The not-el resource fails the EL check. It is reported on stderr and ends up in
        // elk-problematic, a directory that is created here before the run.
        ProgramRun.place(dir, "not-el.ofn", "ontologies/elk/not-el.owl");
        Files.createDirectories(dir.resolve("ontologies/elk-problematic"));
        ProgramRun syntax = ProgramRun.run(dir, OntologyELSyntaxCheck.class);
        assertTrue(syntax.out.contains("university.owl is OK!"));
        assertTrue(syntax.err.contains("not-el.owl is BAD!"));
        assertTrue(Files.exists(dir.resolve("ontologies/elk-problematic/not-el.owl")));

        // DetailsEvaluator reads details logs that --all -l wrote
        assertEquals(0, grind("--all", "-l", example("university.ofn")).exitCode);
        // The details log is picked out by its file-name suffix among the two files in grind-logs.
        Path written = Files.list(dir.resolve("grind-logs")).filter(p -> p.toString().endsWith("details.txt"))
                .findFirst().get();
        Path evaluated = Files.createDirectories(dir.resolve("grind-logs/20150209-091720-seven-ontologies-GOGO-bugfix"));
        // DetailsEvaluator reads per-ontology details files from a fixed folder under grind-logs.
        // The same log is copied under all seven names so every input it expects exists.
        for (String name : new String[] {"ENVO-resaved-protege-402", "FBbi-resaved-protege-402", "MOHSE",
                "NBO", "not-galen", "SO-from-obo-402", "XP"}) {
            Files.copy(written, evaluated.resolve(name + "-details.txt"));
        }
        assertEquals(0, ProgramRun.run(dir, DetailsEvaluator.class).exitCode);
        List<String> gammaSizes = Files.readAllLines(evaluated.resolve("XP_gamma_size.dat"), StandardCharsets.UTF_8);
        // The XP gamma-size table has 14 lines, and its first line starts with 1 and a tab.
        assertEquals(14, gammaSizes.size());
        assertTrue(gammaSizes.get(0).startsWith("1\t"));
        assertTrue(Files.exists(evaluated.resolve("NBO_lhs_size.dat")));
    }
}
