/*
 * On any broadcast it receives, starts the "HttpTaskService" action service, limited by setPackage
 * to this app's own package.
 */
package com.obronix.expositionapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent("HttpTaskService").setPackage(context.getPackageName()));
	}

}
