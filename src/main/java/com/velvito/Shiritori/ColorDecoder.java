/*
 * Turns six hex digits RRGGBB into an opaque color; a failure stops parsing, so ff80zz gives 255,
 * 128, 0. Team colors put depth in the team's channel and depth/gap in the others: the defaults
 * give alpha 128 with 255 and 127.
 */
package com.velvito.Shiritori;

import android.graphics.Color;

public class ColorDecoder {
	public int colorCode2int(String code){
		int r = 0;
		int g = 0;
		int b = 0;
		
		try{
			r = Integer.parseInt(code.substring(0,2),16);
			g = Integer.parseInt(code.substring(2,4),16);
			b = Integer.parseInt(code.substring(4,6),16);
		}catch(Exception e){}
		
		return Color.rgb(r,g,b);
	}
	public int teamColor(int tn){
		return teamColor(tn,128);
	}
	public int teamColor(int tn,int alpha){
		return teamColor(tn,alpha,255);
	}
	public int teamColor(int tn,int alpha,int depth){
		return teamColor(tn,alpha,depth,2);
	}
	public int teamColor(int tn,int alpha,int depth,int gap){
		int h = depth;
		int l = depth/gap;
		
	    int color;
		
	    // 0: blue team, 1: red team, others: gray
	    switch(tn){
		case 0:
			color = Color.argb(alpha,l,l,h);
			break;
		case 1:
			color = Color.argb(alpha,h,l,l);
			break;
		default:
			color = Color.argb(alpha,l,l,l);
			break;
		}
		return color;
	}
}
