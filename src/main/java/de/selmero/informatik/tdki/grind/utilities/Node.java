package de.selmero.informatik.tdki.grind.utilities;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Trie node used by SetTrie. Children are keyed by their value and ordered by the comparator. Only
 * the root has a null value.
 */
class Node<T> {

    private final T value;
    private Node<T> parent;

    // Children of this node.
    private final SortedMap<T, Node<T>> children;

    // Comparator to order the children.
    private final Comparator<T> comparator;

    // Minimal cardinality of a set in the subtree below.
    private int minCardinality;

    /**
     * This is a constructor for the root node only.
     * @param comparator the internal comparator for children within a node.
     */
    public Node(final Comparator<T> comparator) {
        this.value = null;
        this.parent = null;
        this.children = new TreeMap<>(comparator);
        this.comparator = comparator;
        // Integer.MAX_VALUE means that no set passes through this node yet.
        this.minCardinality = Integer.MAX_VALUE;
    }

    /**
     * The constructor for value bearing children.
     * @param value the value of the node.
     * @param parent the parent of the node.
     */
    private Node(final T value, final Node<T> parent) {
        this.value = value;
        this.parent = parent;
        // Every node takes its parent's comparator, so the whole tree uses one ordering.
        this.comparator = parent.comparator;
        children = new TreeMap<>(parent.comparator);
        this.minCardinality = Integer.MAX_VALUE;
    }

    /**
     * @return the value of the node.
     */
    public T getValue() {
        return value;
    }

    /**
     * @return the number of children of the node.
     */
    public int getNumberOfChildren() {
        return children.size();
    }

    /**
     * Remove the child with value {@code value} from the set of the children.
     * @param value the value of the child to be removed.
     */
    public void removeChild(final T value) {
        // Only this node's link is dropped. The removed child keeps its own parent reference.
        children.remove(value);
    }

    /**
     * @param o the value be checked for existence of such a child.
     * @return does the node have such a child?
     */
    public boolean hasChild(final T o) {
        return children.containsKey(o);
    }

    /**
     * Get the first child of the node.
     * @return the first child of the node.
     */
    public Node<T> getFirstChild() {
        // firstKey throws NoSuchElementException on a leaf, so callers check isLeaf first.
        return children.get(children.firstKey());
    }

    /**
     * @return the parent of the node.
     */
    public Node<T> getParent() {
        return parent;
    }

    /**
     * Get the child stored under the given value in the map used inside to
     * locate children.
     * @param o the value of the child.
     * @return the child with value {@code o}.
     */
    public Node<T> getChild(final T o) {
        return children.get(o);
    }

    /**
     * @return is the node a leaf?
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Add a child to the current node.
     * @param value of the child.
     * @param parent of the child.
     * @return the new child.
     */
    public Node<T> addChild(final T value,
                            final Node<T> parent) {
        // The stored parent is the argument, not this node. SetTrie always passes the receiver.
        Node<T> child = new Node<>(value, parent);
        children.put(value, child);
        return child;
    }

    /**
     * @return all children of the node.
     */
    public Collection<Node<T>> getChildren() {
        // This is a live view of the map, so later additions and removals show up in it.
        return children.values();
    }

    @Override
    public String toString() {
        // Only the children are printed, not this node's value.
        return children.toString();
    }

    /**
     * Set the parent of the node.
     * @param parent the new parent.
     */
    public void setParent(final Node<T> parent) {
        this.parent = parent;
    }

    /**
     * @return minimal cardinality of all sets in the subtree below the node.
     */
    public int getMinCardinality() {
        // For a non-root node this counts the node itself plus the elements below it on the
        // shortest set through it. For the root it is the smallest set size.
        return minCardinality;
    }

    /**
     * Set the minimal cardinality below that node.
     * @param minCardinality is the minimal cardinality below the node.
     */
    public void setMinCardinality(final int minCardinality) {
        this.minCardinality = minCardinality;
    }
}
