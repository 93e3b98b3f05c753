/*
 * Turns the two move broadcasts into a start of CheckAction, passing actionType 4 or 3, or 0 for
 * any other action.
 */
package com.velvito.Shiritori;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShiritoriReceiver extends BroadcastReceiver{
    public static final String Move3 = "com.velvito.Shiritori.action3.VIEW";
    public static final String Move4 = "com.velvito.Shiritori.action4.VIEW";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int type = 0;

        if (action.equals(Move4))
            type = 4;

        if (action.equals(Move3))
            type = 3;

        Intent checkActionIntent = new Intent(context, CheckAction.class);
        checkActionIntent.putExtra("actionType", type);
        // A receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        checkActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(checkActionIntent);
    }
}
