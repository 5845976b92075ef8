/*
 * End-to-end tests that call runPipeline directly on the test thread, so its output files exist
 * when the checks run. writeReads builds the FASTA input and checkPredictions parses the predicted
 * genome sizes. checkBins requires each species file to be dominated by a different genome.
 */
package gui;

import Syvorix.AssignReads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both runs of the Run button, from the repository root so that kanalyze.jar is found, on reads
 * made here from two seeded random genomes of different GC content. Read headers start with the
 * genome they come from.
 */
class MainMenuTest {

	/**
	 * Per-genome size, coverage and GC share, indexed by genome number.
	 */
	static final int[] SIZES = {450000, 500000};
	static final double[] COVERAGE = {6, 18};
	static final double[] GC = {0.35, 0.65};
	static final int READ = 100;
	static final int FRAGMENT = 300;

	@TempDir
	Path dir;

	@Test
	void singleEndRunPredictsAndBinsBothSpecies() throws Exception {
		String reads = dir.resolve("reads.fa").toString();
		writeReads(reads, null);
		MainMenu.runPipeline(reads, false, "20", 4);
		checkPredictions(reads + "_filtered_predictions");
		checkBins(reads + "_filtered_species_");
	}

	@Test
	void pairedEndRunPredictsAndBinsBothSpecies() throws Exception {
		String base = dir.resolve("pairs").toString();
		writeReads(base + "_end1", base + "_end2");
		MainMenu.runPipeline(base + "_end1", true, "20", 4);
		checkPredictions(base + "_predictions");
		checkBins(base + "_species_");
	}

	static void checkPredictions(String fname) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(fname)));
		assertTrue(text.contains("There are 2 species predicted."), text);
		// The line after the "Prediction after reads binning: " heading holds a label, a colon and
		// the sizes. The sizes are sorted so they pair with SIZES in ascending order.
		String sizes = text.split("Prediction after reads binning: ")[1].split("\n")[1];
		double[] predicted = Arrays.stream(sizes.split(":")[1].trim().split("\\s+"))
				.mapToDouble(Double::parseDouble).sorted().toArray();
		assertEquals(2, predicted.length, text);
		for (int g = 0; g < 2; g++)
			assertEquals(SIZES[g], predicted[g], SIZES[g] * 0.15, text);
	}

	static void checkBins(String prefix) throws IOException {
		int[] majority = new int[2];
		for (int k = 0; k < 2; k++) {
			List<String> lines = Files.readAllLines(Paths.get(prefix + k));
			int[] count = new int[2];
			for (String line : lines)
				if (line.startsWith(">"))
					count[line.charAt(2) - '0']++;
			majority[k] = count[0] > count[1] ? 0 : 1;
			double share = count[majority[k]] * 1.0 / (count[0] + count[1]);
			assertTrue(share > 0.95, prefix + k + ": " + Arrays.toString(count));
		}
		// The two bins must have different majority genomes, so both cannot be mostly one genome.
		assertNotEquals(majority[0], majority[1]);
	}

	/** Single-end reads into first; with second, pairs of ends facing each other on a fragment. */
	static void writeReads(String first, String second) throws IOException {
		Random random = new Random(7);
		String[] genomes = new String[2];
		int[] left = new int[2];
		for (int g = 0; g < 2; g++) {
			StringBuilder genome = new StringBuilder();
			for (int i = 0; i < SIZES[g]; i++) {
				double r = random.nextDouble();
				// G and C each take GC/2 of the unit range and A and T split the rest. With GC
				// 0.35 that is G below 0.175, C below 0.35 and A below 0.675.
				genome.append(r < GC[g] / 2 ? 'G' : r < GC[g] ? 'C' : r < (1 + GC[g]) / 2 ? 'A' : 'T');
			}
			genomes[g] = genome.toString();
			// Reads owed per genome: 450000*6/100 = 27000 single reads, or 13500 pairs, since each
			// pair yields two reads.
			left[g] = (int) (SIZES[g] * COVERAGE[g] / READ / (second == null ? 1 : 2));
		}
		int length = second == null ? READ : FRAGMENT;
		try (PrintWriter end1 = new PrintWriter(first);
			 PrintWriter end2 = second == null ? null : new PrintWriter(second)) {
			for (int id = 0; left[0] + left[1] > 0; id++) {
				// Picks a genome in proportion to its remaining reads, so the two genomes are
				// interleaved and each ends at exactly its quota.
				int g = random.nextInt(left[0] + left[1]) < left[0] ? 0 : 1;
				left[g]--;
				int p = random.nextInt(SIZES[g] - length);
				String fragment = genomes[g].substring(p, p + length);
				// Half the fragments are flipped, so reads come from both strands.
				if (random.nextBoolean())
					fragment = AssignReads.rev(fragment);
				end1.print(">g" + g + "_" + id + "\n" + fragment.substring(0, READ) + "\n");
				if (end2 != null)
					end2.print(">g" + g + "_" + id + "\n" + AssignReads.rev(fragment).substring(0, READ) + "\n");
			}
		}
	}
}
