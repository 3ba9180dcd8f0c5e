/*
 * Orders class expressions by the integers the given map assigns them, so a sort follows that
 * numbering.
 */
package de.selmero.informatik.tdki.grind.context;

import java.util.Comparator;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLClassExpression;

public class ConceptComparator implements Comparator<OWLClassExpression> {

	private Map<OWLClassExpression, Integer> map;

	public ConceptComparator(Map<OWLClassExpression, Integer> subconcepts2Int) {
		this.map = subconcepts2Int;
	}

	@Override
	public int compare(OWLClassExpression o1, OWLClassExpression o2) {
		// Unboxing throws NullPointerException when either expression has no entry in the map.
		int firstValue = this.map.get(o1);
		int secondValue = this.map.get(o2);
		return (firstValue - secondValue);
	}

}
