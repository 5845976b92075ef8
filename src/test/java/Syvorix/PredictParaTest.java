package Syvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PredictParaTest {

	@Test
	void emRecoversTheWeightsAndMeansOfATwoComponentPoissonMixture() throws Exception {
		// counts 1..80 of a mixture 30% Poisson(6) + 70% Poisson(25) over a million k-mers
		int n = 80;
		int[] x = new int[n];
		int[] freq = new int[n];
		for (int k = 0; k < n; k++) {
			x[k] = k + 1;
			// exp turns Pi's value into the Poisson probability of count x[k]; freq is rounded to
			// whole k-mers.
			freq[k] = (int) Math.round(1e6 * (0.3 * Math.exp(PredictPara.Pi(6, x[k]))
					+ 0.7 * Math.exp(PredictPara.Pi(25, x[k]))));
		}
		// The start, with weights 0.5/0.5 and means 10/20, is away from the truth, so EM has to
		// move; fit[0] holds the weights and fit[1] the means.
		double[][] fit = PredictPara.poisson(n, new double[] {0.5, 0.5}, new double[] {10, 20}, x, freq, 2);
		assertEquals(0.3, fit[0][0], 0.01);
		assertEquals(0.7, fit[0][1], 0.01);
		assertEquals(6, fit[1][0], 0.1);
		assertEquals(25, fit[1][1], 0.1);
	}

	@Test
	void countsZeroToThreeAreExtrapolatedFromTheTailOfEachComponent() {
		// the same mixture, with counts 0..3 unknown: each is rebuilt as the sum over components of
		// the component's total (its tail mass over its tail probability) times P(count)
		int n = 81;
		int[] x = new int[n];
		int[] freq = new int[n];
		double[] expected = new double[4];
		for (int k = 0; k < n; k++) {
			x[k] = k;
			double f = 1e6 * (0.3 * Math.exp(PredictPara.Pi(6, k)) + 0.7 * Math.exp(PredictPara.Pi(25, k)));
			if (k < 4)
				expected[k] = f;
			else
				freq[k] = (int) Math.round(f);
		}
		// Counts 0..3 stay 0 until updatefreq fills them in.
		PredictPara.updatefreq(new double[] {0.3, 0.7}, new double[] {6, 25}, freq, n, x, 2, 4);
		for (int k = 0; k < 4; k++)
			assertEquals(expected[k], freq[k], expected[k] * 0.01 + 1);
	}
}
