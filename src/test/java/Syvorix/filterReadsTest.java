package Syvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class filterReadsTest {

	@Test
	void joinsLinesKeepsOnlyACGTDropsShortRecordsAndWritesTheLastOne(@TempDir Path dir) throws Exception {
		Path reads = dir.resolve("reads");
		// r1 keeps 22 bases and r3 keeps 18, while r2 keeps only 14 and is dropped.
		Files.write(reads, (">r1\nACGTNACGTACGTACGTAC\ngtACGT\n>r2\nACGTACGTACGTACNNNN\n"
				+ ">r3\nACGTACGTACGTACGTTT\n").getBytes());
		filterReads.mainfilter(reads.toString());
		assertEquals(">r1\nACGTACGTACGTACGTACACGT\n>r3\nACGTACGTACGTACGTTT\n",
				new String(Files.readAllBytes(dir.resolve("reads_filtered"))));
	}
}
