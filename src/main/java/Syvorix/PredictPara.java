/*
 * Fits a mixture of Poisson distributions to a k-mer count histogram by expectation-maximization
 * and derives a genome size and an abundance for each component. mainfile parses the "count
 * frequency" file and runs poisson for an initial fit. It then alternates updatefreq, which
 * re-estimates the frequencies of counts below four from the fitted components, with further
 * poisson runs until those frequencies settle. Zij gives the posterior weight of a component for a
 * count and is shared by the EM step, the extrapolation and merAssign. Results go to
 * MainMenu.textArea1 and a predictions file, while a getMedianVal thread runs alongside and must
 * end before temporary files are deleted.
 */
package Syvorix;

import gui.MainMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PredictPara  {


	/**
	 * Returns the largest of the first m entries; when m is 0 it returns -Double.MAX_VALUE.
	 */
	public static double max(double[] array, int m) {
		double maxn = -Double.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(maxn < array[i])
				maxn = array[i];
		}
		return maxn;
	}

	public static double max(Double[] array, int m) {
		double maxn = -Double.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(maxn < array[i])
				maxn = array[i];
		}
		return maxn;
	}

	/**
	 * Adds the arrays element by element but leaves out the last four positions of the first
	 * array: a first array of length 6 gives a result of length 2, and one shorter than four gives
	 * a negative size and throws.
	 */
	public static double[] sum(double[] array,double[] array1) {
		double[] out = new double[array.length-4];
		for (int i =0; i < array.length-4; i++){
				out[i] = array[i] + array1[i] ;
		}
		return out;
	}
	
	/**
	 * Index of the first largest value among the first m entries; because the comparison is
	 * strict, ties keep the earlier index, and 0 is returned when m is 0.
	 */
	public static int maxindex(double[] array, int m) {
		double maxn = -Double.MAX_VALUE;
		int out = 0;
		for (int i =0; i < m; i++){
			if(maxn < array[i]){
				maxn = array[i];
				out = i;
			}
		}
		return out;
	}

	/**
	 * Same scan for the smallest entry of an int array, with the running minimum held in a double.
	 */
	public static int minindex(int[] array, int m) {
		double maxn = Integer.MAX_VALUE;
		int out = 0;
		for (int i =0; i < m; i++){
			if(maxn > array[i]){
				maxn = array[i];
				out = i;
			}
		}
		return out;
	}
	
	public static int minindex(double[] array, int m) {
		double minn = Double.MAX_VALUE;
		int out = 0;
		for (int i =0; i < m; i++){
			if(minn > array[i]){
				minn = array[i];
				out = i;
			}
		}
		return out;
	}


	/**
	 * Returns -Integer.MAX_VALUE when m is 0, so the refinement loop in mainfile does not run when
	 * T is 0.
	 */
	public static int max(int[] array, int m) {
		int maxn = -Integer.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(maxn < array[i])
				maxn = array[i];
		}
		return maxn;
	}

	public static int min(int[] array, int m) {
		int minn = Integer.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(minn > array[i])
				minn = array[i];
		}
		return minn;
	}
	
	public static double min(double[] array, int m) {
		double minn = Double.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(minn > array[i])
				minn = array[i];
		}
		return minn;
	}

	public static double min(Double[] array, int m) {
		double minn = Double.MAX_VALUE;
		for (int i =0; i < m; i++){
			if(minn > array[i])
				minn = array[i];
		}
		return minn;
	}

	public static int sum(int[] array){
		int count = array.length;
		int sum = 0;
		for(int i=0; i< count;i++){
			sum = sum + array[i];
		}
		return sum;
	}

	public static double sum(double[] array){
		int count = array.length;
		double sum = 0.0;
		for(int i=0; i< count;i++){
			sum = sum + array[i];
		}
		return sum;
	}
	
	public static double sum(Double[] array){
		int count = array.length;
		double sum = 0.0;
		for(int i=0; i< count;i++){
			sum = sum + array[i];
		}
		return sum;
	}
	
	/**
	 * Natural log of the Poisson probability of count x under mean lambda, x·ln(lambda) − lambda −
	 * ln(x!), with ln(x!) summed term by term; for lambda 2 and x 1 this is ln 2 − 2 ≈ −1.31, and
	 * x of 0 leaves the sum at zero.
	 */
	public static double Pi(double lambda, int x){
		double item1 = x*Math.log(lambda);
		double item2 = lambda;
		double item3 = 0.0;
		for(int k=x;k>=1;k--){
			item3 = item3 + Math.log(k);
		}
		return item1 - item2 - item3;
	}
	
	/**
	 * Posterior share of component j for count x: alpha_j·P_j(x) over the sum of alpha_k·P_k(x)
	 * across all m components. Each term is written as a ratio to component j,
	 * (lambda_k/lambda_j)^x·e^(lambda_j−lambda_k), so the factorial cancels and is never computed.
	 */
	public static double Zij(int j, double[] alphat,double[] lambda,int x, int m){
		double item1 = alphat[j];
		double item2 = 0.0;
		for(int k=0;k<m; k++){
			item2 = item2 + alphat[k]*Math.exp(x*Math.log(lambda[k]/lambda[j])+(lambda[j]-lambda[k]));
		}
		// handle division by 0
		if(item2 == 0.0) 
			return 0.0;
		else
			return item1/item2;
	}
	
	/**
	 * Same ratio with every component weighted equally, so the result is one over the sum of
	 * likelihood ratios; the double overload below accepts a fractional count.
	 */
	public static double Zij2(int j, double[] alphat,double[] lambda,int x, int m){

		double item2 = 0.0;
		for(int k=0;k<m; k++){
			item2 = item2 + Math.exp(x*Math.log(lambda[k]/lambda[j])+(lambda[j]-lambda[k]));
		}
		// handle division by 0
		if(item2 == 0.0) 
			return 0.0;
		else
			return 1/item2;
	}
	public static double Zij2(int j, double[] alphat,double[] lambda,double x, int m){

		double item2 = 0.0;
		for(int k=0;k<m; k++){
			item2 = item2 + Math.exp(x*Math.log(lambda[k]/lambda[j])+(lambda[j]-lambda[k]));
		}
		// handle division by 0
		if(item2 == 0.0) 
			return 0.0;
		else
			return 1/item2;
	}

	
	/**
	 * One EM update for component j over n distinct counts: item sums the posterior share times
	 * the number of k-mers with that count, so item/sumf is the new weight and item1/item is the
	 * share-weighted mean count. Example: one count 10 seen 5 times with share 0.4 gives item 2,
	 * item1 20, weight 0.4 and mean 10. A zero item gives a mean of 0.
	 */
	public static double[] alphatj_lambdaj(int j, int n, double[] alphat,double[] lambda,int[] X,int[] freq, int m, int sumf){
	    double item = 0.0;
	    double item1 = 0.0;
	    double tmp;
	    for (int k =0; k<n;k++){
	        tmp = Zij(j,alphat,lambda,X[k],m);
	        item = item + tmp*freq[k];
	        item1 = item1 + tmp*X[k]*freq[k];
	    }
	    double[] out = new double[2];
	    out[0] = item/sumf;
	    if (item == 0.0)
	    	out[1] = 0.0;
	    else
	    	out[1] = item1/item;
	    return out;
	}
	
	/**
	 * Repeats full sweeps until no weight and no mean moves by more than 0.00001. at and mt hold
	 * the previous sweep's values and start at zero, so the first changes equal the first
	 * estimates.
	 */
	public static double[][] poisson(int N,double[] alpha, double[] lambda,int[] X,int[] freq,int m)throws InterruptedException, ExecutionException {
		double at[] = new double[m];
		double mt[] = new double[m];
		double change1[] = new double[m];
		double change2[] = new double[m];
		// update alpha[j] and lambda[j]
		double[] tmp;
		// Starting the changes at 1 makes at least one sweep run.
		Arrays.fill(change1, 1.0);
        Arrays.fill(change2, 1.0);
        // Total number of distinct k-mers, the denominator of the weights; only the first N
        // frequencies are counted.
        int sumf =0;
        for(int t =0; t< N; t++)
        	sumf = sumf + freq[t];

		while((( max(change1,m) > 0.00001)|( max(change2,m) > 0.00001))){
	        Arrays.fill(change1, 0.0);
	        Arrays.fill(change2, 0.0);
	        for(int k=0; k<m;k++){
	            tmp = alphatj_lambdaj(k,N,alpha,lambda,X,freq,m,sumf);
	            change1[k] = (at[k] - tmp[0])<0.0 ? (0.0-at[k] + tmp[0]): (at[k] - tmp[0]);
	            change2[k] = (mt[k] - tmp[1])<0.0 ? (0.0-mt[k] + tmp[1]): (mt[k] - tmp[1]);
	            at[k] = tmp[0];
	            mt[k] = tmp[1];
	        }
	        // Parameters are copied only after every component is updated, so all components in a
	        // sweep are computed from the same previous values.
	        for(int j2 =0; j2 < m; j2++){
	            alpha[j2]= at[j2];
	            lambda[j2] = mt[j2];
	        }
		}
		// The returned rows are the input arrays themselves, updated in place.
		double[][] out = new double[2][m];
		out[0] = alpha;
		out[1] = lambda;
		return out;
	}
	
	/**
	 * Replaces freq[p] for each index p below T, using p itself as the count. For each component,
	 * the frequencies of counts of at least four, weighted by Zij, are scaled by P(p)/(1 − P(count
	 * < 4)) under that component's Poisson; the sum over components is truncated to an int. A
	 * component whose probability below four is exactly one adds nothing.
	 */
	public static int[] updatefreq(double[] alpha,double[] lambda,int[] freq,int N,int[] X,int m,int T){
    	
	    for (int p =0; p < T; p++){
	        double p1tmp = 0.0;
	        double[] p1 = new double[m];
	        double[] pp1 = new double[m];
	        for (int t =0; t< m; t++){
	        	for (int k =0; k < N;k++){
	        		if (X[k] >=4)
	            		p1[t] = p1[t]+ Zij(t,alpha,lambda,X[k],m)*freq[k];
	        	}
	        	for (int k=0;k<4;k++)
	        		pp1[t] = pp1[t]+Math.exp(Pi(lambda[t],k));
	    		if ((1.0-pp1[t])!=0.0)
	    			p1tmp = p1tmp+(p1[t]*Math.exp(Pi(lambda[t],p))/(1-pp1[t]));
	    	}
        	freq[p] = (int)p1tmp;
	    }
	    return freq;
	}
	
	/**
	 * Expected number of k-mer occurrences assigned to each component, summing count × frequency ×
	 * Zij over all N counts; mainfile divides it by the component mean to get a genome size.
	 */
	public static double[] merAssign(double[] alpha,double[] lambda,int[] freq,int N,int[] X,int m){
		double[] p1 = new double[m];
		for (int t =0; t< m; t++){
			p1[t]= 0.0;
			for (int k =0; k < N;k++){
				p1[t] = p1[t]+ Zij(t,alpha,lambda,X[k],m)*freq[k]*X[k];
			}
		}
		return p1;
	}

	/**
	 * Same total using Zij2, where every component is weighted equally.
	 */
	public static double[] merAssign2(double[] alpha,double[] lambda,int[] freq,int N,int[] X,int m){
		double[] p1 = new double[m];
		for (int t =0; t< m; t++){
			p1[t]= 0.0;
			for (int k =0; k < N;k++){
				p1[t] = p1[t]+ Zij2(t,alpha,lambda,X[k],m)*freq[k]*X[k];
			}
		}
		return p1;
	}
	/**
	 * Weights print as percentages and means with two decimals, each followed by a tab; a weight
	 * of 0.125 prints as 12.50%.
	 */
	public static void printout(double[] alpha, double[] lambda, int m){
		MainMenu.textArea1.append("Predicted alpha: ");
		for(int k =0; k<m;k++)
		    MainMenu.textArea1.append(String.format("%.2f%%",alpha[k]*100.0) +"\t");
		MainMenu.textArea1.append("\n");
		
		MainMenu.textArea1.append("Predicted lambda: ");
		for(int k =0; k<m;k++)
			MainMenu.textArea1.append(String.format("%.2f",lambda[k]) +"\t");
		MainMenu.textArea1.append("\n");
	}


	/**
	 * The base name is the filename up to "_counts_freq"; getMedianVal reads the reads from it and
	 * counts from its "_counts" file, so the thread can start before the histogram is parsed.
	 */
	public static Object[] mainfile(String filename,int m)throws FileNotFoundException, IOException, InterruptedException, ExecutionException
	{ 
		// start a thread to get median occurrences
		Thread medianthread = new Thread(new getMedianVal(filename.split("_counts_freq")[0]));
        medianthread.start();

		String line;
		BufferedReader br = new BufferedReader(new FileReader(filename));
        // Skipping to the end counts line terminators, giving the line total; N leaves out the
        // first line, which is read on its own into X1 and freq1, so a five-line file gives N of
        // 4.
        LineNumberReader lnr = new LineNumberReader(new FileReader(new File(filename)));
        try {
	            lnr.skip(Long.MAX_VALUE);
	    } catch (IOException ex) {
	            Logger.getLogger(filename).log(Level.SEVERE, null, ex);
	    }
        int N = lnr.getLineNumber()-1;
        lnr.close();
		int[] X  = new int[N];
		int[] freq = new int [N];
		int p=0;
		line = br.readLine();
		// The first line, which holds the smallest count, is kept out of the initial fit.
		int X1 = Integer.parseInt(line.split(" ")[0]);
		int freq1= Integer.parseInt(line.split(" ")[1]);
	    line = br.readLine();
	    while (line != null){
	        	X[p] = Integer.parseInt(line.split(" ")[0]);
		        freq[p]= Integer.parseInt(line.split(" ")[1]);
		        p++;
		        line = br.readLine();
	    }
	    br.close();

	    double avgl = 1.0/m;
	    // inintialize alpha and lamda
	    double[] alpha = new double[m];
	    double[] lambda= new double[m];
	    // Weights start equal and means are spaced 10 apart: with m of 3 they are 10, 20 and 30.
	    for(p=0; p<m; p++){
	        alpha[p]= avgl;
	        lambda[p] = p*10+10;
	    }

	    // update alpha[j] and lambda[j]
	    double[][] out = poisson(N, alpha, lambda,X,freq,m);
	    alpha = out[0];
	    lambda = out[1];
	    MainMenu.textArea1.append("\nInitial predicted alpha, lambda:\n");
	    printout(alpha,lambda,m);
	    // Xnew places count 0 and the held-out first line ahead of the rest, so with counts 1, 2,
	    // 3, 4, … each index below T equals its count, which is the value updatefreq uses as the
	    // count.
	    int[] Xnew = new int[N+2];
	    Xnew[0] = 0;
	    Xnew[1] = X1;
	    int[] freqnew = new int[N+2];
	    freqnew[0] = 0;
	    freqnew[1] = freq1;
	    
	    // Xnew2 and freqnew2 hold the observed histogram, including the first line but with no
	    // count-0 entry; they feed the genome size estimates.
	    int[] Xnew2 = new int[N+1];
	    Xnew2[0] = X1;
	    
	    int[] freqnew2 = new int[N+1];
	    freqnew2[0] = freq1;
	    
	    int k =0;
	    for (k =0;k<N;k++){
	        Xnew[k+2] = X[k];
	        Xnew2[k+1] = X[k];
	        freqnew[k+2] = freq[k];
	        freqnew2[k+1] = freq[k];
	    }
	    /****** The extrapolation method is employed 
	     * to correct the frequencies of k-mers appeared zero,one, two or three times.
	     * Then the updated EM algorithm is employed again to get a more 
	     * accurate estimate of genome size.*/
	    MainMenu.textArea1.append("\nBegin to update frequency of k-mers that occur 0 to 3 times:...\n");
	    MainMenu.textArea1.append("(usually need a longer time)\n");
	    N = N +2;
	    // T is the index of the first count of at least four: with Xnew 0, 1, 2, 3, 4 it is 4, and
	    // it stays 0 when no count reaches four.
	    int T =0;
	    for(k =0;k<N;k++){
	    	if (Xnew[k] >=4){
	    		T = k;
	    		break;
	    	}
	    }
	    			
	    int[] prevFreq = new int[T];
	    int[] diffalg = new int[T];
	    Arrays.fill(diffalg, 100);		
		// Runs until no low-count frequency changes by more than one between passes; prevFreq
		// starts at zero, so the first pass measures each frequency against zero.
		while (max(diffalg,T) > 1){
			freqnew = updatefreq(alpha, lambda, freqnew,N, Xnew,m,T);
			for(k=0; k< T; k++){
				diffalg[k] = (prevFreq[k]- freqnew[k])<0? (freqnew[k]-prevFreq[k]): (prevFreq[k]- freqnew[k]);
				prevFreq[k] = freqnew[k];
			}
			out = poisson(N, alpha, lambda,Xnew,freqnew,m);
			alpha = out[0];
			lambda= out[1];
			}
		MainMenu.textArea1.append("\nPredicted alpha,lambda after updating frequency of k-mers that occur 0 to 3 times:...\n");
		printout(alpha,lambda,m);
		// N now equals the length of Xnew2 and freqnew2.
		N = N -1;
		// Keep only species whose predicted genome size is above 400K
			List tmpindex = new ArrayList();			double[] occurrences = merAssign(alpha,lambda,freqnew2,N,Xnew2,m);
			
				// Genome size here is assigned occurrences divided by the component mean:
				// 8,000,000 occurrences at mean 10 give 800,000, so that component is kept.
				for (k=0;k< occurrences.length;k++){
					if (occurrences[k]/lambda[k] > 400000.0)
						tmpindex.add(k);
				}
				
				int M = tmpindex.size();
				double[] alpha2 = new double[M];
				double[] lambda2= new double[M];
				for(k=0; k< M; k++){
					alpha2[k] =alpha[(int) tmpindex.get(k)];
					lambda2[k]=lambda[(int) tmpindex.get(k)];
				}

				m = M;
				// normalize 
			    alpha = Arrays.copyOfRange(alpha2, 0, m); 
			    lambda= Arrays.copyOfRange(lambda2, 0, m);
			    double alphasum = sum(alpha);
			    for(k=0; k< m;k++)
				    alpha[k] = alpha[k] / alphasum;
			    // print out all alpha lamda
			    try (PrintWriter writer = new PrintWriter(MainMenu.fileToBeProcessed+"_predictions", "UTF-8")) {
			    	// Final sizes use equal component weights; each weight is then replaced by the
			    	// component's share of all assigned occurrences, so 300 and 100 give 75% and
			    	// 25%.
			    	double[] occurrences2 = merAssign2(alpha,lambda,freqnew2,N,Xnew2,m);
			    	MainMenu.textArea1.append("\n***********************************\n");
			    	MainMenu.textArea1.append("\nPredicted genome size: ");
			    	writer.print("\nPredictions after EM algorithms: ");
			    	writer.print("\nPredicted genome size: ");
				    for (k=0;k< occurrences2.length;k++){
				    	MainMenu.textArea1.append(String.format("%.2f",occurrences2[k]/lambda[k]) + "\t ");
				    	writer.print(String.format("%.2f",occurrences2[k]/lambda[k]) + "\t ");
				    }
				    MainMenu.textArea1.append("\n");
				    writer.print("\n");
				    for (k=0;k< m;k++)
				    	alpha[k] = occurrences2[k]/sum(occurrences2);
				    writer.print("Predicted alpha: ");
				    for(k =0; k<m;k++){
					    	writer.print(String.format("%.2f%%",alpha[k]*100.0) +"\t");
				    }
					writer.print("\n");
					writer.print("Predicted lambda: ");
					for(k =0; k<m;k++){
						writer.print(String.format("%.2f",lambda[k]) +"\t");
					}
					writer.print("\n");
					printout(alpha, lambda, m);
					MainMenu.textArea1.append("\nThere are "+m+ " species predicted.\n");
					writer.print("\nThere are "+m + " species predicted.\n");
			} 
			// wait for the median thread to finish
			k = 0;
			// Polls until the median thread ends and prints the waiting message only on the first
			// pass; the thread reads the "_counts" file deleted below, so deletion has to come
			// after this.
			while(medianthread.isAlive()){
				if(k == 0)
					MainMenu.textArea1.append("\nWaiting for getting median occurrence...\n");
				k = 1;
			}
			// delete temporary files
		    File tmpfile = new File(filename.split("_counts_freq")[0]+"_0");
		    if (tmpfile.exists())
		    	tmpfile.delete();
		    tmpfile = new File(filename.split("_counts_freq")[0]+"_counts");
		    if (tmpfile.exists())
		    	tmpfile.delete();
		    tmpfile = new File(filename);
		    if (tmpfile.exists())
		    	tmpfile.delete();
		    MainMenu.textArea1.append("\n***********************************\n");
			return new Object[] {alpha,lambda};

	}
	
	
}
