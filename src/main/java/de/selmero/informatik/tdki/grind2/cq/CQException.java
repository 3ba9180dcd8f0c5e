/*
 * Checked exception carrying only a message, for failed query construction or conversion.
 */
package de.selmero.informatik.tdki.grind2.cq;

public class CQException extends Exception {

    public CQException(String msg) {
        super(msg);
    }

}
