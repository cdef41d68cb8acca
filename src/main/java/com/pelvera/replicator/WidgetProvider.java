/*
 * Renders the replicator's home-screen widget: a title, a status text and a button icon chosen
 * from a status code. onUpdate reads the last stored title, text and status from the shared
 * preferences file and pushes the same view to every widget ID it is given. The static overloads
 * let other code refresh widgets directly, either by ID or for a whole provider component with TX
 * and RX counters added.
 */
package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		int count = appWidgetIds.length;
		// The defaults below apply when nothing has been stored yet.
		SharedPreferences prefs = context.getSharedPreferences("com.pelvera.replicator.shared", Context.MODE_PRIVATE);
		String sTitle = prefs.getString("title", "Xone Replica");
		String sData = prefs.getString("data", "Esperando...");
		Integer nStatus = prefs.getInt("status", 0);

		for (int i = 0; i < count; i++)
		{
			int appWidgetID = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetID, sTitle, sData, nStatus);
		}
	}

	/**
	 * Icon choice: the OK status shows play, error shows stop, pause shows pause, and any other
	 * code shows repeat.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetID, String sTitle, String sData, Integer nStatus)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
		views.setTextViewText(R.id.replicatorwidgettitle, sTitle);
		views.setTextViewText(R.id.replicatorwidgettext, sData);

		if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAOK))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.play);
		}
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAERROR))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.stop);
		}
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAPAUSE))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.pause);
		}
		else
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.repeat);
		}

		appWidgetManager.updateAppWidget(appWidgetID, views);
	}

	/**
	 * Updating by ComponentName replaces the view on every instance of that provider; nTx and nRx
	 * must be non-null because toString is called on them.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, ComponentName appWidgetName, String sTitle, String sData, Integer nStatus, Integer nTx, Integer nRx)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
		views.setTextViewText(R.id.replicatorwidgettitle, sTitle);
		views.setTextViewText(R.id.replicatorwidgettext, sData);

		views.setTextViewText(R.id.tx, "TX: " + nTx.toString());
		views.setTextViewText(R.id.rx, "RX: " + nRx.toString());

		if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAOK))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.play);
		}
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAERROR))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.stop);
		}
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAPAUSE))
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.pause);
		}
		else
		{
			views.setImageViewResource(R.id.replicatorwidgetbutton, R.drawable.repeat);
		}

		appWidgetManager.updateAppWidget(appWidgetName, views);
	}

	/**
	 * Returns null for a null or empty number, otherwise the number prefixed with the tel: scheme.
	 */
	private String createTelUrl(String number)
	{
		if (TextUtils.isEmpty(number))
		{
			return null;
		}
		else
		{
			return "tel:" + number;
		}
	}
}
