package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.ChangedPath;
import com.draroto.svnfeeder.data.RevAndMessage;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * This class interacts directly with the SVN repos, given that the user/pass is
 * accurate
 */
public class SvnClient implements ISVNLogEntryHandler {

  private final String url;
  private final String username;
  private final String password;
  private final static int MAX_PATH = 100;
  private ArrayList<RevAndMessage> revList;

  public SvnClient(String url0, String username0, String password0) {
    this.url = url0;
    this.username = username0;
    this.password = password0;
    DAVRepositoryFactory.setup();
    SVNRepositoryFactoryImpl.setup();
    FSRepositoryFactory.setup();
  }

  private ArrayList<RevAndMessage> internalLog(SVNRevision from, SVNRevision to,
          boolean stopOnCopy, boolean reportPaths, int limit)
          throws SVNException {
    // revList is replaced on every call and filled by handleLogEntry while doLog runs, so one
    // instance must not run two logs at the same time.
    revList = new ArrayList<>();
    BasicAuthenticationManager authManager = new BasicAuthenticationManager(username, password);
    SVNLogClient hlClient = new SVNLogClient(authManager, null);
    SVNURL thatUrl = SVNURL.parseURIEncoded(url);
    // Every entry found is passed back to handleLogEntry on this object.
    hlClient.doLog(thatUrl, null, SVNRevision.UNDEFINED, from, to, stopOnCopy, reportPaths, limit, this);
    return revList;

  }

  /**
   * This function returns a log from the repository at the configured URL, from
   * startRev included to endRev included. If stopOnCopy is false
   * then the history follows the copies/renames.
   *
   * @param startRev the first revision to report on
   * @param endRev the last revision to report on
   * @param getFiles if true the modified file names are added to the report
   * @param stopOnCopy if true stops at the renaming point
   * @param logger an optional logger to log to
   * @param limit the maximum number of log entries to report
   * @param logComment unused
   * @return the list of relevant RevAndMessage objects (empty if none)
   * @throws SVNException if exception
   */
  public ArrayList<RevAndMessage> getLog(long startRev, long endRev, boolean getFiles,
          boolean stopOnCopy, Logger logger, int limit, String logComment)
          throws SVNException {
    try {
      SVNRevision from = SVNRevision.create(startRev);
      SVNRevision to = SVNRevision.create(endRev);
      return internalLog(from, to, stopOnCopy, getFiles, limit);
    } catch (SVNException e) {
      // The logger is optional. The exception is rethrown whether or not it was logged.
      if (logger != null) {
        logger.error("Exception {} while getting SVN log for {}", e.getMessage(), url);
      }
      throw e;
    }
  }

  /**
   * This function returns a log from the repository at the configured URL, from
   * startRev included to the last revision. If stopOnCopy is false
   * then the history follows the copies/renames.
   *
   * @param startRev the first revision to report on
   * @param getFiles if true the modified file names are added to the report
   * @param stopOnCopy if true stops at the renaming point
   * @param logger an optional logger to log to
   * @param limit the maximum number of log entries to report
   * @param logComment unused
   * @return the list of relevant RevAndMessage objects (empty if none)
   * @throws SVNException if exception
   */
  public ArrayList<RevAndMessage> getLog(long startRev, boolean getFiles,
          boolean stopOnCopy, Logger logger, int limit, String logComment)
          throws SVNException {
    try {
      SVNRevision from = SVNRevision.create(startRev);
      // HEAD is resolved when the log runs, so commits arriving meanwhile may be included.
      SVNRevision to = SVNRevision.HEAD;
      return internalLog(from, to, stopOnCopy, getFiles, limit);
    } catch (SVNException e) {
      if (logger != null) {
        logger.error("Exception {} while getting SVN log for {}", e.getMessage(), url);
      }
      throw e;
    }
  }

  @Override
  public void handleLogEntry(SVNLogEntry svnle) throws SVNException {
    RevAndMessage rev = new RevAndMessage();
    rev.author = svnle.getAuthor();
    rev.date = svnle.getDate();
    rev.message = svnle.getMessage();
    // The revision is narrowed to int, so revision numbers must stay within int range.
    rev.rev = (int) svnle.getRevision();
    rev.changed = new ArrayList<>();
    Map<String, SVNLogEntryPath> map = svnle.getChangedPaths();
    int nbPath = 0;
    for (String key : map.keySet()) {
      // Keeps at most MAX_PATH + 1 = 101 paths, in the map's iteration order. The loop still
      // visits the remaining keys but adds nothing.
      if (nbPath < MAX_PATH + 1) {
        ChangedPath change = new ChangedPath();
        SVNLogEntryPath path = map.get(key);
        change.changeType = path.getType();
        change.path = path.getPath();
        rev.changed.add(change);
        nbPath++;
      }
    }
    revList.add(rev);
  }

  /**
   * Each call opens a new session that the caller must close.
   */
  private SVNRepository getRepository() throws SVNException {
    SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
    BasicAuthenticationManager authManager = new BasicAuthenticationManager(username, password);
    repository.setAuthenticationManager(authManager);
    return repository;
  }

  /**
   * Returns the number of the last revision in the repo.
   *
   * @return the number of the last revision in the repo, or 0 if exception
   */
  public long getLastRevision() {
    SVNRepository repository = null;
    try {
      repository = getRepository();
      return repository.getLatestRevision();
    } catch (Exception e) {
      // On failure this prints the error and returns 0, which callers cannot tell apart from an
      // empty repository.
      System.out.println("Exception (" + e.getMessage() + ") while getting last revision");
      return 0;
    } finally {
      if (repository != null) {
        repository.closeSession();
      }
    }
  }

  /**
   * Gets the first revision in the log. If this returns -2 then there was an
   * issue getting the revision number, or the log was empty
   *
   * @param stopOnCopy if true stops at the renaming point
   * @return the number of the first revision in the repo, or -2 if exception
   */
  public long getFirstRevision(boolean stopOnCopy) {
    try {
      // Logs from revision 0 to the latest with limit 1, so only the oldest entry is returned. If
      // getLastRevision failed, the range becomes 0..0.
      ArrayList<RevAndMessage> list = this.getLog(0, this.getLastRevision(),
              false, stopOnCopy, null, 1, "");
      // An empty log and any exception both end up returning -2.
      if ((list == null) || (list.isEmpty())) {
        throw new Exception("empty");
      }
      return list.get(0).rev;
    } catch (Exception e) {
      return -2;
    }
  }

}
