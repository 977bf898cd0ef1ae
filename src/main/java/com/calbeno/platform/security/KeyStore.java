package com.calbeno.platform.security;

import java.nio.charset.StandardCharsets;

/**
 * The key lookups that signing and signature verification need. Callers hand their own store in
 * through withKeyStore; {@link #fromKey} makes one that holds a single key.
 */
public interface KeyStore {
  /**
   * @return the bytes of the key with that ID, or null when it is unknown.
   */
  byte[] getKeyById(String keyId);

  /**
   * @return the ID of the tenant's signing key, or null when it has none.
   */
  String getTenantKeyId(int tenantId);

  /**
   * @return the tenant that the key belongs to, or null when the key is unknown.
   */
  Integer getTenantByKeyId(String keyId);

  /**
   * A store holding one key, as the signing key of tenant -1.
   */
  static KeyStoreSupplier fromKey(String keyId, String keyStr) {
    KeyStore store = new KeyStore() {
      @Override public byte[] getKeyById(String id) {
        // Only the given ID resolves, to the UTF-8 bytes of keyStr.
        return keyId.equals(id) ? keyStr.getBytes(StandardCharsets.UTF_8) : null;
      }

      @Override public String getTenantKeyId(int tenantId) {
        // Only tenant -1 has a signing key.
        return tenantId == -1 ? keyId : null;
      }

      @Override public Integer getTenantByKeyId(String id) {
        // The key maps back to -1, so verifying XML that names no tenant with this store gives -1.
        return keyId.equals(id) ? -1 : null;
      }
    };
    // Every get returns this same instance.
    return () -> store;
  }
}
