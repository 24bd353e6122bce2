/*
 * Dialog that lists the font sizes known to FontSizeManager as radio rows, with the row nearest
 * the stored multiplier checked. Tapping a different row saves its multiplier to shared
 * preferences and to the manager's static field, and redraws the list. After a short delay the
 * dialog then closes and posts a FontSizeChangedEvent. The row click listeners and the adapter
 * share currentSelectionPos, which decides which radio is checked.
 */
package com.lorvalor.rainbow.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.event.FontSizeChangedEvent;
import com.lorvalor.rainbow.util.FontSizeManager;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Class to display the available font sizes for the user and allow him to select the font size.
 *
 */
public class FontSizeDialogFragment extends DialogFragment implements View
    .OnClickListener {

  public static final String TAG = FontSizeDialogFragment.class
      .getName();

  private FontSizeListAdapter adapter;
  private FontSizeManager fontSizeManager;
  private ListView listView;
  /**
   * Index of the checked row; -1 when no font size matched, and then no radio is checked.
   */
  private int currentSelectionPos = 0;
  private Handler uiHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, 2131886315);
    setCancelable(true);
    // Created in onCreate, so it posts to the main thread's looper.
    uiHandler = new Handler();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View viewRoot = inflater.inflate(2131493025,
        container, false);
    viewRoot.findViewById(R.id.notification_close_button).setOnClickListener(this);
        /*
         * Adapter setup and initialization
         */
    fontSizeManager = new FontSizeManager(getActivity());

    // Pick the font size closest to the current multiplier
    float currentMultiplier = fontSizeManager.getCurrentFontSizeMultiplier();
    // Nearest-size search: with sizes 0.9, 1.0, 1.2 and a current value of 1.05, the differences
    // are 0.15, 0.05 and 0.15, so 1.0 wins. The strict less-than keeps the earlier entry on ties,
    // and an empty list leaves bestMatch null.
    FontSizeManager.FontSize bestMatch = null;
    Float smallestDifference = null;
    for (FontSizeManager.FontSize fontSize : getFontSizes()) {
      float difference = Math.abs(fontSize.fontSizeMultiplier - currentMultiplier);
      if (smallestDifference == null || difference < smallestDifference) {
        smallestDifference = difference;
        bestMatch = fontSize;
      }
    }

    // indexOf(null) gives -1 when the list is empty.
    currentSelectionPos = getFontSizes().indexOf(bestMatch);

    adapter = new FontSizeListAdapter();
    // The adapter holds the manager's own list reference.
    adapter.setFontSizeItems(getFontSizes());

    listView = (ListView) viewRoot.findViewById(R.id.list);
    listView.setAdapter(adapter);

    return viewRoot;
  }

  @Override
  public void onClick(View v) {
    // Only the close button uses this handler; rows have their own listener.
    switch (v.getId()) {
      case R.id.notification_close_button:
        dismiss();
        break;
    }
  }

  /**
   * Click handler for a font size row.
   */
  final class OnFontItemClickListener implements View.OnClickListener {

    /**
     * Row index fixed when the row is bound; a new listener is made on every bind, so a recycled
     * row gets its new index.
     */
    private final int position;

    public OnFontItemClickListener(int position) {
      this.position = position;
    }

    @Override
    public void onClick(View v) {
            /*
         * Will reset the view only of a different selection choosen.
             */
      if (position != currentSelectionPos) {
        // The list view asks the adapter for the FontSize at this position.
        FontSizeManager.FontSize fontSizeObj = (FontSizeManager.FontSize) listView
            .getItemAtPosition(position);

        // The preference and the static multiplier are written together, so code reading either
        // one sees the new size; apply saves in the background.
        SharedPreferences.Editor editor = fontSizeManager.sharedPreferences.edit();
        editor.putFloat("pref_current_font_size_multiplier", fontSizeObj.fontSizeMultiplier);
        FontSizeManager.currentFontSizeMultiplier = fontSizeObj.fontSizeMultiplier;
        editor.apply();
        // Updated before notifyDataSetChanged so the rebind checks the new row.
        currentSelectionPos = position;

        /* Dismiss and notify the font size change after a short delay */
        adapter.notifyDataSetChanged();
        // The 400 ms delay lets the newly checked radio show before the dialog closes.
        uiHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Skips the dismiss and the event if the activity is gone or finishing when the delay
            // ends.
            if (getActivity() != null && !getActivity().isFinishing()) {
              FontSizeDialogFragment.this.dismiss();
              EventBus.getDefault().post(new FontSizeChangedEvent());
            }
          }
        }, 400);
      }
    }
  }

  /**
   * Returns the available font sizes
   */
  private List<FontSizeManager.FontSize> getFontSizes() {
    return fontSizeManager.fontSizes;
  }

  /**
   * Adapter listing the available font sizes.
   */
  final class FontSizeListAdapter extends
      BaseAdapter {
    private List<FontSizeManager.FontSize> fontSizeItems;

    public void setFontSizeItems(List<FontSizeManager.FontSize> fontSizeItems) {
      this.fontSizeItems = fontSizeItems;
    }

    @Override
    public Object getItem(int position) {

      return getFontSizeItem(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public int getCount() {
      // Zero rows until setFontSizeItems is called.
      return fontSizeItems == null ? 0 : fontSizeItems.size();
    }

    private FontSizeManager.FontSize getFontSizeItem(int position) {
      return fontSizeItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      FontSizeManager.FontSize fontSize = getFontSizeItem(position);

      View v = convertView;
      // Inflates a new row only when there is no recycled one to reuse.
      if (v == null) {
        LayoutInflater vi = LayoutInflater.from(parent.getContext());
        v = vi.inflate(2131492989, parent, false);
      }

      RadioButton button = (RadioButton) v.findViewById(R.id.radio_button);
      button.setText( fontSize.fontSizeTitle);
      // Only the row at currentSelectionPos is checked; other rows, recycled ones included, are
      // set unchecked explicitly.
      if (position == currentSelectionPos) {
        button.setChecked(true);
      } else {
        button.setChecked(false);
      }

     v.setOnClickListener(new OnFontItemClickListener(position));

      return v;
    }

  }
}
