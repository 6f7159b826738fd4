/*
 * Checks PreCommitter.preCommit against a SvnGatewayStub that is started on a free port before
 * each test and stopped after it, so a key removed in one test does not carry over to the next.
 * Each test writes a configuration with a repository-level and a top-level pre_commit element,
 * then asserts whether a commit message for a given local SVN path is accepted and, for refusals,
 * what was printed on stderr. The last test calls the static issue extractor directly and needs no
 * gateway.
 */
package com.draroto.svnfeeder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroto.svnfeeder.data.SvnFeederConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SvnGatewayStub;

/**
 * The stand-in's issues: ABC-12 Done, ABC-13 Open, OPS-7 Closed.
 */
public class PreCommitterTest {

  @TempDir
  Path dir;
  private SvnGatewayStub gateway;
  private PreCommitter preCommitter;

  @BeforeEach
  public void setUp() throws Exception {
    // Port 0 lets the system choose the port, so the client URL must be built from getPort, which
    // reads the port actually bound.
    gateway = new SvnGatewayStub(0, "stubs/gateway.properties");
    preCommitter = new PreCommitter("http://localhost:" + gateway.getPort() + "/rest/1");
  }

  @AfterEach
  public void tearDown() {
    gateway.stop();
  }

  /**
   * Both arguments are spliced raw into the XML, the first inside the dev repository element and
   * the second at top level, so a caller can also close that element and open another one.
   */
  private SvnFeederConfig config(String repoPreCommit, String globalPreCommit) throws Exception {
    Path file = dir.resolve("config.xml");
    Files.writeString(file, "<svn_feeder_configuration><svn_repository key='dev'><url>file:///r</url>"
            + repoPreCommit + "</svn_repository>" + globalPreCommit + "</svn_feeder_configuration>");
    SvnFeederConfig config = new SvnFeederConfig();
    config.load(file.toString());
    return config;
  }

  /**
   * Returns what preCommit printed on stderr when it refused the message.
   */
  private String refusal(String message, SvnFeederConfig config, String repo) throws Exception {
    // System.err is swapped only around the call and put back in finally, so a failed assertion
    // does not leave stderr redirected for later tests.
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buffer, true));
    try {
      assertFalse(preCommitter.preCommit(message, config, repo), message);
    } finally {
      System.setErr(err);
    }
    return buffer.toString();
  }

  @Test
  public void acceptedIssueLetsTheCommitIn() throws Exception {
    SvnFeederConfig config = config("<pre_commit local_svn='/svn/dev'/>", "<pre_commit status='Done,Closed'/>");
    assertTrue(preCommitter.preCommit("Fix ABC-12: crash", config, "/svn/dev"));
  }

  /**
   * The gateway answers dev with an error page, which must not stop the check of ops.
   */
  @Test
  public void gatewayErrorForOneKeyLetsTheNextKeyAnswer() throws Exception {
    // With dev gone, the gateway answers every request for that key with a 404 and an error body.
    gateway.repos.remove("dev");
    // This argument closes dev's element and opens one for ops, so the configuration lists dev
    // then ops with no pre_commit element; ABC-12 is still expected to pass through the ops key.
    SvnFeederConfig config = config("</svn_repository><svn_repository key='ops'><url>file:///r</url>", "");
    assertTrue(preCommitter.preCommit("ABC-12 fix", config, "/svn/dev"));
  }

  @Test
  public void refusalsAndTheirReasons() throws Exception {
    SvnFeederConfig config = config("<pre_commit local_svn='/svn/dev'/>",
            "<pre_commit status='Done,Closed' projects='ABC'/>");
    assertTrue(refusal("ABC-13 tweak", config, "/svn/dev")
            .contains("This issue (ABC-13) is in a wrong state (Open). Accepted states are Done, Closed"));
    // ABC-99 is not among the gateway's issues, so the check reports it as not valid rather than
    // in a wrong state.
    assertTrue(refusal("ABC-99 unknown", config, "/svn/dev").contains("Please include a valid JIRA issue"));
    assertTrue(refusal("no issue here", config, "/svn/dev").contains("No JIRA issue found"));
    // OPS-7 is Closed, so only the projects filter refuses it.
    assertTrue(refusal("OPS-7 cleanup", config, "/svn/dev").contains("No project matching"));
    // The only repository's local_svn is /svn/dev, so /svn/other matches none and is refused
    // before any issue is looked up.
    assertTrue(refusal("ABC-12 fix", config, "/svn/other")
            .contains("no repository is configured to match svn path: /svn/other"));
  }

  @Test
  public void repositoryListsTakePrecedenceOverGlobalOnes() throws Exception {
    // Repository lists win: ABC-13 (Open) passes although the global lists would refuse it, while
    // ABC-12 and OPS-7 match the global lists yet are refused. With no local_svn set, the path
    // /any is still matched.
    SvnFeederConfig config = config("<pre_commit status='Open' projects='ABC'/>",
            "<pre_commit status='Done,Closed' projects='OPS'/>");
    assertTrue(preCommitter.preCommit("ABC-13 tweak", config, "/any"));
    assertFalse(preCommitter.preCommit("ABC-12 fix", config, "/any"));
    assertFalse(preCommitter.preCommit("OPS-7 cleanup", config, "/any"));
  }

  @Test
  public void jiraIssuesAreExtractedFromTheMessage() {
    // abc-12 comes back upper-cased, x2y-7 yields only Y-7, the letters after the digit, and a--3
    // yields nothing.
    assertEquals(List.of("ABC-12", "Y-7"), SvnPluginProClient.getAllJiraIssues("fix abc-12, x2y-7, a--3"));
    // Only the first number is taken, so A-1-2 gives A-1.
    assertEquals(List.of("A-1"), SvnPluginProClient.getAllJiraIssues("A-1-2"));
    // A number with no project, or a project with no number, gives an empty list.
    assertTrue(SvnPluginProClient.getAllJiraIssues("-12 ABC- - no issue").isEmpty());
  }
}
