/*
 * Rewrites a tree-shaped conjunctive query, together with a set of axioms, into a Datalog program
 * stored in the inherited resultingProgram. rewrite first tries a shortcut: each fresh concept
 * name that the query maps to a variable is rewritten on its own through GammaAndOmegaCaller. If
 * all of them succeed, one query rule joins the core role atoms with those concept names. If one
 * is reported as not rewritable, the code falls back to a full reduction: avarRewriteOntology
 * annotates every axiom per query variable and adds an inclusion into the context's concept name
 * N, which is then rewritten as a single concept name and translated back together with the core
 * atoms. The two core fields are set at the start of rewrite and read by the private helpers, so
 * rewrite must run before them.
 */
package de.selmero.informatik.tdki.grind2.control.rewriters;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind.utilities.ELUtils;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.cq.AvarCQ;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.TqCQ;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogQueryAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;
import de.selmero.informatik.tdki.grind2.syntax.Annotations;
import de.selmero.informatik.tdki.grind2.utilities.OntologyUtils;
import de.selmero.informatik.tdki.grind2.utilities.OutputUtils;

import java.util.HashSet;
import java.util.Map;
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

/**
 * Rewrites tree acyclic queries, which are then considered as trees, too. A tree CQ is rewritten as a "rooted query",
 * which is a restricted type of general queries.
 */
public class TqCQRewriter extends QueryRewriter {
    /**
     * Core role atoms of the query being rewritten, set by rewrite; they form the body of the
     * query rule in the shortcut path and are handed to the translation in the full path.
     */
    Set<DatalogRoleAtom> coreDatalogRoleAtoms;
    /**
     * Variables that head every DatalogQueryAtom built here, so all query rules share the same
     * answer tuple.
     */
    Set<DatalogVariable> coreDatalogVariables;

    public TqCQRewriter(Set<OWLAxiom> axioms) {
        super(axioms);
    }

    @Override
    public int rewrite(CQ qOrig) throws OWLOntologyCreationException, Exception, CQException {
        TqCQ q0 = qOrig.asTqCQ();

        coreDatalogRoleAtoms = q0.getCoreDatalogRoleAtoms();
        coreDatalogVariables = q0.getCoreDatalogVariables();
        AvarCQ avarq0 = q0.getReducedAvarCQ();

        Map<Variable,OWLClass> var2newCNmap = q0.getRoot2ACmap();
        Set<OWLAxiom> onlyTreesAwayAxioms = q0.getNewAxioms();
        // Guava's Sets.union returns a live unmodifiable view, so no copy of either axiom set is
        // made before ontology creation reads it.
        Set<OWLAxiom> treesAwayAxioms = Sets.union(getAxioms(), onlyTreesAwayAxioms);

        if (CQContext.getINSTANCE().isVerbose())
            System.out.println("tqCQ: Testing FO-rewritability of CNs (optimization)...");
        // The switch reads the return code as: -2 is an Omega timeout, -1 a Gamma timeout, 0 means
        // every concept name was rewritten, and 1 means a concept name was not FO-rewritable. Any
        // other code ends in -99.
        int optiRetval = rewriteAllCNsFromMapOrFail(treesAwayAxioms, var2newCNmap);

        switch (optiRetval) {
            case -2:
                if (CQContext.getINSTANCE().isVerbose())
                    System.out.println("TIMEOUT Omega in optimization phase. Aborting.");
                return optiRetval;
            case -1:
                if (CQContext.getINSTANCE().isVerbose())
                    System.out.println("TIMEOUT Gamma in optimization phase. Aborting.");
                return optiRetval;
            case 0:
                if (CQContext.getINSTANCE().isVerbose())
                    System.out.println("(tqCQ: FO-rewritable by optimization)");
                // resultingProgram already holds the merged per-name rules from the optimization
                // phase; the query rule that ties them to the core atoms is added on top.
                addQFromAC0AC1AC2rule(var2newCNmap);
                return 0;
            case 1: {
                if (CQContext.getINSTANCE().isVerbose())
                    System.out.println("tqCQ Optimization found non-FOrewr concept name, going into full reduction.");

                // The full reduction works on the same enlarged axiom set, but it uses the reduced
                // avar form of the query rather than the root-to-concept map.
                Set<OWLAxiom> redAxioms = avarRewriteOntology(avarq0,treesAwayAxioms);
                OWLOntology redOnt = OWLManager.createOWLOntologyManager().createOntology(redAxioms);
                GammaAndOmegaCaller caller = new GammaAndOmegaCaller(redOnt);
                int retval = caller.runSingleConceptname(CQContext.getINSTANCE().getClsN());

                // Nonzero results from the reduced ontology, timeouts included, are passed up
                // unchanged and leave resultingProgram as the optimization phase left it.
                if (retval != 0) {
                    return retval;
                }

                DatalogProgram program = caller.getResultingProgram();
                if (CQContext.getINSTANCE().isVerbose()) {
                    System.out.println("--- resultingProgram:");
                    System.out.println(program);
                }
                // The translated program replaces resultingProgram outright, so the partial rules
                // from the failed optimization phase are dropped.
                resultingProgram = OntologyUtils.replaceNbyQReplaceAnnotationsAndAddCore(program,
                        coreDatalogRoleAtoms, coreDatalogVariables);

                if (CQContext.getINSTANCE().isVerbose()) {
                    System.out.println("--- Translated resultingProgram:");
                    System.out.println(resultingProgram);
                }
                return retval;
            }
            default:
                return -99;
        }
    }

    public int rewriteAllCNsFromMapOrFail(Set<OWLAxiom> axioms, Map<Variable,OWLClass> var2newCNmap) throws CQException, Exception {
        // Resetting here keeps rules from an earlier call out of this run's result.
        resultingProgram = new DatalogProgram();
        OWLOntology ont = OWLManager.createOWLOntologyManager().createOntology(axioms);
        // One caller over a single ontology serves every concept name in the map, so the ontology
        // is built only once.
        GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ont);

        for (OWLClass cls : var2newCNmap.values()) {
            if (CQContext.getINSTANCE().isVerbose())
                System.out.println("Rewriting one CN: " + cls);
            int retval = caller.runSingleConceptname(cls);
            // The loop stops at the first nonzero code; rules merged for earlier names stay in
            // resultingProgram, but the rule-head conversion below is skipped.
            if (retval != 0) {
                return retval;
            }

            DatalogProgram programForCls = caller.getResultingProgram();
            if (CQContext.getINSTANCE().isVerbose()) {
                System.out.println("Intermediate program for " + cls + ":");
                System.out.println(OutputUtils.sortMultilineString(programForCls.toString()));
            }
            resultingProgram.getSetOfRules().addAll(programForCls.getSetOfRules());
        }

        // Only after every name has been rewritten is the rule for N turned into a query rule.
        adaptRewritingQForN(var2newCNmap);

        if (CQContext.getINSTANCE().isVerbose()) {
            System.out.println("Complete resultingProgram:");
            System.out.println(OutputUtils.sortMultilineString(resultingProgram.toString()));
        }

        return 0;
    }

    private void addQFromAC0AC1AC2rule(Map<Variable,OWLClass> var2newCNmap) {
        DatalogAtom headAtom = new DatalogQueryAtom(coreDatalogVariables);

        // Copying into a new set keeps the added class atoms out of the shared core field.
        Set<DatalogAtom> bodyAtoms = new HashSet<>(coreDatalogRoleAtoms);

        for (Variable x : var2newCNmap.keySet()) {
            OWLClass clsACx = var2newCNmap.get(x);
            // The same number as the variable gets in TqCQ's core atoms.
            int indexX = x.getSmallestIndex();
            // Using the variable's smallest index makes the class atom share a variable with the
            // core role atoms; for example, a root whose smallest index is 2 yields AC_x(v2),
            // which joins with every core role atom over v2.
            DatalogVariable xDVar = new DatalogVariable(indexX);
            DatalogClassAtom dCat = new DatalogClassAtom(clsACx, xDVar);
            bodyAtoms.add(dCat);
        }

        DatalogRule firstRule = new DatalogRule(headAtom, bodyAtoms);
        resultingProgram.getSetOfRules().add(firstRule);
    }

    private void adaptRewritingQForN(Map<Variable,OWLClass> var2newCNmap) {
        // Stays null when no rule has N as its head class.
        DatalogRule ruleN = null;
        DatalogRule ruleQ = null;

        // If several rules have N as their head class, only the last one in iteration order is
        // kept, and it is the only one that gets converted.
        for (DatalogRule rule : resultingProgram.getSetOfRules()) {
            DatalogAtom head = rule.getHeadAtom();
            if (head instanceof DatalogClassAtom) {
                DatalogClassAtom dcHead = (DatalogClassAtom) head;
                if (dcHead.getConcept().equals(CQContext.getINSTANCE().getClsN())) {
                    ruleN = rule;
                    DatalogAtom headQ = new DatalogQueryAtom(coreDatalogVariables);
                    // The query rule reuses the body of the N rule, so only the head changes from
                    // N(..) to the query atom over the core variables.
                    ruleQ = new DatalogRule(headQ, rule.getBody());
                }
            }
        }
        // remove returns false when no N rule was found; in that case nothing is added, which
        // means a null ruleQ is never inserted.
        if (resultingProgram.getSetOfRules().remove(ruleN))
            resultingProgram.getSetOfRules().add(ruleQ);
    }

    public static Set<OWLAxiom> avarRewriteOntology(AvarCQ q0, Set<OWLAxiom> axioms)
            throws OWLOntologyCreationException, CQException {
        // The result starts with every original axiom, and annotated copies are only added to it.
        Set<OWLAxiom> setOfNewCIs = new HashSet<>(axioms);
        for (OWLAxiom ax: axioms) {
            // For every CI...
            OWLSubClassOfAxiom ci = (OWLSubClassOfAxiom) ax;
            OWLClassExpression lhs = ci.getSubClass();
            OWLClassExpression rhs = ci.getSuperClass();
            Set<OWLClassExpression> oldLhsTlcs = lhs.asConjunctSet();
            Set<OWLClassExpression> oldRhsTlcs = rhs.asConjunctSet();
            // Existential restrictions are gathered only from the left-hand side, at any nesting
            // depth, and the same set is reused for every variable below.
            Set<OWLClassExpression> setOfSubs = ELUtils.getSubconcepts(lhs);
            Set<OWLObjectSomeValuesFrom> setOfExRC = new HashSet<>();

            // ...find all occurring exists restriction (whether at any level)
            // c_0 ... c_k <= \exists r.C
            for (OWLClassExpression sub : setOfSubs) {
                if (sub instanceof OWLObjectSomeValuesFrom) {
                    OWLObjectSomeValuesFrom exRC = (OWLObjectSomeValuesFrom) sub;
                    setOfExRC.add(exRC);
                }
            }

            // Each axiom yields one annotated copy per query variable, plus the extra spurious
            // inclusions for each existential on its left-hand side.
            for (Variable x : q0.getVars()) {
                // ... first annotation case (think "all roots")
                // c_0 ... <_{AX} c_k =>   {A_{c_0},x < A_C,x | C _AX c_k }
                Set<OWLClassExpression> newLhsTlcs = Annotations.lhsAnnotation(oldLhsTlcs, x);
                Set<OWLClassExpression> newRhsTlcs = Annotations.rhsAnnotation(oldRhsTlcs, x);

                // Both sides are rebuilt from annotated conjunct sets and then turned back into a
                // single class or an intersection of classes.
                OWLClassExpression newRhs = OntologyUtils.getClsOrIntersection(newRhsTlcs);
                OWLClassExpression newLhs = OntologyUtils.getClsOrIntersection(newLhsTlcs);

                OWLSubClassOfAxiom newCI =
                        OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(newLhs, newRhs);
                setOfNewCIs.add(newCI);

                for (OWLObjectSomeValuesFrom exRC : setOfExRC) {
                    // A exists restriction is found
                    // ... second annotation case
                    // \exists r_0.C_0 <= \exists r.C =>  { x < \exists r_0.C_0,x < _{SPUR,\exists r.C,x} C_0,x
                    OWLObjectSomeValuesFrom newExRC = CQContext.getINSTANCE().annotateExist(exRC, x);
                    // The spurious class depends on both the restriction and x, so the same
                    // restriction under two variables gives two distinct spurious names.
                    OWLClass newSpurious = CQContext.getINSTANCE().annotateSpurious(exRC, x);
                    OWLSubClassOfAxiom newR2CI =
                            OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(newExRC, newSpurious);
                    setOfNewCIs.add(newR2CI);

                    //... third annotation ("If spurious, then root children must match")
                    ///...still  \exists r_0.C_0 <= \exists r.C for
                    ///   { x < _{SPUR, \exists r.C, x} \exists r.B | \exists r.B \in q}
                    //=> { A_B < _{spur_x} \exists r.C | \exist r.B \in q}
                    OWLObjectPropertyExpression role = exRC.getProperty();
                    // Only named properties are handled; an inverse or other complex property
                    // expression stops the whole rewrite with a CQException.
                    if (role instanceof OWLObjectProperty) {
                        OWLObjectProperty simpleRole = (OWLObjectProperty) role;
                        for (Atom at : q0.getSetOfAtoms()) {
                            if (at instanceof RoleAtom) {
                                RoleAtom rat = (RoleAtom) at;
                                // The match requires x to be the first argument, so only query
                                // edges leaving x in direction r are compared with the
                                // restriction's filler.
                                if (rat.getXVar().equals(x)) {
                                    if (rat.getRole().equals(simpleRole)) {
                                        Variable y = rat.getYVar();
                                        Set<OWLClassExpression> tlcsOfC =
                                                exRC.getFiller().asConjunctSet();

                                        // The filler's conjuncts are annotated with the child
                                        // variable y, not with x, because the filler describes the
                                        // successor node.
                                        Set<OWLClassExpression> r3LhsTlcs = Annotations.lhsAnnotation(tlcsOfC,y);
                                        OWLClassExpression r3Lhs = OntologyUtils.getClsOrIntersection(r3LhsTlcs);

                                        OWLSubClassOfAxiom newR3CI = OWLManager.getOWLDataFactory()
                                                .getOWLSubClassOfAxiom(r3Lhs, newSpurious);
                                        setOfNewCIs.add(newR3CI);

                                    }
                                }
                            }
                        }
                    } else {
                        throw new CQException("[" + TqCQRewriter.class.getSimpleName() + "] Found "
                                + role + ", a non-simple role!");
                    }
                }
            }
        }

        // TODO what about q0 constants? Nothing to do here?

        // Fourth annotation to (original) concept name
        OWLClass clsN = CQContext.getINSTANCE().getClsN();

        // Collected as a set, so a class atom repeated on the same variable contributes one
        // conjunct.
        Set<OWLClassExpression> setOfAnnotatedClasses = new HashSet<>();
        for (Atom at : q0.getSetOfAtoms()) {
            if (at instanceof ClassAtom) {
                ClassAtom classAtom = (ClassAtom) at;
                OWLClass cls = classAtom.getCls();
                Variable x = classAtom.getVar();
                OWLClass annotatedCls = CQContext.getINSTANCE().annotateCls(cls, x);
                setOfAnnotatedClasses.add(annotatedCls);
            }
        }

        OWLClassExpression allAnnClasses = OntologyUtils.getClsOrIntersection(setOfAnnotatedClasses);
        // The conjunction of all annotated class atoms implies N, so N comes to stand for the
        // whole query in the reduced ontology.
        OWLSubClassOfAxiom lastCI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(allAnnClasses, clsN);
        setOfNewCIs.add(lastCI);

        return setOfNewCIs;
    }
}
