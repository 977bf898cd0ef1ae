package com.calbeno.platform.security.xml;

/**
 * A factory for the XML security helpers
 * <p>
 * For {@link SignableXml}, xml signatures can be built using the SignableXmlBuilder.
 * <p>
 * Example usage:
 * <pre>
 *   SignableXml signable = XmlSecurity.signableXmlBuilder()
 *                            .withKeyStore(store)
 *                            .forXml(xmlString)
 *                            .build();
 *   signable.sign();
 *   try {
 *     FileWriter writer = new FileWriter("signed_xml.xml");
 *     signable.writeTo(writer);
 *   } catch (IOException e) {
 *     ...
 *   }
 * </pre>
 */
public final class XmlSecurity {
  /**
   * Each call returns a new builder, so builders are not shared between callers.
   */
  public static SignableXmlBuilder signableXmlBuilder() {
    return DsigSignableXml.builder();
  }
}
