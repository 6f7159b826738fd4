/*
 * Drives Synchronizer against a real local FSFS repository, built with SVNKit in a temporary
 * folder, and a SvnGatewayStub on a free port, then inspects what the gateway kept for each key.
 * One-pass tests go through SvnFeeder.main with -s and the gateway URL. Loop tests build a
 * Synchronizer directly, call action(true) and poll the gateway's dbRev until it reaches the
 * expected revision. The revs and range helpers turn kept commits and expected numbers into
 * comparable revision lists.
 */
package com.draroto.svnfeeder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draroto.svnfeeder.data.SvnFeederConfig;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import stubs.SvnGatewayStub;

public class SynchronizerTest {

  @TempDir
  Path dir;
  private SVNURL repoUrl;
  private SvnGatewayStub gateway;

  /**
   * A repository of 12 revisions: r1 adds /trunk (alice), r2..r12 add /trunk/dN (bob), and a
   * gateway stand-in that knows the keys dev and ops.
   */
  @BeforeEach
  public void setUp() throws Exception {
    FSRepositoryFactory.setup();
    repoUrl = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
    commit("alice", "trunk", "ABC-1 create trunk");
    for (int i = 2; i <= 12; i++) {
      commit("bob", "trunk/d" + i, "change " + i);
    }
    gateway = new SvnGatewayStub(0, "stubs/gateway.properties");
  }

  @AfterEach
  public void tearDown() {
    gateway.stop();
  }

  private void commit(String author, String path, String message) throws Exception {
    // Each commit gets its own client manager logged in as that author, so the author recorded on
    // the revision is the given name; the manager is disposed right after.
    SVNClientManager manager = SVNClientManager.newInstance(null,
            BasicAuthenticationManager.newInstance(author, new char[0]));
    // doMkDir commits straight to the repository URL without a working copy, making one new
    // revision per call.
    manager.getCommitClient().doMkDir(new SVNURL[]{repoUrl.appendPath(path, false)}, message);
    manager.dispose();
  }

  private String writeConfig(String repositories) throws Exception {
    Path file = dir.resolve("config.xml");
    Files.writeString(file, "<svn_feeder_configuration>" + repositories + "</svn_feeder_configuration>");
    return file.toString();
  }

  private String url() {
    return "http://localhost:" + gateway.getPort() + "/rest/1";
  }

  /**
   * The key must exist in the gateway; an unknown key gives a NullPointerException here.
   */
  private List<Integer> revs(String key) {
    return gateway.repos.get(key).commits.stream().map(SvnGatewayStub.Commit::rev).collect(Collectors.toList());
  }

  /**
   * Both ends are included, so range(5, 12) is the eight numbers 5 to 12.
   */
  private static List<Integer> range(int from, int to) {
    return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
  }

  /**
   * One pass over two keys: every revision in batches, first_rev honoured, then nothing resent.
   */
  @Test
  public void onePassSendsEveryRevisionOnce() throws Exception {
    // dev and ops read the same repository, so each key gets its own copy of the history; ops is
    // expected to start at revision 5.
    String config = writeConfig("<svn_repository key='dev'><url>" + repoUrl + "</url><nick_name>Dev</nick_name>"
            + "<svn_viewer>http://viewer/rev/</svn_viewer></svn_repository>"
            + "<svn_repository key='ops' first_rev='5'><url>" + repoUrl + "</url></svn_repository>");
    SvnFeederTest.runMain("-c", config, "-s", url());

    SvnGatewayStub.Repo dev = gateway.repos.get("dev");
    assertEquals(range(1, 12), revs("dev"));
    assertEquals(12, dev.dbRev);
    assertEquals("Dev", dev.label);
    assertEquals("http://viewer/rev/", dev.viewer);
    SvnGatewayStub.Commit first = dev.commits.get(0);
    assertEquals("alice", first.author());
    assertEquals("ABC-1 create trunk", first.message());
    // Paths come back as "TYPE /path"; r1 added /trunk, hence "A /trunk".
    assertEquals(List.of("A /trunk"), first.paths());
    // dev starts at revision 1, so index 11 is revision 12, the last added directory.
    assertEquals(List.of("A /trunk/d12"), dev.commits.get(11).paths());
    assertEquals("bob", dev.commits.get(11).author());
    assertEquals(range(5, 12), revs("ops"));

    // A second run must send nothing, since the gateway's db_rev is already 12 for both keys.
    SvnFeederTest.runMain("-c", config, "-s", url());
    assertEquals(range(1, 12), revs("dev"));
    assertEquals(range(5, 12), revs("ops"));
  }

  @Test
  public void resetDeletesThenSendsFromTheStart() throws Exception {
    SvnGatewayStub.Repo dev = gateway.repos.get("dev");
    // A stale commit and a db_rev of 12 would make a plain run send nothing; getting exactly 1 to
    // 12 shows -reset cleared the list and restarted from revision 1.
    dev.commits.add(new SvnGatewayStub.Commit(99, "old", "", "stale", List.of()));
    dev.dbRev = 12;
    String config = writeConfig("<svn_repository key='dev'><url>" + repoUrl + "</url></svn_repository>");
    SvnFeederTest.runMain("-c", config, "-reset", "-s", url());
    assertEquals(range(1, 12), revs("dev"));
  }

  /**
   * The gateway knows the key late only after its first request, so the first pass fails and
   * first_rev must still hold on the next one. The loop thread runs on until the JVM ends; once
   * the repository is deleted it sends nothing.
   */
  @Test
  public void loopPicksUpNewCommits() throws Exception {
    // The Repo is made up front so the test can poll it, but it is put in the map only after a
    // request has been handled, so the first request finds no key and gets a 404.
    SvnGatewayStub.Repo late = new SvnGatewayStub.Repo();
    gateway.stop();
    gateway = new SvnGatewayStub(0, "stubs/gateway.properties") {
      @Override
      public synchronized void handle(HttpExchange exchange) throws IOException {
        super.handle(exchange);
        repos.putIfAbsent("late", late);
      }
    };
    SvnFeederConfig config = new SvnFeederConfig();
    config.load(writeConfig("<svn_repository key='late' first_rev='5'><url>" + repoUrl + "</url></svn_repository>"));
    // action(true) returns while the loop goes on in the background, hence the polling that
    // follows.
    new Synchronizer(config.getConfigs().get(0), url(), 1, 10).action(true);
    waitForDbRev(late, 12);
    // This commit becomes revision 13, which a later pass of the loop must pick up.
    commit("carol", "trunk/late", "ABC-2 late");
    waitForDbRev(late, 13);
    assertEquals(range(5, 13), revs("late"));
    // The list runs from 5 to 13, so index 8 is revision 13.
    assertEquals("carol", late.commits.get(8).author());
  }

  /**
   * The repository can be read only from the second pass on, so first_rev must still hold then.
   */
  @Test
  public void loopKeepsFirstRevWhileTheRepositoryIsUnreadable() throws Exception {
    // The configuration points at moved from the start, but the repository only gets there once
    // the gateway has seen its second request.
    Path moved = dir.resolve("moved");
    gateway.stop();
    gateway = new SvnGatewayStub(0, "stubs/gateway.properties") {
      int requests;

      @Override
      public synchronized void handle(HttpExchange exchange) throws IOException {
        // requests++ == 1 holds only on the second request, which moves the repository before that
        // request is handled.
        if (requests++ == 1) {
          Files.move(dir.resolve("repo"), moved);
        }
        super.handle(exchange);
      }
    };
    SvnFeederConfig config = new SvnFeederConfig();
    config.load(writeConfig("<svn_repository key='ops' first_rev='5'><url>" + SVNURL.fromFile(moved.toFile())
            + "</url></svn_repository>"));
    new Synchronizer(config.getConfigs().get(0), url(), 1, 10).action(true);
    waitForDbRev(gateway.repos.get("ops"), 12);
    assertEquals(range(5, 12), revs("ops"));
  }

  /**
   * Polls every 100 ms for up to 30 s; dbRev is volatile, so writes made on the server thread are
   * seen, and on timeout the final assertion shows the last value reached.
   */
  private static void waitForDbRev(SvnGatewayStub.Repo repo, int rev) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    while ((repo.dbRev != rev) && (System.currentTimeMillis() < deadline)) {
      Thread.sleep(100);
    }
    assertEquals(rev, repo.dbRev);
  }
}
