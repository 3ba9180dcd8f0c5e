/*
 * Pairs a partition with a variable map nu and tests whether nu carries the class and role atoms
 * of the partition's r-part onto atoms of a given rooted query. Equality and hashing both use the
 * partition and nu, so two splittings match exactly when both fields are equal.
 */
package de.selmero.informatik.tdki.grind2.cq;

import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Splitting {
	
	Partition partition;
	Map<Variable,Variable> nu;

	public Splitting(Partition partition, Map<Variable,Variable> nu) {
		this.partition = partition;
		this.nu = nu;
	}
	
	/**
	 * Each variable in a class or role atom of the r-part is replaced by its nu image, and the
	 * result is true only if p holds every image. For example, r-part {R(x,y)} with nu {x→a, y→b}
	 * requires R(a,b) in p. An empty r-part gives true, and atoms of any other kind are ignored.
	 */
	public boolean atomsExistingIn(RootedCQ p){
		Set<Atom> rAtomSet = partition.getrPart().getSetOfAtoms();
		Set<Atom> imageOfRUnderNu = new HashSet<>();
		for(Atom at: rAtomSet){
			if(at instanceof ClassAtom){
				ClassAtom cat = (ClassAtom)at;
				Variable x = cat.getVar();
				Atom imageOfCat = new ClassAtom(cat.getCls(), nu.get(x));
				imageOfRUnderNu.add(imageOfCat);
			}
			if(at instanceof RoleAtom){
				RoleAtom rat = (RoleAtom)at;
				Variable x = rat.getXVar();
				Variable y = rat.getYVar();
				Atom imageOfRat = new RoleAtom(rat.getRole(), nu.get(x), nu.get(y));
				imageOfRUnderNu.add(imageOfRat);
			}				
		}
		return p.getSetOfAtoms().containsAll(imageOfRUnderNu);
	}

	public Partition getPartition() {
		return partition;
	}

	public Map<Variable, Variable> getNu() {
		return nu;
	}

	@Override
	public int hashCode() {
		// The hash combines the same two fields that equals compares, which keeps it consistent
		// with equals.
		int hash = 7;
		hash = 11 * hash + Objects.hashCode(this.partition);
		hash = 11 * hash + Objects.hashCode(this.nu);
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Splitting other = (Splitting) obj;
		if (!Objects.equals(this.partition, other.partition)) {
			return false;
		}
		if (!Objects.equals(this.nu, other.nu)) {
			return false;
		}
		return true;
	}

	
	
	@Override
	public String toString(){
		return "Splitting{"+partition+", nu=" + (nu)+'}';
	}
}
