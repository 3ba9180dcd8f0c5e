/*
 * Batch runner that performs the all-concept-name run on each listed ontology path, using the
 * static flags for logging, verbosity and check-only mode. One timestamp, computed once, is shared
 * by all ontologies so their log files share a prefix. For each ontology, OverviewLogger is
 * reinitialized before the caller is built and closed after the run.
 */
package de.selmero.informatik.tdki.grind.runnables;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind.statistics.OverviewLogger;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class RunManyOntologies {
	static boolean logging = true;
	static boolean verbose = true;
	/**
	 * Passed as the caller's norewrite flag, so the run only checks rewritability.
	 */
	static boolean norewrite = true; //true only checks

	public static void main(String[] args) throws OWLOntologyCreationException, FileNotFoundException, Exception {
		
		String[] ontSources = {
			    "./ontologies/cyclic-ontologies/not-galen.owl",
			};
		
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd-HHmmss");
		System.out.println( "Current Date: " + ft.format(dNow) );
		String date = ft.format(dNow);
		for (String s : ontSources) {
			// create and initialize the gamma and omega algorithm
			OverviewLogger.initialize(s, date, logging);
			GammaAndOmegaCaller caller = new GammaAndOmegaCaller(s,
					logging, verbose, norewrite);
			caller.runAllConceptnames();
			OverviewLogger.getInstance().close();
		}

	}
}
