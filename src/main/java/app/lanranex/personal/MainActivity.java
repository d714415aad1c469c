/*
 * Shows the web interface of a local engine server in a WebView. It starts EngineService as a
 * foreground service and polls on the main thread until the service publishes its local URL or a
 * startup error. Only pages from that local server stay in the WebView. Text shared into the app
 * is typed into the page's 'play-url' field. A job file offered for download is looked up through
 * the Python android_host module, and the user picks where to save it with the document picker;
 * the copy then runs on a worker thread.
 */
package app.lanranex.personal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.chaquo.python.Python;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * Shared text waiting to go into the page; onPageFinished clears it after one injection.
     */
    private String sharedText;
    /**
     * Job file waiting for a save destination; it is kept across recreation through
     * onSaveInstanceState and restored in onCreate.
     */
    private String pendingPath;
    /**
     * Set once the local URL is loaded, so onNewIntent reloads only a live page.
     */
    private boolean loaded;
    /**
     * Static handle to the live instance; onDestroy clears it only if no newer instance has
     * replaced it.
     */
    public static MainActivity current;
    /**
     * Bound to the main looper, so ready always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls until the engine service reports its local URL or a startup error.
    private final Runnable ready = new Runnable() {
        public void run() {
            // Stops polling, so nothing loads or shows a dialog on an activity that is closing.
            if (isFinishing()) return;
            if (EngineService.localUrl != null) {
                loaded = true;
                web.loadUrl(EngineService.localUrl);
            } else if (EngineService.startupError != null) {
                new AlertDialog.Builder(MainActivity.this).setMessage(EngineService.startupError).setPositiveButton("بستن", (d,w)->finish()).show();
            } else handler.postDelayed(this, 300);
        }
    };
    public void onCreate(Bundle state){
        super.onCreate(state); current=this; if(state!=null)pendingPath=state.getString("pendingPath");
        getWindow().setStatusBarColor(Color.rgb(247,248,242));
        getWindow().setNavigationBarColor(Color.rgb(247,248,242));
        // On API 33 and above, posting notifications needs a runtime grant.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},10);
        // JavaScript and DOM storage are needed by the local page; file and content access, mixed
        // content and third-party cookies are all refused.
        web=new WebView(this); setContentView(web); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Only navigation to the local engine server stays inside the WebView.
        web.setWebViewClient(new WebViewClient(){ public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){Uri u=r.getUrl();return !"http".equals(u.getScheme())||!"127.0.0.1".equals(u.getHost())||EngineService.localUrl==null||u.getPort()!=Uri.parse(EngineService.localUrl).getPort();} public void onPageFinished(WebView v,String u){ if(sharedText!=null&&u.startsWith("http://127.0.0.1:")){v.evaluateJavascript("document.getElementById('play-url').value="+JSONObject.quote(sharedText),null);sharedText=null;}}});
        // Replaces JavaScript confirm() with a native dialog. Dismissing the dialog counts as
        // cancel, so the page's call always gets an answer.
        web.setWebChromeClient(new WebChromeClient(){public boolean onJsConfirm(WebView v,String u,String m,JsResult result){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("بله",(d,w)->result.confirm()).setNegativeButton("لغو",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();return true;}});
        // Downloads of finished job files from the local server are saved through the document picker.
        web.setDownloadListener((u,ua,cd,mt,len)->{Uri uri=Uri.parse(u);if(EngineService.localUrl!=null&&"127.0.0.1".equals(uri.getHost())&&uri.getPort()==Uri.parse(EngineService.localUrl).getPort()){String path=uri.getPath();if(path!=null&&path.matches("/files/[0-9a-f]{32}")){new Thread(()->{try{String found=Python.getInstance().getModule("android_host").callAttr("file_for_job",path.substring(7)).toString();if(!found.isEmpty()){runOnUiThread(()->{pendingPath=found;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(found.endsWith(".apk")?"application/vnd.android.package-archive":"application/octet-stream");i.putExtra(Intent.EXTRA_TITLE,new File(found).getName());startActivityForResult(i,71);});}}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"فایل آماده نیست",Toast.LENGTH_LONG).show());}}).start();}}});
        sharedText=getIntent().getStringExtra(Intent.EXTRA_TEXT);
        web.loadData("<html dir='rtl'><body style='background:#f7f8f2;padding:40px;font-family:sans-serif'>در حال آماده‌سازی APK Downloader…</body></html>","text/html","UTF-8");
        // The service starts first, and polling begins at once on the main thread.
        startForegroundService(new Intent(this,EngineService.class)); handler.post(ready);
    }
    /**
     * Reloading the local page fires onPageFinished again, which fills in the new shared text.
     * Before the first load, the initial load does this instead.
     */
    protected void onNewIntent(Intent i){super.onNewIntent(i);sharedText=i.getStringExtra(Intent.EXTRA_TEXT);if(loaded&&EngineService.localUrl!=null)web.loadUrl(EngineService.localUrl);}
    /**
     * Handles the picker started by the download listener (request 71). pendingPath is cleared
     * before the copy, so one result is used once. The copy uses a 131072-byte (128 KiB) buffer,
     * and a null output stream counts as a failure.
     */
    protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==71&&c==RESULT_OK&&d!=null&&pendingPath!=null){String path=pendingPath;pendingPath=null;Uri out=d.getData();new Thread(()->{try(InputStream in=new FileInputStream(path);OutputStream os=getContentResolver().openOutputStream(out)){if(os==null)throw new IOException();byte[]b=new byte[131072];int n;while((n=in.read(b))!=-1)os.write(b,0,n);runOnUiThread(()->Toast.makeText(this,"فایل ذخیره شد",Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"ذخیره\u0654 فایل ناموفق بود",Toast.LENGTH_LONG).show());}}).start();}}
    protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("pendingPath",pendingPath);}
    /**
     * Three choices: close and leave the service running, stop the service and close, or stay.
     */
    public void onBackPressed(){new AlertDialog.Builder(this).setMessage("برنامه بسته شود؟ دانلودهای فعال می‌توانند در پس‌زمینه ادامه پیدا کنند.").setPositiveButton("ادامه در پس‌زمینه",(d,w)->finish()).setNeutralButton("توقف و بستن",(d,w)->{stopService(new Intent(this,EngineService.class));finish();}).setNegativeButton("ماندن",null).show();}
    protected void onDestroy(){if(current==this)current=null; handler.removeCallbacks(ready);super.onDestroy();}
}
