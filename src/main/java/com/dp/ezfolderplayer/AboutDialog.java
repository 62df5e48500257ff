/*
 * Builds a one-button alert dialog titled with the app name, whose message is the about_version
 * string filled in with the installed package's version name.
 */
package com.dp.ezfolderplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** The app's name and version. */
public class AboutDialog extends DialogFragment {

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Stays null if the lookup fails, and null is then passed to getString as the format argument.
    String version = null;
    try {
      version = getActivity().getPackageManager()
          .getPackageInfo(getActivity().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
    }
    // The OK button has no listener, so pressing it only closes the dialog.
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.app_name)
        .setMessage(getString(R.string.about_version, version))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
