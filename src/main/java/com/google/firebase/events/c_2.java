package com.google.firebase.events;

import android.os.Build;
import android.os.Trace;

public final class c_2 {

  private c_2() {}

  /**
   * Begins a trace section on API 18 and later.
   *
   * @param name The section name.
   */
  public static void a(String name) {
    // Trace needs API 18; on older devices both methods do nothing, so calls stay paired.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Trace.beginSection(name);
    }
  }

  /**
   * Ends the last started tracing section.
   */
  public static void a() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Trace.endSection();
    }
  }
}
