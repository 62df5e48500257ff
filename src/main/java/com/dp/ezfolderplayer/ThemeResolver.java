package com.dp.ezfolderplayer;

import android.content.Context;

/**
 * Maps the palette and colour names saved in the "general" preferences to a theme. The colours
 * are in the order of R.array.theme_names and R.array.theme_colors_primary.
 */
public class ThemeResolver {

  private static final String[] COLORS = {"deep_blue_grey", "indigo", "teal", "deep_orange"};
  private static final int[] DARK_THEMES = {
      R.style.Dark_DeepBlueGrey, R.style.Dark_Indigo, R.style.Dark_Teal, R.style.Dark_DeepOrange};
  private static final int[] LIGHT_THEMES = {
      R.style.Light_DeepBlueGrey, R.style.Light_Indigo, R.style.Light_Teal, R.style.Light_DeepOrange};

  /** An unknown colour is the default, deep_blue_grey. */
  public static int getThemeIndex(String color) {
    for (int i = 0; i < COLORS.length; i++) {
      if (COLORS[i].equals(color)) {
        return i;
      }
    }
    return 0;
  }

  /** Any palette other than "light" is the dark one. */
  public static int getThemeResId(String palette, String color) {
    int index = getThemeIndex(color);
    return "light".equals(palette) ? LIGHT_THEMES[index] : DARK_THEMES[index];
  }

  /** A list row's folder or song icon; the light palette takes the black ones. */
  public static int getListIcon(Context context, boolean folder) {
    String palette = context.getSharedPreferences("general", Context.MODE_PRIVATE).getString("background_color", "dark");
    if ("light".equals(palette)) {
      return folder ? R.drawable.ic_list_folder_black : R.drawable.ic_list_song_black;
    }
    return folder ? R.drawable.ic_list_folder : R.drawable.ic_list_song;
  }

  /** The name saved for the theme at an index of R.array.theme_names. */
  public static String getThemeName(int index) {
    return COLORS[index];
  }
}
