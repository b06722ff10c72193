/*
 * Checks a remote-control message against the device serial. A message is a JSON object such as
 * {"serial":"<device serial>","action":"1"}; it verifies only when its "serial" field equals the
 * device serial. An empty or unknown device serial, a null message or text that is not a JSON
 * object never verifies.
 */
package codec;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Verifier {

  private Verifier() {
  }

  public static boolean verify(String serial, String message) {
    if (TextUtils.isEmpty(serial) || android.os.Build.UNKNOWN.equals(serial) || message == null) {
      return false;
    }
    try {
      return serial.equals(new JSONObject(message).optString("serial", null));
    } catch (JSONException e) {
      return false;
    }
  }
}
