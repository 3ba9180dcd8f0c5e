package de.selmero.informatik.tdki.grind2.control;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind2.context.RootedReasoner;
import de.selmero.informatik.tdki.grind2.cq.Splitting;

import java.io.File;
import java.io.PrintWriter;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLOntology;

/**
 * This class does the following: given an ontology Tp and all its splittings 
 * for a single fork-rewriting P of a query, the class uses the new implementation
 * of Gamma and Omega to compute a datalog program. 
 *
 */
public class TpGammaTpminOmegaCaller extends GammaAndOmegaCaller {

	/**
	 * All times are in milliseconds: S = 1000, MIN = 60000, H = 3600000.
	 */
	private static final int S = 1000;
	private static final int MIN = 60 * S;
	private static final int H = 60 * MIN;

	private static final boolean DEBUG = false;

	private File file;
	// the original ontology Tp and the one used in Omega formation (Tpmin now)
	private final OWLOntology ontTp;
	private Context contextTpmin;

	/**
	 * Set at construction, so the normalisation timings printed for Tpmin count from there.
	 */
	private final long t0 = System.currentTimeMillis();

	// Statistics
	private PrintWriter output;

	// these are the splittings
	private final Set<Splitting> allSplittingsForAllFRs;

	/**
	 * Gamma runs on Tp; Omega runs on Tpmin, built from Tp and the splittings.
	 * 
	 * @param ontTp
	 * @param allSplittingsForAllFRs
	 * @throws Exception
	 */
	public TpGammaTpminOmegaCaller(OWLOntology ontTp, Set<Splitting> allSplittingsForAllFRs)
			throws Exception {
		// Tp is opened here so its context exists before any Gamma run.
		super(ontTp);
		this.ontTp = ontTp;
		this.allSplittingsForAllFRs = allSplittingsForAllFRs;
	}

	/**
	 * Sets up Tpmin instead of Tp for each Omega run.
	 */
	@Override
	protected Context getOmegaContext() throws Exception {
		OWLOntology ontTpmin = RootedReasoner.getOntologyTpminFromTpAndSplittings(ontTp, allSplittingsForAllFRs);
		openOntologyTpmin(ontTpmin);
		return contextTpmin;
	}

	private void openOntologyTpmin(OWLOntology ontTpmin) {
		contextTpmin = new Context();
		contextTpmin.setOntAndManager(ontTpmin,
				getManager());
		getManager().removeOntology(ontTpmin);
		if (verbose) {
			System.out.println("  Normalising the ontology Tpmin: "
					+ (System.currentTimeMillis() - t0) + " ms.");
			System.out.println("\n  Size of sub(Tpmin):             "
					+ contextTpmin.getOriginalOnt().getSubconcepts().size());
		}
	}
}
