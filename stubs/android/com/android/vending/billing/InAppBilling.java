package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here: every purchase answers
 * "not bought". Only a test may switch it to bought, by setting the field below from test code.
 */
public class InAppBilling
{
	private static boolean bought = false;

	public static boolean purchase(Activity activity, String product)
	{
		return bought;
	}
}
