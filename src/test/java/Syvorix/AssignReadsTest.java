package Syvorix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AssignReadsTest {

	@Test
	void reverseComplementsAndNumbersTheReadsFiveMersAndLeadingFourMer() {
		assertEquals("NACGT", AssignReads.rev("ACGTN"));
		assertEquals("GTTTT", AssignReads.rev("AAAAC"));
		Map mers5 = (Map) AssignReads.getCombination(5)[0];
		Map mers4 = (Map) AssignReads.getCombination(4)[0];
		assertEquals(1023, mers5.get("TTTTT"));
		int[] ids = AssignReads.getMersForEachreads("AAAAACGT", mers5, mers4);
		// AAAAA, AAAAC, AAACG, AACGT, then the leading 4-mer AAAA
		assertArrayEquals(new int[] {0, 1, 6, 27, 0}, ids);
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
