/*
 * Turns a string into a Morse vibration pattern. listOfCodes maps each character through the table
 * to on/off durations in units and scales them by unitmsecV, and out plays that pattern repeat
 * times back to back through the system Vibrator, which stop cancels.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

//モールス信号によるバイブレーション機能を担うクラス
public class MorseCode {
	//モールス信号のアルゴリズム
	//左が文字、右が数値(文字に当たるモールス信号)0&1 (0:短い間隔 1:長い間隔)
	private final String[][] codes = {
			{ "A", "01" }, { "B", "1000" }, { "C", "1010" }, { "D", "100" },
			{ "E", "0" }, { "F", "0010" }, { "G", "110" }, { "H", "0000" },
			{ "I", "00" }, { "J", "0111" }, { "K", "101" }, { "L", "0100" },
			{ "M", "11" }, { "N", "10" }, { "O", "111" }, { "P", "0110" },
			{ "Q", "1101" }, { "R", "010" }, { "S", "000" }, { "T", "1" },
			{ "U", "001" }, { "V", "0001" }, { "W", "011" }, { "X", "1001" },
			{ "Y", "1011" }, { "Z", "1100" }, { ",", "110011" },
			{ ".", "010101" }, { "0", "11111" }, { "1", "01111" },
			{ "2", "00111" }, { "3", "00011" }, { "4", "00001" },
			{ "5", "00000" }, { "6", "10000" }, { "7", "11000" },
			{ "8", "11100" }, { "9", "11110" }, { "?", "001100" },
			{ "-", "100001" }, { "/", "10010" }, { "@", "011010" 
			} 
		};
	private final SharedPreferences	sharedPreferences;
	//バイブレーターのインスタンス
	private final Vibrator		vibrator;
	// バイブの長さ（短いバイブ）（長いバイブ＝3＊短いバイブ）
	public long	unitmsecV;
	//バイブの繰り返し回数
	public int	repeat;

	//コンストラクタ
	public MorseCode(Context context, SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		this.vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		//ミリ秒としては大きいほうが信号としてわかりやすいんだけれど、1文字に
		//配列の大きいリストが送られて来た場合にものすごく時間がかかってしまう
		//吉とでるか凶と出るか…心配なのはアプリの起動などの時に完全停止を行うが
		//このときバイブーションがうまく停止しないとヤバいかも
		this.unitmsecV = 80;
		//バイブの繰り返し回数
		this.repeat=2;
	}

	// 数値(文字に当たるモールス信号)0&1待ち受け(longの数値リストを作成)
	private long[] listOfCodes(String strSource){
		int i,j;		//汎用ループカウンタ

		//モールス信号に変換して数値リストを作成
		String strTrigonal="";	//作成中のモールス信号
		for (i = 0; i < strSource.length(); ++i) {
			String strS = String.valueOf(strSource.charAt(i));//strから一文字抽出
			String num = "";
			
			//一文字ずつcodesとの一致をチェック
			for (j = 0; j < codes.length; ++j) {
				// compareToIgnoreCase lets lower-case letters match the upper-case table keys; a
				// character found nowhere in the table leaves num empty.
				if (strS.compareToIgnoreCase(codes[j][0]) == 0) {
					//一致したのでcodesから数値を取得
					num = codes[j][1];
					break;
				}
			}
			//numが空でないときは対応する数値が見つかったということ
			if (num.length() != 0) {
				//発見した数値(文字に当たるモールス信号)0&1をトライゴナルに挿入
				for (j=0; j<num.length(); ++j) {
					if (num.charAt(j) == '0'){
						strTrigonal += 1 + "";	//文字列連結
						strTrigonal += 1 + "";
					}
					if (num.charAt(j) == '1'){
						strTrigonal += 3 + "";
						strTrigonal += 1 + "";
					}
				}
				//文字区切り文字を挿入
				strTrigonal += 0 + "";
				strTrigonal += 2 + "";
			} else {
				//対応する信号のない文字の場合、3単位の無振動を作成
				strTrigonal += 0 + "";
				strTrigonal += 3 + "";
			}
		}
		//最初と最後にバイブーション無しを入れる
		strTrigonal = 0 + strTrigonal + 0; 
		
		//最終的なバイブーション数値(整数)
		//length：Sting なら文字数、Array ならデータ個数
		int iIdxCode = 0, iArryLong = strTrigonal.length();
		long[] oVibStock = new long[iArryLong];
		while (iIdxCode < iArryLong) {
			// Each character is a single digit from 0 to 3, so it is parsed on its own and
			// multiplied by the unit length.
			oVibStock[iIdxCode] = Integer.valueOf(String.valueOf(strTrigonal.charAt(iIdxCode))) * unitmsecV;
			iIdxCode++;
		}
		return oVibStock;
		
	}
	
	// バイブーション生成
	public void out(String strSource){
		//要する時間＝バイブーション間隔＋バイブーション時間に余裕があるので
		//繰り返しをかけるためにはバイブの長さを変更する必要はなし。
		long[] ounit = listOfCodes(strSource);
		// With repeat 2 the pattern is copied twice into one array, and vibrate's index -1 plays
		// it once without looping.
		long[] orepeat = new long[ounit.length * repeat];
		
		//バイブーション準備
		//バイブーション長の配列をrepeat分つなげる。オフセット0で
		for(int i = 0; i < repeat; ++i) {
			for(int j = 0; j < ounit.length; ++j) {
				orepeat[i * ounit.length + j] = ounit[j];
			}
		}
		vibrator.vibrate(orepeat, -1);
	}

	public void stop(){
		vibrator.cancel();
	}
}
