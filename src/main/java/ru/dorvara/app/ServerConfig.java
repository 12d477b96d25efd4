package ru.dorvara.app;

import java.util.Objects;

/**
 * Immutable value holder. Equality and hashing cover all nine fields, so two configs are equal
 * only when every field matches, with null strings treated as equal to each other.
 */
public final class ServerConfig {
    public final String login, expiresAt, email, telegram;
    public final int devicesLimit, port, timeout;
    public final boolean active, sponsor;

    public ServerConfig(String login, String expiresAt, int devicesLimit, String email, String telegram, boolean active, boolean sponsor, int port, int timeout) {
        this.login = login;
        this.expiresAt = expiresAt;
        this.devicesLimit = devicesLimit;
        this.email = email;
        this.telegram = telegram;
        this.active = active;
        this.sponsor = sponsor;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ServerConfig) {
            ServerConfig other = (ServerConfig) o;
            if (active == other.active && sponsor == other.sponsor && devicesLimit == other.devicesLimit
                    && port == other.port && timeout == other.timeout && Objects.equals(login, other.login)
                    && Objects.equals(expiresAt, other.expiresAt) && Objects.equals(email, other.email)
                    && Objects.equals(telegram, other.telegram)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The fold order (active, sponsor, devicesLimit, port, timeout, then strings) differs
        // from constructor order. Any field added to equals must also be folded in here, or equal
        // objects could hash differently.
        int result = Boolean.hashCode(active);
        result = result * 31 + Boolean.hashCode(sponsor);
        result = result * 31 + devicesLimit;
        result = result * 31 + port;
        result = result * 31 + timeout;
        result = result * 31 + Objects.hashCode(login);
        result = result * 31 + Objects.hashCode(expiresAt);
        result = result * 31 + Objects.hashCode(email);
        return result * 31 + Objects.hashCode(telegram);
    }

    @Override
    public final String toString() {
        Object[] values = {login, expiresAt, devicesLimit, email, telegram, active, sponsor, port, timeout};
        // Keys pair with values by index, so both arrays must stay nine long and in the same
        // order. Every field is printed as-is.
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
