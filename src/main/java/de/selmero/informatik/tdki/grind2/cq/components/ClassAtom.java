/*
 * A query atom stating that one variable belongs to an OWL class. Equality and hashing cover both
 * the class and the variable, and replaceIdentifiedVars swaps in a merged variable when it shares
 * an index with the current one.
 */
package de.selmero.informatik.tdki.grind2.cq.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;

public class ClassAtom extends Atom {

    private final OWLClass cls;
    private final Variable x;

    public ClassAtom(OWLClass concept, Variable x) {
        this.cls = concept;
        this.x = x;
    }

    public OWLClass getCls() {
        return cls;
    }

    public Variable getVar() {
        return x;
    }

    @Override
    public Set<Variable> getVars() {
        // Builds a new set on each call, empty when the variable is null, so callers may change it
        // without touching the atom.
        Set<Variable> vars = new HashSet<>();
        if ( x != null )
            vars.add(x);
        return vars;
    }

    @Override
    public String toString() {
        return cls + "(" + x + ')';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.cls);
        hash = 11 * hash + Objects.hashCode(this.x);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Requires the exact same class, so an instance of a subclass never equals a ClassAtom.
        if ( getClass() != obj.getClass() )
            return false;

        ClassAtom other = (ClassAtom) obj;

        if ( !Objects.equals(this.cls, other.cls) )
            return false;

        if ( !Objects.equals(this.x, other.x) )
            return false;

        return true;
    }

    @Override
    public Atom replaceIdentifiedVars(final Variable newSourceVar) {
        // Example: the current variable x[2] and a new variable x[2, 5] overlap, giving a new atom
        // over x[2, 5]; with x[3, 5] there is no overlap and this atom is returned.
        if ( !Collections.disjoint(
                this.x.getIndices(), newSourceVar.getIndices()) ) {
            // is there an identifier that matches?
            Variable newX = newSourceVar;
            return new ClassAtom(this.cls, newX);
        } else
            // No, we do not change anything
            return this;
    }

}
