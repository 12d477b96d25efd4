/*
 * Stand-in for the AmneziaWG library's error for a config that cannot be used.
 */
package org.amnezia.awg.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
