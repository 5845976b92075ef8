package Syvorix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Computes the 32 blocks of 8 transition rows that AssignReads.getTransition joins into the 256
 * by 256 4-mer matrix, each block in a worker thread.
 */
public class getTransitionThreads {

	/**
	 * Returns a map from block number 0..31 to the block that AssignReads.getTransitionsubf puts
	 * there, once all 32 blocks are in.
	 */
	public static Map maintrans(final List allval, final Map dball, final HashMap allcounts, final Map mers4, final Map mers5) throws InterruptedException {
		// Up to 32 workers put their blocks into this map at the same time, so it has to be a
		// concurrent map.
		final Map out = new ConcurrentHashMap();
		ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		for (int T = 0; T < 32; T++) {
			final int block = T;
			pool.execute(new Runnable() {
				@Override
				public void run() {
					AssignReads.getTransitionsubf(allval, out, block, dball, allcounts, mers4, mers5);
				}
			});
		}
		pool.shutdown();
		// Waits, in effect without limit, until all 32 blocks are in; it returns only because
		// shutdown came first.
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		return out;
	}
}
