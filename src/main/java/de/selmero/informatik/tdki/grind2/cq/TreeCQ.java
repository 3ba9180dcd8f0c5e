/*
 * Holds a query with no answer variables and a designated root, and the constructor rejects any
 * atom set that is not tree-shaped from that root. getConcept turns the tree into an OWL class
 * expression by filling one ConceptTreeNode per variable and folding bottom-up from the root. At
 * each node, its own classes are conjoined with ∃role.childConcept for each child. A single
 * conjunct is returned on its own, and an empty node yields owl:Thing.
 */
package de.selmero.informatik.tdki.grind2.cq;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.ConceptTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;

public class TreeCQ extends CQ
{

	Variable root;

	public TreeCQ(Set<Atom> setOfAtoms, Variable root) throws CQException
	{
		super(new HashSet<Variable>(), setOfAtoms);
		// The root has to be set before isTreeShaped runs, because it checks the root's indegree.
		this.root = root;
		if (!isTreeShaped())
			throw new CQException("[" + this.getClass().getSimpleName()
					+ "] Tried to construct non-treeshaped TreeCQ!");
	}

	public final boolean isTreeShaped()
	{
		// If the root has any in-going role, then it is not a tree
		if (indegree(root) != 0)
			return false;
		// If it is not connected, it is also not a tree
		if (!isConnected())
			return false;
		// If there are two atoms R(x,y), S(x,y), then it is not a tree
		Set<List<Variable>> setOfTuples = new HashSet<>();
		for (Atom at : this.getSetOfAtoms())
		{
			if (at instanceof RoleAtom)
			{
				// The tuple is ordered, so only parallel role atoms in the same direction are
				// caught here.
				List<Variable> tuple = new ArrayList<>();
				tuple.add(((RoleAtom) at).getXVar());
				tuple.add(((RoleAtom) at).getYVar());
				if (setOfTuples.contains(tuple))
					return false;
				setOfTuples.add(tuple);
			}
		}
		// If it is cyclic, then it is also not a tree
		if (!isAcyclic())
			return false;
		// Else, it is indeed a tree-shaped query.
		return true;
	}

	public OWLClassExpression getConcept() throws CQException
	{
		// An empty query is owl:Thing, so no tree nodes are built for it.
		if (this.getSetOfAtoms().isEmpty())
			return OWLManager.createOWLOntologyManager().getOWLDataFactory().getOWLThing();
		Map<Variable, ConceptTreeNode> vars2TreeNodeMap = new HashMap<>();
		fillTreeNodes(vars2TreeNodeMap);
		return visitConcept(vars2TreeNodeMap.get(root));
	}

	private OWLClassExpression visitConcept(ConceptTreeNode xNode)
	{
		if (xNode.isLeaf())
		{
			Set<OWLClass> setOfClasses = xNode.getSetOfClasses();
			// Zero classes give owl:Thing, and one class is returned directly from inside the
			// loop. Only two or more classes reach the intersection.
			switch (setOfClasses.size())
			{
			case 0:
				return OWLManager.getOWLDataFactory().getOWLThing();
			case 1:
				for (OWLClass cls : setOfClasses)
					return cls;
			}
			return OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(setOfClasses);
		}
		Set<OWLClassExpression> setOfClassEx = new HashSet<>();
		for (ConceptTreeNode child : xNode.getChildren())
		{
			OWLClassExpression childClass = visitConcept(child);
			// The child's reaching role becomes the property of the existential restriction.
			OWLObjectPropertyExpression role = child.getReachingRole();
			setOfClassEx.add(OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(role,
					childClass));
		}
		// The node's own classes join the existentials. For example, node x with class A and child
		// y with class B via R gives A ⊓ ∃R.B.
		setOfClassEx.addAll(xNode.getSetOfClasses());
		// Because setOfClassEx is a set, identical existentials from different children collapse
		// into one conjunct.
		if (setOfClassEx.size() == 1)
			for (OWLClassExpression cls : setOfClassEx)
				return cls;
		return OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(setOfClassEx);
	}
}
