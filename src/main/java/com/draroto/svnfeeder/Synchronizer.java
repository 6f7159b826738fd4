package com.draroto.svnfeeder;

import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.RevAndMessage;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies revisions of one Subversion repository to the gateway under one config key.
 */
public class Synchronizer implements Runnable {

	public static final String nameOfLogger = "SvnFeeder";
	public static final Logger logger = LoggerFactory.getLogger(nameOfLogger);

	public Synchronizer(OneConfig conf, String urlOverwrite, int loopDelaySec, int nbCommitPerLoop) {
		this.config = conf;
		this.loopDelaySec = loopDelaySec;
		this.nbCommitPerLoop = nbCommitPerLoop;
		svnGatewayClient = new SvnPluginProClient(config.getKey(), urlOverwrite);
		svnClient = new SvnClient(config.getSvnUrl(), config.getSvnUsername(), config.getSvnPassword());
	}

	/**
	 * Exceptions are logged and swallowed, and the pass returns false, as it does when the
	 * repository reads as empty. The next pass resumes from whatever revision the gateway reports.
	 */
	public boolean onePass(boolean loop, boolean firstRun) {
		try {
			int currentDb = svnGatewayClient.getStatus();
			// Applies until one pass completes. Example: firstRev=100 with gateway at 0 starts
			// lookup at r100.
			if (firstRun && (currentDb < config.getFirstRev() - 1)) {
				currentDb = config.getFirstRev() - 1;
				logger.info("Starting lookup at rev {}", currentDb + 1);
			} else {
				logger.info("Svn Gateway current rev is: {}", currentDb);
			}

			int currentSvn = (int) svnClient.getLastRevision();
			logger.info("Subversion repository current rev is: {}", currentSvn);
			logger.info("StopOnCopy: {}", config.isStopOnCopy());

			int lastSent = currentDb;
			while (currentSvn > currentDb) {
				// if first=3 current=3 and interval=5 then 3 -> 8
				int end = currentDb + this.nbCommitPerLoop;
				// if current svn is greater then the last value to fetch is
				// replaced by the last revision of svn
				if (end > currentSvn) {
					end = currentSvn;
				}
				// if first=3 last loop was 4,5,6 current is 6 and start is 7
				int start = currentDb + 1;
				logger.info("Retrieving from r{}", start);

				// Up to nbCommitPerLoop revisions are fetched from start. They need not stop at
				// end.
				ArrayList<RevAndMessage> list = svnClient.getLog(start, true, config.isStopOnCopy(), null,
						this.nbCommitPerLoop, "onePass");
				for (RevAndMessage rev : list) {
					logger.info("Sending r" + rev.rev);
					svnGatewayClient.addRev(rev);
					lastSent = rev.rev;
				}
				// A short batch means the head is reached. The gateway is moved to currentSvn so
				// later passes do not rescan the gap.
				if (list.size() < nbCommitPerLoop) {
					// fewer revisions than requested: jump straight to the repository head
					logger.info("No more revisions - skip to {}", currentSvn);
					svnGatewayClient.skipToRev(currentSvn);
					currentDb = currentSvn;
				} else {
					// continue after the last revision actually sent, if beyond the planned end
					if (lastSent > end) {
						end = lastSent;
					}
					currentDb = end;
				}
			}
			// SvnClient reads an unreachable repository as rev 0.
			return currentSvn > 0;
		} catch (Exception ex) {
			logger.error("Exception [{}]", ex.getMessage());
			if (loop) {
				logger.error("We will try again on next loop");
			}
			return false;
		}
	}


	public void sendDetails() throws SvnPluginProClient.SvnPluginProClientException{
		svnGatewayClient.sendDetails(config.getRepoLabel(), config.getSvnViewer());
	}

	public void deleteAll() throws SvnPluginProClient.SvnPluginProClientException {
		svnGatewayClient.deleteAll();
	}

	/**
	 * Loop mode runs passes on a new thread and returns at once. Otherwise one pass runs on the
	 * caller's thread.
	 */
	public void action(boolean loop) {

		if (loop) {
			// forever loop
			logger.info("Starting loop mode for key {}", config.getKey());
			new Thread(this).start();
			return;
		}

		logger.info("Starting single pass for key {}", config.getKey());
		onePass(false, true);
		logger.info("Normal end for key {}", config.getKey());
		return;
	}

	// loop mode: one pass every loopDelaySec seconds
	@Override
	public void run() {
		boolean first = true;
		// An interrupt during the sleep ends the loop silently.
		try {
			while (true) {
				logger.info("Starting one pass for key {}", config.getKey());
				boolean done = onePass(true, first);
				logger.info("Waiting {} seconds", loopDelaySec);
				// The int product overflows for delays above 2147483 seconds.
				Thread.sleep(loopDelaySec * 1000);
				if (done) {
					first = false;
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	private final SvnPluginProClient svnGatewayClient;
	private final SvnClient svnClient;
	private final OneConfig config;
	private final int loopDelaySec;
	private final int nbCommitPerLoop;
}
