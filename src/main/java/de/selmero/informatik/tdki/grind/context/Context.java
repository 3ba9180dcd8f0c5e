/*
 * Holds one shared instance that links the normalized ontology, the reasoning component and the
 * closure component. setOntAndManager must run before any getter other than topConcept is used. It
 * builds the parts in dependency order: the ontology wrapper first, then reasoning from its
 * inclusions, then the closure component, which reads both back through this object.
 */
package de.selmero.informatik.tdki.grind.context;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class Context {
	
	private static final Context INSTANCE = new Context();
	
	private Reasoning reasoning;
	private OWLOntologyManager manager;
	private OriginalOntology originalOnt;
	private OmegaContext omegaContext;
	
	private final OWLClassExpression topConcept = OWLManager.getOWLDataFactory().getOWLThing();
	
	
	public static Context getINSTANCE() {
		return INSTANCE;
	}

	public void setOntAndManager(OWLOntology ont, OWLOntologyManager manager) {
		this.manager = manager;
		this.originalOnt = new OriginalOntology(ont, manager);
		this.reasoning = new Reasoning(this, originalOnt.getGCIs(), originalOnt.getRoleInclusions());
		// Created last because its constructor calls getOriginalOnt, getReasoning and getFactory
		// on this context.
		this.omegaContext = new OmegaContext(this);
	}
	
	public OWLClassExpression topConcept() {
		return topConcept;
	}
	
	public OmegaContext getOmegaContext() {
		return omegaContext;
	}

	public OriginalOntology getOriginalOnt() {
		return originalOnt;
	}
	
	public Reasoning getReasoning() {
		return reasoning;
	}
	
	public OWLDataFactory getFactory() {
		return this.manager.getOWLDataFactory();
	}

}
