/*
 * Checked exception that carries a message together with an integer code chosen by the caller.
 */
package ru.dorvara.app;

public final class ApiException extends Exception {
  public final int code;

  public ApiException(String message, int code) {
    super(message);
    this.code = code;
  }
}
