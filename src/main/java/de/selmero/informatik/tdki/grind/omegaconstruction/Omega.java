/*
 * Holds a mutable set of OmegaTuple values, where addTuple returns false for a duplicate, and
 * prints them inside braces with one indented tuple per line.
 */
package de.selmero.informatik.tdki.grind.omegaconstruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Omega {

	private Set<OmegaTuple> omegaTuples = new HashSet<>();
	
	public Omega() {
		super();
	}

	/**
	 * The given set is stored, not copied, so addTuple also changes the caller's set.
	 */
	public Omega(Set<OmegaTuple> omegaTuples) {
		this.omegaTuples = omegaTuples;
	}

	public boolean addTuple(OmegaTuple e) {
		return omegaTuples.add(e);
	}

	@Override
	public String toString() {
		String result = "{\n";
		Iterator<OmegaTuple> it = omegaTuples.iterator();
		while (it.hasNext()) {
			result += "  " + it.next().toString();
			// The separator goes only between tuples; an empty set prints as "{\n\n}".
			if (it.hasNext())
				result += ",\n";
		}
		result += "\n}";
		return result;
	}

	public Set<OmegaTuple> getOmegaTuples() {
		return omegaTuples;
	}
}
