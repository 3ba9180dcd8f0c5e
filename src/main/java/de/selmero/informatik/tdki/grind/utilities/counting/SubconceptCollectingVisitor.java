/*
 * Walks an EL concept recursively and records each node before descending: a conjunction and then
 * its operands, an existential and then its filler, with named classes as leaves. Because the set
 * is a HashSet, a subconcept that occurs twice is kept once; for example, A in A ⊓ ∃r.A is stored
 * once.
 */
package de.selmero.informatik.tdki.grind.utilities.counting;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.util.OWLClassExpressionVisitorAdapter;

/**
 * Collects every visited EL concept and all its nested subconcepts; results of several accept
 * calls add up.
 */
public class SubconceptCollectingVisitor extends OWLClassExpressionVisitorAdapter {

    private final Set<OWLClassExpression> concepts = new HashSet<>();

    public Set<OWLClassExpression> getConcepts() {
        return concepts;
    }

    @Override
    public void visit(OWLClass ce) {
        concepts.add(ce);
    }

    @Override
    public void visit(OWLObjectIntersectionOf ce) {
        // The conjunction counts as a subconcept in its own right, not only through its operands.
        concepts.add(ce);
        for ( OWLClassExpression c : ce.getOperands() )
            c.accept(this);
    }

    @Override
    public void visit(OWLObjectSomeValuesFrom ce) {
        // Only the filler is descended into; the role is not a concept, so it is not recorded.
        concepts.add(ce);
        ce.getFiller().accept(this);
    }

}
