/*
 * Decides when to show the comics introduction overlay, using three flags. notifyUpdate sets a
 * should-introduce flag that is saved under "should_introduce_comics". changeIconOnData marks data
 * available once a stub with section "comics" arrives. scrollOnMenuOpen needs both flags; it
 * clears and saves should-introduce and turns the overlay on. changeIconOnClose turns the overlay
 * off and clears the data flag. init must run first, because the preference calls use _context.
 */
package com.lorvalor.rainbow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvalor.rainbow.model.NativeContentStub;

import java.util.List;

/**
 * Controls the introduction overlay for the comics view on the bottom nav
 */
public final class ComicsIntroductionControllerImpl implements ComicsIntroductionController {

  Context _context = null;

  // The overlay should be showing now.
  private boolean _showOverlay;

  // An update should be introduced.
  private boolean _shouldIntroduce;

  // The new data is in and ready to be displayed.
  private boolean _dataAvailable;

  ComicsIntroductionControllerImpl() {
    _context = null;
    _showOverlay = false;
    _shouldIntroduce = false;
    _dataAvailable = false;
  }

  void init(Context context) {
    this._context = context;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    // If nothing was saved, the flag is false and no introduction happens.
    _shouldIntroduce = prefs.getBoolean("should_introduce_comics", false);
    _dataAvailable = false;
    _showOverlay = false;
  }

  @Override public void notifyUpdate() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    SharedPreferences.Editor editor = prefs.edit();
    _shouldIntroduce = true;
    editor.putBoolean("should_introduce_comics", _shouldIntroduce);
    editor.apply();
  }

  @Override public boolean changeIconOnData(List<NativeContentStub> data) {
    if (!_shouldIntroduce) {
      return false;
    }

    NativeContentStub comics = null;
    // Only the first stub whose section id is "comics" matters; finding one is enough to mark the
    // data available.
    for (NativeContentStub c : data) {
      if ("comics".equals(c.getSectionId())) {
        comics = c;
        break;
      }
    }
    if (comics == null) {
      return false;
    }

    _dataAvailable = true;

    return true;
  }

  @Override public boolean scrollOnMenuOpen() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    if (!_shouldIntroduce) {
      return false;
    }

    if (!_dataAvailable) {
      return false;
    }

    _shouldIntroduce = false;
    _showOverlay = true;

    // Saved so the overlay is not shown again after a restart.
    prefs.edit().putBoolean("should_introduce_comics", _shouldIntroduce).apply();

    return true;
  }

  @Override public boolean showOverlay() {
    return _showOverlay;
  }

  @Override public boolean changeIconOnClose() {
    _showOverlay = false;
    // Returns true only once per data arrival, so the icon changes back a single time.
    if (_dataAvailable) {
      _dataAvailable = false;
      return true;
    }
    return false;
  }

}
