/*
 * Rewrites a set of top-level conjuncts for one variable x through the shared CQContext singleton,
 * once for the left-hand side and once for the right-hand side of an inclusion. Both methods send
 * a named class to annotateCls. They differ only on existential restrictions: the left side turns
 * one into a class from annotateSpurious, the right side into an existential from annotateExist.
 * Any other kind of expression aborts with a CQException. Each call builds a new HashSet, so an
 * empty input gives an empty set, and two inputs that annotate to equal results end up as one
 * element.
 */
package de.selmero.informatik.tdki.grind2.syntax;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

public class Annotations {
    public static Set<OWLClassExpression> lhsAnnotation(Set<OWLClassExpression> oldLhsTlcs, Variable x) throws CQException {
        Set<OWLClassExpression> newLhsTlcs = new HashSet<OWLClassExpression>();
        for(OWLClassExpression concept : oldLhsTlcs) {
            if(concept instanceof OWLClass) {
                OWLClass cls = (OWLClass) concept;
                OWLClass newCls = CQContext.getINSTANCE().annotateCls(cls, x);
                newLhsTlcs.add(newCls);
            } else if(concept instanceof OWLObjectSomeValuesFrom) {
                OWLObjectSomeValuesFrom existRG = (OWLObjectSomeValuesFrom) concept;
                // On the left side an existential is replaced by a named class, so the set
                // returned here holds only classes.
                OWLClass newSpuriousCls = CQContext.getINSTANCE().annotateSpurious(existRG, x);
                newLhsTlcs.add(newSpuriousCls);
            } else {
                throw new CQException("[" + CQContext.class.getSimpleName() + "] Found " + concept + ", neither classs nor existential!");
            }
        }
        return newLhsTlcs;
    }

    public static Set<OWLClassExpression> rhsAnnotation(Set<OWLClassExpression> oldRhsTlcs, Variable x) throws CQException {
        Set<OWLClassExpression> newRhsTlcs = new HashSet<OWLClassExpression>();
        for(OWLClassExpression concept : oldRhsTlcs) {
            if(concept instanceof OWLClass) {
                OWLClass cls = (OWLClass) concept;
                OWLClass newCls = CQContext.getINSTANCE().annotateCls(cls, x);
                newRhsTlcs.add(newCls);
            } else if(concept instanceof OWLObjectSomeValuesFrom) {
                OWLObjectSomeValuesFrom existRG = (OWLObjectSomeValuesFrom) concept;
                OWLObjectSomeValuesFrom newExistRxG = CQContext.getINSTANCE().annotateExist(existRG, x);
                newRhsTlcs.add(newExistRxG);
            } else {
                throw new CQException("[" + CQContext.class.getSimpleName() + "] Found " + concept + ", neither classs nor existential!");
            }
        }
        return newRhsTlcs;
    }
}
