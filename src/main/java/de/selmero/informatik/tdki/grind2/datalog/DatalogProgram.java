/*
 * Wraps a set of datalog rules, either the set passed in as it is or an empty one, and prints them
 * one rule per line.
 */
package de.selmero.informatik.tdki.grind2.datalog;

import java.util.HashSet;
import java.util.Set;

public class DatalogProgram {

    Set<DatalogRule> setOfRules;

    public DatalogProgram(Set<DatalogRule> setOfRules) {
        this.setOfRules = setOfRules;
    }

    public DatalogProgram() {
        this.setOfRules = new HashSet<>();
    }

    public Set<DatalogRule> getSetOfRules() {
        return this.setOfRules;
    }

    @Override
	public String toString() {
		String result = "";
		// Lines come out in the set's iteration order.
		for ( DatalogRule rule : setOfRules )
			result += rule.toString() + '\n';
		
		return result;
	}

}
