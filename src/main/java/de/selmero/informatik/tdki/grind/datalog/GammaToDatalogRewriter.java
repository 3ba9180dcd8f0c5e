package de.selmero.informatik.tdki.grind.datalog;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind.context.Context;
import de.selmero.informatik.tdki.grind.gammaconstruction.Gamma;
import de.selmero.informatik.tdki.grind.gammaconstruction.GammaTuple;
import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogClassAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

/**
 * A class that takes a GONT and processes it into a GDL program.
 */
public class GammaToDatalogRewriter {

    Gamma gamma;
    OWLClass startConcept;
    Context context;

    // idbcounter for unique names; static, so the programs of several runs that are merged into
    // one never share an IDB name
    private static int idbCounter= 1;

    public GammaToDatalogRewriter(Gamma gamma, OWLClass startConcept, Context context) {
        this.gamma = gamma;
        this.startConcept = startConcept;
        this.context = context;
    }

    /**
     * Takes a gamma and turns it into a GDL program.
     * */
    public DatalogProgram gammaToDatalogProgram() {

        // first we need vars
        DatalogVariable x0= new DatalogVariable(0);
        DatalogVariable x1= new DatalogVariable(1);

        Set<DatalogRule> setOfRules =  new HashSet<DatalogRule>();


        // map-map to complete
        Map<OWLClassExpression,OWLClass> idbMap= new HashMap<>();

        // begin of gammaGdlRewriting ///////////////////////////////////////////////////

        for (GammaTuple g : gamma.getGammaTuples()){
            OWLClassExpression con=g.getConcept();

            // The first pass names every tuple concept before any rule is built, so heads and
            // fillers that are tuple concepts resolve in the second pass whatever the tuple order.
            if (!idbMap.containsKey(con)){

                // set concept of querystring as startCls
                if (con.equals(startConcept)){
                    // The query's concept keeps its own name as head; any other concept gets a
                    // fresh GammaFi name.
                    idbMap.put(con,startConcept);
                    continue;
                }

                // concept is a nontrivial expression
                else{
                // else gammaFi is idb
                String gammaFiString="GammaFi$"+idbCounter+++"";
                // idbCounter is shared with the GammaEx names and with all earlier runs, so no
                // number appears twice, under either prefix.
                OWLClass gammaFiCls= OWLManager.createOWLOntologyManager().getOWLDataFactory().getOWLClass(gammaFiString, CQContext.getINSTANCE().getPm());
                idbMap.put(con,gammaFiCls);
                }
            }
        }


        // refutation section
        for (GammaTuple g : gamma.getGammaTuples()){
            // the current heads class
            DatalogAtom headAtom= new DatalogClassAtom(idbMap.get(g.getConcept()), x0);

            // the body atoms of this rule
            Set<DatalogAtom> bodyAtoms= new HashSet<>();

            // Only concept names and existentials add body atoms; any other kind of expression in
            // the set is left out of the rule.
            for (OWLClassExpression con : g.getSetOfConcepts()) {
                // if con is an atomic concept, it is used directly
                if (con instanceof OWLClass) {
                    OWLClass conCls =((OWLClass) con);
                    DatalogClassAtom newClsAtom= new DatalogClassAtom(conCls,x0);
                    bodyAtoms.add(newClsAtom);
                }
               else if (con instanceof OWLObjectSomeValuesFrom) {
                    // if we already have this exist expression, it has a name and other rules and it is an IDB literal
                    if (idbMap.containsKey(con)) {
                        // Either a tuple concept or an existential named earlier, whose rules
                        // already exist, so only the atom is added.
                        DatalogClassAtom newClsAtom= new DatalogClassAtom(idbMap.get(con), x0);
                        bodyAtoms.add(newClsAtom);
                    }

                    // first occurrence
                    // we build a new IDB P for this exist expression
                    else {
                        // First occurrence only: the defining rules of this existential are
                        // generated once. Later occurrences take the branch above.
                        String sExIdbString = "GammaEx$" + idbCounter++ + "";

                        OWLClass sExIdbCls = OWLManager.createOWLOntologyManager().getOWLDataFactory().getOWLClass(sExIdbString, CQContext.getINSTANCE().getPm());

                        idbMap.put(con, sExIdbCls);

                        DatalogClassAtom newClsAtom = new DatalogClassAtom(sExIdbCls, x0);
                        bodyAtoms.add(newClsAtom);


                        // prepare for rewriting all exists R.A rules
                        OWLObjectSomeValuesFrom ex= (OWLObjectSomeValuesFrom) con;

                        // create one datalog rule for every subrole of the role in ex
                        for (OWLObjectPropertyExpression subrole : context.getReasoning().getEntailingRoles(ex.getProperty())){
                            // we make: (P x) <- r(x,y), A(y)

                            // HEAD instead: P(x0);
                            DatalogAtom addHeadAtom= new DatalogClassAtom(sExIdbCls,x0);

                            // body [subrole(x0,x1), A(x1)]
                            DatalogAtom addBodyAtom1= new DatalogRoleAtom(subrole.asOWLObjectProperty(),x0,x1);
                            // The filler must already be a key of idbMap, as a tuple concept or an
                            // existential named earlier; this lookup gives it no name. With the
                            // role atom above this yields P(x0) :- s(x0,x1), A(x1) for each role s
                            // entailing the expression's role. s must be a named property, since
                            // asOWLObjectProperty rejects an inverse.
                            DatalogAtom addBodyAtom2= new DatalogClassAtom(idbMap.get(((OWLObjectSomeValuesFrom) con).getFiller()),x1);

                            Set<DatalogAtom> addBodyAtoms= Sets.newHashSet(addBodyAtom1,addBodyAtom2);
                            // ⊤ holds everywhere and Gamma keeps no tuple (so no name) for it:
                            // ∃s.⊤, e.g. from a domain axiom, needs only the role atom.
                            if (ex.getFiller().isOWLThing()) addBodyAtoms.remove(addBodyAtom2);

                            // construct the rule
                            DatalogRule additionalRule= new DatalogRule(addHeadAtom, addBodyAtoms);

                            // add this to entire rewriting
                            setOfRules.add(additionalRule);
                        }
                    }
                }
            }

            // build new rule and add to set
            // Avoid trivial rules like A(x0) :- A (x0 )

            if (bodyAtoms.size()==1) {
                // The body is a set, so A(x0) :- A(x0) shows up as one class atom equal to the
                // head, and that rule is skipped. An empty body still yields a rule.
                DatalogAtom singleBodyAtom = bodyAtoms.iterator().next();
                if (singleBodyAtom instanceof DatalogClassAtom) {
                    DatalogClassAtom singleClassAtom = (DatalogClassAtom) singleBodyAtom;
                    if (singleClassAtom.equals(headAtom)) {
                        continue;
                    }
                }
            }

            // else
            DatalogRule newRule= new DatalogRule(headAtom, bodyAtoms);
            setOfRules.add(newRule);

        }
        return new DatalogProgram(setOfRules);
    }
}
