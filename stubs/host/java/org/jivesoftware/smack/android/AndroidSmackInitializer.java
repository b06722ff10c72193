/*
 * Stand-in for smack-android's AndroidSmackInitializer (smack-android 4.4 is not served). It hands
 * on to Smack's plain-Java setup: loading SmackConfiguration runs Smack's own initialization, and
 * Java7SmackInitializer adds the Java SE pieces (SASL mechanisms, DNS resolver default).
 */
package org.jivesoftware.smack.android;

import android.content.Context;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.java7.Java7SmackInitializer;

public final class AndroidSmackInitializer {

  private static boolean initialized;

  public static synchronized void initialize(Context context) {
    if (initialized) {
      return;
    }
    SmackConfiguration.getVersion();
    new Java7SmackInitializer().initialize();
    initialized = true;
  }
}
