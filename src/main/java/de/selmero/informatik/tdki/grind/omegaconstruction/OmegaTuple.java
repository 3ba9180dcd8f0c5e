/*
 * Holds a tuple of five OWL parts: a concept, a sorted set of concepts, two further concept sets
 * and an existential restriction, any of which may be null. equals and hashCode compare and hash
 * the same five fields in the same order, so tuples can be used as set elements or map keys.
 * hashCode caches its result in a volatile field. toString prints the tuple in brackets with "--"
 * for null parts, and getNumberOfExInS counts the existential restrictions in the sorted set.
 */
package de.selmero.informatik.tdki.grind.omegaconstruction;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

public final class OmegaTuple {

	private final OWLClassExpression concept;
	/**
	 * Cached hash, where 0 means not yet computed, so a tuple whose real hash is 0 recomputes it
	 * on every call.
	 */
	private volatile int hash;
	private final SortedSet<OWLClassExpression> setOfConcepts;
	private final Set<OWLClassExpression> con;
	private final OWLObjectSomeValuesFrom successor;
	private final Set<OWLClassExpression> xcon;

	/**
	 * The sets are stored as given, not copied, so they must not change once the tuple has been
	 * hashed: the cached hash is never refreshed.
	 */
	public OmegaTuple(OWLClassExpression concept,
		SortedSet<OWLClassExpression> setofConcepts,
		Set<OWLClassExpression> con, OWLObjectSomeValuesFrom successor,
		Set<OWLClassExpression> xcon) {
		this.concept = concept;
		this.setOfConcepts = setofConcepts;
		this.con = con;
		this.successor = successor;
		this.xcon = xcon;
	}

	/**
	 * @return the concept
	 */
	public OWLClassExpression getConcept() {
		return concept;
	}

	/**
	 * @return the setOfConcepts
	 */
	public SortedSet<OWLClassExpression> getSetOfConcepts() {
		return setOfConcepts;
	}

	/**
	 * @return the con
	 */
	public Set<OWLClassExpression> getCon() {
		return con;
	}

	/**
	 * @return the successor
	 */
	public OWLObjectSomeValuesFrom getSuccessor() {
		return successor;
	}

	/**
	 * @return the xcon
	 */
	public Set<OWLClassExpression> getXCon() {
		return xcon;
	}

	/**
	 * Counts the members of setOfConcepts that are OWLObjectSomeValuesFrom instances. Unlike
	 * toString, iterating a null set here throws NullPointerException.
	 */
	public int getNumberOfExInS() {
		int result = 0;
		for (OWLClassExpression c : setOfConcepts) {
			if (c instanceof OWLObjectSomeValuesFrom) {
				result++;
			}
		}
		return result;
	}
        
        /**
         * With concept null, an empty sorted set and all other parts null, the result is "(--, {},
         * {--}, --, --)". A null sorted set or con prints "--" inside its braces, while a null
         * xcon prints "--" with no braces.
         */
        @Override
        public String toString() {
            String result = "(";
            if (concept == null) {
                result += "--";
            } else {
                result += getConcept().toString();
            }
            result += ", {";
            if (setOfConcepts == null) {
                result += "--";
            } else {
                Iterator<OWLClassExpression> it = getSetOfConcepts().iterator();
                while (it.hasNext()) {
                    result += it.next().toString();
                    if (it.hasNext()) {
                        result += ", ";
                    }
                }
            }
            result += "}, {";
            if (con == null) {
                result += "--";
            } else {
                Iterator<OWLClassExpression> it = con.iterator();
                while (it.hasNext()) {
                    result += it.next().toString();
                    if (it.hasNext()) {
                        result += ", ";
                    }
                }
            }
            if (successor == null) {
                result += "}, --, ";
            } else {
                result += "}, " + successor + ", ";
            }
            if (xcon == null) {
                result += "--";
            } else {
                result += "{";
                Iterator<OWLClassExpression> it = xcon.iterator();
                while (it.hasNext()) {
                    result += it.next().toString();
                    if (it.hasNext()) {
                        result += ", ";
                    }
                }
                result += "}";
            }
            result += ")";
            return result;
        }

	@Override
	public int hashCode() {
		if (hash == 0) {
			// compute locally so other threads never see a partial value
			int h = 3;
			// Uses the 3/71 polynomial scheme over the fields in the order equals compares them;
			// Objects.hashCode maps a null field to 0.
			h = 71 * h + Objects.hashCode(this.getConcept());
			h = 71 * h + Objects.hashCode(this.getSetOfConcepts());
			h = 71 * h + Objects.hashCode(this.con);
			h = 71 * h + Objects.hashCode(this.successor);
			h = 71 * h + Objects.hashCode(this.xcon);
			hash = h;
		}

		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// The class is final, so this matches only other OmegaTuple instances, and Objects.equals
		// below counts two null fields as equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final OmegaTuple other = (OmegaTuple) obj;
		if (!Objects.equals(this.getConcept(), other.getConcept())) {
			return false;
		}
		if (!Objects.equals(this.getSetOfConcepts(), other.getSetOfConcepts())) {
			return false;
		}
		if (!Objects.equals(this.con, other.con)) {
			return false;
		}
		if (!Objects.equals(this.successor, other.successor)) {
			return false;
		}
		if (!Objects.equals(this.xcon, other.xcon)) {
			return false;
		}
		return true;
	}
}
