/*
 * Builds a square ARGB bitmap with side 2×radius and fills it by stretching each row of a source
 * bitmap across the matching chord of a circle, leaving pixels outside the circle transparent;
 * getBitmap returns the result.
 */
package com.velvito.physanim;

import android.graphics.Bitmap;

//Bitmapから球体の画像を作成するクラス。
public class BitmapSphere {

	//半径
	private float radius=0.0f;
	//半径の2乗
	private float r2=0.0f;
	//BitmapSphereの一辺の長さ
	private int dm=0;
	//実際に扱うビットマップ
	private Bitmap bitmap=null;

	//コンストラクタ
	public BitmapSphere(float radius){
		this.radius = radius;
		r2 = radius * radius;
		// Truncated, so radius 10.5 gives a 21-pixel side.
		dm = (int)(radius * 2.0f);
		bitmap = Bitmap.createBitmap(dm, dm, Bitmap.Config.ARGB_8888);
	}

	//元のbitmapを各行ごとに円の幅へ横方向に伸縮して貼り付け、円の外は透明にする。
	public void setBitmapHemisphere(Bitmap source) {
		if (source == null) return;
	    int isxMax = source.getWidth();
	    int isyMax = source.getHeight();
 		int x, y, isx, isy, xNext;
 		float fx, fy, sx, sy, syMax, xStep;

 		syMax = isyMax;
 		
		for (y = 0; y < dm; y++) {

			//x, yカーソルの生成
			fy = y - radius;

			//xのループ
			for (x = 0; x < dm; x++) {

				//x, yカーソルの生成
				fx = x - radius;

			    //クリッピング
			    if(fx * fx + fy * fy > r2){
			    	//円の外は透明で塗りつぶし
			    	bitmap.setPixel(x, y, 0);
			    	continue;
			    }

			    //対称点を算出
				xNext = (int)(radius * 2.0f-x);
			    if(xNext>=dm)xNext=dm-1;

				//元画像上でのx方向の読み取り間隔（xNext - xが0なら進めない）
				if(xNext-x==0){xStep=0.0f;}else{xStep=1.0f *isxMax / (xNext-x);}

				//元画像上の読み取り位置
				sx=0.0f;
				isx=(int) (sx);

				// Maps the row linearly onto source rows: with radius 10 and source height 100,
				// y=0 reads row 0 and y=15 reads row 75.
				sy=syMax / 2.0f *(y - radius) / radius + syMax / 2.0f;
				isy=(int) (sy);
				if(isy<0)isy=0;
				if(isy>=isyMax)isy=isyMax-1;

		        while( x<=xNext){

		        	bitmap.setPixel(x++, y, source.getPixel(isx, isy));

		        	sx=sx+xStep;
		        	isx=(int) (sx);
					if(isx>=isxMax)isx=isxMax-1;

		        }

			}

		}

	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
