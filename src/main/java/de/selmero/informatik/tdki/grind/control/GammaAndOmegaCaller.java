package de.selmero.informatik.tdki.grind.control;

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
import de.selmero.informatik.tdki.grind.statistics.DetailsLogger;
import de.selmero.informatik.tdki.grind.statistics.OverviewLogEntry;
import de.selmero.informatik.tdki.grind.statistics.OverviewLogger;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.utilities.OutputUtils;

import java.io.File;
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
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * Decides for concept names of one ontology whether they are FO-rewritable: Gamma saturation, and
 * when the Gamma graph is cyclic, Omega saturation and its loop check. A rewritable name gets a
 * non-recursive datalog program.
 */
public class GammaAndOmegaCaller {

	private final OWLOntologyManager manager;
	private final String ontologyName;
	private final Context context;

	private final boolean logging;
	protected final boolean verbose;
	private final boolean norewrite;

	/** Number of concept names whose Gamma graph is cyclic. */
	private int numberOfGammaCycles;
	/** Number of Gamma cycles that turned out not FO-rewritable. */
	private int numberOfGammaCycleFOno;
	/** Number of Gamma cycles that turned out FO-rewritable. */
	private int numberOfGammaCycleFOyes;
	private int numberOfGammaTimeouts;
	private int numberOfOmegaTimeouts;

	/** Start of the current concept name; every phase gets what is left of the timeout. */
	private long tStartOfThisConcept;

	private DatalogProgram resultingProgram;

	public GammaAndOmegaCaller(String ontologyPath, boolean logging, boolean verbose, boolean norewrite)
			throws OWLOntologyCreationException {
		this(OWLManager.createOWLOntologyManager(), ontologyPath, logging, verbose, norewrite);
	}

	public GammaAndOmegaCaller(String ontologyPath) throws OWLOntologyCreationException {
		this(ontologyPath, false, CQContext.getINSTANCE().isVerbose(), false);
	}

	public GammaAndOmegaCaller(OWLOntology ont) {
		this(OWLManager.createOWLOntologyManager(), ont, ont.getOntologyID().toString(), false,
				CQContext.getINSTANCE().isVerbose(), false);
	}

	private GammaAndOmegaCaller(OWLOntologyManager manager, String ontologyPath, boolean logging,
			boolean verbose, boolean norewrite) throws OWLOntologyCreationException {
		this(manager, manager.loadOntologyFromOntologyDocument(new File(ontologyPath)), ontologyPath,
				logging, verbose, norewrite);
	}

	private GammaAndOmegaCaller(OWLOntologyManager manager, OWLOntology ont, String ontologyName,
			boolean logging, boolean verbose, boolean norewrite) {
		this.manager = manager;
		this.ontologyName = ontologyName;
		this.logging = logging;
		this.verbose = verbose;
		this.norewrite = norewrite;
		long t0 = System.currentTimeMillis();
		this.context = new Context();
		this.context.setOntAndManager(ont, manager);
		// Context receives the ontology before it is removed from the manager.
		manager.removeOntology(ont);
		if (verbose) {
			System.out.println("  Normalising the ontology: "
					+ (System.currentTimeMillis() - t0) + " ms.");
			System.out.println("\n  Size of sub(T):             "
					+ context.getOriginalOnt().getSubconcepts().size());
		}
	}

	/**
	 * @return the program of the last run, or null when it did not find one.
	 */
	public DatalogProgram getResultingProgram() {
		return resultingProgram;
	}

	protected OWLOntologyManager getManager() {
		return manager;
	}

	/**
	 * The context Omega runs on; this caller's own one.
	 */
	protected Context getOmegaContext() throws Exception {
		return context;
	}

	/**
	 * @return 0 FO-rewritable, 1 not FO-rewritable (Omega cyclic), -1 Gamma timeout, -2 Omega
	 *         timeout.
	 */
	public int runSingleConceptname(OWLClass startconcept) throws Exception {
		return runConceptname(startconcept, 1, 1, new DetailsLogEntry());
	}

	/**
	 * Looks up the concept name by its local name, runs it and prints the sorted program or the
	 * verdict. An unknown name is reported on stderr and gives -3.
	 */
	public int runSingleConceptname(String conceptname) throws Exception {
		for (OWLClass cls : context.getOriginalOnt().getConceptNames()) {
			if (conceptname.equals(cls.getIRI().getShortForm())) {
				int retval = runSingleConceptname(cls);
				printResult(cls, retval);
				return retval;
			}
		}
		System.err.println("grind: Concept name " + conceptname + " not found in the ontology.");
		return -3;
	}

	/**
	 * Runs every concept name but owl:Thing and, with logging, writes one details entry per name and
	 * an overview entry at the end.
	 */
	public void runAllConceptnames() throws Exception {
		long t0 = System.currentTimeMillis();
		Set<OWLClass> conceptnames = new HashSet<>(context.getOriginalOnt().getConceptNames());
		conceptnames.remove(context.getFactory().getOWLThing());
		int currentClass = 0;
		for (OWLClass cls : conceptnames) {
			DetailsLogEntry detailsLogEntry = new DetailsLogEntry();
			int retval = runConceptname(cls, ++currentClass, conceptnames.size(), detailsLogEntry);
			System.out.println("\n" + cls.getIRI().getShortForm() + ":\n");
			printResult(cls, retval);
			if (logging) {
				DetailsLogger.getInstance().writeLogEntry(detailsLogEntry);
			}
		}
		OverviewLogEntry overview = new OverviewLogEntry(ontologyName);
		overview.setNoOfAxioms(context.getOriginalOnt().getGCIs().size()
				+ context.getOriginalOnt().getRoleInclusions().size());
		overview.setNoOfConceptnames(conceptnames.size());
		overview.setNoOfRolenames(context.getOriginalOnt().getRoleNames().size());
		overview.setNoOfGammaCycles(numberOfGammaCycles);
		overview.setNoOfGammaCycleFOyes(numberOfGammaCycleFOyes);
		overview.setNoOfGammaCycleFOno(numberOfGammaCycleFOno);
		overview.setNoOfGammaTimeouts(numberOfGammaTimeouts);
		overview.setNoOfOmegaTimeouts(numberOfOmegaTimeouts);
		overview.setTimeNeeded(System.currentTimeMillis() - t0);
		if (verbose) {
			System.out.println(overview);
		}
		if (logging) {
			OverviewLogger.getInstance().writeLogEntry(overview);
		}
	}

	private void printResult(OWLClass cls, int retval) {
		String name = cls.getIRI().getShortForm();
		switch (retval) {
		case 0:
			if (norewrite) {
				System.out.println("Concept " + name + " is FO-rewritable.");
			} else {
				System.out.println(OutputUtils.sortMultilineString(resultingProgram.toString()));
			}
			break;
		case 1:
			System.out.println("Concept " + name + " is not FO-rewritable (Omega cyclic).");
			break;
		case -1:
			System.out.println("TIMEOUT Gamma!");
			break;
		default:
			System.out.println("TIMEOUT Omega!");
		}
	}

	private int runConceptname(OWLClass startConcept, int currentClass, int numberOfClasses,
			DetailsLogEntry detailsLogEntry) throws Exception {
		tStartOfThisConcept = System.currentTimeMillis();
		resultingProgram = null;
		int retval = runGammaAndOmega(startConcept, currentClass, numberOfClasses, detailsLogEntry);
		if (verbose) {
			System.out.println("\nTotal time: "
					+ (System.currentTimeMillis() - tStartOfThisConcept) + " ms.\n");
		}
		detailsLogEntry.setTimeSpent(System.currentTimeMillis() - tStartOfThisConcept);
		detailsLogEntry.setIsFOrewritable(retval == 0);
		return retval;
	}

	/**
	 * What is left of CQContext's timeout for this concept name; no limit when none is set.
	 */
	private long remainingTime() {
		int timeout = CQContext.getINSTANCE().getTimeout();
		if (timeout <= 0) {
			return Long.MAX_VALUE;
		}
		return timeout - (System.currentTimeMillis() - tStartOfThisConcept);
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
	private int runGammaAndOmega(OWLClass startConcept, int currentClass, int numberOfClasses,
			DetailsLogEntry detailsLogEntry) throws Exception {
		detailsLogEntry.setConceptName(startConcept);
		if (verbose) {
			// Display progress.
			System.out.print("(" + currentClass + " / " + numberOfClasses + ") ");
			System.out.println("Working on class "
					+ startConcept.getIRI().getFragment());
		}
		GammaSaturator gammaSat = new GammaSaturator(startConcept,
				detailsLogEntry, context);
		// Remaining budget: with a timeout of 10000 and 3000 already used, Gamma gets 7000.
		gammaSat.saturate(remainingTime());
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
				if (!norewrite) {
					GammaToDatalogRewriter dr = new GammaToDatalogRewriter(gamma,
							startConcept, context);
					resultingProgram = dr.gammaToDatalogProgram();
				}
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

			Context omegaContext = getOmegaContext();
			OmegaSaturator omegaSat = new OmegaSaturator(gamma,
					detailsLogEntry, startConcept, omegaContext);

			try {
				// On running out of memory, Omega's internals are dumped and the JVM exits with
				// -1.
				omegaSat.saturate(remainingTime());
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
				if (verbose) {
					System.out.println("Concept "
							+ startConcept.getIRI().getFragment()
							+ " is not FO-rewritable (Omega cyclic).");
				}
				++numberOfGammaCycleFOno;
				return 1;
			}

			// omegaLoopFree is always true here. The loop goes on only when Gamma stopped early
			// because of a cycle.
			if (!gammaSat.isPrematureReturnBecauseOfCycle()) {
				// We finished with a successful saturation of Omega
				if (verbose) {
					System.out.println("Concept "
							+ startConcept.getIRI().getFragment()
							+ " is FO-rewritable (Omega cancelling).\n");
				}
				if (!norewrite) {
					OmegaToDatalogRewriter dr = new OmegaToDatalogRewriter(
							omegaSat, startConcept, omegaContext);
					resultingProgram = dr.omegaToDatalogProgram();
				}
				++numberOfGammaCycleFOyes;
				return 0;
			}
			// We resume the Gamma saturation and try again
			// Resuming keeps the Gamma built so far instead of starting over, with the remaining
			// time as budget.
			gammaSat.resumeSaturation(remainingTime());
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
