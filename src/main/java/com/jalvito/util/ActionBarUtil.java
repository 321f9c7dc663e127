package com.jalvito.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.marketingmix.R;

/**
 * Gives the screens the event's colour: a theme and icons that suit a dark or a light colour, and
 * the colour itself on the action bar and the tab strip.
 */
public class ActionBarUtil {

	/** The theme that setTheme() chose; activities pass it to Activity.setTheme. */
	public static int THEME = R.style.Theme_Sherlock_Light_DarkActionBar;

	public static void setTheme() {
		analizeColor(PreferencesUtil.getInt("COLOR"));
		THEME = Customization.getThemeType() == 0 ? R.style.Theme_Sherlock_Light_DarkActionBar : R.style.Theme_Sherlock_Light;
	}

	/** Decides whether the event colour is dark (theme type 0) or light (1). */
	public static void analizeColor(int color) {
		int luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		Customization.themeType = luma < 160 ? 0 : 1;
	}

	public static void initActionBar(ActionBar actionBar) {
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Customization.getActionbarBackground())));
	}

	public static void initTabIndicator(ExceptionFriendlyTabIndicator indicator, RelativeLayout layout) {
		layout.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
	}

	/** The search field that sits on the action bar takes the bar's font colour. */
	public static void setEditTextTheme(EditText editText, int type) {
		int color = App.getContext().getResources().getColor(
				Customization.getThemeType() == 0 ? R.color.actiobar_dark_font : R.color.actiobar_light_font);
		editText.setTextColor(color);
		editText.setHintTextColor(color & 0x80FFFFFF);
	}

	public static int getSearchIcon() {
		return Customization.getThemeType() == 0 ? R.drawable.abs__ic_search : R.drawable.abs__ic_search_api_holo_light;
	}

	public static int getXIcon() {
		return Customization.getThemeType() == 0 ? R.drawable.abs__ic_clear : R.drawable.abs__ic_clear_holo_light;
	}

	public static int getRefreshIcon() {
		return android.R.drawable.ic_menu_rotate;
	}

	/** A session category, as saved from the config (COLOR_CAT_NAME_id, COLOR_CAT_COLOR_id). */
	public static ColorCategory getColorCategory(int id) {
		return new ColorCategory(id, PreferencesUtil.getString("COLOR_CAT_NAME_" + id),
				PreferencesUtil.getInt("COLOR_CAT_COLOR_" + id));
	}
}
