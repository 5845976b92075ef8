/*
 * Copies a FASTA file to fname + "_filtered". Each record's sequence lines are joined and every
 * character other than uppercase A, C, G and T is removed; the header and cleaned sequence are
 * written only when at least 16 bases remain.
 */
package Syvorix;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class filterReads {

	/**
	 * Lowercase letters and any other symbols are dropped, not converted; the string is rebuilt
	 * one character at a time.
	 */
	public static String filterReads(String line){
		String out = "";
		// keep only the A, C, G and T characters of the sequence
		String allchar = "ACGT";
		for(int k=0; k < line.length(); k++){
			if(allchar.contains(line.substring(k, k+1)))
				out  = out + line.charAt(k);
		}
		return out;
	}

	public static void mainfilter(String fname) throws FileNotFoundException, IOException{
		try (PrintWriter writer = new PrintWriter(fname + "_filtered", "UTF-8")) {
			BufferedReader br = new BufferedReader(new FileReader(fname));
			String line;
			line = br.readLine();
			String tmp = line + "\n";
			line = br.readLine();
			String eachreads = "";
			// A record is written when the next header arrives, so the last record is handled
			// after the loop.
			while(line != null )	{
				if (line.startsWith(">")){
					eachreads = filterReads(eachreads);
					if (eachreads.length() >= 16){
						writer.print(tmp);
						writer.print(eachreads + "\n");
					}
					tmp = line + "\n";
					eachreads = "";
				}
				else{
					
					eachreads = eachreads + line ;	
				}
				line = br.readLine();

			}

			br.close();
			eachreads = filterReads(eachreads);
			if (eachreads.length() >= 16){
				writer.print(tmp);
				writer.print(eachreads + "\n");
			}
			writer.close();
		} 

	}

}
