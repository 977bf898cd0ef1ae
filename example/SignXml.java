import com.calbeno.platform.security.InvalidTokenException;
import com.calbeno.platform.security.xml.SignableXml;
import com.calbeno.platform.security.xml.SignableXmlBuilder;
import com.calbeno.platform.security.xml.XmlSecurity;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Signs or verifies an XML file as a caller of the library does:
 * <pre>
 *   sign FILE KEY_ID KEY [TENANT]   writes the signed XML to standard output
 *   verify FILE KEY_ID KEY          prints the tenant that signed it
 * </pre>
 */
public class SignXml {
  public static void main(String[] args) throws Exception {
    // args[0] is the command, args[1] the file, args[2] the key ID and args[3] the key; fewer than
    // four arguments throws before either command runs.
    SignableXmlBuilder builder = XmlSecurity.signableXmlBuilder()
        .withKey(args[2], args[3])
        .forXml(Files.readString(Path.of(args[1])));
    if ("sign".equals(args[0])) {
      // The tenant is an optional fifth argument and must parse as an int.
      if (args.length > 4) {
        builder.asTenant(Integer.parseInt(args[4]));
      }
      SignableXml signable = builder.build();
      signable.sign();
      Writer out = new OutputStreamWriter(System.out);
      signable.writeTo(out);
      // The writer buffers, so without this flush the signed XML may never reach standard output.
      out.flush();
    } else {
      try {
        System.out.println(builder.build().signedBy());
      } catch (InvalidTokenException | IllegalArgumentException e) {
        // A failed verification prints the reason and exits with status 1.
        System.out.println(e.getMessage());
        System.exit(1);
      }
    }
  }
}
