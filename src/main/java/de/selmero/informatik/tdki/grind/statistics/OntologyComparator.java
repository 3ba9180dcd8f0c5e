/*
 * Loads two ontology files and collects the IRI fragments of each one's concept names into its own
 * set. It then prints the names of the first set that are absent from the second, and the names of
 * the second, minus their first three characters, that are absent from the first. Last, it prints
 * both sizes and whether the sets print identically. Each load goes through the shared Context
 * instance, and the concept names are read from it right after it is set.
 */
package de.selmero.informatik.tdki.grind.statistics;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.utilities.StringTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class OntologyComparator {


	public static void main(String[] args) throws OWLOntologyCreationException, FileNotFoundException, Exception {
		
		String[] ontSources = {
			    "./ontologies/cyclic-ontologies/ENVO-resaved-protege-402.owl",
			    "./ontologies/cyclic-ontologies/SO-from-obo-402.owl",
			};
		
		// Index 0 holds the first source's names and index 1 the second's; the code below assumes
		// exactly two sources.
		List<Set<String>> listOfConceptnameSets = new ArrayList<Set<String>>();

		for (String s : ontSources) {
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			File file = new File(s);
			OWLOntology ont = null;
			try {
				ont = manager.loadOntologyFromOntologyDocument(file);
			} catch (Exception e) {
				System.err.println("Error: Could not load ontology: " + e);
				System.exit(-1);
			}

			Context context = Context.getINSTANCE();
			context.setOntAndManager(ont, manager);
			manager.removeOntology(ont); // *** remove only *after* setting the ontology in Context
			Set<OWLClass> conceptNames = 
					context.getOriginalOnt().getConceptNames();
			Set<String> nameSet = new HashSet<String>();
			listOfConceptnameSets.add(nameSet);
			for (OWLClass concept : conceptNames) {
				String name =
						StringTools.getFragment(concept.getIRI());
				nameSet.add(name);
				System.out.print(name + ", ");
			}
		}
		
		for (String name : listOfConceptnameSets.get(0)) {
			// Containment is tested against the other set's printed form, so this is a substring
			// match: a name such as Cell counts as present if NerveCell is in the other set.
			if (!listOfConceptnameSets.get(1).toString().contains(name))
				System.out.println("Concept " + name + " not contained in SO-from-obo.402.owl!");
		}
		
		System.out.println("\n\nHere comes a String containing the superfluous concept names:");
		for (String name : listOfConceptnameSets.get(1)) {
			// Drops the first three characters, so abcdef becomes def; a name shorter than three
			// characters makes substring throw.
			String shortName = name.substring(3, name.length());
			if (!listOfConceptnameSets.get(0).toString().contains(shortName))
				System.out.print("owl"+shortName+", ");
		}
		System.out.println("\n\n");
		System.out.println("Size of SO.owl:              " + listOfConceptnameSets.get(0).size());
		System.out.println("Size of SO-from-obo.402.owl: " + listOfConceptnameSets.get(1).size());
		// Compares printed forms, which follow HashSet iteration order, so this reflects string
		// equality of the renderings, not set equality.
		if (listOfConceptnameSets.get(0).toString().equals(listOfConceptnameSets.get(1).toString()))
			System.out.println("Sets equal.");
		else
			System.out.println("Sets unequal.");


	}
}
