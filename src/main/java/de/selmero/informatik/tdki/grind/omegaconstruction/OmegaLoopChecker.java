package de.selmero.informatik.tdki.grind.omegaconstruction;

import java.util.HashSet;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.semanticweb.owlapi.model.OWLClass;

/**
 * Class that checks for G-loops in the omega-graph.
 */
public class OmegaLoopChecker {

	private final DirectedGraph<OmegaTuple, DefaultEdge> graph;
	private final OWLClass startConcept;
	/**
	 * Filled by every traversal, also those from checkOmegaLoopFree, and never cleared between
	 * calls.
	 */
	Set<OmegaTuple> verticesToRetain = new HashSet<>();
	private OmegaSaturator omegaSat;

	/**
	 * Creates an OmegaLoopChecker from the given graph that checks to be planned DF traversals correct with respect to
	 * the G rule. We take omegaSat as an argument to avoid iterating over the entire graph to find the root tuples.
	 */
	public OmegaLoopChecker(OWLClass startConcept, DirectedGraph<OmegaTuple, DefaultEdge> graph, OmegaSaturator omegaSat) {
		this.graph = graph;
		this.startConcept = startConcept;
		this.omegaSat = omegaSat;
	}

	/***
	 * Return all omega tuples that are root tuples.
	 */
	private Set<OmegaTuple> getRootTuples() {
		// A root has startConcept in con but not in xcon; a null xcon counts as not containing it.
		Set<OmegaTuple> result = new HashSet<>();
		for (OmegaTuple tuple : omegaSat.getConceptToOmegaTuple().get(startConcept)) {
			if (tuple.getCon().contains(startConcept)
					&& ((tuple.getXCon() == null) || (!tuple.getXCon().contains(startConcept))))
				result.add(tuple);
		}
		return result;
	}

	/***
	 * Return all omega tuples that are root tuples.
	 */
	private Set<OmegaTuple> getRootTuplesOLD() {
		Set<OmegaTuple> result = new HashSet<>();
		for (OmegaTuple tuple : graph.vertexSet()) {
			if (tuple.getCon().contains(startConcept)
					&& ((tuple.getXCon() == null) || (!tuple.getXCon().contains(startConcept))))
				result.add(tuple);
		}
		return result;
	}

	/**
	 * Returns true if all subsequent depth first traversals starting with a root vertex can be completed. Also removes
	 * all vertices not reachable from the root vertices.
	 */
	public boolean retainReachableComponentOrFail() {
		for (OmegaTuple rootTuple : getRootTuples()) {
			if (!canDoCompleteDepthFirstTraversal(rootTuple, new HashSet<>())) {
				return false;
			}
		}
		// Reached only when every root passed, so a failing check leaves the graph unchanged.
		Set<OmegaTuple> verticesToDelete = new HashSet<>(graph.vertexSet());
		verticesToDelete.removeAll(verticesToRetain);
		graph.removeAllVertices(verticesToDelete);
		return true;
	}

	/**
	 * Returns false as soon as any path repeats a (con, xcon) pair. The visited set holds only the
	 * current path's ancestors, so a vertex reached along two separate branches is not a failure.
	 */
	private boolean canDoCompleteDepthFirstTraversal(OmegaTuple tuple, Set<OmegaTuple> visitedProjectedTuples) {
		// Project away all components except con and xcon, so the check corresponds to the G check.
		OmegaTuple projectedTuple = new OmegaTuple(null, null, tuple.getCon(), null, tuple.getXCon());

		// If the projected tuple has already been visited then the loop check for this traversal is doomed to
		// fail.
		if (visitedProjectedTuples.contains(projectedTuple)) {
			// On a path A -> B -> C, C fails here if it has A's con and xcon, even though it is a
			// different vertex.
			return false;
		}

		// Else the tuple is reachable and we make this node part of the component to be retained.
		verticesToRetain.add(tuple);

		// As the branches of the depth first search have different histories, the visited vertices should be copied to
		// each branch separately.
		visitedProjectedTuples.add(projectedTuple);

		// Check recursively for termination of the traversals by generating its children.
		for (DefaultEdge edge : graph.outgoingEdgesOf(tuple)) {
			OmegaTuple successor = graph.getEdgeTarget(edge);
			if (!canDoCompleteDepthFirstTraversal(successor, new HashSet<>(visitedProjectedTuples)))
				return false;
		}
		return true;
	}

	/**
	 * Returns true if all subsequent depth first traversals starting with a root vertex can be completed.
	 */
	boolean checkOmegaLoopFree() {
		// Same check as retainReachableComponentOrFail, but no vertex is removed.
		for (OmegaTuple rootTuple : getRootTuples()) {
			if (!canDoCompleteDepthFirstTraversal(rootTuple, new HashSet<>())) {
				return false;
			}
		}
		return true;
	}

}
