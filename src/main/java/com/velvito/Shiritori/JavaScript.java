/*
 * Bridges calls from a hosted page to Android actions: saving an image or setting it as wallpaper,
 * opening a social-network dialog activity, starting a background fetch, showing message popups,
 * launching other apps with a store fallback, and sharing text or mail. intentimg stores the image
 * paths in fields that its dialog buttons and shareimg read later. intentsnsgame starts a
 * DgetThread that reports back through the handler built in the constructor, and that handler
 * reads the same dgetThread field. Reloading the page and starting activities for a result go
 * through the host's JavaScriptFunction callbacks.
 */
package com.velvito.Shiritori;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.io.File;

public class JavaScript {
    private final Context context;
    private final S settings;
    private final JavaScriptFunction javaScriptFunction;
    private final Handler handler;
    private final ImageManager imageManager;
    /**
     * Set by intentimg and read later by its dialog buttons and by shareimg, so shareimg depends
     * on intentimg having run first.
     */
    private String filePath, strsrc, fileFullPath;	//保存場所のファイル・ディレクトリ・URLの情報系
    /**
     * Comma-joined list of the two networks that intentsns accepts, passed as is to OpenMyDialog.
     */
    private final String sns;	//SNSのリスト
    private EditText edtSNS;	//SNSへの書き込み
    private MyTwitter.MyTwitterFunction funcTwitter;
    private MyFacebook.MyFacebookFunction funcFacebook;
    private MyTwitter twitter;
    public MyFacebook facebook;
    public DgetThread dgetThread;
    /**
     * Implemented by the host, which owns the WebView and the activity, so this class can ask for
     * a reload or an activity result.
     */
    public interface JavaScriptFunction{
        public void OnRequestReloadWebview();
        public void OnRequestIntentForResultAndReload(Intent intent);
        public void OnRequestStartActivityForResult(Intent intent, String request);
    }

    public JavaScript(Context context, JavaScriptFunction jsFunction, S settings) {
        this.context = context;
        this.settings = settings;
        javaScriptFunction = jsFunction;
        imageManager = new ImageManager(context.getString(R.string.cachePath));

        sns = new String("facebook"+","+"twitter");

        // Runs on the thread that built this object; DgetThread is given this handler and posts
        // its result here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Acts only on messages tagged "DGETJ", the tag intentsnsgame gives DgetThread,
                // and only once a thread has been started.
                if (msg.obj.toString().compareTo("DGETJ") == 0 && dgetThread != null) {
                    //JavaScriptによるSNSリトライ
                    if ((dgetThread.scoreClass & 0x2000) <= 0 || dgetThread.tpointA > 0) {
                        new OpenMyDialog(context, dgetThread, settings, sns, 1, false);
                    }
                    // snsbullets is the number of retries left: 1 uses the "last try" text, and a
                    // larger count such as 3 is formatted into the other string.
                    if (dgetThread.snsbullets > 0) {
                        String strTryAgain;
                        if (dgetThread.snsbullets == 1) {
                            strTryAgain = context.getString(R.string.crystalTayAgainLast);
                        } else {
                            strTryAgain = String.format(context.getString(R.string.crystalTayAgain), dgetThread.snsbullets);
                        }
                        new AlertDialog.Builder(context)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.app_name)
                        .setMessage(strTryAgain)
                        .setPositiveButton(R.string.crystalTayAgainYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                toastOut(context.getString(R.string.crystalTayAgainYesResult), -2);
                                // Choosing Yes reloads the page through the host so the page can
                                // start again.
                                javaScriptFunction.OnRequestReloadWebview();
                            }
                        })
                        .setNegativeButton(R.string.crystalTayAgainNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                toastOut(context.getString(R.string.crystalTayAgainNoResult), -2);
                            }
                        })
                        .show();
                    }
                }

                super.handleMessage(msg);
            }
        };
    }
    //画像の共有
    private void shareimg() {
        try{
            // Builds a file URI from the path chosen in intentimg; imageManager picks the MIME
            // type from that path.
            Uri uri = Uri.fromFile(new File(fileFullPath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(imageManager.imageTypeOf(fileFullPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            try{
                // Any ActivityNotFoundException or other exception ends the share with nothing
                // shown.
                context.startActivity(Intent.createChooser(intent, null));
            } catch (ActivityNotFoundException e) {
            }
        }
        catch(Exception e){
        }
    }

    public void intentimg(String src) {
        strsrc = src;
        String[] srcs = strsrc.split("/");
        String srcfilepart = srcs[srcs.length - 1];
        // Fixed folder under the external storage root; the dialog shows the full path before
        // anything is saved.
        filePath = Environment.getExternalStorageDirectory().
                getAbsolutePath() + "/data/data/com.velvito.wallpapers";
        fileFullPath = filePath + "/download_"+srcfilepart;
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.icon)
            .setMessage(context.getString(R.string.strImgInentPre) + "\n" + fileFullPath + "\n" + context.getString(R.string.strImgInentPost))
            .setPositiveButton(R.string.strImgSave, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Saves into filePath under the name fileFullPath, using the strsrc stored
                    // when the dialog was opened.
                    imageManager.saveimg(filePath, fileFullPath, strsrc);
                }
            })
            .setNegativeButton(R.string.strImgWallpaper, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                try{
                    // Sets the wallpaper from what saveimg returns; any exception leaves the
                    // wallpaper unchanged.
                    context.setWallpaper(imageManager.saveimg(filePath, fileFullPath, strsrc));
                } catch (Exception e) {
                }
                }
            })
            .show();
    }
    //sns系の処理をActivityに呼び出す処理を書く
    public void intentsns(String snsName){
        // Any other name does nothing.
        if(snsName.compareTo("facebook") == 0 || snsName.compareTo("twitter") == 0){
            Intent intent = new Intent();
            intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialog");
            intent.putExtra("sns", snsName);
            intent.putExtra("mode", 1);
            intent.putExtra("s", settings);
            // The host starts this for a result and reloads the page afterwards.
            javaScriptFunction.OnRequestIntentForResultAndReload(intent);
        }
    }

    public void intentsnsgame(int code){
        if(code == 0 || code == 1){
            // Fixed room number sent as the rd parameter.
            int roomId = 24;

            Version version = new Version(context);

            // Query of session, client "and", version, language, room and "dc=ref"; the snsg flag
            // below is appended to it.
            String strUrl = context.getString(R.string.urlShiritori) + context.getString(R.string.phpGet)
                    + "?ss=" + settings.s
                    + "&cl=" + "and"
                    + "&ver=" + version.getStringVersionCode()
                    + "&lg=" + settings.mlang
                    + "&rd=" + roomId
                    + "&dc=ref";
            // Code 0 appends "&snsg=0" and code 1 appends "&snsg=1"; case 1 falls into default,
            // which only breaks.
            switch (code) {
                case 0:
                    strUrl += "&snsg=0";
                    break;
                case 1:
                    strUrl += "&snsg=1";
                default:
                    break;
            }

            // Replaces any earlier thread reference, so the handler reads only the newest thread's
            // fields.
            dgetThread = new DgetThread(handler, context, "DGETJ");
            dgetThread.strCom = "crystal";
            dgetThread.lang = settings.mlang;
            dgetThread.versionCode = version.getVersionCode();
            dgetThread.strVersionCode = version.getStringVersionCode();
            dgetThread.strMsg = "";
            dgetThread.c = context;
            dgetThread.strUrl = strUrl;
            // Started only after every field above has been set, since the thread reads them.
            dgetThread.start();
        }
    }

    public void toastOut(String str, int delete) {
        // Text that is empty or only whitespace shows nothing; the text is trimmed before it is
        // sent.
        if (str.trim().length() > 0) {
            Intent intent = new Intent();
            intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
            intent.putExtra("strMsg", str.trim());
            intent.putExtra("delete", delete);
            context.startActivity(intent);
        }
    }

    /**
     * Builds the same intent as toastOut, with the same extras.
     */
    public void toastOutShort(String str, int delete) {
        if (str.trim().length() > 0) {
            Intent intent = new Intent();
            intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.MyDialogLite");
            intent.putExtra("strMsg", str.trim());
            intent.putExtra("delete", delete);
            context.startActivity(intent);
        }
    }

    //自社アプリを起動し、見つからなければマーケットのURIを開く
    public void intent(String strPackage, String strClass, String market, String extra) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(strPackage, strClass);
        // Acts only for packages with these two prefixes; any other package is ignored.
        if (strPackage.startsWith("com.velvito.") || strPackage.startsWith("jp.velvito.")) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                if (extra.length() > 0) {
                    // extra has the form "k1,v1;k2,v2". Each pair needs a comma, because a missing
                    // value throws outside the ActivityNotFoundException catch.
                    String[] strExtra = extra.split(";");
                    for (int i = 0; i < strExtra.length; i++) {
                        String[] strKeyValue = strExtra[i].split(",");
                        intent.putExtra(strKeyValue[0], strKeyValue[1]);
                    }
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The target app is missing, so the given store URI is opened instead.
                Uri uri = Uri.parse(market);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(it);
            }
        }
    }
    public void intentshare(String strShare) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, strShare);
        // "MY_INTENT_SHARE" is the request tag the host receives along with the result.
        javaScriptFunction.OnRequestStartActivityForResult(intent, "MY_INTENT_SHARE");
    }
    public void intentMailTo(String strUrl, String strTitle, String strBody) {
        Intent intent=new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array, here with one address, and the rfc822 type limits the
        // chooser to mail apps.
        String[] tos={strUrl};
        intent.putExtra(Intent.EXTRA_EMAIL, tos);
        intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
        intent.putExtra(Intent.EXTRA_TEXT, strBody);
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, "Choose Email Client"));
    }
}
