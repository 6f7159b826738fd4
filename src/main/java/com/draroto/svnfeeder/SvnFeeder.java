/*
 * Command-line entry point that decodes arguments, loads the configuration file and then runs one
 * of two modes. In synchronisation mode each configured repository gets a Synchronizer, which
 * sends its details, may delete all stored commits for that key, and then runs once or in a loop.
 * In check mode it reads a commit message from a hook file, asks a PreCommitter whether to accept
 * it, and ends the process with exit status 0 when accepted and 1 otherwise. Arguments are decoded
 * in the constructor, so run relies on the fields decodeArgs sets, and argument errors or help
 * requests print the usage text instead of running.
 */
package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.SvnFeederConfig;
import com.draroto.svnfeeder.data.SvnFeederConfigException;
import com.draroto.svnfeeder.util.FileUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvnFeeder {

  /**
   * The name of the svnfeeder's main log.
   */
  public static final String nameOfLogger = "SvnFeeder";
  /**
   * Main log file of the app
   */
  public static final Logger logger = LoggerFactory.getLogger(nameOfLogger);

  /**
   * Exception to be thrown when a help option is in the arguments
   */
  private class Help extends Exception {
  }

  /**
   * Main program
   *
   * @param args the command-line arguments
   */
  public static void main(String[] args) {
    logger.info("Starting main");
    try {
      SvnFeeder svnFeeder = new SvnFeeder(args);
      svnFeeder.run();
    } catch (IllegalArgumentException ex) {
      // Raised by decodeArgs for an unknown argument, a missing -c or an incomplete -checkjira;
      // the reason is printed before the usage text.
      System.out.println("Argument error: " + ex.getMessage());
      help();
    } catch (Help ex) {
      help();
    }
  }

  /**
   * Both values go to every Synchronizer; the help text describes -loop as pausing one minute
   * between updates, which matches the 60 seconds here.
   */
  private static final int NB_COMMIT_PER_LOOP = 10;
  private static final int LOOP_DELAY_SEC = 60;

  private static void help() {
    System.out.println("USAGE:");
    System.out.println("\tSvnFeeder -c configFile [-reset][-loop][-checkjira repo file]");
    System.out.println("\t\t-reset: resets the full list of commits before to run");
    System.out.println("\t\t-loop: update continuously, with 1 minute breaks between updates");
    System.out.println("\t\t-checkjira: this option is called when SvnFeeder is used as a pre-commit hook");
    System.out.println("\t\tINTERNAL OPTION: [-s URL]: targets another Add-on service URL");
    System.out.println("\nCONFIG FILE FORMAT:");
    System.out.println("\n<svn_feeder_configuration>\n"
            + "    <svn_repository key='key1'>\n"
            + "        <url>https://...</url>\n"
            + "        <username>john.doe</username>\n"
            + "        <password>kkk</password>\n"
            + "        <nick_name>Dev</nick_name>\n"
            + "        <svn_viewer>http://10.0.0.45/SvnViewer/svn_dev/rev/</svn_viewer>"
            + "    </svn_repository>\n"
            + "    <svn_repository key='key2' first_rev='N'>\n"
            + "        <url>https://...</url>\n"
            + "        <username>john.doe</username>\n"
            + "        <password>kkk</password>\n"
            + "        <nick_name>Dev2</nick_name>\n"
            + "        <svn_viewer>http://10.0.0.45/SvnViewer/svn_dev2/rev/</svn_viewer>"
            + "    </svn_repository>\n"
            + "</svn_feeder_configuration>");
    System.out.println("\nPURPOSE:");
    System.out.println("\tThis program is a companion to the Svn Gateway addon for Jira by Northwind Software.");
    System.out.println("\tPlease consult https://docs.northwind.example for details.");
    System.out.println("\tThis program is (c) northwind.example 2014. All rights reserved.");
  }

  /**
   * Prints the version from FileUtil, or "X" when it returns null or empty, then decodes the
   * arguments, which may throw before any work starts.
   */
  private SvnFeeder(String[] args) throws IllegalArgumentException,
          Help {
    FileUtil fu = new FileUtil();
    String version = fu.getMyVersion(nameOfLogger);
    if (StringUtils.isEmpty(version)) {
      System.out.println("SvnFeeder v X");
      logger.info("SvnFeeder v X");
    } else {
      System.out.println("SvnFeeder v " + version);
      logger.info("SvnFeeder v " + version);
    }
    decodeArgs(args);
  }

  /**
   * The configuration is read on each call. Because the loop sits inside the try, an exception for
   * one key skips all remaining keys and is only printed, never rethrown.
   */
  private void runSynchro() {
    try {
      SvnFeederConfig config = new SvnFeederConfig();
      config.load(configFile);
      for (OneConfig conf : config.getConfigs()) {
        logger.debug("Starting synchronizer for key {}", conf.getKey());
        Synchronizer sync = new Synchronizer(conf, urlOverwrite, LOOP_DELAY_SEC, NB_COMMIT_PER_LOOP);
        logger.debug("Sending details for key {}", conf.getKey());
        sync.sendDetails();
        // deleteAll runs after sendDetails and before action, so -reset clears each key just
        // before that key is synchronised.
        if (resetArg) {
          logger.info("!! DELETING all info in add-on for key {}", conf.getKey());
          sync.deleteAll();
          System.out.println("DELETED all commit in the DB for key " + conf.getKey());
          logger.info("All info in add-on for key {} have been deleted", conf.getKey());
        }
        sync.action(loopArg);
      }
    } catch (Exception e) {
      System.out.println("Exception " + e.getClass().getName() + " - " + e.getMessage());
    }
  }

  /**
   * Reads the whole file into memory and decodes it with the given charset; a read failure
   * surfaces as IOException.
   */
  public static String readFile(String path, Charset encoding)
          throws IOException {
    byte[] encoded = Files.readAllBytes(Paths.get(path));
    return new String(encoded, encoding);
  }

  /**
   * The exit code is the hook's verdict: 0 only when preCommit returns true. A false answer, or an
   * exception from preCommit, falls through to the refusal and exit status 1.
   */
  private void runCheckJira() {
    try {
      logger.info("pre-commit file: " + hookFile);
      String hookContent = readFile(hookFile, StandardCharsets.UTF_8);
      logger.info("pre-commit message: " + hookContent);
      SvnFeederConfig config = new SvnFeederConfig();
      config.load(configFile);
      PreCommitter preCommit = new PreCommitter(urlOverwrite);
      try {
        boolean ok = preCommit.preCommit(hookContent, config, localRepo);
        if (ok == true) {
          logger.debug("Commit message accepted : " + hookContent);
          System.out.println("Commit message accepted : " + hookContent);
          System.exit(0);
        }
      } catch (Exception ex) {
        logger.error("Unable to get answer. Error (" + ex.getMessage() + ")");
        System.err.println("Unable to get answer. Error (" + ex.getMessage() + ")");
      }
      // Reached both on a false answer and after a caught preCommit exception, so a failed
      // exchange with the add-on also rejects the commit.
      logger.info("Commit message refused: " + hookContent);
      System.exit(1);
    } catch (IOException ex) {
      logger.error("Unable to read content of hook file: " + hookFile);
      System.err.println("Unable to read content of hook file: " + hookFile);
      System.exit(1);
    } catch (SvnFeederConfigException ex) {
      logger.error("Unable to read content of config file (" + configFile + ")");
      System.err.println("Unable to read content of config file (" + configFile + ")");
      System.exit(1);
    }
  }

  private void run() {
    // -checkjira takes precedence, so -reset and -loop have no effect when it is given.
    if (checkJiraArg) {
      runCheckJira();
    } else {
      runSynchro();
    }
  }

  /**
   * Starts empty so that the check at the end of decodeArgs detects a missing -c.
   */
  private String configFile = "";
  private boolean resetArg = false;
  private boolean loopArg = false;
  private boolean checkJiraArg = false;
  /**
   * If null, then the service URL for accessing the add-on is the default one.
   * If not null it takes this URL
   */
  private String urlOverwrite = null;
  /**
   * The local SVN repo in which commits will be going.
   */
  private String localRepo;
  /**
   * The pre-commit hook file, to be read by SvnFeeder to get the commit message
   */
  private String hookFile;

  /**
   * Value-taking options set a pending flag, and the next non-option argument fills the first
   * pending slot in the order config, URL, local repo, hook file. For example, "-c cfg.xml
   * -checkjira /repo msg.txt" sets configFile to cfg.xml, localRepo to /repo (which arms nextHook)
   * and hookFile to msg.txt. A value spelled like an option, such as "-loop", is treated as that
   * option, and repeated options overwrite earlier values.
   */
  private void decodeArgs(String[] args) throws IllegalArgumentException,
          Help {
    boolean nextConfig = false;
    boolean nextUrl = false;
    boolean nextHook = false;
    boolean nextLocalRepo = false;
    for (String arg : args) {
      switch (arg) {
        case "-c":
          nextConfig = true;
          break;
        case "-s":
          nextUrl = true;
          break;
        case "-reset":
          resetArg = true;
          break;
        case "-loop":
          loopArg = true;
          break;
        case "-checkjira":
          checkJiraArg = true;
          nextLocalRepo = true;
          break;
        case "-h":
        case "-?":
        case "-help":
        case "--h":
        case "--?":
        case "--help":
          // Parsing stops at once, so arguments after a help option are never checked.
          throw new Help();
        default:
          if (nextConfig) {
            nextConfig = false;
            configFile = arg;
          } else if (nextUrl) {
            nextUrl = false;
            urlOverwrite = arg;
          } else if (nextLocalRepo) {
            nextLocalRepo = false;
            nextHook = true;
            localRepo = arg;
          } else if (nextHook) {
            nextHook = false;
            hookFile = arg;
          } else {
            // Any argument that is not an option and fills no pending slot is rejected.
            throw new IllegalArgumentException("Unknown argument: " + arg);
          }
          break;
      }
    }
    // Checked after the loop, so the order of options on the command line does not matter.
    if (StringUtils.isEmpty(configFile)) {
      throw new IllegalArgumentException("No -c parameter");
    }
    // Both values are required: "-checkjira /repo" alone fails here because hookFile is still
    // null.
    if ((checkJiraArg) && ((StringUtils.isEmpty(hookFile)) || StringUtils.isEmpty(localRepo))) {
      throw new IllegalArgumentException("-checkjira must be followed by the local SVN repo and a file name");
    }
  }

}
