/*
 * Runs one HTTP POST off the calling thread and reports back through a Handler. The caller fills
 * the public fields, including ihashi, before start(). run() formats them into a query string,
 * transforms it and a constant with ihashi.wakiya, sends ks[1] and ks[2] as form fields, keeps the
 * first response line in strJSON and sets status. After the request attempt, listener is posted to
 * handler so it runs on that handler's thread and can read status and strJSON.
 */
package com.velvito.ihashi;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

class TisThread extends Thread{

	public boolean isDebugMode=false;
	public String versionRoot="";
	public int versionCode=0;
	public String targetPoint="";
	public int defaultScreenWidth=0;
	public int defaultScreenHeight=0;
	private String strUrl="";
	/**
	 * ss, ps[0..2] and ks[0] go into the query string as ss, p0, p1, p2 and p3; ks[1] and ks[2] go
	 * into the POST body as p4 and p5.
	 */
	public String ss="";
    public long ps[]=new long[3];
    public String ks[]=new String[3];
    /**
     * Stays -1 until run() reaches the request stage, becomes 0 there, and is set to 1 by each
     * failure branch.
     */
    public int status=-1;
    public IhashiCome10 ihashi;
    public int nonce;

	/**
	 * The listener is posted through this handler when run() finishes its request, so it runs on
	 * the handler's thread rather than this one.
	 */
	private final Handler handler;
	private final Runnable listener;

	/**
	 * Written on this thread with the first line of a 200 response, and null if that body is
	 * empty; other outcomes leave it unchanged.
	 */
	public String strJSON;

	public TisThread(Handler _handler, Runnable _listener){
	     handler = _handler;
		 listener= _listener;
	}

	@Override
	public void run(){
		if(isDebugMode==true)Log.v("TEST", "tisThread...;");

        //URLの取得
		strUrl=String.format("vr=%s&vc=%d&ss=%s&p0=%d&p1=%d&p2=%d&p3=%s",versionRoot,versionCode,ss,ps[0],ps[1],ps[2],ks[0]);
		if(isDebugMode==true) Log.v("TEST",String.format("proc0: %s",strUrl));
		if(isDebugMode==true) Log.v("TEST",String.format("proc1: %s",ihashi.wakiya(defaultScreenWidth)));
		if(isDebugMode==true) Log.v("TEST",String.format("proc2: %s",ihashi.wakiya(strUrl,ihashi.wakiya(defaultScreenWidth))));
		// The query is replaced by wakiya applied to it with wakiya(defaultScreenWidth) as second
		// argument, the same calls logged above. Nothing before the try block is caught, so an
		// exception here ends the thread without posting listener.
		strUrl=ihashi.wakiya(strUrl,ihashi.wakiya(defaultScreenWidth));
		if(isDebugMode==true) Log.v("TEST",String.format("proc3: %s",strUrl));

		// The base address is wakiya of wakiya(constant, defaultScreenWidth), with the transformed
		// query after "?".
		strUrl=ihashi.wakiya(ihashi.wakiya("kKsqgXhroZt/MmJ2Cg8CN1sQFVMlJ9UtFw4v0ZwRRlVDA5lff9p3NZSbOYNZOSSH96k=",defaultScreenWidth)) + "?" + strUrl;


		status=0;
		try {
			//URLを組み立てる
			URL url=new URL(strUrl); //http://・・・・・・？というパラメータ

			if(isDebugMode==true) Log.v("TEST","tisThread...url:"+strUrl);

			//POST送信用
			HttpPost request = new HttpPost(url.toURI());

			//POSTパラメータの組み立て部分
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            // UrlEncodedFormEntity below encodes these values, unlike the query fields, which
            // String.format inserts as they are.
            params.add(new BasicNameValuePair("p4", ks[1]));
            params.add(new BasicNameValuePair("p5", ks[2]));

            //エンコードした上でPOSTパラメータをrequestに渡す
			request.setEntity(new UrlEncodedFormEntity(params));

		    //引数は、register(Scheme scheme)
		    SchemeRegistry schreg = new SchemeRegistry();
		    //引数は、スキーマ名，ソケットファクトリ、ポート番号
		    schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		    /* 基本設定 */
		    HttpParams httpparam = new BasicHttpParams();
		    // パケットサイズの設定
		    HttpConnectionParams.setSocketBufferSize(httpparam, 256);
		    // タイムアウト設定
		    HttpConnectionParams.setSoTimeout(httpparam, 10000);
		    // Connecting and waiting for data each give up after 10 seconds; a timeout arrives as
		    // an IOException and sets status to 1.
		    HttpConnectionParams.setConnectionTimeout(httpparam, 10000);
		    // プロトコルの設定
		    HttpProtocolParams.setContentCharset(httpparam, "UTF-8");
		    HttpProtocolParams.setVersion(httpparam, HttpVersion.HTTP_1_1);

		    ThreadSafeClientConnManager conman = new ThreadSafeClientConnManager(httpparam,schreg);
		    DefaultHttpClient httpclient = new DefaultHttpClient(conman,httpparam);

		    try {
	            //responseBody の取り出し
	           String responseBody = httpclient.execute(request,new ResponseHandler<String>(){
		            @Override
		            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

		            	// Only 200 returns normally. 404 and every other code set status 1 and
		            	// throw a RuntimeException, which passes the two IOException catches, runs
		            	// the finally that shuts the client down, and is caught by the last outer
		            	// catch.
		            	switch(response.getStatusLine().getStatusCode()){
		            	case HttpStatus.SC_OK:{ //（HttpStatus.SC_OKが）取得できたら
		            		//コンテンツを処理していく
		            		InputStream stream=response.getEntity().getContent();
	            	        // Only the first line is kept: readLine stops at the first line break,
	            	        // so a body of several lines loses the rest.
	            	        BufferedReader br=new BufferedReader(new InputStreamReader(stream));
	            	        try{ //ストリームを処理する

	            		    	//先頭行をstrJSONにセット
	            	        	strJSON=br.readLine();

                          	   if(isDebugMode==true) Log.v("TEST","current strJSON:"+strJSON);

	            	        }catch(Exception e){
	           		        	//status=1で処理中断のため
	            		    	if(isDebugMode==true) Log.v("TEST","tisThread...Content exception!");
	            	        	status=1;

	            		    	throw new RuntimeException("");

	            	        }finally{
	            	        	//getContent().close()はinputstreamを閉じる。
	            	        	stream.close();
	            	        	br.close();
	            	        }

	            	        if(isDebugMode==true) Log.v("TEST","A");

	      		            // The stream is closed by now, and run() never uses the value execute
	      		            // passes back; if this second read throws IllegalStateException, the
	      		            // outer catch keeps status at 0.
	      		            return EntityUtils.toString(response.getEntity(),"UTF-8");

		            		}
		            	case HttpStatus.SC_NOT_FOUND:{ //（HttpStatus.SC_NOT_FOUNDが）取得できたなら

		            	    if(isDebugMode==true) Log.v("TEST","tisThread...NO DATA");

		            		//status=1で処理中断のため
		            		status=1;

		            		throw new RuntimeException("");
		            	}
		            	default:{ //SOMETHING WRONG!

		            		if(isDebugMode==true) Log.v("TEST","tisThread...Some kind of exception at Loop B!");

		            		//status=1で処理中断のため
		            		status=1;

		            		throw new RuntimeException("");

		            	}
		            	}
		            }

		        });
	        } catch (ClientProtocolException e) {
	    		if(isDebugMode==true) Log.v("TEST","tisThread...ClientProtocolException!");
	   			status=1;
	        } catch (IOException e) {
	    		if(isDebugMode==true) Log.v("TEST","tisThread...IOException!");
	   			status=1;
	        } finally {
	        	if(isDebugMode==true) Log.v("TEST","B");

	        	//接続を切断する
	            httpclient.getConnectionManager().shutdown();

	        	if(isDebugMode==true) Log.v("TEST","C");
	        }

		} catch (MalformedURLException e) {
    		if(isDebugMode==true) Log.v("TEST","tisThread...MalformedURLException!");
    		status=1;
		} catch (IllegalStateException e){
    		// Leaves status at 0 and keeps any strJSON already read, so the caller sees this
    		// outcome as a success.
    		if(isDebugMode==true) Log.v("TEST","tisThread...OK!");
        } catch (Exception e){
            //例外処理
            e.printStackTrace();

    		if(isDebugMode==true) Log.v("TEST","tisThread...Some kind of exception!");

		    //status=1で処理中断のため
   			status=1;
        }

	    //通信終了のメッセージを送信。
	    handler.post(listener);

	}


}
