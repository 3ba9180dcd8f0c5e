/*
 * Loads each ontology file in a fixed folder and passes it to
 * OriginalOntology.collectInfoAboutOntology, printing the file path first; a file whose imports
 * cannot be loaded yields false.
 */
package de.selmero.informatik.tdki.grind.utilities.syntax;

import de.selmero.informatik.tdki.grind.context.OriginalOntology;

import java.io.File;
import java.io.FileNotFoundException;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.UnloadableImportException;

public class InterestingnessChecker {

	public static void main(String[] args) throws OWLOntologyCreationException, FileNotFoundException {
		// load ontologies
        File folder = new File("./ontologies/cyclic-ontologies");
		// The path is relative to the working directory; if it is not a readable directory,
		// listFiles returns null and the loop throws NullPointerException.
		File[] listOfFiles = folder.listFiles();

		for (File ontSource : listOfFiles) {
			if (ontSource.isFile() && ontSource.getName().equals(".DS_Store") == false) {
				// The boolean result is discarded, and any other creation exception ends the whole
				// run.
				isInteresting(ontSource.getAbsolutePath());
			}

		}
	}

	/**
	 *
	 * @param ontSrc Ontology source file
	 * @return result of collecting information about the ontology, false if an import cannot be loaded
	 * @throws OWLOntologyCreationException
	 * @throws FileNotFoundException
	 */
	public static boolean isInteresting(String ontSrc) throws OWLOntologyCreationException, FileNotFoundException {
		System.out.println("\n\nOpening ontology " + ontSrc + "...\n");
		// A fresh manager per file keeps ontologies from earlier files from clashing with this
		// one.
		OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
		File file = new File(ontSrc);

		try {
			OWLOntology ont = manager.loadOntologyFromOntologyDocument(file);
			return OriginalOntology.collectInfoAboutOntology(ont);
		} catch (UnloadableImportException e) {
			return false;
		}
	}

}
