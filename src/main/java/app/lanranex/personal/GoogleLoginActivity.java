/*
 * Shows a Google sign-in page in a WebView, above a field for the account e-mail. A one-second
 * main-thread poll reads the sign-in cookies. If the field is empty, it tries to fill it from a
 * data-email attribute on the page. Once an oauth_token cookie starting with "oauth2_" is present
 * and the field holds an address, complete passes both to the Python android_host login function
 * on a background thread. After that it expires the cookie, shows the result and closes.
 */
package app.lanranex.personal;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaquo.python.Python;

import org.json.JSONArray;

public class GoogleLoginActivity extends Activity {
  /**
   * exchanged becomes true on the first call to complete, which stops the poll and makes any later
   * calls return at once. It is used only on the main thread.
   */
  private WebView web; private EditText email; private boolean exchanged;
  private final Handler handler = new Handler(Looper.getMainLooper());
  // Polls the sign-in cookies until an oauth2 token and an account e-mail are available
  private final Runnable check = new Runnable() { @Override public void run() {
    if (isFinishing() || exchanged) return;
    String cookies = CookieManager.getInstance().getCookie("https://accounts.google.com");
    String token = null;
    if (cookies != null) for (String part : cookies.split(";")) {
      // 12 is the length of "oauth_token=", so "oauth_token=oauth2_ab" yields "oauth2_ab". If the
      // name repeats, the last match wins.
      part = part.trim(); if (part.startsWith("oauth_token=")) token = part.substring(12);
    }
    if (token != null && token.startsWith("oauth2_")) {
      String typed = email.getText().toString().trim();
      // The script returns the attribute or an empty string. Its callback is asynchronous, so a
      // filled address is only seen on a later tick.
      if (typed.isEmpty()) web.evaluateJavascript("(function(){var e=document.querySelector('[data-email]');return e?e.getAttribute('data-email'):''})()", v -> {
        try { String a = new JSONArray("[" + v + "]").getString(0); if (a.contains("@")) email.setText(a); }
        catch (Exception ignored) {}
      });
      else if (typed.contains("@")) { complete(typed, token); return; }
    }
    // In every other case the check runs again after 1000 ms.
    handler.postDelayed(this, 1000);
  }};

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(247, 248, 242));
    TextView h = new TextView(this); h.setText("ورود به گوگل‌پلی\nرمز را فقط داخل صفحهٔ گوگل وارد کن. ایمیل حساب را اینجا بنویس:");
    h.setPadding(18, 18, 18, 8); h.setTextDirection(View.TEXT_DIRECTION_RTL); root.addView(h);
    email = new EditText(this); email.setHint("name@gmail.com"); email.setSingleLine(true);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); root.addView(email);
    TextView note = new TextView(this); note.setText("اگر گوگل ورود در این پنجره را نپذیرفت، آن را دور نزن؛ از روش ورود دستی در راهنما استفاده کن."); note.setTextSize(11); note.setPadding(18, 4, 18, 8); root.addView(note);
    // Height 0 with weight 1 gives the WebView all the space left below the text and field.
    web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setSaveFormData(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Only HTTPS google.com hosts load in this WebView; every other URL is blocked.
    CookieManager.getInstance().setAcceptCookie(true);
    // This WebView refuses third-party cookies, so only first-party Google cookies reach the poll.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      Uri u = req.getUrl(); String host = u.getHost(); return !"https".equals(u.getScheme()) || host == null || !(host.equals("google.com") || host.endsWith(".google.com"));
    }});
    web.loadUrl("https://accounts.google.com/EmbeddedSetup"); handler.post(check);
  }
  private void complete(String mail, String token) { if (exchanged) return; exchanged = true;
    // The login call runs off the main thread, and any exception counts as failure.
    new Thread(() -> { boolean ok=false; try { ok=Python.getInstance().getModule("android_host").callAttr("login", mail, token).toBoolean(); } catch(Exception ignored){} final boolean result=ok;
      // Max-Age=0 expires the token cookie, so a later visit cannot reuse it. The toast and finish
      // run back on the UI thread.
      runOnUiThread(() -> { CookieManager.getInstance().setCookie("https://accounts.google.com", "oauth_token=; Max-Age=0; Path=/; Secure"); Toast.makeText(this, result ? "حساب متصل شد" : "ورود ناموفق بود؛ دوباره تلاش کن", Toast.LENGTH_LONG).show(); finish(); });
    }, "GooglePlayLogin").start(); Toast.makeText(this, "در حال ثبت دستگاه با گوگل‌پلی…", Toast.LENGTH_LONG).show(); }
  /**
   * This removes any pending poll so it never touches the destroyed WebView.
   */
  @Override protected void onDestroy(){ handler.removeCallbacks(check); if(web!=null) web.destroy(); super.onDestroy(); }
}
