/*
 * Polls room status in the background until checkTime.isCheckOK(false) returns true. Each start
 * reads preferences, and when the check passes it cancels its alarm and stops. Otherwise it builds
 * a Drooms request, refreshes it if more than 60 s have passed since the stored "checkTime", and
 * sets an AlarmManager alarm that starts the service again. When Drooms returns, the room whose
 * rid equals pgid is looked up, and its remapped status either broadcasts a move action to
 * ShiritoriReceiver or calls checkTime.checkOK(true).
 */
package com.velvito.Shiritori;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Date;

public class ShiritoriService extends Service {
    private SharedPreferences sharedPreferences;
    private Drooms.DroomsFunction droomsFunction;
    private Version version;
    private S sessionInfo;
    private Drooms drooms;
    private final int[] roomTypes = {
            2,
            3
    };

    /**
     * Both the alarm interval and the minimum gap between refreshes, in ms.
     */
    private final int cycleOfCheck = 60000;
    private boolean sexh = false;
    private String mlang = new String();

    private CheckTime checkTime;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        version = new Version(this);
        sessionInfo = new S(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        checkTime = new CheckTime(sharedPreferences);
        boolean isChecked = checkTime.isCheckOK(false);
        mlang = sharedPreferences.getString("lang", "ja");
        // sexh is the inverse of "prefSexualh", so with that preference unset it is false.
        sexh = !sharedPreferences.getBoolean("prefSexualh", true);
        if(isChecked){
            checkTime.checkOK(true);
            cancelService();
            stopSelf();
        }else{
            // drooms exists only after initRooms, and the URL built there needs version and
            // sessionInfo, which are set above.
            initRooms();
            // A missing "checkTime" refreshes at once.
            Date dateCheckTimePrevious = new Date(sharedPreferences.getLong("checkTime", 0));
            if (new Date().getTime() - cycleOfCheck > dateCheckTimePrevious.getTime())
                drooms.refresh(sexh, mlang);
            // The next start is scheduled whether or not a refresh ran, so polling continues until
            // the check branch above cancels it.
            resetService();


        }
    }

    private void resetService(){
        Intent serviceIntent = new Intent(this, ShiritoriService.class);
        PendingIntent pendingIntent
                = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerTime = System.currentTimeMillis() + cycleOfCheck;
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // AlarmManager.RTC does not wake the device, so a start that falls due while it sleeps
        // waits until it wakes.
        am.set(AlarmManager.RTC, triggerTime, pendingIntent);
    }

    /**
     * Builds the same PendingIntent as resetService (request code 0, same Intent), so the cancel
     * matches and removes the alarm that method set.
     */
    public void cancelService(){
        Intent serviceIntent = new Intent(this, ShiritoriService.class);
        PendingIntent pendingIntent
                = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public void initRooms(){
        droomsFunction = new Drooms.DroomsFunction() {
            @Override
            public void OnDroomsReturn() {
                OnDroomsReturnCatcher();
            }

            @Override
            public void OnDroomsErrorBeforeRetry() {

            }

            @Override
            public void OnDroomsErrorJSON() {
                JSONError();
            }

            @Override
            public void OnDroomsExpired() {

            }
        };

        // roomTypes {2, 3} is handed to Drooms; results arrive through droomsFunction, where only
        // the return and JSON-error callbacks do anything.
        drooms = new Drooms(this, droomsFunction, roomTypes);
        drooms.strUrl = new StringBuilder(getString(R.string.urlShiritori))
                .append(getString(R.string.phpDRooms))
                .append("?ss=").append(sessionInfo.s)
                .append("&ver=").append(version.getStringVersionCode())
                .toString();

        drooms.teamNames = getResources().getStringArray(R.array.arrayTeamNames);

    }

    public void JSONError(){

    }


    private void OnDroomsReturnCatcher(){
        Room room = null;
        if (drooms.status == 1){
            int checkTimeResult = checkTime.update(drooms);
            switch (checkTimeResult){
                case -1:
                    checkTime.checkOK(true);
                    break;
                case 1:
                    // There is no break, so if several rooms share pgid the last one wins; with no
                    // match room stays null.
                    for(int i = 0; i < drooms.roomsmax; i++){
                        if (drooms.rooms[i].rid == drooms.pgid)
                            room = drooms.rooms[i];
                    }
                    if (room != null){
                        int statusFixed = room.status;
                        // remap the room status when its time limit has passed
                        if (room.tl < 0){
                            switch (statusFixed){
                                case 1:
                                    statusFixed = 4;
                                    break;
                                case 2:
                                    statusFixed = 1;
                                    break;
                                case 3:
                                    statusFixed = 5;
                                    break;
                                case 4:
                                    statusFixed = 3;
                                    break;
                                default:
                                    statusFixed = 0;
                                    break;
                            }
                        }
                        // With "standby" unset it counts as on.
                        if (sharedPreferences.getBoolean("standby", true)){
                            Intent views = new Intent();

                            // Statuses 1 and 2 neither broadcast nor mark OK, so polling goes on;
                            // 3 and 4 go to ShiritoriReceiver, which starts CheckAction with
                            // actionType 3 or 4.
                            switch (statusFixed){
                                case 1:
                                case 2:
                                    break;
                                case 3:
                                    views.setAction(ShiritoriReceiver.Move3);
                                    sendBroadcast(views);
                                    break;
                                case 4:
                                    views.setAction(ShiritoriReceiver.Move4);
                                    sendBroadcast(views);
                                    break;
                                default:
                                    checkTime.checkOK(true);
                                    break;
                            }
                        }
                        else
                            checkTime.checkOK(true);
                    }
                    else {
                        checkTime.checkOK(true);
                    }
                    break;
                // Any other update result does nothing and leaves the already set alarm to run the
                // next poll.
                default:
                    break;
            }
        }else
            JSONError();

    }
}
