/*
 * Immutable binary datalog atom with value semantics, so duplicate atoms collapse in hash-based
 * collections. Direction counts: r(?0, ?1) and r(?1, ?0) are not equal. Given DatalogVariable
 * arguments, toString prints the form r(?0, ?1).
 */
package de.selmero.informatik.tdki.grind2.datalog.components;

import java.util.Objects;

import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Binary datalog atom role(x, y); equality and hashing use role, x and y.
 */
public class DatalogRoleAtom extends DatalogAtom {

    private final OWLObjectProperty role;
    private final DatalogVariable x;
    private final DatalogVariable y;

    public DatalogRoleAtom(OWLObjectProperty role, DatalogVariable x, DatalogVariable y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public OWLObjectProperty getRole() {
        return role;
    }

    @Override
    public int hashCode() {
        // Folds role, x and y in that order with multiplier 71, so swapping x and y usually
        // changes the hash. It agrees with equals because both use the same three fields.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.role);
        hash = 71 * hash + Objects.hashCode(this.x);
        hash = 71 * hash + Objects.hashCode(this.y);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Uses getClass rather than instanceof, so an instance of any subclass never equals a
        // plain DatalogRoleAtom.
        if ( getClass() != obj.getClass() )
            return false;

        DatalogRoleAtom other = (DatalogRoleAtom) obj;

        if ( !Objects.equals(this.role, other.role) )
            return false;

        if ( !Objects.equals(this.x, other.x) )
            return false;

        if ( !Objects.equals(this.y, other.y) )
            return false;

        return true;
    }

    @Override
    public String toString() {
        return role.toString() + '(' + x + ", " + y + ')';
    }

}
