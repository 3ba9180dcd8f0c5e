/*
 * Builds a conjunctive query limited to one answer variable and one class atom, checking both
 * after the CQ constructor has run and caching that atom's class for getConceptname.
 */
package de.selmero.informatik.tdki.grind2.cq;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;

/**
 * Atomic QUery
 * 
 *
 */
public class AQ extends CQ {

	OWLClass cls;

	public AQ(Set<Variable> avars, Set<Atom> setOfAtoms) throws CQException {
		super(avars, setOfAtoms);
		// Zero and two or more answer variables are both rejected, so an empty set also throws
		// here.
		if (avars.size() != 1) {
			throw new CQException(
					"[" + this.getClass().getSimpleName() + "] Tried to construct AQ with no or many avars!");
		}
		if (setOfAtoms.size() != 1) {
			throw new CQException(
					"[" + this.getClass().getSimpleName() + "] Tried to construct AQ with too many atoms!");
		}
		// The size check above guarantees exactly one atom, so the iterator's first element is the
		// whole query body.
		Atom singleAtom = setOfAtoms.iterator().next();
		if (singleAtom instanceof RoleAtom) {
			throw new CQException(
					"[" + this.getClass().getSimpleName() + "] Tried to construct AQ with role atom!");
		}
		ClassAtom cat = (ClassAtom) singleAtom;
		cls = cat.getCls();
	}

	public OWLClass getConceptname() {
		return cls;
	}

}
