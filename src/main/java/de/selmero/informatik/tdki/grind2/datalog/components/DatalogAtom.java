/*
 * Common supertype for datalog head and body atoms; declares no members itself.
 */
package de.selmero.informatik.tdki.grind2.datalog.components;

public abstract class DatalogAtom {
}
