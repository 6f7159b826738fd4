package com.draroto.svnfeeder.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utilities for files and resources
 * <p/>
 */
public class FileUtil {

    /**
     * Returns the version of the built program of that name, from the pom.properties that Maven
     * packs into the jar
     *
     * @param name the artifactId of the program
     * @return the version, or null if it can't be found (for example outside the jar)
     */
    public String getMyVersion(String name) {
        String resource = "/META-INF/maven/com.draroto/" + name + "/pom.properties";
        try (InputStream in = FileUtil.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("version");
        } catch (IOException ex) {
            return null;
        }
    }
}
