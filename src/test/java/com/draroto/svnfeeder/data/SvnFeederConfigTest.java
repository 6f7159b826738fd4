/*
 * Checks SvnFeederConfig.load on files written to a temporary folder. It covers the single layout
 * with a top-level key, the multi layout with a key attribute per svn_repository, repository and
 * global pre_commit lists, defaults for absent settings, and errors for a missing file or a file
 * without a repository.
 */
package com.draroto.svnfeeder.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SvnFeederConfigTest {

    @TempDir
    Path dir;

    /**
     * Writes the XML to config.xml and loads it, letting SvnFeederConfigException from load reach
     * the test.
     */
    private SvnFeederConfig load(String xml) throws IOException, SvnFeederConfigException {
        Path file = dir.resolve("config.xml");
        Files.writeString(file, xml);
        SvnFeederConfig config = new SvnFeederConfig();
        config.load(file.toString());
        return config;
    }

    @Test
    public void singleAndMultiLayouts() throws Exception {
        // In the single layout the key is a top-level element and the repository element carries
        // no key attribute.
        SvnFeederConfig single = load("<svn_feeder_configuration><key>k0</key><svn_repository>"
                + "<url>file:///r</url><username>u</username><password>p</password><nick_name>Dev</nick_name>"
                + "</svn_repository></svn_feeder_configuration>");
        assertEquals(1, single.getConfigs().size());
        OneConfig one = single.getConfigs().get(0);
        assertEquals("k0", one.getKey());
        assertEquals("file:///r", one.getSvnUrl());
        assertEquals("Dev", one.getRepoLabel());
        // Defaults: no svn_viewer gives null, no first_rev gives -1 and no stop_on_copy gives
        // true.
        assertNull(one.getSvnViewer());
        assertEquals(-1, one.getFirstRev());
        assertTrue(one.isStopOnCopy());

        // stop_on_copy='0' is expected to read as false.
        SvnFeederConfig multi = load("<svn_feeder_configuration>"
                + "<svn_repository key='k1' first_rev='5' stop_on_copy='0'><url>file:///a</url>"
                + "<svn_viewer>http://v/</svn_viewer><pre_commit status='Open' projects='XYZ' local_svn='/svn/a'/>"
                + "</svn_repository>"
                + "<svn_repository key='k2'><url>file:///b</url></svn_repository>"
                + "<pre_commit status='Done,,Closed' projects='ABC,OPS'/></svn_feeder_configuration>");
        assertEquals(2, multi.getConfigs().size());
        OneConfig first = multi.getConfigs().get(0);
        OneConfig second = multi.getConfigs().get(1);
        assertEquals("k1", first.getKey());
        assertEquals(5, first.getFirstRev());
        assertFalse(first.isStopOnCopy());
        assertEquals("http://v/", first.getSvnViewer());
        assertEquals(List.of("Open"), first.getJiraStatus());
        assertEquals(List.of("XYZ"), first.getJiraProjects());
        assertEquals("/svn/a", first.getLocalSvn());
        assertEquals("k2", second.getKey());
        assertEquals(-1, second.getFirstRev());
        assertTrue(second.isStopOnCopy());
        // k2 has no pre_commit element, so its own status list is empty and is not filled from the
        // top-level one.
        assertTrue(second.getJiraStatus().isEmpty());
        assertNull(second.getLocalSvn());
        // The empty entry between the two commas of 'Done,,Closed' is dropped.
        assertEquals(List.of("Done", "Closed"), multi.getJiraStatus());
        assertEquals(List.of("ABC", "OPS"), multi.getJiraProjects());
    }

    @Test
    public void missingOrBrokenFileIsReported() {
        SvnFeederConfig config = new SvnFeederConfig();
        // A missing file is reported as SvnFeederConfigException rather than an IOException.
        assertThrows(SvnFeederConfigException.class, () -> config.load(dir.resolve("none.xml").toString()));
        // A key with no svn_repository element is refused as well.
        assertThrows(SvnFeederConfigException.class, () -> load("<svn_feeder_configuration><key>k</key>"
                + "</svn_feeder_configuration>"));
    }
}
