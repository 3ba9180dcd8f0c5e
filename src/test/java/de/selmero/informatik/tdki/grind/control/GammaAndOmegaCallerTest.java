/*
 * Builds a 1000-step chain of existential GCIs and runs one GammaAndOmegaCaller twice: first on
 * C999 without a limit, then on C0 under a 1 ms timeout. A timed-out run must return -1 and leave
 * no resulting program. The After method sets the shared CQContext singleton's timeout back to 0
 * so this value does not carry into other tests.
 */
package de.selmero.informatik.tdki.grind.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.selmero.informatik.tdki.grind2.context.CQContext;

import org.junit.After;
import org.junit.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.IRI;

/**
 * Return codes and the program of the last run.
 */
public class GammaAndOmegaCallerTest {

    @After
    public void noTimeout() {
        CQContext.getINSTANCE().setTimeout(0);
    }

    @Test
    public void aTimedOutRunLeavesNoProgram() throws Exception {
        StringBuilder chain = new StringBuilder("Prefix(:=<http://t#>)\nOntology(\n");
        for (int i = 0; i < 1000; i++) {
            // Line i reads: some r C(i+1) is a subclass of Ci. So C0 sits atop all 1000 steps,
            // while C999 heads no axiom.
            chain.append("SubClassOf(ObjectSomeValuesFrom(:r :C").append(i + 1).append(") :C").append(i).append(")\n");
        }
        GammaAndOmegaCaller caller = new GammaAndOmegaCaller(OWLManager.createOWLOntologyManager()
                .loadOntologyFromOntologyDocument(new StringDocumentSource(chain.append(")\n").toString())));
        assertEquals(0, caller.runSingleConceptname(OWLManager.getOWLDataFactory().getOWLClass(IRI.create("http://t#C999"))));
        assertNotNull(caller.getResultingProgram());

        // The same caller is reused, so the null afterwards shows that the timed-out run discarded
        // the program the first run had left.
        CQContext.getINSTANCE().setTimeout(1);
        assertEquals(-1, caller.runSingleConceptname(OWLManager.getOWLDataFactory().getOWLClass(IRI.create("http://t#C0"))));
        assertNull(caller.getResultingProgram());
    }
}
