/*
 * Decides whether a rooted conjunctive query is FO-rewritable in two phases run by
 * startReductionFor. Phase one turns each fork rewriting into a query over its core variables and
 * tests its optimization ontology with checkForBadCN. If no bad concept name appears, the method
 * returns 0 at once. Otherwise phase two builds Tp for each fork rewriting p, gathers splittings
 * from partitions of the fork rewritings, and runs a Gamma/Omega caller on N, stopping at the
 * first timeout or cyclic result.
 */
package de.selmero.informatik.tdki.grind2.control;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.context.OriginalOntology;
import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.context.RootedReasoner;
import de.selmero.informatik.tdki.grind2.cq.AvarCQ;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.Partition;
import de.selmero.informatik.tdki.grind2.cq.RootedCQ;
import de.selmero.informatik.tdki.grind2.cq.Splitting;
import de.selmero.informatik.tdki.grind2.cq.TqCQ;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class RCQReductionCaller {

	/**
	 * Milliseconds spent building ontologies and splittings; only ever added to, so repeated calls
	 * on one instance accumulate.
	 */
	private long ontprocTime = 0;
	/**
	 * Milliseconds spent in TpGammaTpminOmegaCaller runs, also cumulative.
	 */
	private long rewrTime = 0;

	private int numberOfFRs;
	/**
	 * Set only when every fork rewriting passes phase two; early returns leave its earlier value.
	 */
	private int numberOfSplittings;
	/**
	 * Set by phase one when a fork rewriting yields a bad concept name; only then does phase two
	 * run.
	 */
	boolean foundOneBadForkrewriting;
	/**
	 * While this is false phase one does no check, so the flag above is never set and
	 * startReductionFor returns 0 right after phase one.
	 */
	final static boolean OPTI = true;

	public int getNumberOfFRs() {
		return numberOfFRs;
	}

	public int getNumberOfSplittings() {
		return numberOfSplittings;
	}

	public long getOntprocTime() {
		return ontprocTime;
	}

	public long getRewrTime() {
		return rewrTime;
	}


	/**
	 * Returns true at the first concept name whose single run gives a nonzero code; an empty set
	 * yields false.
	 */
	public static boolean checkForBadCN(OWLOntology optiOnt, Set<OWLClass> newCNsToTest) throws Exception {
		GammaAndOmegaCaller caller = new GammaAndOmegaCaller(optiOnt, false, false, false);

		for (OWLClass oneCNtoTest : newCNsToTest) {
			int retval = caller.runSingleConceptname(oneCNtoTest);
			if (retval != 0) {
				return true;
			}
		}
		return false;
	}

	public boolean foundOneBadForkrewriting() {
		return foundOneBadForkrewriting;
	}

	public int startReductionFor(RootedCQ query) throws CQException, OWLOntologyCreationException, Exception {
		long t = System.currentTimeMillis();
		Set<RootedCQ> allForkrewrOfQ0 = query.getForkRewritings();

		numberOfFRs = allForkrewrOfQ0.size();
		for (RootedCQ p : allForkrewrOfQ0) {
			System.out.println("fork rewriting p: " + p);
			CQ coreOfP = p.getCore();
			Set<Atom> coreAtoms = coreOfP.getSetOfAtoms();
			Set<Atom> coreRoleAtoms = new HashSet<Atom>();
			for (Atom at : coreAtoms) {
				if (at instanceof RoleAtom) {
					RoleAtom rat = (RoleAtom) at;
					coreRoleAtoms.add(rat);
				}
			}

			Set<Atom> setOfPAtoms = p.getSetOfAtoms();
			// Guava's Sets.difference is a view of p's atoms minus the core's role atoms, so the
			// core's class atoms stay.
			Set<Atom> pWithoutCoreRoleAtoms = Sets.difference(setOfPAtoms, coreRoleAtoms);
			Set<Variable> coreVars = coreOfP.getVars();
			System.out.println("core: " + coreAtoms);
			System.out.println("core vars: " + coreVars);
			System.out.println("p w/o core roles: " + pWithoutCoreRoleAtoms);
			TqCQ pAsTqCQ = new TqCQ(coreVars, pWithoutCoreRoleAtoms);

			System.out.println("Size of origOntology: " + CQContext.getINSTANCE().getOriginalOnt().getGCIs().size());
			if (OPTI) {
				AvarCQ redPAsTqCQ = pAsTqCQ.getReducedAvarCQ();
				Set<OWLAxiom> newAxioms = pAsTqCQ.getNewAxioms();
				System.out.println("newAxioms1: " + newAxioms);

				OriginalOntology oldOnt = CQContext.getINSTANCE().getOriginalOnt();
				Set<OWLClass> newCNsToTest = redPAsTqCQ.getCNsFromAvarOptimization();
				// Axioms from the TqCQ and from its reduced form both feed the optimization
				// ontology; Sets.union is also a view.
				Set<OWLAxiom> newAxioms2 = Sets.union(redPAsTqCQ.getNewAxioms(), newAxioms);
				System.out.println("newAxioms2: " + redPAsTqCQ.getNewAxioms());
				OWLOntology optiOnt = AvarCQ.getOptimizationOntology(oldOnt, newAxioms2);

				System.out.println("Size of optiOnt: " + optiOnt.getAxioms().size());
				System.out.println("Start Gamma with ontology of size: " + optiOnt.getAxioms().size());
				System.out.println("Start Gamma with # of CNs: " + newCNsToTest.size());

				boolean foundBadCN = checkForBadCN(optiOnt, newCNsToTest);
				if (foundBadCN) { // checks whether disk already is not FO
					foundOneBadForkrewriting = true;
					// One bad fork rewriting is enough to go on to phase two, so the remaining
					// ones are not checked.
					break;
				}
			}
		}

		// Returns before ontprocTime is updated, so phase-one time is only counted when phase two
		// runs.
		if (!foundOneBadForkrewriting) {
			return 0;// skip everything else
		}


		ontprocTime += (System.currentTimeMillis() - t);
		System.out.println("q0:  " + query);
		System.out.println("Constructing Tp [and potentially Tpmin] for each fork rewriting p of q0...");
		Set<Splitting> setOfAllSplittings = new HashSet<Splitting>();
		for (RootedCQ p : allForkrewrOfQ0) {
			long t1 = System.currentTimeMillis();
			System.out.println("--- Fork rewriting p: " + p);
			OWLOntology ontTp = RootedReasoner.getOntologyTpForP(p);

			System.out.println("Have to check matches of all f.r. q into p.");
			Set<Splitting> allSplittingsForAllFRs = new HashSet<Splitting>();
			for (RootedCQ q : allForkrewrOfQ0) {
				// Fork rewritings that identify avars which are separate in p are skipped; every
				// other q contributes splittings from each of its partitions.
				if (q.identifiesAvarsWhichAreSeparateIn(p)) {
					continue;
				} // else we have to enumerate all its partitions and compute
				  // splittings.
				Set<Partition> allPartitionsOfQ = q.getAllPartitions();
				for (Partition partitionOfQ : allPartitionsOfQ) {
					System.out.println("Current Partition: " + partitionOfQ);
					Set<Splitting> splittingsOfQPartitionToP = partitionOfQ.generateSplittings(p);
					System.out.println("Splittings of Partition to p: " + splittingsOfQPartitionToP);
					allSplittingsForAllFRs.addAll(splittingsOfQPartitionToP);
				}
			}

			setOfAllSplittings.addAll(allSplittingsForAllFRs);

			/**
			 * by this point, we have all the splittings we could find for all possible forkrewritings
			 */
			ontprocTime += (System.currentTimeMillis() - t1);

			t1 = System.currentTimeMillis();

			// The caller gets only this p's splittings, while setOfAllSplittings keeps the union
			// for the final count.
			TpGammaTpminOmegaCaller caller = new TpGammaTpminOmegaCaller(ontTp, allSplittingsForAllFRs, false, true, false);
			System.out.println("Start Gamma with ontology of size: " + ontTp.getAxioms().size());
			int retval = caller.runSingleConceptname(CQContext.getInstance().getClsN());
			rewrTime += (System.currentTimeMillis() - t1);

			// -1 and -2 are Gamma and Omega timeouts and 1 is a cyclic Omega result (not
			// FO-rewritable); each ends the method with that code. 0, or any other value, moves on
			// to the next p.
			switch (retval) {
				case -1:
					System.out.println("Gamma TIMEOUT with p: " + p);
					return retval;
				case -2:
					System.out.println("Omega TIMEOUT with p: " + p);
					return retval;
				case 1:
					System.out.println("Omega CYCLIC (FOno) with p: " + p);
					return retval;
				case 0: // continue
					break;
			}
		}

		// Reached only when no p returned -1, -2 or 1; counts distinct splittings over all p.
		numberOfSplittings = setOfAllSplittings.size();
		System.out.println("All N: FOyes! Query is FO-rewritable!");
		return 0;
	}

}
