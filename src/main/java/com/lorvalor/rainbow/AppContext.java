/*
 * On first init, compares the version code stored in "GeneralPreferences" with the running one and
 * sets pref.IsAppUpgrade when it has increased. The current code is then always stored. Later init
 * calls do nothing.
 */
package com.lorvalor.rainbow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class AppContext {

  Context _context;

  static AppContext instance;

  private AppContext(Context context) {
    _context = context;

    SharedPreferences prefs = context.getSharedPreferences("GeneralPreferences", 0);

    int prevVersionCode = prefs.getInt("pref.CurrentVersionCode", -1);
    SharedPreferences.Editor editor = prefs.edit();

    // -1 means nothing was stored, as on first install, so no upgrade is flagged.
    if (prevVersionCode != -1) {
      int currentVersionCode = RainbowApplication.getVersionCode(context);

      if (currentVersionCode > prevVersionCode) {
        // If application is updated
        editor.putBoolean("pref.IsAppUpgrade", true);
        editor.apply();
      }
    }
    editor.putInt("pref.CurrentVersionCode", RainbowApplication.getVersionCode(context)).apply();
  }

  public static void init(Context context) {
    if (instance == null) {
      instance = new AppContext(context);
    }
  }

  public static boolean isNoLongerSupported() {
    // True on SDK 17 and below.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }
}
