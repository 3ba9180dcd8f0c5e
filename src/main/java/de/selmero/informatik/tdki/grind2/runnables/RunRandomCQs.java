/*
 * Benchmarks query rewriting on randomly generated conjunctive queries over a single ontology.
 * After loading the ontology into the CQContext singleton and reading its GCIs as axioms, main
 * runs a batch of random avar queries and then a batch of random rooted queries, each with two
 * variables. Both runners reset the shared static counters, let rewriteAndCount tally successes
 * and their time, and then print the success percentage and the mean time per success in seconds.
 */
package de.selmero.informatik.tdki.grind2.runnables;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.control.OntPlusQueryRunner;
import de.selmero.informatik.tdki.grind2.control.rewriters.QueryRewriter;
import de.selmero.informatik.tdki.grind2.cq.AvarCQ;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.RootedCQ;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class RunRandomCQs {

    /**
     * The number of random queries per batch, and the denominator of the printed success
     * percentage.
     */
    private final static int NUMBER_OF_RUNS = 10;

    /**
     * Shared by both runners and written by rewriteAndCount, so each runner resets them before its
     * loop. The avar figures are printed before the rooted run clears the counters.
     */
    public static int successfulRuns;
    /**
     * Holds milliseconds; the += in rewriteAndCount narrows each long difference to int
     * implicitly.
     */
    public static int totalTime;

    public static void main(String[] args) throws
            OWLOntologyCreationException, CQException, Exception {
        long t0 = System.currentTimeMillis();
        final String filename = "envo";

        CQContext.load("./grind-test-ontologies/" + filename + ".owl");
        // the default timeout of the command-line program, 30 s per call
        CQContext.getINSTANCE().setTimeout(30 * 1000);
        final Set<OWLAxiom> axioms = CQContext.getINSTANCE()
                .getOriginalOnt()
                .getGCIsAsAxioms();

        // The avar batch runs first. Both batches use two variables and the signature of the
        // ontology loaded above.
        runRandomAvar(axioms, filename, 2);
        runRandomRCQ(axioms, filename, 2);
    }

    public static void runRandomAvar(Set<OWLAxiom> axioms, String ontname, int noVars) throws
            OWLOntologyCreationException, CQException, Exception {
        final Signature sigma = CQContext.getINSTANCE().getOriginalSignature();
        successfulRuns = 0;
        totalTime = 0;
        for (int i = 0; i < NUMBER_OF_RUNS; i++) {
            rewriteAndCount(AvarCQ.getRandomAvarCQ(noVars, sigma), axioms);
        }
        // With no successes nothing is printed, which also avoids a division by zero in the mean.
        // For example, 7 successes with totalTime 14000 prints 70.00 and then (avar-envo2,
        // 2.00000).
        if (successfulRuns > 0) {
            System.out.format("##### Percent successful: %.2f \n",
                    (successfulRuns / (double)
                            NUMBER_OF_RUNS) * 100);
            System.out.format("##### (avar-" + ontname + noVars + ", %.5f) \n",
                    ((double) totalTime / successfulRuns) / 1000D);
        }
    }

    public static void runRandomRCQ(Set<OWLAxiom> axioms, String ontname, int noVars) throws
            OWLOntologyCreationException, CQException, Exception {
        final Signature sigma = CQContext.getINSTANCE().getOriginalSignature();
        successfulRuns = 0;
        totalTime = 0;
        for (int i = 0; i < NUMBER_OF_RUNS; i++) {
            rewriteAndCount(RootedCQ.getRandomRootedCQ(noVars, sigma), axioms);
        }

        if (successfulRuns > 0) {
            System.out.format("##### Percent successful: %.2f \n",
                    (successfulRuns / (double)
                            NUMBER_OF_RUNS) * 100);
            System.out.format("##### (rcq-" + ontname + noVars + ", %.5f) \n",
                    ((double) totalTime / successfulRuns) / 1000D);
        }
    }

    /**
     * Rewrites q over the axioms with the rewriter OntPlusQueryRunner picks for its type; a result
     * 0 counts as a success and adds its time. A general CQ has no rewriter and counts as a
     * failure.
     */
    private static void rewriteAndCount(CQ q, Set<OWLAxiom> axioms) throws Exception {
        // Timing starts before the rewriter lookup, so the recorded time also includes building
        // the rewriter.
        long t = System.currentTimeMillis();
        QueryRewriter rewr = OntPlusQueryRunner.getRewriter(q.getType(), axioms);
        if (rewr != null && rewr.rewrite(q) == 0) {
            successfulRuns++;
            totalTime += System.currentTimeMillis() - t;
        }
    }
}
