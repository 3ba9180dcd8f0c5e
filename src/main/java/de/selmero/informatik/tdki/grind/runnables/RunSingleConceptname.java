/*
 * Ad hoc runner with no argument parsing that rewrites fixed concept names against fixed ontology
 * files. For each pair of ontology path and concept name, it builds a fresh GammaAndOmegaCaller
 * with the static flags and calls runSingleConceptname. The return value is discarded, so the
 * process exit status does not reflect the result.
 */
package de.selmero.informatik.tdki.grind.runnables;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * RunSingle method for rewriting adhoc.
 *
 */
public class RunSingleConceptname {
	/**
	 * These three flags are passed unchanged to every caller built in main.
	 */
	static boolean logging = false;
	static boolean verbose = true;
	static boolean norewrite = false;
	
	/**
	 * Main method for adhoc use. 
	 * 
	 * @param args Command line parameters.
	 * @throws OWLOntologyCreationException
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public static void main(String[] args)
			throws OWLOntologyCreationException, FileNotFoundException,	Exception {
		
		String mohse = "./ontologies/cyclic-ontologies/MOHSE.owl";
		String ngalen = "./ontologies/cyclic-ontologies/not-galen.owl";
		String so = "./ontologies/cyclic-ontologies/SO-from-obo-402.owl";
		String envo = "./ontologies/cyclic-ontologies/ENVO-resaved-protege-402.owl";
		String petersTest = "./ontologies/petersELHDeepCancelling.owl";
		String cqExample = "./ontologies/cqs/cqExample01.owl";
		
		// Each inner list must hold the ontology path at index 0 and the concept name at index 1;
		// a list shorter than two entries makes get(1) throw.
		List<List<String>> listOfOntNameAndCN = new ArrayList<List<String>>(Arrays.asList(
				new ArrayList<String>(Arrays.asList(
						new String[]{"./ontologies/petersCollapseExample02.owl","N"})
						)));
		
		for (List<String> ontNameAndCN : listOfOntNameAndCN) {
			String ontName = ontNameAndCN.get(0); 
			String concept = ontNameAndCN.get(1); 
			// create and initialize the gamma and omega algorithm
			GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ontName,
					logging, verbose, norewrite);
			caller.runSingleConceptname(concept);
		}
	}
}
