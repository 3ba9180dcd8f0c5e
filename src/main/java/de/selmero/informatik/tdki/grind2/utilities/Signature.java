package de.selmero.informatik.tdki.grind2.utilities;

import de.selmero.informatik.tdki.grind.utilities.ELUtils;
import de.selmero.informatik.tdki.grind2.cq.CQException;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * Class names and role names used to resolve query symbols.
 */
public class Signature {
    Set<OWLClass> setOfClasses;
    Set<OWLObjectProperty> setOfRoles;

    /**
     * Sets are stored as given, not copied.
     */
    public Signature(Set<OWLClass> setOfClasses, Set<OWLObjectProperty> setOfRoles) {
        this.setOfClasses = setOfClasses;
        this.setOfRoles = setOfRoles;
    }

    /**
     * A cast throws ClassCastException if any axiom is not a subclass axiom.
     */
    public static Signature getSignatureForAxioms(Set<OWLAxiom> axioms) {
        // all axioms are expected to be subclass axioms
        Set<OWLSubClassOfAxiom> scAxioms = new HashSet<>();
        for(OWLAxiom ax : axioms) {
            OWLSubClassOfAxiom scax = (OWLSubClassOfAxiom) ax;
            scAxioms.add(scax);
        }
        Set<OWLClass> classes = ELUtils.getConceptNames(scAxioms);
        Set<OWLObjectProperty> roles = ELUtils.getRoleNames(scAxioms);

        return new Signature(classes, roles);
    }

    public Set<OWLClass> getSetOfClasses() {
        return setOfClasses;
    }

    public Set<OWLObjectProperty> getSetOfRoles() {
        return setOfRoles;
    }

    /**
     * Find a class in the signature whose IRI ends with the given search string.
     */
    public OWLClass getCls(String searchString) throws CQException {
        for(OWLClass cls : setOfClasses) {
            // IRI with fragment
            if(cls.getIRI().getFragment() != null) {
                // only return if the match is at the end of the name
                if(cls.getIRI().toString().endsWith(searchString)) {
                    return cls;
                }
            }
            // IRI without fragment is skipped
            else {
                continue;
            }
        }
        throw new CQException("[" + getClass().getSimpleName() + "] Could not find concept name ``" + searchString + "'' in ontology!");
    }

    /**
     * Same suffix match as getCls, but with no fragment requirement.
     */
    public OWLObjectProperty getRole(String searchString) throws CQException {
        for(OWLObjectProperty role : setOfRoles) {
            if(role.getIRI().toString().endsWith(searchString)) {
                return role;
            }
        }
        throw new CQException("[" + getClass().getSimpleName() + "] Could not find role name ``" + searchString + "'' in ontology!");
    }

    @Override
    public String toString() {
        return "Signature{" +
                "setOfClasses=" + setOfClasses +
                ", setOfRoles=" + setOfRoles +
                '}';
    }
}
