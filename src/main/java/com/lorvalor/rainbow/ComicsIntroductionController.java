package com.lorvalor.rainbow;

import com.lorvalor.rainbow.model.NativeContentStub;

import java.util.List;

/**
 * Controls the introduction overlay for the comics view on the bottom nav
 */
public interface ComicsIntroductionController {
  /**
   * Call this when there is an update that should be introduced. The overlay should then be shown when the next focus
   * change occurs.
   */
  public void notifyUpdate();

  /**
   * Call this when new data is in. If true is returned, the data should be applied even if there is currently a
   * selected nav item.
   *
   * @param data
   *            a list of NativeContentStubs
   * @return true if the data should be applied, otherwise false
   */
  public boolean changeIconOnData(List<NativeContentStub> data);

  /**
   * Call this when the menu is opened. If true is returned, the current position should be scrolled to the data
   * position, and the overlay be shown. An internal flag is also set to avoid showing the overlay again.
   *
   * @return true if the selected icon should be the data version, otherwise false
   */
  public boolean scrollOnMenuOpen();

  /**
   * Returns true if the overlay should presently be shown.
   */
  public boolean showOverlay();

  /**
   * Call when the overlay has been dismissed. This resets all states to their closed values.
   *
   * @return true if the icon displayed should be changed
   */
  public boolean changeIconOnClose();
}
