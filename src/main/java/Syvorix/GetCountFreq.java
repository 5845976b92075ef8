package Syvorix;

import gui.MainMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GetCountFreq {

	/**
	 * Runs the external k-mer counter on filename, then writes "count number_of_kmers" lines,
	 * sorted by count, to filename_counts_freq. m is not used. If the counter leaves no output
	 * file, the whole JVM exits.
	 */
	public static void CountFreq(final int m, String filename) throws IOException, InterruptedException {
		String outf = filename+"_counts";
		String outf2 = filename+"_counts_freq";
		String[] cmdlist = {"java", "-jar", "-Xms1g", "kanalyze.jar", "count", "-k", MainMenu.merlength,
						"-d", "4", "-rduplicate", "-f", "fasta", "-o", outf, filename};
		// The counter writes to this program's console, so a full pipe cannot stop it.
		Process p = new ProcessBuilder(cmdlist).inheritIO().start();
		// The counter must finish before outf is checked and read.
		p.waitFor();
		System.gc();
		// check if file exists
		File f1 = new File(outf);
		if(f1.exists()) {
			// read outf file and count
			try (BufferedReader br = new BufferedReader(new FileReader(outf))) {			
			    String line = br.readLine();
				HashMap<Integer, Integer> count = new HashMap<Integer, Integer>();
				List<Integer> keys = new ArrayList<Integer>();
			    while (line != null) {
			    	// The count is the second tab-separated column. A line without a tab throws.
			    	int num = Integer.parseInt(line.split("\t")[1]);
					if (count.containsKey(num))
						count.put(num,count.get(num)+1);
					else{
						count.put(num,1);
						// Each distinct count enters keys once. For example, counts 3, 1, 3 give
						// the lines "1 1" and "3 2".
						keys.add(num);
					}
					line = br.readLine();
			    }
			    br.close();
			    Collections.sort(keys);
			    
			    // print count freq to file
			    
				try (PrintWriter writer = new PrintWriter(outf2, "UTF-8")) {
					for (int key : keys) {
						writer.print(key +" "+ count.get(key) +"\n");
					}
				}
			} 
		}
		
		// kmer count program does not run then stop the program
		else{
			System.out.print("\nError: k-mer counting program did not run. Please allocate proper memory to the command on line 28 of GetCountFreq.java and then rebuild MBBC.\n");
			System.exit(0);
		}
	}    

}
