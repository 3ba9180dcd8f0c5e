/*
 * Computes a collection of tuples, each pairing a concept with a set of concepts, by draining a
 * work queue that starts with the start concept paired with itself. saturate seeds the queue and
 * repeatedly pops a tuple, records it as processed and lets applyRule derive new tuples through
 * the reasoning context; addToQIfNotProcessed prunes those against processed subsets. tupleQ and
 * processedTuples each key a SetTrie per concept and are shared by every loop method, so
 * resumeSaturation only works after saturate has created them. The result is built into a Gamma
 * from the tries, either when the queue empties or, after a detected cycle, from queued and
 * processed tuples restricted to one root's reachable part.
 */
package de.selmero.informatik.tdki.grind.gammaconstruction;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.statistics.DetailsLogEntry;
import de.selmero.informatik.tdki.grind.utilities.ELUtils;
import de.selmero.informatik.tdki.grind.utilities.SetTrie;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.traverse.DepthFirstIterator;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * This routine does not keep a "Q" with pairs and some marker in each entry to
 * tell whether the entry is processed or not. Rather, Q and processedTuples are
 * separate. When a tuple from Q is processed, it is put into processedTuples.
 * When a tuple is added to Q, it is skipped if processedTuples already holds a
 * subset of it, and processed supersets of it are removed.
 *
 */

public class GammaSaturator {

    private final static boolean DEBUG = false;
    /**
     * Number of loop iterations in saturate between two cycle checks; since the counter must
     * exceed it, a check runs on every 1001st iteration.
     */
    final int PREMATURE_CHECK_THRESHOLD = 1000;

    private final OWLClass startConcept;

    /**
     * Pending tuples: for each concept, a trie holding the concept sets still to process; a
     * concept is removed as soon as its trie empties, so an empty map means the queue is
     * exhausted.
     */
    private Map<OWLClassExpression, SetTrie<OWLClassExpression>> tupleQ;
    /**
     * Tuples already handed to applyRule, keyed like tupleQ; their sets prune new queue entries
     * that contain them.
     */
    private Map<OWLClassExpression, SetTrie<OWLClassExpression>> processedTuples;

    private final Context context;
    private long startTime;
    private long t;

    private int debugCounter;
    private DetailsLogEntry detailsLogEntry;

    /**
     * Set by saturate when a periodic check finds a cycle and gamma then holds only the restricted
     * part; resumeSaturation clears it.
     */
    private boolean prematureReturnBecauseOfCycle = false;
    private GammaTuple reflexiveLoopingTuple = null;
    private static final boolean DO_REFLEXIVITY_PREMATURITY_CHECK = false;

    /**
     * Last built result; saturate overwrites it at every periodic cycle check and when the queue
     * empties, while a timeout leaves it as it was.
     */
    private Gamma gamma;
    
    /**
     * May be null before any run has built a result.
     */
    public Gamma getGamma() { return gamma; }

    /**
     * <p>
     * The constructor of the GammaSaturator.
     * <p>
     *
     * @param startConcept  The starting concept for the Gamma construction
     * @param detailsLogEntry The DetailsLogEntry
     * @param context       The reasoning context
     */
    public GammaSaturator(OWLClass startConcept, DetailsLogEntry detailsLogEntry, Context context) {

        this.startConcept = startConcept;
        this.context = context;
        this.detailsLogEntry = detailsLogEntry;
    }

    public GammaSaturator(OWLClass startConcept, Context context) {

        // Records statistics into a fresh DetailsLogEntry that no caller holds.
        this(startConcept, new DetailsLogEntry(), context);

    }

    public boolean isPrematureReturnBecauseOfCycle() {
        return prematureReturnBecauseOfCycle;

    }

    /**
     * Inserts a set of OWLClassExpressions into the trie stored in the map for
     * the given OWLClassExpression, creating the trie if there is none yet.
     *
     * @param map    tupleQ or processedTuples
     * @param concept the concept whose trie receives the set
     * @param set a set of OWLClassExpressions
     * @return True if the tuple was inserted, false otherwise.
     */
    private boolean safeAddToMap(Map<OWLClassExpression, SetTrie<OWLClassExpression>> map,
                                 OWLClassExpression concept, SortedSet<OWLClassExpression> set) {

        // An existing trie decides itself whether the set is new; a missing trie is created with
        // the ontology's comparator so its sets are ordered like the sorted sets built elsewhere,
        // and that first insert always counts as new.
        if (map.containsKey(concept)) {

            return map.get(concept).insert(set);

        } else {

            SetTrie<OWLClassExpression> trie = new SetTrie(context.getOriginalOnt().getComparator());
            trie.insert(set);
            map.put(concept, trie);

            return true;
        }
    }

    /**
     * Drops from the concept's trie every stored set that contains the given set; does nothing
     * when the concept has no trie.
     */
    private void safeRemoveSupersets(Map<OWLClassExpression, SetTrie<OWLClassExpression>> map,
                                     OWLClassExpression concept, SortedSet<OWLClassExpression> set) {

        if (map.containsKey(concept)) {
            map.get(concept).removeSupersets(set);
        }
    }

    public void saturate() {
        // Runs with no practical time limit, so only an empty queue or a detected cycle ends it.
        saturate(Long.MAX_VALUE);
    }

    /**
     * Builds the final result from processed tuples only, once the queue is empty; each trie set
     * becomes one GammaTuple with the map key as its concept, and the log entry counts concepts,
     * tuples and set sizes.
     */
    private Gamma generateGammaFromProcessed() {

        Gamma resultingGamma = new Gamma(startConcept);
        detailsLogEntry.resetGammaSSetCardinalities();
        detailsLogEntry.setNoOfDifferentGammaCConcepts(processedTuples.keySet().size());
        
        for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entryCAndAllSSets : processedTuples.entrySet()) {

            SetTrie<OWLClassExpression> trieOfAllSSets = entryCAndAllSSets.getValue();
            Set<Set<OWLClassExpression>> setOfSets = trieOfAllSSets.toSetOfSets();

            for (Set<OWLClassExpression> unorderedSetOfConcepts : setOfSets) {
                
                // toSetOfSets yields unordered sets, so each is copied into a TreeSet with the
                // ontology comparator to match the sorted sets tuples carry elsewhere.
                SortedSet<OWLClassExpression> sSet = new TreeSet(context.getOriginalOnt().getComparator());
                sSet.addAll(unorderedSetOfConcepts);
                
                GammaTuple extractedTuple = new GammaTuple(entryCAndAllSSets.getKey(), sSet);
                resultingGamma.addTuple(extractedTuple);
                detailsLogEntry.increaseGammaSSetWithCardinality(extractedTuple.getSetOfConcepts().size());

            }

        }

        // Reached only when saturation has finished, so the timeout flag is cleared here.
        detailsLogEntry.setGammaTimeout(false);
        detailsLogEntry.setNoOfGammaTuples(resultingGamma.size());
        return resultingGamma;
    }

    /**
     * Builds the snapshot for the periodic cycle check, while the queue is still non-empty, from
     * queued and processed tuples alike.
     */
    private Gamma generateGammaFromQAndProcessed() {

        Gamma resultingGamma = new Gamma(startConcept);
        detailsLogEntry.resetGammaSSetCardinalities();
        
        // A concept with both queued and processed sets is counted once: queued keys {C, D} and
        // processed keys {D, E} give 3.
        Set<OWLClassExpression> countingSet = new HashSet<>();
        countingSet.addAll(tupleQ.keySet());
        countingSet.addAll(processedTuples.keySet());
        detailsLogEntry.setNoOfDifferentGammaCConcepts(countingSet.size());
        
        List<Map<OWLClassExpression, SetTrie<OWLClassExpression>>> mapList = 
            Arrays.asList(tupleQ,processedTuples);
        for (Map<OWLClassExpression, SetTrie<OWLClassExpression>> qOrProcessed : mapList) {

            for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entryCAndAllSSets : qOrProcessed.entrySet()) {

                SetTrie<OWLClassExpression> trieOfAllSSets = entryCAndAllSSets.getValue();
                Set<Set<OWLClassExpression>> setOfSets = trieOfAllSSets.toSetOfSets();

                for (Set<OWLClassExpression> unorderedSetOfConcepts : setOfSets) {

                    SortedSet<OWLClassExpression> sSet = new TreeSet(context.getOriginalOnt().getComparator());
                    sSet.addAll(unorderedSetOfConcepts);
                
                    GammaTuple extractedTuple = new GammaTuple(entryCAndAllSSets.getKey(), sSet);
                    resultingGamma.addTuple(extractedTuple);
                    detailsLogEntry.increaseGammaSSetWithCardinality(extractedTuple.getSetOfConcepts().size());

                }

            }
        }
        
        detailsLogEntry.setGammaTimeout(false);
        detailsLogEntry.setNoOfGammaTuples(resultingGamma.size());
        return resultingGamma;
        
    }
    
    
    /**
     * Returns every tuple whose concept equals the start concept, such as the initial tuple.
     */
    private Set<GammaTuple> getRootTuples(Gamma gamma) {
        
        Set<GammaTuple> result = new HashSet<>();
        for (GammaTuple tuple : gamma.getGammaTuples()) {
            if (tuple.getConcept().equals(startConcept)) {
                result.add(tuple);
            }
        }
        return result;
    }
    
    /**
     * Keeps only the part of gamma hanging off one root tuple that can reach the looping tuple:
     * roots are tried in HashSet order, and the first with a path yields every tuple a depth-first
     * walk reaches from it, including tuples off the cycle. When no root reaches the looping
     * tuple, gamma is returned unchanged.
     */
    private Gamma restrictGammaToLoopingPathComponent(Gamma gamma, GammaTuple loopingTuple) {
        
        GammaGraphCreator ggc = new GammaGraphCreator(gamma, startConcept);
        DirectedGraph<GammaTuple, GammaGraphCreator.RoleEdge> gammaGraph = ggc.getGraph();
        
        Gamma newGamma = new Gamma(startConcept);
        int noOfTouchingRootTuples = 0;
        
        // for every root tuple, do we have a path to the looping GammaTuple?
        for (GammaTuple rootTuple : getRootTuples(gamma)) {
            // JGraphT returns null when no path exists; only reachability matters here, the edges
            // themselves are not used.
            List<GammaGraphCreator.RoleEdge> pathListOfEdges = DijkstraShortestPath.findPathBetween(gammaGraph, rootTuple, loopingTuple);
            if (pathListOfEdges != null) {
                noOfTouchingRootTuples++;
                // add all the tuples reachable from such a rootTuple to newGamma
                DepthFirstIterator<GammaTuple, GammaGraphCreator.RoleEdge> dfi =
                        new DepthFirstIterator(gammaGraph, rootTuple);
                while (dfi.hasNext()) {
                    newGamma.addTuple(dfi.next());
                }
                return newGamma;
            }
        }
        
        if (noOfTouchingRootTuples > 0) { // at least one root tuple reaches the looping tuple
            return newGamma;
        }
        else { // no root tuple is on a path to the looping tuple
            return gamma;
        }

    }
    

    /**
     * Saturates Gamma for the start concept, giving up after timeoutPeriod
     * milliseconds.
     *
     */
    public void saturate(long timeoutPeriod) {

        
        // Fresh maps discard any earlier run, so calling saturate again starts over.
        tupleQ = new HashMap<>();
        processedTuples = new HashMap<>();

        // initialize the i-tuple
        SortedSet<OWLClassExpression> set = new TreeSet(context.getOriginalOnt().getComparator());;
        // The initial tuple pairs the start concept with the singleton set of itself.
        set.add(startConcept);
        GammaTuple initialTuple = new GammaTuple(startConcept, set);

        // Queued through the normal path so the top-concept removal applies to it as well.
        addToQIfNotProcessed(initialTuple);

        long timeoutBegin = System.currentTimeMillis();
        int iterationsOfWhileLoop = 0;

        while (!tupleQ.isEmpty()) {

            iterationsOfWhileLoop++;

            // Takes a set from whichever concept the HashMap iterator yields first, so the
            // processing order across concepts is not fixed.
            GammaTuple tuple = getMinFromQ();

            // Recorded as processed before its rules run, so tuples derived during applyRule are
            // already checked against it.
            safeAddToMap(processedTuples, tuple.getConcept(), tuple.getSetOfConcepts());

            applyRule(tuple);

            // Checked after the tuple is processed, so at least one tuple is handled even with a
            // timeout of 0 ms; on timeout the method returns without rebuilding gamma and the
            // queue stays for resumeSaturation.
            long usedUntilNow = System.currentTimeMillis() - timeoutBegin;
            boolean isTimeout = (usedUntilNow >= timeoutPeriod);

            if (isTimeout) {
                detailsLogEntry.setGammaTimeout(true);
                System.out.println("Timed out, Gamma phase!\n");
                return;
            }
            
            if (iterationsOfWhileLoop > PREMATURE_CHECK_THRESHOLD) {
                iterationsOfWhileLoop = 0;

                // The snapshot stays in gamma even when no cycle is found, until the next check or
                // the final build replaces it.
                gamma = generateGammaFromQAndProcessed();

                GammaGraphCreator ggc = new GammaGraphCreator(gamma, startConcept);
                DirectedGraph<GammaTuple, GammaGraphCreator.RoleEdge> gammaGraph =
                        ggc.getGraph();

                // check for cycles with Jgrapht cycle detector
                CycleDetector<GammaTuple, GammaGraphCreator.RoleEdge> cd =
                        new CycleDetector(gammaGraph);
                boolean gammaCyclic = cd.detectCycles();

                // On a cycle, saturation stops with the queue left intact; the looping tuple is
                // whichever cycle tuple the set iterator yields first.
                if (gammaCyclic) {

                    prematureReturnBecauseOfCycle = true;
                    // restrict Gamma to the tuples reachable from a root tuple
                    // that reaches some tuple on a cycle
                    Set<GammaTuple> tuplesOnSomeCycle = cd.findCycles();
                    gamma = restrictGammaToLoopingPathComponent(gamma, tuplesOnSomeCycle.iterator().next());
                    return;
                }
                
            }

        }

        // generate the tuples of Gamma
        gamma = generateGammaFromProcessed();

    }

    /**
     * Continues from the queue and processed maps left by a timed-out or cycle-stopped saturate,
     * so saturate must have run first; unlike saturate it runs no cycle checks and stops only on
     * timeout or an empty queue.
     */
    public void resumeSaturation(long timeoutPeriod) { // essentially a copy & paste from inner code of saturate()

        // Cleared so isPrematureReturnBecauseOfCycle reports only on this run.
        prematureReturnBecauseOfCycle = false;
        boolean doPrematureChecks = false;

        long timeoutBegin = System.currentTimeMillis();
        int iterationsOfWhileLoop = 0;

        while (!tupleQ.isEmpty()) {

            iterationsOfWhileLoop++;

            GammaTuple tuple = getMinFromQ();

            safeAddToMap(processedTuples, tuple.getConcept(), tuple.getSetOfConcepts());

            applyRule(tuple);

            long usedUntilNow = System.currentTimeMillis() - timeoutBegin;
            boolean isTimeout = (usedUntilNow >= timeoutPeriod);

            if (isTimeout) {
                detailsLogEntry.setGammaTimeout(true);
                System.out.println("Timed out, Gamma phase!\n");
                return;
            }

        }

        // generate the tuples of Gamma
        gamma = generateGammaFromProcessed();

    }

    /**
     * Same as getMinFromQ but takes the trie's popFirst set; also requires a non-empty queue.
     */
    private GammaTuple getFirstFromQ() {

        Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry
                = tupleQ.entrySet().iterator().next();

        OWLClassExpression concept = entry.getKey();
        SetTrie<OWLClassExpression> trie = entry.getValue();
        SortedSet<OWLClassExpression> set = trie.popFirst();

        // drop the concept from Q once its trie is exhausted
        if (trie.isEmpty()) {
            tupleQ.remove(concept);
        }

        return new GammaTuple(concept, set);
    }

    /**
     * Precondition: tupleQ is non-empty, which the calling loops guarantee; otherwise next()
     * throws NoSuchElementException.
     */
    private GammaTuple getMinFromQ() {

        Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry
                = tupleQ.entrySet().iterator().next();

        OWLClassExpression concept = entry.getKey();
        SetTrie<OWLClassExpression> trie = entry.getValue();
        SortedSet<OWLClassExpression> set = trie.popMin();

        // drop the concept from Q once its trie is exhausted
        if (trie.isEmpty()) {
            tupleQ.remove(concept);
        }

        return new GammaTuple(concept, set);
    }

    /**
     * Queues a tuple unless some processed set of the same concept is its subset, and returns
     * whether it was queued; an accepted set evicts processed supersets. Example: with {A}
     * processed for C, (C, {A, B}) is rejected; with {A, B} processed, queuing (C, {A}) removes
     * {A, B}.
     */
    private boolean addToQIfNotProcessed(GammaTuple tuple) {

        // The top concept is dropped only when it occurs among the ontology's subconcepts; this
        // edits the tuple's own set in place, before it is stored.
        if (context.getOriginalOnt().getSubconcepts().contains(context.topConcept())) {
            if (tuple.getSetOfConcepts().contains(context.topConcept())) {
                tuple.getSetOfConcepts().remove(context.topConcept());
            }
        }

        // Prune by avoiding supersets of an already processed "like" tuple
        if (processedTuples.containsKey(tuple.getConcept())
                && processedTuples.get(tuple.getConcept()).containsSubsetOf(
                        tuple.getSetOfConcepts())) {

            return false;
        }

        boolean inserted = safeAddToMap(tupleQ, tuple.getConcept(), tuple.getSetOfConcepts());

        if (inserted) {

            // remove processed supersets of the newly queued set
            safeRemoveSupersets(processedTuples,
                    tuple.getConcept(),
                    tuple.getSetOfConcepts());

        } 

        return inserted;

    }

    /**
     * Applies the saturation rules to the given tuple.
     *
     * @param tuple the polled i-tuple
     */
    private void applyRule(GammaTuple tuple) {

        // Rule 1 collects the relevant axioms of every concept in the tuple's set into one
        // deduplicated set, so an axiom shared by two concepts is applied once.
        Set<OWLSubClassOfAxiom> allRelevantAxioms = new HashSet<>();

        // rule 1
        for (OWLClassExpression c : tuple.getSetOfConcepts()) {
            if (context.getReasoning().hasRelevantAxiom(c)) {
                Set<OWLSubClassOfAxiom> relevantAxioms
                        = context.getReasoning().getRelevantAxioms(c);
                allRelevantAxioms.addAll(relevantAxioms);
            }
        }

        for (OWLSubClassOfAxiom gci : allRelevantAxioms) {

            // rule 2
            SortedSet<OWLClassExpression> newSetOfConcepts = new TreeSet(
                    context.getOriginalOnt().getComparator());
            // Rule 2 starts from a copy of the current set, removes the superclass's top-level
            // conjuncts and adds the subclass's. Example: set {A, B} and axiom C SubClassOf A give
            // {B, C} for the same concept.
            newSetOfConcepts.addAll(tuple.getSetOfConcepts());
            Set<OWLClassExpression> consideredTlcs = ELUtils.getTlcs(gci.getSuperClass());

            for (OWLClassExpression c : consideredTlcs) {

                if (c instanceof OWLClass) { // A
                    newSetOfConcepts.remove(c);
                } else { // exists s.g

                    // Any top-level conjunct that is not a class is cast to an existential
                    // restriction, and the cast throws for anything else.
                    OWLObjectSomeValuesFrom existential = (OWLObjectSomeValuesFrom) c;

                    // Every existential built from an entailed role and an entailed filler is
                    // removed, but only if it is one of the ontology's subconcepts.
                    for (OWLObjectPropertyExpression s : context.getReasoning().getEntailedRoles(
                            existential.getProperty())) {

                        for (OWLClassExpression g : context.getReasoning().getEntailedConcepts(
                                existential.getFiller())) {

                            OWLObjectSomeValuesFrom existsSG
                                    = context.getFactory().getOWLObjectSomeValuesFrom(s, g);

                            if (context.getOriginalOnt().getSubconcepts().contains(existsSG)) {
                                newSetOfConcepts.remove(existsSG);
                            }
                        }
                    }
                }
            }

            // Subclass conjuncts are added after the removals, so one that also occurs in the
            // superclass stays in the set.
            Set<OWLClassExpression> tlcsOfDeltaSub = ELUtils.getTlcs(gci.getSubClass());
            newSetOfConcepts.addAll(tlcsOfDeltaSub);

            GammaTuple newTuple = new GammaTuple(tuple.getConcept(), newSetOfConcepts);

            // rule 3
            boolean addToQRetval = addToQIfNotProcessed(newTuple);
            // Leaves the rule loop as soon as the cycle flag is set.
            if (prematureReturnBecauseOfCycle) {
                return;
            }

            // Rule 3 runs only when the derived tuple was actually queued; each existential
            // subconcept of the subclass then seeds a tuple pairing its filler with the filler's
            // top-level conjuncts, e.g. some r.(D and E) gives (D and E, {D, E}).
            if (addToQRetval) {
                for (OWLClassExpression c : ELUtils.getSubconcepts(gci.getSubClass())) {

                    if (c instanceof OWLObjectSomeValuesFrom) { // exists r.D

                        OWLObjectSomeValuesFrom existsRG;

                        existsRG = (OWLObjectSomeValuesFrom) c;

                        newSetOfConcepts = new TreeSet(
                                context.getOriginalOnt().getComparator());
                        newSetOfConcepts.addAll(ELUtils.getTlcs(existsRG.getFiller()));

                        newTuple = new GammaTuple(existsRG.getFiller(),
                                newSetOfConcepts);

                        addToQIfNotProcessed(newTuple);
                        if (prematureReturnBecauseOfCycle) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints pending and processed tuple counts by expanding every trie, plus minutes elapsed
     * since startTime.
     */
    private void outputShortDebuggingInfo() {

        System.out.print("\n    sat()     # of tuples in Q:                   ");

        int numberOfTuples = 0;

        for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry : tupleQ.entrySet()) {
            numberOfTuples += entry.getValue().toSetOfSets().size();
        }

        System.out.println(numberOfTuples);
        System.out.print("              # of tuples in processedTuples:     ");

        numberOfTuples = 0;

        for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry : processedTuples.entrySet()) {
            numberOfTuples += entry.getValue().toSetOfSets().size();
        }

        System.out.println(numberOfTuples);
        System.out.print("              time spent saturating this concept: ");
        // Milliseconds divided by 60000.0 give minutes, e.g. 90000 ms prints 1.5.
        System.out.printf("%.1f", (System.currentTimeMillis() - startTime) / 60000.0);
        System.out.println(" min.");
    }

    /**
     * Prints statistics and a full dump of both maps, queue first.
     */
    private void outputDebuggingInfo() {

        System.out.println("           Q:");
        outputStatistics(tupleQ);

        System.out.println("        proT:");
        outputStatistics(processedTuples);

    }

    /**
     * For one map, reports the largest set, the deepest concept, how many ontology subconcepts
     * appear in some set, a size histogram and every tuple.
     */
    private void outputStatistics(Map<OWLClassExpression, SetTrie<OWLClassExpression>> map) {

        int maxSize = 0;
        int maxDepth = 0;
        Multiset<Integer> collectionOfSizes = HashMultiset.create();
        Set<OWLClassExpression> unusedSubconcepts = new HashSet();
        unusedSubconcepts.addAll(context.getOriginalOnt().getSubconcepts());

        for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry : map.entrySet()) {

            for (Set<OWLClassExpression> setOfConcepts : entry.getValue().toSetOfSets()) {

                int size = setOfConcepts.size();
                collectionOfSizes.add(size);

                if (size > maxSize) {
                    maxSize = size;
                }

                // Subconcepts remaining after all removals are those used by no tuple; their count
                // is subtracted from the subconcept total when printing.
                unusedSubconcepts.removeAll(setOfConcepts);

                for (OWLClassExpression concept : setOfConcepts) {

                    int depth = ELUtils.getDepth(concept);

                    if (depth > maxDepth) {
                        maxDepth = depth;
                    }
                }
            }
        }

        System.out.println("              size of biggest S set:              " + maxSize);
        System.out.println("              depth of deepest concept:           " + maxDepth);
        System.out.println("              size of sub(T):                     " + context.getOriginalOnt().getSubconcepts().size());
        System.out.println("              # of concepts used:                 " + (context.getOriginalOnt().getSubconcepts().size() - unusedSubconcepts.size()));

        System.out.println("            Distribution of |S| of the tuples:");

        // One line per size from 0 to the largest, including sizes with no tuples: sizes {1, 1, 3}
        // print counts 0, 2, 0, 1.
        for (int i = 0; i <= maxSize; i++) {
            System.out.print("              size ");
            System.out.printf("%2d", i);
            System.out.printf(", %5d", collectionOfSizes.count(i));
            System.out.println(" occurences.");
        }

        System.out.println("\n            Full dump:");

        for (Map.Entry<OWLClassExpression, SetTrie<OWLClassExpression>> entry : map.entrySet()) {

            for (Set<OWLClassExpression> setOfConcepts : entry.getValue().toSetOfSets()) {

                System.out.print("              " + shortenIDs(entry.getKey().toString()));
                System.out.println(" -- " + shortenIDs(setOfConcepts.toString()));
            }
        }

        System.out.println();
    }

    /**
     * Shortens a printed expression by writing existentials as Ex and stripping a fixed namespace
     * prefix.
     */
    public static String shortenIDs(String string) {

        String s = string.replace("ObjectSomeValuesFrom", "Ex");
        return s.replace("http://www.research.example/ontologies/", "");
    }
}
