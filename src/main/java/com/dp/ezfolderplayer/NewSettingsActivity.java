/*
 * Settings screen over the "general" preferences file. Two entries are handled by hand: the
 * initial folder, whose summary shows the stored path and whose click opens the folder selector,
 * and the theme color, whose summary shows a color swatch and whose click opens the theme
 * selector. A preference listener, registered in onCreate and removed in onDestroy, rebuilds the
 * activity when the folder, theme color or background color key changes. That refreshes the
 * summaries and the theme after either selector saves.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

public class NewSettingsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = AppLog.makeTag("NewSettingsActivity");

  private SharedPreferences prefs;
  private Preference initialFolderPref;
  private Preference themeColorPref;
  private String[] themeNames;
  private int[] themeColors;

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle savedInstanceState) {
    AppLog.debug(TAG, "onCreate");
    prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
    prefs.registerOnSharedPreferenceChangeListener(this);

    themeNames = getResources().getStringArray(R.array.theme_names);
    themeColors = getResources().getIntArray(R.array.theme_colors_primary);

    String backgroundColor = prefs.getString("background_color", "dark");
    String themeColor = prefs.getString("theme_color", "deep_blue_grey");

    // One index serves both the theme_names and theme_colors_primary arrays, so the two must list
    // themes in the same order.
    int position = ThemeResolver.getThemeIndex(themeColor);
    setTheme(ThemeResolver.getThemeResId(backgroundColor, themeColor));
    super.onCreate(savedInstanceState);

    // Pointing the preference manager at "general" before inflating makes the XML preferences read
    // and write the same file the listener watches.
    getPreferenceManager().setSharedPreferencesName("general");
    addPreferencesFromResource(R.xml.new_preference);

    initialFolderPref = findPreference("initial_folder");
    // With no folder saved yet, the summary shows StoragePaths.ROOT_PATH.
    initialFolderPref.setSummary(prefs.getString("initial_folder", StoragePaths.ROOT_PATH));
    initialFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        openFolderSelector();
        return true;
      }
    });

    themeColorPref = findPreference("theme_color");
    showThemeSummary(position);
    themeColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        openThemeSelector();
        return true;
      }
    });
  }

  @Override protected void onDestroy() {
    AppLog.debug(TAG, "onDestroy");
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  /**
   * recreate() reruns onCreate, which rereads the theme and both summaries. For example, saving in
   * the folder selector commits "initial_folder", so this screen shows the new path on return.
   * Other keys are ignored.
   */
  @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if (key.equals("initial_folder")) {
      AppLog.debug(TAG, "KEY_INITIAL_FOLDER Changed!");
      recreate();
    } else if (key.equals("theme_color")) {
      AppLog.debug(TAG, "KEY_THEME_COLOR Changed!");
      recreate();
    } else if (key.equals("background_color")) {
      AppLog.debug(TAG, "KEY_BACKGROUND_COLOR Changed!");
      recreate();
    }
  }

  // Shows the theme name preceded by a colored swatch.
  private void showThemeSummary(int position) {
    // Eight spaces precede the name. The span colors characters 0 to 5, so six spaces form the
    // swatch and the last two leave a gap before the text.
    Spannable summary = new SpannableString("        " + themeNames[position]);
    BackgroundColorSpan span = new BackgroundColorSpan(themeColors[position]);
    summary.setSpan(span, 0, 6, 0);
    themeColorPref.setSummary(summary);
  }

  private void openFolderSelector() {
    Intent i = new Intent(this, NewFolderSelectorActivity.class);
    startActivity(i);
  }

  private void openThemeSelector() {
    Intent i = new Intent(this, NewThemeSelectorActivity.class);
    startActivity(i);
  }

}
