/*
 * Command-line entry point that rewrites queries against an ontology. main parses the arguments,
 * then writes verbosity, the timeout in milliseconds and the query mode into the shared CQContext
 * singleton. It loads the ontology file through an OWL API manager and wraps it in
 * OriginalOntology. The axioms from that wrapper, together with the ontology path, build an
 * OntPlusQueryRunner, which then runs either a query file or one query string given inline. Every
 * context value is set before a run method is called.
 */
package de.selmero.informatik.tdki.grind2.runnables;

import de.selmero.informatik.tdki.grind.context.OriginalOntology;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.control.OntPlusQueryRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class MainRunnable {

    /**
     * Milliseconds per unit. A timeout of 2.5 seconds becomes (int) (2.5 * SECOND) = 2500; the int
     * cast drops any fraction of a millisecond.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;

    /**
     * Shown in the help epilog and registered as the parser's version string.
     */
    final static String VERSION = "2.1 (2017-05-30)";

    /**
     *  Initiate query rewriting on command line.
     *
     * @param args
     *      the command line arguments
     * @throws org.semanticweb.owlapi.model.OWLOntologyCreationException 
     *      if the ontology cannot be loaded
     * @throws java.io.FileNotFoundException 
     *      if a file cannot be found
     * @throws Exception 
     *      passed on from the query runner
     */	
    public static void main(String[] args) throws OWLOntologyCreationException, 
            FileNotFoundException, Exception {

        ArgumentParser argParser = ArgumentParsers.newArgumentParser("grind")
                .description("Rewrite queries into non-recursive datalog with "
                        + "respect to the ontology. Result is written to "
                        + "stdout.");

        // A present flag stores the constant true and an absent one leaves the default false, so
        // getBoolean on this key never sees null.
        argParser.addArgument("-v", "--verbose")
                .dest("verbose")
                .action(Arguments.storeConst())
                .setConst(true)
                .setDefault(false)
                .help("dump internals to stdout");

        // Positional and therefore required; its path is read twice below, once for loading and
        // once for the runner.
        argParser.addArgument("ontology")
                .help("an OWL ontology, e.g. './ontologies/envo.owl'");

        /* the next lines define the type of query, user needs to choose
        exactly one */
        MutuallyExclusiveGroup group = argParser.addMutuallyExclusiveGroup(
                            "type of query").required(true);
        
        // When this option is absent its key holds null, which is what later selects the
        // single-query branch.
        group.addArgument("-f", "--queryfile")
                .dest("queryfile")
                .help("query file, e.g. './queries/envo.txt'");

        group.addArgument("-q", "--query")
                .dest("query")
                .help("provide single query on command line; "
                        + "use quotation marks, e.g.\n"
                        + "-q \"Q(?0) <- Bacillus(?0)\"");

        // Seconds, parsed as a number (fractions allowed) both from the command line and as the
        // default.
        argParser.addArgument("-t", "--timeout")
                .dest("timeout")
                .type(Double.class)
                .setDefault(30.0)
                .help("timeout [s] for single call of AQ algorithm. "
                        + "Defaults to 30 s.");

        argParser.epilog("Grind -- Gracefully Rewriting Into Non-recursive "
                + "Datalog.\n" + "Version " + VERSION + ".\n"
                + "Copyright 2014, 2015 Jane Doe and John Roe,\n"
                + "          2016, 2017 Jane Doe.\n"
                + "Example University, AG Example.\n"
                + "Homepage: http://www.example/~jdoe/grind"
                + "\n" + "This software is released under GPL 3 licence.\n");

        argParser.version(VERSION);

        /* parse command line */
        Namespace ns = null;
        try {
            // On bad arguments the parser prints its error and the program exits with status -1,
            // so ns is never used while still null.
            ns = argParser.parseArgs(args);
        } catch ( ArgumentParserException e) {
            argParser.handleError(e);
            System.exit(-1);
        }

        /* set context (global internal state) */
        CQContext.getINSTANCE()
                .setVerbose(ns.getBoolean("verbose"));

        /* the context takes milliseconds */
        CQContext.getINSTANCE()
                .setTimeout((int) (ns.getDouble("timeout") * SECOND));

        // The same manager loads the ontology and is handed to OriginalOntology along with it.
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

        String ontfileString = ns.getString("ontology");

        // Loading failures throw OWLOntologyCreationException, which main declares and does not
        // catch, so it ends the program.
        OWLOntology fromFileOnt
                = manager.loadOntologyFromOntologyDocument(
                        new File(ns.getString("ontology")));

        OriginalOntology originalOnt
                = new OriginalOntology(fromFileOnt, manager);

        // These axioms, not the loaded ontology object, are what the runner receives.
        Set<OWLAxiom> axioms = originalOnt.getGCIsAsAxioms();
        
        OntPlusQueryRunner runner = new OntPlusQueryRunner(axioms, ontfileString);

        // The required exclusive group means exactly one of queryfile and query is set, so a null
        // queryfile means query holds the text.
        if ( ns.getString("queryfile") != null ) {
            CQContext.getINSTANCE().setQueryfile(true);
            runner.runQueryfile(ns.getString("queryfile"));
        } else {
            CQContext.getINSTANCE().setQueryfile(false);
            runner.runAdhocquery(ns.getString("query"));
        }

        // Exit status 0 follows a run that returned normally; exceptions from the runner propagate
        // out of main instead.
        System.exit(0);
    }
}
