/*
 * Checked exception for malformed query text, carrying only a message.
 */
package de.selmero.informatik.tdki.grind2.syntax;

public class SyntaxException extends Exception {
    public SyntaxException(String msg) {
        super(msg);
    }
}
