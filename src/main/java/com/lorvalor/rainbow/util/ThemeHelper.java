/*
 * Reads a night-mode flag from the default shared preferences and, when it is on, swaps integer
 * resource ids for their paired ids from a static lookup table. The constructor copies the flag
 * into the instance and builds the table on first use. setNightModeEnabled writes the flag and
 * updates that copy, and resolveResource consults the copy on each lookup.
 */
package com.lorvalor.rainbow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

public final class ThemeHelper {
    private static final String PREF_NIGHT_MODE_ENABLED = "pref.themehelper.night_mode_enabled";

    /**
     * Static and shared by every instance; since resolveResource is an instance method, a
     * constructor has always run and filled the table before it is read.
     */
    private static SparseIntArray alternatives;

    /**
     * Snapshot taken at construction; a value written later through another instance is not seen
     * here until this instance's setNightModeEnabled is called or a new instance is made.
     */
    public boolean nightModeEnabled;

    public ThemeHelper(Context context) {
        nightModeEnabled = isNightModeEnabled(context);
        // Skips rebuilding the shared table when later instances are constructed.
        if (alternatives == null) {
            // Maps resources to their night mode alternatives
            alternatives = new SparseIntArray();
            alternatives.put(2131099692, 2131099693);
            alternatives.put(2131099813, 2131099814);
            alternatives.put(2131230828, 2131230829);
            alternatives.put(2131100046, 2131100047);
            alternatives.put(2131099731, 2131099732);
            alternatives.put(2131886759, 2131886760);
            alternatives.put(2131886763, 2131886764);
            alternatives.put(2131886776, 2131886782);
            alternatives.put(2131886740, 2131886741);
            alternatives.put(2131886742, 2131886743);
            alternatives.put(2131886765, 2131886766);
            alternatives.put(2131886780, 2131886781);
            alternatives.put(2131886769, 2131886770);
            alternatives.put(2131886753, 2131886754);
            alternatives.put(2131886755, 2131886756);
            alternatives.put(2131886751, 2131886752);
            alternatives.put(2131886797, 2131886798);
            alternatives.put(2131886793, 2131886794);
            alternatives.put(2131886789, 2131886790);
            alternatives.put(2131886801, 2131886802);
            alternatives.put(2131886795, 2131886796);
            alternatives.put(2131886791, 2131886792);
            alternatives.put(2131886787, 2131886788);
            alternatives.put(2131886799, 2131886800);
            alternatives.put(2131886748, 2131886749);
            alternatives.put(2131886726, 2131886727);
            alternatives.put(2131886738, 2131886739);
            alternatives.put(2131886736, 2131886737);
            alternatives.put(2131886746, 2131886747);
            alternatives.put(2131886744, 2131886745);
            alternatives.put(2131886724, 2131886725);
            alternatives.put(2131886722, 2131886723);
            alternatives.put(2131886720, 2131886721);
            alternatives.put(2131886732, 2131886733);
            alternatives.put(2131886734, 2131886735);
            alternatives.put(2131886785, 2131886786);
            alternatives.put(2131886767, 2131886768);
            alternatives.put(2131886772, 2131886773);
            alternatives.put(2131886757, 2131886758);
            alternatives.put(2131099841, 2131099842);
            alternatives.put(2131099929, 2131099930);
            alternatives.put(2131230830, 2131230905);
            alternatives.put(2131100057, 2131100058);
            alternatives.put(2131100059, 2131100060);

        }
    }

    public static boolean isNightModeEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to false when the key has never been written, so night mode starts off.
        return sharedPreferences.getBoolean(PREF_NIGHT_MODE_ENABLED, false);
    }

    public final boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    public final void setNightModeEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_NIGHT_MODE_ENABLED, enabled);
        // commit() writes synchronously before returning, so a ThemeHelper constructed right
        // afterwards reads the new value; the cached field below is set whatever commit() returns.
        editor.commit();
        nightModeEnabled = enabled;
    }

    public final int resolveResource(int resourceId) {
        if (!nightModeEnabled) {
            return resourceId;
        }

        // The lookup defaults to the input id: with night mode on, 2131099692 resolves to
        // 2131099693, while an id with no entry in the table comes back unchanged.
        return alternatives.get(resourceId, resourceId);
    }
}
