/*
 * Shows the theme names as a single-choice list and applies the stored theme before the activity's
 * views exist. Row positions tie three things together: the names array, the colour array and
 * ThemeResolver's indexes. The same position therefore picks the swatch, the checked row and the
 * saved name.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the themes, each on its colour swatch, with the current one checked. Choosing one saves it
 * as "theme_color" in the "general" preferences and closes the screen.
 */
public class NewThemeSelectorActivity extends AppCompatActivity {

  private static final String TAG = AppLog.makeTag("NewThemeSelectorActivity");

  @Override protected void onCreate(Bundle savedInstanceState) {
    AppLog.debug(TAG, "onCreate");
    final SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
    String themeColor = prefs.getString("theme_color", "deep_blue_grey");
    // setTheme must run before super.onCreate and setContentView to style the views. Unset
    // preferences fall back to deep_blue_grey on dark.
    setTheme(ThemeResolver.getThemeResId(prefs.getString("background_color", "dark"), themeColor));

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_theme_selector);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    // Each colour must sit at the same index as its name in theme_names; a colour array shorter
    // than the names makes colors[pos] throw.
    final int[] colors = getResources().getIntArray(R.array.theme_colors_primary);
    // 24 dp turned into pixels, e.g. density 2.0 gives a 48 px swatch with 24 px padding.
    final int size = (int) (24 * getResources().getDisplayMetrics().density);
    ListView listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_single_choice,
        getResources().getStringArray(R.array.theme_names)) {
      @Override public View getView(int pos, View convertView, ViewGroup parent) {
        // The row may be a recycled view, so the swatch is set again on every call.
        TextView view = (TextView) super.getView(pos, convertView, parent);
        ColorDrawable swatch = new ColorDrawable(colors[pos]);
        swatch.setBounds(0, 0, size, size);
        // setCompoundDrawables uses the bounds set just above; a ColorDrawable has no intrinsic
        // size of its own.
        view.setCompoundDrawables(swatch, null, null, null);
        view.setCompoundDrawablePadding(size / 2);
        return view;
      }
    });
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // Maps the stored name back to its row so the current theme starts checked.
    listView.setItemChecked(ThemeResolver.getThemeIndex(themeColor), true);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        //noinspection ApplySharedPref
        prefs.edit().putString("theme_color", ThemeResolver.getThemeName(pos)).commit();
        finish();
      }
    });
  }
}
