/*
 * Runs on its own thread to write the median k-mer count of each read into fname + "_median", one
 * value per line. The reads file is taken as alternating header and sequence lines, so each read
 * has one sequence line. Counts come from tab-separated k-mer and count lines in fname +
 * "_counts", and k-mers seen only once are not stored. Each k-mer is looked up as written, then as
 * AssignReads.rev of it, and one found in neither form counts as 1.
 */
package Syvorix;

import gui.MainMenu;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class getMedianVal implements Runnable{

	String fname;
	public getMedianVal(String fname){
		this.fname = fname;
	}

	@Override
	public void run(){
		String line, line1, line2;
		try (BufferedReader br = new BufferedReader(new FileReader( fname))) {
            // skip the header line of the first read
            br.readLine();
            line = br.readLine();
    		// print out median value
    		// open the file with all k-mer count information
    		try (PrintWriter writer = new PrintWriter(fname + "_median", "UTF-8");
    				BufferedReader br2 = new BufferedReader(new FileReader( fname + "_counts"))) {
    			// get all kmer counts
    			Map<String, Integer> medianall = new HashMap<String, Integer>();
    			line1 = br2.readLine();
    			int tmp;
    			while (line1 != null ){
    				tmp = Integer.parseInt(line1.split("\t")[1]);
    				if (tmp > 1)
    					medianall.put(line1.split("\t")[0], tmp);
    				line1 = br2.readLine();
    			}
    			// k is MainMenu.merlength, the same setting the counter is given.
    			int T = Integer.parseInt(MainMenu.merlength);
    			while (line != null){
    				// get median value; a read shorter than k has no k-mer and gets 0
    				int[] out = new int[Math.max(line.length() - T + 1, 1)];
    				for (int k = 0; k< line.length() - T + 1; k++){
    					line1 = line.substring(k, k + T);
    					line2 = AssignReads.rev(line.substring(k, k + T));
    					if (medianall.containsKey(line1))
    						out[k] = medianall.get(line1);
    					else if (medianall.containsKey(line2))
    		            	out[k] = medianall.get(line2);
    					else
    						out[k] = 1;    					
    				}
    				// Sorting and taking index length/2 gives the upper median for even lengths:
    				// counts 2, 5, 7, 9 give 7.
    				Arrays.sort(out);
    				writer.print(out[out.length/2]+"\n");
    				// skip the header line of the next read
    				br.readLine();				
    				line = br.readLine();
    			}
    			medianall = null;
    			System.gc();
    			writer.close();
    		}
		} catch (IOException ex) { System.err.println("IOException: " + ex.getMessage());}
		
	}

	/**
	 * Reads alternating header and sequence lines, takes the count as the text after '>' in the
	 * header, and keeps only sequences whose count is above 1.
	 */
	public static Map<String, Integer> allcounts(String fname) throws FileNotFoundException, IOException {
		String line1, line2;
		BufferedReader br = new BufferedReader(new FileReader(fname));
		Map<String, Integer> out = new HashMap<String, Integer>();
		line1 = br.readLine();
		line2 = br.readLine();
		while (line2 != null ){
			int tmp = Integer.parseInt(line1.split(">")[1]);
			if (tmp > 1)
			out.put(line2, tmp);
			line1 = br.readLine();
			line2 = br.readLine();
		}
		br.close();
		return out;
		
	}
}
