/*
 * Shows and cancels local notifications keyed by NotificationData.id, and opens the app's launch
 * activity. A tap on a notification and jumpStartInterface go through the same launch intent.
 * Posting again with an id already shown replaces that notification.
 */
package com.Solralor.SolralorUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Local notifications; a tap on one opens the app at its launch screen.
 */
public class NotificationUtil
{
	private static final String CHANNEL_ID = "game";

	public static void notifyUser(Context context, NotificationData data)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Channels are required from API 26. Creating a channel that already exists has no
			// effect, so this can run on each notify.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Using the id as the request code gives each notification its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes an existing one that has the same id.
		PendingIntent open = PendingIntent.getActivity(context, data.id, launchIntent(context),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(data.title)
				.setContentText(data.text)
				.setContentIntent(open)
				.setAutoCancel(true);
		manager.notify(data.id, builder.build());
	}

	public static void cancelNotification(Context context, int id)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	public static void jumpStartInterface(Context context)
	{
		context.startActivity(launchIntent(context));
	}

	private static Intent launchIntent(Context context)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
}
