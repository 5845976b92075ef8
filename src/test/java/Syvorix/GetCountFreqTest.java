package Syvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gui.MainMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs kanalyze.jar from the repository root, as the program does. */
class GetCountFreqTest {

	@Test
	void countsKmersWithTheirReverseComplementsAndTakesEachReadsUpperMedian(@TempDir Path dir) throws Exception {
		// 3-mers: AAA/TTT 3 times, AAT/ATT twice, CCG/CGG twice, ACG/CGT once; AC has none. The
		// folder's name holds a space.
		Path reads = Files.createDirectory(dir.resolve("my reads")).resolve("reads");
		// Read e, "AC", is shorter than k = 3, so it gets no k-mers and its median is 0.
		Files.write(reads, ">a\nAAAAT\n>b\nATTT\n>c\nCCGG\n>d\nACG\n>e\nAC\n".getBytes());
		MainMenu.merlength = "3";
		GetCountFreq.CountFreq(4, reads.toString());
		// Each line is "count number-of-k-mers": ACG is seen once, AAT and CCG twice, and AAA
		// three times.
		assertEquals("1 1\n2 2\n3 1\n", new String(Files.readAllBytes(Paths.get(reads + "_counts_freq"))));

		new getMedianVal(reads.toString()).run();
		// Read b's 3-mers have counts 2 and 3, and the upper median is 3.
		assertEquals("3\n3\n2\n1\n0\n", new String(Files.readAllBytes(Paths.get(reads + "_median"))));
	}
}
