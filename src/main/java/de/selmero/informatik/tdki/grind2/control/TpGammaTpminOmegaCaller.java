package de.selmero.informatik.tdki.grind2.control;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.datalog.GammaToDatalogRewriter;
import de.selmero.informatik.tdki.grind.datalog.OmegaToDatalogRewriter;
import de.selmero.informatik.tdki.grind.gammaconstruction.Gamma;
import de.selmero.informatik.tdki.grind.gammaconstruction.GammaSaturator;
import de.selmero.informatik.tdki.grind.gammaconstruction.GammaTuple;
import de.selmero.informatik.tdki.grind.omegaconstruction.Omega;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaLoopChecker;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaSaturator;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaTuple;
import de.selmero.informatik.tdki.grind.statistics.DetailsLogEntry;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.context.RootedReasoner;
import de.selmero.informatik.tdki.grind2.cq.Splitting;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * This class does the following: given an ontology Tp and all its splittings 
 * for a single fork-rewriting P of a query, the class uses the new implementation
 * of Gamma and Omega to compute a datalog program. 
 *
 */
public class TpGammaTpminOmegaCaller {

	/**
	 * All times are in milliseconds: S = 1000, MIN = 60000, H = 3600000.
	 */
	private static final int S = 1000;
	private static final int MIN = 60 * S;
	private static final int H = 60 * MIN;

	private static final boolean DEBUG = false;

	// Ontology manager and context objects for Gamma and Omega
	private final OWLOntologyManager manager;
	private File file;
	// the original ontology Tp and the one used in Gamma and Omega formation (Tpmin now)
	private final OWLOntology ontTp;
	private Context contextTp;
	private Context contextTpmin;

	// Timeout timestamps
	private long tStartOfThisConcept;

	/**
	 * Set at construction, so the normalisation timings printed for Tp and Tpmin count from there.
	 */
	private final long t0 = System.currentTimeMillis();

	// Statistics
	private PrintWriter output;

	// Statistics of cyclicity on the ontology level,
	// i.e. count how many concept names in the ontology contain a gamma cycle
	/** Number of Gamma cycles in total. */
	private int numberOfGammaCycles;

	/** Number of Gamma cycles, that turned out not FO-rewritable. */
	private int numberOfGammaCycleFOno;

	/** Number of Gamma cycles, that turned out FO-rewritable. */
	private int numberOfGammaCycleFOyes;

	private int numberOfGammaTimeouts;
	private int numberOfOmegaTimeouts;

	private final boolean verbose;

	// these are the splittings
	private final Set<Splitting> allSplittingsForAllFRs;

	private DatalogProgram resultingProgram;

	/**
	 * 
	 * @param ontTp
	 * @param allSplittingsForAllFRs
	 * @throws Exception
	 */
	public TpGammaTpminOmegaCaller(OWLOntology ontTp, Set<Splitting> allSplittingsForAllFRs)
			throws Exception {
		super();

		this.manager = OWLManager.createOWLOntologyManager();
		this.ontTp = ontTp;
		this.verbose = CQContext.getINSTANCE().isVerbose();
		this.allSplittingsForAllFRs = allSplittingsForAllFRs;
		// Tp is opened here so contextTp exists before any Gamma run.
		openOntologyTp(ontTp);
	}

	/**
	 * @return the resultingProgram
	 */
	public DatalogProgram getResultingProgram() {
		return resultingProgram;
	}

	/**
	 * Runs Gamma and Omega on the ontology for a single concept name.
	 * 
	 * @throws Exception
	 */
	public int runSingleConceptname(OWLClass startconcept) throws Exception {
		// The timeout budget is measured from this point; each saturation below receives only what
		// remains.
		tStartOfThisConcept = System.currentTimeMillis();
		DetailsLogEntry detailsLogEntry = new DetailsLogEntry();
		int retval = runGammaAndOmega(startconcept, 1, detailsLogEntry);
		if (verbose) {
			System.out.println("\nTotal time: "
					+ (System.currentTimeMillis() - tStartOfThisConcept)
					+ " ms.\n");
		}
		detailsLogEntry.setTimeSpent(System.currentTimeMillis()
				- tStartOfThisConcept);
		return retval;
	}

	private void openOntologyTp(OWLOntology ontTp) {
		contextTp = new Context();
		contextTp.setOntAndManager(ontTp, manager);
		// Context receives the ontology before it is removed from the manager.
		manager.removeOntology(ontTp);
		if (verbose) {
			System.out.println("  Normalising the ontology Tp: "
					+ (System.currentTimeMillis() - t0) + " ms.");
			System.out.println("\n  Size of sub(Tp):             "
					+ contextTp.getOriginalOnt().getSubconcepts().size());
		}
	}

	private void openOntologyTpmin(OWLOntology ontTpmin) {
		contextTpmin = new Context();
		contextTpmin.setOntAndManager(ontTpmin,
				manager);
		manager.removeOntology(ontTpmin);
		if (verbose) {
			System.out.println("  Normalising the ontology Tpmin: "
					+ (System.currentTimeMillis() - t0) + " ms.");
			System.out.println("\n  Size of sub(Tpmin):             "
					+ contextTpmin.getOriginalOnt().getSubconcepts().size());
		}
	}

	/**
	 * For a concept name, shows whether it is FOR.
	 * 
	 * @param startConcept
	 *            Start concept for FOR inspection
	 * @param currentClass
	 *            A counter, for the current index of the concept name
	 *            (just to be screen output).
	 * @param detailsLogEntry
	 *            For statistics.
	 * @throws Exception
	 */
	private int runGammaAndOmega(OWLClass startConcept, int currentClass,
			DetailsLogEntry detailsLogEntry) throws Exception {
		boolean ontTpminAlreadyCreated = false;
		detailsLogEntry.setConceptName(startConcept);
		if (verbose) {
			// Display progress.
			System.out.print("(" + currentClass + " / " + 1 + ") ");
			System.out.println("Working on class "
					+ startConcept.getIRI().getFragment());
		}
		GammaSaturator gammaSat = new GammaSaturator(startConcept,
				detailsLogEntry, contextTp);
		long usedUntilNow = System.currentTimeMillis() - tStartOfThisConcept;
		// Remaining budget: with a timeout of 10000 and 3000 already used, Gamma gets 7000.
		gammaSat.saturate(
				CQContext.getINSTANCE().getTimeout() - usedUntilNow);
		// Each pass either returns 0, 1, -1 or -2, or resumes Gamma and loops again.
		mainloop: while (true) {
			if (detailsLogEntry.isGammaTimeout()) {
				++numberOfGammaTimeouts;
				return -1;
			}
			Gamma gamma = gammaSat.getGamma();
			gamma.createGammaGraph();
			if (!gamma.isCyclic()) {
				// We finished with a successful saturation of Gamma
				Set<GammaTuple> gammaWithoutSpurious = new HashSet<GammaTuple>();
				// A tuple is left out if its concept or any of its concepts prints with "A_exRC".
				// The filtered set only feeds the printed size; the datalog program is built from
				// the full gamma.
				l1: for (GammaTuple tuple : gamma.getGammaTuples()) {
					if (tuple.getConcept().toString().contains("A_exRC")) {
						continue;
					}
					for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
						if (concept.toString().contains("A_exRC")) {
							continue l1;
						}
					}
					gammaWithoutSpurious.add(tuple);
				}

				if (verbose) {
					System.out.println("Concept "
							+ startConcept.getIRI().getFragment()
							+ " is FO-rewritable (Gamma acyclic, size "
							+ gammaWithoutSpurious.size() + ").\n");
				}
				GammaToDatalogRewriter dr = new GammaToDatalogRewriter(gamma,
						startConcept, contextTp);
				resultingProgram = dr.gammaToDatalogProgram();
				return 0;
			}

		
			// We have a cyclic Gamma.
			// Consider first time deadlock
			if (!detailsLogEntry.isCyclicGamma()) {
				detailsLogEntry.setCyclicGamma(true);
				++numberOfGammaCycles;
			}
			detailsLogEntry.setNoOfGammaTuplesOnCycle(gamma
					.numberOfTuplesOnCycle());
			if (verbose) {
				System.out.println("Gamma graph:");
				System.out.println("  Number of vertices:     "
						+ gamma.getGammaGraph().vertexSet().size());
				System.out.println("  Number of edges:        "
						+ gamma.getGammaGraph().edgeSet().size());
				System.out.println("  # of vert. lying on cycle: "
						+ gamma.numberOfTuplesOnCycle());
				System.out.println("  distr. of their ex. restr.:");
				System.out
						.println("    " + countExistentials(gamma.getTuplesOnCycle()));
				System.out.println();
			}

			// setup Tpmin now instead of Tp
			
			OWLOntology ontTpmin = RootedReasoner.getOntologyTpminFromTpAndSplittings(ontTp, allSplittingsForAllFRs);
			openOntologyTpmin(ontTpmin);
		
			OmegaSaturator omegaSat = new OmegaSaturator(gamma,
					detailsLogEntry, startConcept, contextTpmin);

			usedUntilNow = System.currentTimeMillis() - tStartOfThisConcept;
			try {
				// On running out of memory, Omega's internals are dumped and the JVM exits with
				// -1.
				omegaSat.saturate(
						CQContext.getINSTANCE().getTimeout() - usedUntilNow);
			} catch (OutOfMemoryError e) {
				System.err.println(e);

				omegaSat.dumpInternals();
				System.exit(-1);
			}
			Omega omega = omegaSat.getOmega();

			if (detailsLogEntry.isOmegaTimeout()) {
				++numberOfOmegaTimeouts;
				return -2;
			}

			detailsLogEntry.setNoOfOmegaTuples(omega.getOmegaTuples().size());

			DirectedGraph<OmegaTuple, DefaultEdge> omegaGraph = omegaSat
					.getOmegaGraph();

			OmegaLoopChecker omegaLoopChecker = new OmegaLoopChecker(
					startConcept, omegaGraph, omegaSat);

			boolean omegaLoopFree = omegaLoopChecker
					.retainReachableComponentOrFail();

			if (!omegaLoopFree) {
				// We found a true cycle in Omega.
				if (CQContext.getINSTANCE().isVerbose()) {
					System.out.println("Concept "
							+ startConcept.getIRI().getFragment()
							+ " is not FO-rewritable (Omega cyclic).");
				}
				++numberOfGammaCycleFOno;
				return 1;
			}

			// omegaLoopFree is always true here. The loop goes on only when Gamma stopped early
			// because of a cycle.
			if (omegaLoopFree && !gammaSat.isPrematureReturnBecauseOfCycle()) {
				// We finished with a successful saturation of Omega
				if (verbose) {
					System.out.println("Concept "
							+ startConcept.getIRI().getFragment()
							+ " is FO-rewritable (Omega cancelling).\n");
				}
				OmegaToDatalogRewriter dr = new OmegaToDatalogRewriter(
						omegaSat, startConcept, contextTpmin);
				resultingProgram = dr.omegaToDatalogProgram();
				++numberOfGammaCycleFOyes;
				return 0;
			}
			// We resume the Gamma saturation and try again
			usedUntilNow = System.currentTimeMillis() - tStartOfThisConcept;
			// Resuming keeps the Gamma built so far instead of starting over, with the remaining
			// time as budget.
			gammaSat.resumeSaturation(
					CQContext.getINSTANCE().getTimeout() - usedUntilNow);
			continue mainloop;
		}
	}

	/**
	 * Histogram keyed by the number of existential restrictions in a tuple's concept set, counting
	 * tuples per key. For example, tuples with 2, 2 and 0 existentials give {0=1, 2=2}.
	 */
	public static Map<Integer, Integer> countExistentials(
			Set<GammaTuple> setOfTuplesOnCycle) {
		Map<Integer, Integer> stat = new HashMap<Integer, Integer>();
		for (GammaTuple tuple : setOfTuplesOnCycle) {
			int numberOfExistentials = 0;
			for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
				if (concept instanceof OWLObjectSomeValuesFrom) {
					numberOfExistentials++;
				}
			}
			if (!stat.containsKey(numberOfExistentials)) {
				stat.put(numberOfExistentials, 1);
			} else {
				stat.put(numberOfExistentials,
						stat.get(numberOfExistentials) + 1);
			}
		}
		return stat;
	}
}
