/*
 * A tree-shaped query whose single answer variable is its root, turned into an OWL class
 * expression. The constructor fixes the answer set to the root, rejects a root outside the query's
 * variables or a non-tree shape with CQException, and then draws a fresh class name from the
 * shared CQContext. getConcept fills the tree nodes from the atoms and walks them from the root,
 * turning each child edge into an existential restriction and joining a node's parts by
 * intersection.
 */
package de.selmero.informatik.tdki.grind2.cq;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.context.CQContext;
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

public class ConCQ extends CQ {

    private Variable root;
    private OWLClass freshConceptname;

    public ConCQ(Set<Atom> setOfAtoms, Variable root) throws CQException {
        // The answer set is always the singleton root, and vars comes only from atoms, so the root
        // must appear in some atom for the check below to pass.
        super(Sets.newHashSet(root), setOfAtoms);
        this.root = root;
        if (!getVars().contains(root)) {
            throw new CQException("[" + getClass().getSimpleName() + "] Tried to construct TreeCQ with root not in vars!");
        }
        if (!isTreeShaped()) {
            throw new CQException("[" + getClass().getSimpleName() + "] Tried to construct non-treeshaped TreeCQ!");
        }
        // The name is "A_C" followed by the CQContext counter value, created together with the
        // context's getPm() result.
        freshConceptname = OWLManager.getOWLDataFactory().getOWLClass(
                "A_C" + CQContext.getINSTANCE().getCounter(), CQContext.getINSTANCE().getPm());
    }

    public OWLClass getFreshConceptname() {
        return freshConceptname;
    }

    /**
     * Like isTreeCQWithRoot but without the test that every other variable has exactly one
     * incoming role atom; being final, the check the constructor runs cannot be replaced by a
     * subclass.
     */
    public final boolean isTreeShaped() {
        if (indegree(root) != 0) {
            return false;
        }
        if (!isConnected()) {
            return false;
        }

        Set<List<Variable>> setOfTuples = new HashSet<>();
        for (Atom at : getSetOfAtoms()) {
            if (at instanceof RoleAtom) {
                List<Variable> tuple = new ArrayList<>();
                tuple.add(((RoleAtom) at).getXVar());
                tuple.add(((RoleAtom) at).getYVar());
                if (setOfTuples.contains(tuple)) {
                    return false;
                } else {
                    setOfTuples.add(tuple);
                }
            }
        }

        if (!(isAcyclic())) {
            return false;
        }
        return true;
    }

    public OWLClassExpression getConcept() throws CQException {
        // If the query contains no atoms, treat it as TOP
        if (getSetOfAtoms().isEmpty()) {
            return OWLManager.createOWLOntologyManager().getOWLDataFactory().getOWLThing();
        }
        Map<Variable, ConceptTreeNode> vars2TreeNodeMap = new HashMap<>();
        fillTreeNodes(vars2TreeNodeMap);

        return visitConcept(vars2TreeNodeMap.get(root));
    }

    private OWLClassExpression visitConcept(ConceptTreeNode xNode) {
        // A leaf becomes owl:Thing with no classes, the class itself with one, or their
        // intersection otherwise; an inner node becomes the intersection of its classes and one
        // existential restriction per child. Example: A(x), r(x,y), B(y) rooted at x gives A and
        // (r some B).
        if (xNode.isLeaf()) {
            Set<OWLClass> setOfClasses = xNode.getSetOfClasses();
            switch (setOfClasses.size()) {
                case 0:
                    return OWLManager.getOWLDataFactory().getOWLThing();
                case 1:
                    for (OWLClass cls : setOfClasses) {
                        return cls;
                    }
                default:
                    return OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(setOfClasses);
            }
        } else {
            Set<OWLClassExpression> setOfClassEx = new HashSet<>();
            for (ConceptTreeNode child : xNode.getChildren()) {
                OWLClassExpression childClass = visitConcept(child);
                OWLObjectPropertyExpression role = child.getReachingRole();
                setOfClassEx.add(OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(role, childClass));
            }
            setOfClassEx.addAll(xNode.getSetOfClasses());
            if (setOfClassEx.size() == 1) {
                for (OWLClassExpression cls : setOfClassEx) {
                    return cls;
                }
            } else {
                return OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(setOfClassEx);
            }
        }
        // This case should never be reached...
        return null;
    }
}
