package org.calmenix.airquality;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 * This is a widget that updates every thirty minutes using a scheduled job
 */
public class UtahAirWidget extends AppWidgetProvider
{

	/**
	 This stores the required info and creates intents for buttons to refresh manually, open settings, and details
	 @param context This is the context to work on
	 @param appWidgetManager This is the appwidgetmanager
	 @param appWidgetId This is the widget id of the current widget
	 @see UtahAirWidget
	 @see android.app.job.JobScheduler
	 @see android.app.job.JobInfo
	 @see android.appwidget
	 @see android.widget
	 @see android.app.PendingIntent
	 */

	static void updateAppWidget (Context context, AppWidgetManager appWidgetManager,
											 int appWidgetId)
	{
		// Construct the RemoteViews object
		SharedPreferences preferences = context.getSharedPreferences
				("org.calmenix.utahair", Context.MODE_PRIVATE);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.utah_air_widget);
		views.setImageViewResource(R.id.settingsImageButton, android.R.drawable.ic_menu_manage);
		views.setImageViewResource(R.id.refreshImageButton, android.R.drawable.stat_notify_sync);


		// These start blank, so if no pollutant matches or no data parses, the widget shows
		// nothing rather than leftover text.
		views.setTextViewText(R.id.widgetPollutantTextView, "");

		views.setTextViewText(R.id.widgetUpdatedTextView, "");

		// The refresh button re-sends an update for every instance of this widget, not only this
		// one, so one tap redraws them all through onUpdate.
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
				UtahAirWidget.class));

		// Named explicitly: from Android 8, an implicit broadcast does not reach this manifest receiver.
		Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, UtahAirWidget.class);
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// Request codes 1, 2 and 3 keep the three PendingIntents distinct, so creating one does
		// not replace another. FLAG_UPDATE_CURRENT puts the latest id list into an existing
		// refresh intent.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 1, refreshIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.refreshImageButton, refreshPendingIntent);

		Intent appIntent = new Intent(context, WelcomeActivity.class);
		PendingIntent appPendingIntent = PendingIntent.getActivity(context, 2,
				appIntent, 0);

		views.setOnClickPendingIntent(R.id.dataLayout, appPendingIntent);

		Intent settingsIntent = new Intent(context, SettingsActivity.class);
		settingsIntent.putExtra("WidgetID", appWidgetId);
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 3,
				settingsIntent, 0);

		views.setOnClickPendingIntent(R.id.settingsImageButton, settingsPendingIntent);

		// Current location is used only when coarse location is granted and defaultLoc is either
		// "curLoc" or absent.
		if (checkPermissions(context) && ((preferences.contains("defaultLoc") &&
				preferences.getString("defaultLoc", "curLoc").equals("curLoc")) || !preferences.contains("defaultLoc")))
		{
			// This placeholder stays only if updateViews never sets the station name.
			views.setTextViewText(R.id.widgetLocationTextView, "Collecting Available");
			String json = preferences.getString("curLoc", "");
			try
			{
				// An empty string from a missing "curLoc" entry throws JSONException here, which
				// shows "No Data Available".
				JSONObject curLoc = new JSONObject(json);

				updateViews(views, curLoc, preferences);
			}
			catch ( JSONException e)
			{
				views.setTextViewText(R.id.widgetLocationTextView, "No Data Available");
			}
		}
		else if (!checkPermissions(context) && preferences.contains("defaultLoc") &&
				preferences.getString("defaultLoc", "curLoc").equals("curLoc"))
			views.setTextViewText(R.id.widgetLocationTextView, "No location Data Available");
		else if (preferences.contains("defaultLoc") && preferences.contains(preferences
				.getString("defaultLoc", "curLoc")) && !preferences.getString("defaultLoc",
				"curLoc").equals("curLoc"))
		{
			// The value of defaultLoc is itself a preference key, and the saved location JSON is
			// stored under that key.
			String json = preferences.getString(preferences.getString("defaultLoc", "curLoc"), "");
			views.setTextViewText(R.id.widgetLocationTextView, "No default Available");
			try
			{
				JSONObject curLoc = new JSONObject(json);

				updateViews(views, curLoc, preferences);
			}
			catch ( JSONException e)
			{
				views.setTextViewText(R.id.widgetLocationTextView, "No Data Available");
			}
		}
		else
		{
			// Reached when there is no permission and no defaultLoc, or when defaultLoc names a
			// key that is not stored. Both fall back to the cached current location.
			try
			{
				String json = preferences.getString("curLoc", "");
				JSONObject curLoc = new JSONObject(json);

				updateViews(views, curLoc, preferences);
			}
			catch ( Exception e)
			{
				views.setTextViewText(R.id.widgetLocationTextView, "No Data Available");
			}
		}



		// Color.valueOf and toArgb need API 26. Older devices convert the 0..1 floats to 0..255
		// ints by hand below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{

			Color backgroundColor;
			Color textColor;

			// The defaults give an opaque black background with white text.
			backgroundColor = Color.valueOf(preferences.getFloat("WidgetBackgroundRed",
					0.0f), preferences.getFloat("WidgetBackgroundGreen", 0.0f),
					preferences.getFloat("WidgetBackgroundBlue", 0.0f), preferences
							.getFloat("WidgetBackgroundAlpha", 1.0f));

			textColor = Color.valueOf(preferences.getFloat("WidgetTextRed", 1.0f),
					preferences.getFloat("WidgetTextGreen", 1.0f),
					preferences.getFloat("WidgetTextBlue", 1.0f), 1.0f);

			//backgroundColor is a Color object
			//views is a RemoteViews object

			views.setTextColor(R.id.widgetUpdatedTextView, textColor.toArgb());
			views.setTextColor(R.id.widgetPollutantTextView, textColor.toArgb());
			views.setTextColor(R.id.widgetLocationTextView, textColor.toArgb());

			views.setInt(R.id.widgetLayout, "setBackgroundColor", backgroundColor.toArgb());
		}
		else
		{
			// The cast truncates, so 0.5f becomes 127 (127.5 rounded down), not 128.
			int backgroundRed = (int) (255.0f * preferences.getFloat("WidgetBackgroundRed",
					0.0f));
			int backgroundGreen = (int) (255.0f * preferences.getFloat("WidgetBackgroundGreen",
					0.0f));
			int backgroundBlue = (int) (255.0f * preferences.getFloat("WidgetBackgroundBlue",
					0.0f));
			int backgroundAlpha = (int) (255.0f * preferences.getFloat("WidgetBackgroundAlpha",
					1.0f));

			int textRed = (int) (255.0f * preferences.getFloat("WidgetTextRed",
					1.0f));
			int textGreen = (int) (255.0f *preferences.getFloat("WidgetTextGreen",
					1.0f));
			int textBlue = (int) (255.0f *preferences.getFloat("WidgetTextBlue",
					1.0f));

			views.setTextColor(R.id.widgetUpdatedTextView, android.graphics.Color.rgb(textRed,
					textGreen, textBlue));
			views.setTextColor(R.id.widgetPollutantTextView, android.graphics.Color.rgb(textRed,
					textGreen, textBlue));
			views.setTextColor(R.id.widgetLocationTextView, android.graphics.Color.rgb(textRed,
					textGreen, textBlue));

			views.setInt(R.id.widgetLayout, "setBackgroundColor",
					android.graphics.Color.argb(backgroundAlpha, backgroundRed, backgroundGreen,
							backgroundBlue));
		}


		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 This checks the service permissions for the app
	 @param context This is the context to work on
	 @return Boolean
	 @see ActivityCompat#checkSelfPermission
	 */
	private static Boolean checkPermissions (Context context)
	{

		// Only coarse location is checked, so fine location alone does not count as granted.
		return ActivityCompat.checkSelfPermission(context, Manifest.permission
				.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 This updates the main widget view with the provided info
	 @param views This is the RemoteViews widget
	 @param curLoc This is a JSON object with the current location data
	 @param preferences This is the shared preferences for the app
	 */
	private static void updateViews (RemoteViews views, JSONObject curLoc, SharedPreferences
			preferences)
	{
		// A failure partway through keeps the fields already set and replaces only the location
		// text.
		try
		{
			views.setTextViewText(R.id.widgetLocationTextView,
					curLoc.getJSONObject("station").getString("name"));

			// A stored "pollutant" choice overrides the station's seasonal parameter.
			String pollutant = curLoc.getString("seasonalParameter");

			if (preferences.contains("pollutant"))
				pollutant = preferences.getString("pollutant", pollutant);

			// If several entries match, the last one wins. If none match, the pollutant text stays
			// blank.
			for (int i=0;i<curLoc.getJSONObject("parameters").getJSONArray("pollutants").length();
				 ++i)
			{
				if (curLoc.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject
						(i).getString("type").equals(pollutant))
					views.setTextViewText(R.id.widgetPollutantTextView, curLoc
							.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject
									(i).getString("value")+curLoc.getJSONObject("parameters")
							.getJSONArray("pollutants").getJSONObject(i).getString("unit"));
			}


			// The pattern gives hour without a leading zero, minutes, AM/PM, then month/day with
			// no year.
			DateFormat df = new SimpleDateFormat("h:mm a M/d");
			String date = df.format(new Date());

			views.setTextViewText(R.id.widgetUpdatedTextView, date);

			// Only the first forecast entry is read. An empty array leaves the condition image as
			// the layout defines it.
			if (curLoc.getJSONArray("forecast").length() > 0)
			{
				switch (curLoc.getJSONArray("forecast").getJSONObject(0).getString("action"))
				{
					case "Unrestricted":
						views.setImageViewResource(R.id.conditionImageView, R.drawable.unrestricted);

						break;
					case "Voluntary":
						views.setImageViewResource(R.id.conditionImageView, R.drawable.voluntary);

						break;
					// Any action other than the two above, including an unknown one, shows the
					// mandatory image.
					default:
						views.setImageViewResource(R.id.conditionImageView, R.drawable.mandatory);

						break;
				}
			}
		}
		catch (JSONException e)
		{
			views.setTextViewText(R.id.widgetLocationTextView, "No Data Available");
		}
	}

	/**
	 When updating this does a couple things depending on the API level of the running device and schedules a job and updates every widget regardless
	 @param context This is the context to work on
	 @param appWidgetManager This is the appwidgetmanager
	 @param appWidgetIds This is an array of widget ids
	 @see AppWidgetManager
	 @see UtahAirWidget
	 @see #updateAppWidget(Context, AppWidgetManager, int)
	 @see UpdateService
	 @see JobScheduler
	 @see JobInfo
	 */
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// There may be multiple widgets active, so update all of them
		JobScheduler js = (JobScheduler) context.getApplicationContext().getSystemService
				(Context.JOB_SCHEDULER_SERVICE);
		ComponentName jobService = new ComponentName(context, UpdateService.class);
		JobInfo jobInfo;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// All three builders use job id 1337 so the pending check below finds the same job.
			// The job runs every 30 minutes with a 15 minute flex window, retries after 10 seconds
			// with linear backoff, and survives reboots.
			jobInfo = new JobInfo.Builder(1337, jobService).setPeriodic(TimeUnit.MINUTES
					.toMillis (30), TimeUnit.MINUTES.toMillis (15)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setRequiresBatteryNotLow(true).setBackoffCriteria(10000,
							JobInfo.BACKOFF_POLICY_LINEAR).setPersisted(true).build();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			jobInfo = new JobInfo.Builder(1337, jobService).setPeriodic(TimeUnit.MINUTES
					.toMillis (30), TimeUnit.MINUTES.toMillis (15)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR).setPersisted(true)
					.build();
		else
			jobInfo = new JobInfo.Builder(1337, jobService).setPeriodic(TimeUnit.MINUTES
					.toMillis(30)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR)
					.setPersisted(true).build();
		// getPendingJob needs API 24. Skipping an already pending job avoids replacing it, since
		// scheduling the same id restarts its period. Older devices reschedule on every update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (js.getPendingJob(1337) == null)
			{
				js.schedule(jobInfo);
			}
		}
		else
			js.schedule (jobInfo);
		// Every id passed in gets a full rebuild, not only newly added widgets.
		for (int appWidgetId : appWidgetIds)
		{
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 No code here however available
	 @param context This is the context to work on
	 @see #onDisabled(Context)
	 */
	@Override
	public void onEnabled (Context context)
	{
		// Enter relevant functionality for when the first widget is created
	}

	/**
	 No code here however available
	 @param context This is the context to work on
	 @see #onEnabled(Context)
	 */
	@Override
	public void onDisabled (Context context)
	{
		// Enter relevant functionality for when the last widget is disabled
	}


}
