package com.velvito.Shiritori;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Shows the result of a finished DgetThread request: the result screen (MyDialog) when it
 * succeeded, else the request's message in a MyDialogLite bubble. Constructing it is enough.
 */
public class OpenMyDialog {

	/**
	 * sns is put only when not null, since MyDialog splits whatever it is given. The last flag is
	 * true only from a room (RoomEntrance); neither MyDialog nor the room reads anything for it,
	 * so it changes nothing here.
	 */
	public OpenMyDialog(Context context, DgetThread dgetThread, S s, String sns, int mode, boolean isRoom) {
		Intent intent = new Intent();
		if (!dgetThread.status) {
			if (dgetThread.strMsg.trim().length() > 0) {
				intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
				intent.putExtra("strMsg", dgetThread.strMsg.trim());
				intent.putExtra("delete", 0);
				context.startActivity(intent);
			}
			return;
		}
		intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
		if (sns != null) intent.putExtra("sns", sns);
		intent.putExtra("mode", mode);
		intent.putExtra("s", s);
		intent.putExtra("scorePersonalAdd", dgetThread.scorePersonalAdd);
		intent.putExtra("scorePersonalAddBase", dgetThread.scorePersonalAddBase);
		intent.putExtra("scoreTeamAdd", dgetThread.scoreTeamAdd);
		intent.putExtra("scoreSexualAdd", dgetThread.sexualPersonalAdd);
		intent.putExtra("scoreTpointAdd", dgetThread.tpointA);
		intent.putExtra("scoreTpoint", dgetThread.tpoint);
		intent.putExtra("scorePersonal", dgetThread.iScore);
		intent.putExtra("scoreSexual", dgetThread.sexualScore);
		intent.putExtra("scoreTeams", dgetThread.teamScores);
		intent.putExtra("teamNumber", dgetThread.teamNumber);
		intent.putExtra("scoreClass", dgetThread.scoreClass);
		intent.putExtra("overlapLevel", dgetThread.overlapLevel);
		intent.putExtra("bonusCode", dgetThread.bonusCode);
		intent.putExtra("bonusValue", dgetThread.bonusValue);
		// Titles are previous, current and next.
		intent.putExtra("promoteTitles0", new String[]{dgetThread.strTitle0p, dgetThread.strTitle0n, dgetThread.strTitle0f});
		intent.putExtra("promoteTitles1", new String[]{dgetThread.strTitle1p, dgetThread.strTitle1n, dgetThread.strTitle1f});
		intent.putExtra("promoteNextStep0", dgetThread.nextStepScore0);
		intent.putExtra("promoteNextStep1", dgetThread.nextStepScore1);
		intent.putExtra("aiueoCountWeek", dgetThread.aiueoCountWeek);
		// Top keeps the user's name from the server in the preferences.
		intent.putExtra("strUname", PreferenceManager.getDefaultSharedPreferences(context).getString("name", ""));
		context.startActivity(intent);
	}
}
