package protocol;

/**
 * Maps protocol ids to their stored names: 1 AMNEZIA_WG, 2 XRAY, 3 WHITELIST. Anything else
 * throws IllegalArgumentException.
 */
public abstract class ProtocolHelper {
    /**
     * Converts in both directions, so fromName(nameOf(id)) gives back id for 1, 2 and 3.
     */
    public static String nameOf(int protocol) {
        switch (protocol) {
            case 1:
                return "AMNEZIA_WG";
            case 2:
                return "XRAY";
            case 3:
                return "WHITELIST";
            default:
                throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
    }

    public static int fromName(String name) {
        // Matching is exact and case-sensitive, so "xray" throws; a null name throws
        // NullPointerException from the switch itself, before any case is tried.
        switch (name) {
            case "AMNEZIA_WG":
                return 1;
            case "XRAY":
                return 2;
            case "WHITELIST":
                return 3;
            default:
                throw new IllegalArgumentException("Unknown protocol ".concat(name));
        }
    }
}
