/*
 * Pairs a string with an int color; the no-argument form gives an empty string in gray.
 */
package com.velvito.Shiritori;

public class StringWithColor {
    public String string;
    public int color;
    public StringWithColor(String string, int color){
        this.string = string;
        this.color = color;
    }
    public StringWithColor(){
        string = "";
        color = android.graphics.Color.GRAY;
    }
}
