/*
 * Represents a query whose core variables must each contain an answer variable, and rewrites it
 * into a query over the core. The constructor finds the core and computes, for every root (a core
 * or answer variable), the concept of the tree part hanging from it. getReducedAvarCQ then
 * replaces each tree by one class atom and fills root2ACmap and newAxioms. Because of this, those
 * two getters only return results after it has run. The remaining methods turn the core into
 * datalog atoms and variables keyed by each variable's smallest index.
 */
package de.selmero.informatik.tdki.grind2.cq;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

public class TqCQ extends CQ
{

	/**
	 * Computed once in the constructor and read by getMapRoots2Trees and getReducedAvarCQ.
	 */
	private final CQ core;
	private final Set<Variable> coreVars;

	private final Map<Variable, OWLClassExpression> root2treeMap;
	private final Map<Variable, OWLClass> root2ACmap;
	/**
	 * Stays null until getReducedAvarCQ runs, and each call replaces it with a fresh set.
	 */
	private Set<OWLAxiom> newAxioms;

	public TqCQ(Set<Variable> avars, Set<Atom> setOfAtoms) throws CQException
	{
		super(avars, setOfAtoms);
		core = getCore();
		coreVars = core.getVars();
		// Check: if there are any qvars in the core -> not a tree
		for (Variable x : coreVars)
		{
			// A single core variable without an answer variable rejects the whole query before any
			// tree concepts are built.
			if (!x.containsSomeAvarOf(avars))
				throw new CQException("[" + this.getClass().getSimpleName()
						+ "] Tried to construct TqCQ with qvars in core!");
		}
		// Must come after core and coreVars are assigned, because getMapRoots2Trees reads both.
		root2treeMap = getMapRoots2Trees();
		root2ACmap = new HashMap<>();
	}

	private Map<Variable, OWLClassExpression> getMapRoots2Trees() throws CQException
	{
		Map<Variable, OWLClassExpression> resultMap = new HashMap<>();
		// Define this copy of q with the role atoms of the core removed, in order
		// to be able to use getTreeCQInAcyclicPartAt(x)
		Set<Atom> emptyCoreAtomSet = new HashSet<>(this.getSetOfAtoms());
		// Only role atoms are removed, so class atoms on core variables stay and become part of
		// the concept at their root.
		for (Atom at : core.getSetOfAtoms())
			if (at instanceof RoleAtom)
				emptyCoreAtomSet.remove(at);

		// q with the core's role atoms removed
		CQ emptyCoreCopy = new CQ(this.avars, emptyCoreAtomSet);

		// Answer variables outside the core are roots too. Every root gets an entry, which is
		// owl:Thing when nothing hangs from it.
		Set<Variable> roots = Sets.union(coreVars, this.avars);
		for (Variable x : roots)
		{
			TreeCQ treeCQAtX = emptyCoreCopy.getTreeCQInAcyclicPartAt(x);
			OWLClassExpression conceptAtX = treeCQAtX.getConcept();
			resultMap.put(x, conceptAtX);
		}
		return resultMap;
	}

	public AvarCQ getReducedAvarCQ() throws CQException
	{
		// axiomMap is never read.
		Map<OWLClass, OWLClassExpression> axiomMap = new HashMap<>();
		this.newAxioms = new HashSet<>();
		Set<Atom> newSetOfAtoms = new HashSet<>();
		for (Atom at : core.getSetOfAtoms())
			if (at instanceof RoleAtom)
				newSetOfAtoms.add(at);
		Set<Variable> roots = root2treeMap.keySet();
		for (Variable x : roots)
		{
			OWLClassExpression conceptC = root2treeMap.get(x);
			if (CQContext.getINSTANCE().isVerbose())
				System.out.println("Variable " + x + ", concept: " + conceptC);
			// A root whose concept is owl:Thing gets no class atom and no root2ACmap entry, but it
			// still stays an answer variable of the result.
			if (conceptC.equals(OWLManager.getOWLDataFactory().getOWLThing()))
				continue;
			OWLClass clsAtX;
			// A concept that is already a named class is used as it is, with no new axiom.
			if (conceptC instanceof OWLClass)
				clsAtX = (OWLClass) conceptC;
			else
			{
				clsAtX = OWLManager.getOWLDataFactory()
						.getOWLClass("A_C" + x + CQContext.getINSTANCE().getCounter(),
								CQContext.getINSTANCE().getPm());
				// For example, a concept ∃R.B at root x gets a class named "A_C" + x + counter and
				// the axiom ∃R.B ⊑ that class. The class atom below then stands for the whole
				// tree.
				OWLSubClassOfAxiom newCI =
						OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(conceptC, clsAtX);
				newAxioms.add(newCI);
			}
			Atom newAtom = new ClassAtom(clsAtX, x);
			newSetOfAtoms.add(newAtom);
			root2ACmap.put(x, clsAtX);
		}
		// The answer variables are all roots, and the atoms are the core's role atoms plus the new
		// class atoms.
		return new AvarCQ(roots, newSetOfAtoms);
	}

	public Map<Variable, OWLClass> getRoot2ACmap()
	{
		return root2ACmap;
	}

	public Set<OWLAxiom> getNewAxioms()
	{
		return newAxioms;
	}

	public Set<DatalogRoleAtom> getCoreDatalogRoleAtoms() throws CQException
	{
		Set<DatalogRoleAtom> resultSet = new HashSet<>();
		// Calls getCore again instead of reading the cached core field.
		for (Atom at : this.getCore().getSetOfAtoms())
		{
			if (at instanceof RoleAtom)
			{
				RoleAtom rat = (RoleAtom) at;
				OWLObjectProperty role = rat.getRole();
				Variable x = rat.getXVar();
				Variable y = rat.getYVar();
				// The datalog variable id is the smallest index, which no other variable of the
				// query holds; a merged variable that holds an answer variable gets its number.
				int indexX = x.getSmallestIndex();
				int indexY = y.getSmallestIndex();
				DatalogVariable xDVar = new DatalogVariable(indexX);
				DatalogVariable yDVar = new DatalogVariable(indexY);
				DatalogRoleAtom dRat = new DatalogRoleAtom(role, xDVar, yDVar);
				resultSet.add(dRat);
			}
		}
		return resultSet;
	}

	public Set<DatalogVariable> getCoreDatalogVariables() throws CQException
	{
		Set<DatalogVariable> dVars = new HashSet<>();
		for (Variable x : this.getCore().getVars())
		{
			int indexX = x.getSmallestIndex();
			DatalogVariable xDVar = new DatalogVariable(indexX);
			dVars.add(xDVar);
		}
		// If the core has no variables, add every variable that contains
		// an answer variable instead
		if (this.getCore().getVars().isEmpty())
		{
			for (Variable x : this.getVars())
			{
				if (x.containsSomeAvarOf(this.getAvars()))
				{
					int indexX = x.getSmallestIndex();
					dVars.add(new DatalogVariable(indexX));
				}
			}
		}
		return dVars;
	}

}
