/*
 * Reduces a concept query to the concept-name case. A copy of the TBox is extended with the
 * inclusion of the query's concept into a fresh concept name, and Gamma and Omega are run for that
 * fresh name. On return code 0, every rule whose head is the fresh concept becomes a query rule
 * with the same body and variable. Every other class-headed rule is kept as it is. A rule whose
 * head is not a class atom aborts the rewrite with a CQException.
 */
package de.selmero.informatik.tdki.grind2.control.rewriters;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.ConCQ;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogQueryAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Rewrites a ConCQ by adding an inclusion of its concept into a fresh concept name
 * and rewriting that concept name.
 */
public class ConCQRewriter extends QueryRewriter {
    public ConCQRewriter(Set<OWLAxiom> axioms) {
        super(axioms);
    }

    @Override
    public int rewrite(CQ qOrig) throws CQException, Exception {
        ConCQ q0 = qOrig.asConCQ();
        OWLClass freshConceptname = q0.getFreshConceptname();
        // Adding C ⊑ A_fresh makes A_fresh hold wherever the query concept C holds, so rewriting
        // the single name A_fresh covers the complex concept.
        OWLAxiom newCI = OWLManager.getOWLDataFactory()
                .getOWLSubClassOfAxiom(q0.getConcept(), freshConceptname);
        // The axioms are copied first, so the added inclusion never enters the set shared through
        // getAxioms().
        Set<OWLAxiom> axioms = new HashSet<>(getAxioms());
        axioms.add(newCI);
        OWLOntology ont = OWLManager.createOWLOntologyManager().createOntology(axioms);

        final GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ont);
        int retval = caller.runSingleConceptname(freshConceptname);
        if (retval == 0) {
            DatalogProgram program = caller.getResultingProgram();
            // The rules are rebuilt into a new set instead of being changed in place. Rules that
            // keep their head are added as the same objects.
            Set<DatalogRule> resultRules = program.getSetOfRules();
            Set<DatalogRule> newRuleSet = new HashSet<>();
            for (DatalogRule rule : resultRules) {
                DatalogAtom head = rule.getHeadAtom();
                if (head instanceof DatalogClassAtom) {
                    DatalogClassAtom clsHead = (DatalogClassAtom) head;
                    DatalogVariable x = clsHead.getX();
                    // rules for the start concept, this query's fresh concept name, become
                    // query rules
                    if (clsHead.getConcept().equals(freshConceptname)) {
                        // The query head takes the head's one variable, so a rule A_fresh(x) :-
                        // body becomes q(x) :- body.
                        DatalogAtom replaceHeadAtom = new DatalogQueryAtom(Sets.newHashSet(x));
                        DatalogRule newRule = new DatalogRule(replaceHeadAtom, rule.getBody());
                        newRuleSet.add(newRule);
                    } else {
                        newRuleSet.add(rule);
                    }
                } else {
                    // The exception is thrown from inside the loop, so no program is stored for
                    // this call.
                    throw new CQException("[" + QueryRewriter.class.getSimpleName() + "] DatalogRoleAtom in head of rule " + rule + "!");
                }
            }
            // When the return code is non-zero, this assignment is skipped and the earlier
            // resultingProgram stays in place.
            this.resultingProgram = new DatalogProgram(newRuleSet);
        }
        return retval;
    }
}
