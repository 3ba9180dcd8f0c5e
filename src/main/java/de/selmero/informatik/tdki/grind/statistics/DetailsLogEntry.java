/*
 * Collects the results of processing one concept name, filled in through setters and
 * increaseGammaSSetWithCardinality. toString writes them as one comma-separated line of twelve
 * fields for DetailsLogger, and DetailsEvaluator parses the first nine back. S-set cardinalities
 * are kept as a histogram indexed by cardinality together with a running maximum, and the sum and
 * average fields are derived from both. The constructor calls resetGammaSSetCardinalities, so a
 * new entry is ready for counting at once.
 */
package de.selmero.informatik.tdki.grind.statistics;

import org.semanticweb.owlapi.model.OWLClass;

public class DetailsLogEntry {

    private OWLClass conceptName;
    private boolean gammaTimeout;
    private boolean omegaTimeout;
    private int noOfGammaTuples;
    private int noOfDifferentGammaCConcepts;
    /**
     * Histogram in which slot i counts the S-sets of cardinality i.
     */
    private int cardinalitiesOfGammaSSets[];
    private int maxGammaSSetCardinality;
    private boolean cyclicGamma;
    private int noOfGammaTuplesOnCycle;
    private int noOfOmegaTuples;
    private boolean isFOrewritable;
    private long timeSpent;

    private static final String SEPARATOR = ",";

    
    public DetailsLogEntry() {
        resetGammaSSetCardinalities();
    }
    
    /**
     * @return the conceptName
     */
    public OWLClass getConceptName() {
        return conceptName;
    }

    /**
     * @param conceptName the conceptName to set
     */
    public void setConceptName(OWLClass conceptName) {
        this.conceptName = conceptName;
    }

    /**
     * @return the gammaTimeout
     */
    public boolean isGammaTimeout() {
        return gammaTimeout;
    }

    /**
     * @param gammaTimeout the gammaTimeout to set
     */
    public void setGammaTimeout(boolean gammaTimeout) {
        this.gammaTimeout = gammaTimeout;
    }

    /**
     * @return the omegaTimeout
     */
    public boolean isOmegaTimeout() {
        return omegaTimeout;
    }

    /**
     * @param omegaTimeout the omegaTimeout to set
     */
    public void setOmegaTimeout(boolean omegaTimeout) {
        this.omegaTimeout = omegaTimeout;
    }

    /**
     * @return the noOfGammaTuples
     */
    public int getNoOfGammaTuples() {
        return noOfGammaTuples;
    }

    /**
     * @param noOfGammaTuples the noOfGammaTuples to set
     */
    public void setNoOfGammaTuples(int noOfGammaTuples) {
        this.noOfGammaTuples = noOfGammaTuples;
    }

    /**
     * @return the noOfDifferentGammaCConcepts
     */
    public int getNoOfDifferentGammaCConcepts() {
        return noOfDifferentGammaCConcepts;
    }

    /**
     * @param noOfDifferentGammaCConcepts the noOfDifferentGammaCConcepts to set
     */
    public void setNoOfDifferentGammaCConcepts(int noOfDifferentGammaCConcepts) {
        this.noOfDifferentGammaCConcepts = noOfDifferentGammaCConcepts;
    }

    /**
     * @return the cyclicGamma
     */
    public boolean isCyclicGamma() {
        return cyclicGamma;
    }

    /**
     * @param cyclicGamma the cyclicGamma to set
     */
    public void setCyclicGamma(boolean cyclicGamma) {
        this.cyclicGamma = cyclicGamma;
    }

    /**
     * @return the noOfGammaTuplesOnCycle
     */
    public int getNoOfGammaTuplesOnCycle() {
        return noOfGammaTuplesOnCycle;
    }

    /**
     * @param noOfGammaTuplesOnCycle the noOfGammaTuplesOnCycle to set
     */
    public void setNoOfGammaTuplesOnCycle(int noOfGammaTuplesOnCycle) {
        this.noOfGammaTuplesOnCycle = noOfGammaTuplesOnCycle;
    }

    /**
     * @return the noOfOmegaTuples
     */
    public int getNoOfOmegaTuples() {
        return noOfOmegaTuples;
    }

    /**
     * @param noOfOmegaTuples the noOfOmegaTuples to set
     */
    public void setNoOfOmegaTuples(int noOfOmegaTuples) {
        this.noOfOmegaTuples = noOfOmegaTuples;
    }

    /**
     * @return the isFOrewritable
     */
    public boolean isIsFOrewritable() {
        return isFOrewritable;
    }

    /**
     * @param isFOrewritable the isFOrewritable to set
     */
    public void setIsFOrewritable(boolean isFOrewritable) {
        this.isFOrewritable = isFOrewritable;
    }    
    
    /**
     * Replaces the array instead of zeroing it; with 10000 slots, valid cardinalities are 0 to
     * 9999.
     */
    public void resetGammaSSetCardinalities() {
        maxGammaSSetCardinality = 0;
        cardinalitiesOfGammaSSets = new int[10000];
    }

    /**
     * A negative cardinality, or one of 10000 or more, throws ArrayIndexOutOfBoundsException.
     */
    public void increaseGammaSSetWithCardinality(int cardinality) {
        if ( cardinality > maxGammaSSetCardinality ) {
            maxGammaSSetCardinality = cardinality;
        }

        ++cardinalitiesOfGammaSSets[cardinality];
    }
    
    public int getMaxGammaSSetCardinality() {
        return maxGammaSSetCardinality;
    }
    
    public int getNoOfGammaSSetsWithCardinality(int cardinality) {
        return cardinalitiesOfGammaSSets[cardinality];
    }
    
    /**
     * Only slots up to the maximum can be non-zero, so the loop stops there. For example, one set
     * of size 0 and three of size 2 give 0·1 + 2·3 = 6.
     */
    public int getSumGammaSSetCardinality() {
        int result = 0;
        for(int i = 0; i <= maxGammaSSetCardinality; i++ ) {
            result += i * cardinalitiesOfGammaSSets[i];
        }
        return result;
    }
    
    /**
     * Divides the sum by the number of recorded sets; for the example above that is 6/4 = 1.5.
     * With nothing recorded this is 0f/0, which yields NaN, and toString prints it as "NaN".
     */
    public float getAverageGammaSSetCardinality() {
        float result;
        int occurrences = 0;
        for(int i = 0; i <= maxGammaSSetCardinality; i++ ) {
            occurrences += cardinalitiesOfGammaSSets[i];
        }
        
        result = (float)  getSumGammaSSetCardinality()/occurrences;
        
        return result;
    }

    
    /**
     * @return the timeSpent
     */
    public long getTimeSpent() {
        return timeSpent;
    }

    /**
     * @param timeSpent the timeSpent to set
     */
    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    /**
     * Field order is: IRI fragment, status, gamma tuples, distinct gamma C-concepts, max, sum and
     * average S-set cardinality, cyclic flag, tuples on cycle, omega tuples, FO verdict, time
     * spent. There is no trailing separator. conceptName must be set first, or getIRI throws
     * NullPointerException.
     */
    @Override
    public String toString() {
        String result = "";
        
        result += conceptName.getIRI().getFragment()+SEPARATOR;
       
        // gammaTimeout takes precedence when both timeout flags are set, so the status field
        // always holds exactly one word.
        if ( gammaTimeout ) {
            result += "gammaTimeout"+SEPARATOR;
        } else if ( omegaTimeout ) {
            result += "omegaTimeout"+SEPARATOR;
        } else {
            result += "success"+SEPARATOR;
        }
        
        result += noOfGammaTuples+SEPARATOR;
        result += noOfDifferentGammaCConcepts+SEPARATOR;
        result += maxGammaSSetCardinality+SEPARATOR;
        result += getSumGammaSSetCardinality()+SEPARATOR;
        result += getAverageGammaSSetCardinality()+SEPARATOR;
        
        if ( cyclicGamma ) {
            result += "cyclicYes"+SEPARATOR;
        } else {
            result += "cyclicNo"+SEPARATOR;
        }        
        
        result += noOfGammaTuplesOnCycle+SEPARATOR;
        result += noOfOmegaTuples+SEPARATOR;
                
        // The FO verdict is printed only when neither timeout happened; otherwise "dunno?" is
        // printed whatever isFOrewritable holds.
        if( !gammaTimeout && !omegaTimeout ) {
            if ( isFOrewritable ){
                result += "FOyes"+SEPARATOR;
            }
            else {
                result += "FOno"+SEPARATOR;
            }
        }
        else
        {
            result += "dunno?"+SEPARATOR;
        }
        
        result += timeSpent;
        return result;
    }
    
    
}
