/*
 * Rewrites a set of subclass axioms for a conjunctive query. For each query variable it adds
 * annotated copies of each axiom, plus axioms that derive annotated spurious concept names from
 * existential restrictions and the query's role atoms. tqCQRewriteOntology merges the context's
 * original GCIs with extra axioms and delegates to avarRewriteOntology. The CQContext singleton
 * supplies the annotation helpers, the concept name N and the ontology manager, so it must be set
 * up first.
 */
package de.selmero.informatik.tdki.grind2.context;

import de.selmero.informatik.tdki.grind.utilities.ELUtils;
import de.selmero.informatik.tdki.grind2.cq.AvarCQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.OntologyUtils;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

public class AvarReasoner {
	
	/**
	 * Builds a fresh union of the original GCIs and newAxioms, so neither source set is altered.
	 */
	public static OWLOntology tqCQRewriteOntology(AvarCQ query, Set<OWLAxiom> newAxioms) throws OWLOntologyCreationException, CQException {
		Set<OWLAxiom> setOfOrigCIs = new HashSet<OWLAxiom>();
		setOfOrigCIs.addAll(CQContext.getInstance().getOriginalOnt().getGCIs());
		Set<OWLAxiom> setOfNewCIs = new HashSet<OWLAxiom>(setOfOrigCIs);
		setOfNewCIs.addAll(newAxioms);
		return avarRewriteOntology(query, setOfNewCIs);
	}
	
	public static OWLOntology avarRewriteOntology(AvarCQ query, Set<OWLAxiom> setOfOrigCIs) throws OWLOntologyCreationException, CQException {
		// Output starts as a copy of the input, so every input axiom is kept; the loop reads only
		// the input set, so derived axioms are never rewritten again.
		Set<OWLAxiom> setOfNewCIs = new HashSet<OWLAxiom>(setOfOrigCIs);
		
		for (OWLAxiom axci : setOfOrigCIs) {
			// Each input axiom must be a subclass axiom; any other kind fails here with a
			// ClassCastException.
			OWLSubClassOfAxiom ci = (OWLSubClassOfAxiom) axci;
			OWLClassExpression lhs = ci.getSubClass();
			OWLClassExpression rhs = ci.getSuperClass();

			Set<OWLClassExpression> oldLhsTlcs = lhs.asConjunctSet();
			Set<OWLClassExpression> oldRhsTlcs = rhs.asConjunctSet();
			// Existential restrictions among the left side's subconcepts drive the R2 and R3
			// axioms below.
			Set<OWLClassExpression> setOfSubs = ELUtils.getSubconcepts(lhs);
			Set<OWLObjectSomeValuesFrom> setOfExRC = new HashSet<OWLObjectSomeValuesFrom>();
			for (OWLClassExpression sub : setOfSubs) {
				if (sub instanceof OWLObjectSomeValuesFrom) {
					OWLObjectSomeValuesFrom exRC = (OWLObjectSomeValuesFrom) sub;
					setOfExRC.add(exRC);
				}
			}

			// Example: for A ⊓ ∃r.B ⊑ D and role atom r(x,y), variable x adds the x-annotated
			// axiom, annotateExist(∃r.B, x) ⊑ S and the y-annotated conjuncts of B ⊑ S, where S is
			// annotateSpurious(∃r.B, x).
			for (Variable x : query.getVars()) {
				Set<OWLClassExpression> newLhsTlcs = CQContext.lhsAnnotation(oldLhsTlcs, x);
				Set<OWLClassExpression> newRhsTlcs = CQContext.rhsAnnotation(oldRhsTlcs, x);

				OWLClassExpression newRhs = OntologyUtils.getClsOrIntersection(newRhsTlcs);
				OWLClassExpression newLhs = OntologyUtils.getClsOrIntersection(newLhsTlcs);
				OWLSubClassOfAxiom newCI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(newLhs, newRhs);
				setOfNewCIs.add(newCI);

				for (OWLObjectSomeValuesFrom exRC : setOfExRC) {
					OWLObjectSomeValuesFrom newExRC = CQContext.getInstance().annotateExist(exRC, x);
					OWLClass newSpurious = CQContext.getInstance().annotateSpurious(exRC, x);
					
					//R2
					OWLSubClassOfAxiom newR2CI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(newExRC, newSpurious);
					setOfNewCIs.add(newR2CI);

					// R3
					OWLObjectPropertyExpression role = exRC.getProperty();
					// R3 compares the role with query role atoms, so it must be a named property;
					// anything else aborts the rewrite with CQException.
					if (!(role instanceof OWLObjectProperty)) 
						throw new CQException("[" + AvarReasoner.class.getSimpleName() + "] Found " + role + ", a non-simple role!");
					
					OWLObjectProperty simpleRole = (OWLObjectProperty) role;

					for (Atom at : query.getSetOfAtoms()) {
						if (at instanceof RoleAtom) {
							RoleAtom rat = (RoleAtom) at;
							// A role atom matches only if its first variable is x and its role is
							// the restriction's role; each match adds another route to the same
							// spurious name.
							if (rat.getXVar().equals(x) && rat.getRole().equals(simpleRole)) {
								Variable y = rat.getYVar();
								Set<OWLClassExpression> tlcsOfC = exRC.getFiller().asConjunctSet();
								Set<OWLClassExpression> r3LhsTlcs = CQContext.lhsAnnotation(tlcsOfC, y);
								OWLClassExpression r3Lhs = OntologyUtils.getClsOrIntersection(r3LhsTlcs);
								//R3
								OWLSubClassOfAxiom newR3CI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(r3Lhs, newSpurious);
								setOfNewCIs.add(newR3CI);
							}
						}
					}
				}
			}
		}
		
		OWLClass clsN = CQContext.getInstance().getClsN();
		Set<OWLClassExpression> setOfAnnotatedClasses = new HashSet<OWLClassExpression>();
		for (Atom at : query.getSetOfAtoms()) {
			if (at instanceof ClassAtom) {
				ClassAtom classAtom = (ClassAtom) at;
				OWLClass cls = classAtom.getCls();
				Variable x = classAtom.getVar();
				OWLClass annotatedCls = CQContext.getInstance().annotateCls(cls, x);
				setOfAnnotatedClasses.add(annotatedCls);
			}
		}
		// The query's class atoms, each annotated with its variable, form the left side of the
		// final axiom implying N.
		OWLClassExpression allAnnClasses = OntologyUtils.getClsOrIntersection(setOfAnnotatedClasses);
		OWLSubClassOfAxiom lastCI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(allAnnClasses, clsN);
		setOfNewCIs.add(lastCI);
		
		Set<OWLAxiom> newCIsAsAxioms = new HashSet<OWLAxiom>();
		for(OWLAxiom ci : setOfNewCIs) {
			newCIsAsAxioms.add(ci);
		}
		return CQContext.getInstance().getManager().createOntology(newCIsAsAxioms);
	}
}
