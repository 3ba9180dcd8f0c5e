/*
 * Lazily created single logger that writes each DetailsLogEntry as one line, to standard output by
 * default, and flushes after every entry; setWriter redirects later entries.
 */
package de.selmero.informatik.tdki.grind.statistics;

import java.io.PrintWriter;

public class DetailsLogger {
    
    private static DetailsLogger instance;
    private PrintWriter writer;
    
    private DetailsLogger() {
    }
    
    public static DetailsLogger getInstance() {
        if(instance == null) {
            instance = new DetailsLogger();
            instance.setWriter(new PrintWriter( System.out ));
        }
        
        return instance;
    }

    /**
     * @return the writer
     */
    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * @param writer the writer to set
     */
    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Prints the entry's twelve-field toString line.
     */
    public void writeLogEntry(DetailsLogEntry entry) {
        writer.println(entry);
        writer.flush();
    }
    
    
}
