/*
 * Holds five session fields with value semantics. equals compares the two booleans directly and
 * the three strings null-safely. hashCode folds the same five fields, and toString prints each one
 * paired with a one-letter key.
 */
package ru.dorvara.app;

import java.util.Objects;

public final class ConfigSnapshot {
    public final boolean active, sponsor;
    public final String token, login, expiresAt;

    public ConfigSnapshot(String token, String login, boolean active, String expiresAt, boolean sponsor) {
        this.token = token;
        this.login = login;
        this.active = active;
        this.expiresAt = expiresAt;
        this.sponsor = sponsor;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ConfigSnapshot) {
            ConfigSnapshot other = (ConfigSnapshot) o;
            if (active == other.active && sponsor == other.sponsor && Objects.equals(token, other.token)
                    && Objects.equals(login, other.login) && Objects.equals(expiresAt, other.expiresAt)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hash order (active, sponsor, token, login, expiresAt) differs from constructor order. Keep
        // it in step with equals when fields change.
        int result = Boolean.hashCode(active);
        // Booleans hash to 1231 (true) or 1237 (false); active true and sponsor false give
        // 1231*31+1237 = 39398 before the strings are folded in.
        result = result * 31 + Boolean.hashCode(sponsor);
        result = result * 31 + Objects.hashCode(token);
        result = result * 31 + Objects.hashCode(login);
        return result * 31 + Objects.hashCode(expiresAt);
    }

    @Override
    public final String toString() {
        // Values pair with keys by index, so both arrays must stay five long and in the same
        // order. Every field, the token included, is printed as-is.
        Object[] values = {token, login, active, expiresAt, sponsor};
        String[] keys = "a;b;c;d;e".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(ConfigSnapshot.class.getSimpleName());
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
