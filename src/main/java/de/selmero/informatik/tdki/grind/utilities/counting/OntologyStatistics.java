package de.selmero.informatik.tdki.grind.utilities.counting;

/**
 * Sizes of a set of axioms: number of axioms, of distinct subconcepts and of concept names.
 */
public class OntologyStatistics {

    private final int numberOfAxioms;
    private final int numberOfSubconcepts;
    private final int numberOfConceptNames;

    public OntologyStatistics(int numberOfAxioms, int numberOfSubconcepts,
            int numberOfConceptNames) {
        this.numberOfAxioms = numberOfAxioms;
        this.numberOfSubconcepts = numberOfSubconcepts;
        this.numberOfConceptNames = numberOfConceptNames;
    }

    @Override
    public String toString() {
        return numberOfAxioms + " axioms, " + numberOfSubconcepts + " subconcepts, "
                + numberOfConceptNames + " concept names";
    }

}
