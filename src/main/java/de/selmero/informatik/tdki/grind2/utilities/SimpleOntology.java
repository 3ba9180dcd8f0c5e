/*
 * Loads an ontology file and keeps its subclass axioms and a Signature of its classes and object
 * properties. loadFromFile must run first; until then both getters return null.
 */
package de.selmero.informatik.tdki.grind2.utilities;

import java.io.File;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

public class SimpleOntology {

    Set<OWLSubClassOfAxiom> setOfCIs;
    Signature sigma;

    public void loadFromFile(String fileName) {
        OWLOntology ont = null;
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        File file = new File(fileName);

        // Any load failure prints the exception and ends the process with exit code -1.
        try {
            ont = manager.loadOntologyFromOntologyDocument(file);
        } catch (Exception e) {
            System.err.println("Error: Could not load ontology: " + e);
            System.exit(-1);
        }

        // The ontology is removed from its manager right after loading, yet its axioms and
        // signature are still read from the same object below.
        manager.removeOntology(ont);

        // fill sets
        setOfCIs = ont.getAxioms(AxiomType.SUBCLASS_OF);
        Set<OWLClass> setOfClasses = ont.getClassesInSignature();
        Set<OWLObjectProperty> setOfRoles = ont.getObjectPropertiesInSignature();

        sigma = new Signature(setOfClasses, setOfRoles);
    }

    public Set<OWLSubClassOfAxiom> getSetOfCIs() {
        return setOfCIs;
    }

    public Signature getSignature() {
        return sigma;
    }

    @Override
    public String toString() {
        return setOfCIs.toString();
    }
}
