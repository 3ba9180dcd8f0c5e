package de.selmero.informatik.tdki.grind.datalog;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.context.OmegaContext;
import de.selmero.informatik.tdki.grind.omegaconstruction.Omega;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaSaturator;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaTuple;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

/**
 * A class that takes an omegasaturator (possibly inconsistent), processes the omega and returns queryrewriting to a GDL program
 *
 */

public class OmegaToDatalogRewriter {
    private final Context context;
    private final OmegaContext omegaContext;
    private final OWLClassExpression startConcept;

    // need the omegaSaturator to access the succ assingment in a systematicway
    private final OmegaSaturator omegaSat;
    private final Omega omega;

    /**
     * A tuple with several witness lists is triplified once per list, and each put replaces the
     * previous triple, so the entry holds the triple built last. Rules name the witness triples
     * that an entry was built from, kept in witnessTriplesOfEntry.
     */
    private final Map<OmegaTuple, Triple> omegaTupleToTriple = new HashMap<>();

    /**
     * Several (tuple, witness list) entries can produce equal triples. Each is kept and later
     * becomes its own rule under the triple's one head name.
     */
    private final Multimap<Triple, OmegaTupleAndOneWitnessList> tripleToOmegaTupleAndOneWitnessList;

    private final Map<OmegaTupleAndOneWitnessList, Map<OmegaTuple, Triple>> witnessTriplesOfEntry = new HashMap<>();

    private final Queue<OmegaTupleAndOneWitnessList> setOfOmegaTuplesAndOneWitnessList=new ArrayDeque<>();

    private final Set<OmegaTuple> existentialOmegaTuples=new HashSet<>();

    /**
     * Edges run from a triple to the triples of its witnesses, so a DFS from the roots keeps every
     * triple a kept triple's construction used.
     */
    private final DirectedGraph<Triple, DefaultEdge> tripleGraph = new DefaultDirectedGraph<>(DefaultEdge.class);

    // the set of triples, for which query rewriting starts
    private final Set<Triple> rootTriples = new HashSet<>();

    // naming all triples
    private final Map<Triple, String> tripleToName = new HashMap<>();

    // so IDB names are unique, also across the runs whose programs are merged into one
    static int idbCounter = 0;

    public OmegaToDatalogRewriter(OmegaSaturator omegaSat, OWLClassExpression startConcept, Context context){
        this.omegaSat=omegaSat;
        this.omega = omegaSat.getOmega();
        this.startConcept=startConcept;
        this.context=context;
        this.omegaContext=context.getOmegaContext();

        this.tripleToOmegaTupleAndOneWitnessList= HashMultimap.create();
    }

    /**
     * This method processes all omegaTuples and their witnesses into a set of TGrindTriples (specified below)
     * @return algorithm for Datalog-Rewriting of Omega (inconsistent or not)
     * Call only ONCE
     */
    public DatalogProgram omegaToDatalogProgram() {

        /**
         * Now we have an Omega as input, but for straight query rewriting, Omega has a different structure.
         * Here we provide a set of set of tuples, called "Triple". where the first item in the tuple is the concept,
         * the second item is a straight set of concepts as the con
         * and the third and last is the special XCON.
         */

        // first, prepare the setOfTuples, fill with all tuples that contain only concept names
        for (OmegaTuple omegaTuple : omega.getOmegaTuples()) {
            // wir wollen wissen, ob das omegaTuple keine existenziellen Konzepte enthaelt:
            boolean onlyCNs = true;
            // Only existential restrictions make a tuple existential. Any other non-name
            // expression still counts as concept-only here.
            for (OWLClassExpression concept : omegaTuple.getSetOfConcepts()) {
                if (concept instanceof OWLObjectSomeValuesFrom) {
                    onlyCNs = false;
                    break;
                }
            }
            if (onlyCNs) {
                // Concept-only tuples are complete at once. XCON and the witness list stay null,
                // and rule generation checks the list for null before reading witnesses.
                Triple triple = new Triple(omegaTuple, null);

                //Graph only for triples:
                tripleGraph.addVertex(triple);
                tripleToOmegaTupleAndOneWitnessList.put(triple, new OmegaTupleAndOneWitnessList(omegaTuple, null));
                omegaTupleToTriple.put(omegaTuple,triple);
            }
            else{
                //check this later in the queue.
                existentialOmegaTuples.add(omegaTuple);
            }
        }

        // add all existential omegatuples and their witness lists to the queue
        buildQueueOfOmegaTuplesAndOneWitnessList();


        // handle all triples with restricted witnesses
        // trys to build a triple for every entry in setOfOmegaTuplesAndOneWitnessList;
        // entries whose witnesses have no triple yet are put back at the end of the queue
        whileloop: while (!setOfOmegaTuplesAndOneWitnessList.isEmpty()) {

            // currentOmegaTuple is to be "triplefied" here
            OmegaTupleAndOneWitnessList currentOmegaTupleAndOneWitnessList=setOfOmegaTuplesAndOneWitnessList.remove();
            OmegaSaturator.WitnessListPlusChosenSuccessor listOfWitnesses = currentOmegaTupleAndOneWitnessList.getListOfWitnesses();

            Map<OmegaTuple, Triple> witnessTriplesForNewTriple = new HashMap<>();

            for (OmegaSaturator.OmegaTupleRolePair witness: listOfWitnesses.getWitnessList()) {
                // Terminates only if every witness tuple eventually gets a triple. An entry with a
                // witness that never does is re-queued forever, for example two tuples that each
                // need the other.
                if (omegaTupleToTriple.containsKey(witness.getOmegaTuple()) == false) {
                    // add item to end of queue
                    setOfOmegaTuplesAndOneWitnessList.add(currentOmegaTupleAndOneWitnessList);
                    // skip to next item in loop
                    continue whileloop;
                }
                // else we add triple that represents own witness
                witnessTriplesForNewTriple.put(witness.getOmegaTuple(), omegaTupleToTriple.get(witness.getOmegaTuple()));
            }
            // else we can continue constructing the new triple's value XCON
            // set Omegatuple variable
            OmegaTuple currentOmegaTuple = currentOmegaTupleAndOneWitnessList.getOmegaTuple();

            // One set per witness j, or one per xcon entry of j when j's triple has XCON. Example:
            // witness w0 with XCON {G1, G2} and w1 with none give sets for (w0,G1), (w0,G2) and
            // w1, so up to three, fewer if closures coincide. With no witnesses XCON stays empty,
            // not null.
            Set<Set<OWLClassExpression>> XCON = new HashSet<>();

            // read concepts out of currentOmega

            Set<OWLClassExpression> conceptnames = getConceptnames(currentOmegaTuple.getSetOfConcepts());

            // for every witness j, build the sets from the concept names, the exists R.(Gi) for the
            //   xcon entries of witness j and the exists R.(con) of all other witnesses

            for (int j =0; j < listOfWitnesses.getWitnessList().size(); j++) {

                OmegaSaturator.OmegaTupleRolePair witness = listOfWitnesses.getWitnessList().get(j);

                // the possibly empty set XCON given to us by the successful witness triple we found above
                Set<Set<OWLClassExpression>> witnessXCON= omegaTupleToTriple.get(witness.getOmegaTuple()).getXCON();

                // if Xcon is present

                // we have an outgoing role as well as possible information forwarded from these witnesstriples XCON
                if (witnessXCON != null && witnessXCON.isEmpty()==false) {
                    // from the witnesses xcon we add an additional (and restricted) set for every gi in witnessXcon
                    for (Set<OWLClassExpression> xcon: witnessXCON) {
                        Set<OWLClassExpression> M=new HashSet<>();
                        M.addAll(conceptnames);

                        // and this is the one with exists R.(Gi) of this child type witness
                        addExistsRConT(xcon,witness.getRole(),M);

                        // add exists elements of all succs
                        for (int i =0; i < listOfWitnesses.getWitnessList().size(); i++) {
                            if (i != j) {
                                OmegaSaturator.OmegaTupleRolePair otherWitness = listOfWitnesses.getWitnessList().get(i);

                                // and these will be added just as exists R.(con) as before
                                addExistsRConT(otherWitness.getOmegaTuple().getCon(),otherWitness.getRole(),M);
                            }
                        }
                        // Each set is closed under consequence before storing, so Triple equality
                        // compares closed sets.
                        XCON.add(omegaContext.closeUnderConsequence(M));
                    }
                }
                // no XCON at the witness
                else{

                    Set<OWLClassExpression> M = new HashSet<OWLClassExpression>();
                    // first conceptnames in con are added
                    M.addAll(conceptnames);

                    // add exists elements of all other succs
                    for (int i =0; i < listOfWitnesses.getWitnessList().size(); i++) {
                        if (i!=j) {
                            OmegaSaturator.OmegaTupleRolePair otherWitness = listOfWitnesses.getWitnessList().get(i);

                            // and these will be added just as exists R.(con) as before
                            addExistsRConT(otherWitness.getOmegaTuple().getCon(),otherWitness.getRole(),M);
                        }
                    }
                    XCON.add(omegaContext.closeUnderConsequence(M));
                }
            }

            // Equal triples from different tuples or witness lists become one vertex; addVertex
            // leaves an existing vertex as it is.
            Triple newTriple = new Triple(currentOmegaTuple, XCON);

            tripleGraph.addVertex(newTriple);

            // add edges one at a time to this triple
            for (Triple witnessTriple : witnessTriplesForNewTriple.values()) {
                // edge from fresh newTriple to WT
                tripleGraph.addEdge(newTriple,witnessTriple);
            }

            omegaTupleToTriple.put(currentOmegaTuple,newTriple);
            tripleToOmegaTupleAndOneWitnessList.put(newTriple, currentOmegaTupleAndOneWitnessList);
            witnessTriplesOfEntry.put(currentOmegaTupleAndOneWitnessList, witnessTriplesForNewTriple);



            }
        // now we have a triplegraph G over triples


        // Here, a Datalogprogram is created from the triples.
        DatalogProgram resultProgram = generateDatalogRewritingFromTripleSet();

        return resultProgram;

    }

    /**
     * Pruning runs before naming, so the counter numbers only kept triples. One rule is built per
     * (tuple, witness list) of each kept triple.
     */
    private DatalogProgram generateDatalogRewritingFromTripleSet() {
        // variables that stay the same for all rules
        DatalogVariable x0 = new DatalogVariable(0);

        Set<DatalogRule> setOfRules=new HashSet<>();


        // firstly, we only want to retain the root-reachable component of the triple-tripleGraph G
        retainReachableTripleGraphComponent();

        // map the triples to IDB names
        mapTriplesToIDBNames();

        // for each triple t of the graph,
        for (Triple triple : tripleGraph.vertexSet()){
            // for each omega tuple and witness list of this triple
            for (OmegaTupleAndOneWitnessList omegaTupleAndOneWitnessList : tripleToOmegaTupleAndOneWitnessList.get(triple)) {
                // First, retrieve correct atom for head
                OWLClass tripleCls = OWLManager.getOWLDataFactory().getOWLClass(tripleToName.get(triple),CQContext.getINSTANCE().getPm());
                DatalogAtom head = new DatalogClassAtom(tripleCls, x0);

                // get the associated OmegaTuple with this tripleTriple representative
                OmegaTuple omegaTuple = omegaTupleAndOneWitnessList.getOmegaTuple();

                // then take atoms of con(ot(t))

                Set<DatalogAtom> bodyAtoms = new HashSet<>();
                // Only concept names of the tuple enter the body; its existentials are expressed
                // by the witness atoms below.
                for (OWLClassExpression concept :omegaTuple.getSetOfConcepts()){
                    if (concept instanceof OWLClass){
                        DatalogAtom bodyAtom = new DatalogClassAtom(concept.asOWLClass(), x0);
                        bodyAtoms.add(bodyAtom);
                    }
                }
                // and atoms of options(t, Si)
                // firstly, it is mandatory to check whether there even are any witnesses
                if (omegaTupleAndOneWitnessList.getListOfWitnesses() != null) {
                    // Every witness has its own successor ?1, ?2, ..., so witnesses with roles r
                    // and s yield r(x0,x1), s(x0,x2).
                    int successor = 0;
                    for (OmegaSaturator.OmegaTupleRolePair omegaTupleRolePair : omegaTupleAndOneWitnessList.getListOfWitnesses().getWitnessList()) {
                        DatalogVariable xi = new DatalogVariable(++successor);
                        // for the outgoing witness required atoms
                        DatalogAtom bodyAtom = new DatalogRoleAtom(omegaTupleRolePair.getRole().asOWLObjectProperty(), x0, xi);
                        bodyAtoms.add(bodyAtom);
                        // continue with Triple t_child of required successor
                        Triple witnessTriple  = witnessTriplesOfEntry.get(omegaTupleAndOneWitnessList).get(omegaTupleRolePair.getOmegaTuple());

                        // The triple this entry was built from; its edge keeps it through pruning.
                        tripleCls = OWLManager.getOWLDataFactory().getOWLClass(tripleToName.get(witnessTriple), CQContext.getINSTANCE().getPm());
                        bodyAtom = new DatalogClassAtom(tripleCls, xi);
                        bodyAtoms.add(bodyAtom);
                    }
                }

                // now we can add the rule // lets make this a set of rules
                DatalogRule rule = new DatalogRule(head, bodyAtoms);
                setOfRules.add(rule);
            }
        }

        DatalogProgram resultProgram= new DatalogProgram(setOfRules);
        return resultProgram;
    }

    private void mapTriplesToIDBNames(){
        for (Triple triple : tripleGraph.vertexSet()){
            String name;
            // All root triples share this name, so their rules all derive the query's concept.
            // Other triples are numbered Omega$0, Omega$1, ... in vertex-set order, going on from
            // the numbers that earlier runs of this process took.
            if (rootTriples.contains(triple)) {
                // the startConcept is special and has to be EXACTLY the name to mark in the certain answers
                name = startConcept.toString();
            }
            // else case there are more rule heads
            else name = "Omega$" + idbCounter++;
            tripleToName.put(triple,name);
        }
    }

    /**
     * Calculates the set of root Triples
     * - does not return here but changes global set rootTriples
     */
    private void calculateRootTriples() {
            triple : for (Triple triple : this.tripleGraph.vertexSet()) {
                // A root has startConcept as its concept and inside con, and no XCON set may
                // contain startConcept. A null or empty XCON qualifies at once.
                if (triple.getConcept().equals(startConcept) && triple.getCon().contains(startConcept)) {
                    if (triple.getXCON() == null || triple.getXCON().isEmpty()) {
                        rootTriples.add(triple);
                        continue;
                    } else {
                        // go through all xcons, if c0 is not a member in any then add triple as root
                        for (Set<OWLClassExpression> xcon : triple.getXCON()) {
                            if (xcon.contains(startConcept)) {
                                continue triple;
                            }
                        }
                        rootTriples.add(triple);
                    }
                }
            }
        }
    // end of calculateRootTriples()

    /**
     * we only want to retain the component of all vertices of the tripleGraph G which are reachable from the root triples.
     */
    public void retainReachableTripleGraphComponent(){
        Set<Triple> verticesToRetain=new HashSet<>();
        // Adds to rootTriples without clearing it. With no root at all every vertex is removed and
        // the program has no rules.
        calculateRootTriples();

        // foreach root, their successors DFS

        for  (Triple rootTriple : rootTriples) {
            // dfs through triplegraph and add to verticesToRetain

            DepthFirstIterator<Triple, DefaultEdge> iterator= new DepthFirstIterator<>(tripleGraph,rootTriple);

            // Started at a vertex, the iterator visits only what is reachable from it along edge
            // direction.
            while (iterator.hasNext()) {
                verticesToRetain.add(iterator.next());
            }
        }
            // all other vertices are disconnected
            // for all elements of the set verticeSet of tripleGraph, remove all not in verticesToRetain

            Set<Triple> verticesToDelete = new HashSet<Triple>(this.tripleGraph.vertexSet());
            verticesToDelete.removeAll(verticesToRetain);
            this.tripleGraph.removeAllVertices(verticesToDelete);
        }

    /**
     * adds exists R.G to setM for every G in cxon and every entailed superrole R of relevantRole,
     * if it is a subconcept of the original ontology
     * @param cxon
     * @param relevantRole
     * @param setM
     */
    private void addExistsRConT(Set<OWLClassExpression> cxon, OWLObjectPropertyExpression relevantRole, Set<OWLClassExpression> setM){

        // A null con adds only the top concept, and only when the original ontology has it among
        // its subconcepts.
        if (cxon == null) {
            // without cxon we add the top concept, if it is a subconcept of the original ontology
            if(context.getOriginalOnt().getSubconcepts().contains(context.topConcept())) setM.add(context.topConcept());
            return;
        }
        else {
            for (OWLClassExpression g : cxon) {
                // for entailed superroles of relevantRole
                for (OWLObjectPropertyExpression superrole : context.getReasoning().getEntailedRoles(relevantRole)) {
                    // Each G is paired with every entailed superrole, and exists R.G is kept only
                    // if it is a subconcept of the original ontology, so M stays inside that
                    // vocabulary.
                    OWLObjectSomeValuesFrom existsRG = OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(superrole, g);
                    if (omegaContext.getContext().getOriginalOnt().getSubconcepts().contains(existsRG)) {
                        setM.add(existsRG);
                    }
                }
            }
        }
        return;
    }

    /**
     * retains only the concept names of the given concepts
     * @param concepts
     * @return: only the Concept names
     */
    private static Set<OWLClassExpression> getConceptnames(Set<OWLClassExpression> concepts){
        Set<OWLClassExpression> conceptnames=new HashSet<>();
        for (OWLClassExpression concept : concepts){
            if (concept instanceof OWLClass){
                conceptnames.add(concept);
            }
        }
        return conceptnames;
    }

    /**
     * builds a queue from the existential tuples where every witness list is one per entry (and not one per tuple)
     */
    private void buildQueueOfOmegaTuplesAndOneWitnessList(){

        for (OmegaTuple tuple : existentialOmegaTuples) {
            // take all witness-lists from the omegasaturator
            Set<OmegaSaturator.WitnessListPlusChosenSuccessor> setOfListOfWitnesses = omegaSat.getOmegaTupleToSetOfListOfWitnessesPlusSucc().get(tuple);
            // for every witness list of this tuple
            for (OmegaSaturator.WitnessListPlusChosenSuccessor listOfWitnesses : setOfListOfWitnesses) {

                // One entry per witness list, so a tuple with three lists is triplified three
                // times.
                OmegaTupleAndOneWitnessList omegaTupleAndOneWitnessList= new OmegaTupleAndOneWitnessList(tuple,listOfWitnesses);
                // add this as a specific entry (tuple + list)
                setOfOmegaTuplesAndOneWitnessList.add(omegaTupleAndOneWitnessList);
            }
        }
    }

    /**
     * A triple is a 1-2 tuple from an Omega with one of its witnesses.
     * A triple is complete, once XCON for this triple has been determined.
     */
    private class Triple{

        private OWLClassExpression concept;
        private Set<OWLClassExpression> con;
        private Set<Set<OWLClassExpression>> XCON;

        public Triple(OmegaTuple tuple, Set<Set<OWLClassExpression>> XCON) {
            this.concept=tuple.getConcept();
            this.con=tuple.getCon();
            this.XCON=XCON;
        }

        public OWLClassExpression getConcept() {
            return concept;
        }

        public Set<OWLClassExpression> getCon() {
            return con;
        }

        public Set<Set<OWLClassExpression>> getXCON() {
            return XCON;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 97 * hash + Objects.hashCode(this.concept);
            hash = 97 * hash + Objects.hashCode(this.con);
            hash = 97 * hash + Objects.hashCode(this.XCON);
            return hash;
        }

        /**
         * Equality uses only concept, con and XCON, not the source tuple. A null XCON
         * (concept-only tuple) differs from an empty one.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Triple other = (Triple) obj;
            if (!Objects.equals(this.concept, other.concept)) {
                return false;
            }
            if (!Objects.equals(this.con, other.con)) {
                return false;
            }
            if (!Objects.equals(this.XCON, other.XCON)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Triple{" + "concept=" + concept + ", con=" + con + ", XCON=" + XCON + '}' + "\n";
        }
    }

    /**
     * An element of the queue: an omega tuple with one of its witness lists.
     */
    private class OmegaTupleAndOneWitnessList {
        private final OmegaTuple omegaTuple;
        private final OmegaSaturator.WitnessListPlusChosenSuccessor listOfWitnessesPlusSucc;

        public OmegaTupleAndOneWitnessList(OmegaTuple omegaTuple, OmegaSaturator.WitnessListPlusChosenSuccessor listOfWitnesses) {
            this.omegaTuple = omegaTuple;
            this.listOfWitnessesPlusSucc = listOfWitnesses;
        }

        public OmegaTuple getOmegaTuple() {
            return omegaTuple;
        }

        public OmegaSaturator.WitnessListPlusChosenSuccessor getListOfWitnesses() {
            return listOfWitnessesPlusSucc;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 53 * hash + Objects.hashCode(this.omegaTuple);
            hash = 53 * hash + Objects.hashCode(this.listOfWitnessesPlusSucc);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final OmegaTupleAndOneWitnessList other = (OmegaTupleAndOneWitnessList) obj;
            if (!Objects.equals(this.omegaTuple, other.omegaTuple)) {
                return false;
            }
            if (!Objects.equals(this.listOfWitnessesPlusSucc, other.listOfWitnessesPlusSucc)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "OmegaTupleAndOneWitnessList{" + "omegaTuple=" + omegaTuple + ", listOfWitnessesPlusSucc=" + listOfWitnessesPlusSucc + '}';
        }

    }

}
