/*
 * Exercises signing and verification end to end through XmlSecurity builders: the signed helper
 * signs the fixed order document and serializes it, and the signedBy helper builds a verifier over
 * some text and returns the tenant it reports. Each test makes fresh builders, so no builder state
 * is shared between signing and verifying. The assertions pin the tenant reported for each key
 * store and the exception type for each kind of failure.
 */
package com.calbeno.platform.security.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calbeno.platform.security.InvalidTokenException;
import com.calbeno.platform.security.KeyStore;
import com.calbeno.platform.security.KeyStoreSupplier;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlSecurityTest {
  private static final String XML = "<order><item qty=\"2\">pen</item></order>";

  /** A caller's store in which key k1 belongs to tenant 5 and is also the signing key. */
  private static final KeyStoreSupplier TENANT_5_STORE = () -> new KeyStore() {
    @Override public byte[] getKeyById(String keyId) {
      return "k1".equals(keyId) ? "secret".getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override public String getTenantKeyId(int tenantId) {
      return tenantId == -1 ? "k1" : null;
    }

    // Tenant -1 maps to k1, but k1 maps back to 5, so verifying any k1 signature with this store
    // reports 5 where KeyStore.fromKey would report -1.
    @Override public Integer getTenantByKeyId(String keyId) {
      return "k1".equals(keyId) ? 5 : null;
    }
  };

  /**
   * Calls sign before writeTo, so the returned text carries the signature that signedBy later
   * checks.
   */
  private static String signed(SignableXmlBuilder builder) throws IOException {
    SignableXml signable = builder.forXml(XML).build();
    signable.sign();
    StringWriter out = new StringWriter();
    signable.writeTo(out);
    return out.toString();
  }

  private static int signedBy(SignableXmlBuilder builder, String xml) {
    return builder.forXml(xml).build().signedBy();
  }

  private static SignableXmlBuilder withKey() {
    return XmlSecurity.signableXmlBuilder().withKey("k1", "secret");
  }

  private static SignableXmlBuilder withTenant5Store() {
    return XmlSecurity.signableXmlBuilder().withKeyStore(TENANT_5_STORE);
  }

  @Test void signedWithOneKeyIsVerifiedAsNoTenant() throws IOException {
    String xml = signed(withKey());

    assertEquals(-1, signedBy(withKey(), xml));
  }

  @Test void signedForTenantGivesThatTenantAndCoversIt() throws IOException {
    String xml = signed(withKey().asTenant(7));

    assertEquals(7, signedBy(withKey(), xml));
    // Changing the tenant attribute from 7 to 8 must fail verification, which shows the tenant
    // element is covered by the signature.
    assertThrows(InvalidTokenException.class,
        () -> signedBy(withKey(), xml.replace("Id=\"7\"", "Id=\"8\"")));
  }

  @Test void unsignedScopeObjectIsNotRead() throws IOException {
    String unsigned = "<Object Id=\"scope\"><Tenant Id=\"9\"/></Object>";
    // An unsigned scope object naming tenant 9 is added inside Signature or placed ahead of the
    // signed one; the results stay -1 and 7, so 9 is never reported.
    String xml = signed(withKey()).replace("</Signature>", unsigned + "</Signature>");
    String forTenant7 = signed(withKey().asTenant(7)).replace("<Object", unsigned + "<Object");

    assertEquals(-1, signedBy(withKey(), xml));
    assertEquals(7, signedBy(withKey(), forTenant7));
  }

  @Test void changedContentIsRejected() throws IOException {
    String xml = signed(withKey()).replace(">pen<", ">ink<");

    assertThrows(InvalidTokenException.class, () -> signedBy(withKey(), xml));
  }

  @Test void callersStoreGivesTheKeysTenantAndRejectsAnother() throws IOException {
    // Signed through a fromKey store and verified through the tenant-5 store, the same k1
    // signature reports 5.
    assertEquals(5, signedBy(withTenant5Store(), signed(withKey())));
    String forTenant7 = signed(withTenant5Store().asTenant(7));
    // Tenant 7 is not the tenant that k1 belongs to in this store, so verification throws
    // InvalidTokenException.
    assertThrows(InvalidTokenException.class, () -> signedBy(withTenant5Store(), forTenant7));
  }

  @Test void errorsAreIllegalArguments() throws IOException {
    String xml = signed(withKey());

    // In order: unsigned input, an unknown key ID, no key, no XML, malformed XML, and a store that
    // knows no keys.
    assertThrows(IllegalArgumentException.class, () -> signedBy(withKey(), XML));
    assertThrows(IllegalArgumentException.class,
        () -> signedBy(XmlSecurity.signableXmlBuilder().withKey("k2", "secret"), xml));
    assertThrows(IllegalArgumentException.class,
        () -> XmlSecurity.signableXmlBuilder().forXml(XML).build());
    assertThrows(IllegalArgumentException.class, () -> withKey().build());
    assertThrows(IllegalArgumentException.class, () -> withKey().forXml("<order>").build());
    assertThrows(IllegalArgumentException.class,
        () -> XmlSecurity.signableXmlBuilder().withKeyStore(() -> new KeyStore() {
          @Override public byte[] getKeyById(String keyId) {
            return null;
          }

          @Override public String getTenantKeyId(int tenantId) {
            return null;
          }

          @Override public Integer getTenantByKeyId(String keyId) {
            return null;
          }
        }).forXml(XML).build().sign());
  }
}
