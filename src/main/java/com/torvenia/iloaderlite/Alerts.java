/*
 * Shows the app's modal prompts: a rating reminder, an app suggestion and the Lite limit notice.
 * Each dialog is non-cancelable, so a button must be pressed. Buttons that link out open a market
 * details page and show a toast when nothing handles it. showReminder's buttons write the
 * "timestamp", "days" and "reviewed" preferences, and showReminderWhenDue reads them to decide
 * whether the reminder appears again.
 */
package com.torvenia.iloaderlite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Alerts {
	/**
	 * "Yes, rate it!" stores reviewed=true, which keeps showReminderWhenDue from showing the
	 * dialog while it stays set. "Remind me Later" restarts the clock and raises the wait from the
	 * default 2 to 4. Both log a "Review" event, and the Action parameter tells the two choices
	 * apart.
	 */
	public static void showReminder(final Context ctx) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Enjoying iLoader?");
		builder.setMessage("If so, please rate this update with 5 stars on the Android Market so we can keep the free updates coming!")
		.setCancelable(false)
		.setPositiveButton("Yes, rate it!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If no app handles market: URIs, a toast says so and the preferences below are
				// still written.
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + ctx.getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, "Could not open the Android Market", Toast.LENGTH_SHORT).show();
				}

				// The file "iLoader" matches Constants.PREFS_NAME. commit() writes synchronously before
				// the event is logged.
				SharedPreferences settings = ctx.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("timestamp", System.currentTimeMillis());
				editor.putBoolean("reviewed", true);
				editor.commit();

				Map<String, String> params = new HashMap<String, String>();
			    params.put("Action", "Review");

				FlurryAgent.logEvent("Review", params);
				dialog.dismiss();
			}
		})
		.setNegativeButton("Remind me Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences settings = ctx.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("timestamp", System.currentTimeMillis());
				// After this the threshold is 4, so the dialog returns only once Utils.getReminder
				// reports at least 4 for the new timestamp.
				editor.putInt("days", 4);
				editor.commit();

				Map<String, String> params = new HashMap<String, String>();
			    params.put("Action", "Remind");

				FlurryAgent.logEvent("Review", params);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the reminder once "days" (2 until postponed) have passed since "timestamp", unless the
	 * user has reviewed. With no timestamp stored it shows nothing.
	 */
	public static void showReminderWhenDue(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		int daysToRemind = settings.getInt("days", 2);
		long timestamp = settings.getLong("timestamp", 0L);
		boolean reviewed = settings.getBoolean("reviewed", false);

		if (timestamp > 0) {
			int days = Utils.getReminder(timestamp, System.currentTimeMillis());

			if (days >= daysToRemind && !reviewed) {
				showReminder(ctx);
			}
		}
	}

	/**
	 * Here the positive button declines and the negative button downloads, so the labels, not the
	 * button roles, say what each does.
	 */
	public static void showAppSuggestion(final Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Our New App");
		builder.setMessage("Get thousands of followers on Instagram with our new app FastFollow!")
		.setCancelable(false)
		.setPositiveButton("Maybe Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton("Download Now!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.tektrifyinc.fastfollowandroid"));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, "Could not open the Android Market", Toast.LENGTH_SHORT).show();
				}

				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only request 2 selects the photo limit, LITE_MAX_PHOTOS. Any other value shows a limit of 1
	 * video. With request 2 the message reads "up to 3 photos to upload", and the spaces inside
	 * type keep the words apart.
	 */
	public static void showQueueLimit(final Context ctx, final int request) {
		int max = 1;
		String type = " video ";
		if(request == 2) {
			max = Constants.LITE_MAX_PHOTOS;
			type = " photos ";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Lite Limitation");
		builder.setMessage("You can only select up to " + max + type + "to upload at a time in the Lite version. Please get the full version to select and upload an unlimited number of photos at once and with no advertisement!")
		.setCancelable(false)
		.setPositiveButton("Get It Now!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens the full version's market page.
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.torvenia.iloader"));
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, "Could not open the Android Market", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
