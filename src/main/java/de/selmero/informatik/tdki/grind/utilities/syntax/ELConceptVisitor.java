/*
 * Rejects class expressions outside EL by throwing UnsupportedOperationException from every visit
 * method except those for named classes, intersections and object existential restrictions, which
 * return normally. Callers pass an expression to accept and treat a normal return as acceptance.
 * No method descends into operands, so only the top constructor of the expression handed to accept
 * is examined. The class keeps no state, so one instance can serve any number of checks.
 */
package de.selmero.informatik.tdki.grind.utilities.syntax;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpressionVisitor;
import org.semanticweb.owlapi.model.OWLDataAllValuesFrom;
import org.semanticweb.owlapi.model.OWLDataExactCardinality;
import org.semanticweb.owlapi.model.OWLDataHasValue;
import org.semanticweb.owlapi.model.OWLDataMaxCardinality;
import org.semanticweb.owlapi.model.OWLDataMinCardinality;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectHasSelf;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectOneOf;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectUnionOf;

/**
 * Checks whether a concept is EL or not: every non-EL constructor throws an
 * UnsupportedOperationException.
 *
 */
public class ELConceptVisitor implements OWLClassExpressionVisitor {

    /**
     * Stateless, so there is nothing to initialise.
     */
    public ELConceptVisitor() {
    }

    /**
     * Named classes are EL, so returning without an exception accepts them.
     */
    @Override
    public void visit(OWLClass owlc) {
    }

    /**
     * Accepted, but the conjuncts are not visited here, so a union nested inside an intersection
     * does not throw.
     */
    @Override
    public void visit(OWLObjectIntersectionOf owloio) {
    }

    @Override
    public void visit(OWLObjectUnionOf owlouo) {
        // The offending expression is appended directly to the message so the caller can report
        // which construct failed.
        throw new UnsupportedOperationException("Not supported yet." + owlouo);
    }

    @Override
    public void visit(OWLObjectComplementOf owloco) {
        throw new UnsupportedOperationException("Not supported yet." + owloco);
    }

    /**
     * Object existential restriction is the one role constructor EL allows; its filler is not
     * visited.
     */
    @Override
    public void visit(OWLObjectSomeValuesFrom owlsvf) {
    }

    @Override
    public void visit(OWLObjectAllValuesFrom owlvf) {
        // Universal restrictions fall outside EL, as do the value, cardinality, self and nominal
        // constructors below.
        throw new UnsupportedOperationException("Not supported yet." + owlvf);
    }

    @Override
    public void visit(OWLObjectHasValue owlohv) {
        throw new UnsupportedOperationException("Not supported yet." + owlohv);
    }

    @Override
    public void visit(OWLObjectMinCardinality owlomc) {
        throw new UnsupportedOperationException("Not supported yet." + owlomc);
    }

    @Override
    public void visit(OWLObjectExactCardinality owloec) {
        throw new UnsupportedOperationException("Not supported yet." + owloec);
    }

    @Override
    public void visit(OWLObjectMaxCardinality owlomc) {
        throw new UnsupportedOperationException("Not supported yet." + owlomc);
    }

    @Override
    public void visit(OWLObjectHasSelf owlohs) {
        throw new UnsupportedOperationException("Not supported yet." + owlohs);
    }

    @Override
    public void visit(OWLObjectOneOf owlooo) {
        throw new UnsupportedOperationException("Not supported yet." + owlooo);
    }

    /**
     * Every data-property restriction from here on throws, so any use of datatypes marks the
     * expression as non-EL.
     */
    @Override
    public void visit(OWLDataSomeValuesFrom o) {
        throw new UnsupportedOperationException("Not supported yet." + o);
    }

    @Override
    public void visit(OWLDataAllValuesFrom owldvf) {
        throw new UnsupportedOperationException("Not supported yet." + owldvf);
    }

    @Override
    public void visit(OWLDataHasValue owldhv) {
        throw new UnsupportedOperationException("Not supported yet." + owldhv);
    }

    @Override
    public void visit(OWLDataMinCardinality owldmc) {
        throw new UnsupportedOperationException("Not supported yet." + owldmc);
    }

    @Override
    public void visit(OWLDataExactCardinality owldec) {
        throw new UnsupportedOperationException("Not supported yet." + owldec);
    }

    @Override
    public void visit(OWLDataMaxCardinality owldmc) {
        throw new UnsupportedOperationException("Not supported yet." + owldmc);
    }
}
