package de.selmero.informatik.tdki.grind.utilities;

import de.selmero.informatik.tdki.grind.utilities.counting.ConceptNameCollectingVisitor;
import de.selmero.informatik.tdki.grind.utilities.counting.OntologyStatistics;
import de.selmero.informatik.tdki.grind.utilities.counting.SubconceptCollectingVisitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * Provide some tools which we need at several points for EL+.
 */
public class ELUtils {

    /**
     * Get all subconcepts for {@code e}.
     *
     * @param e the concept for which all subconcepts shall be retrieved.
     * @return the subconcepts of {@code e}.
     */
    public static Set<OWLClassExpression> getSubconcepts(
            final OWLClassExpression e) {
        // The visitor walks all of e, so the result includes e itself and every nested concept.
        SubconceptCollectingVisitor v = new SubconceptCollectingVisitor();
        e.accept(v);
        return v.getConcepts();
    }

    /**
     * Get all subconcepts for {@code axioms}.
     *
     * @param axioms the set of axioms for which all subconcepts shall be
     *               retrieved.
     * @return the subconcepts of {@code axioms}.
     */
    public static Set<OWLClassExpression> getSubconcepts(
            final Set<OWLSubClassOfAxiom> axioms) {
        Set<OWLClassExpression> result = new HashSet<>();
        for (OWLSubClassOfAxiom axiom : axioms) {
            // Both sides of each axiom are searched; the shared set collapses concepts that occur
            // in several axioms.
            result.addAll(getSubconcepts(axiom.getSubClass()));
            result.addAll(getSubconcepts(axiom.getSuperClass()));
        }
        return result;
    }

    /**
     * Get the concept names of {@code axioms}.
     *
     * @param axioms is the set of axioms for which all used concept names shall
     *               be retrieved.
     * @return all concept names which are used within {@code axioms}.
     */
    public static Set<OWLClass> getConceptNames(
            final Set<OWLSubClassOfAxiom> axioms) {
        ConceptNameCollectingVisitor v;
        // One visitor is reused for every axiom, so names from all axioms build up in it.
        v = new ConceptNameCollectingVisitor();
        for (OWLSubClassOfAxiom axiom : axioms) {
            axiom.getSubClass().accept(v);
            axiom.getSuperClass().accept(v);
        }

        return v.getConceptsNames();
    }

    /**
     * Get the role names of {@code axioms}.
     *
     * @param axioms is the set of axioms for which all used role names shall
     *               be retrieved.
     * @return all role names which are used within {@code axioms}.
     */
    public static Set<OWLObjectProperty> getRoleNames(
            final Set<OWLSubClassOfAxiom> axioms) {

        Set<OWLObjectProperty> result = new HashSet<>();

        // Roles are read only from ∃r.C subconcepts, so a role that occurs nowhere in an
        // existential restriction is not returned.
        for (OWLClassExpression c : getSubconcepts(axioms)) {
            if (c instanceof OWLObjectSomeValuesFrom) {
                OWLObjectSomeValuesFrom exists;
                exists = (OWLObjectSomeValuesFrom) c;
                result.add(exists.getProperty().asOWLObjectProperty());
            }
        }

        return result;
    }

    /**
     * Get top-level-conjuncts for {@code e}.
     *
     * @param e the concept whose top-level-conjuncts shall be retrieved.
     * @return the top-level-conjuncts of {@code e}.
     */
    public static Set<OWLClassExpression> getTlcs(final OWLClassExpression e) {
        // A concept that is not a conjunction yields a one-element set holding itself.
        return e.asConjunctSet();
    }

    /**
     * Is {@code e} of form "∃r.C"?
     *
     * @param e the concept which shall be checked.
     * @return Is {@code e} of form ∃r.C?
     */
    @Deprecated
    public static boolean isExistentialRestriction(
            final OWLClassExpression e) {
        return e instanceof OWLObjectSomeValuesFrom;
    }

    /**
     * Is {@code e} a concept name?
     *
     * @param e the concept which shall be checked.
     * @return Is {@code e} a concept name?
     */
    @Deprecated
    public static boolean isConceptName(final OWLClassExpression e) {
        return e instanceof OWLClass;
    }

    /**
     * Get depth of concept {@code concept} defined as follows:
     * <ol>
     *     <li>depth(A) = 0
     *     <li>depth(C1,...,Ck) = max(depth(Ci))
     *     <li>depth(∃r.C) = 1 + depth(C)
     * </ol>
     *
     * @param concept whose depth shall be determined.
     * @return the depth of {@code concept}.
     */
    public static int getDepth(final OWLClassExpression concept) {
        // Example: ∃r.(A ⊓ ∃s.B) has depth 1 + max(0, 1 + 0) = 2.
        if (concept instanceof OWLClass) {
            return 0;
        } else if (concept instanceof OWLObjectIntersectionOf) {
            // Starting at 0 gives an empty conjunction depth 0.
            int maximum = 0;
            OWLObjectIntersectionOf conjunction;
            conjunction = (OWLObjectIntersectionOf) concept;
            for (OWLClassExpression c : conjunction.getOperands()) {
                int depth = getDepth(c);
                if (depth > maximum) {
                    maximum = depth;
                }
            }
            return maximum;
        } else if (concept instanceof OWLObjectSomeValuesFrom) {
            OWLObjectSomeValuesFrom exists;
            exists = (OWLObjectSomeValuesFrom) concept;
            return 1 + getDepth(exists.getFiller());
        }

        // Any other kind of expression counts as depth 0.
        return 0;
    }

    /**
     * Collect statistics for a given set of axioms, i.e. the number of axioms,
     * the number of subconcepts and the number of concept names.
     *
     * @param axioms whose statistics shall be retrieved.
     * @return the statistics for {@code axioms}.
     */
    public static OntologyStatistics getStatistics(
            final Set<OWLSubClassOfAxiom> axioms) {
        // Subconcepts and names are counted after removing duplicates, so equal concepts in
        // several axioms count once.
        return new OntologyStatistics(
                axioms.size(),
                getSubconcepts(axioms).size(),
                getConceptNames(axioms).size());
    }

    /**
     * Check for subsumption without a TBox, i.e. check if {@code lhs} ⊑
     * {@code rhs} holds.
     *
     * @param lhs the left hand side of the subsumption.
     * @param rhs the right hand side of the subsumption.
     * @return does {@code lhs} ⊑ {@code rhs} hold?
     */
    public static boolean subsumes(
            final OWLClassExpression lhs,
            final OWLClassExpression rhs) {

        // This is a structural check: lhs ⊑ rhs holds iff every top-level conjunct of rhs is
        // matched by lhs. Example: A ⊓ ∃r.(B ⊓ C) ⊑ ∃r.B holds, but A ⊑ B does not.
        boolean subsumes = true;
        Iterator<OWLClassExpression> i = rhs.asConjunctSet().iterator();
        // The loop stops at the first conjunct of rhs that is not matched.
        while (subsumes && i.hasNext()) {
            OWLClassExpression c = i.next();
            subsumes = subsumesRhsNotIntersection(lhs.asConjunctSet(), c);
        }
        return subsumes;
    }

    /**
     * Precondition: rhs is a concept name or an existential restriction; any other kind fails with
     * a ClassCastException at the cast below.
     */
    private static boolean subsumesRhsNotIntersection(
            final Set<OWLClassExpression> lhsConcepts,
            final OWLClassExpression rhs) {
        if (ELUtils.isConceptName(rhs)) {
            // owl:Thing on the right always matches, even when lhs has no conjuncts.
            return rhs.isOWLThing() || lhsConcepts.contains(rhs);
        } else {
            OWLObjectSomeValuesFrom rhsEx;
            rhsEx = (OWLObjectSomeValuesFrom) rhs;
            for (OWLClassExpression c : lhsConcepts) {
                if (ELUtils.isExistentialRestriction(c)) {
                    OWLObjectSomeValuesFrom lhsEx;

                    lhsEx = (OWLObjectSomeValuesFrom) c;
                    // ∃r.D on the left matches ∃r.E on the right only for the same role and D ⊑ E,
                    // which is checked recursively.
                    if (lhsEx.getProperty().equals(
                            rhsEx.getProperty()) && subsumes(
                            lhsEx.getFiller(),
                            rhsEx.getFiller())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Get all concept names from {@code rhs}.
     *
     * @param rhs the concept from which all contained concept names shall be
     *            retrieved.
     * @return all concept names used within {@code rhs}.
     */
    public static Set<OWLClass> getCNsFromConcept(
            final OWLClassExpression rhs) {

        Set<OWLClass> result;

        result = new HashSet<>();
        // Names are taken from all subconcepts, so names nested inside restrictions are included.
        for (OWLClassExpression concept : getSubconcepts(rhs)) {
            if (concept instanceof OWLClass) {
                result.add((OWLClass) concept);
            }
        }
        return result;
    }
}
