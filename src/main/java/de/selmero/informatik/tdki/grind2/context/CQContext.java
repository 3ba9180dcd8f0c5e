package de.selmero.informatik.tdki.grind2.context;

import com.google.common.collect.Lists;

import de.selmero.informatik.tdki.grind.context.OriginalOntology;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.PrefixManager;
import org.semanticweb.owlapi.util.DefaultPrefixManager;

/**
 * Encapsulates all information that has to be recorded during a computation of
 * one or several CQs. This includes
 * <ol>
 *      <li> the original (unannotated) ontology,
 *      <li> a refreshable storage of information that is accumulated during query rewriting.
 * </ol>
 *
 */
public class CQContext {

    /* CONTEXT */
    private static CQContext INSTANCE = new CQContext();
    /**
     * Constant, so isDEBUG always returns false.
     */
    private final boolean DEBUG = false;
    private boolean verbose = false;
    private int timeout;
    private boolean queryfile;

    /* ONTOLOGY */
    private boolean loaded = false; // true if ontology has been loaded
    private OWLOntology fromFileOnt;
    private OriginalOntology originalOnt;

    /* MAPS */
    private final PrefixManager pm;
    private final Map<OWLClassExpression, Variable> clsAnnotationMap;
    private final Map<OWLObjectProperty, Variable> roleAnnotationMap;
    private final Map<OWLClass, OWLObjectSomeValuesFrom> spurious2ExistMap;
    /**
     * Keys are [role, filler, variable] lists; list equality is element-wise, so an equal tuple
     * finds the same spurious class.
     */
    private final Map<List, OWLClass> rCx2SpuriousMap;
    /**
     * Annotated class to the single index of its annotating variable.
     */
    private final Map<OWLClass, Integer> annotatedClasses2VarsMap;
    private final Map<OWLClass, OWLClassExpression> annotatedClasses2ClassMap;
    private final Map<OWLObjectProperty, Integer> annotatedRoles2VarsMap;
    private final Map<OWLObjectProperty, OWLObjectProperty> annotatedRoles2RoleMap;
    /**
     * Numbers spurious classes; starts again at 0 after refresh.
     */
    private int counter = 0;

    public CQContext() {
        // Fresh class and role names built here are resolved against the default prefix "#".
        pm = new DefaultPrefixManager("#");
        clsAnnotationMap = new HashMap<>();
        roleAnnotationMap = new HashMap<>();
        spurious2ExistMap = new HashMap<>();
        rCx2SpuriousMap = new HashMap<>();
        annotatedClasses2ClassMap = new HashMap<>();
        annotatedClasses2VarsMap = new HashMap<>();
        annotatedRoles2RoleMap = new HashMap<>();
        annotatedRoles2VarsMap = new HashMap<>();
    }

    /**
     * Returns the current singleton; a reference held across refresh points to the discarded
     * context.
     */
    public static CQContext getINSTANCE() {
        return INSTANCE;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    // attention: this also destroys all ontologies that are loaded into the context!
    public static void refresh() {
        boolean verbose = getINSTANCE().isVerbose();
        INSTANCE = new CQContext();
        getINSTANCE().setVerbose(verbose);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isQueryfile() {
        return queryfile;
    }

    public void setQueryfile(boolean queryfile) {
        this.queryfile = queryfile;
    }

    public boolean isDEBUG(){
        return DEBUG;
    }

    public int getCounter() {
        // Post-increment: the first call returns 0, then 1 and so on, and every call uses up a
        // number.
        return counter++;
    }

    public PrefixManager getPm() {
        return pm;
    }

    @Deprecated // use (@link OriginalOntology) instead
    public void loadFromFile(String filename) throws OWLOntologyCreationException {
        // Get hold of an ontology manager
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

        // Load the ontology from the given file
        File file = new File(filename);
        fromFileOnt = manager.loadOntologyFromOntologyDocument(file);
        originalOnt = new OriginalOntology(fromFileOnt, manager);
        // Set only after both steps succeed; loaded is set nowhere else.
        loaded = true;
    }

    public OriginalOntology getOriginalOnt() {
        return originalOnt;
    }
    
    public Signature getOriginalSignature() throws CQException{
        // Only loadFromFile sets loaded, so an ontology that is not loaded through it makes this
        // throw.
        if (loaded == false) {
            // ONTOLOGY HAS NOT BEEN LOADED
            throw new CQException("[" + getClass().getSimpleName() + 
                    "] Tried to getOrigSignature without prior loading of ontology!");
        }
        Set<OWLClass> setOfClasses = originalOnt.getConceptNames();
        Set<OWLObjectProperty> setOfRoles = originalOnt.getRoleNames();
        return new Signature(setOfClasses, setOfRoles);
    }

    public OWLOntology getFromFileOntology() throws CQException {
        if (loaded == false) {
            // ONTOLOGY HAS NOT BEEN LOADED
            throw new CQException("[" + getClass().getSimpleName() + "] Tried to getOnt without prior loading of ontology!");
        }
        return fromFileOnt;
    }

    private void addSpurious(OWLClass spurious, OWLObjectSomeValuesFrom existRG) {
        spurious2ExistMap.put(spurious, existRG);
    }
    
    public boolean hasSpurious(OWLClass spurious){
        return spurious2ExistMap.containsKey(spurious);
    }

    public OWLObjectSomeValuesFrom getExistRCFromSpurious(OWLClass spurious) throws CQException {
        if (spurious2ExistMap.containsKey(spurious)) {
            return spurious2ExistMap.get(spurious);
        } else {
            throw new CQException("[" + getClass().getSimpleName() + "] Tried get existsRC from spurious that is not in map!");
        }
    }

    /**
     * Annotates cls with x.
     *
     * @param cls class that has to be annotated
     * @param x variable for annotation
     * @return OWLClass that is the same as cls, if annotated with x
     */
    public OWLClass annotateCls(OWLClass cls, Variable x) {
        // For class A and variable x the fresh name is "A^x", using x's string form.
        String newClsString = cls.getIRI().getFragment() + "^" + x.toString();
        OWLClass newCls = OWLManager.getOWLDataFactory().getOWLClass(newClsString, getINSTANCE().getPm());
        // Recorded in the current singleton, not necessarily in this object. A second annotation
        // of the same class replaces its variable.
        getINSTANCE().addAnnotation(cls, newCls, x);
        return newCls;
    }

    /**
     * Annotates the role of existRG with x. Does not check whether it has
     * already been annotated. Assumes that existRG contains only simple roles!
     *
     * @param existRG roles-from-class-expression that has to be annotated
     * @param x variable for annotation
     * @return OWLObjectSomeValuesFrom that is the same as existRG, if annotated
     * with x
     * @throws CQException if the role is not simple
     */
    public OWLObjectSomeValuesFrom annotateExist(OWLObjectSomeValuesFrom existRG, Variable x) throws CQException {
        // Only a named object property passes; any other property expression throws below.
        OWLObjectPropertyExpression role = existRG.getProperty();
        if (role instanceof OWLObjectProperty) {
            OWLObjectProperty simpleRole = (OWLObjectProperty) role;
            
            // The filler is kept unchanged; ∃r.G annotated with x becomes ∃r^x.G.
            OWLClassExpression g = existRG.getFiller();
            String newRoleString = simpleRole.getIRI().getFragment() + "^" + x.toString();
            OWLObjectProperty newRole = OWLManager.getOWLDataFactory().getOWLObjectProperty(newRoleString, getINSTANCE().getPm());
            // An earlier annotation of the same role is replaced without warning.
            getINSTANCE().addAnnotation(simpleRole, newRole, x);

            return OWLManager.getOWLDataFactory().getOWLObjectSomeValuesFrom(newRole, g);
        } else {
            // Role is not simple. This case should not happen.
            throw new CQException("[" + getClass().getSimpleName() + "] Found " + role + ", a non-simple role!");
        }
    }

    /**
     * Creates a spurious class for existRG and annotates it with x.
     *
     * @param existRG roles-from-class-expression of which a spurious class has
     * to be created
     * @param x variable for annotation
     * @return spurious class generated from existRG together with x
     * @throws CQException if the role is not simple
     */
    public OWLClass annotateSpurious(OWLObjectSomeValuesFrom existRG, Variable x) throws CQException {
        OWLObjectPropertyExpression role = existRG.getProperty();
        if (role instanceof OWLObjectProperty) {
            OWLObjectProperty simpleRole = (OWLObjectProperty) role;
            List rCxTuple = Lists.newArrayList(simpleRole, existRG.getFiller(), x);
            // Lookup relies on the equals and hashCode of the role, the filler and the variable.
            if (rCx2SpuriousMap.containsKey(rCxTuple)) {
                // spurious class already exists
                return rCx2SpuriousMap.get(rCxTuple);
            } else {
                // With the counter at 3 and variable x, the name is "A_exRC3^x"; the counter keeps
                // names unique within one context.
                OWLClass newSpuriousCls = OWLManager.getOWLDataFactory().
                        getOWLClass("A_exRC" + getINSTANCE().getCounter() + "^" + x.toString(), getINSTANCE().getPm());
                        
                // The whole existential is the key in the class-annotation map, and the spurious
                // class maps back to it.
                getINSTANCE().addAnnotation(existRG, newSpuriousCls, x);
                // Makes the class resolvable through hasSpurious and getExistRCFromSpurious.
                getINSTANCE().addSpurious(newSpuriousCls, existRG);
                // Cached so the same role, filler and variable reuse this class and do not consume
                // another counter value.
                rCx2SpuriousMap.put(rCxTuple, newSpuriousCls);
                
                return newSpuriousCls;
            }
        } else {
            // Role is not simple. This case should not happen.
            throw new CQException("[" + getClass().getSimpleName() + "] Found " + role + ", a non-simple role!");
        }
    }

    private void addAnnotation(OWLClassExpression cls, OWLClass newCls, Variable x) {
        clsAnnotationMap.put(cls, x);
        
        annotatedClasses2ClassMap.put(newCls, cls);
        
        // Variables must carry exactly one index; otherwise the JVM exits with status -1 after the
        // two maps above were already written.
        if(x.getIndices().size() != 1){
            System.err.println("[" + getClass().getSimpleName() + "] Tried to annotate " + cls + " with variable " + x +
                    ", which has several indices!");
            System.exit(-1);
        }
        
        // The only index, because the check above passed.
        int index = x.getIndices().iterator().next();
        annotatedClasses2VarsMap.put(newCls, index);
    }

    private void addAnnotation(OWLObjectProperty role, OWLObjectProperty newRole, Variable x) {
        roleAnnotationMap.put(role, x);
        
        annotatedRoles2RoleMap.put(newRole, role);
        
        // Same one-index rule as for classes; the process exits otherwise.
        if(x.getIndices().size() != 1){
            System.err.println("[" + getClass().getSimpleName() + "] Tried to annotate " + role + " with variable " + x +
                    ", which has several indices!");
            System.exit(-1);
        }
        
        int index = x.getIndices().iterator().next();
        annotatedRoles2VarsMap.put(newRole, index);
    }

    public boolean hasAnnotation(OWLClass cls) {
        return clsAnnotationMap.containsKey(cls);
    }

    public boolean hasAnnotation(OWLObjectProperty rExistRG) {
        return roleAnnotationMap.containsKey(rExistRG);
    }
    
    public Variable getAnnotation(OWLClass cls) throws CQException{
        if(clsAnnotationMap.containsKey(cls)){
            return clsAnnotationMap.get(cls);
        } else {
            throw new CQException("[" + getClass().getSimpleName() + "] Tried get annotation that is not in map!");
        }
    }

    public Variable getAnnotation(OWLObjectProperty rExistRG) throws CQException {
        if(roleAnnotationMap.containsKey(rExistRG)){
            return roleAnnotationMap.get(rExistRG);
        } else {
            throw new CQException("[" + getClass().getSimpleName() + "] Tried get annotation that is not in map!");
        }
    }

    /**
     * These getters return the live maps, so changes made by callers alter the context.
     */
    public Map<OWLClass, Integer> getAnnotatedClasses2VarsMap(){
        return annotatedClasses2VarsMap;
    }
    
    public Map<OWLClass, OWLClassExpression> getAnnotatedClasses2ClassMap(){
        return annotatedClasses2ClassMap;
    }
    
    public Map<OWLObjectProperty, Integer> getAnnotatedRoles2VarsMap(){
        return annotatedRoles2VarsMap;
    }

    public Map<OWLObjectProperty, OWLObjectProperty> getAnnotatedRoles2RoleMap(){
        return annotatedRoles2RoleMap;
    }

    public OWLClass getClsN() {
        // Same fixed name on every call, so all callers get an equal class.
        return OWLManager.getOWLDataFactory().getOWLClass("FreshConceptN", getINSTANCE().getPm());
    }



    /* STATIC methods */
    /**
     * Load ontology into CQContext.
     * @param filename String file name of ontology
     * @throws OWLOntologyCreationException
     */
    @Deprecated //  use (@link OriginalOntology) and store ontologies in (@link CQontext) instead
    public static void load(String filename) throws OWLOntologyCreationException {
        // The measured time includes the refresh.
        long t = System.currentTimeMillis();

        // Discards the previous ontology, annotations and counter before loading; verbose is kept.
        refresh();
        getINSTANCE().loadFromFile(filename);

        // statistics
        if (getINSTANCE().isVerbose()) {
            System.out.println("### ");
            System.out.println("### Loading of ontology " + filename);
            System.out.println("### took " + (System.currentTimeMillis() - t) + " ms.");
            System.out.println("### ");
        }
    }

}
