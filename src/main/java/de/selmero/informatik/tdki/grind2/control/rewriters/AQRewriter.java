/*
 * Rewrites an atomic query by building an ontology from the TBox axioms and running the Gamma and
 * Omega caller on the query's single concept name. The caller's return code is passed back
 * unchanged. Only when it is 0 is the caller's datalog program taken, extended with a start rule
 * q(x0) :- A(x0) for the query's concept name A, and stored as the resulting program.
 */
package de.selmero.informatik.tdki.grind2.control.rewriters;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind2.cq.AQ;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogQueryAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Rewrites an atomic query (AQ) over its single concept name.
 */
public class AQRewriter extends QueryRewriter {
    public AQRewriter(Set<OWLAxiom> axioms) {
        super(axioms);
    }

    @Override
    public int rewrite(CQ q0) throws Exception {
        AQ q = q0.asAQ();
        OWLClass conceptname = q.getConceptname();
        // A new ontology manager and ontology are created on each call, so repeated calls do not
        // share ontology state.
        OWLOntology ont = OWLManager.createOWLOntologyManager().createOntology(getAxioms());
        final GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ont);
        int retval = caller.runSingleConceptname(conceptname);
        // Any non-zero code (negative codes are timeouts) leaves resultingProgram as it was before
        // the call, which is null on a new instance.
        if (retval == 0) {
            DatalogProgram program = caller.getResultingProgram();
            // The head and body use the same variable index 0, so the query answers exactly the
            // individuals derived to belong to the concept name.
            DatalogAtom headAtom = new DatalogQueryAtom(Sets.newHashSet(new DatalogVariable(0)));
            DatalogAtom bodyAtom = new DatalogClassAtom(conceptname, new DatalogVariable(0));
            Set<DatalogAtom> bodyAtoms = Sets.newHashSet(bodyAtom);
            DatalogRule startRule = new DatalogRule(headAtom, bodyAtoms);
            program.getSetOfRules().add(startRule);
            this.resultingProgram = program;
        }
        return retval;
    }
}
