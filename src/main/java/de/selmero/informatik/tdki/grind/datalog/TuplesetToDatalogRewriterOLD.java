package de.selmero.informatik.tdki.grind.datalog;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.gammaconstruction.Gamma;
import de.selmero.informatik.tdki.grind.gammaconstruction.GammaTuple;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaSaturator;
import de.selmero.informatik.tdki.grind.omegaconstruction.OmegaTuple;
import de.selmero.informatik.tdki.grind.utilities.StringTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

public class TuplesetToDatalogRewriterOLD {

	Context context;

	public TuplesetToDatalogRewriterOLD(Context context) {
		this.context = context;
	}
	
	/**
	 * Writes one Datalog rule per Gamma tuple, headed by an IDB name for the tuple's concept. The
	 * start concept gets "Q".
	 */
	public String gammaToDatalog(Gamma gamma, OWLClassExpression startConcept) {
		String result = "";
		Map<OWLClassExpression,String> idbMap = new HashMap<OWLClassExpression,String>();
		int idbCounter = 1;
		for (GammaTuple g : gamma.getGammaTuples()) {
			OWLClassExpression con = g.getConcept();
			if (!idbMap.containsKey(con)) {
				if (con.equals(startConcept)) {
					idbMap.put(con,"Q");
				} else {
					// One counter serves both GammaFi$ and GammaEx$ names, so they never collide.
					// For example, two concepts become GammaFi$1 and GammaFi$2, and the first new
					// existential becomes GammaEx$3.
					idbMap.put(con, "GammaFi$" + idbCounter++);
				}
			}
		}
		Map<OWLClassExpression,String> subIdbMap = new HashMap<OWLClassExpression,String>();
		for (GammaTuple g : gamma.getGammaTuples()) {
			String additionalIDBRules = "";
			result += idbMap.get(g.getConcept()) + "(?0)  <-  ";
			for (OWLClassExpression con : g.getSetOfConcepts()) {
				if (con instanceof OWLClass) {
					result += StringTools.getFragment(con.asOWLClass().getIRI()) + "(?0), ";
				} else {
					if (con instanceof OWLObjectSomeValuesFrom) {
						// An existential already in idbMap reuses its name. Its supporting rules
						// are emitted only when it is first met.
						if (idbMap.containsKey(con)) {
							result += idbMap.get(con) + "(?0), ";
							
						} else {
							String sExIdbName = "GammaEx$" + (idbCounter++);				
							idbMap.put(con,sExIdbName);
							result += sExIdbName + "(?0), ";
							OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom)con;
							// Adds one rule per role that entails the existential's role, in the
							// form GammaEx$n(?0) <- r(?0, ?1), Filler(?1).
							for (OWLObjectPropertyExpression subrole : context.getReasoning().getEntailingRoles(ex.getProperty())) {
								additionalIDBRules += sExIdbName + "(?0)  <-  " +
										StringTools.getFragment(subrole.asOWLObjectProperty().getIRI()) + "(?0, ?1), " +
										idbMap.get(((OWLObjectSomeValuesFrom)con).getFiller()) + "(?1)\n";
							}
						}
					}
				}
			}
			// Drops the ", " after the last body atom. If no atom was added, it drops the two
			// spaces after the arrow instead.
			result = result.substring(0, result.length()-2);
			// The supporting rules for new existentials go right after the rule that introduced
			// them.
			result += "\n" + additionalIDBRules;
		}
		return StringTools.uniq(result);
	}
	
	
	/**
	 * These Omega fields are only ever added to, so they keep growing across omegaToDatalog calls
	 * on the same instance.
	 */
	private Set<OmegaTuple> setOfCAndCon = new HashSet<OmegaTuple>();
	private Set<OmegaTuple> setOfCSAndCon = new HashSet<OmegaTuple>();
	// map key: Tuple[(CS and Con)], values: the omega tuples having this (CS and Con):
	private Multimap<OmegaTuple,OmegaTuple> inverseFromCSAndCon =
			HashMultimap.create();			
	private Set<OmegaTuple> setOfCConAndEx = new HashSet<OmegaTuple>();

	private DirectedGraph<OmegaTuple,DefaultEdge> omegaGraph;
	/**
	 * Each edge is labelled with the source's chosen successor, not with the existential that
	 * matched.
	 */
	DirectedGraph<OmegaTuple,LabelledEdge> squigOmegaGraph =
			new DefaultDirectedGraph<OmegaTuple,LabelledEdge>(LabelledEdge.class);
	OWLClassExpression startConcept;

	private Map<OmegaTuple,String> cAndConTupleToIdbname =
			new HashMap<OmegaTuple,String>();
	private Map<OmegaTuple,String> cConAndExTupleToIdbname =
			new HashMap<OmegaTuple,String>();
	
	
	/**
	 * returns the idb tuple (C and Con) for the given tuple
	 * @param tuple tuple of the form (CS and Con)
	 * @return the tuple (C and Con)
	 */
	private OmegaTuple getCAndConTuple(OmegaTuple tuple) {
		// Builds a fresh key from the concept and Con only, with the other fields null, for use in
		// cAndConTupleToIdbname.
		return new OmegaTuple(tuple.getConcept(), null, tuple.getCon(), null, null);
	}
	
	/**
	 * returns the idb tuple (CS and Con) for the given tuple
	 * @param tuple tuple of the form (CS and Con)
	 * @return the tuple (CS and Con)
	 */
	private OmegaTuple getCSAndConTuple(OmegaTuple tuple) {
		return new OmegaTuple(tuple.getConcept(), tuple.getSetOfConcepts(), tuple.getCon(), null, null);
	}
	
	/**
	 * returns the idb tuple (C and Con and Ex) for the given tuple and concept
	 * @param tuple tuple of the form (CS and Con)
	 * @param ex existential restriction concept contained in CS
	 * @return the tuple (C and Con and Ex)
	 */
	private OmegaTuple getCConAndExTuple(OmegaTuple tuple, OWLObjectSomeValuesFrom ex) {
		// A singleton set holding just ex. TreeSet relies on OWLAPI objects being Comparable.
		return new OmegaTuple(tuple.getConcept(), 
				new TreeSet<>(Arrays.asList(ex)),
				tuple.getCon(), null, null);
	}
	
	
	
	/**
	 * Each vertex gives one rule headed by its (C and Con) name. Vertices that share C and Con
	 * give alternative rules for the same head.
	 */
	public String omegaToDatalog(OWLClassExpression startConcept, OmegaSaturator omegaSat) {
		String result = "";
		
		this.startConcept = startConcept;
		this.omegaGraph = omegaSat.getOmegaGraph();
		
		/* Mappings for tuple (C and Con):                                                */
		/*   - find Tuples (CS and Con) which are relevant for creating the idb tuples    */
		/*     (combination of same concept C and same condition Con)                     */
		/*   - create all tuples of the form (C and Con and Ex) for the existentials      */
		/*     contained in CS                                                            */
		/*   - create idb headers for all tuples (C and Con) and (C and Con and Ex)       */
		buildUpMappings();
		
		/* Build up the squigOmegaGraph with the help of the omegaGraph:                  */
		/*   - add all tuples of the omegaGraph to the new graph as vertices              */
		/*   - for any edge t -> t' in omegaGraph add edges from all tuples having the    */
		/*     same (CS and Con) as t to t', one for each existential in their set whose  */
		/*     filler is the concept of t' and whose role is entailed by the role of the  */
		/*     chosen successor of t; the new edges are labelled with that successor      */
		
		
		constructSquigOmegaGraph();
		

		// using the squigOmegaGraph for rewriting

		for (OmegaTuple tuple : squigOmegaGraph.vertexSet()) {
			// get head of idb rule
			OmegaTuple cAndConTuple = getCAndConTuple(tuple);
			result += cAndConTupleToIdbname.get(cAndConTuple) + "(?0)  <-  ";
			String additionalIDBRules = "";
			for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
				if (concept instanceof OWLClass) {
					result += StringTools.getFragment(concept.asOWLClass().getIRI()) + "(?0), ";
				} else {
					if (concept instanceof OWLObjectSomeValuesFrom) {
						OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) concept;
						String idbName = cConAndExTupleToIdbname.get(getCConAndExTuple(tuple, ex));
						result += idbName + "(?0), ";
						// Only an edge to a successor of ex's filler, whose label's role entails
						// ex's role, adds a rule under ex's name.
						for (LabelledEdge outgoingSquigEdge : squigOmegaGraph.outgoingEdgesOf(tuple)) {
							if (ex.getFiller().equals(squigOmegaGraph.getEdgeTarget(outgoingSquigEdge).getConcept()) &&
									context.getReasoning().getEntailingRoles(ex.getProperty()).
									contains(outgoingSquigEdge.getLabel().getProperty())) {
								// the edge label's role entails the role of ex
								OWLObjectPropertyExpression squigRole = outgoingSquigEdge.getLabel().getProperty();
								OmegaTuple squigSuccessor = squigOmegaGraph.getEdgeTarget(outgoingSquigEdge);
								additionalIDBRules += idbName + "(?0)  <-  " +
										StringTools.getFragment(squigRole.asOWLObjectProperty().getIRI()) + "(?0, ?1), " +
										cAndConTupleToIdbname.get(getCAndConTuple(squigSuccessor)) + "(?1)\n";
							}
						}
						
					}
				}
			}
			// Same trimming as in gammaToDatalog: the trailing ", ", or the spaces after the arrow
			// on an empty body.
			result = result.substring(0, result.length()-2);
			result += "\n" + additionalIDBRules;
		}
		
		return StringTools.uniq(result);
	}

	
	/**
	 * The source and target are kept only in these fields; JGraphT tracks the edge ends itself.
	 * toString shows only the label.
	 */
	private static class LabelledEdge<V> extends DefaultEdge {
		
		private final V source;
		private final V target;
		private final OWLObjectSomeValuesFrom label;
		    
		public LabelledEdge(V source, V target, OWLObjectSomeValuesFrom label) {
			this.source = source;
			this.target = target;
			this.label = label;
		}
		    
		public OWLObjectSomeValuesFrom getLabel() {
			return this.label;
		}
		    
		@Override
		public String toString() {
			return "( ~~(" + this.label +")~~ )";
		}
	}
	   
	
	/**
	 * Must run after buildUpMappings, because it reads inverseFromCSAndCon.
	 */
	private void constructSquigOmegaGraph() {
		
		for (OmegaTuple vertex : omegaGraph.vertexSet())
			squigOmegaGraph.addVertex(vertex);
		
		for (DefaultEdge edge : omegaGraph.edgeSet()) {
			OmegaTuple source = omegaGraph.getEdgeSource(edge);
			OmegaTuple target = omegaGraph.getEdgeTarget(edge);
			OWLObjectSomeValuesFrom chosenSuccessor = source.getSuccessor();
			
			OmegaTuple sourceCSAndCon = getCSAndConTuple(source);
			for (OmegaTuple sameCSAndConTuple : inverseFromCSAndCon.get(sourceCSAndCon)) {
				for (OWLClassExpression concept : sameCSAndConTuple.getSetOfConcepts()) {
					if (concept instanceof OWLObjectSomeValuesFrom) {
						OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) concept;
						// The filler must equal the target concept. The
						// existential's role must be among the roles entailed by the chosen
						// successor's role.
						if (ex.getFiller().equals(target.getConcept()) &&
								context.getReasoning().getEntailedRoles(chosenSuccessor.getProperty()).
										contains(ex.getProperty())) {
							LabelledEdge newEdge = new LabelledEdge(sameCSAndConTuple, target, chosenSuccessor);
							// DefaultDirectedGraph allows no parallel edges. When several
							// existentials match the same source and target, only the first edge
							// is kept.
							squigOmegaGraph.addEdge(sameCSAndConTuple, target, newEdge);
						}
					}
				}
			}
			
		}

		
		
	}



	/**
	 * Fills the key sets, then numbers them. HashSet order decides which tuple gets which number.
	 */
	private void buildUpMappings() {

		// find Tuples (CS and Con) for creating the idb tuples (C and Con) and 
		// create all tuples of the form (C and Con and Ex)
		
		for (OmegaTuple tuple : omegaGraph.vertexSet()) {
			OmegaTuple cAndConTuple = getCAndConTuple(tuple);
			setOfCAndCon.add(cAndConTuple);
			
			OmegaTuple cSAndConTuple = getCSAndConTuple(tuple);
			setOfCSAndCon.add(cSAndConTuple);
			inverseFromCSAndCon.put(cSAndConTuple, tuple);

			for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
				if (concept instanceof OWLObjectSomeValuesFrom) {
					OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) concept;
					setOfCConAndEx.add(getCConAndExTuple(tuple, ex));
				}
			}
		}

		// create idb headers for all tuples (C and Con) and 
		// tuples (C and Con and Ex)
		int id = 1;
		for (OmegaTuple cAndConTuple : setOfCAndCon) {
				// Every (C and Con) tuple whose concept is the start concept and whose Con
				// contains it is named "Q", so several rules may share that head.
				if (cAndConTuple.getConcept().equals(startConcept) &&
						cAndConTuple.getCon().contains(startConcept)) {
					cAndConTupleToIdbname.put(cAndConTuple, "Q");
				} else {
					cAndConTupleToIdbname.put(cAndConTuple, "OmegaFi$" + id++);
				}
		}
		
		// Continues the same counter, so OmegaEx$ numbers follow the OmegaFi$ ones.
		for (OmegaTuple cConAndExTuple : setOfCConAndEx) {
			cConAndExTupleToIdbname.put(cConAndExTuple, "OmegaEx$" + id++);
		}	
		

	}


}
