/*
 * Drives the neural network verbs end to end through NQLTestSupport.run. Each test writes its
 * training and input files into a JUnit temporary folder. Its script creates or opens a network,
 * trains it, and writes results with processneural. The test then compares the output file with
 * exact expected text. Tests that save, close and reopen a network check that the learnt behaviour
 * survives the file. The local run helper fails on any script error, so tests that expect errors
 * call NQLTestSupport.run directly and check the count and the messages.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Neural network verbs, run as scripts.
 */
public class NeuralTest {

  /**
   * A fresh folder for each test, removed afterwards, so names such as in.dat and out.txt can
   * repeat between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes text to name in the temporary folder and returns its full path, which the scripts embed
   * inside quotes.
   */
  private String file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes());
    return f.getPath();
  }

  /**
   * Path for a file the script itself will create; nothing is written here.
   */
  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  private static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  /**
   * Runs a script and asserts it made no errors, with the error log as the failure message.
   */
  private static NQLTestSupport.Result run(String script) throws Exception {
    NQLTestSupport.Result r = NQLTestSupport.run(script);
    assertEquals(r.errorLog, 0, r.errors);
    return r;
  }

  @Test
  public void adalineLearnsAndAndGivesTheSameAnswersAfterSaveAndOpen() throws Exception {
    // Each row holds two inputs and then the target, with -1 for false, so only 1 1 maps to 1.
    String train = file("and.dat", "-1 -1 -1\n-1 1 -1\n1 -1 -1\n1 1 1\n");
    String in = file("in.dat", "-1 -1\n-1 1\n1 -1\n1 1\n");
    run("neuraltimeout 10\n"
        + "createneural \"adaline\", 2\n"
        + "trainneural \"" + train + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out1.txt") + "\"\n"
        + "saveneural \"" + path("and.net") + "\"\n"
        + "closeneural\n"
        + "openneural \"adaline\", \"" + path("and.net") + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out2.txt") + "\"\n"
        + "closeneural\n");
    // Both runs must give the same four outputs, showing that saveneural and openneural keep the
    // trained network.
    assertEquals("-1.0\n-1.0\n-1.0\n1.0\n", read(path("out1.txt")));
    assertEquals("-1.0\n-1.0\n-1.0\n1.0\n", read(path("out2.txt")));
  }

  @Test
  public void binaryFormAndSecondTrainingArgument() throws Exception {
    // "=n" gives the inputs as the bits of n; trainneural with two arguments still trains.
    String train = file("and.dat", "=0 -1\n=1 -1\n=2 -1\n=3 1\n");
    // =3 sets both bits and is the only row with target 1, so the expected outputs match the AND
    // test above.
    String in = file("in.dat", "=0\n=1\n=2\n=3\n");
    run("neuraltimeout 5\n"
        + "createneural \"adaline\", 2\n"
        + "trainneural \"" + train + "\", \"x\"\n"
        + "processneural \"" + in + "\", \"" + path("out.txt") + "\"\n"
        + "closeneural\n");
    assertEquals("-1.0\n-1.0\n-1.0\n1.0\n", read(path("out.txt")));
  }

  @Test
  public void backpropLearnsXor() throws Exception {
    // XOR is not linearly separable, unlike AND; the rows give two inputs and one target, matching
    // the 2 and 1 passed to createneural.
    String train = file("xor.dat", "0 0 0\n0 1 1\n1 0 1\n1 1 0\n");
    String in = file("in.dat", "0 0\n0 1\n1 0\n1 1\n");
    run("neuraltimeout 20\n"
        + "createneural \"backprop\", 2, 4, 1\n"
        + "trainneural \"" + train + "\"\n"
        + "saveneural \"" + path("xor.net") + "\"\n"
        + "closeneural\n"
        + "openneural \"backprop\", \"" + path("xor.net") + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out.txt") + "\"\n"
        + "closeneural\n");
    // The compare is exact, so processed outputs must come out as 0.0 or 1.0, not as raw
    // activations.
    assertEquals("0.0\n1.0\n1.0\n0.0\n", read(path("out.txt")));
  }

  @Test
  public void kohonenPutsTwoClustersOnDifferentUnits() throws Exception {
    // Two clusters of three points each, one near (0.1, 0.1) and one near (0.9, 0.9).
    String train = file("k.dat", "0.1 0.1\n0.15 0.05\n0.05 0.1\n0.9 0.9\n0.95 0.85\n0.85 0.9\n");
    String in = file("in.dat", "0.1 0.12\n0.12 0.1\n0.9 0.88\n");
    run("createneural \"kohonen\", 2, 3, 3\n"
        + "trainneural \"" + train + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out.txt") + "\"\n"
        + "closeneural\n");
    // Each result is an empty line, then "Outputs: composite=.., row=.., col=..".
    String[] units = read(path("out.txt")).trim().split("\\s+(?=Outputs)");
    assertEquals(3, units.length);
    // The first two inputs lie in the low cluster and must land on the same unit; the third lies
    // in the high cluster and must not.
    assertEquals(units[0], units[1]);
    assertNotEquals(units[0], units[2]);
  }

  @Test
  public void bamRecallsOrthogonalPairsAndLogneuralWritesItsLines() throws Exception {
    // Each row is four input values and then two output values, as in createneural bam, 4, 2. The
    // two input patterns are orthogonal: 1-1-1+1 = 0.
    String train = file("bam.dat", "1 1 -1 -1 1 -1\n1 -1 1 -1 -1 1\n");
    String in = file("in.dat", "1 1 -1 -1\n1 -1 1 -1\n");
    run("logneural \"" + path("log.txt") + "\"\n"
        + "createneural \"bam\", 4, 2\n"
        + "trainneural \"" + train + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out.txt") + "\"\n"
        + "closeneural\n");
    // Outputs are written comma-separated, one line per input row.
    assertEquals("1.0,-1.0\n-1.0,1.0\n", read(path("out.txt")));
    String log = read(path("log.txt"));
    assertTrue(log, log.contains("Creating BAM network"));
    // The second input pattern, logged as doubles.
    assertTrue(log, log.contains("input values:  1.0, -1.0, 1.0, -1.0"));
    assertTrue(log, log.contains("Run complete"));
  }

  @Test
  public void bidirectionalKeywordAndNonNumericInputValue() throws Exception {
    String train = file("bam.dat", "1 1 -1 -1 1 -1\n1 -1 1 -1 -1 1\n");
    // The x in the first row is not counted as an error. The only error comes from showneural
    // running before any network exists, and the first row still recalls 1,-1.
    String in = file("in.dat", "1 x -1 -1\n1 -1 1 -1\n");
    NQLTestSupport.Result r = NQLTestSupport.run("showneural \"net\"\n"
        + "createneural \"bidirectional\", 4, 2\n"
        + "trainneural \"" + train + "\"\n"
        + "processneural \"" + in + "\", \"" + path("out.txt") + "\"\n"
        + "closeneural\n");
    assertEquals(r.errorLog, 1, r.errors);
    assertTrue(r.errorLog, r.errorLog.contains("Cannot SHOWNEURAL - no neural network is open"));
    assertEquals("1.0,-1.0\n-1.0,1.0\n", read(path("out.txt")));
  }

  @Test
  public void errors() throws Exception {
    // Five statements fail: training with no network open, the unknown type perceptron, a second
    // create while the first adaline is open, a missing training file, and a missing network file.
    // The first adaline create and closeneural succeed.
    NQLTestSupport.Result r = NQLTestSupport.run("trainneural \"" + path("a.dat") + "\"\n"
        + "createneural \"perceptron\", 2\n"
        + "createneural \"adaline\", 2\n"
        + "createneural \"adaline\", 2\n"
        + "trainneural \"" + path("missing.dat") + "\"\n"
        + "closeneural\n"
        + "openneural \"backprop\", \"" + path("missing.net") + "\"\n");
    assertEquals(r.errorLog, 5, r.errors);
    assertTrue(r.errorLog, r.errorLog.contains("Cannot TRAINNEURAL - no neural network is open"));
    assertTrue(r.errorLog, r.errorLog.contains("invalid network type"));
    assertTrue(r.errorLog, r.errorLog.contains("a network is already open"));
    assertTrue(r.errorLog, r.errorLog.contains("Training file not found"));
    assertTrue(r.errorLog, r.errorLog.contains("Unable to open Backpropagation network"));
  }

  @Test
  public void showAndHideTheDiagram() throws Exception {
    // Needs a display; skipped when headless.
    assumeFalse(GraphicsEnvironment.isHeadless());
    String train = file("xor.dat", "0 0 0\n0 1 1\n1 0 1\n1 1 0\n");
    String[] title = new String[1];
    // The callback passed to whenShown stores the diagram dialog's title in a one-slot array,
    // because a lambda can only write through an effectively final holder.
    DialogVerbsTest.whenShown(DlgNetworkDiagram.class, d -> title[0] = d.getTitle());
    run("neuraltimeout 20\n"
        + "createneural \"backprop\", 2, 4, 1\n"
        + "showneural \"XOR\", 10, 10, 500, 400\n"
        + "trainneural \"" + train + "\"\n"
        + "sleep 1\n"
        + "hideneural\n"
        + "closeneural\n");
    assertEquals("XOR", title[0]);
    // After hideneural and closeneural, no network diagram window may still be showing.
    for (java.awt.Window w : java.awt.Window.getWindows())
      assertFalse(w instanceof DlgNetworkDiagram && w.isShowing());
  }
}
