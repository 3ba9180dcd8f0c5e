package de.selmero.informatik.tdki.grind2.cq;

import de.selmero.informatik.tdki.grind2.context.CQContext;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

public class AvarCQ extends CQ {

	private Set<OWLAxiom> newAxioms;
	public Set<OWLAxiom> getNewAxioms() {
		return newAxioms;
	}

	public AvarCQ(Set<Variable> avars, Set<Atom> setOfAtoms) throws CQException {
		super(avars, setOfAtoms);
		if (avars.isEmpty()) {
			throw new CQException("[" + this.getClass().getSimpleName() + "] Tried to construct AvarCQ without avars!");
		}
		// Check if there are qvars
		Set<Variable> setOfAllVars = new HashSet<Variable>();
		for (Atom a : setOfAtoms) {
			setOfAllVars.addAll(a.getVars());
		}
		if (!setOfAllVars.equals(avars)) {
			System.out.println(setOfAllVars+" != "+avars);
			throw new CQException("[" + this.getClass().getSimpleName() + "] Tried to construct AvarCQ with qvars!");
		}
	}

	@Deprecated
	public Set<OWLClass> getCNsFromAvarOptimization() throws CQException {
		Map<Variable, Set<OWLClassExpression>> x2setOfClsMap = new HashMap<Variable, Set<OWLClassExpression>>();
		// Goes through the atoms and makes groups by avar. Only class atoms.
		for (Atom at : getSetOfAtoms()) {
			if (at instanceof ClassAtom) {
				ClassAtom cat = (ClassAtom) at;
				Variable x = cat.getVar();
				if (x2setOfClsMap.containsKey(x)) {
					Set<OWLClassExpression> setOfCls = x2setOfClsMap.get(x);
					setOfCls.add(cat.getCls());
					continue;
				}
				Set<OWLClassExpression> setOfCls = new HashSet<>();
				setOfCls.add(cat.getCls());
				x2setOfClsMap.put(x, setOfCls);
			}
		}
		Set<OWLClass> setOfCNsToTest = new HashSet<OWLClass>();
		newAxioms = new HashSet<>();
		// Now goes through the 'map' and looks if there is only one class in the
		// class-set at that variable
		for (Variable x : x2setOfClsMap.keySet()) {
			Set<OWLClassExpression> classesAtX = x2setOfClsMap.get(x);
			if (classesAtX.size() == 1) {
				// If there is only one class at x, we can just test this class
				OWLClass clsAtX = (OWLClass) classesAtX.iterator().next();
				setOfCNsToTest.add(clsAtX);
			} else {
				// Otherwise we need to introduce a *new* class which we then test -> if the new
				// class is subsumed, so is the conjunction.
				OWLClassExpression conceptC = OWLManager.getOWLDataFactory().getOWLObjectIntersectionOf(classesAtX);
				OWLClass clsAtX = OWLManager.getOWLDataFactory().getOWLClass(
						"A_C" + CQContext.getINSTANCE().getCounter(), CQContext.getINSTANCE().getPm());
				setOfCNsToTest.add(clsAtX);
				OWLSubClassOfAxiom newCI = OWLManager.getOWLDataFactory().getOWLSubClassOfAxiom(conceptC, clsAtX);
				newAxioms.add(newCI);
			}
		}
		return setOfCNsToTest;
	}

	public static AvarCQ getRandomAvarCQ(int numberOfVars, Signature sigma) throws CQException {
		if (sigma.getSetOfRoles().isEmpty()) {
			throw new CQException("[" + AvarCQ.class.getSimpleName()
					+ "] Tried to construct AvarCQ with empty role signature!");
		}
		if (numberOfVars == 0) {
			throw new CQException("[" + AvarCQ.class.getSimpleName() + "] Tried to construct AvarCQ with 0 variables!");
		}
		List<Variable> listOfAvars = new ArrayList<Variable>();
		for (int i = 0; i < numberOfVars; i++) {
			listOfAvars.add(new Variable());
		}
		List<OWLClass> listOfClasses = new ArrayList<OWLClass>();
		listOfClasses.addAll(sigma.getSetOfClasses());
		List<OWLObjectProperty> listOfRoles = new ArrayList<OWLObjectProperty>();
		listOfRoles.addAll(sigma.getSetOfRoles());

		int numberOfClasses = listOfClasses.size();
		int numberOfRoles = listOfRoles.size();
		// 1. Get a fitting matrix
		// For the rows: First |N_c| which are the class names. After that come |N_R| x
		// |Avar(q)| boxes for the role atoms
		int sizeOfCRArray = numberOfClasses + numberOfRoles * numberOfVars;
		boolean[][] classAndRoleArray = new boolean[sizeOfCRArray][numberOfVars];
		boolean[] varUsed = new boolean[numberOfVars];
		// Assures a occurence of each avar. False is "not used".
		assureAtLeastOneOccurrence(numberOfVars, varUsed, sizeOfCRArray, numberOfClasses, classAndRoleArray,
				numberOfRoles);
		fillMatrixRandomlyZeroToTwoCNs(sizeOfCRArray, numberOfVars, classAndRoleArray, numberOfClasses);
		// 2. Translate matrix to Atoms
		Set<Atom> setOfAtoms = new HashSet<Atom>();
		for (int line = 0; line < numberOfClasses; line++) {
			for (int varNr = 0; varNr < numberOfVars; varNr++) {
				if (classAndRoleArray[line][varNr]) {
					Atom at = new ClassAtom(listOfClasses.get(line), listOfAvars.get(varNr));
					setOfAtoms.add(at);
				}
			}
		}
		for (int line = numberOfClasses; line < sizeOfCRArray; line++) {
			for (int varNr = 0; varNr < numberOfVars; varNr++) {
				if (classAndRoleArray[line][varNr]) {
					Atom at = new RoleAtom(listOfRoles.get((line - numberOfClasses) / numberOfVars),
							listOfAvars.get(varNr), listOfAvars.get((line - numberOfClasses) % numberOfVars));
					setOfAtoms.add(at);
				}
			}
		}
		return new AvarCQ(new HashSet<Variable>(listOfAvars), setOfAtoms);
	}

	private static void assureAtLeastOneOccurrence(int numberOfVars, boolean[] varUsed, int sizeOfCRArray,
			int numberOfClasses, boolean[][] classAndRoleArray, int numberOfRoles) {
		for (int i = 0; i < numberOfVars; i++) {
			if (!varUsed[i]) {
				// false means not used yet ...
				// "whereToUse" in [numberOfClasses,sizeOfCRArray)
				Random rand = new Random();
				int whereToUse = rand.nextInt(sizeOfCRArray - numberOfClasses) + numberOfClasses;
				// Access the matrix and store it.
				classAndRoleArray[whereToUse][i] = true;
				varUsed[(whereToUse - numberOfClasses) % numberOfVars] = true;
			}
		}
	}

	private static void fillMatrixRandomly(int sizeOfCRArray, int numberOfVars, boolean[][] classAndRoleArray,
			double prob) {
		// Fills the array with random true or false (using prob)
		for (int line = 0; line < sizeOfCRArray; line++) {
			for (int varNr = 0; varNr < numberOfVars; varNr++) {
				if (Math.random() < prob)
					classAndRoleArray[line][varNr] = true;
			}
		}
	}

	private static void fillMatrixRandomlyZeroToTwoCNs(int sizeOfCRArray, int numberOfVars,
			boolean[][] classAndRoleArray, int numberOfClasses) {
		Random rand = new Random();
		for (int varNr = 0; varNr < numberOfVars; varNr++) {
			// Maximum is 2, drawn once per variable; none without class names
			final int numberOfCNs = numberOfClasses == 0 ? 0 : rand.nextInt(3);
			for (int numberOfCNsHere = 0; numberOfCNsHere < numberOfCNs; numberOfCNsHere++) {
				// We now decide, that this avar will have this class
				classAndRoleArray[rand.nextInt(numberOfClasses)][varNr] = true;
			}
		}
	}

	private static void printMatrix(int sizeOfCRArray, int numberOfVars, boolean[][] classAndRoleArray) {
		for (int line = 0; line < sizeOfCRArray; line++) {
			for (int varNr = 0; varNr < numberOfVars; varNr++) {
				if (classAndRoleArray[line][varNr])
					System.out.print("1");
				else
					System.out.print("0");
			}
			System.out.println();
		}
	}
}
