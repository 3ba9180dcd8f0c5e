/*
 * A datalog body atom applying an OWL class to a single datalog variable, compared and hashed by
 * both fields so equal atoms collapse inside a rule's body set.
 */
package de.selmero.informatik.tdki.grind2.datalog.components;

import java.util.Objects;

import org.semanticweb.owlapi.model.OWLClass;

public class DatalogClassAtom extends DatalogAtom {
	
	private final OWLClass concept;
	private final DatalogVariable x;

	public DatalogClassAtom(OWLClass concept, DatalogVariable x) {
		this.concept = concept;
		this.x = x;
	}

	public OWLClass getConcept() {
		return concept;
	}

	public DatalogVariable getX() {
		return x;
	}

    @Override
    public int hashCode() {
        int hash = 7;
        // Same combining scheme as ClassAtom's hash with a different multiplier; a null field adds
        // 0 through Objects.hashCode.
        hash = 67 * hash + Objects.hashCode(this.concept);
        hash = 67 * hash + Objects.hashCode(this.x);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Different runtime classes are never equal, even when both are DatalogAtoms.
        if ( getClass() != obj.getClass() )
            return false;

        DatalogClassAtom other = (DatalogClassAtom) obj;

        if ( !Objects.equals(this.concept, other.concept) )
            return false;

        if ( !Objects.equals(this.x, other.x) )
            return false;

        return true;
    }

	@Override
	public String toString() {
        return concept.toString() + '(' + x + ')';
	}

}
