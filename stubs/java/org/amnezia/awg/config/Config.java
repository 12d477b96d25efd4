/*
 * Stand-in for the AmneziaWG library's config: reads wg-quick text, an [Interface] section and
 * [Peer] sections of "Key = Value" lines, and checks that the keys a tunnel needs are there.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Config {
    // Keys are kept lower-cased, as wg-quick keys are case-insensitive.
    private final Map<String, String> interfaceValues;
    private final List<Map<String, String>> peers;

    private Config(Map<String, String> interfaceValues, List<Map<String, String>> peers) {
        this.interfaceValues = interfaceValues;
        this.peers = peers;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Map<String, String> interfaceValues = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (interfaceValues != null) {
                        throw new BadConfigException("More than one [Interface] section");
                    }
                    interfaceValues = new HashMap<>();
                    section = interfaceValues;
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    section = new HashMap<>();
                    peers.add(section);
                } else {
                    throw new BadConfigException("Unknown section " + line);
                }
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                throw new BadConfigException("Not a \"Key = Value\" line: " + line);
            }
            if (section == null) {
                throw new BadConfigException("Key outside a section: " + line);
            }
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            section.put(key, line.substring(equals + 1).trim());
        }
        if (interfaceValues == null) {
            throw new BadConfigException("Missing [Interface] section");
        }
        // Only presence is checked here, whereas the AmneziaWG library also decodes keys and
        // addresses and rejects malformed values, so a garbled PrivateKey passes this stub.
        requireKey(interfaceValues, "PrivateKey", "[Interface]");
        // Unlike the library's parser, which accepts a config with no [Peer] section and a peer
        // without an Endpoint, this stub rejects both.
        if (peers.isEmpty()) {
            throw new BadConfigException("Missing [Peer] section");
        }
        for (Map<String, String> peer : peers) {
            requireKey(peer, "PublicKey", "[Peer]");
            requireKey(peer, "Endpoint", "[Peer]");
        }
        return new Config(interfaceValues, peers);
    }

    private static void requireKey(Map<String, String> section, String key, String sectionName)
            throws BadConfigException {
        String value = section.get(key.toLowerCase(Locale.ROOT));
        if (value == null || value.isEmpty()) {
            throw new BadConfigException("Missing " + key + " in " + sectionName);
        }
    }
}
