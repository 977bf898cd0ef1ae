package com.calbeno.platform.security.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents an XML document object which can be either digitally signed or
 * signature validated.
 * <p>The signed document contains the <b>KeyName</b> element of the signing
 * key and sign operations operate on the whole document.
 * <p>If verifying a signature, the signature data is first parsed in order to
 * locate the key named in the KeyName element.
 * <p>If a tenant-scoped signature is present, its tenant is checked against
 * the tenant of the signing key.  If they do not match, an
 * {@link InvalidTokenException} will be thrown by the signature verification.
 * <p>The following defaults are assumed:
 * <ul>
 *   <li>XML Signature standard: DSIG</li>
 *   <li>Signing Algorithm: HMAC SHA-256</li>
 * </ul>
 *
 */
public interface SignableXml {
  /**
   * Sign the XML document using the provided KeyStore.
   */
  void sign();

  /**
   * Verify the provided signature against the XML document
   * which is now a signed document.
   * @return the tenant_id indicated by the signing key or a scope signature.
   * @throws InvalidTokenException if the signature is invalid
   * @throws IllegalArgumentException if the signature cannot be verified.
   */
  int signedBy();

  /**
   * Write the XML document to a provided IO writer.
   */
  void writeTo(Writer writer) throws IOException;
}
