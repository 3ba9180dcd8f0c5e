package de.selmero.informatik.tdki.grind.context;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import de.selmero.informatik.tdki.grind.utilities.ELUtils;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;

/**
 * Precomputed TBox reasoning for EL with role inclusions: the role hierarchy, the subsumers of
 * every subconcept (a worklist completion over the subconcepts of the TBox), and for each concept
 * the GCIs whose right-hand side removes it in rule 2 of the Gamma saturation.
 */
public class Reasoning {

	private final Context context;

	private final Map<OWLObjectPropertyExpression, Set<OWLObjectPropertyExpression>> entailedRoles = new HashMap<>();
	private final Map<OWLObjectPropertyExpression, Set<OWLObjectPropertyExpression>> entailingRoles = new HashMap<>();

	/** GCI right-hand sides by left-hand side, conjunctions by their conjuncts, existentials by filler. */
	private final Multimap<OWLClassExpression, OWLClassExpression> toldSubsumers = HashMultimap.create();
	private final Multimap<OWLClassExpression, OWLObjectIntersectionOf> conjunctionsByConjunct = HashMultimap.create();
	private final Multimap<OWLClassExpression, OWLObjectSomeValuesFrom> existentialsByFiller = HashMultimap.create();

	/** Subsumers found so far, per context concept. */
	private final Map<OWLClassExpression, Set<OWLClassExpression>> subsumers = new HashMap<>();
	/** For a filler F, the pairs (X, r) with ∃r.F a subsumer of X. */
	private final Multimap<OWLClassExpression, Map.Entry<OWLClassExpression, OWLObjectPropertyExpression>> predecessors = HashMultimap.create();
	private final Deque<Map.Entry<OWLClassExpression, OWLClassExpression>> todo = new ArrayDeque<>();

	private final SetMultimap<OWLClassExpression, OWLSubClassOfAxiom> relevantAxioms = HashMultimap.create();

	public Reasoning(Context context, Set<OWLSubClassOfAxiom> gcis, Set<OWLSubObjectPropertyOfAxiom> roleInclusions) {
		this.context = context;
		closeRoleHierarchy(roleInclusions);

		for (OWLSubClassOfAxiom gci : gcis) {
			toldSubsumers.put(gci.getSubClass(), gci.getSuperClass());
		}
		Set<OWLClassExpression> subconcepts = context.getOriginalOnt().getSubconcepts();
		for (OWLClassExpression c : subconcepts) {
			if (c instanceof OWLObjectIntersectionOf) {
				for (OWLClassExpression conjunct : ((OWLObjectIntersectionOf) c).getOperands()) {
					conjunctionsByConjunct.put(conjunct, (OWLObjectIntersectionOf) c);
				}
			} else if (c instanceof OWLObjectSomeValuesFrom) {
				existentialsByFiller.put(((OWLObjectSomeValuesFrom) c).getFiller(), (OWLObjectSomeValuesFrom) c);
			}
		}
		for (OWLClassExpression c : subconcepts) {
			initContext(c);
		}
		saturate();

		for (OWLSubClassOfAxiom gci : gcis) {
			for (OWLClassExpression tlc : ELUtils.getTlcs(gci.getSuperClass())) {
				if (!(tlc instanceof OWLObjectSomeValuesFrom)) {
					relevantAxioms.put(tlc, gci);
					continue;
				}
				OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) tlc;
				for (OWLObjectPropertyExpression s : getEntailedRoles(ex.getProperty())) {
					for (OWLClassExpression g : getEntailedConcepts(ex.getFiller())) {
						OWLObjectSomeValuesFrom existsSG = context.getFactory().getOWLObjectSomeValuesFrom(s, g);
						if (subconcepts.contains(existsSG)) {
							relevantAxioms.put(existsSG, gci);
						}
					}
				}
			}
		}
	}

	/**
	 * Reflexive-transitive closure of the role inclusions in both directions; cycles are allowed.
	 */
	private void closeRoleHierarchy(Set<OWLSubObjectPropertyOfAxiom> roleInclusions) {
		Multimap<OWLObjectPropertyExpression, OWLObjectPropertyExpression> up = HashMultimap.create();
		Multimap<OWLObjectPropertyExpression, OWLObjectPropertyExpression> down = HashMultimap.create();
		for (OWLSubObjectPropertyOfAxiom ri : roleInclusions) {
			up.put(ri.getSubProperty(), ri.getSuperProperty());
			down.put(ri.getSuperProperty(), ri.getSubProperty());
		}
		Set<OWLObjectPropertyExpression> roles = new HashSet<>(up.keySet());
		roles.addAll(down.keySet());
		for (OWLObjectPropertyExpression r : roles) {
			entailedRoles.put(r, reachable(r, up));
			entailingRoles.put(r, reachable(r, down));
		}
	}

	private static Set<OWLObjectPropertyExpression> reachable(OWLObjectPropertyExpression r,
			Multimap<OWLObjectPropertyExpression, OWLObjectPropertyExpression> edges) {
		Set<OWLObjectPropertyExpression> result = new HashSet<>();
		Deque<OWLObjectPropertyExpression> stack = new ArrayDeque<>();
		stack.push(r);
		while (!stack.isEmpty()) {
			OWLObjectPropertyExpression s = stack.pop();
			if (result.add(s)) {
				stack.addAll(edges.get(s));
			}
		}
		return result;
	}

	private void initContext(OWLClassExpression x) {
		if (subsumers.containsKey(x)) {
			return;
		}
		subsumers.put(x, new HashSet<OWLClassExpression>());
		derive(x, x);
		if (context.getOriginalOnt().getSubconcepts().contains(context.topConcept())) {
			derive(x, context.topConcept());
		}
	}

	private void derive(OWLClassExpression x, OWLClassExpression d) {
		if (subsumers.get(x).add(d)) {
			todo.add(new SimpleImmutableEntry<>(x, d));
		}
	}

	/**
	 * Applies the completion rules until nothing new is derived: conjunctions are split and built,
	 * told subsumers are added, and ∃r.F links x to the context F, from which every subsumer E of F
	 * yields ∃s.E for x when r ⊑* s and ∃s.E is a subconcept.
	 */
	private void saturate() {
		while (!todo.isEmpty()) {
			Map.Entry<OWLClassExpression, OWLClassExpression> next = todo.poll();
			OWLClassExpression x = next.getKey();
			OWLClassExpression d = next.getValue();
			Set<OWLClassExpression> sx = subsumers.get(x);

			if (d instanceof OWLObjectIntersectionOf) {
				for (OWLClassExpression conjunct : ((OWLObjectIntersectionOf) d).getOperands()) {
					derive(x, conjunct);
				}
			}
			for (OWLObjectIntersectionOf conjunction : conjunctionsByConjunct.get(d)) {
				if (sx.containsAll(conjunction.getOperands())) {
					derive(x, conjunction);
				}
			}
			for (OWLClassExpression rhs : toldSubsumers.get(d)) {
				derive(x, rhs);
			}
			if (d instanceof OWLObjectSomeValuesFrom) {
				OWLObjectSomeValuesFrom ex = (OWLObjectSomeValuesFrom) d;
				OWLClassExpression filler = ex.getFiller();
				initContext(filler);
				if (predecessors.put(filler, new SimpleImmutableEntry<>(x, ex.getProperty()))) {
					for (OWLClassExpression e : new ArrayList<>(subsumers.get(filler))) {
						deriveExistentials(x, ex.getProperty(), e);
					}
				}
			}
			for (Map.Entry<OWLClassExpression, OWLObjectPropertyExpression> pred : new ArrayList<>(predecessors.get(x))) {
				deriveExistentials(pred.getKey(), pred.getValue(), d);
			}
		}
	}

	private void deriveExistentials(OWLClassExpression x, OWLObjectPropertyExpression r, OWLClassExpression e) {
		Set<OWLObjectPropertyExpression> superroles = getEntailedRoles(r);
		for (OWLObjectSomeValuesFrom ex : existentialsByFiller.get(e)) {
			if (superroles.contains(ex.getProperty())) {
				derive(x, ex);
			}
		}
	}

	/**
	 * @return { s | r ⊑* s }, always containing r.
	 */
	public Set<OWLObjectPropertyExpression> getEntailedRoles(OWLObjectPropertyExpression r) {
		Set<OWLObjectPropertyExpression> result = entailedRoles.get(r);
		return result != null ? result : Collections.singleton(r);
	}

	/**
	 * @return { s | s ⊑* r }, always containing r.
	 */
	public Set<OWLObjectPropertyExpression> getEntailingRoles(OWLObjectPropertyExpression r) {
		Set<OWLObjectPropertyExpression> result = entailingRoles.get(r);
		return result != null ? result : Collections.singleton(r);
	}

	/**
	 * @return the subconcepts D of the TBox with T ⊨ f ⊑ D, plus f itself (and ⊤ when ⊤ is a
	 *         subconcept).
	 */
	public Set<OWLClassExpression> getEntailedConcepts(OWLClassExpression f) {
		if (!subsumers.containsKey(f)) {
			initContext(f);
			saturate();
		}
		return subsumers.get(f);
	}

	public boolean hasRelevantAxiom(OWLClassExpression c) {
		return relevantAxioms.containsKey(c);
	}

	/**
	 * @return the GCIs L ⊑ R whose right side removes c in rule 2: c is a named top-level conjunct
	 *         of R, or c = ∃s.g for a conjunct ∃r.f of R with r ⊑* s and T ⊨ f ⊑ g.
	 */
	public Set<OWLSubClassOfAxiom> getRelevantAxioms(OWLClassExpression c) {
		return relevantAxioms.get(c);
	}

}
