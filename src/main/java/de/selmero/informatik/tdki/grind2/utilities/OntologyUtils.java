/*
 * Helpers for building OWL entities, expressions and ontologies with the OWL API's default data
 * factory, plus a rewrite of a Datalog program back into query form. The entity and expression
 * helpers are independent of each other. replaceNbyQReplaceAnnotationsAndAddCore reads the
 * annotation maps and the class N from the CQContext singleton, so its result depends on the state
 * held there.
 */
package de.selmero.informatik.tdki.grind2.utilities;

import de.selmero.informatik.tdki.grind.context.OriginalOntology;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogQueryAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.PrefixManager;

public class OntologyUtils {

    /**
     * The name is prefixed with ':' so that the PrefixManager resolves it against its default
     * prefix; createClass does the same for classes.
     */
    public static OWLObjectProperty createRole(String name, PrefixManager pm) {
        return OWLManager.getOWLDataFactory().getOWLObjectProperty(":" + name, pm);
    }

    public static OWLClass createClass(String name, PrefixManager pm) {
        return OWLManager.getOWLDataFactory().getOWLClass(":" + name, pm);
    }

    /**
     * Builds one expression from a set: an empty set gives owl:Thing, a single element is returned
     * as is, and two or more become their intersection.
     */
    public static OWLClassExpression getClsOrIntersection(Set<OWLClassExpression> setOfClasses) {

        if (setOfClasses.isEmpty()) {
            return OWLManager.getOWLDataFactory().getOWLThing();
        }

        OWLClassExpression resultConcept;
        if (setOfClasses.size() == 1) {
            resultConcept = setOfClasses.iterator().next();
        } else {
            resultConcept = OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(setOfClasses);
        }
        return resultConcept;
    }

    /**
     * Unites the old ontology's subclass axioms with the new axioms in a set, so duplicates appear
     * once, and creates the ontology in a fresh manager on each call.
     */
    public static OWLOntology getOntologyPlusNewAxioms(OriginalOntology oldOnt, Set<OWLAxiom> newAxioms) throws CQException, OWLOntologyCreationException {
        Set<OWLAxiom> ontPlusNewAxioms = new HashSet<>();

        // all old axioms
        for (OWLSubClassOfAxiom ci : oldOnt.getGCIs()) {
            ontPlusNewAxioms.add(ci);
        }

        // new axioms
        for (OWLAxiom ci : newAxioms) {
            ontPlusNewAxioms.add(ci);
        }

        return OWLManager.createOWLOntologyManager().createOntology(ontPlusNewAxioms);
    }

    /**
     * Rebuilds the program:
     * (1) a head class atom for N_ is replaced by the query atom over the core variables,
     * (2) rules with a class atom for N_ in the body are dropped,
     * (3) annotated class and role atoms in the body are replaced by their
     * unannotated versions, and the core role atoms are added to every body.
     */
    public static DatalogProgram replaceNbyQReplaceAnnotationsAndAddCore(DatalogProgram program, Set<DatalogRoleAtom> coreDatalogRoleAtoms, Set<DatalogVariable> coreDatalogVariables) {
        // The core variables must be non-empty, because Collections.max throws
        // NoSuchElementException on an empty set.
        Set<Integer> coreVarIndices = new HashSet<>();
        for (DatalogVariable x : coreDatalogVariables) {
            coreVarIndices.add(x.getNumber());
        }
        // Fresh variables start above every core index, e.g. core {0,1,2} gives 3. The counter
        // runs across all rules, so every annotated role atom in the program gets its own
        // variable.
        int freshVarCounter = Collections.max(coreVarIndices) + 1;
        Set<DatalogRule> setOfRules = new HashSet<>();

        nextRule:
        for (DatalogRule rule : program.getSetOfRules()) {
            DatalogAtom head = rule.getHeadAtom();
            if (head instanceof DatalogClassAtom) {
                DatalogClassAtom dCat = (DatalogClassAtom) head;
                // Only the head is swapped here; the rule can still be dropped below if its body
                // mentions N.
                if (dCat.getConcept().equals(CQContext.getINSTANCE().getClsN())) {
                    head = new DatalogQueryAtom(coreDatalogVariables);
                }
            }
            Set<DatalogAtom> bodyAtoms = rule.getBody();

            // rule contains class atom for N_ in the body: skip it
            for (DatalogAtom at : bodyAtoms) {
                if (at instanceof DatalogClassAtom) {
                    DatalogClassAtom dcat = (DatalogClassAtom) at;
                    if (dcat.getConcept().equals(CQContext.getINSTANCE().getClsN())) {
                        continue nextRule;
                    }
                }
            }

            // retrofitting body, starting with the core atoms
            Set<DatalogAtom> newBodyAtoms = new HashSet<>(coreDatalogRoleAtoms);
            for (DatalogAtom bodyAtom : bodyAtoms) {
                if (bodyAtom instanceof DatalogClassAtom) {
                    DatalogClassAtom classBodyAtom = (DatalogClassAtom) bodyAtom;
                    OWLClass cls = classBodyAtom.getConcept();

                    // annotated class atom: replace by the class atom without annotation
                    if (CQContext.getINSTANCE().getAnnotatedClasses2VarsMap().containsKey(cls)) {
                        // The variable comes from the map for the annotated class, not from the
                        // atom's own variable, so the rewritten atom refers to the variable the
                        // class was annotated with.
                        int varNumber = CQContext.getINSTANCE().getAnnotatedClasses2VarsMap().get(cls);
                        DatalogVariable x = new DatalogVariable(varNumber);
                        OWLClass classWithoutAnnotation = CQContext.getINSTANCE().getAnnotatedClasses2ClassMap().get(cls).asOWLClass();
                        DatalogClassAtom newAtomWithoutAnnotation = new DatalogClassAtom(classWithoutAnnotation, x);
                        newBodyAtoms.add(newAtomWithoutAnnotation);
                    } else {
                        newBodyAtoms.add(bodyAtom);
                    }
                } else if (bodyAtom instanceof DatalogRoleAtom) {
                    DatalogRoleAtom roleBodyAtom = (DatalogRoleAtom) bodyAtom;
                    OWLObjectProperty role = roleBodyAtom.getRole();

                    // annotated role atom: replace by the original role towards a fresh variable
                    if (CQContext.getINSTANCE().getAnnotatedRoles2VarsMap().containsKey(role)) {
                        // The source variable comes from the map and the target is a new fresh
                        // variable. With core {0,1,2}, the first role annotated for variable 2
                        // becomes an atom from variable 2 to fresh variable 3.
                        int varNumber = CQContext.getINSTANCE().getAnnotatedRoles2VarsMap().get(role);
                        DatalogVariable x = new DatalogVariable(varNumber);
                        OWLObjectProperty roleWithoutAnnotation = CQContext.getINSTANCE().getAnnotatedRoles2RoleMap().get(role);
                        DatalogVariable freshVar = new DatalogVariable(freshVarCounter++);
                        DatalogRoleAtom newAtomWithoutAnnotation = new DatalogRoleAtom(roleWithoutAnnotation, x, freshVar);
                        newBodyAtoms.add(newAtomWithoutAnnotation);
                    } else {
                        newBodyAtoms.add(bodyAtom);
                    }
                } else {
                    // A body atom that is neither a class atom nor a role atom ends the process
                    // with exit code -1.
                    System.err.println("[" + OntologyUtils.class.getSimpleName() + "] Datalog body atom that is neither Class nor Role atom.");
                    System.exit(-1);
                }
            }
            DatalogRule newRule = new DatalogRule(head, newBodyAtoms);
            setOfRules.add(newRule);
        }

        return new DatalogProgram(setOfRules);
    }
}
