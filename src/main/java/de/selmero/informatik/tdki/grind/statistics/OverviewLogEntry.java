/*
 * Mutable holder for per-ontology run statistics: counts of axioms, concept and role names, gamma
 * cycles split into FO-yes and FO-no, gamma and omega timeouts, and elapsed time. Setters
 * overwrite values rather than accumulate them. toString renders a multi-line summary, including a
 * derived count of FO-rewritable concept names and the elapsed time split into minutes and
 * seconds.
 */
package de.selmero.informatik.tdki.grind.statistics;

import java.util.concurrent.TimeUnit;

/**
 * Log entry with statistics about the running gamma algorithm
 * on an ontology. 
 *
 */
public class OverviewLogEntry {

	private String ontologyName;
	private int noOfConceptnames;
	private int noOfRolenames;
	private int noOfAxioms;
	private int noOfGammaCycles;
	private int noOfGammaCycleFOyes;
	private int noOfGammaCycleFOno;
	private int noOfGammaTimeouts;
	private int noOfOmegaTimeouts;
	private long timeNeeded;  // milliseconds


	/**
	 * Only the name is set here; every counter and the time start at Java's default of 0 until
	 * their setters are called.
	 */
	public OverviewLogEntry(String ontologyName) {
		this.ontologyName = ontologyName;
	}


	public int getNoOfGammaTimeouts() {
		return noOfGammaTimeouts;
	}


	public void setNoOfGammaTimeouts(int noOfGammaTimeouts) {
		this.noOfGammaTimeouts = noOfGammaTimeouts;
	}


	public int getNoOfOmegaTimeouts() {
		return noOfOmegaTimeouts;
	}


	public void setNoOfOmegaTimeouts(int noOfOmegaTimeouts) {
		this.noOfOmegaTimeouts = noOfOmegaTimeouts;
	}


	/**
	 * @return the noOfConceptnames
	 */
	public int getNoOfConceptnames() {
		return noOfConceptnames;
	}


	/**
	 * @param noOfConceptnames the noOfConceptnames to set
	 */
	public void setNoOfConceptnames(int noOfConceptnames) {
		this.noOfConceptnames = noOfConceptnames;
	}


	/**
	 * @return the noOfRolenames
	 */
	public int getNoOfRolenames() {
		return noOfRolenames;
	}


	/**
	 * @param noOfRolenames the noOfRolenames to set
	 */
	public void setNoOfRolenames(int noOfRolenames) {
		this.noOfRolenames = noOfRolenames;
	}


	/**
	 * @return the noOfAxioms
	 */
	public int getNoOfAxioms() {
		return noOfAxioms;
	}


	/**
	 * @param noOfAxioms the noOfAxioms to set
	 */
	public void setNoOfAxioms(int noOfAxioms) {
		this.noOfAxioms = noOfAxioms;
	}


	/**
	 * @return the noOfGammaCycles
	 */
	public int getNoOfGammaCycles() {
		return noOfGammaCycles;
	}


	/**
	 * @param noOfGammaCycles the noOfGammaCycles to set
	 */
	public void setNoOfGammaCycles(int noOfGammaCycles) {
		this.noOfGammaCycles = noOfGammaCycles;
	}


	/**
	 * @return the noOfGammaCycleFOyes
	 */
	public int getNoOfGammaCycleFOyes() {
		return noOfGammaCycleFOyes;
	}


	/**
	 * @param noOfGammaCycleFOyes the noOfGammaCycleFOyes to set
	 */
	public void setNoOfGammaCycleFOyes(int noOfGammaCycleFOyes) {
		this.noOfGammaCycleFOyes = noOfGammaCycleFOyes;
	}


	/**
	 * @return the noOfGammaCycleFOno
	 */
	public int getNoOfGammaCycleFOno() {
		return noOfGammaCycleFOno;
	}


	/**
	 * @param noOfGammaCycleFOno the noOfGammaCycleFOno to set
	 */
	public void setNoOfGammaCycleFOno(int noOfGammaCycleFOno) {
		this.noOfGammaCycleFOno = noOfGammaCycleFOno;
	}


	public long getTimeNeeded() {
		return timeNeeded;
	}


	public void setTimeNeeded(long timeNeeded) {
		this.timeNeeded = timeNeeded;
	}

	@Override
	public String toString() {
		// The FO-rewritable count is derived, not stored: concept names minus gamma timeouts,
		// omega timeouts and FO-no cycles. FO-yes cycles are not subtracted. For example, 100 CNs,
		// 3 gamma timeouts, 2 omega timeouts and 5 FO-no cycles give 90. The time is shown as
		// whole minutes plus the remaining seconds, with milliseconds dropped. For example, 125300
		// ms gives 2 min (125 s total minus 120 s), 5 sec. The count can go negative if the
		// counters are set inconsistently.
		String result = "\n" + ontologyName + ":\n" +
				"  # of axioms:         " + noOfAxioms + "\n" +
				"  # of CNs:            " + noOfConceptnames + "\n" +
				"  # of RNs:            " + noOfRolenames + "\n" +
				"  # of FOrewr CNs:     " + (noOfConceptnames - noOfGammaTimeouts - noOfOmegaTimeouts - noOfGammaCycleFOno) + "\n" +
				"  # of Gamma timeouts: " + noOfGammaTimeouts + "\n" +
				"  # of Omega timeouts: " + noOfOmegaTimeouts + "\n" +
				"  # of Gamma cycles:   " + noOfGammaCycles + "\n" +
				"    # of FOno:           " + noOfGammaCycleFOno + "\n" +
				"    # of FOyes:          " + noOfGammaCycleFOyes + "\n\n" +
				"Total time: " + String.format("%d min, %d sec", 
						TimeUnit.MILLISECONDS.toMinutes( timeNeeded ),
						TimeUnit.MILLISECONDS.toSeconds( timeNeeded ) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( timeNeeded ))
						) + " (" + timeNeeded + " ms)";
		
		return result;
	}
}
