/*
 * Node of a tree over query variables. Each node holds one variable, the classes asserted for it,
 * and a link to its parent together with the role that reaches it from that parent. Trees are
 * built top-down with addChild, which sets both directions of the link, while a root keeps a null
 * parent and reaching role. Children live in a HashSet without overridden equality, so they are
 * told apart by identity, and toString prints the whole subtree recursively.
 */
package de.selmero.informatik.tdki.grind2.utilities;

import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class ConceptTreeNode {
    Variable x;
    Set<OWLClass> setOfClasses;
    ConceptTreeNode parent;
    OWLObjectProperty reachingRole;
    Set<ConceptTreeNode> children;

    public ConceptTreeNode(Variable x) {
        this.x = x;
        this.setOfClasses = new HashSet<>();
        this.children = new HashSet<>();
        this.reachingRole = null;
    }

    public void addClass(OWLClass cls) {
        setOfClasses.add(cls);
    }

    /**
     * pre condition: y is a new tree node that is not yet inside the tree we just build
     */
    public void addChild(ConceptTreeNode y, OWLObjectProperty role) {
        // establish connection in both directions
        y.parent = this;
        y.reachingRole = role;
        children.add(y);
    }

    public Set<ConceptTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Set<OWLClass> getSetOfClasses() {
        return setOfClasses;
    }

    public OWLObjectProperty getReachingRole() {
        return reachingRole;
    }

    public Variable getX() {
        return x;
    }

    @Override
    public String toString() {
        String result = "(node=" + x + ", classes=" + setOfClasses +
                ", reachingRole=" + reachingRole + ", children=" + children + ")";
        return result;
    }

}
