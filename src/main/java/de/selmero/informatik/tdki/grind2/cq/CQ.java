/*
 * Represents a conjunctive query as a set of class and role atoms plus a set of answer variables,
 * and sorts it into one of the type codes through a chain of shape tests. The shape tests share
 * graph helpers: a connectivity check over an undirected graph, a cycle check over the directed
 * role graph, and counts of incoming and outgoing role atoms. getCore prunes removable leaf role
 * atoms. getPartition splits the query into a part R, built on the core plus chosen variables, and
 * the trees hanging off R. getAllPartitions runs getPartition for every subset of tree variables.
 * The variable set is derived from the atoms once, at construction.
 */
package de.selmero.informatik.tdki.grind2.cq;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.ConceptTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.ConnectivityInspector;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedPseudograph;
import org.jgrapht.graph.Pseudograph;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class CQ {

    private static final double ATOMPROB = 0.1;
    private static final double AVARPROB = 0.4;
    /**
     * Type codes returned by getType; GENERALCQ is the fallback when no more specific shape
     * matches.
     */
    public static final int GENERALCQ = 0;
    public static final int ROOTEDCQ = 1;
    public static final int TQCQ = 2;
    public static final int AVARCQ = 3;
    public static final int CONCQ = 4;
    public static final int AQ = 5;

    public static double getATOMPROB() {
        return ATOMPROB;
    }

    public static double getAVARPROB() {
        return AVARPROB;
    }

    /**
     * getSetOfAtoms hands this set out directly, while vars is computed from it only once, so
     * mutating the returned set leaves vars stale.
     */
    private final Set<Atom> setOfAtoms;
    /**
     * avars is copied on construction but returned as the live set; vars holds every variable
     * occurring in some atom, so an answer variable that appears in no atom is in avars but not in
     * vars.
     */
    Set<Variable> avars, vars;

    public CQ(Set<Variable> avars, Set<Atom> setOfAtoms) {
        // Copying both input sets means later changes to the caller's sets do not reach this
        // query.
        this.setOfAtoms = new HashSet<>(setOfAtoms);
        this.avars = new HashSet<>(avars);
        // vars is filled only from atoms, so a query with no atoms has empty vars even when avars
        // is not empty.
        vars = new HashSet<>();

        for (Atom a : this.setOfAtoms) {
            vars.addAll(a.getVars());
        }
    }

    public Set<Variable> getAvars() {
        return avars;
    }

    public Set<Atom> getSetOfAtoms() {
        return setOfAtoms;
    }

    public final Set<Variable> getVars() {
        return vars;
    }

    /**
     * Tests run from most to least specific and the first match wins; a disconnected query, or one
     * without answer variables, is GENERALCQ before any other test runs. Example: atoms {A(x)}
     * with avars {x} pass isAQ and return AQ, even though they also form a tree rooted at x.
     */
    public int getType() throws CQException {
        if (!isConnected()) {
            return GENERALCQ;
        }
        if (getAvars().isEmpty()) {
            return GENERALCQ;
        }

        if (isAQ()) {
            return AQ;
        } else if (isConCQ()) {
            return CONCQ;
        } else if (isAvarCQ()) {
            return AVARCQ;
        } else if (isTqCQ()) {
            return TQCQ;
        } else if (isRootedCQ()) {
            return ROOTEDCQ;
        } else {
            return GENERALCQ;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Methods for AQ">
    public boolean isAQ() {
        // Requires exactly one answer variable and exactly one atom, which must not be a role
        // atom; the atom's variable is not compared with the answer variable.
        if (avars.size() != 1) {
            return false;
        }
        if (setOfAtoms.size() != 1) {
            return false;
        }
        Atom singleAtom = setOfAtoms.iterator().next();
        if (singleAtom instanceof RoleAtom) {
            return false;
        }
        return true;
    }

    public AQ asAQ() throws CQException {
        return new AQ(getAvars(), getSetOfAtoms());
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Methods for CONCQ">
    public boolean isConCQ() {
        // The single answer variable is taken as root and must then pass the full tree test.
        if (getAvars().size() != 1) {
            return false;
        }
        Variable root = getAvars().iterator().next();
        return isTreeCQWithRoot(root);
    }

    public ConCQ asConCQ() throws CQException {
        Variable root = getAvars().iterator().next();
        return new ConCQ(getSetOfAtoms(), root);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Methods for TreeCQ">
    public boolean isTreeCQWithRoot(Variable root) {
        // Tree conditions are checked in order: the root has no incoming role atom, every other
        // variable has exactly one, the query is connected, no two role atoms join the same
        // ordered pair, and the directed role graph has no cycle. Example: r(x,y), s(x,z) with
        // root x passes; adding t(z,y) gives y two incoming atoms and fails.
        if (indegree(root) != 0) {
            return false;
        }
        Set<Variable> varsWithoutRoot = new HashSet<>(getVars());
        varsWithoutRoot.remove(root);
        for (Variable x : varsWithoutRoot) {
            if (indegree(x) != 1) {
                return false;
            }
        }
        if (!isConnected()) {
            return false;
        }
        // Ordered pairs are stored as two-element lists, so list equality detects a second role
        // atom from the same x to the same y.
        Set<List<Variable>> setOfXandY = new HashSet<>();
        for (Atom at : setOfAtoms) {
            if (at instanceof RoleAtom) {
                List<Variable> xAndY = new ArrayList<>();
                xAndY.add(((RoleAtom) at).getXVar());
                xAndY.add(((RoleAtom) at).getYVar());
                if (setOfXandY.contains(xAndY)) {
                    return false;
                } else {
                    setOfXandY.add(xAndY);
                }
            }
        }
        if (!(isAcyclic())) {
            return false;
        }
        return true;
    }

    public TreeCQ asTreeCQWithRoot(Variable root) throws CQException {
        return new TreeCQ(getSetOfAtoms(), root);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Methods for AVARCQ">
    public boolean isAvarCQ() {
        // True when the variables of all atoms are exactly the answer variables, so there is no
        // existential variable; an empty avars set is rejected first. Example: r(x,y) with avars
        // {x,y} passes, with avars {x} it fails.
        if (avars.isEmpty()) {
            return false;
        }
        Set<Variable> setOfAllVars = new HashSet<>();
        for (Atom a : setOfAtoms) {
            setOfAllVars.addAll(a.getVars());
        }
        if (!setOfAllVars.equals(avars)) {
            return false;
        }
        return true;
    }

    public AvarCQ asAvarCQ() throws CQException {
        return new AvarCQ(getAvars(), getSetOfAtoms());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods for TQCQ">
    public boolean isTqCQ() throws CQException {
        // Accepts the query only when the core's variables equal the answer variables, so every
        // existential variable must be prunable by getCore.
        CQ core = this.getCore();
        if (!(core.getVars().equals(this.getAvars()))) {
            return false;
        }
        return true;
    }

    public TqCQ asTqCQ() throws CQException {
        return new TqCQ(getAvars(), getSetOfAtoms());
    }

    // </editor-fold> --------------------
    // <editor-fold defaultstate="collapsed" desc="Methods for RootedCQ">
    public boolean isRootedCQ() {
        // Only needs a non-empty answer set and connectivity; getType reaches this after the
        // stricter tests have failed.
        if (getAvars().isEmpty()) {
            return false;
        }
        if (!isConnected()) {
            return false;
        }
        return true;
    }

    public RootedCQ asRootedCQ() throws CQException {
        return new RootedCQ(getAvars(), getSetOfAtoms());
    }
    // </editor-fold> --------------------

    // <editor-fold defaultstate="collapsed" desc="Some graph-methods">
    /**
     * This method constructs the Gaifman graph, i.e., a graph of all nodes
     * (existential variables), that are connected by at least one role atom.
     * Then a corresponding ConnectivityInspector is used to decide, whether the
     * graph is connected.
     *
     * @return
     */
    public final boolean isConnected() {
        // Class atoms add their variable as an isolated vertex, so a variable used only in class
        // atoms makes the graph disconnected; e.g. A(x), B(y) gives two vertices with no edge and
        // returns false. A pseudograph accepts the loops and parallel edges that atoms like r(x,x)
        // or r(x,y), s(x,y) produce.
        UndirectedGraph<Variable, DefaultEdge> g = new Pseudograph<>(DefaultEdge.class);
        for (Atom at : setOfAtoms) {
            if (at instanceof ClassAtom) {
                g.addVertex(((ClassAtom) at).getVar());
            } else if (at instanceof RoleAtom) {
                RoleAtom rat = (RoleAtom) at;
                g.addVertex(rat.getXVar());
                g.addVertex(rat.getYVar());
                g.addEdge(rat.getXVar(), rat.getYVar());
            }
        }

        /**
         * Treat a query without atoms as a connected query.
         */
        if (g.vertexSet().isEmpty()) {
            return true;
        }

        ConnectivityInspector ci = new ConnectivityInspector(g);
        return ci.isGraphConnected();
    }

    /**
     * This method constructs a graph, that contains all variables of role
     * atoms as nodes, and all roles as edges. If the graph is acyclic, then
     * true is returned, otherwise false.
     *
     * @return
     */
    public final boolean isAcyclic() {
        // Class atoms are ignored here, so a query without role atoms builds an empty graph and
        // counts as acyclic.
        DirectedGraph<Variable, DefaultEdge> g = new DirectedPseudograph<>(DefaultEdge.class);
        for (Atom xAt : setOfAtoms) {
            if (xAt instanceof RoleAtom) {
                g.addVertex(((RoleAtom) xAt).getXVar());
                g.addVertex(((RoleAtom) xAt).getYVar());
                g.addEdge(((RoleAtom) xAt).getXVar(), ((RoleAtom) xAt).getYVar());
            }
        }

        CycleDetector ci = new CycleDetector(g);
        return !ci.detectCycles();
    }

    /**
     * Return the number of outgoing edges for a Variable x.
     *
     * @param x
     * @return
     */
    public final int outdegree(Variable x) {
        int result = 0;
        for (Atom at : setOfAtoms) {
            if (at instanceof RoleAtom) {
                // Counts role atoms, not distinct neighbours: r(x,y) and s(x,y) give x an
                // outdegree of 2.
                if (((RoleAtom) at).getXVar().equals(x)) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Return the number of incoming edges for a Variable x.
     *
     * @param x
     * @return
     */
    public final int indegree(Variable x) {
        int result = 0;
        for (Atom at : setOfAtoms) {
            if (at instanceof RoleAtom) {
                if (((RoleAtom) at).getYVar().equals(x)) {
                    result++;
                }
            }
        }
        return result;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Core computation">
    public CQ getCore() throws CQException {

        // Works on a copy so this query's atoms stay untouched; class atoms are dropped first so
        // they cannot keep a variable alive while role atoms are pruned, and are added back at the
        // end.
        Set<Atom> newAtomSet = new HashSet<>(setOfAtoms);

        /**
         * Remove class atoms
         */
        Set<Atom> removeTheseAtoms = new HashSet<>();
        for (Atom atom : newAtomSet) {
            if (atom instanceof ClassAtom) {
                removeTheseAtoms.add(atom);
            }
        }
        newAtomSet.removeAll(removeTheseAtoms);

        boolean atomRemoved;

        /**
         * Remove deletable role atoms
         */
        do {
            // Each round removes every role atom r(x,y) whose y has no outgoing role atom, is
            // reached by exactly one role atom, and is not a variable for which
            // containsSomeAvarOf(avars) holds; repeating until a round removes nothing peels whole
            // branches. Example: avars {x}, atoms r(x,y), s(y,z): round one removes s(y,z), round
            // two removes r(x,y), round three removes nothing and ends the loop.
            atomRemoved = false;

            Multiset<Variable> xVars = HashMultiset.create();
            Multiset<Variable> yVars = HashMultiset.create();
            // Maps each y to the first role atom seen reaching it; a second atom reaching the same
            // y marks y as non-singleton, so the stored atom is only used when it is the sole one.
            Map<Variable, RoleAtom> y2ratMap = new HashMap<>();
            Set<Variable> nonSingletonYVars = new HashSet<>();
            for (Atom at : newAtomSet) {
                if (at instanceof RoleAtom) {
                    RoleAtom rat = (RoleAtom) at;
                    Variable x = rat.getXVar();
                    Variable y = rat.getYVar();
                    xVars.add(x);
                    yVars.add(y);
                    if (y2ratMap.containsKey(y)) {
                        nonSingletonYVars.add(y);
                    } else {
                        y2ratMap.put(y, rat);
                    }
                }
            }

            yVars.removeAll(xVars); // yVars contains now all y-variables without an outgoing role atom.
            for (Variable x : getVars()) {
                if (x.containsSomeAvarOf(avars)) {
                    // Answer-related variables are never pruned; getVars() is this query's full
                    // variable set, so variables already cut loose in earlier rounds are covered
                    // too.
                    yVars.remove(x);
                }
            }
            // Keep only the leaves that are reached by exactly one role atom
            yVars.removeAll(nonSingletonYVars);

            // After the filters each remaining y occurs once, so each step removes the single role
            // atom reaching it.
            for (Variable y : yVars) {
                if (newAtomSet.remove(y2ratMap.get(y))) {
                    atomRemoved = true;
                }
            }
        } while (atomRemoved);

        /**
         * Now remove class atoms, that are not in the non-deletable role atoms
         */
        Set<Variable> coreVars = new HashSet<>();
        for (Atom at : newAtomSet) {
            coreVars.addAll(at.getVars());
        }

        // On coreVars we now have all variables, that are contained in the remaining role atoms.
        // We append those, that are avars in this CQ
        for (Variable x : getVars()) {
            if (x.containsSomeAvarOf(getAvars())) {
                coreVars.add(x);
            }
        }
        // This way we assured that irrelevant deletable atoms would not make 
        // the following routine to keep a class atom A(x), where A(x) is in
        // the CQ, but no other occurrence of x is left.
        for (Atom at : setOfAtoms) {
            // Class atoms are restored from the original atoms, and only for core variables; in
            // the example above only class atoms on x come back.
            if (at instanceof ClassAtom) {
                ClassAtom cat = (ClassAtom) at;
                if (coreVars.contains(cat.getVar())) {
                    newAtomSet.add(cat);
                }
            }
        }

        // The core keeps this query's answer variables, while its vars are recomputed from the
        // pruned atoms.
        CQ core = new CQ(avars, newAtomSet);

        return core;
    }

    /**
     * The finest partition adds no extra variables to R, so R rests on the core's variables alone.
     */
    public Partition getFinestPartition() throws CQException {
        Set<Variable> emptyset = new HashSet<>();
        return getPartition(emptyset);
    }

    /**
     * Sets.powerSet yields 2^n subsets of the n tree variables, so the work doubles with each one;
     * subsets for which getPartition returns null are skipped, and the HashSet merges partitions
     * that Partition's equals treats as the same.
     */
    public Set<Partition> getAllPartitions() throws CQException {
        Set<Partition> result = new HashSet<>();

        Partition finestPartition = getFinestPartition();

        Set<Variable> allVarsInTrees = new HashSet<>();
        for (TreeCQ tree : finestPartition.getTrees()) {
            allVarsInTrees.addAll(tree.getVars());
        }

        for (Set<Variable> oneTreeVarSet : Sets.powerSet(allVarsInTrees)) {
            Partition partForThisSet = getPartition(oneTreeVarSet);
            if (partForThisSet == null) {
                continue;
            }
            result.add(partForThisSet);
        }

        return result;
    }

    /**
     * This method gets a set of variables which are taken to be added to R via
     * extension with non-root avars and computes the partition.
     *
     * @param additionalVariablesInR
     * @return
     * @throws CQException
     */
    private Partition getPartition(Set<Variable> additionalVariablesInR) throws CQException {
        // R starts as the core's atoms; its variables are the core's variables plus the extra
        // ones, taken as a live union view.
        CQ core = this.getCore();
        Set<Atom> rAtomSet = new HashSet<>(core.getSetOfAtoms());

        Set<Variable> coreVars = core.getVars();
        Set<Variable> rVars = Sets.union(additionalVariablesInR, coreVars);

        // These four lists are filled in step, so index i describes one tree: the parent of its
        // root in R, its root, the role of the connecting atom and the tree query itself.
        List<Variable> treeRootParents = new ArrayList<>();
        List<Variable> treeRoots = new ArrayList<>();
        List<OWLObjectProperty> treeRootRoles = new ArrayList<>();
        List<TreeCQ> trees = new ArrayList<>();

        Set<Variable> rVarAppeared = new HashSet<>();
        // for every atom at
        for (Atom at : getSetOfAtoms()) {
            if (at instanceof ClassAtom) {
                ClassAtom cat = (ClassAtom) at;
                Variable x = cat.getVar();
                if (rVars.contains(x)) {
                    rAtomSet.add(at);
                    rVarAppeared.add(x);
                }
            } else if (at instanceof RoleAtom) {
                RoleAtom rat = (RoleAtom) at;
                Variable x = rat.getXVar();
                Variable y = rat.getYVar();
                // A role atom entering R from outside makes this choice of R invalid and yields
                // null; an atom leaving R from x to y starts a tree rooted at y; atoms with both
                // ends outside R are skipped, as they belong to some tree. Example: core {x},
                // atoms r(x,y), s(y,z): with no extras, r(x,y) records a tree at y holding s(y,z);
                // with extras {z}, s(y,z) enters R and null is returned.
                if ((!rVars.contains(x)) && (rVars.contains(y))) {
                    return null;
                } else if (rVars.contains(x)) {
                    rVarAppeared.add(x);
                    if (rVars.contains(y)) {
                        rAtomSet.add(at);
                        rVarAppeared.add(y);
                    } else {
                        if (!rVars.contains(y)) {
                            treeRootParents.add(x);
                            treeRoots.add(y);
                            treeRootRoles.add(rat.getRole());
                            trees.add(getTreeCQInAcyclicPartAt(y));
                        }
                    }
                }

            }
        }
        // The CQ constructor derives variables only from atoms, so any R variable with no atom of
        // its own gets an owl:Thing class atom to keep it in the new query's vars.
        for (Variable x : rVars) {
            if (!(rVarAppeared.contains(x))) {
                rAtomSet.add(new ClassAtom(OWLManager.getOWLDataFactory().getOWLThing(), x));
            }
        }

        CQ newRAtomCQ = new CQ(getAvars(), rAtomSet);

        /**
         * For this R we found the connected qR, the trees T and the forks
         * connecting the trees back to qR; the partition is built from them.
         */
        return new Partition(newRAtomCQ, treeRootParents, treeRoots, treeRootRoles, trees);
    }

    /**
     * Builds tree nodes for the whole query and collects the atoms below x; a node with no classes
     * and no children yields no atoms, so an owl:Thing atom on x keeps x as a variable. A variable
     * that occurs in no atom gets a TreeCQ with an empty atom set.
     */
    public TreeCQ getTreeCQInAcyclicPartAt(Variable x) throws CQException {
        Map<Variable, ConceptTreeNode> vars2TreeNodeMap = new HashMap<>();
        this.fillTreeNodes(vars2TreeNodeMap);

        if (vars2TreeNodeMap.containsKey(x)) {
            ConceptTreeNode rootTreeNode = vars2TreeNodeMap.get(x);
            Set<Atom> gatheredAtomSet = gatherSubtreeAtoms(rootTreeNode);
            if (gatheredAtomSet.isEmpty()) {
                gatheredAtomSet.add(new ClassAtom(OWLManager.getOWLDataFactory().getOWLThing(), x));
            }
            return new TreeCQ(gatheredAtomSet, x);
        } else {
            return new TreeCQ(new HashSet<>(), x);
        }
    }

    /**
     * Construct from the roles and concepts in this query a map Variable ->
     * TreeNode.
     */
    public void fillTreeNodes(Map<Variable, ConceptTreeNode> vars2TreeNodeMap) throws CQException {
        // Adds to whatever the map already holds; each variable gets one node shared by every atom
        // that mentions it, and each role atom r(x,y) attaches the node of y as a child of the
        // node of x under r. An atom that is neither a class nor a role atom throws CQException.
        for (Atom at : getSetOfAtoms()) {
            if (at instanceof ClassAtom) {
                ClassAtom clsAtom = (ClassAtom) at;
                Variable x = clsAtom.getVar();
                if (vars2TreeNodeMap.containsKey(x)) {
                    vars2TreeNodeMap.get(x).addClass(clsAtom.getCls());
                } else {
                    ConceptTreeNode tn = new ConceptTreeNode(x);
                    tn.addClass(clsAtom.getCls());
                    vars2TreeNodeMap.put(x, tn);
                }
            } else if (at instanceof RoleAtom) {
                RoleAtom rat = (RoleAtom) at;
                Variable x = rat.getXVar();
                Variable y = rat.getYVar();

                ConceptTreeNode xNode;
                if (vars2TreeNodeMap.containsKey(x)) {
                    xNode = vars2TreeNodeMap.get(x);
                } else {
                    xNode = new ConceptTreeNode(x);
                    vars2TreeNodeMap.put(x, xNode);
                }

                ConceptTreeNode yNode;
                if (vars2TreeNodeMap.containsKey(y)) {
                    yNode = vars2TreeNodeMap.get(y);
                } else {
                    yNode = new ConceptTreeNode(y);
                    vars2TreeNodeMap.put(y, yNode);
                }
                xNode.addChild(yNode, rat.getRole());
            } else {
                throw new CQException("[" + getClass().getSimpleName() + "] Tree building found non-role and non-class atom: " + at);
            }
        }
    }

    /**
     * For a connected TreeCQ with given root variable, compute the Set of Atoms
     * and return it.
     *
     * @param xNode
     * @return
     */
    private Set<Atom> gatherSubtreeAtoms(ConceptTreeNode xNode) throws CQException {
        // Emits the node's class atoms and, for each child, the child's atoms collected
        // recursively plus a role atom built from the child's reaching role.
        Set<Atom> resultSetOfAtoms = new HashSet<>();
        Variable x = xNode.getX();
        for (OWLClass cls : xNode.getSetOfClasses()) {
            resultSetOfAtoms.add(new ClassAtom(cls, x));
        }
        if (!xNode.isLeaf()) {
            for (ConceptTreeNode child : xNode.getChildren()) {
                resultSetOfAtoms.addAll(gatherSubtreeAtoms(child));
                resultSetOfAtoms.add(new RoleAtom(child.getReachingRole(), x, child.getX()));
            }
        }
        return resultSetOfAtoms;
    }

    // </editor-fold>
    @Override
    public String toString() {
        // sort avars
        List sortedList = new ArrayList(avars);
        // Sorting the answer variables makes the printed head independent of HashSet order; the
        // atoms still print in set order.
        Collections.sort(sortedList);
        return "q" + sortedList + " = " + this.setOfAtoms;
    }

    public String toDatalogString() {
        // sort avars
        List sortedList = new ArrayList(avars);
        Collections.sort(sortedList);
        // Head and body are derived from the list and set string forms by regex: the first "["
        // becomes "Q(", the remaining "]" are removed and "x[" becomes "?"; the body likewise
        // drops brackets and angle brackets.
        String head = sortedList.toString().replaceFirst("\\[", "Q(").replaceAll("\\]", "").replaceAll("x\\[", "\\?") + ")";
        String body = this.setOfAtoms.toString().replaceAll("x\\[", "?").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("<", "").replaceAll(">", "");
        return head + "  <-  " + body;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; vars is derived from the atoms, so
        // leaving it out keeps hash and equality consistent.
        int hash = 5;
        hash = 53 * hash + Objects.hashCode(this.setOfAtoms);
        hash = 53 * hash + Objects.hashCode(this.avars);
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
        // Any CQ is accepted, whatever its subclass, so a plain CQ and a ConCQ with the same atoms
        // and avars compare equal in both directions.
        if (obj instanceof CQ) {
            CQ other = (CQ) obj;
            if (!Objects.equals(this.setOfAtoms, other.setOfAtoms)) {
                return false;
            }
            if (!Objects.equals(this.avars, other.avars)) {
                return false;
            }
            return true;
        }
        return false;
    }

}
