/*
 * Reads per-concept detail logs and turns them into histograms over power-of-two size buckets;
 * each log has one comma-separated line per concept, in the format DetailsLogEntry.toString
 * writes. main runs generateStatistics on each listed file. generateStatistics counts the
 * successful lines and puts each numeric field into a bucket through log and safeAddToMap. It then
 * writes two of the histograms through flushMap and flushMapLhs, as percentages of the successful
 * lines, into files in detailsDir next to the inputs.
 */
package de.selmero.informatik.tdki.grind.statistics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DetailsEvaluator {

    /**
     * Input and output names are both built by plain concatenation onto this path, so it must end
     * with a separator.
     */
    static String detailsDir = "./grind-logs/20150209-091720-seven-ontologies-GOGO-bugfix/";

    public static void main(String[] args) throws FileNotFoundException, IOException {
        String detailsFilenames[] = {
            detailsDir + "ENVO-resaved-protege-402-details.txt",
            detailsDir + "FBbi-resaved-protege-402-details.txt",
            detailsDir + "MOHSE-details.txt",
            detailsDir + "NBO-details.txt",
            detailsDir + "not-galen-details.txt",
            detailsDir + "SO-from-obo-402-details.txt",
            detailsDir + "XP-details.txt"
        };
        
        for (String s : detailsFilenames) {
            generateStatistics(s);
        }
    }

    /**
     * Floor of the base-2 logarithm, since the cast truncates: 12 gives about 3.58 and so 3, and 1
     * gives 0. For 0, Math.log is negative infinity and the cast gives Integer.MIN_VALUE, a key
     * that no flush method prints.
     */
    private static int log(int no) {
        double base = 2;
        return (int) (java.lang.Math.log(no) / java.lang.Math.log(base));
    }

    /**
     * Keeps a count per bucket key, starting at 1 on the first occurrence.
     */
    private static void safeAddToMap(int key, Map<Integer, Integer> map) {
        if (map.containsKey(key)) {
            int value = map.get(key);
            map.put(key, value + 1);
        } else {
            map.put(key, 1);
        }
    }

    /**
     * Writes one line for each bucket 0 to 13: the bucket's lower bound 2^i, a tab, and the
     * bucket's share of successful lines in percent. For example, 5 of 20 lines in bucket 3 print
     * 8, a tab, 25.0. Keys above 13 are not written, and an empty map prints only zeros without
     * dividing, even when totalCNSize is 0.
     */
    private static void flushMap(SortedMap<Integer, Integer> map, String filename, int totalCNSize) throws FileNotFoundException {
        PrintWriter writer = null;
        try {
            // PrintWriter(String) creates or truncates the file, so a rerun overwrites earlier
            // output.
            writer = new PrintWriter(filename);
            for (int i = 0; i <= 13; i++) {
                writer.print((int) java.lang.Math.pow(2, i));
                writer.print("\t");
                if (map.containsKey(i)) {
                    writer.println((float) (100 * map.get(i)) / totalCNSize);
                } else {
                    writer.println(0);
                }
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Same output as flushMap but for buckets 0 to 6 only, that is lower bounds 1 to 64.
     */
    private static void flushMapLhs(SortedMap<Integer, Integer> map, String filename, int totalCNSize) throws FileNotFoundException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(filename);
            for (int i = 0; i <= 6; i++) {
                writer.print((int) java.lang.Math.pow(2, i));
                writer.print("\t");
                if (map.containsKey(i)) {
                    writer.println((float) (100 * map.get(i)) / totalCNSize);
                } else {
                    writer.println(0);
                }
            }
            
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static void generateStatistics(String source) throws FileNotFoundException, IOException {
        BufferedReader reader = new BufferedReader(new FileReader(source));
        String line;
        SortedMap<Integer, Integer> gammaSizeDistribution = new TreeMap<>();
        SortedMap<Integer, Integer> lhsSizeDistribution = new TreeMap<>();
        SortedMap<Integer, Integer> rhsMaxSizeDistribution = new TreeMap<>();
        SortedMap<Integer, Integer> rhsSizeSumDistribution = new TreeMap<>();
        SortedMap<Integer, Integer> rhsAvgSizeDistribution = new TreeMap<>();
        int totalCNSize = 0;

        // Each line needs at least nine comma fields, or nextToken throws NoSuchElementException;
        // fields after the ninth are ignored. As DetailsLogEntry.toString writes them, field 1 is
        // the status, 2 the gamma tuple count, 3 the distinct gamma C-concept count, and 4 to 6
        // the max, sum and average S-set cardinality.
        while ((line = reader.readLine()) != null) {
            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            boolean success = false;

            for (int i = 0; i < 9; i++) {
                String item = tokenizer.nextToken();
                // Field 1 is read before fields 2 to 6, so a line is known to be successful in
                // time; timeout lines skip those fields and do not count toward totalCNSize.
                if (i == 1 && item.equals("success")) {
                    success = true;
                    ++totalCNSize;
                }

                if (i == 2 && success) {
                    int gammaSize = Integer.valueOf(item);
                    safeAddToMap(log(gammaSize), gammaSizeDistribution);
                }

                if (i == 3 && success) {
                    int noOfDifferentGammaLhs = Integer.valueOf(item);
                    safeAddToMap(log(noOfDifferentGammaLhs), lhsSizeDistribution);
                }

                if (i == 4 & success) {
                    int maxRhs = Integer.valueOf(item);
                    safeAddToMap(log(maxRhs), rhsMaxSizeDistribution);
                }

                if (i == 5 & success) {
                    int sumRhs = Integer.valueOf(item);
                    safeAddToMap(log(sumRhs), rhsSizeSumDistribution);
                }

                if (i == 6 & success) {
                    // The average is parsed as a float and truncated before bucketing, so 3.7 goes
                    // to bucket 1.
                    float avgRhs = Float.parseFloat(item);
                    safeAddToMap(log((int) avgRhs), rhsAvgSizeDistribution);
                }
            }
        }
        reader.close();

        File f = new File(source);
        // For example, "NBO-details.txt" becomes "NBO_gamma_size.dat" here and "NBO_lhs_size.dat"
        // below.
        flushMap(gammaSizeDistribution, detailsDir + f.getName().replace("-details.txt", "_gamma_size.dat"), totalCNSize);
        flushMapLhs(lhsSizeDistribution, detailsDir + f.getName().replace("-details.txt", "_lhs_size.dat"), totalCNSize);
    }
}
