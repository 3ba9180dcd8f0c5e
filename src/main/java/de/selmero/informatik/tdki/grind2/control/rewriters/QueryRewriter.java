package de.selmero.informatik.tdki.grind2.control.rewriters;

import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;

import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * Base class of the query rewriters; produces a datalog program for a CQ.
 */
public class QueryRewriter {
    /**
     * The axioms of the ontology, i.e., the TBox T
     */
    private final Set<OWLAxiom> axioms;

    /**
     * Subclasses set this only when rewrite returns 0. Until then it is null.
     */
    DatalogProgram resultingProgram;

    /**
     * @param axioms The axioms of the ontology, i.e., the TBox T
     */
    public QueryRewriter(Set<OWLAxiom> axioms) {
        // The set is stored as passed, so subclasses that add axioms copy it first.
        this.axioms = axioms;
    }

    /**
     * @return The axioms of the ontology, i.e., the TBox T
     */
    public Set<OWLAxiom> getAxioms() {
        return this.axioms;
    }

    /**
     * @param q0 The CQ to perform rewriting for. It has to match the instance type of the current Object
     * @return The result of the rewriter.
     * -1 Gamma took too long (to encounter Xi_i)
     * -2 Omega took too long (to encounter Xi_i)
     */
    public int rewrite(CQ q0) throws Exception {
        // The base class returns -1, which callers read like a Gamma timeout. Subclasses override
        // this.
        return -1;
    }

    public DatalogProgram getResultingProgram() {
        return this.resultingProgram;
    }

}
