package com.calbeno.platform.security;

/**
 * Thrown when a signature does not verify, or its tenant does not match the signing key's.
 */
public class InvalidTokenException extends RuntimeException {
  /**
   * Unchecked; SignXml still catches it by name beside IllegalArgumentException.
   */
  public InvalidTokenException(String message) {
    super(message);
  }
}
