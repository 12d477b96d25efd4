package ru.dorvara.app;

import java.util.Objects;

/**
 * Immutable value holder. Equality and hashing cover all nine fields, so two configs are equal
 * only when every field matches, with null strings treated as equal to each other.
 */
public final class ServerConfig {
    public final String name, label, host, token;
    public final int level, port, timeout;
    public final boolean enabled, secure;

    public ServerConfig(String name, String label, int level, String host, String token, boolean enabled, boolean secure, int port, int timeout) {
        this.name = name;
        this.label = label;
        this.level = level;
        this.host = host;
        this.token = token;
        this.enabled = enabled;
        this.secure = secure;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ServerConfig) {
            ServerConfig other = (ServerConfig) o;
            if (enabled == other.enabled && secure == other.secure && level == other.level && port == other.port
                    && timeout == other.timeout && Objects.equals(name, other.name)
                    && Objects.equals(label, other.label) && Objects.equals(host, other.host)
                    && Objects.equals(token, other.token)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The fold order (enabled, secure, level, port, timeout, then strings) differs from
        // constructor order. Any field added to equals must also be folded in here, or equal
        // objects could hash differently.
        int result = Boolean.hashCode(enabled);
        result = result * 31 + Boolean.hashCode(secure);
        result = result * 31 + level;
        result = result * 31 + port;
        result = result * 31 + timeout;
        result = result * 31 + Objects.hashCode(name);
        result = result * 31 + Objects.hashCode(label);
        result = result * 31 + Objects.hashCode(host);
        return result * 31 + Objects.hashCode(token);
    }

    @Override
    public final String toString() {
        Object[] values = {name, label, level, host, token, enabled, secure, port, timeout};
        // Keys pair with values by index, so both arrays must stay nine long and in the same
        // order. Every field is printed as-is, token included.
        String[] keys = "a;b;c;d;e;f;g;h;i".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(ServerConfig.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < keys.length; i++) {
            builder.append(keys[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != keys.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
