/*
 * Decodes the XMPP password, which arrives Base64-encoded (UTF-8 text). A null, empty or
 * malformed value decodes to an empty string, which callers treat as "no password".
 */
package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class CredentialCodec {

  private CredentialCodec() {
  }

  public static String decode(String pwd) {
    if (pwd == null || pwd.isEmpty()) {
      return "";
    }
    try {
      return new String(Base64.decode(pwd, Base64.DEFAULT), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }
}
