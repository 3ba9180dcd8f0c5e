/*
 * A datalog head atom: a predicate name over a set of datalog variables, Q unless another name is
 * given. Equality and hashing cover both the name and the variable set, so heads over the same
 * variables with different predicates are distinct.
 */
package de.selmero.informatik.tdki.grind2.datalog.components;

import java.util.Objects;
import java.util.Set;

public class DatalogQueryAtom extends DatalogAtom {
        
    /**
     * Stored as passed, without copying; each variable appears once and prints in the set's
     * iteration order.
     */
    private final Set<DatalogVariable> setOfVars;
    private final String headPredicate;

    /**
     * Heads built this way all use the predicate Q.
     */
    public DatalogQueryAtom(Set<DatalogVariable> setOfVars) {
        this.setOfVars = setOfVars;
        this.headPredicate = "Q";
    }
    
    public DatalogQueryAtom(Set<DatalogVariable> setOfVars, 
            String headPredicate) {
        this.setOfVars = setOfVars;
        this.headPredicate = headPredicate;
    }

    public String getHeadPredicate() {
        return this.headPredicate;
    }

    public Set<DatalogVariable> getSetOfVars() {
        return this.setOfVars;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.setOfVars);
        hash = 89 * hash + Objects.hashCode(this.headPredicate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Exact class match keeps other DatalogAtom kinds and any subclass from comparing equal.
        if ( getClass() != obj.getClass() )
            return false;

        DatalogQueryAtom other = (DatalogQueryAtom) obj;

        if ( !Objects.equals(this.headPredicate, other.headPredicate) )
            return false;

        if ( !Objects.equals(this.setOfVars, other.setOfVars) )
            return false;

        return true;
    }

	@Override
	public String toString() {
        String result = headPredicate + '(';
        for ( DatalogVariable x : setOfVars )
            result += x + ", ";
        // Cuts the trailing ", " after the last variable, e.g. variables a and b print as Q(a, b);
        // no variables print as Q().
        if ( !setOfVars.isEmpty() )
            result = result.substring(0, result.length() - 2);
        result += ')';
        
        return result;
	}

}
