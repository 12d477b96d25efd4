package ru.dorvara.app;

import java.util.Objects;

/**
 * Immutable value holder. It is equal to another only when all five fields match, with strings
 * compared null-safely.
 */
public final class ConfigSnapshot {
    public final boolean active, paused;
    public final String title, summary, url;

    public ConfigSnapshot(String title, String summary, boolean active, String url, boolean paused) {
        this.title = title;
        this.summary = summary;
        this.active = active;
        this.url = url;
        this.paused = paused;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ConfigSnapshot) {
            ConfigSnapshot other = (ConfigSnapshot) o;
            if (active == other.active && paused == other.paused && Objects.equals(title, other.title)
                    && Objects.equals(summary, other.summary) && Objects.equals(url, other.url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hash order (active, paused, title, summary, url) differs from constructor order. Keep it
        // in step with equals when fields change.
        int result = Boolean.hashCode(active);
        result = result * 31 + Boolean.hashCode(paused);
        result = result * 31 + Objects.hashCode(title);
        result = result * 31 + Objects.hashCode(summary);
        return result * 31 + Objects.hashCode(url);
    }

    @Override
    public final String toString() {
        Object[] values = {title, summary, active, url, paused};
        // The five keys pair with values by index, so both arrays must have the same length and
        // order.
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
