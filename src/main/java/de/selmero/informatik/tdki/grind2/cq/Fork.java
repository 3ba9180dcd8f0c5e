/*
 * Value object tying a role to a set of source variables and one target variable, with equality
 * and hashing over all three. The source set is stored as given, not copied, so changing it after
 * construction changes the fork's hash and equality.
 */
package de.selmero.informatik.tdki.grind2.cq;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.Objects;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * A fork connects a set of source variables to a target variable via a role.
 */
public class Fork {
    private final OWLObjectProperty role;
    private final Set<Variable> sourceVars;
    private final Variable targetVar;

    /**
     * Any argument may be null, since hashCode and equals go through Objects.hashCode and
     * Objects.equals.
     */
    public Fork(OWLObjectProperty role, Set<Variable> sourceVars, Variable targetVar) {
        this.role = role;
        this.sourceVars = sourceVars;
        this.targetVar = targetVar;
    }
    
    public Set<Atom> getIdentification() {
        return null;
    }

    public OWLObjectProperty getRole() {
        return role;
    }

    public Set<Variable> getSourceVars() {
        return sourceVars;
    }

    public Variable getTargetVar() {
        return targetVar;
    }

    @Override
    public String toString() {
        return "Fork{" + "role=" + role + ", sourceVars=" + sourceVars + ", targetVar=" + targetVar + '}';
    }

    @Override
    public int hashCode() {
        // Combines role, sources and target, the same fields equals compares, so equal forks
        // always hash alike.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.role);
        hash = 97 * hash + Objects.hashCode(this.sourceVars);
        hash = 97 * hash + Objects.hashCode(this.targetVar);
        return hash;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes means a subclass instance never equals a plain Fork, unlike CQ.equals,
        // which accepts any subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Fork other = (Fork) obj;
        if (!Objects.equals(this.role, other.role)) {
            return false;
        }
        if (!Objects.equals(this.sourceVars, other.sourceVars)) {
            return false;
        }
        if (!Objects.equals(this.targetVar, other.targetVar)) {
            return false;
        }
        return true;
    }

}
