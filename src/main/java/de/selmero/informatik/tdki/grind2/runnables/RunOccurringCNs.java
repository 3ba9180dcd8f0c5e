/*
 * Runs timing benchmarks over five ontologies in a fixed order: ENVO, FBbi, MOHSE, not-galen and
 * SO. Each section builds a list of queries, where each query is a list of concept names. It then
 * creates one GammaAndOmegaCaller on that ontology's file and calls runSingleConceptname once for
 * each name, query by query. Wall-clock times are printed per concept name, per query and per
 * ontology. Every section reuses the same local variables and reassigns them before use, so the
 * sections are independent apart from the verbose setting made once at the start.
 */
package de.selmero.informatik.tdki.grind2.runnables;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind2.context.CQContext;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class RunOccurringCNs {

    /**
     * Passed once to the shared CQContext singleton at the start of main and never changed
     * afterwards; all five sections run with this value.
     */
    static boolean verbose = false;

    /**
     * Command-line arguments are ignored, because all paths and concept names are fixed in the
     * code. Nothing is caught, so an exception from any caller ends the whole run, including the
     * ontologies that follow it.
     */
    public static void main(String args[]) throws OWLOntologyCreationException, FileNotFoundException, Exception {


        // Set before any caller is constructed, so the setting is already in place when the first
        // ontology section starts.
        CQContext.getINSTANCE().setVerbose(verbose);


        Date dNow = new Date();
        // The pattern gives year, month and day, a dash, and then 24-hour hours, minutes and
        // seconds, all as digits with no separators.
        SimpleDateFormat ft =
                new SimpleDateFormat("yyyyMMdd-HHmmss");

        System.out.println("Current Date: " + ft.format(dNow));

        ft.format(dNow);


        /**
         * ENVO
         */
        String ontologyPath = "./ontologies/grind1-test-ontologies/envo.owl";
        // The ontology total started here also covers building the query lists and constructing
        // the caller, not only the calls to runSingleConceptname.
        long t0 = System.currentTimeMillis();

        // The order of the outer list fixes the printed query numbers, so the first inner list is
        // query 1. A concept name can occur in several queries and is then run again each time,
        // because nothing removes repeats. For example, owlENVO_00000247 is run in queries 2, 3
        // and 9, and owlENVO_00000080 in queries 3 and 8.
        List<List<String>> occurringConceptsPerQuery = new ArrayList<List<String>>();
        List<String> stringList = new ArrayList<String>();

        stringList.add("owlENVO_00002272");
        stringList.add("owlENVO_00000358");
        occurringConceptsPerQuery.add(stringList);
        // A new list is needed for each query, because add stores the reference. Clearing and
        // refilling the old list would also change the query already added to the outer list.
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000856");
        stringList.add("owlENVO_00003885");
        stringList.add("owlENVO_00000247");
        stringList.add("owlENVO_00000086");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000081");
        stringList.add("owlENVO_00000080");
        stringList.add("owlENVO_00000133");
        stringList.add("owlENVO_00000247");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00002271");
        stringList.add("owlENVO_00002222");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000022");
        stringList.add("owlENVO_00000025");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000298");
        stringList.add("owlENVO_00002006");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00002173");
        stringList.add("owlENVO_00000569");
        stringList.add("owlENVO_00000097");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000080");
        stringList.add("owlENVO_00000305");
        stringList.add("owlENVO_00000098");
        stringList.add("owlENVO_00000081");
        stringList.add("owlENVO_00000015");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000247");
        stringList.add("owlENVO_00000353");
        stringList.add("owlENVO_00000246");
        occurringConceptsPerQuery.add(stringList);
        stringList = new ArrayList<String>();
        stringList.add("owlENVO_00000335");
        stringList.add("owlENVO_00000175");
        stringList.add("owlENVO_00000009");
        occurringConceptsPerQuery.add(stringList);


        // Numbers the queries in the printed labels, starting at 1; each later section resets it
        // to 1.
        int i = 1;

        // Start Running.
        GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ontologyPath);
        // t1 marks the start of a query and t the start of a single concept name; both are reused
        // by every section.
        long t1, t;

        // For each query, its concept names are run in list order. For query 2 this prints four
        // "Working on" lines, each followed by its concept time, and then one query time that is
        // at least the sum of those four.
        for (List<String> queryList : occurringConceptsPerQuery) {
            t1 = System.currentTimeMillis();
            System.out.println("Working on query " + i);
            for (String concept : queryList) {
                t = System.currentTimeMillis();
                System.out.println("Working on: " + concept);
                // Any result of the call is not kept; only the elapsed time measured around it is
                // reported.
                caller.runSingleConceptname(concept);
                System.out.println("Time spent on concept: " + (System.currentTimeMillis() - t) + " ms.");
            }

            // The query time runs from t1 and so also includes the printing done between the
            // concept calls.
            System.out.println("### Time spent on query " + i + ": " + (System.currentTimeMillis() - t1) + " ms.");
            i++;
        }

        // Covers everything since t0: building the lists, constructing the caller and all ten
        // queries.
        System.out.println("### Total time spent on ENVO: " + (System.currentTimeMillis() - t0) + " ms.");


        /**
         * FBbi
         */
        ontologyPath = "./ontologies/grind1-test-ontologies/fbbi.owl";
        // Restarting t0 keeps the FBbi total separate from the ENVO time printed above.
        t0 = System.currentTimeMillis();

        // A new outer list replaces the ENVO one, so the loop below sees only the FBbi queries.
        // FBbi_00000241 occurs in queries 1, 2 and 10 and is run each time.
        occurringConceptsPerQuery = new ArrayList<List<String>>();
        stringList = new ArrayList<String>();

        stringList.add("FBbi_00000241");
        stringList.add("FBbi_00000399");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000241");
        stringList.add("FBbi_00000033");
        stringList.add("FBbi_00000079");
        stringList.add("FBbi_00000084");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000249");
        stringList.add("FBbi_00000368");
        stringList.add("FBbi_00000025");
        stringList.add("FBbi_00000057");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000344");
        stringList.add("FBbi_00000027");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000395");
        stringList.add("FBbi_00000297");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000374");
        stringList.add("FBbi_00000352");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000343");
        stringList.add("FBbi_00000375");
        stringList.add("FBbi_00000003");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000016");
        stringList.add("FBbi_00000410");
        stringList.add("FBbi_00000264");
        stringList.add("FBbi_00000434");
        stringList.add("FBbi_00000402");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000227");
        stringList.add("FBbi_00000611");
        stringList.add("FBbi_00000253");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("FBbi_00000241");
        stringList.add("FBbi_00000393");
        stringList.add("FBbi_00000028");
        occurringConceptsPerQuery.add(stringList);

        // Without this reset, the FBbi queries would be numbered from 11 onwards.
        i = 1;

        // Start Running.
        caller = new GammaAndOmegaCaller(ontologyPath);

        // The same loop as in the ENVO section, now run against the FBbi caller.
        for (List<String> queryList : occurringConceptsPerQuery) {
            t1 = System.currentTimeMillis();
            System.out.println("Working on query " + i);
            for (String concept : queryList) {
                t = System.currentTimeMillis();
                System.out.println("Working on: " + concept);
                caller.runSingleConceptname(concept);
                System.out.println("Time spent on concept: " + (System.currentTimeMillis() - t) + " ms.");
            }

            System.out.println("### Time spent on query " + i + ": " + (System.currentTimeMillis() - t1) + " ms.");
            i++;
        }

        // Covers list building, caller construction and all ten FBbi queries.
        System.out.println("### Total time spent on FBbi: " + (System.currentTimeMillis() - t0) + " ms.");

        /**
         * MOHSE
         */
        ontologyPath = "./ontologies/grind1-test-ontologies/mohse.owl";
        // Restarts the ontology timer for MOHSE.
        t0 = System.currentTimeMillis();

        // Concept names here are plain class names rather than numbered identifiers. InternalOrgan
        // is run in queries 2, 5 and 7, and Anonymous-294 in queries 9 and 10.
        occurringConceptsPerQuery = new ArrayList<List<String>>();
        stringList = new ArrayList<String>();

        stringList.add("Organism");
        stringList.add("Endocarditis");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("CardiacSurgery");
        stringList.add("Organism");
        stringList.add("Tissue");
        stringList.add("InternalOrgan");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Triglyceride");
        stringList.add("Alcohol");
        stringList.add("InvestigationAct");
        stringList.add("CareAct");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Aminoglycoside");
        stringList.add("Giardia");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Duct");
        stringList.add("InternalOrgan");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("PathologyConstruct");
        stringList.add("VoluntaryMovement");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Protein");
        stringList.add("InternalOrgan");
        stringList.add("Tetracycline");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Sulphonamide");
        stringList.add("NAMEDEnzyme");
        stringList.add("TeichoicAcid");
        stringList.add("Tumour");
        stringList.add("Liver");
        occurringConceptsPerQuery.add(stringList);


        stringList = new ArrayList<String>();
        stringList.add("ArterialDisease");
        stringList.add("Bordatella");
        stringList.add("Anonymous-294");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("InvestigationAct");
        stringList.add("Anonymous-294");
        stringList.add("Brain");
        occurringConceptsPerQuery.add(stringList);

        // Restarts the query numbering at 1 for MOHSE.
        i = 1;

        // Start Running.
        caller = new GammaAndOmegaCaller(ontologyPath);

        // The same per-query and per-concept timing loop, now run against the MOHSE caller.
        for (List<String> queryList : occurringConceptsPerQuery) {
            t1 = System.currentTimeMillis();
            System.out.println("Working on query " + i);
            for (String concept : queryList) {
                t = System.currentTimeMillis();
                System.out.println("Working on: " + concept);
                caller.runSingleConceptname(concept);
                System.out.println("Time spent on concept: " + (System.currentTimeMillis() - t) + " ms.");
            }

            System.out.println("### Time spent on query " + i + ": " + (System.currentTimeMillis() - t1) + " ms.");
            i++;
        }

        System.out.println("### Total time spent on MOHSE: " + (System.currentTimeMillis() - t0) + " ms.");

        /**
         * NOT GALEN
         */
        ontologyPath = "./ontologies/grind1-test-ontologies/not-galen.owl";
        // Restarts the ontology timer for not-galen.
        t0 = System.currentTimeMillis();

        // Queries 3 to 7 use the same concept names as MOHSE queries 3 to 7. They are still run
        // again here, through a separate caller built on not-galen.owl, so the two sets of times
        // can be compared directly.
        occurringConceptsPerQuery = new ArrayList<List<String>>();
        stringList = new ArrayList<String>();

        stringList.add("Patient");
        stringList.add("Endocarditis");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Surgery");
        stringList.add("Doctor");
        stringList.add("Tissue");
        stringList.add("InternalOrgan");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Triglyceride");
        stringList.add("Alcohol");
        stringList.add("InvestigationAct");
        stringList.add("CareAct");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Aminoglycoside");
        stringList.add("Giardia");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Duct");
        stringList.add("InternalOrgan");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("PathologyConstruct");
        stringList.add("VoluntaryMovement");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Protein");
        stringList.add("InternalOrgan");
        stringList.add("Tetracycline");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("Sulphonamide");
        stringList.add("NAMEDEnzyme");
        stringList.add("TeichoicAcid");
        stringList.add("TumorMarkerRole");
        stringList.add("Liver");
        occurringConceptsPerQuery.add(stringList);


        stringList = new ArrayList<String>();
        stringList.add("DiseaseState");
        stringList.add("Bordatella");
        stringList.add("NonNormalCondition");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("BodyStructure");
        stringList.add("IntrinsicallyNormalBodyStructure");
        stringList.add("Brain");
        occurringConceptsPerQuery.add(stringList);

        // Restarts the query numbering at 1 for not-galen.
        i = 1;

        // Start Running.
        caller = new GammaAndOmegaCaller(ontologyPath);

        // The same timing loop, now run against the not-galen caller.
        for (List<String> queryList : occurringConceptsPerQuery) {
            t1 = System.currentTimeMillis();
            System.out.println("Working on query " + i);
            for (String concept : queryList) {
                t = System.currentTimeMillis();
                System.out.println("Working on: " + concept);
                caller.runSingleConceptname(concept);
                System.out.println("Time spent on concept: " + (System.currentTimeMillis() - t) + " ms.");
            }

            System.out.println("### Time spent on query " + i + ": " + (System.currentTimeMillis() - t1) + " ms.");
            i++;
        }

        System.out.println("### Total time spent on not-galen: " + (System.currentTimeMillis() - t0) + " ms.");

        /**
         * SO
         */
        ontologyPath = "./ontologies/grind1-test-ontologies/so.owl";
        // Restarts the ontology timer for SO.
        t0 = System.currentTimeMillis();

        // Several names repeat across queries and are run each time: owlSO_0000104 in queries 8, 9
        // and 10, owlSO_0001411 in queries 9 and 10, and owlSO_0001421 in queries 5 and 7.
        occurringConceptsPerQuery = new ArrayList<List<String>>();
        stringList = new ArrayList<String>();

        stringList.add("owlSO_0000105");
        stringList.add("owlSO_0000823");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0005852");
        stringList.add("owlSO_0000088");
        stringList.add("owlSO_0000094");
        stringList.add("owlSO_0001810");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0000099");
        stringList.add("owlSO_0005851");
        stringList.add("owlSO_0000307");
        stringList.add("owlSO_0001219");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001837");
        stringList.add("owlSO_0001045");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001421");
        stringList.add("owlSO_0000820");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0000288");
        stringList.add("owlSO_0000129");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001414");
        stringList.add("owlSO_0001421");
        stringList.add("owlSO_0001026");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001105");
        stringList.add("owlSO_0001092");
        stringList.add("owlSO_0001018");
        stringList.add("owlSO_0000104");
        stringList.add("owlSO_0001431");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001411");
        stringList.add("owlSO_0000316");
        stringList.add("owlSO_0000104");
        occurringConceptsPerQuery.add(stringList);

        stringList = new ArrayList<String>();
        stringList.add("owlSO_0001411");
        stringList.add("owlSO_0001435");
        stringList.add("owlSO_0000104");
        occurringConceptsPerQuery.add(stringList);

        // Restarts the query numbering at 1 for SO.
        i = 1;

        // Start Running.
        caller = new GammaAndOmegaCaller(ontologyPath);

        // The same timing loop, now run against the SO caller.
        for (List<String> queryList : occurringConceptsPerQuery) {
            t1 = System.currentTimeMillis();
            System.out.println("Working on query " + i);
            for (String concept : queryList) {
                t = System.currentTimeMillis();
                System.out.println("Working on: " + concept);
                caller.runSingleConceptname(concept);
                System.out.println("Time spent on concept: " + (System.currentTimeMillis() - t) + " ms.");
            }

            System.out.println("### Time spent on query " + i + ": " + (System.currentTimeMillis() - t1) + " ms.");
            i++;
        }

        // This is the last output of main; no grand total across the five ontologies is printed.
        System.out.println("### Total time spent on SO: " + (System.currentTimeMillis() - t0) + " ms.");
    }

}
