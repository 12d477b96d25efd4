/*
 * Immutable device record: numeric id, name, a flag, endpoint and wg text.
 */
package ru.dorvara.app;

public record ProfileData(
    int deviceId, String name, boolean allowNewDevices, String endpoint, String wg) {}
