package de.selmero.informatik.tdki.grind2.cq;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * This is a wrapper class for all the information required to characterize a
 * partition of a query q.
 *
 */
public class Partition {

    /** The core of this partition. This is a sub-query of q. */
    private final CQ rPart;

    /** The root parent variables of the partition's trees. */
    private final List<Variable> treeRootParents;

    /** The roots of the partition's trees. */
    private final List<Variable> treeRoots;

    /**
     * The roles connecting the root parents to the root variables of the
     * partition's trees.
     */
    private final List<OWLObjectProperty> treeRootRoles;

    /** The partition's trees. */
    private final List<TreeCQ> trees;

    /** The indices of answer variables occurring in the core of this partition. */
    private final Set<Integer> allAvarIndices;

    /** The variables of the core that are identified with answer variables. */
    private final Set<Variable> identifiedAvarsInR;

    /**
     * The lists are kept as passed in and feed equals and hashCode, so changing them after
     * construction changes this partition's identity in hash-based sets. The two index sets below
     * are derived from rPart alone.
     */
    public Partition(CQ rPart, List<Variable> treeRootParents,
            List<Variable> treeRoots, List<OWLObjectProperty> treeRootRoles,
            List<TreeCQ> trees) {
        this.rPart = rPart;
        this.treeRootParents = treeRootParents;
        this.treeRoots = treeRoots;
        this.treeRootRoles = treeRootRoles;
        this.trees = trees;
        this.allAvarIndices = new HashSet<>();
        for (Variable x : this.rPart.getAvars()) {
            this.allAvarIndices.addAll(x.getIndices());
        }
        // allAvarIndices must be complete before fillIdAvarsInR runs, because that method tests
        // every core variable against it.
        this.identifiedAvarsInR = new HashSet<>();
        this.fillIdAvarsInR();
    }

    /**
     * Collects every core variable that shares at least one index with an answer variable of the
     * core. The answer variables themselves are included whenever their index sets are non-empty.
     */
    private void fillIdAvarsInR() {
        for (Variable x : this.getrPart().getVars()) {
            if (!Sets.intersection(x.getIndices(), allAvarIndices).isEmpty()) {
                identifiedAvarsInR.add(x);
            }
        }
    }

    public CQ getCore() {
        return this.rPart;
    }

    public Set<Integer> getAllAvarIndices() {
        return this.allAvarIndices;
    }

    /**
     * Get the parents of the roots of the partition's trees.
     *
     * @return the parents of the roots of the partition's trees
     */
    public List<Variable> getTreeRootParents() {
        return treeRootParents;
    }

    /**
     * Get the roots of the partition's trees.
     *
     * @return the roots of the partition's trees
     */
    public List<Variable> getTreeRoots() {
        return treeRoots;
    }

    /**
     * Get the roles connecting the parents of the roots of the trees with the
     * roots themselves.
     *
     * @return the roles connecting the parents of the roots of the trees with
     * the roots themselves
     */
    public List<OWLObjectProperty> getTreeRootRoles() {
        return treeRootRoles;
    }

    /**
     * Returns the trees of the partition.
     *
     * @return the trees of the partition
     */
    public List<TreeCQ> getTrees() {
        return trees;
    }

    /**
     * Returns the core of the partition.
     *
     * @return the core of the partition
     */
    public CQ getrPart() {
        return rPart;
    }

    /**
     * Returns the mapping from those answer variables in R to those answer
     * variables in p that are needed later to fill the holes. This method
     * also checks whether the given rooted query p maps to the core of this
     * partition, i.e. whether the starting condition is true.
     *
     * @param p the given rooted conjunctive query, i.e. q|_Y
     * @return a mapping from R to p of answer variables
     * @throws CQException if no matching p variable exists for some variable
     * of R
     */
    public Map<Variable, Variable> computeR2pAvarMap(RootedCQ p)
            throws CQException {
        // Each identified variable of R is mapped to the first p variable, in p.getVars()
        // iteration order, whose answer indices cover its own. Both sides are taken against
        // pAvarIndices. If rVar has no such indices, containsAll of an empty set is true and the
        // first p variable is taken. An empty identifiedAvarsInR yields an empty map.
        Map<Variable, Variable> r2pAvarMap;
        r2pAvarMap = new HashMap<>();
        Set<Integer> pAvarIndices = new HashSet<>();
        for (Variable x : p.getAvars()) {
            pAvarIndices.addAll(x.getIndices());
        }
        l1:
        for (Variable rVar : this.identifiedAvarsInR) {
            for (Variable pVar : p.getVars()) {
                Set<Integer> pVarAvarIndices = pVar
                        .getAvarIndices(pAvarIndices);
                Set<Integer> rVarAvarIndices = rVar
                        .getAvarIndices(pAvarIndices);
                if (pVarAvarIndices.containsAll(rVarAvarIndices)) {
                    // the start condition is true. Map rVar onto pVar.
                    r2pAvarMap.put(rVar, pVar);
                    // found matching pVar, go to next rVar
                    continue l1;
                }
            }
            // Reached only when no p variable covers rVar, meaning the starting condition fails
            // for this p.
            throw new CQException("[" + getClass().getSimpleName()
                    + "] Could not find matching p variable for " + rVar + "!");
        }
        return r2pAvarMap;
    }

    /**
     * Generates the set of those splittings of this partition that are valid
     * in a p of type q|_Y.
     *
     * @param p the given p of type q|_Y
     * @return the valid splittings
     * @throws CQException
     */
    public Set<Splitting> generateSplittings(RootedCQ p) throws CQException {
        // Throws before any enumeration if the starting condition fails.
        Map<Variable, Variable> r2pAvarMap = this.computeR2pAvarMap(p);
        List<Variable> listOfTargets = Lists.newArrayList(p.getVars());
        List<Variable> listOfPositions
                = Lists.newArrayList(this.getrPart().getVars());
        int numberOfPositions = listOfPositions.size();

        // the parray consists of lists of variables
        // 0: list of all positions in q
        // 1: if this position holds a variable which is already split, we have
        // its target here.
        Variable[][] positions2Targets
                = new Variable[2][numberOfPositions];

        // for each position that is not yet split we need a nu_j function
        // here all these positions are stored
        List<Integer> listOfFreePositions = new ArrayList<>();

        // here it is stored which position corresponds to which
        // free position number
        Map<Integer, Integer> position2FreePositionMap = new HashMap<>();
        // Identified answer variables get a fixed target from r2pAvarMap. Every other core
        // variable is a free position, and its target is enumerated below.
        int numberOfFreePositions = 0;

        // fill positions2Targets and listOfFreePositions
        for (int i = 0; i < numberOfPositions; i++) {
            Variable x = listOfPositions.get(i);
            positions2Targets[0][i] = x;
            if (this.identifiedAvarsInR.contains(x)) {
                // this is already split
                if (!r2pAvarMap.containsKey(x)) {
                    throw new CQException("[" + getClass().getSimpleName()
                            + "] Could not find matching p variable for " + x
                            + "!");
                }
                positions2Targets[1][i] = r2pAvarMap.get(x);
            } else {
                // this position in q maps to a free variable in R
                listOfFreePositions.add(i);
                position2FreePositionMap.put(i, numberOfFreePositions);
                numberOfFreePositions++;
            }
        }
        int numberOfTargets = listOfTargets.size();
        // Every assignment of targets to free positions is one number in base numberOfTargets with
        // numberOfFreePositions digits. For example, 3 targets and 2 free positions give 9
        // candidates. With no free positions there is exactly one candidate. With free positions
        // but no targets there are none. The (int) cast of Math.pow clamps at Integer.MAX_VALUE.
        int numberOfPVarsTOTHEnumberOfFreePositions
                = (int) Math.pow(numberOfTargets, numberOfFreePositions);
        Set<Splitting> resultSplittings = new HashSet<>();
        for (int counterBaseN = 0; counterBaseN
                < numberOfPVarsTOTHEnumberOfFreePositions; counterBaseN++) {
            Map<Variable, Variable> nu = new HashMap<>();
            for (int j = 0; j < numberOfPositions; j++) {
                if (listOfFreePositions.contains(j)) {
                    // position j in q corresponds to a free position in R
                    int freePosition = position2FreePositionMap.get(j);
                    Variable qVar = positions2Targets[0][j];
                    int powernumberForFreeposition
                            = (int) Math.pow(numberOfTargets, freePosition);
                    // Digit number freePosition of the counter picks the target. Example: counter
                    // 7 with 3 targets gives free position 0 the digit 7 % 3 = 1 and free position
                    // 1 the digit (7 / 3) % 3 = 2.
                    int counterDigitForFreepos = (counterBaseN
                            / powernumberForFreeposition) % numberOfTargets;
                    Variable pVar
                            = listOfTargets.get(counterDigitForFreepos);
                    nu.put(qVar, pVar);
                } else {
                    // position holds an identified answer variable, use its
                    // target in p
                    Variable qVar = positions2Targets[0][j];
                    Variable pVar = positions2Targets[1][j];
                    nu.put(qVar, pVar);
                }
            }
            Splitting newSplit = new Splitting(this, nu);
            // Only candidates for which atomsExistingIn(p) holds are kept. The set merges
            // splittings that Splitting's equals treats as equal.
            if (newSplit.atomsExistingIn(p)) {
                resultSplittings.add(newSplit);
            }
        }
        return resultSplittings;
    }

    @Override
    public String toString() {
        return "Partition{" + "rPart=" + rPart + ", treeRootParents="
                + treeRootParents + ", treeRoots=" + treeRoots
                + ", treeRootRoles=" + treeRootRoles + ", trees=" + trees + '}';
    }

    /**
     * Uses the same five fields as equals. The derived index sets are left out because they follow
     * from rPart, and the lists compare element by element in order.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.rPart);
        hash = 29 * hash + Objects.hashCode(this.treeRootParents);
        hash = 29 * hash + Objects.hashCode(this.treeRoots);
        hash = 29 * hash + Objects.hashCode(this.treeRootRoles);
        hash = 29 * hash + Objects.hashCode(this.trees);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Partition other = (Partition) obj;
        if (!Objects.equals(this.rPart, other.rPart)) {
            return false;
        }
        if (!Objects.equals(this.treeRootParents, other.treeRootParents)) {
            return false;
        }
        if (!Objects.equals(this.treeRoots, other.treeRoots)) {
            return false;
        }
        if (!Objects.equals(this.treeRootRoles, other.treeRootRoles)) {
            return false;
        }
        if (!Objects.equals(this.trees, other.trees)) {
            return false;
        }
        return true;
    }

}
