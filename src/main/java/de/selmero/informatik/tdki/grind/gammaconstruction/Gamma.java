/*
 * Holds a set of Gamma tuples together with the start concept, and can build a directed graph over
 * them to ask about cycles. `createGammaGraph` builds the graph through `GammaGraphCreator` and
 * wraps it in a cycle detector. It must run before `isCyclic`, `getTuplesOnCycle` or
 * `numberOfTuplesOnCycle`, which otherwise dereference a null detector. The graph is a snapshot:
 * tuples added later only appear after `createGammaGraph` is called again.
 */
package de.selmero.informatik.tdki.grind.gammaconstruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.CycleDetector;
import org.semanticweb.owlapi.model.OWLClass;

public class Gamma {

	/**
	 * Tuples that are equal under `GammaTuple`'s equals collapse into one entry.
	 */
	Set<GammaTuple> gammaTuples = new HashSet<GammaTuple>();

	OWLClass startConcept;
	GammaGraphCreator gammaGraphCreator;
	CycleDetector gammaCycleDetector;
	DirectedGraph gammaGraph;
	
	public Gamma(OWLClass startConcept) {
		this.startConcept = startConcept;
	}

	public Gamma(GammaTuple firstTuple, OWLClass startConcept) {
		this(startConcept);
		gammaTuples.add(firstTuple);
	}
	
	public Gamma(Set<GammaTuple> setOfTuples, OWLClass startConcept) {
		this(startConcept);
		for (GammaTuple tuple : setOfTuples)
			gammaTuples.add(tuple);
	}
	
	public void addTuple(GammaTuple tuple) {
		gammaTuples.add(tuple);
	}
	
	public int size() {
		return gammaTuples.size();
	}
	
	/**
	 * Returns the live field, so callers that change this set change this `Gamma`.
	 */
	public Set<GammaTuple> getGammaTuples() {
		return gammaTuples;
	}
	
	public DirectedGraph getGammaGraph() {
		return gammaGraph;
	}
	
	public void createGammaGraph() {
		gammaGraphCreator = new GammaGraphCreator(this, startConcept);
		gammaGraph = gammaGraphCreator.getGraph();
		gammaCycleDetector = new CycleDetector(gammaGraph);
	}
	
	public boolean isCyclic() {
		return gammaCycleDetector.detectCycles();
	}
	
	/**
	 * Gives the vertices lying on any cycle of the graph, not the cycles themselves.
	 */
	public Set<GammaTuple> getTuplesOnCycle() {
		return gammaCycleDetector.findCycles();
	}
	
	public int numberOfTuplesOnCycle() {
		return gammaCycleDetector.findCycles().size();
	}
	
	@Override
	public String toString() {
		String result = "{\n";
		Iterator<GammaTuple> tupleIter = gammaTuples.iterator();
		while (tupleIter.hasNext()) {
			result += "  " + tupleIter.next().toString();
			if (tupleIter.hasNext())
				result += ",\n";
		}
		result += "\n}";
		
		return result;
	}

	/**
	 * Equality and the hash code depend only on the tuple set; the start concept and any built
	 * graph are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Gamma other = (Gamma) obj;
		if (!Objects.equals(this.gammaTuples, other.gammaTuples)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.gammaTuples);
	}

}
