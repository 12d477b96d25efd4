/*
 * Immutable pair of an untyped device list and an integer limit.
 */
package ru.dorvara.app;

import java.util.ArrayList;

public record DeviceListResult(ArrayList devices, int limit) {}
