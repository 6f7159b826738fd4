/*
 * Loads a config file into a list of per-repository OneConfig objects plus global Jira status and
 * project filters. The layout is chosen by the root element: a key child means a single-repository
 * file decoded by decodeSingleXml, otherwise every svn_repository child is decoded by
 * decodeChildXml. load must run before the getters, which return null until then, and each call to
 * it replaces all three lists.
 */
package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * class that holds a repository configuration as loaded from a xml file
 */
public class SvnFeederConfig {
    private ArrayList<OneConfig> configs;
    /**
     * Global filters, filled only in the multi-repository layout from the root's pre_commit
     * element; they are kept separate from the per-repository lists inside each OneConfig.
     */
    private ArrayList<String> jiraStatus;
    private ArrayList<String> jiraProjects;

    public SvnFeederConfig() {
    }

    public void load(String fileName) throws SvnFeederConfigException {
        jiraStatus = new ArrayList<String>();
        jiraProjects = new ArrayList<String>();
        configs = new ArrayList<OneConfig>();
        try {
            Document doc = XmlUtil.loadXmlFile(fileName);
            Element main = doc.getDocumentElement();
            // A key child directly under the root marks the single-repository layout.
            Element key = XmlUtil.getFirstChildElement(main, "key");
            if (key != null) {
                OneConfig conf = new OneConfig();
                conf.decodeSingleXml(main);
                configs.add(conf);
            } else {
                Element repo = XmlUtil.getFirstChildElement(main, "svn_repository");
                // Visits sibling svn_repository elements in document order; a root with none of
                // them leaves configs empty without raising an error.
                while (repo != null) {
                    OneConfig conf = new OneConfig();
                    conf.decodeChildXml(repo);
                    configs.add(conf);
                    repo = XmlUtil.getNextSiblingElement(repo, "svn_repository");
                }

                Element preCommit = XmlUtil.getFirstChildElement(main, "pre_commit");
                if (preCommit != null) {
                    String status = preCommit.getAttribute("status");
                    if (StringUtils.isNotEmpty(status)) {
                        // Same splitting as in OneConfig: empty tokens are dropped and the
                        // remaining values are not trimmed.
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
                }
            }
        } catch (XmlUtil.XmlUtilException | NullPointerException ex) {
            // Only XmlUtilException and NullPointerException are wrapped here, with the file name
            // added to the message; an SvnFeederConfigException thrown by OneConfig passes through
            // unchanged.
            throw new SvnFeederConfigException("Unable to read document " + fileName + " - " + ex.getMessage());
        }
    }

    public ArrayList<OneConfig> getConfigs() {
        return configs;
    }

    public ArrayList<String> getJiraStatus() {
        return jiraStatus;
    }

    public ArrayList<String> getJiraProjects() {
        return jiraProjects;
    }
}
