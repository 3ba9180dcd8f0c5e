/*
 * Declares no members and no main method of its own.
 */
package de.selmero.informatik.tdki.grind2.runnables;

public class RunHandcodedCQs {
}
