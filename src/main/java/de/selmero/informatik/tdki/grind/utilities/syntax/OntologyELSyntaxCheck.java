/*
 * Scans every file in ontologies/elk, loads it, and runs ELConceptVisitor over both sides of each
 * subclass axiom and every operand of each equivalent-classes axiom, printing OK or BAD per file.
 * Files that fail the check, have an unloadable import or clash with an already loaded ontology
 * are moved to ontologies/elk-problematic. One manager is shared across files, so each loaded
 * ontology is removed in the finally block before the next load.
 */
package de.selmero.informatik.tdki.grind.utilities.syntax;

import java.io.File;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyAlreadyExistsException;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.UnloadableImportException;

public class OntologyELSyntaxCheck {

    public static void main(String[] arg) throws OWLOntologyCreationException {
        // load ontology
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

        File folder = new File("ontologies/elk");
        File[] listOfFiles = folder.listFiles();

        // One stateless visitor serves all files.
        ELConceptVisitor visitor = new ELConceptVisitor();

        for (File ontSource : listOfFiles) {
            if (ontSource.isFile()) {

                OWLOntology ontology = null;

                boolean ontologyFine = false;
                try {
                    ontology = manager.loadOntologyFromOntologyDocument(ontSource);

                    for (OWLEquivalentClassesAxiom axiom : ontology.getAxioms(AxiomType.EQUIVALENT_CLASSES)) {

                        Set<OWLClassExpression> classExpressions = axiom.getClassExpressions();
                        for (OWLClassExpression c : classExpressions) {
                            c.accept(visitor);
                        }

                    }
                    // Other axiom types, such as domain or range axioms, are not checked.
                    for (OWLSubClassOfAxiom axiom : ontology.getAxioms(AxiomType.SUBCLASS_OF)) {

                        axiom.getSubClass().accept(visitor);
                        axiom.getSuperClass().accept(visitor);
                    }

                    System.out.println(ontSource.getName() + " is OK!");
                    // Reached only when no visit threw.
                    ontologyFine = true;

                } catch (UnsupportedOperationException e) {
                    System.err.println(ontSource.getName() + " is BAD!");
                    System.err.println(e);
                    ontologyFine = false;
                } catch (UnloadableImportException e) {
                    System.err.println(ontSource.getName() + " has unloadable import.");

                    ontologyFine = false;
                } catch (OWLOntologyAlreadyExistsException e) {
                    // The load threw before returning, so no reference to the clashing ontology is
                    // held here.
                    System.err.println(ontSource.getName() + " already exists.");
                    // TODO somehow remove at least reference to ontology!
                    ontologyFine = false;
                } finally {
                    // ontology stays null when loading itself failed, so there is nothing to
                    // remove then.
                    if (ontology != null) {
                        manager.removeOntology(ontology);
                    }
                    // move non-EL or unloadable ontologies aside
                    if(!ontologyFine){
                        // This also runs when a creation exception outside the three caught types
                        // escapes, since ontologyFine is still false, so that file is moved before
                        // main aborts.
                        ontSource.renameTo(new File("ontologies/elk-problematic/" + ontSource.getName()));
                    }
                }

            }

        }

    }

}
