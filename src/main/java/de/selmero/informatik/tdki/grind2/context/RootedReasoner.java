package de.selmero.informatik.tdki.grind2.context;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.Partition;
import de.selmero.informatik.tdki.grind2.cq.RootedCQ;
import de.selmero.informatik.tdki.grind2.cq.Splitting;
import de.selmero.informatik.tdki.grind2.cq.TreeCQ;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.syntax.Annotations;
import de.selmero.informatik.tdki.grind2.utilities.OntologyUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * This class contains all the methods needed to create the ontology Tpmin from
 * some ontology Tp by adding as subclass conjunctions all expressions that occur
 * in the splitting in the lhs and then
 * adding as superclass N.
 *
 */
public class RootedReasoner {
  /**
   * Returns only SubClassOf axioms: the originals, one annotated copy of each original per
   * variable of forkrewrP, and one axiom whose superclass is N. Axioms of any other type are
   * dropped.
   */
  public static Set<OWLAxiom> getOntologyTpForP(Set<OWLAxiom> axioms, RootedCQ forkrewrP)
      throws OWLOntologyCreationException, CQException {
    // We need to copy all input axioms to make sure we do not add annotated
    // axioms back multiple times and enter an infinite loop.

    Set<OWLSubClassOfAxiom> setOfOrigCIs = new HashSet<OWLSubClassOfAxiom>();
    Iterator<OWLAxiom> axiomIter = axioms.iterator();
    while (axiomIter.hasNext()) {
      OWLAxiom ax = axiomIter.next();
      if (ax instanceof OWLSubClassOfAxiom) {
        OWLSubClassOfAxiom scax = (OWLSubClassOfAxiom) ax;
        setOfOrigCIs.add(scax);
      }
    }

    // Starts from the originals so they stay in the result. The loop reads setOfOrigCIs and writes
    // only here, so copies added here are never annotated again.
    Set<OWLSubClassOfAxiom> setOfNewCIs = new HashSet<OWLSubClassOfAxiom>(
        setOfOrigCIs);
    // create \hat{O}_T
    Iterator<OWLSubClassOfAxiom> setIter = setOfOrigCIs.iterator();
    while (setIter.hasNext()) {
      OWLSubClassOfAxiom ci = setIter.next();
      OWLClassExpression lhs = ci.getSubClass();
      OWLClassExpression rhs = ci.getSuperClass();
      Set<OWLClassExpression> oldLhsTlcs = lhs.asConjunctSet();
      Set<OWLClassExpression> oldRhsTlcs = rhs.asConjunctSet();
      // Each original yields one copy per variable. For example, 3 originals and 2 variables give
      // up to 6 copies, and equal copies collapse in the set.
      for (Variable x : forkrewrP.getVars()) {
        Set<OWLClassExpression> newLhsTlcs = Annotations.rhsAnnotation(oldLhsTlcs, x);
        Set<OWLClassExpression> newRhsTlcs = Annotations.rhsAnnotation(oldRhsTlcs, x);
        OWLClassExpression newRhs = OntologyUtils.getClsOrIntersection(newRhsTlcs);
        OWLClassExpression newLhs = OntologyUtils.getClsOrIntersection(newLhsTlcs);
        OWLSubClassOfAxiom newCI = OWLManager.getOWLDataFactory()
            .getOWLSubClassOfAxiom(newLhs, newRhs);
        setOfNewCIs.add(newCI);
      }
    }

    // this is \hat{\mathcal{O}}_P
    // add the CI: Exists(D*_P) SubClassOf: N
    OWLClass clsN = CQContext.getINSTANCE().getClsN();
    // A copy, so removing the core role atoms below leaves the atom set of forkrewrP unchanged.
    Set<Atom> withoutCoreRolesAtomSet = new HashSet<Atom>((forkrewrP.getSetOfAtoms()));
    CQ core = forkrewrP.getCore();
    Set<Atom> coreAtomSet = core.getSetOfAtoms();
    // Only role atoms of the core are removed; class atoms of the core stay in the query.
    for (Atom at : coreAtomSet) {
      if (at instanceof RoleAtom) {
        withoutCoreRolesAtomSet.remove(at);
      }
    }
    CQ forkrewrPWithoutCoreRoles = new CQ(forkrewrP.getAvars(), withoutCoreRolesAtomSet);

    Set<OWLClassExpression> setOfXAnnotatedConcepts = new HashSet<OWLClassExpression>();
    for (Variable x : core.getVars()) {
      TreeCQ tree = forkrewrPWithoutCoreRoles.getTreeCQInAcyclicPartAt(x);
      OWLClassExpression conceptAtX = tree.getConcept();
      // asConjunctSet splits a top-level intersection into its conjuncts so each can be annotated
      // separately. The copy makes the set mutable.
      Set<OWLClassExpression> setOfXConcept = Sets.newHashSet(conceptAtX.asConjunctSet());
      Set<OWLClassExpression> setOfAnnotatedConceptAtX = Annotations.rhsAnnotation(setOfXConcept, x);
      setOfXAnnotatedConcepts.addAll(setOfAnnotatedConceptAtX);
    }
    // intersection of X-annotated concepts as new LHS, add Superconcept N
    OWLClassExpression allAnnClasses = OntologyUtils.getClsOrIntersection(setOfXAnnotatedConcepts);
    OWLSubClassOfAxiom lastCI = OWLManager.getOWLDataFactory()
        .getOWLSubClassOfAxiom(allAnnClasses, clsN);
    setOfNewCIs.add(lastCI);

    // Widens the element type to OWLAxiom for the return type; the elements are the same.
    Set<OWLAxiom> newCIsAsAxioms = new HashSet<OWLAxiom>();
    for (OWLSubClassOfAxiom ci : setOfNewCIs) {
      newCIsAsAxioms.add(ci);
    }

    return newCIsAsAxioms;
  }
  
  /**
   * The result holds all SubClassOf axioms of Tp plus one axiom "conjunction implies N" per
   * splitting. Other axiom types of Tp are not carried over.
   */
  public static OWLOntology getOntologyTpminFromTpAndSplittings(OWLOntology ontTp, Set<Splitting> allSplittingsOfQtoP)
	      throws OWLOntologyCreationException, CQException {
		Set<OWLSubClassOfAxiom> setOfNewCIs = new HashSet<OWLSubClassOfAxiom>(ontTp.getAxioms(AxiomType.SUBCLASS_OF));
		// for each splitting we have to create a new subclassof axiom
		// with the X-annotated from X in the lhs
		for (Splitting splitting : allSplittingsOfQtoP) {
			Partition part = splitting.getPartition();
			Map<Variable, Variable> nu = splitting.getNu();
			
			Set<OWLClassExpression> lhsConjuncts = new HashSet<OWLClassExpression>();
			// annotate every class atom in rPart with the image of its variable under nu
			Set<Atom> rPartAtoms = part.getrPart().getSetOfAtoms();
			for (Atom at : rPartAtoms) {
				if (at instanceof ClassAtom) {
					ClassAtom cat = (ClassAtom) at;
					OWLClass cls = cat.getCls();
					Variable x = cat.getVar();
					// Every variable of rPart should be mapped by nu; an unmapped one gives null
					// here.
					Variable nuOfx = nu.get(x);
					OWLClass annotatedCls = CQContext.getINSTANCE().annotateCls(cls, nuOfx);
					lhsConjuncts.add(annotatedCls);
				}
			}
			
			// for each tree root add \exists R.C (C being the concept of the tree at that root),
			// annotated with the image of the root's parent under nu
			for (int i = 0; i < part.getTreeRootParents().size(); i++) {
				Variable treeRootParent = part.getTreeRootParents().get(i);
				Variable treeRoot = part.getTreeRoots().get(i);
				TreeCQ tree = part.getTrees().get(i);
				OWLObjectProperty role = part.getTreeRootRoles().get(i);
				
				OWLClassExpression treeConcept = tree.getConcept();
				Variable nuOfParent = nu.get(treeRootParent);
				OWLObjectSomeValuesFrom existRTreeConcept = OWLManager.createOWLOntologyManager().getOWLDataFactory().getOWLObjectSomeValuesFrom(role, treeConcept);
				OWLObjectSomeValuesFrom annotatedExistRTreeConcept = CQContext.getINSTANCE().annotateExist(existRTreeConcept, nuOfParent);
				lhsConjuncts.add(annotatedExistRTreeConcept);
			}
			
			//intersection of annotated concepts as new LHS, add Superconcept N
			OWLClassExpression lhsConjunction = OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(lhsConjuncts);
			OWLClass clsN = CQContext.getINSTANCE().getClsN();
			OWLSubClassOfAxiom lhsConjunctsImplyN = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(lhsConjunction, clsN);
			// Splittings that produce the same conjunction add only one axiom, since this is a
			// set.
			setOfNewCIs.add(lhsConjunctsImplyN);
		}
		
		Set<OWLAxiom> newCIsAsAxioms = new HashSet<OWLAxiom>();
		for (OWLSubClassOfAxiom ci : setOfNewCIs) {
			newCIsAsAxioms.add(ci);
		}
		// The ontology is created in a fresh manager that holds nothing else.
		return OWLManager.createOWLOntologyManager().createOntology(newCIsAsAxioms);
	}

}
