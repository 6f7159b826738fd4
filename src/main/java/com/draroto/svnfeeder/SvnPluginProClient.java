/*
 * Client for a REST gateway that stores Subversion revisions under a key and checks JIRA issues
 * named in commit messages. Each gateway call builds a URL from the service address and key, sends
 * it through one shared, lazily built HTTP client, and requires an XML reply whose root element is
 * named rest. Any other root element, or any I/O, HTTP-parse or XML failure, becomes a
 * SvnPluginProClientException. preCommit instead returns a boolean and prints its feedback to the
 * console.
 */
package com.draroto.svnfeeder;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draroto.svnfeeder.data.OneConfig;
import com.draroto.svnfeeder.data.RevAndMessage;
import com.draroto.svnfeeder.data.SvnFeederConfig;
import com.draroto.svnfeeder.util.FileUtil;
import com.draroto.svnfeeder.util.XmlUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SvnPluginProClient {

	/**
	 * Non-static inner class with a private constructor, so only this client creates it; callers
	 * only catch it.
	 */
	public class SvnPluginProClientException extends Exception {

		private SvnPluginProClientException(String message) {
			super(message);
		}
	}

	public SvnPluginProClient(String key, String urlOverWriteOrNull) {
		this.key = key;

		// A null or empty override keeps the default SERVICE_URL, so passing null is the normal
		// case.
		if (StringUtils.isNotEmpty(urlOverWriteOrNull)) {
			service = urlOverWriteOrNull;
		}
		
		FileUtil fileUtil = new FileUtil();

		String tempVersion = fileUtil.getMyVersion("SvnFeeder");
		// A missing version still gives a usable agent string, for example "SvnFeeder ?".
		if (StringUtils.isEmpty(tempVersion)) {
			tempVersion = "?";
		}
		this.version = tempVersion;
		this.agent = "SvnFeeder " + this.version;
	}

	/**
	 * Builds the client once, with the agent as User-Agent, and reuses it for every request. Most
	 * callers call this only for its side effect and then read the httpClient field directly.
	 */
	private CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClients.custom().setUserAgent(agent).build();
		}
		return httpClient;
	}

	/**
	 * Returns the db_rev attribute of the rest root element, which Synchronizer treats as the last
	 * revision the gateway already holds.
	 */
	public int getStatus() throws SvnPluginProClientException {

		try {
			String fullUrl = service + "?key=" + key;
			HttpGet get = new HttpGet(fullUrl);
			getHttpClient();
			CloseableHttpResponse httpResponse = httpClient.execute(get);
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			Document doc = XmlUtil.stringToXmlDoc(ret);
			Element main = doc.getDocumentElement();
			if (!"rest".equals(main.getNodeName())) {
				// The gateway reports errors as a differently named root element, so its text
				// becomes the exception message.
				throw new SvnPluginProClientException("REST: " + main.getTextContent());
			}
			return Integer.parseInt(main.getAttribute("db_rev"));
		} catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
			// Failures are flattened into one message of the form "java.io.IOException-Connection
			// refused".
			throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
		}
	}

	/**
	 * Sends DELETE to the same key URL as getStatus; only the root element name of the reply is
	 * checked.
	 */
	public void deleteAll() throws SvnPluginProClientException {

		try {
			String fullUrl = service + "?key=" + key;
			HttpDelete delete = new HttpDelete(fullUrl);
			getHttpClient();
			CloseableHttpResponse httpResponse = httpClient.execute(delete);
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			Document doc = XmlUtil.stringToXmlDoc(ret);
			Element main = doc.getDocumentElement();
			if (!"rest".equals(main.getNodeName())) {
				throw new SvnPluginProClientException("REST: " + main.getTextContent());
			}
		} catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
			throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
		}
	}

	/**
	 * PUT with revno moves the gateway's position to revNo without uploading revisions;
	 * Synchronizer uses it to jump to the repository head.
	 */
	public void skipToRev(int revNo) throws SvnPluginProClientException {

		try {
			String fullUrl = service + "?key=" + key + "&revno=" + revNo;
			HttpPut put = new HttpPut(fullUrl);
			getHttpClient();
			CloseableHttpResponse httpResponse = httpClient.execute(put);
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			Document doc = XmlUtil.stringToXmlDoc(ret);
			Element main = doc.getDocumentElement();
			if (!"rest".equals(main.getNodeName())) {
				throw new SvnPluginProClientException("REST: " + main.getTextContent());
			}
		} catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
			throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
		}
	}

	public void addRev(RevAndMessage rev) throws SvnPluginProClientException {

		try {
			String fullUrl = service + "?key=" + key;
			HttpPost post = new HttpPost(fullUrl);
			// The revision is serialized to XML and sent as a UTF-8 body of the POST.
			Document revDoc = rev.encodeXml();
			String content = XmlUtil.nodeToString(revDoc.getDocumentElement());
			StringEntity entity = new StringEntity(content, "UTF-8");
			post.addHeader("Accept", "text/xml");
			post.setEntity(entity);
			if (httpClient == null) {
				httpClient = getHttpClient();
			}
			CloseableHttpResponse httpResponse = httpClient.execute(post);

			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			Document doc = XmlUtil.stringToXmlDoc(ret);
			Element main = doc.getDocumentElement();
			if (!"rest".equals(main.getNodeName())) {
				throw new SvnPluginProClientException("REST: " + main.getTextContent());
			}
		} catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
			throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
		}
	}

	public void sendDetails(String nick, String svnViewer) throws SvnPluginProClientException {

		try {
			String fullUrl = service + "?key=" + key;
			// Each parameter is added only when non-empty and is URL-encoded, so a label like "my
			// repo" is sent as my+repo.
			if (StringUtils.isNotEmpty(nick)) {
				fullUrl += "&repoLabel=" + URLEncoder.encode(nick, "UTF-8");
			}
			if (StringUtils.isNotEmpty(svnViewer)) {
				fullUrl += "&repoViewer=" + URLEncoder.encode(svnViewer, "UTF-8");
			}
			HttpPut put = new HttpPut(fullUrl);
			getHttpClient();
			CloseableHttpResponse httpResponse = httpClient.execute(put);
			String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			Document doc = XmlUtil.stringToXmlDoc(ret);
			Element main = doc.getDocumentElement();
			if (!"rest".equals(main.getNodeName())) {
				throw new SvnPluginProClientException("REST: " + main.getTextContent());
			}
		} catch (IOException | ParseException | XmlUtil.XmlUtilException ex) {
			throw new SvnPluginProClientException(ex.getClass().getName() + "-" + ex.getMessage());
		}
	}

	/**
	 * Returns true as soon as one issue in the message exists in JIRA and has an accepted status,
	 * checked against each config that matches localRepo. Otherwise it prints feedback to stderr
	 * and returns false.
	 */
	public boolean preCommit(String message, Logger logger, SvnFeederConfig config, String localRepo) {

		ArrayList<String> allIssues = getAllJiraIssues(message);
		if ((allIssues == null) || allIssues.isEmpty()) {
			System.err.println(
					"No JIRA issue found in the commit message. Please include a valid JIRA issue in the subversion commit message");
			return false;
		}

		CloseableHttpResponse httpResponse;

		getHttpClient();
		String additionalFeedback = "";
		boolean askOne = false;
		boolean localSvnOne = false;

		for (OneConfig oneConf : config.getConfigs()) {
			// A config with no local SVN path matches every repository; configs for other paths
			// are skipped entirely.
			if ((StringUtils.isEmpty(oneConf.getLocalSvn())) || StringUtils.equals(oneConf.getLocalSvn(), localRepo)) {
				localSvnOne = true;
			} else {
				continue;
			}

			for (String issue : allIssues) {
				try {
					boolean ask = true;
					ArrayList<String> jiraProjects;
					// A config's own project list, when non-empty, replaces the global one; an
					// empty effective list means every issue is checked.
					if (oneConf.getJiraProjects().isEmpty()) {
						jiraProjects = config.getJiraProjects();
					} else {
						jiraProjects = oneConf.getJiraProjects();
					}
					if (!jiraProjects.isEmpty()) {
						// Issues from getAllJiraIssues always contain a dash, so "ABC-12" yields
						// project "ABC".
						String project = issue.substring(0, issue.indexOf('-'));

						// only check issues belonging to one of the configured projects
						ask = false;
						for (String p : jiraProjects) {
							if (p.equalsIgnoreCase(project)) {
								ask = true;
							}
						}
					}
					if (ask) {
						askOne = true;
						// The config's own key is sent, so the same issue can be checked against
						// several keys.
						String fullUrl = service + "/jiracheck?key=" + oneConf.getKey() + "&issue=" + issue;

						HttpGet get;
						get = new HttpGet(fullUrl);
						httpResponse = httpClient.execute(get);

						String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						Gson gson = new Gson();
						CheckJira checkJira = gson.fromJson(ret, CheckJira.class);
						if ((checkJira != null) && checkJira.isExists()) {
							boolean accepted = true;
							ArrayList<String> jiraStatus;
							if (oneConf.getJiraStatus().isEmpty()) {
								jiraStatus = config.getJiraStatus();
							} else {
								jiraStatus = oneConf.getJiraStatus();
							}
							// With statuses [Open, In Progress], an issue in Closed is rejected
							// and the feedback lists "Open, In Progress". Only the last rejected
							// issue's feedback survives.
							if (!jiraStatus.isEmpty()) {
								accepted = false;
								for (String s : jiraStatus) {
									if (s.equalsIgnoreCase(checkJira.status)) {
										accepted = true;
									}
								}
							}
							if (accepted) {
								System.out.println("Found JIRA issue: " + issue + " (" + checkJira.status + ")");
								if (logger != null) {
									logger.info("Found JIRA issue: " + issue + " (" + checkJira.status + ")");
								}
								// The first accepted issue ends the whole search; later issues and
								// configs are not queried.
								return true;
							} else {
								additionalFeedback = "This issue (" + issue + ") is in a wrong state ("
										+ checkJira.status + "). Accepted states are ";
								for (int i = 0; i < jiraStatus.size(); i++) {
									if (i > 0) {
										additionalFeedback += ", ";
									}
									additionalFeedback += jiraStatus.get(i);
								}
							}
						} else {
							System.out.println("JIRA issue doesn't exist: " + issue);
						}
					}
				} catch (IOException | ParseException | JsonParseException ex) {
					if (logger != null) {
						logger.error("Unable to retrieve answer from Svn gateway - {}", ex.getMessage(), ex);
					}
				}
			}
		}
		// These two cases overwrite any wrong-state feedback. A missing repository match takes
		// priority over no matching project.
		if (!localSvnOne) {
			additionalFeedback = "Configuration error: no repository is configured to match svn path: " + localRepo;
		} else if (!askOne) {
			additionalFeedback = "No project matching any of the JIRA issues found in the commit message.";
		}
		System.err.println("Please include a valid JIRA issue in the commit message. Message follows.");
		if (StringUtils.isNotEmpty(additionalFeedback)) {
			System.err.println(additionalFeedback);
		}
		System.err.println(message);
		if (logger != null) {
			logger.error("Can't find any JIRA issue for this message: " + message);
		}
		return false;
	}

	private static boolean isLetter(char c) {
		// Only ASCII A to Z counts; getAllJiraIssues uppercases its input first, so lowercase keys
		// are still found.
		return ((c >= 'A') && (c <= 'Z'));
	}

	private static boolean isDigit(char c) {
		return ((c >= '0') && (c <= '9'));
	}

	/**
	 * Returns every LETTERS-DIGITS token in message order, duplicates included, always in upper
	 * case. A null message fails at the first line.
	 */
	public static ArrayList<String> getAllJiraIssues(String message) {

		ArrayList<String> ret = new ArrayList<>();

		message = message.toUpperCase();
		int dashPtr;
		// Each dash is tried as an issue separator. For "fix abc-12, x-y, QA-7-8" the result is
		// [ABC-12, QA-7]. X-Y has no digits after the dash, and the second dash in QA-7-8 has a
		// digit, not a letter, before it.
		dashPtr = message.indexOf("-");
		while (dashPtr >= 0) {
			// collect name
			String projectName = "";
			int projectPtr = dashPtr - 1;
			// Scanning back stops at the first non-letter, so "A1B-5" gives "B-5".
			while ((projectPtr >= 0) && isLetter(message.charAt(projectPtr))) {
				projectName = message.charAt(projectPtr) + projectName;
				projectPtr--;
			}
			if (StringUtils.isNotEmpty(projectName)) {
				// collect issue number
				String issueNum = "";
				int issuePtr = dashPtr + 1;
				while ((issuePtr < message.length()) && isDigit(message.charAt(issuePtr))) {
					issueNum = issueNum + message.charAt(issuePtr);
					issuePtr++;
				}
				if (StringUtils.isNotEmpty(issueNum)) {
					String completeIssue = projectName + "-" + issueNum;
					ret.add(completeIssue);
				}
			}
			// The search resumes one character past the current dash, so adjacent dashes are each
			// examined.
			dashPtr = message.indexOf("-", dashPtr + 1);
		}
		return ret;
	}

	private final String key;
	private final String version;
	private final String agent;
	/**
	 * Not final because the constructor may replace it with the override URL.
	 */
	private String service = SERVICE_URL;
	private static final String SERVICE_URL = "https://svn-gateway.example/rest/1";
	/**
	 * Created on first use by getHttpClient and kept for the lifetime of this client.
	 */
	private CloseableHttpClient httpClient;
}
