package com.google.firebase.z;

import kotlin.KotlinVersion;

public final class f_2 {

  /** Returns the Kotlin version, or null if Kotlin is not on the classpath. */
  public static String a() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      // The app doesn't use kotlin.
      return null;
    }
  }
}
