package de.selmero.informatik.tdki.grind2.cq;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.Signature;
import de.selmero.informatik.tdki.grind2.utilities.SimpleOntology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * A class that represents connected queries with at least one answer variable.
 *
 */
public class RootedCQ extends CQ {

    /**
     * CQ is built first, so both checks run on the finished query. A RootedCQ therefore always has
     * at least one answer variable and is connected.
     */
    public RootedCQ(Set<Variable> avars, Set<Atom> setOfAtoms)
            throws CQException {
        super(avars, setOfAtoms);
        if (avars.isEmpty()) {
            throw new CQException("[" + this.getClass().getSimpleName()
                    + "] Tried to construct RootedCQ without avars!");
        }
        if (!this.isConnected()) {
            throw new CQException("[" + this.getClass().getSimpleName()
                    + "] Tried to construct non-connected RootedCQ!");
        }
    }

    /**
     * Intended to compute the minimal RootedCQ being equivalent to this one
     * modulo the subsumption order. Currently always returns
     * <code>null</code>.
     *
     * @param t the given ontology
     * @return <code>null</code>
     */
    public RootedCQ getMinimalCQ(SimpleOntology t) {
        return null;
    }

    /**
     * Method to find all possible fork-rewritings of this rooted conjunctive
     * query.
     *
     * A fork-rewriting is built by identifying source variables of one or more
     * forks.
     *
     * @return All distinct fork-rewritings of this query.
     */
    public Set<RootedCQ> getForkRewritings() throws CQException {
        // Worklist search: each query moves to the result before its own rewritings are generated,
        // and rewritings already in the result are not queued again. The loop ends once no new
        // query appears, which relies on RootedCQ equality. The result always contains this query.
        Set<RootedCQ> readyForkRewritings = new HashSet<>(); // for the result
        Set<RootedCQ> toDoQueries = new HashSet<>();
        // fill initial todo set with 'this' RootedCQ
        toDoQueries.add(this);

        while (!toDoQueries.isEmpty()) {
            RootedCQ queryToProcess = toDoQueries.iterator().next();
            // Removing the query before processing it keeps it from being taken twice.
            toDoQueries.remove(queryToProcess);
            readyForkRewritings.add(queryToProcess);

            // find forks in the core of the current query
            CQ core = queryToProcess.getCore();

            // findForks is only reachable through a RootedCQ, so a core that is not rooted aborts
            // the whole search.
            if (!core.isRootedCQ()) {
                throw new CQException("[" + RootedCQ.class.getSimpleName()
                        + "] getForkRewritings, found core that is "
                        + "not a RootedCQ!");
            }

            Set<Fork> setOfForks = core.asRootedCQ().findForks();
            // create all possible forkrewritings from the powerset of
            // all existing forks
            Set<RootedCQ> setOfForkrewritings
                    = queryToProcess.allForkrewrFromPowerset(setOfForks);

            // add all newly created RootedCQs to the todo set and rinse&repeat
            // (exclude those who are already processed)
            setOfForkrewritings.removeAll(readyForkRewritings);
            toDoQueries.addAll(setOfForkrewritings);
        }

        return readyForkRewritings;
    }

    /**
     * Private help method to compute all queries obtainable when merging
     * source variables of the given forks.
     *
     * @param setOfForks the given forks
     * @return all possible queries obtainable when merging source variables
     * of the given forks
     * @throws CQException
     */
    private Set<RootedCQ> allForkrewrFromPowerset(Set<Fork> setOfForks) 
            throws CQException {
        Set<RootedCQ> resultSet = new HashSet<>();
        // There are 2 to the number of forks subsets. Guava's powerSet rejects more than 30
        // elements with IllegalArgumentException. The empty subset is skipped because it would
        // only rebuild this query, which getForkRewritings has already recorded.
        for (Set<Fork> forkSet : Sets.powerSet(setOfForks)) {
            if (forkSet.isEmpty()) {
                continue;
            }
            Set<Atom> newSetOfAtoms = new HashSet<>(this.getSetOfAtoms());

            // this map shall contain a map from the forks to source-
            // variables that are unique, but keep the relation
            Map<Fork, Variable> fork2newSourceVarMap = new HashMap<>();

            // make the helpmap
            this.fillfork2newSourceVarMap(fork2newSourceVarMap, forkSet);

            for (Fork fork : forkSet) {
                // generate new sourceVariable and identify it with all
                // sourceVariables of given fork
                Variable newSourceVar = fork2newSourceVarMap.get(fork);
                // Each fork reads its atoms from a copy of what the forks before it left, so that
                // newSetOfAtoms can be edited inside the loop.
                Set<Atom> copyOfSetOfAtoms = new HashSet<>(newSetOfAtoms);
                for (Atom at : copyOfSetOfAtoms) {
                    newSetOfAtoms.remove(at);
                    Atom newAtom = at.replaceIdentifiedVars(newSourceVar);
                    newSetOfAtoms.add(newAtom);
                }
            }
            // The answer variables are reused unchanged. The constructor rejects a result that is
            // not connected.
            resultSet.add(new RootedCQ(this.getAvars(), newSetOfAtoms));
        }
        return resultSet;
    }

    /**
     * Private help method to fill the given map with distinct new variables.
     *
     * @param fork2newSourceVarMap the map from forks to unique new variables
     * @param forkSet the set of forks to map
     * @throws CQException
     */
    private void fillfork2newSourceVarMap(
            Map<Fork, Variable> fork2newSourceVarMap, Set<Fork> forkSet)
            throws CQException {
        // Forks whose source-variable sets overlap share one variable built from the union of both
        // sets. Otherwise each fork gets a variable built from its own sources. Every fork ends up
        // with an entry, because the inner loop also pairs a fork with itself. Only the partner is
        // skipped once mapped, so the outer fork's entry can be replaced by a later pair in the
        // same pass. The outcome therefore follows the iteration order of forkSet.
        for (Fork fork : forkSet) {
            if (fork2newSourceVarMap.containsKey(fork)) {
                continue;
            }
            for (Fork fork2 : forkSet) {
                if (fork2newSourceVarMap.containsKey(fork2)) {
                    continue;
                }
                if (!Collections.disjoint(fork.getSourceVars(),
                        fork2.getSourceVars())) {
                    // the sourceVar sets of these are not disjoint
                    // so their sourceVars should be identified
                    // thus map the forks on the union of their
                    // sourceVar sets

                    Set<Variable> unionSet = new HashSet<>(fork.getSourceVars());
                    unionSet.addAll(fork2.getSourceVars());
                    Variable unionVar = new Variable(unionSet);
                    fork2newSourceVarMap.put(fork, unionVar);
                    fork2newSourceVarMap.put(fork2, unionVar);
                } else {
                    fork2newSourceVarMap.put(fork,
                            new Variable(fork.getSourceVars()));
                    fork2newSourceVarMap.put(fork2,
                            new Variable(fork2.getSourceVars()));
                }
            }
        }
    }

    /**
     * Method to find forks in this Rooted Conjunctive Query.
     *
     * @return a set of all forks in this Rooted Conjunctive Query
     */
    private Set<Fork> findForks() throws CQException {
        // A fork is a sink with no outgoing role atom, reached by at least two role atoms that all
        // use one role. The x variables of those atoms become its source variables.
        Multiset<Variable> xVars = HashMultiset.create();
        Multiset<Variable> yVars = HashMultiset.create();
        Map<Variable, Set<OWLObjectProperty>> y2RolesMap = new HashMap<>();
        Map<Variable, Set<RoleAtom>> y2RoleAtomsMap = new HashMap<>();

        this.fillXYMaps(xVars, yVars, y2RoleAtomsMap, y2RolesMap);

        // a sink is a variable that has no outgoing so we need to
        // start by finding all variables in y that are not in x
        Multiset<Variable> sinkVars = HashMultiset.create();
        sinkVars.addAll(yVars);
        // Multiset.removeAll drops every occurrence, so a variable with any outgoing atom
        // disappears entirely. Each remaining count equals that sink's number of incoming role
        // atoms.
        sinkVars.removeAll(xVars);

        // keep only the sinks with more than one in-going atom that all
        // share exactly one role, because we need the role in the fork
        this.checkUniqueIncomingRole(sinkVars, y2RolesMap);

        // check if the sinks also occur in any avar atom, in that case
        // we safely ignore them
        Set<Variable> extendedAvarSet = new HashSet<>();
        // Sinks for which containsSomeAvarOf(avars) holds never become forks.
        for (Variable sink : sinkVars) {
            if (sink.containsSomeAvarOf(avars)) {
                extendedAvarSet.add(sink);
            }
        }
        sinkVars.removeAll(extendedAvarSet);

        // now we can create the forks and put them into a Set
        Set<Fork> setOfForks = new HashSet<>();
        // The multiset yields each sink once per incoming atom. Repeats merge only as far as
        // Fork's equals treats them as equal.
        for (Variable sink : sinkVars) {
            // After checkUniqueIncomingRole, the role set of every remaining sink has exactly one
            // element.
            OWLObjectProperty role = y2RolesMap.get(sink).iterator().next();
            Set<RoleAtom> forkAtoms = y2RoleAtomsMap.get(sink);
            Set<Variable> sourceVars = new HashSet<>();
            for (RoleAtom rat : forkAtoms) {
                sourceVars.add(rat.getXVar());
            }
            setOfForks.add(new Fork(role, sourceVars, sink));
        }
        return setOfForks;
    }

    /**
     * Private helper method that removes from the given sinks those with only
     * one in-going edge and those with more than one in-going role.
     *
     * @param sinkVars the multiset of sinks
     * @param y2RolesMap the map from y-variables to roles
     * @throws CQException
     */
    private void checkUniqueIncomingRole(Multiset<Variable> sinkVars, 
            Map<Variable, Set<OWLObjectProperty>> y2RolesMap) 
            throws CQException {
        // Iterating the multiset visits a sink once per occurrence. Removals are collected first
        // so sinkVars is not changed while it is being iterated. y2RolesMap has an entry for every
        // sink, since sinks come from yVars.
        Set<Variable> removeSinks = new HashSet<>();
        for (Variable sink : sinkVars) {
            if (sinkVars.count(sink) == 1) {
                removeSinks.add(sink);
            }
            if (y2RolesMap.get(sink).size() > 1) {
                removeSinks.add(sink);
            }
        }
        sinkVars.removeAll(removeSinks);
    }

    /**
     * Private help method to fill x- and y-variable multisets, and the two
     * maps y2RoleAtomsMap and y2RolesMap with the role-atoms and their roles
     * in this query.
     *
     * @param xVars the x-variable multiset
     * @param yVars the y-variable multiset
     * @param y2RoleAtomsMap the map from y-variables to role atoms
     * @param y2RolesMap the map from y-variables to roles
     */
    private void fillXYMaps(Multiset<Variable> xVars, 
            Multiset<Variable> yVars, 
            Map<Variable, Set<RoleAtom>> y2RoleAtomsMap, 
            Map<Variable, Set<OWLObjectProperty>> y2RolesMap) {
        // Only role atoms count; class atoms add neither occurrences nor map entries. Each role
        // atom adds one occurrence to xVars and one to yVars, so the counts are out- and
        // in-degrees by atom.
        for (Atom at : this.getSetOfAtoms()) {
            if (at instanceof RoleAtom) {
                RoleAtom rat = (RoleAtom) at;
                Variable x = rat.getXVar();
                Variable y = rat.getYVar();
                OWLObjectProperty role = rat.getRole();
                xVars.add(x);
                yVars.add(y);
                if (y2RoleAtomsMap.containsKey(y)) {
                    y2RoleAtomsMap.get(y).add(rat);
                } else {
                    Set<RoleAtom> newRoleAtomSet = new HashSet<>();
                    newRoleAtomSet.add(rat);
                    y2RoleAtomsMap.put(y, newRoleAtomSet);
                }
                if (y2RolesMap.containsKey(y)) {
                    y2RolesMap.get(rat.getYVar()).add(role);
                } else {
                    Set<OWLObjectProperty> newRoleSet = new HashSet<>();
                    newRoleSet.add(role);
                    y2RolesMap.put(y, newRoleSet);
                }
            }
        }
    }

    /**
     * Method to assess whether this rooted conjunctive query q identifies
     * at least two answer variables that p does not identify.
     *
     * @param p the given rooted conjunctive query
     * @return <code>true</code> if q identifies answer vars that p does not
     * identify, <code>false</code> otherwise
     * @throws CQException
     */
    public boolean identifiesAvarsWhichAreSeparateIn(RootedCQ p)
            throws CQException {
        Set<Integer> allIndices = new HashSet<>();
        Set<Integer> allAvarIndices = new HashSet<>();
        for (Variable x : this.getVars()) {
            allIndices.addAll(x.getIndices());
        }
        for (Variable x : this.getAvars()) {
            allAvarIndices.addAll(x.getIndices());
        }

        // Each p variable contributes its index set cut down to this query's answer indices. An
        // empty cut is kept in the set but can never cover a set of two or more.
        Set<Set<Integer>> setOfAllPOnlyAvarIdxSets = new HashSet<>();
        Map<Set<Integer>, Variable> pIdxSet2VariableMap = new HashMap<>();
        for (Variable x : p.getVars()) {
            // indices only of avars
            Set<Integer> sP = Sets.newHashSet(x.getIndices());
            sP.retainAll(allAvarIndices);
            setOfAllPOnlyAvarIdxSets.add(sP);
            if (sP.size() > 0) {
                pIdxSet2VariableMap.put(sP, x);
            }
        }

        // set-containment check whether each set of identified avars in the
        // query is also identified by the given rooted cq
        l1:
        for (Variable x : this.getVars()) {
            // Example: if this query has a variable carrying answer indices {1, 2} while p keeps
            // them on separate variables {1} and {2}, no p set contains {1, 2} and the method
            // returns true.
            Set<Integer> sQ = Sets.newHashSet(x.getIndices());
            sQ.retainAll(allAvarIndices);
            if (sQ.size() < 2) {
                // if only one answer variable is identified, 
                // then it cannot be not identified in p
                continue;
            }

            // loop through len(p) and go to the next variable at the first
            // instance of sQ included in sP
            for (Set<Integer> sP : setOfAllPOnlyAvarIdxSets) {
                if (sP.containsAll(sQ)) {
                    // q does not identify any variable which p does not
                    // identify
                    if (!pIdxSet2VariableMap.containsKey(sP)) {
                        throw new CQException("["
                                + this.getClass().getSimpleName()
                                + "] Key not in map: " + sP);
                    }
                    continue l1;
                }
            }
            // no containing set found in p, return true
            return true;
        }
        // if the loop was deployed to its fullest, return false
        return false;
    }

    /**
     * Returns a randomly generated RootedCQ based on the given signature
     * containing <code>numberOfVars<code> variables..
     *
     * @param numberOfVars number of variables in the randomly generated query
     * @param sigma a Signature containing its roles and classes
     * @return a randomly generated RootedCQ
     * @throws CQException
     */
    public static RootedCQ getRandomRootedCQ(int numberOfVars, Signature sigma)
            throws CQException {
        // check the signature params
        if (sigma.getSetOfClasses().isEmpty()) {
            throw new CQException("[" + RootedCQ.class.getSimpleName()
                    + "] Tried to construct RootedCQ with empty class "
                    + "signature!");
        }
        if (sigma.getSetOfRoles().isEmpty()) {
            throw new CQException("[" + RootedCQ.class.getSimpleName()
                    + "] Tried to construct RootedCQ with empty role "
                    + "signature!");
        }
        // Only 0 is rejected here. A negative count reaches Random.nextInt in selectRandomAvars,
        // which throws IllegalArgumentException.
        if (numberOfVars == 0) {
            throw new CQException("[" + RootedCQ.class.getSimpleName()
                    + "] Tried to construct RootedCQ with 0 variables!");
        }

        // randomly generate the set of variables
        List<Variable> listOfVars = new ArrayList<>();
        for (int i = 0; i < numberOfVars; i++) {
            listOfVars.add(new Variable());
        }

        // randomly select the answer variables from the list of variables
        Set<Variable> setOfAvars = new HashSet<>(); // for the result
        // At least one answer variable is always chosen, as the RootedCQ constructor requires.
        RootedCQ.selectRandomAvars(setOfAvars, numberOfVars, listOfVars);

        // create a 2D boolean matrix as a memory for which 
        // variable occurs in which role and/or class. One line in
        // this matrix represents one role or class in this order:
        // [0..(c-1)] classes, [c..(r-1)] roles
        List<OWLClass> listOfClasses = new ArrayList<>(sigma.getSetOfClasses());
        List<OWLObjectProperty> listOfRoles
                = new ArrayList<>(sigma.getSetOfRoles());
        int numberOfClasses = listOfClasses.size();
        int numberOfRoles = listOfRoles.size();
        // Role rows form one block of numberOfVars rows per role. Row numberOfClasses + r *
        // numberOfVars + s stands for role r with variable s as its row variable, and the column
        // gives the other variable.
        int sizeOfCRArray = numberOfClasses + numberOfRoles * numberOfVars;
        boolean[][] classAndRoleArray
                = new boolean[sizeOfCRArray][numberOfVars];
        // true: variable is occurring in query, false: it is not
        boolean[] varUsed = new boolean[numberOfVars];

        // Lays a random chain through all variables before the random fill. fillMatrixRandomly
        // only ever sets entries to true, so these links survive and the constructor's
        // connectedness check passes.
        RootedCQ.assureConnectedness(classAndRoleArray, numberOfVars,
                numberOfRoles, numberOfClasses);

        // With a single variable assureConnectedness adds nothing, so one entry for variable 0 is
        // forced and the query is never empty.
        if (numberOfVars == 1) {
            // with only one variable, it's possible that it doesn't have any
            // classes or roles, therefore this is something we want to assure
            RootedCQ.assureAtLeastOneOccurrence(varUsed, sizeOfCRArray,
                    numberOfClasses, classAndRoleArray, numberOfRoles);
        }

        // fill the matrix randomly
        RootedCQ.fillMatrixRandomly(sizeOfCRArray, numberOfVars, 
                classAndRoleArray);

        // transform the boolean matrix to a query
        Set<Atom> setOfAtoms = new HashSet<>(); // for the result
        // run through class part of matrix
        for (int line = 0; line < numberOfClasses; line++) {
            for (int varNr = 0; varNr < numberOfVars; varNr++) {
                if (classAndRoleArray[line][varNr]) {
                    // create a class atom
                    Atom at = new ClassAtom(listOfClasses.get(line),
                            listOfVars.get(varNr));
                    setOfAtoms.add(at);
                }
            }
        }
        // run through role part of matrix
        for (int line = numberOfClasses; line < sizeOfCRArray; line++) {
            for (int varNr = 0; varNr < numberOfVars; varNr++) {
                // Example with 2 classes and 3 variables: row 7, column 0 gives role (7 - 2) / 3 =
                // 1, with listOfVars[0] as first and listOfVars[(7 - 2) % 3 = 2] as second
                // variable argument.
                if (classAndRoleArray[line][varNr]) {
                    // create a role atom
                    Atom at = new RoleAtom(listOfRoles
                            .get((line - numberOfClasses) / numberOfVars),
                            listOfVars.get(varNr),
                            listOfVars.get((line - numberOfClasses)
                                    % numberOfVars));
                    setOfAtoms.add(at);
                }
            }
        }
        return new RootedCQ(setOfAvars, setOfAtoms);
    }

    /**
     * Private helper method. Adds enough roles to the given
     * <code>classAndRoleArray<code> to ensure connectedness of the
     * randomly constructed query.
     *
     * @param classAndRoleArray the given 2D array representing the
     * query
     * @param numberOfVars number of vars in the query
     * @param numberOfRoles number of roles in the signature
     * @param numberOfClasses number of classes in the signature
     */
    private static void assureConnectedness(boolean[][] classAndRoleArray,
            int numberOfVars, int numberOfRoles, int numberOfClasses) {
        // create a list of variables [1..(n-1)]
        List<Integer> unconnectedVars = new ArrayList<>();
        // Variable 0 starts the chain, and every other variable is queued exactly once.
        for (int i = 1; i < numberOfVars; i++) {
            unconnectedVars.add(i);
        }
        // this list shall contain the variables which need to be connected

        int lookingForNeighbor = 0; // the element having no neighbor yet

        Random rand = new Random();
        // while unconnectedVars-list is not empty get random element of it
        while (!unconnectedVars.isEmpty()) {
            // select random element from list of unconnected vars
            int neighborIndex = rand.nextInt(unconnectedVars.size());
            int neighbor = unconnectedVars.get(neighborIndex);
            unconnectedVars.remove(neighborIndex);

            // select random role
            int usedRole = rand.nextInt(numberOfRoles);
            // put it in random order in array and delete neighbor from
            // unclosedRules list - conceptually, one could also look
            // for more than one neighbor at a time...
            if (Math.random() < 0.5) {
                // The two branches swap which variable sits in the row offset and which in the
                // column, which picks the direction of the link.
                classAndRoleArray[numberOfClasses + usedRole * numberOfVars
                        + lookingForNeighbor][neighbor] = true;
            } else {
                classAndRoleArray[numberOfClasses + usedRole * numberOfVars
                        + neighbor][lookingForNeighbor] = true;
            }
            // The picked variable becomes the next end of the chain, so after numberOfVars - 1
            // steps all variables lie on one path. Example: with 3 variables, picking 2 then 1
            // links 0 with 2 and then 2 with 1.
            lookingForNeighbor = neighbor;
        }
    }

    /**
     * Private helper method to assure that at least one predicate occurrence
     * is present in the result of the randomized query generation by
     * <code>getRandomRootedCQ<code>.
     *
     * @param varUsed boolean array to keep track of whether the variables
     * o the random query were used
     * @param sizeOfCRArray size of the 2D memory array
     * @param numberOfClasses number of classes in the given signature
     * @param classAndRoleArray 2D array containing current memory
     * @param numberOfRoles number of roles in the given signature
     */
    private static void assureAtLeastOneOccurrence(boolean[] varUsed,
            int sizeOfCRArray, int numberOfClasses,
            boolean[][] classAndRoleArray, int numberOfRoles) {
        Random rand = new Random();
        // in case of one variable the chosen variable, should not 
        // occur in unclosedRules-list
        int whereToUse = rand.nextInt(sizeOfCRArray);
        if (whereToUse < numberOfClasses) {
            // put it in random order in array and 
            // set this variable to being used
            classAndRoleArray[whereToUse][0] = true;
        } else {
            // put it in random order in array and 
            // set this variable to being used
            classAndRoleArray[whereToUse][0] = true;
        }
        varUsed[0] = true;

    }

    /**
     * Private helper method. Selects random variables from the given list of
     * variabes and adds them to the set of answer variables
     *
     * @param setOfAvars the set of answer variables to add the answer
     * variables to
     * @param numberOfVars number of variables occurring in the query
     * @param listOfVars the list of variables of the query
     */
    private static void selectRandomAvars(Set<Variable> setOfAvars,
            int numberOfVars,
            List<Variable> listOfVars) {
        Set<Integer> avarIndexSet = new HashSet<>();
        Random rand = new Random();
        // ensure the query will have at least one avar
        avarIndexSet.add(rand.nextInt(numberOfVars));
        // proceed with AVARs with a probability of CQ.getAVARPROB()
        for (int varNr = 0; varNr < numberOfVars; varNr++) {
            if (Math.random() < CQ.getAVARPROB()) {
                avarIndexSet.add(varNr);
            }
        }
        for (Integer i : avarIndexSet) {
            // transform from integer to actual variable
            setOfAvars.add(listOfVars.get(i));
        }
    }

    /**
     * Private helper method, which fills the 2D memory array according to the
     * probability <code>CQ.getATOMPROB()<code> of the <code>CQ<code>-class.
     *
     * @param sizeOfCRArray size of memory array
     * @param numberOfVars number of variables in query
     * @param classAndRoleArray memory array to be filled
     */
    private static void fillMatrixRandomly(int sizeOfCRArray,
            int numberOfVars, boolean[][] classAndRoleArray) {
        for (int line = 0; line < sizeOfCRArray; line++) {
            for (int varNr = 0; varNr < numberOfVars; varNr++) {
                // Entries are only ever set, never cleared, so the forced chain and occurrence
                // entries are kept.
                if (Math.random() < CQ.getATOMPROB()) {
                    classAndRoleArray[line][varNr] = true;
                }
            }
        }
    }
    
    private static void printMatrix(int sizeOfCRArray, int numberOfVars, 
            boolean[][] classAndRoleArray) {
        for (int line = 0; line < sizeOfCRArray; line++) {
            for (int varNr = 0; varNr < numberOfVars; varNr++) {
                if (classAndRoleArray[line][varNr]) {
                    System.out.print("1");
                } else {
                    System.out.print("0");
                }
            }
            System.out.println();
        }
    }

}
