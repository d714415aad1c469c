package app.lanranex.personal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

  @Test public void startShowsLoadingPageAndStartsEngine() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(shadowOf(web(a)).getLastLoadData().data.contains("در حال آماده‌سازی"));
    assertEquals(EngineService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
  }
}
