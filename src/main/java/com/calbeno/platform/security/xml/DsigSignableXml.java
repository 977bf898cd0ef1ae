/*
 * Signs and verifies an XML document held as a parsed DOM, using the JDK XML digital signature API
 * with HMAC-SHA256 keys taken from a KeyStore. A Builder collects the XML text, the key store and
 * an optional tenant, and the constructor parses the text once into the document that sign,
 * signedBy and writeTo all share. sign appends an enveloped Signature under the root element,
 * names the signing key in a KeyName, and, when a tenant is set, adds a signed Scope object
 * holding a Tenant element. signedBy validates the first Signature, resolving its key through
 * DsigKeySelector, then reconciles the Scope tenant with the tenant that owns the key and stores
 * the Scope value in the tenantId field. writeTo serializes the current document, so calling it
 * after sign writes the signed form.
 */
package com.calbeno.platform.security.xml;

import com.calbeno.platform.security.InvalidTokenException;
import com.calbeno.platform.security.KeyStore;
import com.calbeno.platform.security.KeyStoreSupplier;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A {@code SignableXml} implementation which leverages the DSIG
 * xml signature standard.
 * <p>
 * The signature Document is constructed using the following parameters:
 * <ul>
 * <li>
 *   Canonicalization Method type: inclusive
 *   <br/>
 *   (href="http://www.w3.org/TR/2001/REC-xml-c14n-20010315")
 * </li>
 * <li>
 *   Signature Method: HMAC-SHA256
 *   <br/>
 *   (href="http://www.w3.org/2001/04/xmldsig-more#hmac-sha256")
 * </li>
 * <li>
 *   References:<ul>
 *     <li>
 *    URI Reference: empty (signs the whole document)
 *   <br/>
 *    Transform Algorithm: Enveloped Signature
 *    <br/>
 *    (href="http://www.w3.org/2000/09/xmldsig#enveloped-signature")<br/>
 *     </li>
 *     <li>
 *   Element ID: #Scope (only when a tenant is set)
 *   <br/>
 *   Digest Method: SHA-256
 *   <br/>
 *   (href="http://www.w3.org/2001/04/xmlenc#sha256")<br/>
 *     </li>
 *   </ul>
 * </li>
 * </ul>
 */
public class DsigSignableXml implements SignableXml {
  /**
   * Keeps the key id next to the key so that, after validation, getRealTenantId can ask the store
   * which tenant owns the key that checked the signature.
   */
  private static class DsigKeySelectorResult implements KeySelectorResult {
    private final Key key;
    private final String kid;

    public DsigKeySelectorResult(String kid, Key key) {
      this.key = key;
      this.kid = kid;
    }

    @Override public Key getKey() {
      return key;
    }

    public String getKeyId() {
      return kid;
    }
  }

  /**
   * Resolves the verification key from the KeyName in the signature's KeyInfo and wraps the raw
   * bytes from the store as an HmacSHA256 key, matching the key type that sign uses.
   */
  private static class DsigKeySelector extends KeySelector {
    private final KeyStore store;

    public DsigKeySelector(KeyStore store) {
      this.store = store;
    }

    @Override public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose,
        AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

      if (keyInfo == null) {
        throw new KeySelectorException("Null KeyInfo object!");
      }
      // The first KeyName decides: its key is returned, or selection fails when the store does not
      // know it. Any other KeyInfo content is skipped, and null is returned without a KeyName.
      for (Object c : keyInfo.getContent()) {
        if (c instanceof KeyName) {
          String kid = ((KeyName) c).getName();
          byte[] keyBytes = store.getKeyById(kid);
          if (keyBytes == null) {
            throw new KeySelectorException("Key for Key ID " + kid + " not found");
          }
          SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
          return new DsigKeySelectorResult(kid, secretKeySpec);
        }
      }
      return null;
    }
  }

  // Logging
  private static final Logger logger = LogManager.getLogger(DsigSignableXml.class);

  // Constants
  public static final String DSIG_HMAC_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

  // XML constants
  private static final String SCOPE_ID = "Scope";
  private static final String TENANT_NODE = "Tenant";

  // State
  private final KeyStore store;
  private final Document document;
  /**
   * Not final because it has two roles: the builder sets it to request a Scope object during sign,
   * and signedBy overwrites it with the tenant read from the signed Scope object, which is null
   * when there is none.
   */
  private Integer tenantId;


  /**
   * Parsing happens eagerly, so every built instance holds a document. Any configuration, parse or
   * read failure is logged and rethrown as IllegalArgumentException without the original cause.
   */
  private DsigSignableXml(String xmlStr, KeyStore store, Integer tenantId) {
    this.store = store;
    this.tenantId = tenantId;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required because signedBy finds the Signature element by namespace
    // URI and getObjectNode matches the local name of each node.
    factory.setNamespaceAware(true);
    try {
      // Do not resolve external entities from the untrusted input
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(xmlStr)));
    } catch (ParserConfigurationException | SAXException | IOException e) {
      logger.error(e);
      throw new IllegalArgumentException("Error loading xml source");
    }
  }

  /**
   * The key id comes from store.getTenantKeyId(-1) whatever tenantId holds; tenantId only decides
   * whether a Scope object is added. The key bytes are then looked up by that id.
   */
  @Override public void sign() {
    // Always signed with the signing key of tenant -1
    String kid = store.getTenantKeyId(-1);

    if (kid == null) {
      logger.error("Signing Key not found");
      throw new IllegalArgumentException("SigningKey not found");
    }

    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    XMLObject scope = null;
    SignedInfo si;
    List<Reference> refs = new ArrayList<>();

    try {
      // An empty URI combined with the enveloped transform digests the whole document but leaves
      // out the Signature element itself, which lets the signature sit inside the content it
      // signs.
      Reference ref =
          fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
              Collections.singletonList(
                  fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
      refs.add(ref);

      // For tenant 42 this builds a Tenant element in the DSIG namespace with Id="42", wraps it in
      // an Object whose Id is Scope, and adds a second reference "#Scope" so the digest covers the
      // tenant claim.
      if (tenantId != null) {
        Element tidEl = document.createElementNS(XMLSignature.XMLNS, TENANT_NODE);
        tidEl.setAttribute("Id", tenantId.toString());
        XMLStructure content = new DOMStructure(tidEl);
        scope = fac.newXMLObject(Collections.singletonList(content), SCOPE_ID, null, null);

        Reference scopeRef = fac.newReference("#" + SCOPE_ID,
            fac.newDigestMethod(DigestMethod.SHA256, null));
        refs.add(scopeRef);
      }

      // The HMAC-SHA256 signature method must match the HmacSHA256 key spec built below, and the
      // one built in DsigKeySelector during verification.
      si = fac.newSignedInfo(
          fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
              (C14NMethodParameterSpec) null), fac.newSignatureMethod(DSIG_HMAC_SHA256, null),
          refs);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      logger.error(e);
      // An algorithm the provider does not support surfaces as IllegalArgumentException, and no
      // signature is added.
      throw new IllegalArgumentException(e);
    }

    byte[] keyBytes = store.getKeyById(kid);
    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");

    KeyInfoFactory kif = fac.getKeyInfoFactory();
    // The KeyName carries the key id so that DsigKeySelector can fetch the same key from the store
    // during verification.
    KeyName keyName = kif.newKeyName(kid);

    // Create a KeyInfo and add the KeyName to it
    KeyInfo ki = kif.newKeyInfo(Collections.singletonList(keyName));

    // Signing with the document element as parent appends the Signature as its last child,
    // changing the shared document in place.
    DOMSignContext dsc = new DOMSignContext(secretKeySpec, document.getDocumentElement());
    // The object list is passed only when a Scope object was built; null produces a signature with
    // no Object elements.
    XMLSignature signature = fac.newXMLSignature(si, ki,
        scope != null ? Collections.singletonList(scope) : null, null, null);
    try {
      signature.sign(dsc);
    } catch (MarshalException | XMLSignatureException e) {
      logger.error("Signing Error", e);
      throw new IllegalArgumentException("Signing Error", e);
    }
  }

  @Override public int signedBy() {
    // Only the first Signature element in document order is validated; any later ones are ignored.
    NodeList nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    if (nl.getLength() == 0) {
      throw new IllegalArgumentException("Cannot find Signature element");
    }
    DOMValidateContext valContext = new DOMValidateContext(new DsigKeySelector(store), nl.item(0));

    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    XMLSignature signature;
    boolean coreValidity;
    try {
      signature = fac.unmarshalXMLSignature(valContext);
      // validate checks the SignedInfo value and every reference digest. A false result is a
      // mismatch and becomes InvalidTokenException, while structural or key lookup errors thrown
      // here become IllegalArgumentException.
      coreValidity = signature.validate(valContext);
    } catch (MarshalException | XMLSignatureException e) {
      logger.error("Validation Error", e);
      throw new IllegalArgumentException("Validation Error", e);
    }

    if (!coreValidity) {
      logger.error("Invalid Signature");
      throw new InvalidTokenException("Invalid Signature");
    }

    // Example outcomes: Scope 7 with a key of tenant 7 gives 7; Scope 7 with a key of tenant 9
    // throws a mismatch; no Scope with a key of tenant 9 gives 9; Scope 7 with a key of tenant -1
    // gives 7, because realId is null and the check is skipped; no Scope and a key of tenant -1
    // gives -1.
    tenantId = getScopeTenantId(signature);
    Integer realId = getRealTenantId(signature);
    if (tenantId != null && realId != null && tenantId.intValue() != realId.intValue()) {
      throw new InvalidTokenException(
          String.format("Tenant ID mismatch. Requested: [%s], Actual: [%s]", tenantId, realId));
    }

    Integer effectiveId = tenantId != null ? tenantId : realId;
    return effectiveId != null ? effectiveId : -1;
  }

  @Override public void writeTo(Writer writer) throws IOException {
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer trans;

    try {
      trans = tf.newTransformer();
      trans.transform(new DOMSource(document), new StreamResult(writer));
    } catch (TransformerException e) {
      logger.error("XML Write Error", e);
      throw new IOException("XML Write Error", e);
    }
  }

  /**
   * Maps the validating key's id to its owning tenant and folds both an unknown key and tenant -1
   * into null, so the mismatch check in signedBy ignores them.
   */
  private Integer getRealTenantId(XMLSignature signature) {
    DsigKeySelectorResult ksResult = (DsigKeySelectorResult) signature.getKeySelectorResult();
    Integer realId = store.getTenantByKeyId(ksResult.getKeyId());

    return realId == null || realId == -1 ? null : realId;
  }

  /**
   * Reads the Id attribute of the signed Tenant element. A missing element, a missing attribute or
   * a non-numeric value all give null; for example Id="abc" gives null.
   */
  private Integer getScopeTenantId(XMLSignature signature) {
    Node node = getObjectNode(signature, SCOPE_ID, TENANT_NODE);
    if (node != null) {
      Node idAttr = node.getAttributes().getNamedItem("Id");
      if (idAttr != null) {
        String id = idAttr.getNodeValue();
        try {
          return Integer.parseInt(id);
        } catch (NumberFormatException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Collects the URIs of all signed references first and then returns the first DOM node in a
   * matching object, or null when there is none.
   */
  private static Node getObjectNode(XMLSignature signature, String nodeId, String nodeName) {
    List<String> signedUris = new ArrayList<>();
    for (Reference r : signature.getSignedInfo().getReferences()) {
      signedUris.add(r.getURI());
    }
    for (XMLObject xo : signature.getObjects()) {
      // IDs and local names are matched ignoring case, so "scope" or "tenant" also match, but only
      // an object that a signed reference points to is read; any other object is unsigned.
      if (nodeId.equalsIgnoreCase(xo.getId()) && signedUris.contains("#" + xo.getId())) {
        for (Object c : xo.getContent()) {
          if (c instanceof DOMStructure) {
            Node node = ((DOMStructure) c).getNode();
            if (nodeName.equalsIgnoreCase(node.getLocalName())) {
              return node;
            }
          }
        }
      }
    }
    return null;
  }

  static public SignableXmlBuilder builder() {
    return new Builder();
  }

  /**
   * Each setter overwrites its field, so withKey and withKeyStore replace each other and the last
   * call wins. build requires a store and XML, while the tenant stays optional. The supplier is
   * asked for its KeyStore only once, inside build.
   */
  static private class Builder implements SignableXmlBuilder {
    private KeyStoreSupplier store;
    private Integer tenantId;
    private String xmlStr;


    @Override public SignableXml build() {
      if (store == null) {
        throw new IllegalArgumentException("KeyStore cannot be null");
      }
      if (xmlStr == null) {
        throw new IllegalArgumentException("XML cannot be null");
      }
      return new DsigSignableXml(xmlStr, store.get(), tenantId);
    }

    /**
     * The tenant is used only by sign; signedBy replaces it with the tenant read from the verified
     * Scope object.
     */
    @Override public SignableXmlBuilder asTenant(int tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    @Override public SignableXmlBuilder forXml(String xmlStr) {
      this.xmlStr = xmlStr;
      return this;
    }

    @Override public SignableXmlBuilder withKey(String keyId, String keyStr) {
      this.store = KeyStore.fromKey(keyId, keyStr);
      return this;
    }

    @Override public SignableXmlBuilder withKeyStore(KeyStoreSupplier store) {
      this.store = store;
      return this;
    }
  }
}
