/*
 * Runs conjunctive queries against a fixed set of OWL axioms and prints the outcome of each.
 * Queries come from a single line or a file, parsed against the signature of those axioms, and are
 * processed in order with numbers counting from 1. Each query gets a rewriter chosen by its type;
 * on success the resulting datalog program is printed with its lines sorted, otherwise a
 * not-rewritable or timeout message is printed. The axioms, their signature and the ontology name
 * are set once and shared by every query.
 */
package de.selmero.informatik.tdki.grind2.control;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.control.rewriters.AQRewriter;
import de.selmero.informatik.tdki.grind2.control.rewriters.ConCQRewriter;
import de.selmero.informatik.tdki.grind2.control.rewriters.QueryRewriter;
import de.selmero.informatik.tdki.grind2.control.rewriters.RootedCQRewriter;
import de.selmero.informatik.tdki.grind2.control.rewriters.TqCQRewriter;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.syntax.CQParser;
import de.selmero.informatik.tdki.grind2.syntax.SyntaxException;
import de.selmero.informatik.tdki.grind2.utilities.OutputUtils;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.io.IOException;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

public class OntPlusQueryRunner {

	private final Set<OWLAxiom> axioms;
	private final String ontString;
	/**
	 * Computed once from the axioms in the constructor and reused for every parser, so queries may
	 * only use symbols of this ontology.
	 */
	private final Signature sigma;
	
	public OntPlusQueryRunner(Set<OWLAxiom> axioms, String ontString) throws OWLOntologyCreationException {
		this.axioms = axioms;
		this.sigma = Signature.getSignatureForAxioms(axioms);
		this.ontString = ontString;
	}

	public void runAdhocquery(String adhocqueryString) throws IOException, CQException, Exception {
		CQParser parser = new CQParser(sigma);
		parser.readLine(adhocqueryString);
		processQueries(parser);
	}

	public void runQueryfile(String queryfileString) throws Exception {
		CQParser parser = new CQParser(sigma);
		parser.readFile(queryfileString);
		processQueries(parser);
	}

	private void processQueries(CQParser parser) throws SyntaxException,
	CQException, Exception {
		// Numbering restarts at 1 for each parser, so both the progress line and the short name
		// count queries within one input.
		int queryNumber = 1;
		for (CQ q : parser.getListOfCQs()) {
			if (CQContext.getINSTANCE().isQueryfile()) {
				System.out.println("\nProcessing query " + queryNumber + ": "
						+ q);
			}
			runQuery(q, queryNumber);
			queryNumber++;
		}
	}

	/**
	 * The rewriter for a query type as given by CQ.getType(); null for a general CQ.
	 */
	public static QueryRewriter getRewriter(int querytype, Set<OWLAxiom> axioms) {
		// Each call builds a new rewriter over the given axioms; only the verbose flag of the
		// shared context changes what is printed.
		switch (querytype) {
		case CQ.ROOTEDCQ:
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Detected as RootedCQ.");
			}
			return new RootedCQRewriter(axioms);
		case CQ.TQCQ:
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Detected as TqCQ.");
			}
			return new TqCQRewriter(axioms);
		case CQ.AVARCQ:
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Detected as AvarCQ.");
			}
			// An AvarCQ is handled by the same rewriter as a TqCQ.
			return new TqCQRewriter(axioms);
		case CQ.CONCQ:
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Detected as ConCQ.");
			}
			return new ConCQRewriter(axioms);
		case CQ.AQ:
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Detected as AQ.");
			}
			return new AQRewriter(axioms);
		default:
			return null;
		}
	}

	private int runQuery(CQ q, int queryNumber) throws CQException, Exception {
		// Taken before the rewriter is built, so the reported time covers rewriter construction as
		// well as rewriting.
		long t = System.currentTimeMillis();
		// Short name used in the timing lines, e.g. ontString "ont" and query 3 give "ont3".
		String shortname = ontString + queryNumber;
		CQ p = null;
		QueryRewriter rewr = getRewriter(q.getType(), axioms);
		// A type with no rewriter stops the whole JVM, so later queries in a file are not
		// processed.
		if (rewr == null) {
			System.err.println("Cannot process this type of CQ (neither "
					+ "AQ/TreeCQ/AvarCQ/TqCQ/RootedCQ)! Aborting.");
			System.exit(-1);
		}
		// Return codes: 0 means a program was produced, 1 not FO-rewritable, -1 and -2 timeouts in
		// Gamma and Omega; any other value is rejected below.
		int retval = rewr.rewrite(q);
		switch (retval) {
		case 0:
			DatalogProgram dlogRewriting = rewr.getResultingProgram();
			if (CQContext.getINSTANCE().isVerbose()) {
				System.out.println("Non-verbose output only the following:");
				System.out
						.println("/--------------------------------------------------------------------------");
			}
			// Sorting the lines gives a stable output order for the same program.
			System.out.println(OutputUtils.sortMultilineString(dlogRewriting
					.toString()));

			if (CQContext.getINSTANCE().isVerbose()) {
				System.out
						.println("\\--------------------------------------------------------------------------");
				System.out.println("End of non-verbose output.");
			}
			if (CQContext.getINSTANCE().isVerbose()) {
				long totalTime = System.currentTimeMillis() - t;
				System.out.println("### Computation of query " + shortname);
				System.out.println("### took " + totalTime + " ms.");
				// Same time in seconds, e.g. 1534 ms prints as 1.534.
				System.out.println("#### (" + shortname + ", " + totalTime
						/ 1000.0 + ")");
			}
			return retval;
		case 1:
			System.out.println("Query " + q
					+ " is not FO-rewritable (Omega CYCLIC)!");
			return retval;
		case -1:
			System.out.println("TIMEOUT Gamma!");
			return retval;
		case -2:
			System.out.println("TIMEOUT Omega!");
			return retval;
		default:
			throw new CQException("[" + getClass().getSimpleName()
					+ "] Unexpected return value: " + retval);
		}
	}

}
