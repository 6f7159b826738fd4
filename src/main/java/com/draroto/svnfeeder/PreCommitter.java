package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.SvnFeederConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance builds its own client. The logger has the same name as SvnFeeder's, so both
 * classes write to one log.
 */
public class PreCommitter {

  /**
   * The name of the svnfeeder's main log.
   */
  public static final String nameOfLogger = "SvnFeeder";
  /**
   * Main log file of the app
   */
  public static final Logger logger = LoggerFactory.getLogger(nameOfLogger);
  private final SvnPluginProClient svnGatewayClient;

  public PreCommitter(String urlOverwrite) {
    svnGatewayClient = new SvnPluginProClient("", urlOverwrite);
  }

  /**
   * Checks if the commit is granted or not.
   *
   * @param log Commit log
   * @param config the SvnFeeder configuration
   * @param localSvnRepo the local SVN repo the commit goes to
   * @return true if the commit is granted
   * @throws Exception if exception during transmitting answer to add-on
   */
  public boolean preCommit(String log, SvnFeederConfig config, String localSvnRepo) throws Exception {
    // Exceptions from the client propagate; runCheckJira treats them as a refusal and exits with
    // 1.
    return svnGatewayClient.preCommit(log, logger, config, localSvnRepo);
  }

}
