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
     * Find a class in the signature whose IRI ends with the given search string as a whole name.
     */
    public OWLClass getCls(String searchString) throws CQException {
        for(OWLClass cls : setOfClasses) {
            // IRI with fragment
            if(cls.getIRI().getFragment() != null) {
                // only return if the match is the whole name at the end of the IRI
                if(isNameOf(cls.getIRI().toString(), searchString)) {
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
     * Same name match as getCls, but with no fragment requirement.
     */
    public OWLObjectProperty getRole(String searchString) throws CQException {
        for(OWLObjectProperty role : setOfRoles) {
            if(isNameOf(role.getIRI().toString(), searchString)) {
                return role;
            }
        }
        throw new CQException("[" + getClass().getSimpleName() + "] Could not find role name ``" + searchString + "'' in ontology!");
    }

    /**
     * The IRI is the name, or ends with it right after a '#' or '/'.
     */
    private static boolean isNameOf(String iri, String name) {
        return iri.equals(name) || iri.endsWith("#" + name) || iri.endsWith("/" + name);
    }

    @Override
    public String toString() {
        return "Signature{" +
                "setOfClasses=" + setOfClasses +
                ", setOfRoles=" + setOfRoles +
                '}';
    }
}
