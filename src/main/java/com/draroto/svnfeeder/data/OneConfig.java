/*
 * Holds the settings for one Subversion repository, filled from an XML config element by one of
 * two decoders. decodeSingleXml reads a root element that has a key child and a nested
 * svn_repository child. decodeChildXml reads one svn_repository element, taking key, first_rev and
 * stop_on_copy from its attributes and Jira filters from an optional pre_commit child. Both
 * decoders start with new Jira lists and reset firstRev and stopOnCopy, so calling one again on
 * the same object replaces those values. A NullPointerException raised while reading comes out as
 * SvnFeederConfigException.
 */
package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Represents one config entry
 * <p/>
 */
public class OneConfig {
    private String key;
    private String svnUrl;
    private String svnUsername;
    private String svnPassword;
    private String repoLabel;
    private String svnViewer;
    private String localSvn;

    /**
     * Stays -1 unless decodeChildXml finds a non-empty first_rev attribute.
     */
    private int firstRev;
    /**
     * Stays true unless a non-empty stop_on_copy attribute is present; then only the exact text
     * "1" gives true, so "true" or "yes" give false.
     */
    private boolean stopOnCopy;
    /**
     * Only decodeChildXml fills this list and jiraProjects, from the repository's own pre_commit
     * element; after decodeSingleXml both lists are empty.
     */
    private ArrayList<String> jiraStatus;
    private ArrayList<String> jiraProjects;

    public String getKey() {
        return key;
    }

    public String getSvnUrl() {
        return svnUrl;
    }

    public String getSvnUsername() {
        return svnUsername;
    }

    public String getSvnPassword() {
        return svnPassword;
    }

    public String getRepoLabel() {
        return repoLabel;
    }

    public String getSvnViewer() {
        return svnViewer;
    }

    public int getFirstRev() {
        return firstRev;
    }

    public boolean isStopOnCopy() {
        return stopOnCopy;
    }

    public ArrayList<String> getJiraStatus() {
        return jiraStatus;
    }

    public ArrayList<String> getJiraProjects() {
        return jiraProjects;
    }

    public String getLocalSvn() {
        return localSvn;
    }

    public void setLocalSvn(String localSvn) {
        this.localSvn = localSvn;
    }

    public OneConfig() {
    }

    /**
     * Reads the key from main's key child and the connection fields from main's first
     * svn_repository child; no first_rev, stop_on_copy or pre_commit data is read here, and
     * localSvn is left as it was.
     */
    public void decodeSingleXml(Element main) throws SvnFeederConfigException {
        try {
            jiraStatus = new ArrayList<String>();
            jiraProjects = new ArrayList<String>();
            key = XmlUtil.getChildElementText(main, "key");
            Element repo = XmlUtil.getFirstChildElement(main, "svn_repository");
            svnUrl = XmlUtil.getChildElementText(repo, "url");
            svnUsername = XmlUtil.getChildElementText(repo, "username");
            svnPassword = XmlUtil.getChildElementText(repo, "password");
            repoLabel = XmlUtil.getChildElementText(repo, "nick_name");
            svnViewer = XmlUtil.getChildElementText(repo, "svn_viewer");

            // These defaults must be set on every decode, because this path has no attributes to
            // override them.
            firstRev = -1;
            stopOnCopy = true;
        } catch (NullPointerException ignore) {
            throw new SvnFeederConfigException("Unable to read config file (single)");
        }
    }

    public void decodeChildXml(Element repo) throws SvnFeederConfigException {
        try {
            jiraStatus = new ArrayList<String>();
            jiraProjects = new ArrayList<String>();

            // In this layout the key is an attribute of the repository element, not a child
            // element as in decodeSingleXml.
            key = repo.getAttribute("key");
            svnUrl = XmlUtil.getChildElementText(repo, "url");
            svnUsername = XmlUtil.getChildElementText(repo, "username");
            svnPassword = XmlUtil.getChildElementText(repo, "password");
            repoLabel = XmlUtil.getChildElementText(repo, "nick_name");
            svnViewer = XmlUtil.getChildElementText(repo, "svn_viewer");

            firstRev = -1;
            stopOnCopy = true;

            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which the
            // NullPointerException handler below does not catch.
            String firstRevT = repo.getAttribute("first_rev");
            if (!StringUtils.isEmpty(firstRevT)) {
                firstRev = Integer.parseInt(firstRevT);
            }

            String stopOnCopyT = repo.getAttribute("stop_on_copy");
            if (!StringUtils.isEmpty(stopOnCopyT)) {
                stopOnCopy = "1".equals(stopOnCopyT);
            }

            Element preCommit = XmlUtil.getFirstChildElement(repo, "pre_commit");
            if (preCommit != null) {
                String status = preCommit.getAttribute("status");
                if (StringUtils.isNotEmpty(status)) {
                    // StringUtils.split skips empty tokens and does not trim, so "Open,,Done"
                    // gives [Open, Done] while "Open, Done" keeps " Done" with its leading space.
                    String[] split = StringUtils.split(status, ',');
                    if ((split != null) && (split.length > 0)) {
                        jiraStatus.addAll(Arrays.asList(split));
                    }
                }
                String projects = preCommit.getAttribute("projects");
                if (StringUtils.isNotEmpty(projects)) {
                    String[] split = StringUtils.split(projects, ',');
                    if ((split != null) && (split.length > 0)) {
                        jiraProjects.addAll(Arrays.asList(split));
                    }
                }
                // When local_svn is absent or empty, localSvn keeps whatever value it already had.
                String local = preCommit.getAttribute("local_svn");
                if (StringUtils.isNotEmpty(local)) {
                    setLocalSvn(local);
                }
            }
        } catch (NullPointerException ignore) {
            throw new SvnFeederConfigException("Unable to read configuration file (multi)");
        }
    }
}
