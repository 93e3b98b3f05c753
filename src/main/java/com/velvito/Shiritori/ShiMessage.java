package com.velvito.Shiritori;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages parsed from JSON. Each message's level picks one of four colors.
 */
public class ShiMessage {
    public MessageUnit[] data;

    private final int levelMax = 4;
    private final int defaultLevel = 2;
    private int leveledColors[];

    public class MessageUnit{
        public MessageUnit(int msgID, String strFromName, String strMsg, int color, int level){
            this.msgID = msgID;
            this.strFromName = strFromName;
            this.strMsg = strMsg;
            this.color = color;
            this.level = level;
        }
        public int msgID, color, level;
        public String strFromName;
        public String strMsg;
    }
    public ShiMessage(){

    }
    public void Message(){
        data = null;
    }
    /**
     * strJSON is an array of objects with string fields mid, fname, msg and level, where mid and
     * level must be integer text. If an entry fails, the trace is printed and that entry and the
     * ones after it stay null.
     */
    public void readData(Context context, String strJSON){
        // Levels 0 to 3 index these colors. getStringWithColor needs readData to have run first.
        leveledColors = new int[levelMax];
        leveledColors[0] = context.getResources().getColor(R.color.billboardLeveledColor0);
        leveledColors[1] = context.getResources().getColor(R.color.billboardLeveledColor1);
        leveledColors[2] = context.getResources().getColor(R.color.billboardLeveledColor2);
        leveledColors[3] = context.getResources().getColor(R.color.billboardLeveledColor3);
        try {
            JSONArray jsonArray = new JSONArray(strJSON);
            data = new MessageUnit[jsonArray.length()];
            for(int i=0; i < jsonArray.length(); i++){
                JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                data[i] = new MessageUnit(Integer.valueOf(jsonObject.getString("mid")),
                        jsonObject.getString("fname"),
                        jsonObject.getString("msg"),
                        -1,
                        Integer.valueOf(jsonObject.getString("level")));
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public StringWithColor getStringWithColor(int i){
        // An index or level out of range, or an entry that failed to parse, yields an empty string
        // in the level-2 color.
        return ( i >= 0 && data.length > i && data[i] != null && data[i].level >= 0 && levelMax > data[i].level ?
                new StringWithColor(data[i].strMsg, leveledColors[data[i].level]) :
                new StringWithColor("", leveledColors[defaultLevel]) );
    }
}
