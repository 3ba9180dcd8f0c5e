package de.selmero.informatik.tdki.grind2.cq.components;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.cq.CQException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Int wrapper for X0, X1...
 * 
 */
public class Variable implements Comparable<Variable> {

    /**
     * Counter for fresh variable indices. A variable is identified by
     * its set of indices; every newly created variable gets the next
     * index from this counter.
     */
    static int indexCounter = 0;

    /**
     * This set is the variable's identity for equals and hashCode, and getIndices hands it out
     * directly; it must not change while the variable sits in a hash set or map.
     */
    Set<Integer> indices;

    /**
     * Creates a fresh variable with a new single index.
     */
    public Variable() {
        this.indices = new HashSet<>();
        // Uses the current counter value, then advances it, so fresh variables get 0, 1, 2 and so
        // on.
        this.indices.add(indexCounter);
        indexCounter++;
    }

    /**
     * Does not advance indexCounter, so this index can equal one a later fresh variable receives.
     */
    public Variable(int index) {
        this.indices = Sets.newHashSet(index);
    }

    /**
     * Merged variable: the union of all indices, e.g. {x[0], x[2, 5]} gives x[0, 2, 5]. An empty
     * set gives a variable with no indices.
     */
    public Variable(Set<Variable> setOfVars) {
        Set<Integer> unionIndexSet = new HashSet<>();

        for ( Variable x : setOfVars )
            unionIndexSet.addAll(x.getIndices());

        this.indices = unionIndexSet;
    }

    public Set<Integer> getIndices() {
        return indices;
    }

    /**
     * The number datalog rules give this variable. Variables of one query hold disjoint indices,
     * so merged variables never share it.
     */
    public int getSmallestIndex() {
        return Collections.min(indices);
    }

    /**
     * Only variables with exactly one index pass; merged or empty ones throw.
     */
    public int getSingleIndex() throws CQException {
        if ( indices.size() != 1 )
            throw new CQException("[" + getClass().getSimpleName()
                    + "] Asked singleIndex from non-simple variable "
                    + "(index set size != 1)!");
        else
            return this.indices.iterator().next();
    }

    /**
     * 
     * @param avarIdxset
     *      The set of indices which are answer variables.
     * @return
     *      Set of indices that are both answer variables and part of this
     *      variable.
     */
    public Set<Integer> getAvarIndices(Set<Integer> avarIdxset) {
        // Guava's intersection is a live view backed by both sets, not a copy.
        return Sets.intersection(this.indices, avarIdxset);
    }

    /**
     * 
     * @param avars 
     *      Set of variables which are answer variables.
     * @return 
     *      true if this variable shares at least one index with some
     *      answer variable.
     */
    public boolean containsSomeAvarOf(Set<Variable> avars) {
        Set<Integer> avarIndexSet = new HashSet<>();
        for ( Variable x : avars )
            avarIndexSet.addAll(x.getIndices());

        // True on any shared index, e.g. x[2, 5] against {x[5]} gives true.
        return !Sets.intersection(avarIndexSet, this.indices).isEmpty();
    }

    @Override
    public int compareTo(Variable other) {
        // Compares the printed form character by character, so "x[10]" sorts before "x[2]".
        return this.toString().compareTo(other.toString());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 13 * hash + Objects.hashCode(this.indices);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        if ( getClass() != obj.getClass() )
            return false;

        Variable other = (Variable) obj;
        if ( !Objects.equals(this.indices, other.indices) )
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Prints like x[0, 3]; element order follows the HashSet's iteration.
        return "x" + this.indices;
    }

}
