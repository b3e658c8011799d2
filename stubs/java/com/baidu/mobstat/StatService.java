// Stand-in for the Baidu visit statistics service (not served): it only logs the visits.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService
{
	public static void onResume(Context context)
	{
		Log.i("StatService", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context)
	{
		Log.i("StatService", "onPause " + context.getClass().getSimpleName());
	}
}
