package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the ads service's full-screen advert, which can't be had here: a plain dialog with a
 * word in it.
 */
public class InterstitialAd
{
	public static void show(Activity activity)
	{
		new AlertDialog.Builder(activity).setMessage("Advert").setPositiveButton(android.R.string.ok, null).show();
	}
}
