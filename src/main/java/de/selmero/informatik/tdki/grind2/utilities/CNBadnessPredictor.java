package de.selmero.informatik.tdki.grind2.utilities;

import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLClass;

public class CNBadnessPredictor {
	
	 final static private  Map<OWLClass, Integer> CLS2GAMMANUMBER_MAP = new HashMap<OWLClass, Integer>();
	 /**
	  * Once set, later calls ignore their sigma.
	  */
	 static private boolean read = false;

	/**
	 * Product of the gamma numbers of all class atoms, plus one; numbers 3 and 4 give 13, no class
	 * atoms give 2. A class missing from the statistics file counts as 1.
	 */
	public static int predictNoGammatuples(CQ q, Signature sigma) throws IOException, FileNotFoundException, CQException{
		int predictedNoGammatuples = 1;
		final Map<OWLClass, Integer> cls2GammanumberMap = getCLS2GAMMANUMBER_MAP(sigma);
		
		for (Variable x : q.getVars()){
			for (Atom at : q.getSetOfAtoms())
				if (at instanceof ClassAtom){
					final ClassAtom cat = (ClassAtom)at;
					
					// cat contains x?
					if (cat.getVar().equals(x)){
						predictedNoGammatuples *= cls2GammanumberMap.getOrDefault(cat.getCls(), 1);
					}
						
				}
		}
		
		return predictedNoGammatuples+1;
		
	}

	/**
	 * Reads the class statistics file once and caches its contents.
	 *
	 * @param sigma signature (terminology); necessary since arg. of type OWLClass is needed
	 * @return map from OWLClass to its gamma number
	 * @throws CQException 
	 */
	public static Map<OWLClass, Integer> getCLS2GAMMANUMBER_MAP(Signature sigma) throws FileNotFoundException, IOException, CQException {

		if (!read) {
			final String csvFile = "./onto-statistics/NBO-grind1.csv";

			String line = "";
			final String csvSplitBy = ",";

			try (final BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
				while ((line = br.readLine()) != null) {
					final String[] pieces = line.split(csvSplitBy);
					final OWLClass cls = sigma.getCls(pieces[0]);
					CLS2GAMMANUMBER_MAP.put(cls, Integer.parseInt(pieces[1]));

				}
			}
			// Set only after a full read, so a failure makes the next call reread the file.
			read=true;
		}
		return CLS2GAMMANUMBER_MAP;

	}

	
}
