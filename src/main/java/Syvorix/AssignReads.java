/*
 * Bins sequencing reads into m groups, using one order-4 Markov chain per group over the ACGT
 * alphabet, then estimates each group's genome size and share of reads. Each read is encoded as an
 * array of 5-mer ids followed by one leading 4-mer id. A first split comes from per-read median
 * values scored with PredictPara.Zij2, and reads that separate poorly go to an extra pool list at
 * index m. In each pass of mainAssign, every group's transition matrix and stationary 4-mer
 * probabilities are rebuilt from its members. After the first pass, members scoring at or below a
 * shrinking quantile are moved back into the pool, and every pool read goes to the group whose
 * chain scores it highest. The paired-end path pools k-mer counts from both mates,
 * reverse-complements the second mate, and assigns a read only when both ends pick the same group.
 */
package Syvorix;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import gui.MainMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * All members are static, and state passes between them as maps and Object[] bundles, so callers
 * must know each bundle's slot layout. For example, getCombination returns {k-mer to id, id to
 * k-mer}.
 */
public class AssignReads {
    /**
     * Builds the reverse complement by walking the string from its end and swapping A with T and G
     * with C. Any other character, including lower case, is copied unchanged, so rev("AACGT") is
     * "ACGTT" and rev("ANG") is "CNT".
     */
    public static String rev(String line){
        String revline="";
        for(int k=line.length()-1;k>-1;k--)
        {
            switch (line.substring(k,k+1)){
                case "A":
                    revline+="T";
                    break;
                case "T":
                    revline += "A";
                    break;
                case "G":
                    revline += "C";
                    break;
                case "C":
                    revline += "G";
                    break;
                default:
                    revline += line.substring(k,k+1);
                    break;
            }
        }
        return revline;
    }
    /**
     * Returns {k-mer to id, id to k-mer} for all 4-mers when r is 4 (256 entries) or all 5-mers
     * when r is 5 (1024 entries). Any other r gives an array of two nulls.
     */
    public static Object[] getCombination(int r) {
        String arr = "ACGT";
        Map<String, Integer> dataall = new HashMap<String, Integer>();
        Map<Integer,String> dataallid = new HashMap<Integer,String>();
        Object[] out1=new Object[2];
        if(r==4) { out1= comb1(arr, r, 0, dataall,dataallid); }
        else if(r==5) { out1=comb2(arr, r, 0, dataall,dataallid); }
        return out1;
    }
    /**
     * Enumerates 4-mers in ACGT-lexicographic order, so a 4-mer's id is 64i+16j+4k+p of its base
     * indices: "ACGT" gets 0*64+1*16+2*4+3 = 27, and "TTTT" gets 255. Each innermost pass appends
     * four bases, so with r equal to 4 every pass completes one k-mer and resets tmp.
     */
    public static Object[] comb1(String s, int r, int count, Map dataall,Map dataallid) {
        String tmp="";
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    for (int p = 0; p < 4; p++) {
                        tmp = tmp + s.charAt(i);
                        tmp = tmp + s.charAt(j);
                        tmp = tmp + s.charAt(k);
                        tmp = tmp + s.charAt(p);
                        if (tmp.length() == r) {
                            dataall.put(tmp,count);
                            dataallid.put(count,tmp);
                            count++;
                            tmp="";
                        }
                    }
                }
            }
        }
        Object[] out2 = {dataall,dataallid};
        return out2;
    }

    /**
     * Uses the same scheme for 5-mers, where the id is 256i+64j+16k+4p1+p2. So "AACGT" is 27,
     * "ACGTT" is 111, and the maps end with 1024 entries when r is 5.
     */
    public static Object[] comb2(String s, int r, int count, Map dataall,Map dataallid) {
        String tmp="";
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    for (int p1 = 0; p1 < 4; p1++) {
                        for (int p2 = 0; p2 < 4; p2++) {
                            tmp = tmp + s.charAt(i);
                            tmp = tmp + s.charAt(j);
                            tmp = tmp + s.charAt(k);
                            tmp = tmp + s.charAt(p1);
                            tmp = tmp + s.charAt(p2);
                            if (tmp.length() == r) {
                                dataall.put(tmp,count);
                                dataallid.put(count,tmp);
                                count++;
                                tmp="";
                            }
                        }
                    }
                }
            }
        }
        Object[] out2 = {dataall,dataallid};
        return out2;
    }

    /**
     * mers5 maps 5-mers and mers4 maps 4-mers to ids. The result has length-3 slots: a read of
     * length 10 gives 6 five-mer ids followed by one 4-mer id. A read shorter than 4 gives a
     * negative array size, and a base outside ACGT has no id, so the unboxing cast throws
     * NullPointerException.
     */
    public static int[] getMersForEachreads(String line,Map mers5,Map mers4){
        int k;
        int T=5;
        int out[]=new int[line.length()-T+2];
        // On exit k equals line.length()-4, the one slot left after the 5-mer ids.
        for(k=0;k<line.length()-T+1;k++)
        {
            out[k]=(Integer)mers5.get(line.substring(k,k+T));
        }
        // the last slot holds the id of the read's leading 4-mer
        out[k]=(Integer)mers4.get(line.substring(0,T-1));
        return out;
    }

    /**
     * Gives one value per group from PredictPara.Zij2 at this median. A median outside 2..99
     * leaves the array all zero, which getInitialVal treats as unassignable, so that read goes to
     * the pool.
     */
    public static double[] getMedianzij(int median,double[] alpha,double[] lambda){
        int m=alpha.length;
        double[] outzij=new double[m];
        if(median>1 && median<100) {
            for (int t = 0; t < m; t++) {outzij[t]= PredictPara.Zij2(t, alpha, lambda, median, m);}
        }
        return outzij;
    }

    /**
     * Averages the Zij2 values taken at the two mates' medians. The range test uses their mean, so
     * medians 1 and 2 (mean 1.5) pass, while 1 and 1 do not.
     */
    public static double[] getMedianzij(int median1,int median2,double[] alpha,double[] lambda){
        int m=alpha.length;
        double[] outzij=new double[m];
        double median=(median1+median2)*1.0/2;
        if(median>1 && median<100) {
            for (int t = 0; t < m; t++) {outzij[t]=(PredictPara.Zij2(t, alpha, lambda, median1, m) + PredictPara.Zij2(t, alpha, lambda, median2, m))/2;}
        }
        return outzij;
    }

    /**
     * medianValZij must be keyed 0..size-1, one entry per read. A read joins the group with the
     * largest value only if that value is nonzero and beats the next distinct value by at least
     * cutoffzij; otherwise it goes to the pool at index m. With values {0.7, 0.2, 0.1} and cutoff
     * 0.5 the gap is exactly 0.5, so the read goes to group 0.
     */
    public static List<List> getInitialVal(List<List> allval,Map medianValZij,double cutoffzij,int m){
        double[] maxvalall;
        for(int k=0;k<medianValZij.size();k++) {
            maxvalall = ((double[]) medianValZij.get(k));
            double maxval = PredictPara.max(maxvalall, m);
            int ind1 = PredictPara.maxindex(maxvalall, m);
            // Values equal to the maximum are skipped, so when every entry ties, the second
            // maximum stays at -Double.MAX_VALUE and the gap test passes.
            double secondmax = -Double.MAX_VALUE;
            for (int t = 0; t < m; t++) {
                if (maxvalall[t] >= secondmax && maxvalall[t] != maxval) {
                    secondmax = maxvalall[t];
                }
            }
            if (maxval != 0 && !(maxval - secondmax < cutoffzij)) {
                allval.get(ind1).add(k);
            }
            else allval.get(m).add(k);
        }
        return allval;
    }

    /**
     * Redoes the split from scratch, lowering the cutoff by 0.01 each time from 0.5, until at
     * least cut reads sit in the m groups and no group is empty. Returns {groups with pool, group
     * sizes}.
     */
    public static Object[] initialvalall(Map medianValZij,int m,double cut){
        double cutoffzij=0.5;
        List<List> allval = getvoidVal(m);
        int[] allvallen = getVallen(m,allval);
        // Empty lists give a minimum size of 0, so at least one split always runs.
        while (PredictPara.sum(allvallen) < cut || PredictPara.min(allvallen,m)<=0) {
            allval=getvoidVal(m);
            allval=getInitialVal(allval,medianValZij,cutoffzij,m);
            allvallen=getVallen(m, allval);
            cutoffzij=cutoffzij-0.01;
        }
        Object[] out=new Object[2];
        out[0]=allval;
        out[1]=allvallen;
        return out;
    }

    /**
     * Makes m+1 empty lists: one per group, plus the pool of unassigned reads at index m.
     */
    public static List<List> getvoidVal(int m){
        List<List> allval=new ArrayList<List>();
        for(int k=0;k<m+1;k++) {
            List val=new ArrayList();
            allval.add(k,val);
        }
        return allval;
    }

    /**
     * Returns the sizes of the m groups only; the pool at index m is not counted.
     */
    public  static int[] getVallen(int m,List<List> allval){
        int allvallen[]=new int[m];
        for(int k=0;k<m;k++)
        {
            allvallen[k]=allval.get(k).size();
        }
        return allvallen;
    }

    /**
     * N is the number of 4-mers, 256. Block T fills rows T*8..T*8+7 of the 4-mer order given by
     * mers4.keySet(), which getTransition must walk in the same order. Each row holds N transition
     * probabilities followed by 4 slots for the 5-mer ids of the nonzero entries, in column order.
     */
    public static  Map getTransitionsubf( List allval, Map out, int T,Map dball,HashMap allcounts,Map mers4,Map mers5){
        int N=mers4.size();
        int t;
        int[] tmpmer,tmpID;
        // Holds 8 rows, each with N probabilities followed by 4 id slots. Every 4-mer has exactly
        // four successors, one per next base, so four slots always suffice.
        double[][] transition=new double[8][N+4];
        String tmp="";
        int mers5ID=0;
        String[] mer4All = (String[]) mers4.keySet().toArray(new String[0]);
        for(int k=0;k<8;k++) {
            int tt=0;
            tmpmer=new int[N];
            tmpID=new int[N];
            for (t = 0; t < N; t++) {
                // Column t is a successor when its first three bases equal this row's last three.
                // The 5-mer joining them is the row's 4-mer plus the column's last base.
                if (mer4All[T*8 + k].substring(1, 4).equals(mer4All[t].substring(0, 3))) {
                    tmp = mer4All[T*8 + k] + mer4All[t].substring(3, 4);
                    mers5ID = (Integer)mers5.get(tmp);
                    tmpmer[t] = (Integer)allcounts.get(mers5ID);
                    tmpID[t]=mers5ID;
                }
            }
            for (t = 0; t < N; t++) {
                // A row none of whose 5-mers were counted stays zero.
                transition[k][t] = tmpmer[t] == 0 ? 0 : tmpmer[t] * 1.0 / PredictPara.sum(tmpmer);
                // For example, counts 3, 1, 0, 4 for the four successors give 3/8, 1/8, 0, 4/8.
                // The three nonzero ids then fill slots N..N+2 in column order, and getTransition
                // relies on that order to pair each id with its probability.
                if(transition[k][t]!=0.0) {transition[k][N+tt++]=tmpID[t];}
            }
        }
        // Stores the block under T in the caller's map, so blocks 0..31 together cover all 256
        // rows.
        out.put(T, transition);
        return out;
    }

    /**
     * Counts the 5-mer ids of all reads in allval, builds the 256 by 256 4-mer transition matrix,
     * and returns pr4 (4-mer id to stationary probability) and pr5 (5-mer id to transition
     * probability).
     */
    public static Object[] getTransition(List allval,Map dball,Map mers4,Map mers5) throws InterruptedException {
        int N=mers4.size();
        int t;
        int[] tmp;
        String[] mer4All = (String[]) mers4.keySet().toArray(new String[0]);
        double[][] transition=new double[N][N];
        HashMap<Integer,Double> pr4=new HashMap<Integer,Double>();
        HashMap<Integer,Double> pr5=new HashMap<Integer,Double>();
        HashMap<Integer,Integer> allcounts=new HashMap<Integer,Integer>();
        // Only the 5-mer ids are counted; the last slot holds the read's leading 4-mer id.
        for(int k=0;k<1024;k++){allcounts.put(k,0);}
        for(Object key:allval)
        {
            tmp = (int[]) dball.get(key);
            for (int k = 0; k < tmp.length - 1; k++) {
                // The map was filled for ids 0..1023, which is every 5-mer id, so this check holds
                // for any 5-mer id.
                if (allcounts.containsKey(tmp[k])) {
                    allcounts.put(tmp[k], allcounts.get(tmp[k]) + 1);
                }
            }
        }
        // The loop below reads the result as 32 blocks of 8 rows keyed 0..31. Those rows follow
        // the same keySet order of mers4 that getTransitionsubf walks.
        Map outtrans=getTransitionThreads.maintrans( allval,dball, allcounts,mers4,mers5);
        int pp=0;
        // Row pp is the 4-mer mer4All[pp]. pr5 pairs each nonzero probability with the next id
        // slot, so every counted 5-mer gets P(last base given leading 4-mer), while a 5-mer never
        // seen gets no entry.
        for(int k=0;k<32;k++) {
            double[][] tmpf = (double[][])outtrans.get(k);
            for (int k2 = 0; k2 < 8; k2++) {
                transition[pp++] = Arrays.copyOfRange(tmpf[k2], 0, tmpf[k2].length -4);
                int mm=0;
                for(t=0;t<tmpf[k2].length-4;t++){if(tmpf[k2][t]!=0.0)pr5.put((int) tmpf[k2][tmpf[k2].length -4+mm++],tmpf[k2][t]);}
            }
        }
        Matrix A = new Matrix(transition);
        // The stationary row vector pi satisfies pi P = pi, which is the same as P-transposed
        // times pi equals pi, hence the eigenvector of the transpose.
        A=A.transpose();
        // steady state of the chain from the eigenvector of the largest eigenvalue, which the
        // decomposition does not put first
        EigenvalueDecomposition e = A.eig();
        Matrix V=e.getV();
        double[] tmpout=new double[N];
        int p;
        int c=PredictPara.maxindex(e.getRealEigenvalues(),N);
        for(p=0;p<N;p++) {
            tmpout[p] = V.getArray()[p][c];
        }
        // Dividing by the sum scales the eigenvector to a total of 1 and also corrects a column
        // that came out all negative. pr4 is keyed by 4-mer id, not by position p.
        for(p=0;p<N;p++) { pr4.put((Integer) mers4.get(mer4All[p]), tmpout[p] / PredictPara.sum(tmpout)); }
        Object[] outpr=new Object[2];
        outpr[0]=pr4;
        outpr[1]=pr5;
        return outpr;
    }

    /**
     * In this paired-end form, k-mer counts pool both mates. dball1 and dball2 are keyed by the
     * same read indices, so every key in allval1 must also be in dball2. The matrix comes from
     * maintrans on the pooled counts and is read back as in the single-end form.
     */
    public static Object[] getTransition(List allval1,Map dball1,Map dball2,Map mers4,Map mers5) throws InterruptedException {
        int N=mers4.size();
        int t;
        int[] tmp;
        String[] mer4All = (String[]) mers4.keySet().toArray(new String[0]);
        double[][] transition=new double[N][N];
        HashMap<Integer,Double> pr4=new HashMap<Integer,Double>();
        HashMap<Integer,Double> pr5=new HashMap<Integer,Double>();
        HashMap<Integer,Integer> allcounts=new HashMap<Integer,Integer>();
        for(int k=0;k<1024;k++){allcounts.put(k,0);}
        for(Object key:allval1)
        {
            tmp = (int[]) dball1.get(key);
            for (int k = 0; k < tmp.length - 1; k++) {
                if (allcounts.containsKey(tmp[k])) {
                    allcounts.put(tmp[k], allcounts.get(tmp[k]) + 1);
                }
            }
        }
        // The second mate's 5-mers, already reverse-complemented by readFiles, are added to the
        // same counts.
        for(Object key:allval1)
        {
            tmp = (int[]) dball2.get(key);
            for (int k = 0; k < tmp.length - 1; k++) {
                if (allcounts.containsKey(tmp[k])) {
                    allcounts.put(tmp[k], allcounts.get(tmp[k]) + 1);
                }
            }
        }
        Map outtrans1=getTransitionThreads.maintrans( allval1,dball1, allcounts,mers4,mers5);
        int pp=0;
        for(int k=0;k<32;k++) {
            double[][] tmpf1 = (double[][])outtrans1.get(k);
            for (int k2 = 0; k2 < 8; k2++) {
                transition[pp++] = Arrays.copyOfRange(tmpf1[k2], 0, tmpf1[k2].length -4);
                int mm=0;
                for(t=0;t<tmpf1[k2].length-4;t++){if(tmpf1[k2][t]!=0.0)pr5.put((int) tmpf1[k2][tmpf1[k2].length-4+mm++],tmpf1[k2][t]);}
            }
        }

        Matrix A = new Matrix(transition);
        A=A.transpose();
        // steady state of the chain from the eigenvector of the largest eigenvalue, which the
        // decomposition does not put first
        EigenvalueDecomposition e = A.eig();
        Matrix V=e.getV();
        double[] tmpout=new double[N];
        int p;
        int c=PredictPara.maxindex(e.getRealEigenvalues(),N);
        for(p=0;p<N;p++) {
            tmpout[p] = V.getArray()[p][c];
        }
        for(p=0;p<N;p++) { pr4.put((Integer) mers4.get(mer4All[p]), tmpout[p] / PredictPara.sum(tmpout)); }
        Object[] outpr=new Object[2];
        outpr[0]=pr4;
        outpr[1]=pr5;
        return outpr;
    }


    /**
     * Maps each 5-mer id to the id of its reverse complement, for example 27 ("AACGT") to 111
     * ("ACGTT"). getScores uses this to score the opposite strand without re-encoding the read.
     */
    public static HashMap revid5(Map mers5id,Map mers5){
        HashMap<Integer,Integer> out=new HashMap<Integer,Integer>();
        for(Object key:mers5id.keySet()){
            out.put((Integer)key,(Integer)mers5.get(rev((String)mers5id.get(key))));
        }
        return out;
    }

    /**
     * Builds the same reverse-complement mapping for the 256 4-mer ids.
     */
    public static HashMap revid4(Map mers4id,Map mers4){
        HashMap<Integer,Integer> out=new HashMap<Integer,Integer>();
        for(Object key:mers4id.keySet()){
            out.put((Integer)key,(Integer)mers4.get(rev((String)mers4id.get(key))));
        }
        return out;
    }

    /**
     * Scores each read by the better of its forward and reverse-complement log-likelihood. An id
     * with no probability in pr4 or pr5 makes the unboxing throw, and a zero probability gives
     * negative infinity.
     */
    public static HashMap getScores(List allval,Map dball,Object[] data,Map revid5d, Map revid4d){
        int t;
        int[] tmp;
        HashMap pr4=(HashMap)data[0];
        HashMap pr5=(HashMap)data[1];
        HashMap<Integer,Double> scores=new HashMap<Integer,Double>();
        for(Object valkey:allval){
            tmp=(int[])dball.get(valkey);
            // log-likelihood of the read (A) and of its reverse complement (B)
            double tmpprobA = 0;
            double tmpprobB = 0;
            // B starts from the reverse complement of the leading 4-mer, then takes the 5-mers
            // from last to first. Reversing their order and complementing each one gives the
            // opposite strand's 5-mers in reading order.
            t=tmp.length-1;
            tmpprobB += Math.log((Double) pr4.get(revid4d.get(tmp[t--])));
            for(int p=0;p<tmp.length-1;p++){
                tmpprobA += Math.log((Double) pr5.get(tmp[p]));
                tmpprobB += Math.log((Double) pr5.get(revid5d.get(tmp[t--])));
            }
            tmpprobA += Math.log((Double) pr4.get(tmp[tmp.length - 1]));
            // The better strand's sum is divided by tmp.length-4. A 100-base read has 97 slots and
            // 96 five-mers, and its sum is divided by 93.
            scores.put((Integer)valkey,Math.max(tmpprobA,tmpprobB)/(tmp.length-4));
        }
        return scores;
    }

    /**
     * Reads fname as two-line records (header, then sequence) and fname+"_median" with one integer
     * per record, kept in step. Read p gets its k-mer ids in dball1 and its median-based values in
     * medianValZij, both under key p. The first split must place at least half of the N records;
     * the fourth result slot stays null.
     */
    public static Object[] readFiles(Object[] alphalambda,String fname,Map mers5,Map mers4) throws FileNotFoundException, IOException, InterruptedException, ExecutionException {
        double[] alpha=(double[])alphalambda[0];
        double[] lambda=(double[])alphalambda[1];
        int m=alpha.length;
        HashMap<Integer,int[]> dball1=new HashMap<Integer,int[]>();
        HashMap<Integer,double[]> medianValZij = new HashMap<Integer,double[]>();
        String line;
        int p=0;
        BufferedReader br=new BufferedReader(new FileReader(fname));
        BufferedReader br2=new BufferedReader(new FileReader(fname+"_median"));
        line=br.readLine();
        int N=0;//number of reads
        while(line!=null){
            // If the median file has fewer lines than there are records, readLine returns null and
            // trim throws.
            line=br2.readLine().trim();
            N++;
            if(line!=null) {
                medianValZij.put(p,getMedianzij(Integer.parseInt(line),alpha,lambda));
            }
            line=br.readLine();
            dball1.put(p,getMersForEachreads(line,mers5,mers4));
            p++;
            line=br.readLine();
        }
        br.close();
        br2.close();
        double cut=N*0.5;
        Object vallen[] = initialvalall(medianValZij,m,cut);
        Object[] outs=new Object[4];
        outs[0]=vallen[0];
        outs[1]=vallen[1];
        outs[2]=dball1;
        return outs;
    }

    /**
     * In this paired form, reads come from fname1 only, and each record's values average the
     * medians from fname1+"_median" and fname2+"_median". The fourth slot returns medianValZij for
     * the final fallback in mainAssign.
     */
    public static Object[] readFiles(Object[] alphalambda,String fname1,String fname2,Map mers5,Map mers4) throws FileNotFoundException, IOException, InterruptedException, ExecutionException {
        double[] alpha=(double[])alphalambda[0];
        double[] lambda=(double[])alphalambda[1];
        int m=alpha.length;
        HashMap<Integer,int[]> dball1=new HashMap<Integer,int[]>();
        HashMap<Integer,double[]> medianValZij = new HashMap<Integer,double[]>();
        String line;
        String line2;
        String line3;
        int p=0;
        BufferedReader br=new BufferedReader(new FileReader(fname1));
        BufferedReader br2=new BufferedReader(new FileReader(fname1+"_median"));
        BufferedReader br3=new BufferedReader(new FileReader(fname2+"_median"));
        line=br.readLine();
        int N=0;//number of reads
        while(line!=null){
            line2=br2.readLine().trim();
            line3=br3.readLine().trim();
            N++;
            if(line2!=null) {
                medianValZij.put(p,getMedianzij(Integer.parseInt(line2),Integer.parseInt(line3),alpha,lambda));
            }
            line=br.readLine();
            dball1.put(p,getMersForEachreads(line,mers5,mers4));
            p++;
            line=br.readLine();
        }
        br.close();
        br2.close();
        br3.close();
        double cut=N*0.5;
        Object vallen[] = initialvalall(medianValZij,m,cut);
        Object[] outs=new Object[5];
        outs[0]=vallen[0];
        outs[1]=vallen[1];
        outs[2]=dball1;
        outs[3]=medianValZij;
        return outs;
    }

    /**
     * Encodes the mate file with each sequence reverse-complemented first, keyed by the same
     * record index p as the first file, so both maps line up read for read.
     */
    public static HashMap readFiles(String fname,Map mers5,Map mers4) throws FileNotFoundException, IOException, InterruptedException, ExecutionException {
        HashMap<Integer,int[]> dball1=new HashMap<Integer,int[]>();
        String line;
        int p=0;
        BufferedReader br=new BufferedReader(new FileReader(fname));
        line=br.readLine();
        while(line!=null){
            line=br.readLine();
            dball1.put(p,getMersForEachreads(rev(line),mers5,mers4));
            p++;
            line=br.readLine();
        }
        br.close();
        return dball1;
    }


    /**
     * Moves every member of group k scoring at or below cuts[k] into the pool. Keys are copied to
     * an array first because the loop changes the lists. valID is typed Object, so remove(Object)
     * drops it by value, not by index.
     */
    public static List<List> updateval(List<List> allval,Map<Integer,HashMap> allvalscores,int m,double cuts[]){
        for(int k=0;k<m;k++) {
            for(Object valID:allvalscores.get(k).keySet().toArray()) {
                if((Double)allvalscores.get(k).get(valID)<=cuts[k]){allval.get(m).add(valID);allval.get(k).remove(valID);}
            }
        }
        return allval;
    }

    /**
     * In this paired form, a read leaves its group if either end's score is at or below that end's
     * cut.
     */
    public static List<List> updateval(List<List> allval1,Map<Integer,HashMap> allvalscores1,Map<Integer,HashMap> allvalscores2,int m,double cuts1[],double cuts2[]){
        for(int k=0;k<m;k++) {
            for(Object valID:allvalscores1.get(k).keySet().toArray()) {
                if((Double)allvalscores1.get(k).get(valID)<=cuts1[k] || (Double)allvalscores2.get(k).get(valID)<=cuts2[k])
                {allval1.get(m).add(valID);allval1.get(k).remove(valID);}
            }
        }
        return allval1;
    }

    /**
     * Single-end driver. fname holds two-line records, fname+"_median" holds one median per
     * record, and alph is {alpha, lambda} with one entry per group.
     */
    public static void mainAssign(Object[] alph,String fname) throws FileNotFoundException, IOException, InterruptedException, ExecutionException {
        List<List> allval;
        int[] allvallen;
        MainMenu.textArea1.append("\nAssign reads to m groups....\n");
        Object[] data;
        double[] alpha=(double[])alph[0];
        double[] lambda=(double[])alph[1];
        int m=alpha.length;
        int k=0;
        int Nmer=5;
        Object[] mersout1=getCombination(Nmer);
        Map mers5=(Map)mersout1[0];
        Map mers5id=(Map)mersout1[1];
        Object[] mersout2=getCombination(Nmer-1);
        Map mers4=(Map)mersout2[0];
        Map mers4id=(Map)mersout2[1];
        HashMap revid5d=revid5(mers5id,mers5);
        HashMap revid4d=revid4(mers4id,mers4);
        data = readFiles(alph,fname,mers5,mers4);
        allval=(List)data[0];
        allvallen=(int[])data[1];
        Map dball1=(Map)data[2];
        int numOFReads=dball1.size();
        double[] cuts = new double[m];
        HashMap<Integer,Double> scores1;
        HashMap<Integer,HashMap> allvalscores=new HashMap<Integer,HashMap>();
        HashMap<Integer,HashMap> lastvalscores1=new HashMap<Integer,HashMap>();
        int vallen1=PredictPara.max(allvallen,m);
        // Setting loopval to twice the largest group makes the first relative change 0.5, so the
        // first pass always runs. At most ten passes follow, stopping once the largest group
        // changes by no more than 1% within a pass.
        int loopval=vallen1*2;
        int maxindex;
        MainMenu.textArea1.append("\nStart training Markov Chain until it coverage....\n");
        int steps=-1;
        HashMap<Integer,String[]> allseq1=new HashMap<Integer,String[]>();
        while(steps<9 && Math.abs(loopval-vallen1)*1.0/loopval>0.01){
            steps++;
            if(steps==0) MainMenu.textArea1.append("\nloop "+steps+"....\n");
            allvallen=getVallen(m,allval);
            loopval=PredictPara.max(allvallen,m);
            // From the second pass on, the pool was cleared at the end of the previous pass. So
            // this step always demotes reads, using that pass's scores and cuts.
            if(allval.get(m).isEmpty()) allval=updateval(allval,allvalscores,m,cuts);
            lastvalscores1=new HashMap<Integer,HashMap>();
            allvalscores=new HashMap<Integer,HashMap>();
            for(k=0;k<m;k++){
                data=getTransition(allval.get(k),dball1,mers4,mers5);
                scores1=getScores(allval.get(k),dball1,data,revid5d,revid4d);
                allvalscores.put(k,scores1);
                Object[] tmp1= scores1.values().toArray();
                Arrays.sort(tmp1);
                // The cut is a lower quantile of the group's own scores that halves each pass, at
                // index len*10/(2^steps*100). With 500 members that is the 51st smallest score at
                // step 0 and the 26th at step 1.
                cuts[k]=(double)tmp1[tmp1.length*10/((int)Math.pow(2,steps)*100)];
                // Pool reads are scored against every group's chain so the groups can be compared
                // below.
                scores1=getScores(allval.get(m),dball1,data,revid5d,revid4d);
                lastvalscores1.put(k,scores1);
            }
            // Every group scored the same pool, so group 0's key set lists all pool reads. Each
            // read goes to the group with the highest score, and that score is kept for the next
            // demotion.
            Object[] vallast=lastvalscores1.get(0).keySet().toArray();
            for(Object eachval:vallast){
                int valID = (int)eachval;
                double[] tmp1=new double[m];
                for(k=0;k<m;k++){
                    tmp1[k]=(double)lastvalscores1.get(k).get(valID);
                }
                maxindex=PredictPara.maxindex(tmp1,m);
                allval.get(maxindex).add(valID);
                allvalscores.get(maxindex).put(valID,PredictPara.max(tmp1,m));
            }
            allvallen=getVallen(m,allval);
            vallen1=PredictPara.max(allvallen,m);
            allval.get(m).clear();
        }
        MainMenu.textArea1.append("\nWrite reads into "+alpha.length+" files....\n");
        // Old group files are deleted because the writers below open them in append mode.
        for(k=0;k<m;k++) {
            File tmpfile1 = new File(fname+"_species_"+k);
            if (tmpfile1.exists()) {tmpfile1.delete();}
        }
        BufferedReader br1=new BufferedReader(new FileReader(fname));
        String line=br1.readLine();
        int ids=0;
        // Numbers each ">" header and the line after it in file order. These numbers match
        // readFiles' record indices only when every record is exactly two lines.
        while(line!=null){
            if(line.startsWith(">")){
                String[] tmp=new String[2];
                tmp[0]=line;
                line=br1.readLine();
                tmp[1]=line;
                allseq1.put(ids,tmp);
                ids++;
            }
            line=br1.readLine();
        }
        br1.close();
        for(k=0;k<m;k++) {
            // The score map's keys are the group's members plus the pool reads it gained in the
            // last pass.
            Object[] tmp = allvalscores.get(k).keySet().toArray();
            try (FileWriter writer1 = new FileWriter(fname + "_species_" + k, true)) {
                for (Object id : tmp) {
                    writer1.write(allseq1.get((int) id)[0] + "\n");
                    writer1.write(allseq1.get((int) id)[1] + "\n");
                }
                writer1.close();
            }
        }
        MainMenu.textArea1.append("\n***********************************\n");
        MainMenu.textArea1.append("\nBegin predict the genome size, alpha from reads assignments...\n");
        double[] alphatmp=new double[m];
        double[] gsize=new double[m];
        String line1;
        for(k=0;k<m;k++) {
            long allfreqcounts=0;
            // The file whose name ends in _counts_freq is read back with two numbers per line, and
            // their products are summed. For example, lines "10 3" and "20 2" give 70, and with
            // lambda 7 the size is 10.
            GetCountFreq.CountFreq(m,fname+"_species_"+k);
            // This is the share of group k among all encoded reads.
            alphatmp[k] = allvalscores.get(k).size()*1.0/numOFReads;
            BufferedReader br = new BufferedReader(new FileReader(fname+"_species_"+k+"_counts_freq"));
            line1 = br.readLine();
            while(line1!=null){
                allfreqcounts+=Long.parseLong(line1.split(" ")[0])*Integer.parseInt(line1.split(" ")[1]);
                line1=br.readLine();
            }
            br.close();
            gsize[k] = allfreqcounts/lambda[k];
            // Removes the intermediate count files; the group read files stay.
            File tmpfile= new File(fname+"_species_"+k+"_0");
            if(tmpfile.exists()){tmpfile.delete();}
            tmpfile= new File(fname+"_species_"+k+"_0");
            if(tmpfile.exists()){tmpfile.delete();}
            tmpfile= new File(fname+"_species_"+k+"_counts");
            if(tmpfile.exists()){tmpfile.delete();}
            tmpfile= new File(fname+"_species_"+k+"_counts_freq");
            if(tmpfile.exists()){tmpfile.delete();}
        }
        try {
            String filename = fname+"_predictions";
            // Opens in append mode, so earlier predictions in the file are kept.
            FileWriter writer = new FileWriter(filename, true);
            MainMenu.textArea1.append("\nFinally predicted genome size: ");
            writer.write("\nPrediction after reads binning: ");
            writer.write("\nPredicted genome size: ");
            for(k=0;k<m;k++) {MainMenu.textArea1.append(String.format("%.2f", gsize[k]) + "\t ");writer.write(String.format("%.2f", gsize[k]) + "\t ");}
            MainMenu.textArea1.append("\n");writer.write("\n");writer.write("Predicted alpha: ");
            for(k=0;k<m;k++){writer.write(String.format("%.2f%%",alphatmp[k]*100)  + "\t");}
            writer.write("\n");writer.write("Predicted lambda: ");
            for(k=0;k<m;k++){writer.write(String.format("%.2f",lambda[k])  + "\t");}
            writer.write("\n");
            PredictPara.printout(alphatmp,lambda,m);
            writer.close();
        } catch (IOException ioe) { System.err.println("IOException: " + ioe.getMessage());}
        allvalscores=null;
        lastvalscores1=null;
        allval=null;
        System.gc();
    }

    /**
     * Paired-end driver: fname1 and fname2 are the two mate files. The base name before "_end"
     * locates fname+"_end1" and fname+"_end2", which supply the reads written out.
     */
    public static void mainAssign(Object[] alph1, String fname1,String fname2) throws FileNotFoundException, IOException, InterruptedException, ExecutionException {
        List<List> allval1;
        int[] allvallen1;
        MainMenu.textArea1.append("\nAssign reads to m groups....\n");
        Object[] data;
        // For "sample_end1" the base name is "sample".
        String fname=fname1.split("_end")[0];
        double[] alpha=(double[])alph1[0];
        double[] lambda=(double[])alph1[1];
        int m=alpha.length;
        int k=0;
        int Nmer=5;
        Object[] mersout1=getCombination(Nmer);
        Map mers5=(Map)mersout1[0];
        Map mers5id=(Map)mersout1[1];
        Object[] mersout2=getCombination(Nmer-1);
        Map mers4=(Map)mersout2[0];
        Map mers4id=(Map)mersout2[1];
        HashMap revid5d=revid5(mers5id,mers5);
        HashMap revid4d=revid4(mers4id,mers4);
        data = readFiles(alph1,fname1,fname2,mers5,mers4);
        allval1=(List)data[0];
        allvallen1=(int[])data[1];
        Map dball1=(Map)data[2];
        int numOFReads=dball1.size();
        HashMap<Integer,double[]> medianValZij=(HashMap<Integer,double[]>)data[3];
        HashMap dball2=readFiles(fname2,mers5,mers4);
        BufferedReader br1=new BufferedReader(new FileReader(fname+"_end1"));
        BufferedReader br2=new BufferedReader(new FileReader(fname+"_end2"));
        String line=br1.readLine();
        String line2=br2.readLine();
        HashMap<Integer,String[]> allseq1=new HashMap<Integer,String[]>();
        HashMap<Integer,String[]> allseq2=new HashMap<Integer,String[]>();
        int ids=0;
        // Both mate files are read in lockstep. The second file's line is taken as the mate header
        // without checking that it starts with ">".
        while(line!=null){
            if(line.startsWith(">")){
                String[] tmp=new String[2];
                String[] tmp2=new String[2];
                tmp[0]=line;
                line=br1.readLine();
                tmp[1]=line;
                tmp2[0]=line2;
                line2=br2.readLine();
                tmp2[1]=line2;
                allseq1.put(ids,tmp);
                allseq2.put(ids,tmp2);
                ids++;
            }
            line=br1.readLine();
            line2=br2.readLine();
        }
        br1.close();
        br2.close();

        double[] cuts1 = new double[m];
        double[] cuts2 = new double[m];
        double[] tmpscores;
        HashMap<Integer,Double> scores1;
        HashMap<Integer,HashMap> allvalscores1=new HashMap<Integer,HashMap>();
        HashMap<Integer,HashMap> allvalscores2=new HashMap<Integer,HashMap>();
        HashMap<Integer,HashMap> lastvalscores1=new HashMap<Integer,HashMap>();
        HashMap<Integer,HashMap> lastvalscores2=new HashMap<Integer,HashMap>();
        // Holds reads whose two ends picked different groups in the last pass. They return to the
        // pool at the next demotion, and any still pending after the final pass fall back to their
        // median-based group.
        List unassigned=new ArrayList<>();
        int vallen1=PredictPara.sum(allvallen1);
        int loopval=vallen1/2;
        int maxindex1;
        int maxindex2;
        int cuts=10;
        MainMenu.textArea1.append("\nStart training Markov Chain until it coverage....\n");
        int steps=-1;
        // Stops once the total number of assigned reads grows by 0.05% or less; loopval starts at
        // half the total so the first test passes.
        while(steps<9 && (vallen1-loopval)*1.0/loopval>0.0005){
            steps++;
            if(steps==0) MainMenu.textArea1.append("\nloop "+steps+"....\n");
            // loopval is the total measured before demotion and vallen1 the total after
            // reassignment, so the loop test measures one pass's net growth.
            if(allval1.get(m).isEmpty()){
                allvallen1=getVallen(m,allval1);
                loopval=PredictPara.sum(allvallen1);
                allval1=updateval(allval1,allvalscores1,m,cuts1);
                allval1.get(m).addAll(unassigned);
            }
            allvalscores1.clear();allvalscores2.clear();
            lastvalscores1=new HashMap<Integer,HashMap>();
            lastvalscores2=new HashMap<Integer,HashMap>();
            for(k=0;k<m;k++){
                // Chains are trained on counts from both ends, but group members and their cut are
                // scored on the first end's encoding only.
                data=getTransition(allval1.get(k),dball1,dball2,mers4,mers5);
                scores1=getScores(allval1.get(k),dball1,data,revid5d,revid4d);
                allvalscores1.put(k,scores1);
                tmpscores=scores1.values().stream().mapToDouble(Number::doubleValue).sorted().toArray();
                cuts1[k]=tmpscores[tmpscores.length*cuts/((int)Math.pow(2,steps)*100)];
                scores1=getScores(allval1.get(m),dball1,data,revid5d,revid4d);
                lastvalscores1.put(k,scores1);
                // Pool reads are also scored on the second end, using the same chain.
                scores1=getScores(allval1.get(m),dball2,data,revid5d,revid4d);
                lastvalscores2.put(k,scores1);
            }
            unassigned.clear();
            Object[] vallast=lastvalscores1.get(0).keySet().toArray();
            for(Object eachval:vallast){
                int valID = (int)eachval;
                double[] tmp1=new double[m];
                double[] tmp2=new double[m];
                for(k=0;k<m;k++){
                    tmp1[k]=(double)lastvalscores1.get(k).get(valID);
                    tmp2[k]=(double)lastvalscores2.get(k).get(valID);
                }
                // When the ends agree, the read keeps the larger of the two best scores for the
                // next demotion.
                double maxval1=PredictPara.max(tmp1,m); double maxval2=PredictPara.max(tmp2,m);
                maxindex1=PredictPara.maxindex(tmp1,m); maxindex2=PredictPara.maxindex(tmp2,m);
                // assign only when both ends agree on the group
                if(maxindex1==maxindex2){
                    allval1.get(maxindex1).add(valID);
                    allvalscores1.get(maxindex1).put(valID,Math.max(maxval1,maxval2));
                }
                else unassigned.add(valID);
            }
            allvallen1=getVallen(m,allval1);
            vallen1=PredictPara.sum(allvallen1);
            allval1.get(m).clear();
        }
        // Reads that still disagree after the last pass go to the group with the largest
        // median-based value.
        for(Object eachval:unassigned){
            int valID = (int)eachval;
            maxindex1=PredictPara.maxindex(medianValZij.get(valID),m);
            allval1.get(maxindex1).add(valID);
        }
        MainMenu.textArea1.append("\nWrite reads into "+alpha.length+" files....\n");
        for(k=0;k<m;k++) {
            File tmpfile1 = new File(fname+"_species_"+k);
            if (tmpfile1.exists()) {tmpfile1.delete();}
            tmpfile1 = new File(fname+"_species_single_"+k);
            if (tmpfile1.exists()) {tmpfile1.delete();}
        }
        // _species_k receives both mates of each read, end 1 then end 2. _species_single_k
        // receives end 1 only and feeds the genome size count.
        for(k=0;k<m;k++) {
            List tmp2=allval1.get(k);
            try (FileWriter writer2 = new FileWriter(fname + "_species_" + k, true);
                 FileWriter writer3 = new FileWriter(fname + "_species_single_" + k, true)) {
                for (Object id : tmp2) {
                    writer2.write(allseq1.get((int) id)[0] + "\n");
                    writer2.write(allseq1.get((int) id)[1] + "\n");
                    writer3.write(allseq1.get((int) id)[0] + "\n");
                    writer3.write(allseq1.get((int) id)[1] + "\n");
                    writer2.write(allseq2.get((int) id)[0] + "\n");
                    writer2.write(allseq2.get((int) id)[1] + "\n");
                }
                writer2.close();writer3.close();
            }
        }
        MainMenu.textArea1.append("\n***********************************\n");
        MainMenu.textArea1.append("\nBegin to predict the genome size, alpha from reads assignments...\n");
        double[] alphatmp=new double[m];
        double[] gsize=new double[m];
        String line1;
        for(k=0;k<m;k++) {
            long allfreqcounts=0;
            GetCountFreq.CountFreq(m,fname+"_species_single_"+k);
            // Here the share comes from the group lists, which include the fallback reads.
            alphatmp[k] = allval1.get(k).size()*1.0/numOFReads;
            BufferedReader br = new BufferedReader(new FileReader(fname+"_species_single_"+k+"_counts_freq"));
            line1 = br.readLine();
            while(line1!=null){
                allfreqcounts+=Long.parseLong(line1.split(" ")[0])*Integer.parseInt(line1.split(" ")[1]);
                line1=br.readLine();
            }
            br.close();
            gsize[k] = allfreqcounts/lambda[k];
        }
        try {
            String filename = fname+"_predictions";
            FileWriter writer = new FileWriter(filename, true);
            MainMenu.textArea1.append("\nFinally predicted genome size: ");
            writer.write("\nPrediction after reads binning: ");
            writer.write("\nPredicted genome size: ");
            for(k=0;k<m;k++) {MainMenu.textArea1.append(String.format("%.2f", gsize[k]) + "\t ");writer.write(String.format("%.2f", gsize[k]) + "\t ");}
            MainMenu.textArea1.append("\n");writer.write("\n");writer.write("Predicted alpha: ");
            for(k=0;k<m;k++){writer.write(String.format("%.2f%%",alphatmp[k]*100)  + "\t");}
            writer.write("\n");writer.write("Predicted lambda: ");
            // The single-end intermediate files are removed while lambda is written; the paired
            // _species_k files stay.
            for(k=0;k<m;k++){writer.write(String.format("%.2f",lambda[k])  + "\t");
                File tmpfile= new File(fname+"_species_single_"+k);
                if(tmpfile.exists()){tmpfile.delete();}
                tmpfile= new File(fname+"_species_single_"+k+"_counts");
                if(tmpfile.exists()){tmpfile.delete();}
                tmpfile= new File(fname+"_species_single_"+k+"_counts_freq");
                if(tmpfile.exists()){tmpfile.delete();}
            }
            writer.write("\n");
            PredictPara.printout(alphatmp,lambda,m);
            writer.close();
        } catch (IOException ioe) { System.err.println("IOException: " + ioe.getMessage());}
        allvalscores1=null;
        allval1=null;
        System.gc();
    }
}
