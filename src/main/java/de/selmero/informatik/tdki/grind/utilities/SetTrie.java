package de.selmero.informatik.tdki.grind.utilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class implements a modified trie.
 * @param <T> the type of elements of the trie.
 */
public class SetTrie<T> {

    // The comparator used for arranging the children of each node.
    private final Comparator<T> comparator;

    // The root of the Trie.
    private final Node<T> root;

    /**
     * Construct empty trie with superset minimizing operations.
     *
     * @param comparator the comparator used for arranging the children of each
     *                   node.
     */

    public SetTrie(final Comparator<T> comparator) {
        this.root = new Node<>(comparator);
        this.comparator = comparator;
    }

    /**
     * Check if a subset of {@code sortedSet} is stored.
     *
     * @param sortedSet the set to be checked.
     * @return is a subset of {@code sortedSet} stored?
     */
    public boolean containsSubsetOf(final SortedSet<T> sortedSet) {
        return containsSubsetOf(sortedSet, root);
    }

    /**
     * Queries must be TreeSets sorted by the trie's comparator. The copies below keep that
     * ordering.
     */
    private boolean containsSubsetOf(
            final SortedSet<T> sortedSet, final Node<T> node) {

        // Reaching a non-root leaf means a whole stored path was matched by query elements. The
        // root is excluded so that an empty trie yields false.
        if (node.isLeaf() && node != root) {
            return true;
        }
        if (sortedSet.isEmpty()) {
            return false;
        }

        boolean found = false;
        // Each element is either used to descend or skipped. Example: {A,C} is found for query
        // {A,B,C} by taking A, skipping B and taking C.
        if (node.hasChild(sortedSet.first())) {
            Node<T> nextNode = node.getChild(sortedSet.first());
            SortedSet<T> copy = new TreeSet<>(
                    ((TreeSet<T>) sortedSet)
                            .tailSet(sortedSet.first(), false)
            );
            found = containsSubsetOf(copy, nextNode);
        }
        if (!found) {
            SortedSet<T> copy = new TreeSet<>(
                    ((TreeSet<T>) sortedSet)
                            .tailSet(sortedSet.first(), false)
            );

            return containsSubsetOf(copy, node);
        } else {
            return true;
        }
    }

    /**
     * @return Does the set trie contain no set?
     */
    public boolean isEmpty() {
        return root.isLeaf();
    }

    /**
     * Pop the first sequence in the trie.
     *
     * @return The removed set.
     */
    public SortedSet<T> popFirst() {
        SortedSet<T> result = new TreeSet<>(comparator);
        Node<T> node = root;

        // Follows the smallest child down to a leaf. On an empty trie this returns an empty set
        // and removes nothing.
        while (!(node.isLeaf())) {
            node = node.getFirstChild();
            result.add(node.getValue());
        }
        removeBranch(node);
        return result;
    }

    /**
     * Pop a sequence with lowest cardinality in the trie.
     *
     * @return The removed set.
     */
    public SortedSet<T> popMin() {
        SortedSet<T> result = new TreeSet<>(comparator);
        Node<T> node = root;

        // Example: for a shortest set {A,B,C} the cardinalities along its path are root 3, A 3, B
        // 2, C 1. Each step below looks for one less.
        for (Node child : root.getChildren()) {
            if (child.getMinCardinality() == root.getMinCardinality()) {
                node = child;
                result.add(node.getValue());
                break;
            }
        }

        while (!(node.isLeaf())) {
            for (Node child : node.getChildren()) {
                if (child.getMinCardinality() == node.getMinCardinality() - 1) {
                    node = child;
                    break;
                }
            }
            result.add(node.getValue());
        }
        removeBranch(node);

        return result;
    }

    /**
     * Remove all supersets of a given set.
     *
     * @param sortedSet The given set.
     */
    public void removeSupersets(final SortedSet<T> sortedSet) {
        List<Node<T>> nodesToRemove = new ArrayList<>();

        // A copy is passed because the search consumes the set through tail views.
        findSupersets(root, new TreeSet<>(sortedSet), nodesToRemove);

        // Removal happens after the search, so the tree is not changed while it is being
        // traversed.
        for (Node<T> node : nodesToRemove) {
            removeBranch(node);
        }
    }

    /**
     * Insert a sorted sequence {@code sortedSet} into the Trie. Superset of the
     * set are removed.
     *
     * @param sortedSet the sorted sequence being inserted.
     * @return is {@code sortedSet} a new (not necessarily minimal) set of the
     * trie?
     */
    public boolean insert(final SortedSet<T> sortedSet) {
        // An equal set counts as a subset, so duplicates are rejected and the trie is left
        // unchanged. An empty set is reported as new but adds no path.
        if (containsSubsetOf(sortedSet)) {
            return false;
        }

        List<Node<T>> nodesToRemove = new ArrayList<>();

        // Supersets are removed before inserting. Otherwise the new set, being a superset of
        // itself, would be found and removed.
        findSupersets(root, new TreeSet<>(sortedSet), nodesToRemove);

        for (Node<T> node : nodesToRemove) {
            removeBranch(node);
        }

        insertNonExisting(sortedSet);

        return true;
    }

    /**
     * Compute the set of all maximal paths in the trie.
     *
     * @return the set of all maximal paths.
     */
    public Set<Set<T>> toSetOfSets() {
        Set<Set<T>> result = new HashSet<>();
        Set<T> currentSet = new HashSet<>();

        constructSetOfSets(root, currentSet, result);

        return result;
    }

    private void constructSetOfSets(
            final Node<T> node,
            final Set<T> currentSet,
            final Set<Set<T>> result) {

        if (node.isLeaf() && node != root) {

            result.add(currentSet);
            return;
        }

        for (Node<T> child : node.getChildren()) {
            // Each branch gets its own copy, so sibling paths do not share one set.
            Set<T> newCurrent = new HashSet<>(currentSet);
            newCurrent.add(child.getValue());
            constructSetOfSets(child, newCurrent, result);
        }
    }

    private void insertNonExisting(final SortedSet<T> sortedSet) {
        // The height counts down along the path. Example: {A,B,C} gives A 3, B 2, C 1, and the
        // root 3.
        int newHeight = sortedSet.size();

        Node<T> currentNode = root;
        if (!sortedSet.isEmpty() && root.getMinCardinality() > newHeight) {
            root.setMinCardinality(newHeight);
        }
        for (T element : sortedSet) {

            if (currentNode.hasChild(element)) {
                currentNode = currentNode.getChild(element);
            } else {
                currentNode = currentNode.addChild(element, currentNode);
            }
            // Values are only lowered here, because other sets may pass through shared nodes.
            if (currentNode.getMinCardinality() > newHeight) {
                currentNode.setMinCardinality(newHeight);
            }
            newHeight--;
        }
    }

    /**
     * Recomputes minima from the children up to the root. The root adds no 1 because it holds no
     * element. A root without children gets Integer.MAX_VALUE again.
     */
    private void arrangeHeight(final Node<T> node) {
        if (node == null) {
            return;
        }
        int minChildCardinality = Integer.MAX_VALUE;

        for (Node<T> child : node.getChildren()) {
            if (child.getMinCardinality() < minChildCardinality) {
                minChildCardinality = child.getMinCardinality();
            }
        }

        if (node == root) {
            node.setMinCardinality(minChildCardinality);
        } else {
            node.setMinCardinality(minChildCardinality + 1);
        }

        arrangeHeight(node.getParent());
    }

    @Override
    public String toString() {
        return root.toString();
    }

    private void removeBranch(final Node<T> node) {
        if (node == root) {
            return;
        }
        Node<T> par = node.getParent();

        // Walk up while the branch is not shared with other sets.
        Node<T> x = node;
        // par ends at the first ancestor that has other children, or at the root. Everything from
        // x down belongs to this branch only.
        while (par.getNumberOfChildren() == 1 && par != root) {
            x = par;
            par = x.getParent();
        }
        x.setParent(null);
        par.removeChild(x.getValue());

        // Only ancestors of the removed branch can change, so recomputation starts at par.
        arrangeHeight(par);
    }

    /**
     * @return the current minimal cardinality of a set in the trie.
     */
    public int getMinCardinality() {
        return root.getMinCardinality();
    }

    /**
     * Find the nodes below {@code node} ending a superset of
     * {@code sortedSet}.
     * @param node the node of the trie to search below it.
     * @param sortedSet the set to search for.
     * @param nodesToRemove the current list of removed nodes,
     */
    private void findSupersets(final Node<T> node,
                                      final TreeSet<T> sortedSet,
                                      final List<Node<T>> nodesToRemove) {

        // Every element has been matched, so each path through this node is a superset and the
        // whole subtree is collected.
        if (sortedSet.isEmpty()) {
            nodesToRemove.add(node);
            return;
        }
        if (node.isLeaf()) {
            return;
        }

        T value = sortedSet.first();

        for (Node<T> child : node.getChildren()) {

            // A smaller child can be an extra element of a superset, so the same remaining set is
            // searched below it.
            if (comparator.compare(child.getValue(), value) < 0) {
                findSupersets(child, new TreeSet<>(sortedSet), nodesToRemove);
            } else if (comparator.compare(child.getValue(), value) == 0) {
                findSupersets(
                        child,
                        new TreeSet<>(sortedSet.tailSet(value, false)),
                        nodesToRemove);
            } else {
                // Paths are ascending, so the needed element cannot occur below this child or any
                // later, larger sibling.
                break;
            }
        }
    }
}
