/*
 * Walks an EL concept recursively: a conjunction descends into each operand and an existential
 * only into its filler, so its role is never recorded. Each named class it meets goes into one
 * shared set. Any other kind of expression falls to the inherited adapter methods, which this
 * class does not override.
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
 * Collects the concept names inside every visited EL concept; results of several accept calls add
 * up.
 */
public class ConceptNameCollectingVisitor extends OWLClassExpressionVisitorAdapter {

    private final Set<OWLClass> conceptNames = new HashSet<>();

    /**
     * Returns the collecting set itself, not a copy, so later visits keep changing what a caller
     * holds.
     */
    public Set<OWLClass> getConceptsNames() {
        return conceptNames;
    }

    @Override
    public void visit(OWLClass ce) {
        conceptNames.add(ce);
    }

    @Override
    public void visit(OWLObjectIntersectionOf ce) {
        for ( OWLClassExpression c : ce.getOperands() )
            c.accept(this);
    }

    @Override
    public void visit(OWLObjectSomeValuesFrom ce) {
        ce.getFiller().accept(this);
    }

}
