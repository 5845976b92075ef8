/*
 * A Swing window that collects a reads FASTA path, a paired-end flag, the k-mer length and m, then
 * runs filtering, k-mer counting, parameter prediction and read assignment in that order on a
 * background thread. The steps pass data to each other through files named by adding a suffix to
 * the input path (_filtered, _counts_freq, _median, _predictions). They also share the static
 * fields merlength and fileToBeProcessed, so runPipeline must set both before it calls the later
 * steps.
 */
package gui;

import Syvorix.AssignReads;
import Syvorix.GetCountFreq;
import Syvorix.PredictPara;
import Syvorix.filterReads;
import Syvorix.getMedianVal;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: choose a reads FASTA file, set the k-mer length and the number of mixture
 * components m, and run the whole pipeline; every message goes to the log textArea1.
 */
public class MainMenu extends JFrame {

	/** The log that every step appends to. */
	public static JTextArea textArea1 = new JTextArea(25, 80);
	/** The k-mer length handed to the counter. */
	public static String merlength = "20";
	/** The name in front of "_predictions". */
	public static String fileToBeProcessed;

	private final JTextField readsField = new JTextField(35);
	private final JCheckBox pairedBox = new JCheckBox("Paired-end: the ends are <base>_end1 and <base>_end2");
	/**
	 * Starts from whatever value the static merlength holds when the window is built.
	 */
	private final JTextField kField = new JTextField(merlength, 4);
	private final JTextField mField = new JTextField("4", 4);

	public MainMenu() {
		super("Metagenomic reads: species, abundance, genome size and binning");
		JButton chooseButton = new JButton("Choose...");
		chooseButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(new File("."));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				readsField.setText(chooser.getSelectedFile().getPath());
		});
		JButton runButton = new JButton("Run");
		// The field values are read here, on the event thread. The pipeline then runs on its own
		// thread so the window stays responsive. Any exception is appended to the log instead of
		// being thrown, including the one parseInt raises for a non-numeric m.
		runButton.addActionListener(e -> {
			final String reads = readsField.getText().trim();
			final boolean paired = pairedBox.isSelected();
			final String k = kField.getText();
			final String m = mField.getText();
			new Thread(() -> {
				try {
					runPipeline(reads, paired, k, Integer.parseInt(m.trim()));
				} catch (Exception ex) {
					textArea1.append("\nError: " + ex + "\n");
				}
			}).start();
		});

		JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row1.add(new JLabel("Reads FASTA file:"));
		row1.add(readsField);
		row1.add(chooseButton);
		JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row2.add(pairedBox);
		JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row3.add(new JLabel("k-mer length:"));
		row3.add(kField);
		row3.add(new JLabel("m (mixture components to start from):"));
		row3.add(mField);
		row3.add(runButton);
		JPanel top = new JPanel(new GridLayout(3, 1));
		top.add(row1);
		top.add(row2);
		top.add(row3);

		textArea1.setEditable(false);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(textArea1), BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	/**
	 * The whole pipeline, as the Run button calls it. Single-end: readsFile is the reads; paired-end:
	 * readsFile names either end, and the ends are read from base + "_end1" and base + "_end2", base
	 * being the name before "_end".
	 */
	public static void runPipeline(String readsFile, boolean paired, String kmerLength, int m) throws Exception {
		if (readsFile == null || readsFile.isEmpty()) {
			textArea1.append("\nPlease choose a reads file first.\n");
			return;
		}
		// This must be set before counting, because the counter takes the k-mer length from this
		// shared static and not from a parameter; GetCountFreqTest sets it to 3 before CountFreq
		// and gets 3-mers.
		merlength = kmerLength.trim();
		if (!paired) {
			String filtered = readsFile + "_filtered";
			fileToBeProcessed = filtered;
			textArea1.append("\nFiltering reads of " + readsFile + "....\n");
			filterReads.mainfilter(readsFile);
			textArea1.append("\nCounting k-mers....\n");
			// Writes filtered + "_counts_freq", which PredictPara reads next; alph is passed to
			// the assignment step unchanged.
			GetCountFreq.CountFreq(m, filtered);
			Object[] alph = PredictPara.mainfile(filtered + "_counts_freq", m);
			AssignReads.mainAssign(alph, filtered);
		}
		else {
			// Everything before the first "_end" is the base, so both "/data/s_end1" and
			// "/data/s_end2" give "/data/s".
			String base = readsFile.split("_end")[0];
			String end1 = base + "_end1_filtered";
			String end2 = base + "_end2_filtered";
			fileToBeProcessed = base;
			textArea1.append("\nFiltering reads of " + base + "_end1 and " + base + "_end2....\n");
			filterReads.mainfilter(base + "_end1");
			filterReads.mainfilter(base + "_end2");
			textArea1.append("\nCounting k-mers of the second end....\n");
			// The second end is counted only so that getMedianVal can write its per-read medians
			// to end2 + "_median". Its two count files are then deleted, while the first end's
			// count files are kept for the prediction below.
			GetCountFreq.CountFreq(m, end2);
			new getMedianVal(end2).run();
			new File(end2 + "_counts").delete();
			new File(end2 + "_counts_freq").delete();
			textArea1.append("\nCounting k-mers of the first end....\n");
			GetCountFreq.CountFreq(m, end1);
			Object[] alph = PredictPara.mainfile(end1 + "_counts_freq", m);
			AssignReads.mainAssign(alph, end1, end2);
		}
		textArea1.append("\nDone. The predictions are in " + fileToBeProcessed + "_predictions.\n");
	}

	/**
	 * The window is built and shown on the Swing event thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new MainMenu().setVisible(true));
	}
}
