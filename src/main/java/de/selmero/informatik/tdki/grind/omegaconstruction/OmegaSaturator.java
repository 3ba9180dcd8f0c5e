/*
 * Computes the Omega set by saturation. It starts from one tuple per Gamma tuple plus one for top,
 * each holding the named classes of S(con) closed under consequence. Tuples wait in a queue.
 * Taking one out, saturate finds through conceptToExGammaTuple every Gamma tuple with an
 * existential whose filler is that tuple's concept, tries each way of giving every such
 * existential a known Omega witness and an entailing role, and derives new Omega tuples from the
 * combinations that contain the tuple just taken. Each derived tuple is recorded with the
 * combination that produced it, linked in omegaGraph to its chosen witness, and queued unless
 * already seen. Before each step OmegaLoopChecker inspects the graph, and a loop or a timeout ends
 * the run early, so saturate must run before getOmega and the other getters hold results.
 */
package de.selmero.informatik.tdki.grind.omegaconstruction;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.context.OmegaContext;
import de.selmero.informatik.tdki.grind.gammaconstruction.Gamma;
import de.selmero.informatik.tdki.grind.gammaconstruction.GammaTuple;
import de.selmero.informatik.tdki.grind.statistics.DetailsLogEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

/**
 * State lives in fields, so one instance serves one run; a second saturate call rebuilds queue,
 * processed and conceptToOmegaTuple but keeps the graph, the edges and the witness map of the
 * first.
 */
public class OmegaSaturator {
	
	/**
	 * Source of the Gamma tuples, read by the constructor for the filler index and again when
	 * Omega zero is built.
	 */
	private Gamma gamma;
	/**
	 * Result of saturate; it stays null until a run empties the queue or meets a loop, and a
	 * timeout leaves it unassigned.
	 */
	private Omega omega;

	/**
	 * Key: filler concept of an existential restriction.
	 * value: gamma tuples containing an existential restriction with that filler.
	 */
	
	private Multimap<OWLClassExpression, GammaTuple> conceptToExGammaTuple;
	/**
	 * Every Omega tuple known so far, keyed by its concept; created in generateOmegaZero and
	 * extended as tuples are derived, it is where witnesses for a filler are looked up.
	 * HashMultimap keeps one copy of equal tuples under a key.
	 */
	private Multimap<OWLClassExpression, OmegaTuple> conceptToOmegaTuple;
	
	/**
	 * Worklist and done set; a tuple is queued only if it is in neither, so each distinct tuple,
	 * by OmegaTuple equality, is processed once. Omega is built from processed.
	 */
	private Set<OmegaTuple> queue, processed;
	private OmegaContext omegaContext;
	/**
	 * Vertices are Omega tuples; an edge leads from a derived tuple to the witness chosen for it,
	 * and OmegaLoopChecker reads this graph.
	 */
	private DirectedGraph<OmegaTuple, DefaultEdge> omegaGraph;
	/**
	 * Edges found while saturating; they are copied into omegaGraph at the end of each queue step,
	 * so the loop check of the next step sees them.
	 */
	private Set<Edge> edges;
	
	/**
	 * Receives the timeout flag: true on any timeout, false once the queue empties.
	 */
	private DetailsLogEntry logEntry;

	/**
	 * Only handed on to OmegaLoopChecker.
	 */
	private OWLClass startConcept;

	private Context context;

	private static final boolean DEBUG = false;
	
	/**
	 * For each derived Omega tuple, every witness combination, with the index of its chosen
	 * existential, that produced it; one tuple can arise from several combinations, hence a set.
	 */
	private final Map<OmegaTuple, Set<WitnessListPlusChosenSuccessor>> omegaTupleToSetOfListOfWitnesses = new HashMap<>();
	
	/**
	 * Returns the live map, not a copy, so it keeps filling while saturate runs.
	 */
	public Map<OmegaTuple, Set<WitnessListPlusChosenSuccessor>> getOmegaTupleToSetOfListOfWitnessesPlusSucc() {
		return omegaTupleToSetOfListOfWitnesses;
	}

	/**
	 * Null until saturate has run generateOmegaZero.
	 */
	public Multimap<OWLClassExpression, OmegaTuple> getConceptToOmegaTuple() {
		return conceptToOmegaTuple;
	}

	public Omega getOmega () {
            return omega;
        }
	
	/**
	 * Builds the filler index at once, so gamma must hold all its tuples before construction;
	 * tuples added to gamma later are not indexed.
	 */
	public OmegaSaturator(Gamma gamma, DetailsLogEntry logEntry, OWLClass startConcept, Context context) {
		this.context = context;
		this.logEntry = logEntry;
		this.gamma = gamma;
		this.startConcept = startConcept;
                omegaContext = context.getOmegaContext();
		initConceptToGammaTupleMappings();

		// DefaultDirectedGraph allows no parallel edges, so adding the same source and target
		// again leaves the graph unchanged.
		omegaGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
		edges = new HashSet<Edge>();
	}

    /**
     * Uses a fresh DetailsLogEntry, which the caller cannot reach afterwards, so the timeout flag
     * is recorded but not readable from outside.
     */
    public OmegaSaturator(Gamma gamma, OWLClass startConcept, Context context) {
    	this(gamma, new DetailsLogEntry(), startConcept, context);	
	}

	/**
	 * Maps the concept C of each Gamma tuple to all Gamma tuples whose S(con) holds some Ex r C,
	 * comparing every pair of tuples. Example: if S of tuple T contains Ex r A and A is the
	 * concept of tuple U, then T is filed under A. A filler that is no Gamma tuple's concept gets
	 * no key; get on it yields an empty collection, so Omega tuples with that concept trigger no
	 * rule.
	 */
	private void initConceptToGammaTupleMappings() {
		conceptToExGammaTuple = HashMultimap.create();

		for (GammaTuple tuple : gamma.getGammaTuples()) {
			for (GammaTuple otherTuple : gamma.getGammaTuples()) {
				for (OWLClassExpression concept : otherTuple.getSetOfConcepts()) {
					if (concept instanceof OWLObjectSomeValuesFrom) {
						OWLObjectSomeValuesFrom existential = (OWLObjectSomeValuesFrom) concept;

						if (existential.getFiller().equals(tuple.getConcept())) {
							conceptToExGammaTuple.put(tuple.getConcept(), otherTuple);
						}
					}
				}
			}
		}
	}





	public DirectedGraph<OmegaTuple, DefaultEdge> getOmegaGraph() {
		return omegaGraph;
	}
        

    /**
     * Resets queue, processed and conceptToOmegaTuple and seeds them with Omega zero: per Gamma
     * tuple one tuple keeping only the named classes of S(con), plus one for top with an empty S.
     * Each seed also becomes a graph vertex, which the edges added later require.
     */
    private void generateOmegaZero() {


            queue = new HashSet<>();
            processed = new HashSet<>();

            conceptToOmegaTuple = HashMultimap.create();

            for (GammaTuple tuple : gamma.getGammaTuples()) {
                    //create a correctly ordered set
                    SortedSet<OWLClassExpression> sSetWithoutExistentials = new TreeSet<>(context.getOriginalOnt().getComparator());
                    //copy S(con) set without existentials:
                    for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
                            // Existentials are dropped here; they come back only through witnesses
                            // in saturate.
                            if (concept instanceof OWLClass) {
                                    sSetWithoutExistentials.add(concept);
                            }
                    }
                    // The sorted copy is both closed and stored in the tuple, so its comparator
                    // order is the order the tuple holds.
                    Set<OWLClassExpression> consequence = omegaContext.closeUnderConsequence(sSetWithoutExistentials);
                    // The last two arguments, which for derived tuples carry the chosen
                    // existential and the closed X set, are null for a seed.
                    OmegaTuple omegaTuple = new OmegaTuple(tuple.getConcept(), sSetWithoutExistentials/*S(con) minus existentials*/, /*in OmegaZeroCon*/consequence, null, null);

                    conceptToOmegaTuple.put(omegaTuple.getConcept(), omegaTuple);

                    queue.add(omegaTuple);
                    omegaGraph.addVertex(omegaTuple);

            }
            //generate top concept as well
            //S(top) is the empty set:
            SortedSet<OWLClassExpression> topSet = new TreeSet<>(context.getOriginalOnt().getComparator());
            Set<OWLClassExpression> topCons = omegaContext.closeUnderConsequence(topSet);
            OmegaTuple topTuple = new OmegaTuple(context.topConcept(), topSet, topCons, null, null);
            // Registered under context.topConcept, so an existential whose filler is top finds
            // this tuple as a witness.
            conceptToOmegaTuple.put(context.topConcept(), topTuple);
            queue.add(topTuple);
            omegaGraph.addVertex(topTuple);

        }


	/**
	 * No time limit in effect: elapsed milliseconds never reach Long.MAX_VALUE.
	 */
	public void saturate() {
		saturate(Long.MAX_VALUE);
	}
        /*
         @param timeoutPeriod as the maximum time this saturate method is
                allotted to work without timeout
         */
	public void saturate(long timeoutPeriod) {
                
                // A negative budget counts as a timeout before any work: Omega zero is not built
                // and omega stays as it was. A budget of 0 passes here but times out at the first
                // check in the loop, since elapsed time is at least 0.
                if (timeoutPeriod<0) {
                        logEntry.setOmegaTimeout(true);
                        System.out.println("Timed out, Omega phase!\n");
                        return;                        
                }
                
                // The clock starts before Omega zero, so building the seeds counts against the
                // budget.
                long timeoutBegin = System.currentTimeMillis();
                generateOmegaZero();
		boolean debug = false;
		long startTime = System.currentTimeMillis();
		long loopTime = System.currentTimeMillis();
		long numberOfLoops = 0L;


		// Each pass moves one tuple from queue to processed; the loop ends once no unseen tuple is
		// derived any more.
		while (!queue.isEmpty()) {
                    // Checked once per queue step and again per Gamma tuple below; on timeout the
                    // method returns at once, so omega is not assigned and edges found in the
                    // current step never reach the graph.
                    long usedUntilNow = System.currentTimeMillis() - timeoutBegin;
                    boolean isTimeout = (usedUntilNow>=timeoutPeriod);
                    if (isTimeout) {
                            logEntry.setOmegaTimeout(true);
                            System.out.println("Timed out, Omega phase!\n");
                            return;
                    }
                    
                    debug = false;
                    //take one from queue and move to processed
                    OmegaTuple currentOmegaTuple = queue.iterator().next();
                    // A HashSet iterator follows no fixed order, so tuples are processed in
                    // unspecified order.
                    queue.remove(currentOmegaTuple);
                    processed.add(currentOmegaTuple);
                    
                    // The check sees the graph as of the end of the previous step, before the
                    // current tuple is expanded. On a loop, omega is built from processed, which
                    // already includes the tuple just taken, and the log's timeout flag is left
                    // untouched.
                    OmegaLoopChecker omegaLoopChecker = new OmegaLoopChecker(startConcept, omegaGraph, this);
                    boolean omegaLoopFree = omegaLoopChecker.checkOmegaLoopFree();
                    
                    if (!omegaLoopFree) {
                        //now set omega (at least partial Omega) to what we have:
                        omega = new Omega(processed);
                        return;
                    }

                    //loop through all gamma tuples which realize Ex r C: 
                    // they are listed in conceptToExGammaTuple mapping for
                    // currentOmegaTuple.concept==C 
                    //and apply rule
                    for (GammaTuple gammaTupleLookingForWitness : conceptToExGammaTuple.get(currentOmegaTuple.getConcept())) {
                        usedUntilNow = System.currentTimeMillis() - timeoutBegin;
                        isTimeout = (usedUntilNow>=timeoutPeriod);
                        if (isTimeout) {
                                logEntry.setOmegaTimeout(true);
                                System.out.println("Timed out, Omega phase!\n");
                                return;
                        }
                        
                        
                        //this gamma tuple looks for witnesses to realize existentials in
                        //S(con). Existentials are stored here
                        List<OWLObjectSomeValuesFrom> listOfAllExistentials = new ArrayList<>();
                        // conceptNames gets the named classes of this Gamma tuple's S(con);
                        // listOfAllExistentials keeps its existentials in iteration order, and
                        // that order fixes position i in every list below.
                        Set<OWLClass> conceptNames = new HashSet<>();
                        
                        //fill listOfAllExistentials and conceptNames from S(con)
                        extractCNsAndExistentials(gammaTupleLookingForWitness, listOfAllExistentials, conceptNames);
                        
                        /*****************************************************************
                         * 
                         * Example:
                         * Assume existential classes E1, E2, E3
                         * and the following witnesses with 
                         *      witnessing Omega pairs and roles: 
                         *      [Omega tuple:role]
                         * for E1: [N1:t1], [N1:t2], [N2:t1], [N2:t2]
                         *       p1    p2         p3        p4
                         * for E2: [M1:t1], [M2,t1]
                         *       p5    p6
                         * for E3: [K1:t2], [L1,t2]
                         *       p7    p8
                         * 
                         * then 
                         * 
                         * listOfOmegaTupleRolePairSets = 
                         *       [[p1,p2,p3,p4], [p5,p6], [p7,p8]]
                         *      
                         * allPossibleOmegaRolePairsForAllExistentials =
                         *       [[p1,p5,p7], [p1,p5,p8], ...]
                         * 
                         ******/
                        
                        //listOfAllExistentials contains an ordered list of 
                        // all required existentials for witnessing (E1, E2, E3 from example above)
                        List<Set<OmegaTuple>> listOfOmegaWitnessSets = new ArrayList<>();
                        // Parallel to listOfAllExistentials: position k will hold the known Omega
                        // tuples for the filler of existential k and the roles entailing its role.
                        List<Set<OWLObjectPropertyExpression>> listOfSubroleSets = new ArrayList<>();
                        boolean allFilled = fillAllOmegaWitnessesAndSubroles(listOfAllExistentials,
                                listOfOmegaWitnessSets, listOfSubroleSets);
                        // A missing witness skips this Gamma tuple for now; it is indexed under
                        // each of its fillers, so it is tried again when a newly derived tuple for
                        // a filler is taken from the queue.
                        if (!allFilled) {
                            //not all existentials can be witnessed currently,
                            continue;
                        }
                        

                        //all required witnesses exist: build for every position
                        //the set of all (witness, role) pairs
                        List<Set<OmegaTupleRolePair>> listOfOmegaTupleRolePairSets = new ArrayList<>();
                        // Pairs every witness with every role for one position. Example: witnesses
                        // {N1, N2} and roles {t1, t2} give four pairs; an empty role set gives
                        // none.
                        for (int position = 0; position < listOfAllExistentials.size(); ++position) {
                            Set<OmegaTupleRolePair> setOfPairsForOnePosition = new HashSet<>();
                            for (OmegaTuple oneWitness : listOfOmegaWitnessSets.get(position)) {
                                for (OWLObjectPropertyExpression oneRole : listOfSubroleSets.get(position)) {
                                    OmegaTupleRolePair omegaTupleRolePair = new OmegaTupleRolePair(oneWitness, oneRole);
                                    setOfPairsForOnePosition.add(omegaTupleRolePair);
                                }
                            }
                            // Sets.cartesianProduct below then yields one list per choice of a
                            // pair for each position: sets of sizes 4, 2 and 2 give 16 lists, and
                            // any empty set makes the product empty. With no existentials the
                            // product is one empty list, which the membership check skips.
                            listOfOmegaTupleRolePairSets.add(setOfPairsForOnePosition);
                        }
                        
                        //every combination assigns exactly one pair to every existential
                        Set<List<OmegaTupleRolePair>> allPossibleOmegaRolePairsForAllExistentials = 
                                Sets.cartesianProduct(listOfOmegaTupleRolePairSets);
                        
                        //the current omega tuple (currentOmegaTuple) 
                        //has to be in onePairForEveryExistential
                        for (List<OmegaTupleRolePair> onePairForEveryExistential : allPossibleOmegaRolePairsForAllExistentials) {
                            //currentOmegaTuple exists in onePairForEveryExistential?
                            boolean found = false;
                            // Only combinations that use the tuple just taken go on. Example: for
                            // pair sets [{(N1,r)}, {(M1,s),(M2,s)}] and current tuple M1, only
                            // [(N1,r),(M1,s)] remains.
                            for (OmegaTupleRolePair singlePair : onePairForEveryExistential) {
                                if (singlePair.getOmegaTuple().equals(currentOmegaTuple)) {
                                    found = true;
                                    break;
                                }
                            }                          
                            if (!found) {
                                //do not consider this sibling set
                                continue;
                            }
                        
                        //build S(con-prime) for given pairs: 
                            Set<OWLClassExpression> conBegin = new HashSet<>();
                            // Con-prime starts from the named classes of S(con) and gains, per
                            // position, the restrictions over that witness's Con which occur in
                            // the original ontology.
                            conBegin.addAll(conceptNames);//only CNs, will add
                                    //selected restrictions: ExRCon for every
                                    //pair p_1 to p_n.
                            
                                //add ExRCon for every pair p_1 to p_n.
                                //apply closeUnderConsequences afterwards.
                                for (int i = 0; i < listOfAllExistentials.size(); i++) {
                                    addExistsRConT(onePairForEveryExistential.get(i).getOmegaTuple().getCon(),
                                            onePairForEveryExistential.get(i).getRole(),
                                                    conBegin);
                                }
                            //then close under consequences and form S(con-prime):
                            Set<OWLClassExpression> conClosedUnderConsequence = 
                                    new  HashSet<>(omegaContext.closeUnderConsequence(conBegin));
                            //if S(con-prime) does not contain the concept of the gamma tuple,
                            //    do not apply the rule
                            if (!conClosedUnderConsequence.contains(gammaTupleLookingForWitness.getConcept())) {
                                // The rule applies only if the closure yields back the Gamma
                                // tuple's concept; otherwise no tuple is derived from this
                                // combination.
                                continue;
                            }
                            
                            
                        // For a combination of n pairs this derives one tuple per position i,
                        // equal ones merging; they differ in the recorded existential and in X,
                        // where position i contributes from its witness's X set and every other
                        // position from its Con. Example: n = 3 and i = 1 uses X of the second
                        // pair and Con of the first and third.
                        for (int i = 0; i < listOfAllExistentials.size(); i++) {
                            //i is the chosen existential: X(o_i) is used for it,
                            //Con(o_j) for every other existential j
                            Set<OWLClassExpression> xcon = new  HashSet<>
                                (conceptNames);//only CNs, 
                                //will add selected restrictions: ExRCon for every
                                //pair p_1 to p_n.
                            
                                for (int j = 0; j < listOfAllExistentials.size(); j++) {
                                    if (i == j) {
                                        addExistsRConT(onePairForEveryExistential.get(j).getOmegaTuple().getXCon(),
                                                onePairForEveryExistential.get(j).getRole(),
                                                   xcon);
                                    } else {
                                        addExistsRConT(onePairForEveryExistential.get(j).getOmegaTuple().getCon(),
                                                onePairForEveryExistential.get(j).getRole(),
                                                xcon);
                                    }
                                }
                            OWLObjectSomeValuesFrom existentialFromChosenSibling =
                                OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom
                                    (onePairForEveryExistential.get(i).getRole(), 
                                     onePairForEveryExistential.get(i).getOmegaTuple().getConcept());
                            
                            // Concept and full S(con) come from the Gamma tuple, Con-prime is
                            // shared by all positions, then come the existential at position i and
                            // the closure of its X set.
                            OmegaTuple newOmegaTuple = new OmegaTuple(
                                    gammaTupleLookingForWitness.getConcept(),
                                    gammaTupleLookingForWitness.getSetOfConcepts(),
                                    conClosedUnderConsequence/*Con-prime*/,
                                    listOfAllExistentials.get(i),
                                    omegaContext.closeUnderConsequence(xcon)
                            );
                            
                            WitnessListPlusChosenSuccessor witnessListSucc = 
                                    new WitnessListPlusChosenSuccessor(onePairForEveryExistential, i);
                            // Equal tuples from different combinations or positions share one
                            // entry, so the set gathers every way the tuple was produced.
                            if (omegaTupleToSetOfListOfWitnesses.containsKey(newOmegaTuple)) {
                                Set<WitnessListPlusChosenSuccessor> setOfWitnessLists = omegaTupleToSetOfListOfWitnesses.get(newOmegaTuple);
                                setOfWitnessLists.add(witnessListSucc);
                            } else {
                                Set<WitnessListPlusChosenSuccessor> setOfListsOfWitnesses = new HashSet<>();
                                setOfListsOfWitnesses.add(witnessListSucc);
                                omegaTupleToSetOfListOfWitnesses.put(newOmegaTuple, setOfListsOfWitnesses);
                            }
                        
                            
                            // Adding a vertex that is already present has no effect.
                            omegaGraph.addVertex(newOmegaTuple);

                            // Leads from the new tuple to the witness at position i; it reaches
                            // omegaGraph only at the end of this queue step.
                            edges.add(new Edge(
                                        newOmegaTuple,
                                        //the chosen sibling
                                        onePairForEveryExistential.get(i).getOmegaTuple()
                                ));
                            
                            // Registered at once, so Gamma tuples handled later in this same step
                            // can already use the new tuple as a witness.
                            conceptToOmegaTuple.put(newOmegaTuple.getConcept(),
                                    newOmegaTuple);

                            // A tuple equal to one already queued or processed is not queued
                            // again, which is what lets the loop end.
                            if (!processed.contains(newOmegaTuple) && !queue.contains(newOmegaTuple)) {
                                queue.add(newOmegaTuple);
                            }
                                }
                        }
                    }
                    //now, graph should contain all vertices, iterate over
                    //all edges and add them to omegaGraph
                    for (Edge edge : edges) {
                        // Both endpoints are vertices by now: witnesses come from
                        // conceptToOmegaTuple, whose tuples were each added as vertices, and the
                        // source was added when it was derived.
                        omegaGraph.addEdge(edge.getSource(), edge.getTarget());
                    }
		}
                //finished without timeout
                logEntry.setOmegaTimeout(false);
                
                // Copying again leaves existing edges as they are, since the graph rejects
                // parallel edges.
                for (Edge edge : edges) {
                    omegaGraph.addEdge(edge.getSource(), edge.getTarget());
                }
		// processed now holds every tuple taken from the queue.
		omega = new Omega(processed);

            }	

    private void printMemoryDetails(long loopTime, long startTime,
            long numberOfLoops) {
        long loopDelta = System.currentTimeMillis() - loopTime;
        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.println("Time spent processing last Omega tuple: " + loopDelta + " ms.");
        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.println("Avegare time for one Omega tuple:      " + (System.currentTimeMillis() - startTime) / (++numberOfLoops) + " ms.");
        loopTime = System.currentTimeMillis();
        
        dumpInternals();
        long millis = System.currentTimeMillis() - startTime;
        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.format("Time running:         %4d min, %2d sec.%n",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        millis = Math.round((System.currentTimeMillis() - startTime)*
                ((double)(queue.size())/(processed.size())));
        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.format("Estimated time to go: %4d min, %2d sec.%n",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

        dumpMemsize();

        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.println();
        System.err.print("[DEBUG " + getClass()
                .getSimpleName() + "] ");
        System.err.println("Take one from queue.");    
                
    }

    /**
     * List of existentials needing omega witness, possibly many,
     * (to be filled from S(con))
     * 
     * @param listOfExistentialsNeedingOmegaWitness
     * @param listOfOmegaWitnessSets will be filled inside the method
     * @param listOfSubroleSets will be filled as well, containing sets of
     * entailing roles
     * @return false if some existential has no omega witness yet
     */
    private boolean fillAllOmegaWitnessesAndSubroles(List<OWLObjectSomeValuesFrom> listOfExistentialsNeedingOmegaWitness, List<Set<OmegaTuple>> listOfOmegaWitnessSets, 
            List<Set<OWLObjectPropertyExpression>> listOfSubroleSets) {
        // Fills both lists position by position in the order of the existentials; on false they
        // may be partly filled, and the caller discards them.
        for (OWLObjectSomeValuesFrom existential : listOfExistentialsNeedingOmegaWitness) {
            //get set of existing omega witnesses for 
            // every existential regarding a single filler
            if (!conceptToOmegaTuple.containsKey(existential.getFiller())) {
                return false;
            }
            // get returns a live view of the multimap, so the copy keeps the witness set fixed
            // while new tuples are put into conceptToOmegaTuple during this step.
            Set<OmegaTuple> setOfOmegaWitnesses = new HashSet<>();
            setOfOmegaWitnesses.addAll(conceptToOmegaTuple.get(existential.getFiller()));
            listOfOmegaWitnessSets.add(setOfOmegaWitnesses);
            
            //get set of witnessing roles for every existential
            Set<OWLObjectPropertyExpression> setOfSubroles = new HashSet<>();
            // Roles entailing the existential's role, as given by context.getReasoning; a witness
            // may be reached by any of them.
            setOfSubroles.addAll(
                    context.getReasoning().getEntailingRoles(existential.getProperty())
                            
            );
            listOfSubroleSets.add(setOfSubroles);            
        }
        return true;   
    }
    
    /**
     * Splits S(con) of the given gamma tuple into its existentials
     * and its concept names.
     * @param gammaTupleLookingForWitness
     * @param listOfAllExistentials
     * @param conceptNames
     */
    private void extractCNsAndExistentials(GammaTuple gammaTupleLookingForWitness,
            List<OWLObjectSomeValuesFrom> listOfAllExistentials,
            Set<OWLClass> conceptNames) {
        // S(con) must contain only existentials and named classes; any other expression fails the
        // cast with ClassCastException.
        for (OWLClassExpression concept : gammaTupleLookingForWitness.getSetOfConcepts()) {
            if (concept instanceof OWLObjectSomeValuesFrom) {
                OWLObjectSomeValuesFrom existential = (OWLObjectSomeValuesFrom) concept;
                
                listOfAllExistentials.add(existential);
            } else {
                OWLClass conceptName = (OWLClass) concept;
                conceptNames.add(conceptName);
            }
        }
    }

    
    /**
     * Adds to setM every restriction "Ex s G" occurring in the original
     * ontology, where G is in cxon and s is a role entailed by relevantRole.
     * If cxon is null, top is added when it occurs in the original ontology.
     */
    private void addExistsRConT(Set<OWLClassExpression> cxon, OWLObjectPropertyExpression relevantRole,
            Set<OWLClassExpression> setM) {
    	// cxon holds a witness's Con or X set. With null, only top is added, and only if it
    	// appears among the original ontology's subconcepts.
    	if (cxon == null) {
    		if (context.getOriginalOnt().getSubconcepts().contains(context.topConcept())) {
    			setM.add(context.topConcept());
    		}
    		return;
    	}
        
        // Example: cxon {A} and entailed roles of r being {r, s} build Ex r A and Ex s A, and only
        // those among the original ontology's subconcepts are kept.
        for (OWLClassExpression g : cxon) {
            for (OWLObjectPropertyExpression superrole : context.getReasoning().getEntailedRoles(relevantRole)) {
            	OWLObjectSomeValuesFrom existsRG = OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(superrole, g);

                // only add relevant superrole restrictions.
                if (omegaContext.getContext().getOriginalOnt().getSubconcepts().contains(existsRG)) {
                	setM.add(existsRG);
            	}
            }
        }
    }
        
	@Deprecated
	private void addExistsSConTOLD(Set<OWLClassExpression> cxon, OWLObjectPropertyExpression relevantRole, Set<OWLClassExpression> setM) {
		if (cxon == null) {
			if (context.getOriginalOnt().getSubconcepts().contains(context.topConcept())) {
				setM.add(context.topConcept());
			}
			return;
		}

		for (OWLClassExpression g : cxon) {
			for (OWLObjectPropertyExpression subrole : context.getReasoning().getEntailingRoles(relevantRole)) {
				OWLObjectSomeValuesFrom existsSG = OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(subrole, g);

				// only add relevant subrole restrictions.
				if (omegaContext.getContext().getOriginalOnt().getSubconcepts().contains(existsSG)) {
					setM.add(existsSG);
				}
			}
		}
	}

	/**
	 * Prints queue and processed sizes to standard error; both are created in saturate, so a call
	 * before it throws NullPointerException.
	 */
	public void dumpInternals() {
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Queue size: " + queue.size());
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Processed size: " + processed.size());		
	}
	
	public void dumpMemsize() {
		// Integer division truncates to whole megabytes: 1,572,864 bytes print as 1.
		int mb = 1024*1024;
		Runtime runtime = Runtime.getRuntime();

		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("##### Heap utilization statistics [MB] #####");
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Used Memory:"+ (runtime.totalMemory() - runtime.freeMemory()) / mb);
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Free Memory:" + runtime.freeMemory() / mb);
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Total Memory:" + runtime.totalMemory() / mb);
		System.err.print("[DEBUG " + getClass()
				.getSimpleName() + "] ");
		System.err.println("Max Memory:" + runtime.maxMemory() / mb);
	}
	
	/**
	 * Holds a derived tuple and its chosen witness until both are graph vertices; equal source and
	 * target make equal edges, so the edges set keeps one of each.
	 */
	private class Edge {
		private final OmegaTuple source, target;

		/**
		 * Cached hash, 0 meaning not computed yet; a true hash of 0 is simply recomputed on each
		 * call. The value is 25205 + 71 times hash(source) + hash(target).
		 */
		private volatile int hash;
		
		private Edge(OmegaTuple source, OmegaTuple target) {
			this.source = source;
			this.target = target;
		}

		public OmegaTuple getSource() {
			return source;
		}
		
		public OmegaTuple getTarget() {
			return target;
		}

		@Override
		public int hashCode() {
			if (this.hash == 0) {
				int h = 5;
				h = 71 * h + Objects.hashCode(this.source);
				h = 71 * h + Objects.hashCode(this.target);
				this.hash = h;
			}

			return this.hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Edge other = (Edge) obj;

			if (!Objects.equals(this.source, other.source)) {
				return false;
			}
			if (!Objects.equals(this.target, other.target)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "(" + source + " --> " + target + ")";
		}
	}
	
    /**
     * Shortens text for printing: the restriction keyword becomes Ex and one fixed namespace
     * prefix is removed.
     */
    public static String shortenIDs(String s) {
        return s.replace("ObjectSomeValuesFrom", "Ex")
                .replace("http://ontologies.example/onto/", "");

    }

    /**
     * Records one witness combination and the position whose witness's X set went into the derived
     * tuple, as stored in omegaTupleToSetOfListOfWitnesses.
     */
    public class WitnessListPlusChosenSuccessor {
        private final List<OmegaTupleRolePair> witnessList;
        /**
         * Index into witnessList, from 0 to its size minus 1.
         */
        private final int chosenSuccessor;
        //
        public WitnessListPlusChosenSuccessor(List<OmegaTupleRolePair> witnessList,
                int chosenSuccessor) {
            this.witnessList = witnessList;
            this.chosenSuccessor = chosenSuccessor;
        }
        
        public List<OmegaTupleRolePair> getWitnessList() {
            return witnessList;
        }
        
        public int getChosenSuccessor() {
            return chosenSuccessor;
        }

        private volatile int hash;
		
        
        @Override
        public int hashCode() {
            // Cached like Edge's hash: 867 + 17 times hash(witnessList) + chosenSuccessor. The
            // lists come from Sets.cartesianProduct, which returns immutable lists, so the cached
            // value stays valid.
            if (this.hash == 0) {
                    int h = 3;
                    h = 17 * h + Objects.hashCode(this.witnessList);
                    h = 17 * h + this.chosenSuccessor;
                    this.hash = h;
            }

            return this.hash;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                    return false;
            }
            // Comparison rests only on list content and index, not on the enclosing saturator.
            if (getClass() != obj.getClass()) {
                    return false;
            }
            final WitnessListPlusChosenSuccessor other = (WitnessListPlusChosenSuccessor) obj;

            if (!Objects.equals(this.witnessList, other.witnessList)) {
                    return false;
            }
            if (this.chosenSuccessor != other.chosenSuccessor) {
                    return false;
            }
            return true;
        }
        
        
    @Override
    public String toString() {
        return "WitnessListPlusChosenSuccessor{" + "witnessList=" + witnessList + ", chosenSuccessor=" + chosenSuccessor + "}\n";
    }
        
    
    }
    
    /**
     * One witness Omega tuple with a role it may be reached by; equal tuple and role make equal
     * pairs, so each per-position set holds a pair once.
     */
    public class OmegaTupleRolePair {
        private final OmegaTuple omegaTuple;
        private final OWLObjectPropertyExpression role;
        //
        public OmegaTupleRolePair(OmegaTuple omegaTuple,
                OWLObjectPropertyExpression role) {
            this.omegaTuple = omegaTuple;
            this.role = role;
        }
        
        public OmegaTuple getOmegaTuple() {
            return omegaTuple;
        }
        
        public OWLObjectPropertyExpression getRole() {
            return role;
        }

        private volatile int hash;
        
        @Override
        public int hashCode() {
            // Cached: 18723 + 79 times hash(omegaTuple) + hash(role); it holds only while the
            // tuple's hash does not change after the pair is made.
            if (this.hash == 0) {
                    int h = 3;
                    h = 79 * h + Objects.hashCode(this.omegaTuple);
                    h = 79 * h + Objects.hashCode(this.role);
                    this.hash = h;
            }

            return this.hash;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                    return false;
            }
            if (getClass() != obj.getClass()) {
                    return false;
            }
            final OmegaTupleRolePair other = (OmegaTupleRolePair) obj;

            if (!Objects.equals(this.omegaTuple, other.omegaTuple)) {
                    return false;
            }
            if (!Objects.equals(this.role, other.role)) {
                    return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "(" + omegaTuple + ", " + role + ")";
        }
        
        
    }

}
