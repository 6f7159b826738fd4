package com.draroto.svnfeeder.data;

/**
 * Thrown when there is an issue processing the config XML file
 * <p/>
 */
@SuppressWarnings("serial")
public class SvnFeederConfigException extends Exception {
    /**
     * Package-private, so only classes in this package can create it.
     */
    SvnFeederConfigException(String string) {
        super(string);
    }
}
