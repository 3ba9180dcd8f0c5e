/*
 * Computes the closure of a set of class expressions under the ontology: starting from a set, it
 * repeatedly adds what fireable GCIs, listed conjunctions and entailed existentials imply. The
 * constructor precomputes three structures from GCI left-hand sides: which GCIs a concept can help
 * trigger, for each GCI the witness sets of its top-level conjuncts, and the conjunctions used as
 * existential fillers. closeUnderConsequence loops over the three steps until the set stops
 * growing and caches each result by its starting set.
 */
package de.selmero.informatik.tdki.grind.context;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selmero.informatik.tdki.grind.utilities.ELUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

public class OmegaContext {
	
	private Context context;
	
	/**
	 * Maps a concept to each GCI that has a left-hand conjunct the concept can witness; only these
	 * GCIs are checked once the concept is in the result.
	 */
	private Multimap<OWLClassExpression, OWLSubClassOfAxiom> conceptToGcis;
	/**
	 * One set per top-level left-hand conjunct of a GCI; the GCI fires only when the result meets
	 * every set.
	 */
	private Multimap<OWLSubClassOfAxiom, Set<OWLClassExpression>> gciToConcepts;

	/**
	 * Intersections used as fillers of left-hand existentials, at any nesting depth.
	 */
	private Set<OWLObjectIntersectionOf> conjunctionInLhsExistentials;

	private Map<Set<OWLClassExpression>, Set<OWLClassExpression>> cachedConsequences;
	
	public OmegaContext(Context c) {
		this.context = c;
		// Both passes read GCIs, subconcepts and the role hierarchy through the context, which
		// must already hold them.
		this.collectExistentialsWithComplexFillers();
		this.createConceptToGCIMappings();
		this.cachedConsequences = new HashMap<Set<OWLClassExpression>, Set<OWLClassExpression>>(10000);
	}
	
	public Context getContext() {
		return context;
	}

	private void collectExistentialsWithComplexFillers() {
		this.conjunctionInLhsExistentials = new HashSet<>();
		for (OWLSubClassOfAxiom gci : this.context.getOriginalOnt().getGCIs()) {
			this.breakComplexLhs(gci.getSubClass());
		}
	}
	
	/**
	 * Example: the left side ∃r.(A ⊓ ∃s.(B ⊓ C)) records A ⊓ ∃s.(B ⊓ C), then, by recursion into
	 * that filler, B ⊓ C; an existential filler is not recorded but is still searched.
	 */
	private void breakComplexLhs(OWLClassExpression c) {
		for (OWLClassExpression tlc : ELUtils.getTlcs(c)) {
			if (tlc instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) tlc;
				if (!(ex.getFiller() instanceof OWLClass)) {
					if (!(ex.getFiller() instanceof OWLObjectSomeValuesFrom)) {
						this.conjunctionInLhsExistentials.add((OWLObjectIntersectionOf) ex.getFiller());
					}
					this.breakComplexLhs(ex.getFiller());
				}
			}
		}
	}
	
	/**
	 * An existential conjunct ∃r.C is witnessed by ∃s.C for each role s entailing r, when that
	 * existential is a subconcept; any other conjunct witnesses only itself. Example: ∃r.A ⊓ B ⊑
	 * D, with getEntailingRoles(r) = {r, s} and both existentials among the subconcepts, gives the
	 * sets {∃r.A, ∃s.A} and {B}.
	 */
	private void createConceptToGCIMappings() {
		this.conceptToGcis = HashMultimap.create();
		this.gciToConcepts = HashMultimap.create();
		for (OWLAxiom axiom : this.context.getOriginalOnt().getGCIs()) {
			OWLSubClassOfAxiom gci = (OWLSubClassOfAxiom) axiom;
			for (OWLClassExpression lhsTlc : ELUtils.getTlcs(gci.getSubClass())) {
				if (lhsTlc instanceof OWLObjectSomeValuesFrom) {
					OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) lhsTlc;
					Set<OWLClassExpression> setOfConstructedNewExistentials = new HashSet<>();
					for (OWLObjectPropertyExpression subrole : this.context.getReasoning().getEntailingRoles(ex.getProperty())) {
						OWLClassExpression constructedNewExistential = this.context.getFactory().getOWLObjectSomeValuesFrom(subrole, ex.getFiller());
						if (this.context.getOriginalOnt().getSubconcepts().contains(constructedNewExistential)) {
							this.conceptToGcis.put(constructedNewExistential, gci);
							setOfConstructedNewExistentials.add(constructedNewExistential);
						}
					}
					// If no constructed existential is a subconcept, this set is empty, the
					// conjunct never has a witness and the GCI never fires.
					this.gciToConcepts.put(gci, setOfConstructedNewExistentials);
				} else {
					this.conceptToGcis.put(lhsTlc, gci);

					Set<OWLClassExpression> setOfOneConceptName = new HashSet<>();
					setOfOneConceptName.add(lhsTlc);
					this.gciToConcepts.put(gci, setOfOneConceptName);
				}
			}
		}
	}

	@Deprecated
	private void createConceptToGCIMappingsOnlyLhsTlcs() {
		this.conceptToGcis = HashMultimap.create();
		this.gciToConcepts = HashMultimap.create();
		for (OWLAxiom axiom : this.context.getOriginalOnt().getGCIs()) {
			OWLSubClassOfAxiom gci = (OWLSubClassOfAxiom) axiom;
			for (OWLClassExpression lhsTlc : ELUtils.getTlcs(gci.getSubClass())) {
				if (lhsTlc instanceof OWLObjectSomeValuesFrom) {
					OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) lhsTlc;
					Set<OWLClassExpression> setOfConstructedNewExistentials = new HashSet<>();
					for (OWLObjectPropertyExpression subrole : this.context.getReasoning().getEntailingRoles(ex.getProperty())) {
						OWLClassExpression constructedNewExistential = this.context.getFactory().getOWLObjectSomeValuesFrom(subrole, ex.getFiller());
						if (this.context.getOriginalOnt().getSubconcepts().contains(constructedNewExistential)) {
							this.conceptToGcis.put(constructedNewExistential, gci);
							setOfConstructedNewExistentials.add(constructedNewExistential);
						}
					}
					this.gciToConcepts.put(gci, setOfConstructedNewExistentials);
				} else {
					this.conceptToGcis.put(lhsTlc, gci);
					
					Set<OWLClassExpression> setOfOneConceptName = new HashSet<>();
					setOfOneConceptName.add(lhsTlc);
					this.gciToConcepts.put(gci, setOfOneConceptName);
				}
			}
		}
	}
	
	/**
	 * Returns the same set object for equal starting sets. The loop ends because every step adds
	 * only right-hand conjuncts, recorded conjunctions or subconcepts, all finite.
	 */
	public Set<OWLClassExpression> closeUnderConsequence(Set<OWLClassExpression> begin) {
		if (this.cachedConsequences.containsKey(begin)) {
			return this.cachedConsequences.get(begin);
		}
		//Copy set, because end set will be cached and hence we shouldn't modify it.
		int previousSize = 0;
		Set<OWLClassExpression> result = new HashSet<>(begin);
		// This gives GCIs with ⊤ as a left-hand conjunct a witness from the start.
		if (context.getOriginalOnt().getSubconcepts().contains(this.context.topConcept())) {
			result.add(this.context.topConcept());
		}
		
		// Kept across rounds, so GCIs found earlier are rechecked as the result grows.
		Set<OWLSubClassOfAxiom> applicableGcis = new HashSet<>();
		// With an empty begin and no ⊤ among the subconcepts, the loop is skipped and the empty
		// set is returned.
		while (result.size() != previousSize) {
			previousSize = result.size();
			
			//add implied concepts
			this.applyGcisFromOntology(result, applicableGcis);
			
			//add implied conjunctions
			this.addImpliedConjunctions(result);
			
			//add implied existentials
			this.addImpliedExistentials(result);
		}
		
		this.cachedConsequences.put(begin, result);
		return result;
	}

	private void applyGcisFromOntology(Set<OWLClassExpression> result, Set<OWLSubClassOfAxiom> applicableGcis) {
		for (OWLClassExpression c : result) {
			applicableGcis.addAll(this.conceptToGcis.get(c));
		}
		for (OWLSubClassOfAxiom gci : applicableGcis) {
			boolean gciCanFire = true;
			for (Set<OWLClassExpression> setOfConceptsOneNeeded : this.gciToConcepts.get(gci)) {
				boolean thisConjunctHasWitness = false;
				for (OWLClassExpression conceptInCon : result) {
					if (setOfConceptsOneNeeded.contains(conceptInCon)) {
						thisConjunctHasWitness = true;
						break;
					}
				}
				if (!thisConjunctHasWitness) {
					gciCanFire = false;
					break;
				}
			}
			if (gciCanFire) {
				// No iteration over result is open here, so adding is allowed, and later GCIs in
				// this pass already see the new concepts.
				result.addAll(ELUtils.getTlcs(gci.getSuperClass()));
			}
		}
	}
	
	/**
	 * Example: A ⊓ B is added once both A and B are in the result.
	 */
	private void addImpliedConjunctions(Set<OWLClassExpression> result) {
		for (OWLObjectIntersectionOf conjunction : this.conjunctionInLhsExistentials) {
			if (result.containsAll(ELUtils.getTlcs(conjunction))) {
				result.add(conjunction);
			}
		}
	}
	
	
	/**
	 * For each ∃r.C in the result, pairs every concept D entailed by C with every role s entailed
	 * by r, keeping ∃s.D if it is a subconcept. New existentials are added after the loop because
	 * changing result while iterating it would throw ConcurrentModificationException.
	 */
	private void addImpliedExistentials(Set<OWLClassExpression> result) {
		Set<OWLClassExpression> impliedExistentials = new HashSet<>();
		for (OWLClassExpression c : result) {
			if (c instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) c;
				for (OWLClassExpression d : this.context.getReasoning().getEntailedConcepts(ex.getFiller())) {
					if (d.equals(ex.getFiller())) {
						continue;
					}
					for (OWLObjectPropertyExpression superrole : this.context.getReasoning().getEntailedRoles(ex.getProperty())) {
						OWLClassExpression complexExistential = this.context.getFactory().getOWLObjectSomeValuesFrom(superrole, d);
						if (this.context.getOriginalOnt().getSubconcepts().contains(complexExistential)) {
							impliedExistentials.add(complexExistential);
						}
					}
				}
			}
		}
		result.addAll(impliedExistentials);
	}
	
	private void addImpliedExistentials2(Set<OWLClassExpression> result) {
		Set<OWLClassExpression> impliedExistentials = new HashSet<>();
		for (OWLClassExpression c : result) {
			if (c instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) c;
				if (ex.getFiller() instanceof OWLClass) {
					for (OWLClassExpression d : this.context.getReasoning().getEntailedConcepts(ex.getFiller())) {
						if (d.equals(ex.getFiller())) {
							continue;
						}
						OWLClassExpression complexExistential = this.context.getFactory().getOWLObjectSomeValuesFrom(ex.getProperty(), d);
						if (this.context.getOriginalOnt().getSubconcepts().contains(complexExistential)) {
							System.err.print("[DEBUG " + this.getClass().getSimpleName() + "] ");
							System.err.println("IT FINALLY HAPPENED. EXISTENTIAL ADDED!");
							impliedExistentials.add(complexExistential);
						}
					}
				}
			}
		}
		result.addAll(impliedExistentials);
	}
	
	
	
}
