/*
 * Command-line entry point: parses options with argparse4j, rejects invalid option combinations,
 * builds a GammaAndOmegaCaller for the given ontology, and runs it either on every concept name or
 * on the listed concepts. When logging is on, OverviewLogger is initialized after the caller is
 * built but before any run, and is closed before each normal exit. Every path ends in System.exit:
 * 0 on success, -1 on bad input, or the caller's own result when exactly one concept is given.
 */
package de.selmero.informatik.tdki.grind.runnables;

import de.selmero.informatik.tdki.grind.control.GammaAndOmegaCaller;
import de.selmero.informatik.tdki.grind.statistics.OverviewLogger;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * Implements main method with command line option parsing. 
 *
 */
public class MainRunnable {

	/**
	 * Shown by --version and embedded in the help epilog.
	 */
	final static String VERSION = "1.0 (2015-04-24)";


	/**
	 * Main method for command line use.
	 * 
	 * @param args Command line parameters.
	 * @throws OWLOntologyCreationException
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public static void main(String[] args) throws OWLOntologyCreationException, FileNotFoundException, Exception {

		// define description for the --help call
		ArgumentParser parser = ArgumentParsers.newArgumentParser("grind")
				.description("Rewrite the concept to non-recursive datalog with respect to the ontology. " +
						"Result is written to stdout.");

		// define command line options
		parser.addArgument("-v", "--verbose").dest("verbose")
			.action(Arguments.storeConst()).setConst(true).setDefault(false)
			.help("dump internals to stdout");

		// Checked after parsing: logging without --all aborts with -1, so log files are only ever
		// written in --all mode.
		parser.addArgument("-l", "--logging").dest("logging")
			.action(Arguments.storeConst()).setConst(true).setDefault(false)
			.help("dump some more internals to ./grind-logs/ (only with --all)");
		
		parser.addArgument("-a","--all").dest("all")
			.action(Arguments.storeConst()).setConst(true).setDefault(false)
			.help("rewrite all concept names in ontology");

		parser.addArgument("-n","--norewrite").dest("norewrite")
		.action(Arguments.storeConst()).setConst(true).setDefault(false)
		.help("only check FO-rewritability, do not construct an actual rewriting");

		parser.addArgument("ontology")
			.help("an OWL ontology (e.g. 'MOHSE.owl')");

		// Zero or more values; the list is empty when no concept follows the ontology, which the
		// --all check and the switch below depend on.
		parser.addArgument("concept").nargs("*")	
			.help("one or more concept queries (e.g. 'Bacillus Fungus Virus')");


		// epilog shown with --help, and the --version info
		parser.epilog("Grind -- Gracefully Rewriting Into Non-recursive Datalog.\n" + VERSION + ".\n" +
			"Copyright 2014, 2015 Alex Example and Sam Sample.\nUniversity of Bremen, AG TdKI.\n" +
			"Homepage: http://grind.example/\nThis software is released under GPL 3 licence.\n\n" +
			"Supports the following types of axioms in an ontology:\n" +
			" * <SubClassOf>\n * <EquivalentClasses>\n" +
			" * <SubObjectPropertyOf>\n * <EquivalentObjectProperties>\n" +
			" * <ObjectPropertyDomain>\n\n" +
			"and the following concept constructors:\n * <ObjectIntersectionOf>\n " +
			"* <ObjectSomeValuesFrom>\n");
		parser.version(VERSION);

		Namespace ns = null;
		try {
			// On a parse error, handleError reports it and the program exits with -1, so ns is set
			// whenever execution continues.
			ns = parser.parseArgs(args);
		} catch (ArgumentParserException e) {
			parser.handleError(e);
			System.exit(-1);
		}


		if (ns.getBoolean("logging") && !ns.getBoolean("all")) {
			System.err.println("grind: Use --logging only together with --all. Aborting.");
			System.exit(-1);
		}


		// create and initialize the gamma and omega algorithm
		GammaAndOmegaCaller caller = new GammaAndOmegaCaller(ns.getString("ontology"),
				ns.getBoolean("logging"), ns.getBoolean("verbose"), ns.getBoolean("norewrite"));
		
		if (ns.getBoolean("logging")) {
			// One Date is formatted twice with the same pattern, so the printed timestamp and the
			// log file prefix match: an eight-digit date, a hyphen and a six-digit time.
			Date dNow = new Date();
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd-HHmmss");
			System.out.println( "Current Date: " + ft.format(dNow) );
			String date = ft.format(dNow);
			OverviewLogger.initialize(ns.getString("ontology"), date, ns.getBoolean("logging"));
		}

		List<String> listOfConcepts = ns.get("concept");

		// rewrite all

		if (ns.getBoolean("all")) {
			// --all takes no concept arguments; giving both aborts before any rewriting starts.
			if (!listOfConcepts.isEmpty()) {
				System.err.println("grind: Option --all cannot take concept name parameters. Aborting.");
				System.exit(-1);
			}
			caller.runAllConceptnames();
			// Close the log files here, because System.exit below ends main before the later close
			// is reached.
			if (ns.getBoolean("logging"))
				OverviewLogger.getInstance().close();
			System.exit(0);
		}

		// error or singleton vs multiple concepts

		switch (listOfConcepts.size()) {
		// System.exit does not return, so case 0 never falls through into case 1 despite the
		// missing break.
		case 0:
			System.err.println("grind: Missing concept names to rewrite. Aborting.");
			System.exit(-1);

		case 1:
			// run single concept name
			int retval = caller.runSingleConceptname(listOfConcepts.get(0));
			if (ns.getBoolean("logging"))
				OverviewLogger.getInstance().close();
			// The exit status is the caller's result for this single concept.
			System.exit(retval);

		// For several concepts, each result is printed under its own name, the individual return
		// values are ignored, and the exit status is 0.
		default: 
			// run multiple concept names
			for (String concept : listOfConcepts) {
				System.out.println("\n" + concept + ":\n");
				caller.runSingleConceptname(concept);
				System.out.println();
			}
		}
		if (ns.getBoolean("logging"))
			OverviewLogger.getInstance().close();
		System.exit(0);


		System.exit(-1); // should not be reachable
	}

}
