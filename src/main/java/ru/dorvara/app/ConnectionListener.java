package ru.dorvara.app;

/** Callback for connection state changes. */
public interface ConnectionListener {
}
