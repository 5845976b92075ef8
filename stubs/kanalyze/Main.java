/*
 * Stand-in for the outside k-mer counter kanalyze.jar, which no package registry serves. It is
 * built into kanalyze.jar by the Maven build and does only what GetCountFreq asks of it:
 *
 *   java -jar kanalyze.jar count -k K [-d N] [-rduplicate] [-f fasta] -o OUT IN
 *
 * It reads the FASTA file IN, counts every k-mer of length K (a k-mer and its reverse complement
 * count as one; k-mers with a base other than A, C, G or T are skipped) and writes OUT with one
 * "kmer<TAB>count" line per distinct k-mer. It prints nothing on success; on failure it writes no
 * OUT and exits with status 1.
 */
package kanalyze;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Main {

	public static void main(String[] args) {
		int k = 0;
		String out = null;
		String in = null;
		try {
			for (int i = 1; i < args.length; i++) {
				switch (args[i]) {
					case "-k": k = Integer.parseInt(args[++i]); break;
					case "-o": out = args[++i]; break;
					case "-d": case "-f": i++; break;
					default:
						if (!args[i].startsWith("-"))
							in = args[i];
				}
			}
			if (args.length == 0 || !args[0].equals("count") || k < 1 || out == null || in == null)
				throw new IllegalArgumentException("usage: count -k K -o OUT IN");
			Map<String, int[]> counts = count(in, k);
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(out))) {
				for (Map.Entry<String, int[]> e : counts.entrySet())
					writer.write(e.getKey() + "\t" + e.getValue()[0] + "\n");
			}
		} catch (IOException | RuntimeException ex) {
			System.err.println("kanalyze: " + ex.getMessage());
			System.exit(1);
		}
	}

	static Map<String, int[]> count(String fname, int k) throws IOException {
		Map<String, int[]> counts = new HashMap<String, int[]>();
		try (BufferedReader br = new BufferedReader(new FileReader(fname))) {
			StringBuilder seq = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(">")) {
					add(seq, k, counts);
					seq.setLength(0);
				} else
					seq.append(line.trim());
			}
			add(seq, k, counts);
		}
		return counts;
	}

	static void add(CharSequence seq, int k, Map<String, int[]> counts) {
		String s = seq.toString().toUpperCase();
		for (int p = 0; p + k <= s.length(); p++) {
			String mer = s.substring(p, p + k);
			String rc = reverseComplement(mer);
			if (rc == null)
				continue;
			String key = mer.compareTo(rc) <= 0 ? mer : rc;
			int[] c = counts.get(key);
			if (c == null)
				counts.put(key, new int[] {1});
			else
				c[0]++;
		}
	}

	/** The reverse complement, or null when the k-mer holds a base other than A, C, G or T. */
	static String reverseComplement(String mer) {
		char[] out = new char[mer.length()];
		for (int i = 0; i < mer.length(); i++) {
			char c;
			switch (mer.charAt(i)) {
				case 'A': c = 'T'; break;
				case 'C': c = 'G'; break;
				case 'G': c = 'C'; break;
				case 'T': c = 'A'; break;
				default: return null;
			}
			out[mer.length() - 1 - i] = c;
		}
		return new String(out);
	}
}
