package de.selmero.informatik.tdki.grind.statistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Class for writing an overview of timeout statistics. 
 * Uses the singleton pattern.
 *
 */
public class OverviewLogger {

	private static OverviewLogger instance; // singleton
	private PrintWriter writer;
	private String overviewFilename;
	private String detailsFilename;
	private final String logDir = "./grind-logs/";


	private OverviewLogger() {
	}


	/**
	 * Creates a new instance and, if logging is enabled,
	 * opens the overview and details log files.
	 *  
	 * @param ontologyPath Path to the ontology file
	 */
	public static void initialize(String ontologyPath, String date, boolean logging) {


		File ontFile = new File(ontologyPath);

		// The instance is always replaced, even with logging off, so getInstance() works
		// afterwards. Without logging, writer stays null and close() does nothing.
		OverviewLogger.instance = new OverviewLogger();

		if (logging) {
		
			File logdirFile = new File(instance.logDir);
			// mkdir creates only the last directory, and its result is not checked. If the
			// directory cannot be created, opening the files below fails and the program exits.
			logdirFile.mkdir();
			
			// ".owl" and ".obo" are removed wherever they occur in the file name. For example,
			// MOHSE.owl with date prefix D gives ./grind-logs/D-MOHSE-overview.txt.
			instance.overviewFilename = instance.logDir 
					+ date + "-"
					+ ontFile.getName().replace(".owl","").replace(".obo","") 
					+ "-overview.txt";
			instance.detailsFilename = instance.logDir 
					+ date + "-"
					+ ontFile.getName().replace(".owl","").replace(".obo","") 
					+ "-details.txt";
			// initialize writer
			try {
				instance.writer = new PrintWriter(instance.overviewFilename);
				// The details writer is handed to DetailsLogger. close() below closes only the
				// overview writer.
				DetailsLogger.getInstance().setWriter(new PrintWriter(instance.detailsFilename));
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.exit(-1);
			}
		}
	}


	/**
	 * This class implements the singleton pattern. 
	 * 
	 * @return An instance of this class.
	 */
	public static OverviewLogger getInstance() {
		// Calling this before initialize() ends the whole process instead of throwing.
		if (instance == null) {
			System.err.println("In OverviewLogger: instance not initialized. Aborting.");
			System.exit(-1);
		}
		return instance;
	}


	/**
	 * Writes the next line into the log file.
	 * After each line a flush() is made so external
	 * programs can read the log file.
	 * 
	 * @param entry An OverviewLogEntry object.
	 */
	public void writeLogEntry(OverviewLogEntry entry) {
		writer.println(entry);
		writer.flush();
	}


	public void close() {
		if (writer != null)
			writer.close();
	}
}
