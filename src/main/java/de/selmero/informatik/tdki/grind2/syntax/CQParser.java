/*
 * Parses conjunctive queries from text into CQ objects whose class and role names are resolved
 * against a Signature. Lines are first fed in through readFile or readLine, which normalise and
 * buffer them. getListOfCQs then parses the whole buffer, so it must be called after reading, and
 * it sees every line read so far because the buffer is never cleared. Each query has the form
 * Q(?0,?1)<-A(?0),r(?0,?1): head variables become answer variables, one-variable atoms become
 * class atoms and two-variable atoms become role atoms.
 */
package de.selmero.informatik.tdki.grind2.syntax;

import de.selmero.informatik.tdki.grind2.cq.CQ;
import de.selmero.informatik.tdki.grind2.cq.CQException;
import de.selmero.informatik.tdki.grind2.cq.components.Atom;
import de.selmero.informatik.tdki.grind2.cq.components.ClassAtom;
import de.selmero.informatik.tdki.grind2.cq.components.RoleAtom;
import de.selmero.informatik.tdki.grind2.cq.components.Variable;
import de.selmero.informatik.tdki.grind2.utilities.Signature;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class CQParser {

    /**
     * Normalised query lines in reading order; grows with every readLine call and is only read by
     * getListOfCQs.
     */
    private final List<String> listOfLines;
    private final Signature sigma;


    public CQParser(Signature sigma) throws IOException {
        this.sigma = sigma;
        this.listOfLines = new ArrayList<>();
    }

    public void readFile(String filename) throws IOException {
        try (
            InputStream fis = new FileInputStream(filename);
            InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
            BufferedReader br = new BufferedReader(isr);
        ) {
            String line;
            while ((line = br.readLine()) != null) {
                readLine(line);
            }
        }
    }

    /**
     * All whitespace is removed before any check, so an indented '#' line is still a comment and
     * spaces inside names vanish. A leading quote is stripped, and a trailing one is then stripped
     * only if there was a leading one.
     */
    public void readLine(String line) {
        // remove whitespace
        line = line.replaceAll("\\s", "");

        // comments start with #
        if (line.startsWith("#")) {
            return;
        }

        // queries may be surrounded by single quotes
        // strip first quote
        if (line.startsWith("'")) {
            line = line.substring(1);

            // strip last quote
            if (line.endsWith("'")) {
                line = line.substring(0, line.length() - 1);
            }
        }

        // ignore blank lines
        if (line.isEmpty()) {
            return;
        }

        this.listOfLines.add(line);
    }

    public List<CQ> getListOfCQs() throws SyntaxException, CQException {
        List<CQ> listOfCQs = new ArrayList<>();

        // for syntax exceptions
        int i = 1;

        for (String line : this.listOfLines) {

            // split head and body
            String[] parts = line.split("<-");

            // exactly one '<-' with a non-empty body is required
            if (parts.length == 1) {
                throw new SyntaxException("[" + getClass().getSimpleName() + "] Malformed query, line " + i + ": No '<-' !");
            } else if (parts.length > 2) {
                throw new SyntaxException("[" + getClass().getSimpleName() + "] Malformed query, line " + i + ": Too many '<-' !");
            }

            // remove 'Q' and brackets and '?'
            String headString = parts[0].replaceFirst("Q\\(", "").replaceFirst("\\)", "").replaceAll("\\?", "");

            // now we have something like 0,1,2
            String[] avarIdxArray = headString.split(",");
            Set<Variable> avars = new HashSet<>();
            for(String idxString : avarIdxArray) {
                int index = Integer.parseInt(idxString);
                Variable x = new Variable(index);
                avars.add(x);
            }

            // now we split the bodyString to get the atoms
            Set<Atom> setOfAtoms = new HashSet<>();
            // Splitting 'A(?0),r(?0,?1)' on ')' gives 'A(?0' and ',r(?0,?1'; the empty piece after
            // the last ')' is dropped by split.
            String[] atomArray = parts[1].split("\\)");
            for (String atomString : atomArray) {

                // atoms after the first start with the separating comma
                if (atomString.startsWith(",")) {
                    atomString = atomString.replaceFirst(",", "");
                }
                
                // so now we have something like name(?2 or name(?2,?8
                String[] cnAndVars = atomString.split("\\(");
                
                // something went wrong, we have no symbol name or no variables
                if(cnAndVars.length != 2) {
                    throw new SyntaxException("[" + getClass().getSimpleName() + "] Malformed query, line " + i + ": Cannot split body!");
                }
                
                // remove the '?' in front of the variables
                String symbolString = cnAndVars[0];
                String varsString = cnAndVars[1].replaceAll("\\?", "");
                String[] varsArray = varsString.split(",");
                switch (varsArray.length) {
                    case 1:
                        try {
                            // An unknown class name ends the process with exit code -1 instead of
                            // passing the CQException on. The lookup matches the name when it is
                            // the whole IRI or follows a '#' or '/' at its end.
                            OWLClass cls = sigma.getCls(symbolString);
                            int indexX = Integer.parseInt(varsArray[0]);
                            Variable x = new Variable(indexX);
                            setOfAtoms.add(new ClassAtom(cls, x));
                        } catch(CQException e) {
                            System.err.println(e.getMessage());
                            System.exit(-1);
                        }
                        break;

                    case 2:
                        try {
                            // Same handling for roles: an unknown role name prints the message and
                            // exits.
                            OWLObjectProperty role = sigma.getRole(symbolString);
                            int indexX = Integer.parseInt(varsArray[0]);
                            int indexY = Integer.parseInt(varsArray[1]);
                            Variable x = new Variable(indexX);
                            Variable y = new Variable(indexY);
                            setOfAtoms.add(new RoleAtom(role, x, y));
                        } catch(CQException e) {
                            System.err.println(e.getMessage());
                            System.exit(-1);
                        }
                        break;

                    default:
                        throw new SyntaxException("[" + getClass().getSimpleName() + "] Malformed query, line " + i + ": Number of variables is neither 1 nor 2!");
                }
            }
            CQ cq = new CQ(avars, setOfAtoms);
            listOfCQs.add(cq);
            i++;
        }
        return listOfCQs;
    }
}
