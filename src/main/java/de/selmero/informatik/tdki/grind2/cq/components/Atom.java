/*
 * Abstract base for query atoms: each reports its variables, can swap in a merged variable, and
 * must define value equality.
 */
package de.selmero.informatik.tdki.grind2.cq.components;

import java.util.Set;

public abstract class Atom {

    public abstract Set<Variable> getVars();

    public abstract Atom replaceIdentifiedVars(final Variable newSourceVar);

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

}
