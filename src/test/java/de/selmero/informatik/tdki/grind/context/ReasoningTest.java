package de.selmero.informatik.tdki.grind.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * TBox reasoning that the Gamma and Omega saturations rest on.
 */
public class ReasoningTest {

    private static final OWLDataFactory F = OWLManager.getOWLDataFactory();

    /**
     * The axiom text is wrapped in a Prefix declaration and an Ontology header so it parses as a
     * complete document; the manager that loaded it is handed to the context with it.
     */
    private static Context context(String axioms) throws Exception {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        Context context = new Context();
        context.setOntAndManager(manager.loadOntologyFromOntologyDocument(new StringDocumentSource(
                "Prefix(:=<http://t#>)\nOntology(\n" + axioms + ")\n")), manager);
        return context;
    }

    private static OWLClassExpression cls(String name) {
        return F.getOWLClass(IRI.create("http://t#" + name));
    }

    private static OWLObjectProperty role(String name) {
        return F.getOWLObjectProperty(IRI.create("http://t#" + name));
    }

    private static OWLClassExpression some(String role, OWLClassExpression filler) {
        return F.getOWLObjectSomeValuesFrom(role(role), filler);
    }

    @Test
    public void entailedConceptsFollowTheTBoxThroughFillersRolesAndConjunctions() throws Exception {
        Context context = context("EquivalentClasses(:D ObjectSomeValuesFrom(:s :C))\n"
                + "SubObjectPropertyOf(:s :r)\nSubClassOf(:C :A)\n"
                + "SubClassOf(ObjectSomeValuesFrom(:r :A) :F)\n"
                + "SubClassOf(:X :A)\nSubClassOf(:X :B)\nSubClassOf(ObjectIntersectionOf(:A :B) :E)\n"
                + "ObjectPropertyDomain(:t :G)\n");
        Reasoning reasoning = context.getReasoning();
        // D is equivalent to some s C; s is a subrole of r and C is a subclass of A, which gives
        // some r A, and that in turn gives F. A itself must stay out, because D only says that a
        // successor is A.
        Set<OWLClassExpression> ofD = reasoning.getEntailedConcepts(cls("D"));
        assertTrue(ofD.containsAll(Arrays.asList(cls("D"), some("s", cls("C")), some("r", cls("A")), cls("F"),
                F.getOWLThing())));
        assertFalse(ofD.contains(cls("A")));
        // X is a subclass of both A and B, so the conjunction is entailed, and through the last
        // GCI so is E.
        assertTrue(reasoning.getEntailedConcepts(cls("X")).containsAll(Arrays.asList(
                F.getOWLObjectIntersectionOf(cls("A"), cls("B")), cls("E"))));
        // C's set is exactly C, A and owl:Thing: the existential and domain axioms mention C only
        // inside fillers or not at all, so they add nothing here.
        assertEquals(new HashSet<>(Arrays.asList(cls("C"), cls("A"), F.getOWLThing())),
                reasoning.getEntailedConcepts(cls("C")));
    }

    @Test
    public void roleHierarchyIsReflexiveAndTransitiveAlsoOnCycles() throws Exception {
        // r and s form a cycle and s is a subrole of t. So r entails r, s and t, and t is entailed
        // by all three, while t entails only itself. u occurs only inside an existential, yet it
        // still entails itself.
        Reasoning reasoning = context("SubObjectPropertyOf(:r :s)\nSubObjectPropertyOf(:s :r)\n"
                + "SubObjectPropertyOf(:s :t)\nSubClassOf(:A ObjectSomeValuesFrom(:u :A))\n").getReasoning();
        Set<OWLObjectPropertyExpression> rst = new HashSet<>(Arrays.asList(role("r"), role("s"), role("t")));
        assertEquals(rst, reasoning.getEntailedRoles(role("r")));
        assertEquals(rst, reasoning.getEntailingRoles(role("t")));
        assertEquals(new HashSet<>(Arrays.asList(role("t"))), reasoning.getEntailedRoles(role("t")));
        assertEquals(new HashSet<>(Arrays.asList(role("u"))), reasoning.getEntailingRoles(role("u")));
    }

    @Test
    public void relevantAxiomsAreThoseWhoseRightSideRemovesTheConcept() throws Exception {
        Context context = context("SubClassOf(:L ObjectSomeValuesFrom(:r :C))\nSubClassOf(:C :A)\n"
                + "SubObjectPropertyOf(:r :t)\nSubClassOf(ObjectSomeValuesFrom(:t :A) :K)\n"
                + "SubClassOf(:M ObjectIntersectionOf(:A ObjectSomeValuesFrom(:s :C)))\n");
        Reasoning reasoning = context.getReasoning();
        OWLSubClassOfAxiom lGci = F.getOWLSubClassOfAxiom(cls("L"), some("r", cls("C")));
        // The GCI L to some r C must be found for some t A, which is reachable through r below t
        // and C below A, and also for its own right side.
        assertTrue(reasoning.getRelevantAxioms(some("t", cls("A"))).contains(lGci));
        assertTrue(reasoning.getRelevantAxioms(some("r", cls("C"))).contains(lGci));
        assertTrue(reasoning.getRelevantAxioms(cls("A")).contains(F.getOWLSubClassOfAxiom(cls("M"),
                F.getOWLObjectIntersectionOf(cls("A"), some("s", cls("C"))))));
        // Some s A is expected to have no relevant axiom, although M's right side holds some s C
        // and C is below A. L occurs only on a left side and has none either.
        assertFalse(reasoning.hasRelevantAxiom(some("s", cls("A"))));
        assertFalse(reasoning.hasRelevantAxiom(cls("L")));
    }
}
