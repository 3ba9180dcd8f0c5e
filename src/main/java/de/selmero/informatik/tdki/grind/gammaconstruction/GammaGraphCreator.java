/*
 * Turns a `Gamma` into a directed graph with one vertex per tuple. For each existential in a
 * tuple's concept set, it adds one edge to every tuple whose concept equals that existential's
 * filler, labelled with the existential's role. The constructor builds the graph at once. A
 * multimap from concept to tuples serves as the index for finding edge targets. The class also
 * checks whether root tuples (those whose concept is the start concept) share a connected
 * component, and whether the graph has a directed cycle.
 */
package de.selmero.informatik.tdki.grind.gammaconstruction;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import org.jgrapht.alg.ConnectivityInspector;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.ClassBasedEdgeFactory;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedPseudograph;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

public class GammaGraphCreator {
	
    /**
     * A pseudograph allows self-loops and parallel edges. For example, a tuple with ∃r.C whose own
     * concept is C gets a loop. Two existentials with the same filler give two edges between the
     * same pair, kept apart because each edge is a fresh object.
     */
    private DirectedPseudograph<GammaTuple, RoleEdge> gammaGraph;
    private Multimap<OWLClassExpression, GammaTuple> concept2GammaTupleMap;
    Gamma gamma;
    OWLClass startConcept;
	
	public GammaGraphCreator(Gamma gamma, OWLClass startConcept) {
		this.gamma = gamma;
		this.startConcept = startConcept;
		
		gammaGraph = new DirectedPseudograph<>(new ClassBasedEdgeFactory<GammaTuple, RoleEdge>(RoleEdge.class));
		concept2GammaTupleMap = HashMultimap.create();
		
		createGraph();

	}

	/**
	 * Two passes are needed: every vertex and index entry must exist before any edge is added,
	 * because an edge to a tuple not yet in the graph would be rejected.
	 */
	private void createGraph() {

		// add each tuple as vertex
		for (GammaTuple tuple : gamma.getGammaTuples()) {
			gammaGraph.addVertex(tuple);
			concept2GammaTupleMap.put(tuple.getConcept(),tuple);
		}
		
		// add all role edges
		for (GammaTuple tuple : gamma.getGammaTuples()) {
			for (OWLClassExpression concept : tuple.getSetOfConcepts()) {
				if (concept instanceof OWLObjectSomeValuesFrom) {
					// The filler is matched by equals against tuple concepts. A filler that no
					// tuple has as its concept produces no edge.
					for (GammaTuple otherTuple : concept2GammaTupleMap.get(((OWLObjectSomeValuesFrom)concept).getFiller())) {
						gammaGraph.addEdge(tuple, otherTuple, new RoleEdge<GammaTuple>(tuple, otherTuple, ((OWLObjectSomeValuesFrom)concept).getProperty()));
					}
				}
			}
		}
		
	}
	
	
	
	
	public DirectedPseudograph getGraph() {
		return this.gammaGraph;
	}
	
	
	/**
	 * Counts, for each tuple, how many root tuples' weakly connected sets contain it. It returns
	 * true once any tuple is counted twice, meaning two roots share a component. Example: roots R1
	 * and R2 both linked to T give T a count of 2, so true. With a single root every count is 1,
	 * so false. Debug output goes to stderr.
	 */
	public boolean gammaHasConnectedRootComponents() {
		Multiset<GammaTuple> reachableVertices = HashMultiset.create();
		int numberOfRootTuples = 0;
		ConnectivityInspector ci = new ConnectivityInspector(gammaGraph);
		
		System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
		System.err.println("Gamma graph: " + gammaGraph + "\n\n");
				
		
		for (GammaTuple tuple : gamma.getGammaTuples()) {
			if (tuple.getConcept().equals(startConcept)) {
				System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
				System.err.println("Root tuple:    " + tuple);
				
				numberOfRootTuples++;
				System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
				System.err.println("  Current root tuple: " + tuple);
				// The connected set includes the root itself.
				reachableVertices.addAll(ci.connectedSetOf(tuple));
				
				System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
				System.err.println("    Reachable tuples: " + ci.connectedSetOf(tuple));
			
			} else {
				System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
				System.err.println("No root tuple: " + tuple);
			
			
			}

		}
		
		System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
		System.err.println("Number of root tuples in Gamma: " + numberOfRootTuples);
		for (Multiset.Entry<GammaTuple> tupleEntry : reachableVertices.entrySet()) {
			System.err.print("[DEBUG " + getClass().getSimpleName() + "] ");
			System.err.println("Entry: " + tupleEntry);
		}
		
		for (Multiset.Entry<GammaTuple> tupleEntry : reachableVertices.entrySet()) {
			if (tupleEntry.getCount() > 1) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Builds a fresh detector each call and follows edge direction.
	 */
	public boolean graphIsCyclic() {
		CycleDetector cd = new CycleDetector(gammaGraph);
		return cd.detectCycles();
	}

	
	/**
	 * Edge that carries its own endpoints and the role of the existential it came from.
	 */
	public static class RoleEdge<V> extends DefaultEdge {
		
		private V v1;
		private V v2;
		private OWLObjectPropertyExpression role;

		public RoleEdge(V v1, V v2, OWLObjectPropertyExpression role) {
			this.v1 = v1;
			this.v2 = v2;
			this.role = role;
		}
		
		public V getV1() {
			return v1;
		}
		
		public V getV2() {
			return v2;
		}

		public OWLObjectPropertyExpression getRole() {
			return role;
		}

		@Override
		public String toString() {
			return "[ edge " + role.toString() 
					+ " from " + v1 
					+ " to " + v2 +
					"]";
		}

	}
	
}
