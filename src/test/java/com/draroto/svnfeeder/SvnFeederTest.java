/*
 * Runs SvnFeeder.main with command-line arguments and checks the usage text and argument errors it
 * prints on stdout; SynchronizerTest also uses runMain to drive a whole synchronization pass.
 */
package com.draroto.svnfeeder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class SvnFeederTest {

  /**
   * Runs SvnFeeder.main and returns what it printed on stdout.
   */
  static String runMain(String... args) {
    // stdout is put back in finally, so a throwing main does not leave later output captured.
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      SvnFeeder.main(args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void usageAndArgumentErrors() {
    String help = runMain("-h");
    assertTrue(help.startsWith("SvnFeeder v "), help);
    assertTrue(help.contains("USAGE:") && help.contains("<nick_name>Dev</nick_name>"), help);

    // -loop alone is expected to fail for lack of -c and to print the usage text as well.
    String noConfig = runMain("-loop");
    assertTrue(noConfig.contains("Argument error: No -c parameter") && noConfig.contains("USAGE:"), noConfig);
    assertTrue(runMain("-c", "a.xml", "stray").contains("Argument error: Unknown argument: stray"));
    assertTrue(runMain("-c", "a.xml", "-checkjira", "/repo")
            .contains("Argument error: -checkjira must be followed by the local SVN repo and a file name"));
  }
}
