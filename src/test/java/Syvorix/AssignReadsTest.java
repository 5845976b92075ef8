/*
 * JUnit tests of AssignReads covering several parts of it. They check reverse complement and k-mer
 * numbering, transition and steady-state estimates, and the initial grouping of reads by a falling
 * cutoff. A paired-end binning run on seeded random genomes must write both ends of every pair.
 */
package Syvorix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gui.MainMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssignReadsTest {

	@Test
	void reverseComplementsAndNumbersTheReadsFiveMersAndLeadingFourMer() {
		// Reverse, then complement, with N kept as N: ACGTN reversed is NTGCA, which complements
		// to NACGT.
		assertEquals("NACGT", AssignReads.rev("ACGTN"));
		assertEquals("GTTTT", AssignReads.rev("AAAAC"));
		Map mers5 = (Map) AssignReads.getCombination(5)[0];
		Map mers4 = (Map) AssignReads.getCombination(4)[0];
		// The numbering reads each base as a base-4 digit with A=0, C=1, G=2 and T=3. So AAACG is
		// 1*4+2=6, AACGT is 16+8+3=27 and TTTTT is 4^5-1=1023.
		assertEquals(1023, mers5.get("TTTTT"));
		int[] ids = AssignReads.getMersForEachreads("AAAAACGT", mers5, mers4);
		// AAAAA, AAAAC, AAACG, AACGT, then the leading 4-mer AAAA
		assertArrayEquals(new int[] {0, 1, 6, 27, 0}, ids);
	}

	@Test
	void transitionsCountOnlyTheFiveMersAndTheSteadyStateIsTheChainsOwn() throws Exception {
		Map mers5 = (Map) AssignReads.getCombination(5)[0];
		Map mers4 = (Map) AssignReads.getCombination(4)[0];
		// ACGTT repeated: the 4-mers ACGT, CGTT, GTTA, TTAC and TACG follow each other in a cycle,
		// and every other 4-mer has no successor.
		Map<Integer, int[]> reads = new HashMap<Integer, int[]>();
		reads.put(0, AssignReads.getMersForEachreads("ACGTTACGTTACGTTACGTT", mers5, mers4));
		List<Integer> group = Arrays.asList(0);
		// Both overloads must give a successor probability of 1.0 for each 5-mer of the cycle and
		// a steady state of 1/5 for each of its five 4-mers. The second overload is given the same
		// reads map for both ends.
		for (Object[] pr : new Object[][] {AssignReads.getTransition(group, reads, mers4, mers5),
				AssignReads.getTransition(group, reads, reads, mers4, mers5)}) {
			assertEquals(5, ((Map) pr[1]).size());
			for (String mer : new String[] {"ACGTT", "CGTTA", "GTTAC", "TTACG", "TACGT"}) {
				assertEquals(1.0, (Double) ((Map) pr[1]).get(mers5.get(mer)), 1e-9);
				assertEquals(0.2, (Double) ((Map) pr[0]).get(mers4.get(mer.substring(0, 4))), 1e-9);
			}
		}
	}

	@Test
	void pairedBinningWritesEveryPairWhenFewerThanAThousandAreAssignedFirst(@TempDir Path dir) throws Exception {
		// 600 pairs from two random 20 kb genomes; the medians put the ends at 10 or 30, except one
		// pair in five at 1, which the first step leaves unassigned.
		Random random = new Random(3);
		String[] genomes = new String[2];
		for (int g = 0; g < 2; g++) {
			StringBuilder genome = new StringBuilder();
			for (int i = 0; i < 20000; i++)
				genome.append("ACGT".charAt(random.nextInt(4)));
			genomes[g] = genome.toString();
		}
		StringBuilder end1 = new StringBuilder(), end2 = new StringBuilder(), medians = new StringBuilder();
		for (int id = 0; id < 600; id++) {
			int p = random.nextInt(20000 - 300);
			// Even ids come from genome 0 and odd ids from genome 1. end2 is the first 100 bases
			// of the fragment's reverse complement, so it reads back from the far end of the
			// fragment.
			String fragment = genomes[id % 2].substring(p, p + 300);
			end1.append(">" + id + "\n" + fragment.substring(0, 100) + "\n");
			end2.append(">" + id + "\n" + AssignReads.rev(fragment).substring(0, 100) + "\n");
			// The multiple-of-5 test comes first, so ids 0, 10, 20 and so on get 1 even though
			// they are even: 120 of the 600 pairs.
			medians.append(id % 5 == 0 ? "1\n" : id % 2 == 0 ? "10\n" : "30\n");
		}
		String base = dir.resolve("pairs").toString();
		Files.write(Paths.get(base + "_end1"), end1.toString().getBytes());
		Files.write(Paths.get(base + "_end2"), end2.toString().getBytes());
		Files.write(Paths.get(base + "_end1_median"), medians.toString().getBytes());
		Files.write(Paths.get(base + "_end2_median"), medians.toString().getBytes());
		// merlength is a shared static that GetCountFreqTest sets to 3, so it is reset here rather
		// than left to depend on test order.
		MainMenu.merlength = "20";
		// The weights and means are given directly, with the means placed at the median values 10
		// and 30.
		AssignReads.mainAssign(new Object[] {new double[] {0.5, 0.5}, new double[] {10, 30}},
				base + "_end1", base + "_end2");
		long written = 0;
		for (int k = 0; k < 2; k++)
			written += Files.readAllLines(Paths.get(base + "_species_" + k)).stream().filter(l -> l.startsWith(">")).count();
		assertEquals(2 * 600, written);
	}

	@Test
	void initialGroupingLowersTheCutoffUntilHalfTheReadsAndEveryGroupAreTaken() {
		Map<Integer, double[]> values = new HashMap<Integer, double[]>();
		values.put(0, new double[] {0.9, 0.1});
		values.put(1, new double[] {0.32, 0.68});
		values.put(2, new double[] {0, 0});
		values.put(3, new double[] {0.45, 0.55});
		// At the starting cutoff 0.5 only read 0 is taken; read 1 follows once it falls below 0.36.
		List<List> groups = (List<List>) AssignReads.initialvalall(values, 2, 2)[0];
		assertEquals(Arrays.asList(0), groups.get(0));
		assertEquals(Arrays.asList(1), groups.get(1));
		assertEquals(Arrays.asList(2, 3), groups.get(2));
	}
}
