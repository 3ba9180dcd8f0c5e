/*
 * Normalizes a loaded ontology in place and exposes its class and role inclusions, the subconcepts
 * they contain and a numbering of those subconcepts. The constructor rewrites domain axioms and
 * equivalences into inclusions through the manager, then copies the SubClassOf and
 * SubObjectPropertyOf axioms into its own sets. The numbering backs the comparator handed out by
 * getComparator. A static method prints axiom-shape counts for an ontology and reports whether it
 * passes a syntactic acyclicity test.
 */
package de.selmero.informatik.tdki.grind.context;

import de.selmero.informatik.tdki.grind.utilities.ELUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.ClassBasedEdgeFactory;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;

public class OriginalOntology {
	
	private final OWLOntologyManager manager;
	
	private final Set<OWLSubClassOfAxiom> gcis;
	private final Set<OWLSubObjectPropertyOfAxiom> roleInclusions;
	/**
	 * Each subconcept's position in the subconcepts set's iteration order, from 0 to size − 1.
	 */
	private final Map<OWLClassExpression, Integer> subconcepts2Int;
	/**
	 * Comparing an expression that is not a subconcept throws, because it has no number.
	 */
	private final Comparator<OWLClassExpression> comparator;
	private final Set<OWLClassExpression> subconcepts;

	
	
	
	
	/**
	 * Changes ont itself; the rewriting runs before the copies are taken so that they already hold
	 * the inclusions it produces.
	 */
	public OriginalOntology(OWLOntology ont, OWLOntologyManager manager) {
		this.manager = manager;
		this.eliminateDomainRestrictions(ont);
		this.eliminateRangeRestrictions(ont);
		this.convertEquivalentClassToInclusions(ont);
		this.convertEquivalentRoleToInclusions(ont);
		this.gcis = new HashSet<>(ont.getAxioms(AxiomType.SUBCLASS_OF));
		this.roleInclusions = new HashSet<>(ont.getAxioms(AxiomType.SUB_OBJECT_PROPERTY));
		this.subconcepts = ELUtils.getSubconcepts(gcis);
		this.subconcepts2Int = new HashMap<OWLClassExpression, Integer>();
		// Example: three subconcepts get 0, 1 and 2 in iteration order.
		int i = 0;
		for (OWLClassExpression concept : subconcepts) {
			subconcepts2Int.put(concept, i++);
		}
		this.comparator = new ConceptComparator(subconcepts2Int);
		
		
	}
	
	/**
	 * Returns the stored set itself, so Reasoning and OmegaContext share this object with it.
	 */
	public Set<OWLSubClassOfAxiom> getGCIs() {
		return this.gcis;
	}
	
	/**
	 * A new set typed as OWLAxiom, for calls that need Set<OWLAxiom>; changing it leaves gcis
	 * alone.
	 */
	public Set<OWLAxiom> getGCIsAsAxioms() {
		Set<OWLAxiom> resultSet = new HashSet<>();
		for (OWLSubClassOfAxiom scax : this.gcis) {
			OWLAxiom ax = scax;
			resultSet.add(ax);
		}
		return resultSet;
	}
	
	public Set<OWLSubObjectPropertyOfAxiom> getRoleInclusions() {
		return this.roleInclusions;
	}

	public Set<OWLClassExpression> getSubconcepts() {
		return this.subconcepts;
	}

	public Comparator<OWLClassExpression> getComparator() {
		return this.comparator;
	}
	
	// ======================================
	// = Normalization: domain and range    =
	// ======================================
	
	private void eliminateDomainRestrictions(OWLOntology ontology) {
		// Each domain axiom for role r with domain C is replaced by ∃r.⊤ ⊑ C, which says the same
		// as an EL inclusion.
		OWLDataFactory factory = OWLManager.getOWLDataFactory();
		for (OWLObjectPropertyDomainAxiom domainRestr : ontology.getAxioms(AxiomType.OBJECT_PROPERTY_DOMAIN)) {			
			OWLClassExpression concept = domainRestr.getDomain();
			OWLObjectPropertyExpression role = domainRestr.getProperty();
			this.manager.removeAxiom(ontology, domainRestr);
			OWLObjectSomeValuesFrom exRTop = factory.getOWLObjectSomeValuesFrom(role, factory.getOWLThing());
			OWLSubClassOfAxiom exRTopImpliesC = factory.getOWLSubClassOfAxiom(exRTop, concept);
			this.manager.addAxiom(ontology, exRTopImpliesC);
		}
	}
	
	private void eliminateRangeRestrictions(OWLOntology ontology) {
		//TODO
	}
	
	
	// ======================================
	// = Normalization: equivalences        =
	// ======================================
	
	private void convertEquivalentClassToInclusions(OWLOntology ontology) {
		// Each equivalence is replaced by the inclusions asOWLSubClassOfAxioms derives, for A ≡ C
		// the pair A ⊑ C and C ⊑ A; removals are applied once after the loop.
		Set<OWLAxiom> axiomsToRemove = new HashSet<>();
		for (OWLAxiom axiom : ontology.getAxioms(AxiomType.EQUIVALENT_CLASSES)) {
			OWLEquivalentClassesAxiom eqAx = (OWLEquivalentClassesAxiom) axiom;
			this.manager.addAxioms(ontology, eqAx.asOWLSubClassOfAxioms());
			axiomsToRemove.add(eqAx);
		}
		this.manager.removeAxioms(ontology, axiomsToRemove);
	}
	
	private void convertEquivalentRoleToInclusions(OWLOntology ontology) {
		// Same rewriting for roles: r ≡ s becomes r ⊑ s and s ⊑ r.
		Set<OWLAxiom> axiomsToRemove = new HashSet<>();
		for (OWLAxiom axiom : ontology.getAxioms(AxiomType.EQUIVALENT_OBJECT_PROPERTIES)) {
			OWLEquivalentObjectPropertiesAxiom eqAx = (OWLEquivalentObjectPropertiesAxiom) axiom;
			this.manager.addAxioms(ontology, eqAx.asSubObjectPropertyOfAxioms());
			axiomsToRemove.add(eqAx);
		}
		this.manager.removeAxioms(ontology, axiomsToRemove);
	}
	
	
	
	/**
	 * Only names used in the class inclusions are found, since ELUtils receives just gcis.
	 */
	public Set<OWLClass> getConceptNames() {
		return ELUtils.getConceptNames(this.gcis);
	}
	
	/**
	 * Roles named only in role inclusions are not returned, since only gcis are searched.
	 */
	public Set<OWLObjectProperty> getRoleNames() {
		return ELUtils.getRoleNames(this.gcis);
	}
	
	/**
	 * Sorts each SubClassOf and EquivalentClasses axiom by whether each side is a name (A, B) or
	 * complex (C, D), prints the counts and returns true only if no name is defined twice, no left
	 * side is complex and no name depends on itself.
	 */
	@SuppressWarnings("unchecked")
	public static boolean collectInfoAboutOntology(OWLOntology ont) {
		int numberOfSubClassOfAxioms = 0;
		int numberOfEquivalenceAxioms = 0;

		int numberOfABSCAxioms = 0; //A [= B
		int numberOfCASCAxioms = 0; //C [= A
		int numberOfACSCAxioms = 0; //A [= C
		int numberOfCDSCAxioms = 0; //C [= D
		
		int numberOfABEqAxioms = 0; //A = B
		int numberOfACEqAxioms = 0; //A = C
		int numberOfCAEqAxioms = 0; //C = A
		int numberOfCDEqAxioms = 0; //C = D

		Set<OWLClass> definedConceptnames = new HashSet<>();
		// Edges run from a defined name to each name in its definition; a cycle means some name
		// depends on itself, as with A ⊑ ∃r.B and B ⊑ A.
		@SuppressWarnings("rawtypes")
		DirectedGraph cyclicityGraph =	new DefaultDirectedGraph(new ClassBasedEdgeFactory(DefaultEdge.class));
		
		// uniqueNames turns false when a name is defined again; complexLhs when an inclusion's
		// left side, or both sides of an equivalence, are complex.
		boolean uniqueNames = true;
		boolean complexLhs = false;
		for (OWLSubClassOfAxiom axiom : ont.getAxioms(AxiomType.SUBCLASS_OF)) {
			numberOfSubClassOfAxioms++;
			OWLClassExpression lhs = axiom.getSubClass();
			OWLClassExpression rhs = axiom.getSuperClass();
			if (lhs instanceof OWLClass && rhs instanceof OWLClass) {
				numberOfABSCAxioms++;
				// Set.add returns false for a name already defined, so A ⊑ B followed by A ⊑ ∃r.C
				// clears uniqueNames.
				if (!definedConceptnames.add((OWLClass) lhs)) {
					uniqueNames = false;
				}
			} else if (lhs instanceof OWLClass && !(rhs instanceof OWLClass)) {
				numberOfACSCAxioms++;
				if (!definedConceptnames.add((OWLClass) lhs)) {
					uniqueNames = false;
				}
			} else if (rhs instanceof OWLClass && !(lhs instanceof OWLClass)) {
				complexLhs = true;
				numberOfCASCAxioms++;
			} else {
				complexLhs = true;
				numberOfCDSCAxioms++;
			}
			
			// Only a named left side adds edges; a complex one already forces a false result.
			if (lhs instanceof OWLClass) {
				cyclicityGraph.addVertex((OWLClass) lhs);
				for (OWLClass rhsCN : ELUtils.getCNsFromConcept(rhs)) {
					cyclicityGraph.addVertex(rhsCN);
					cyclicityGraph.addEdge((OWLClass) lhs, rhsCN);
				}
			}
		}

		for (OWLEquivalentClassesAxiom axiom : ont.getAxioms(AxiomType.EQUIVALENT_CLASSES)) {
			numberOfEquivalenceAxioms++;
						
			// Only the first inclusion of the decomposition is read, so which side counts as the
			// left one follows that iteration order.
			OWLSubClassOfAxiom decomposedAxiom = axiom.asOWLSubClassOfAxioms().iterator().next();
			
			OWLClassExpression lhs = decomposedAxiom.getSubClass();
			OWLClassExpression rhs = decomposedAxiom.getSuperClass();
			// A ≡ B is counted but marks neither name as defined.
			if (lhs instanceof OWLClass && rhs instanceof OWLClass) {
				numberOfABEqAxioms++;
			} else if (lhs instanceof OWLClass && !(rhs instanceof OWLClass)) {
				numberOfACEqAxioms++;
				if (!definedConceptnames.add((OWLClass) lhs)) {
					uniqueNames = false;
				}
			} else if (rhs instanceof OWLClass && !(lhs instanceof OWLClass)) {
				numberOfCAEqAxioms++;
				if (!definedConceptnames.add((OWLClass) rhs)) {
					uniqueNames = false;
				}
				
				// In C ≡ A the name A is defined by C, so edges run from A to the names inside C.
				cyclicityGraph.addVertex((OWLClass) rhs);
				for (OWLClass lhsCN : ELUtils.getCNsFromConcept(lhs)) {
					cyclicityGraph.addVertex(lhsCN);
					cyclicityGraph.addEdge((OWLClass) rhs, lhsCN);
				}
			} else {
				numberOfCDEqAxioms++;
				complexLhs = true;
			}
			
			if (lhs instanceof OWLClass) {
				cyclicityGraph.addVertex((OWLClass) lhs);
				for (OWLClass rhsCN : ELUtils.getCNsFromConcept(rhs)) {
					cyclicityGraph.addVertex(rhsCN);
					cyclicityGraph.addEdge((OWLClass) lhs, rhsCN);
				}
			}
		}
		
		
		System.out.println("  Number of SubClassOf axioms:          " + numberOfSubClassOfAxioms);
		System.out.println("    Number of A => B axioms:            " + numberOfABSCAxioms);
		System.out.println("    Number of A => C axioms:            " + numberOfACSCAxioms);
		System.out.println("    Number of C => A axioms:            " + numberOfCASCAxioms);
		System.out.println("    Number of C => D axioms:            " + numberOfCDSCAxioms);
		System.out.println("  Number of Equivalence axioms:         " + numberOfEquivalenceAxioms);
		System.out.println("    Number of A = B axioms:             " + numberOfABEqAxioms);
		System.out.println("    Number of A = C axioms:             " + numberOfACEqAxioms);
		System.out.println("    Number of C = A axioms:             " + numberOfCAEqAxioms);
		System.out.println("    Number of C = D axioms:             " + numberOfCDEqAxioms);
		System.out.println("  Number of defined CNs:                " + definedConceptnames.size());
		System.out.println("  Unique names:                         " + uniqueNames);
		System.out.println("  Complex lhs:                          " + complexLhs);
		
		CycleDetector cd = new CycleDetector(cyclicityGraph);
		
		// Example: A ⊑ B and B ⊑ A have single definitions and named left sides but form the cycle
		// A → B → A, so false is returned.
		if (uniqueNames && !complexLhs && !cd.detectCycles()) {
			System.out.println("  Syntactical analysis: Acyclic!!");
			return true;
		} else {
			System.out.println("  Syntactical analysis: Cyclic.");
		}
		return false;
	}

}
