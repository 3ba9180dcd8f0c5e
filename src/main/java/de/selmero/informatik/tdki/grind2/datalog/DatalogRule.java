/*
 * One datalog rule: a head atom and a set of body atoms, printed as the head, an arrow padded by
 * two spaces, then the body atoms separated by commas.
 */
package de.selmero.informatik.tdki.grind2.datalog;

import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;

import java.util.Set;

public class DatalogRule {
	
	DatalogAtom headAtom;
	Set<DatalogAtom> body;

	public DatalogRule(DatalogAtom headAtom, Set<DatalogAtom> body) {
		this.headAtom = headAtom;
		this.body = body;
	}

	public Set<DatalogAtom> getBody() {
		return body;
	}

	public DatalogAtom getHeadAtom() {
		return headAtom;
	}
	
	@Override
	public String toString() {
		String result = headAtom + "  <-  ";
		for ( DatalogAtom atom : body )
			result += atom + ", ";
		// Drops the last ", ", e.g. "Q(a)  <-  A(a), " becomes "Q(a)  <-  A(a)".
		result = result.substring(0, result.length() - 2);
		
		return result;
	}

}
