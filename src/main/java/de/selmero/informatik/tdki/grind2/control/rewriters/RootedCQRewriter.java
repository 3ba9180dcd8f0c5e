/*
 * Rewrites a rooted CQ in two phases. First, each fork rewriting is rewritten as a TqCQ over its
 * core. A Gamma or Omega timeout returns at once. If every fork rewriting returns 0, the programs
 * are combined and rooted at q(avars). If any returns 1, the full reduction runs: for each fork
 * rewriting p, a Tp ontology and all splittings of partitions of every fork rewriting into p are
 * passed to TpGammaTpminOmegaCaller. Its program gets p's core and a P predicate. Both phases join
 * the per-p programs through addProgramForP and replaceQbyPcounter, which rename query heads to P
 * predicates and add a q(avars) :- P rule for each.
 */
package de.selmero.informatik.tdki.grind2.control.rewriters;

import com.google.common.collect.Sets;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.context.RootedReasoner;
import de.selmero.informatik.tdki.grind2.control.TpGammaTpminOmegaCaller;
import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.Partition;
import de.selmero.informatik.tdki.grind2.cq.RootedCQ;
import de.selmero.informatik.tdki.grind2.cq.Splitting;
import de.selmero.informatik.tdki.grind2.cq.TqCQ;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.datalog.DatalogProgram;
import de.selmero.informatik.tdki.grind2.datalog.DatalogRule;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogQueryAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogRoleAtom;
import de.selmero.informatik.tdki.grind2.datalog.components.DatalogVariable;
import de.selmero.informatik.tdki.grind2.utilities.OntologyUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * Rewrites a rooted CQ: first tries to rewrite each fork rewriting as a TqCQ,
 * otherwise falls back to the full reduction over Tp and the splittings.
 */
public class RootedCQRewriter extends QueryRewriter {
    /**
     * This is set on every rewrite, before any outcome is known.
     */
    private int numberOfFRs;
    /**
     * This is set only when the full reduction finishes every fork rewriting. After a phase-one
     * success or an early return, it keeps its earlier value, which is 0 on a new instance.
     */
    private int numberOfSplittings;

    public RootedCQRewriter(Set<OWLAxiom> axioms) {
        super(axioms);
    }

    public int getNumberOfFRs() {
        return numberOfFRs;
    }

    public int getNumberOfSplittings() {
        return numberOfSplittings;
    }

    @Override
    public int rewrite(CQ qOrig)
            throws CQException, OWLOntologyCreationException, Exception {
        RootedCQ q0 = qOrig.asRootedCQ();
        // The answer variables become the head variables of every q(avars) :- P rule added by
        // addProgramForP.
        Set<DatalogVariable> avarsAsDatalogVariables = new HashSet<>();
        for (Variable x : q0.getAvars()) {
            avarsAsDatalogVariables.add(new DatalogVariable(x.getSingleIndex()));
        }

        Set<RootedCQ> allForkrewrOfQ0 = q0.getForkRewritings();
        numberOfFRs = allForkrewrOfQ0.size();
        // The program map is filled only for fork rewritings whose TqCQ rewrite returned 0. The
        // role-atom and variable maps are filled for every fork rewriting, because the full
        // reduction reads them for each p.
        Map<RootedCQ, DatalogProgram> forkrewr2DlogMap = new HashMap<>();
        Map<RootedCQ, Set<DatalogRoleAtom>> forkrewr2dlogRoleAtoms = new HashMap<>();
        Map<RootedCQ, Set<DatalogVariable>> forkrewr2dlogVariables = new HashMap<>();

        // After the first fork rewriting whose TqCQ rewrite returns 1, the remaining ones are not
        // rewritten, only their core atoms and variables are kept, and the full reduction then runs
        // over all fork rewritings.
        boolean foundOneBadForkrewriting = false;
        for (RootedCQ p : allForkrewrOfQ0) {
            if (CQContext.getINSTANCE().isVerbose()) {
                System.out.println("fork rewriting p: " + p);
            }
            // The role atoms of p's core are collected here.
            CQ coreOfP = p.getCore();
            Set<Atom> coreAtoms = coreOfP.getSetOfAtoms();
            Set<Atom> coreRoleAtoms = new HashSet<>();
            for (Atom at : coreAtoms) {
                if (at instanceof RoleAtom) {
                    RoleAtom rat = (RoleAtom) at;
                    coreRoleAtoms.add(rat);
                }
            }
            Set<Atom> setOfPAtoms = p.getSetOfAtoms();
            Sets.difference(setOfPAtoms, coreRoleAtoms);

            // When the core has no variables, the variables of p that contain some answer variable
            // are used as the TqCQ's core variables instead.
            Set<Variable> coreVars = coreOfP.getVars();
            if (coreVars.isEmpty()) {
                for (Variable x : p.getVars()) {
                    if (x.containsSomeAvarOf(p.getAvars())) {
                        coreVars.add(x);
                    }
                }
            }
            // The TqCQ takes the core variables and all atoms of p. Its core datalog role atoms
            // and variables are recorded before the skip check below.
            TqCQ pAsTqCQ = new TqCQ(coreVars, setOfPAtoms);
            forkrewr2dlogRoleAtoms.put(p, pAsTqCQ.getCoreDatalogRoleAtoms());
            forkrewr2dlogVariables.put(p, pAsTqCQ.getCoreDatalogVariables());
            // Once a bad fork rewriting is found, later ones are not rewritten, but their core
            // atoms and variables are still recorded above.
            if (foundOneBadForkrewriting) {
                continue;
            }
            final TqCQRewriter tqCQrewr = new TqCQRewriter(getAxioms());
            // The return codes are: -1 and -2 for Gamma and Omega timeouts, which end the whole
            // rewrite; 0 for success; 1 when the result is not FO-rewritable, which switches to
            // the full reduction.
            int optiRetval = tqCQrewr.rewrite(pAsTqCQ);
            switch (optiRetval) {
                case -2:
                    System.out.println("TIMEOUT Omega in optimization. Avoiding full reduction.");
                    return optiRetval;
                case -1:
                    System.out.println("TIMEOUT Gamma in optimization. Avoiding full reduction.");
                    return optiRetval;
                case 0:
                    DatalogProgram progForP = tqCQrewr.getResultingProgram();
                    // Query heads are renamed before the program is stored, so each fork
                    // rewriting's program has its own head predicate.
                    progForP = replaceQbyPcounter(progForP);
                    if (CQContext.getINSTANCE().isVerbose()) {
                        System.out.println("Rewriting for p:\n" + progForP);
                    }
                    forkrewr2DlogMap.put(p, progForP);
                    break;
                case 1:
                    if (CQContext.getINSTANCE().isVerbose()) {
                        System.out.println("rCQ Optimization found nonFOrewr concept, going into full reduction.");
                    }
                    foundOneBadForkrewriting = true;
                    break;
                default:
                    throw new CQException("[" + this.getClass().getSimpleName() + "] Unexpected return value: " + optiRetval);
            }
        }

        // optimization succesful
        if (!foundOneBadForkrewriting) {
            if (CQContext.getINSTANCE().isVerbose()) {
                System.out.println("rCQ Optimization successful. Producing rewriting.");
            }
            DatalogProgram optiProgram = new DatalogProgram();
            // Every p has a program in the map here, because all TqCQ rewrites returned 0.
            for (RootedCQ p : allForkrewrOfQ0) {
                addProgramForP(optiProgram, forkrewr2DlogMap.get(p), avarsAsDatalogVariables);
            }
            this.resultingProgram = optiProgram;
            return 0;
        }

        if (CQContext.getINSTANCE().isVerbose()) {
            System.out.println("### rCQ, number of fork rewritings: " + getNumberOfFRs() + " = calls to bc+AQ");
            System.out.println("###      number of splittings:      " + getNumberOfSplittings() + " (only needed in case we do Omega!)");
        }

        if (CQContext.getINSTANCE().isVerbose()) {
            System.out.println("q0:  " + q0);
            System.out.println("Constructing Tp [and potentially Tpmin] for each fork rewriting p of q0...");
        }
        Set<Splitting> setOfAllSplittings = new HashSet<>();
        DatalogProgram fullProgram = new DatalogProgram();
        for (RootedCQ p : allForkrewrOfQ0) {
            System.currentTimeMillis();
            if (CQContext.getINSTANCE().isVerbose()) {
                System.out.println("--- Fork rewriting p: " + p);
            }
            Set<OWLAxiom> ontTpAxioms = RootedReasoner.getOntologyTpForP(getAxioms(), p);
            OWLOntology ontTp = OWLManager.createOWLOntologyManager().createOntology(ontTpAxioms);

            if (CQContext.getINSTANCE().isDEBUG()) {
                System.out.println("Have to check matches of all f.r. q into p.");
            }
            // These splittings are collected for the current p only. Each fork rewriting q,
            // including p itself, contributes the splittings of all its partitions into p, unless
            // q merges answer variables that p keeps separate.
            Set<Splitting> allSplittingsForAllFRs = new HashSet<>();
            for (RootedCQ q : allForkrewrOfQ0) {
                if (q.identifiesAvarsWhichAreSeparateIn(p)) continue;
                Set<Partition> allPartitionsOfQ = q.getAllPartitions();
                for (Partition partitionOfQ : allPartitionsOfQ) {
                    if (CQContext.getINSTANCE().isDEBUG()) {
                        System.out.println("Current Partition: " + partitionOfQ);
                    }
                    Set<Splitting> splittingsOfQPartitionToP = partitionOfQ.generateSplittings(p);
                    if (CQContext.getINSTANCE().isDEBUG()) {
                        System.out.println("Splittings of Partition to p: " + splittingsOfQPartitionToP);
                    }
                    allSplittingsForAllFRs.addAll((splittingsOfQPartitionToP));
                }
            }

            // The union over all p is used only to count distinct splittings.
            setOfAllSplittings.addAll(allSplittingsForAllFRs);
            TpGammaTpminOmegaCaller caller = new TpGammaTpminOmegaCaller(ontTp, allSplittingsForAllFRs);
            if (CQContext.getINSTANCE().isVerbose()) {
                System.out.println("Start Gamma with ontology of size: " + ontTp.getAxioms().size());
            }
            // The caller is run for the concept name held by the context, over p's Tp ontology and
            // the splittings for p.
            int retval = caller.runSingleConceptname(CQContext.getINSTANCE().getClsN());
            // The codes -1 and -2 are timeouts, and 1 means Omega found a cycle, so the query is
            // not FO-rewritable. Each of these ends the rewrite with that code. Any other value,
            // including 0, goes on.
            switch (retval) {
                case -1:
                    if (CQContext.getINSTANCE().isVerbose()) {
                        System.out.println("(rCQ full red) Gamma TIMEOUT with p: " + p);
                    }
                    return retval;
                case -2:
                    if (CQContext.getINSTANCE().isVerbose()) {
                        System.out.println("(rCQ full red) Omega TIMEOUT with p: " + p);
                    }
                    return retval;
                case 1:
                    if (CQContext.getINSTANCE().isVerbose()) {
                        System.out.println("(rCQ full red) Omega CYCLIC (FOno) with p: " + p);
                    }
                    return retval;
                default:
                    break;
            }
            // As in TqCQRewriter's full reduction: N becomes the query over p's core, then the
            // query heads get p's own P predicate.
            DatalogProgram progForP = OntologyUtils.replaceNbyQReplaceAnnotationsAndAddCore(
                    caller.getResultingProgram(), forkrewr2dlogRoleAtoms.get(p), forkrewr2dlogVariables.get(p));
            // p's program is renamed and added under q(avars) in the same way as in the
            // optimization phase.
            addProgramForP(fullProgram, replaceQbyPcounter(progForP), avarsAsDatalogVariables);
        }
        numberOfSplittings = setOfAllSplittings.size();
        if (CQContext.getINSTANCE().isVerbose()) {
            System.out.println("All N: FOyes! Query is FO-rewritable!");
        }
        // The program is stored only when every fork rewriting has passed Gamma and Omega.
        this.resultingProgram = fullProgram;
        return 0;
    }

    /**
     * Adds p's rules and q(avars) :- P_i to the program.
     */
    private static void addProgramForP(DatalogProgram program, DatalogProgram progForP,
            Set<DatalogVariable> avarsAsDatalogVariables) {
        // All rules of p's program are copied into the combined program.
        program.getSetOfRules().addAll(progForP.getSetOfRules());
        DatalogQueryAtom newQueryHead = new DatalogQueryAtom(avarsAsDatalogVariables);
        Set<DatalogAtom> newBodyAtoms = new HashSet<>();
        // Only the head of the first query-headed rule found is used as the body, because of the
        // break. If there is no such rule, the added q(avars) rule has an empty body.
        for (DatalogRule rule : progForP.getSetOfRules()) {
            if (rule.getHeadAtom() instanceof DatalogQueryAtom) {
                newBodyAtoms.add(rule.getHeadAtom());
                break;
            }
        }
        DatalogRule qFromP = new DatalogRule(newQueryHead, newBodyAtoms);
        program.getSetOfRules().add(qFromP);
    }

    /**
     * Renames the query heads of the program to a fresh "P" predicate numbered by the context counter.
     */
    private DatalogProgram replaceQbyPcounter(DatalogProgram progForP) {
        // The result is a new program. Non-query rules are carried over as the same objects.
        DatalogProgram prog = new DatalogProgram();
        // The counter is read once per call, so every query head in this program gets the same
        // predicate. For example, a counter value of 3 gives P3.
        String pPredicate = "P" + CQContext.getINSTANCE().getCounter();
        for (DatalogRule rule : progForP.getSetOfRules()) {
            DatalogAtom head = rule.getHeadAtom();
            if (head instanceof DatalogQueryAtom) {
                DatalogQueryAtom queryHead = (DatalogQueryAtom) head;
                Set<DatalogVariable> setOfVars = queryHead.getSetOfVars();
                // Only the predicate changes. The head keeps its variable set and the rule keeps
                // its body.
                DatalogQueryAtom newHead = new DatalogQueryAtom(setOfVars, pPredicate);
                Set<DatalogAtom> bodyAtoms = rule.getBody();
                DatalogRule newRule = new DatalogRule(newHead, bodyAtoms);
                prog.getSetOfRules().add(newRule);
            } else {
                prog.getSetOfRules().add(rule);
            }
        }
        return prog;
    }

}
