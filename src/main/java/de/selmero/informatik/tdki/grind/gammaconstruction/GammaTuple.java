/*
 * Pairs a concept with a sorted set of concepts as a value object, with equality and a cached hash
 * over both parts.
 */
package de.selmero.informatik.tdki.grind.gammaconstruction;

import java.util.Iterator;
import java.util.Objects;
import java.util.SortedSet;

import org.semanticweb.owlapi.model.OWLClassExpression;

final public class GammaTuple {

    private final OWLClassExpression concept;
    /**
     * Stored as passed, not copied, so later edits by the holder show in the tuple; edit it only
     * before the tuple is hashed, since the hash is cached.
     */
    private final SortedSet<OWLClassExpression> setOfConcepts;

    // memoized hash code; 0 means not computed yet
    private volatile int hash;

    public GammaTuple(OWLClassExpression concept,
            SortedSet<OWLClassExpression> setOfConcepts) {

        this.concept = concept;
        this.setOfConcepts = setOfConcepts;

    }

    public OWLClassExpression getConcept() {

        return concept;
    }

    public SortedSet<OWLClassExpression> getSetOfConcepts() {

        return setOfConcepts;
    }

    @Override
    public String toString() {

        // Renders e.g. (C, {A, B}), with the set in its comparator order.
        String result = "(" + concept.toString() + ", {";
        Iterator<OWLClassExpression> conceptIter = setOfConcepts.iterator();

        while (conceptIter.hasNext()) {

            result += conceptIter.next().toString();

            if (conceptIter.hasNext()) {
                result += ", ";
            }
        }

        result += "})";

        return result;
    }

    @Override
    public int hashCode() {

        // A hash that works out to 0 is recomputed on every call. The value is 59 * (59 * 3 +
        // hash(concept)) + hash(set).
        if (hash == 0) {
            // compute locally so other threads never see a partial value
            int h = 3;
            h = 59 * h + Objects.hashCode(this.concept);
            h = 59 * h + Objects.hashCode(this.setOfConcepts);
            hash = h;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match; since the class is final this behaves like an instanceof check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GammaTuple other = (GammaTuple) obj;
        if (!Objects.equals(this.concept, other.concept)) {
            return false;
        }
        // Sorted sets compare as sets, so only membership matters.
        if (!Objects.equals(this.setOfConcepts, other.setOfConcepts)) {
            return false;
        }

        return true;
    }

}
