/*
 * Models a directed binary query atom role(x, y) whose equality and hash cover the role and both
 * variables in order. It also builds a copy in which each variable sharing an index with a given
 * variable is swapped for that variable.
 */
package de.selmero.informatik.tdki.grind2.cq.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Binary atom role(x, y); two atoms are equal when role, x and y are equal, so the direction
 * counts.
 */
public class RoleAtom extends Atom {

    private final OWLObjectProperty role;
    private final Variable x;
    private final Variable y;

    public RoleAtom(OWLObjectProperty role, Variable x, Variable y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public OWLObjectProperty getRole() {
        return role;
    }

    public Variable getXVar() {
        return x;
    }

    public Variable getYVar() {
        return y;
    }

    @Override
    public Set<Variable> getVars() {
        // Builds a new set on each call, so callers may change it; when x equals y it holds a
        // single variable.
        Set<Variable> vars = new HashSet<>();
        vars.add(x);
        vars.add(y);
        return vars;
    }

    @Override
    public String toString() {
        return role + "(" + x + ", " + y + ")";
    }

    @Override
    public int hashCode() {
        // Folds role, x and y in a fixed order, so swapping x and y usually changes the hash, in
        // line with the ordered equals.
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.role);
        hash = 17 * hash + Objects.hashCode(this.x);
        hash = 17 * hash + Objects.hashCode(this.y);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Comparing exact classes means an instance of a subclass never equals a RoleAtom.
        if ( getClass() != obj.getClass() )
            return false;

        RoleAtom other = (RoleAtom) obj;

        if ( !Objects.equals(this.role, other.role) )
            return false;

        if ( !Objects.equals(this.x, other.x) )
            return false;

        if ( !Objects.equals(this.y, other.y) )
            return false;

        return true;
    }

    @Override
    public Atom replaceIdentifiedVars(final Variable newSourceVar) {
        // Each variable that shares an index with newSourceVar is replaced by it, as in ClassAtom.
        Variable newX = replaced(this.x, newSourceVar);
        Variable newY = replaced(this.y, newSourceVar);
        // Returns the same instance when neither variable changed, so no new atom is built.
        if ( newX == this.x && newY == this.y )
            return this;
        return new RoleAtom(this.role, newX, newY);
    }

    private static Variable replaced(Variable v, Variable newSourceVar) {
        // A single shared index is enough: indices {1, 2} and {2, 5} share 2, so v is replaced.
        if ( !Collections.disjoint(v.getIndices(), newSourceVar.getIndices()) )
            return newSourceVar;
        return v;
    }

}
