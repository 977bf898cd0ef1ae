package com.calbeno.platform.security.xml;

import com.calbeno.platform.security.KeyStoreSupplier;

/**
 * A factory for creating SignableXml implementations.
 * <p>
 * {@link SignableXmlBuilder} instances should be obtained through {@link XmlSecurity}.
 *
 */
public interface SignableXmlBuilder {
  /**
   * Fails with IllegalArgumentException when no key store or no XML has been set.
   */
  SignableXml build();

  /**
   * Only affects signing, where the tenant is embedded in a signed Scope object.
   */
  SignableXmlBuilder asTenant(int tenant_id);

  SignableXmlBuilder forXml(String xmlStr);

  SignableXmlBuilder withKeyStore(KeyStoreSupplier store);

  SignableXmlBuilder withKey(String keyId, String keyStr);
}
