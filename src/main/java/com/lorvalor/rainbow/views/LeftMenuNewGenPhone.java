/*
 * Builds the phone navigation drawer: it inflates a layout holding a section list, an edition date
 * label, settings, subscribe and login controls and a search field, and passes taps to listener
 * interfaces that the host registers through the setters. The section list and its adapter share
 * the outer sections list. setSections refills that list, can drop the saved section, puts a
 * reading-history entry first when history exists, and then refreshes the adapter. A list tap
 * updates the adapter's selected index and then opens the history screen, reports a paywalled
 * section, hands the section's first article to the listener, or shows a toast for an empty
 * section.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.HistoryResultActivity;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuNewGenPhone extends RelativeLayout {

	/**
	 * Shared with MySectionsAdapter, which reads it for its count, items and rows; change its
	 * content through setSections so the adapter is notified.
	 */
	public List<SectionLayout> sections = new ArrayList<>();
	public MySectionsAdapter mySectionAdapter;
	public ListView sectionListView;
	private OnSectionClickedListener onSectionItemClickedListener;
	private OnSettingsClickListener onSettingsClickListener;
	private OnSearchClickListener onSearchClickListener;
	private OnSubscribeClickListener onSubscribeClickListener;
	private OnLoginClickListener onLoginClickListener;
	CrossPlatformAccessClickListener crossPlatformAccessClickListener;
	private TextView dateInfo;
	public TextView tvLogin;
	private Button btnSubscribe;
	public EditText searchBtn;
	public RelativeLayout daysToExpire;
	public ViewStub crossplatformMessageStub;
	public View crossplatformMessage;
	private String savedSectionId;
	/**
	 * Compared against the lowercased section name, so a name containing this word in any letter
	 * case gets the comic colour.
	 */
	private final String COMICS_SECTION_ROOT_NAME = "comics";
	/**
	 * Set by setSections when the history entry is put first; the list click handler sends the
	 * history name to the history screen only while this is true.
	 */
	public boolean mHasAddedHistory = false;
	public boolean mIsEmptyFavorites = false;

	public void setOnSectionItemClickedListener(
			OnSectionClickedListener onSectionItemClickedListener) {
		this.onSectionItemClickedListener = onSectionItemClickedListener;
	}

	public void setOnSettingsClickListener(
			OnSettingsClickListener onSettingsClickListener) {
		this.onSettingsClickListener = onSettingsClickListener;
	}

	public void setOnSearchClickListener(
			OnSearchClickListener onSearchClickListener) {
		this.onSearchClickListener = onSearchClickListener;
	}


	public void setOnSubscribeClickListener(
			OnSubscribeClickListener onSubscribeClickListener) {
		this.onSubscribeClickListener = onSubscribeClickListener;
	}

	public void setOnLoginClickListener(
			OnLoginClickListener onLoginClickListener) {
		this.onLoginClickListener = onLoginClickListener;
	}

	public void setCrossPlatformAccessClickListener(
			CrossPlatformAccessClickListener crossPlatformAccessClickListener) {
		this.crossPlatformAccessClickListener = crossPlatformAccessClickListener;
	}

	public LeftMenuNewGenPhone(Context context) {
		super(context);
		init();
	}

	public LeftMenuNewGenPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LeftMenuNewGenPhone(Context context, AttributeSet attrs,
							   int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs from every constructor; the layout must be inflated into this view first, because each
	 * findViewById below depends on it.
	 */
	private void init() {
		inflate(getContext(), R.layout.newgen_phone_left_menu, this);

		savedSectionId = getContext().getString(R.string.saved_section_id);
		mySectionAdapter = new MySectionsAdapter(getContext());

		sectionListView = (ListView) findViewById(R.id.lvListView);
		sectionListView.setAdapter(mySectionAdapter);
		sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {

				// The list position indexes sections directly, so it also counts the history entry
				// when one was put first.
				final SectionLayout sl = sections.get(position);
				mySectionAdapter.mSelectedIndex = position;
				mySectionAdapter.notifyDataSetChanged();

				if(mHasAddedHistory && sl.getName().equals(getResources().getString(R.string.history_section))){
					Measurement.trackTapLeftMenuReading(getContext());
					Intent intent = new Intent(getContext(), HistoryResultActivity.class);
					getContext().startActivity(intent);
				}
				else if (null != onSectionItemClickedListener) {
					// Position 0 always opens normally; any other position goes to
					// onPaywalledSectionClicked instead when the paywall connector reports the
					// user as past the free trial and paywalled.
					if (position != 0
							&& RainbowApplication.getInstance()
									.getPaywallConnector().passedFreeTrialNPaywalled()) {
						onSectionItemClickedListener.onPaywalledSectionClicked();
					} else {
						// A section opens at its first article; a null or empty article list shows
						// a toast with the friendly section name and does not call the listener.
						if (null != sl.getArticles() && !sl.getArticles().isEmpty()) {
							onSectionItemClickedListener.onSectionItemClicked(
									sl.getName(), sl.getArticles().get(0),
									position);
						} else {
							String secName = RainbowApplication.getInstance()
									.getFriendlySectionName(sl.getName());
							String toastMsg = getResources().getString(
									R.string.empty_section, secName);
							Toast.makeText(getContext(), toastMsg,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});

		dateInfo = (TextView) findViewById(R.id.left_menu_edition_phone);
		updateEditionInfo();

		View settingsBtn = findViewById(R.id.settings_phone);
		settingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onSettingsClickListener) {
					onSettingsClickListener.onSettingsClicked();
				}

			}
		});

		daysToExpire = (RelativeLayout) findViewById(R.id.daystoexpire_layout);
		tvLogin = (TextView) findViewById(R.id.tvLogin);

		String linkText = getResources().getString(R.string.login_message);

		Spannable spannable = new SpannableString(linkText);
		// Colours characters 3 through 8 of the login message with the link colour; the message
		// must be at least 9 characters long or setSpan throws.
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 3, 9,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvLogin.setText(spannable);
		btnSubscribe = (Button) findViewById(R.id.btn_subscribe);
		btnSubscribe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {


				if (null != onSubscribeClickListener) {
					onSubscribeClickListener.onSubscribeClicked();
				}
				// These tracking calls run even when no subscribe listener is set, and each passes
				// the paywall connector's expiry variance as a string.
				long days = RainbowApplication.getInstance()
						.getPaywallConnector().expDateVariance();
				Measurement.trackCreatePayment(null, "1:00", String.valueOf(days), "navigation bar");
				Measurement.trackAddToCart(null, "1:00", String.valueOf(days), "navigation bar");

			}
		});

		tvLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onLoginClickListener) {
					// Unlike subscribe, login tracking happens only when a login listener is
					// registered.
					long days = RainbowApplication.getInstance()
							.getPaywallConnector().expDateVariance();
					Measurement.trackLoginOrRegister(null, "1:00", String.valueOf(days), "navigation bar");
					onLoginClickListener.onLoginClicked();
				}
			}
		});

		// The login prompt is hidden here, at construction, when the user is already logged in.
		if (PaywallService.getInstance().isWpUserLoggedIn()) {
			tvLogin.setVisibility(View.GONE);
		}

		searchUI();
	}

	private void searchUI() {
		searchBtn = (EditText) findViewById(R.id.left_menu_search_btn_phone);
		searchBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final String text = searchBtn.getText().toString();
				// Blank or whitespace-only text never starts a search from a tap; the touch falls
				// through and the cursor is shown.
				if (text.trim().length() > 0
						&& event.getAction() == MotionEvent.ACTION_UP) {
					// touch released over the left compound drawable (search icon)
					if (event.getX() <= (searchBtn.getPaddingLeft() + searchBtn.getCompoundDrawables()[0].getBounds().width())) {
						// The hit area is the left padding plus the width of the left compound
						// drawable, so that drawable must be set; with padding 16 and an icon 48
						// wide, a release at x 60 searches and one at x 70 does not.
						if (null != onSearchClickListener) {
							Measurement.trackSearchMenuIconClick();
							onSearchClickListener.onSearchClicked(text);
						}
						searchBtn.setCursorVisible(false);
						// Returning true consumes the release so the field does not also treat it
						// as a text tap; returning false below lets the EditText handle focus and
						// editing as usual.
						return true;
					}
				}
				searchBtn.setCursorVisible(true);
				return false;
			}

		});
		searchBtn.setOnEditorActionListener(new OnCustomEditorActionListener());
	}

	final class OnCustomEditorActionListener implements
			TextView.OnEditorActionListener {
		private OnCustomEditorActionListener() {
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the keyboard's search action is handled; other actions return false so the
			// default editor behaviour applies.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				onSearchClickListener.onSearchClicked(v.getText().toString());
				return true;
			}
			return false;
		}
	}

	/**
	 * Formats the date label and styles the whole string with one text appearance span;
	 * setSections calls it again so the label is refreshed along with the sections.
	 */
	private void updateEditionInfo() {
		String dateInfoText = UIUtils.getDateLabel();
		SpannableString border = new SpannableString(dateInfoText);
		border.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(
				getContext(), 2131886906),
				0, border.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateInfo.setText(border);
	}

	public final void setSections(List<SectionLayout> sections,
							boolean excludeSavedSection) {
		this.sections.clear();
		// The saved section is removed from the caller's list itself, and only the first match is
		// removed; the break right after the removal keeps the for-each loop from moving on over
		// the changed list.
		if (excludeSavedSection) {
			for (SectionLayout sl : sections) {
				// leave out the saved section
				if (sl.getName().equals(savedSectionId)) {
					sections.remove(sl);
					break;
				}
			}

		}
		this.sections.addAll(sections);

		if (PrefUtils.hasHistoryItems(RainbowApplication.getInstance().getCacheManager()._context)){
			mHasAddedHistory = true;
			// The history entry carries one placeholder article so it has an article list like the
			// other sections; tapping it opens the history screen through the mHasAddedHistory
			// branch.
			SectionLayout sectionItem = new SectionLayout();
			sectionItem.setName(getResources().getString(R.string.history_section));
			List<NativeContentStub> articles = new ArrayList<NativeContentStub>();
			NativeContentStub article = new NativeContentStub();
			article.setContentUrl("readingHistoryDummyUrl");
			article.setTitle("See the last 15 stories you\u2019ve read! Tap to expand.");
			articles.add(article);
			sectionItem.setArticles(articles);
			// history section goes first
			this.sections.add(0, sectionItem);

		}

		// The adapter reads sections directly, so one notify after all changes redraws the list
		// with its final content.
		mySectionAdapter.notifyDataSetChanged();
		updateEditionInfo();
	}

	/**
	 * Shows each section as a name row on a coloured background; the row at mSelectedIndex is
	 * white and bold, the others grey and normal weight.
	 */
	public final class MySectionsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Starts at 0 and is updated by the list click handler before it notifies the adapter.
		 */
		public int mSelectedIndex = 0;

		public MySectionsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Object getItem(int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row stores its name view in a ViewHolder tag and a reused
			// row reads it back, so each bind must set both the selected and the unselected style.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.section_drawer_item,
						null);
				holder = new ViewHolder();
				holder.txtSectionName = (TextView) convertView
						.findViewById(R.id.section_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//set Bold for selected index and non-bold for other indexes
			if(position == mSelectedIndex){
				holder.txtSectionName.setTextColor(getResources().getColor(R.color.white));
				holder.txtSectionName.setTypeface(null, Typeface.BOLD);
			}
			else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.txtSectionName.setTextColor(getResources().getColor(R.color.bg_tag_section_grey));
				holder.txtSectionName.setTypeface(null, Typeface.NORMAL);
			}

			SectionLayout sl = sections.get(position);

			// The background resource is set again on each bind, and mutate below gives the row
			// its own drawable state, so the colour change does not spread to other rows that
			// share the same resource.
			convertView.setBackgroundResource(R.drawable.section_drawer_selector);
			// The background must be a LayerDrawable whose first layer is a GradientDrawable, or
			// these casts throw; comic sections get a fixed colour, and the others get their
			// bgcolor with the default section colour as the fallback.
			if (sl.getName().toLowerCase().contains(COMICS_SECTION_ROOT_NAME)) {
				((GradientDrawable) ((LayerDrawable) convertView
						.getBackground().mutate()).getDrawable(0)).setColor(getResources().getColor(R.color.comic_section_color));
			} else {
				((GradientDrawable) ((LayerDrawable) convertView
						.getBackground().mutate()).getDrawable(0)).setColor(Utils.parseColor(sl.getBgcolor(), getResources().getColor(R.color.default_section_color)));
			}

			holder.txtSectionName.setText(RainbowApplication.getInstance()
					.getFriendlySectionName(sl.getName()));
			return convertView;
		}

		final class ViewHolder {
			TextView txtSectionName;

			private ViewHolder() {
			}
		}
	}

	/**
	 * Implemented by the host to open a section at a given article or to react to a tap on a
	 * paywalled section.
	 */
	public interface OnSectionClickedListener {
		void onSectionItemClicked(String name, NativeContentStub nativeContenStub,
								  int position);

		void onPaywalledSectionClicked();
	}

	public interface OnSettingsClickListener {
		void onSettingsClicked();
	}

	public interface OnSearchClickListener {
		void onSearchClicked(String q);
	}

	public interface OnSubscribeClickListener{
		void onSubscribeClicked();
	}

	public interface OnLoginClickListener{
		void onLoginClicked();
	}

	public interface CrossPlatformAccessClickListener {
		void onMessageClosed();
	}
}
