package br.com.talvetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity atividade;
  private WebView web;

  private void inicia() {
    atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void abreAPaginaDoApp() {
    inicia();
    ShadowWebView sw = shadowOf(web);
    assertEquals("https://appassets.androidplatform.net/assets/app.html", sw.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    assertFalse(web.getSettings().getAllowContentAccess());
    assertNotNull(sw.getJavascriptInterface("TFApp"));
  }
}
