/*
 * Robolectric tests that build MainActivity, take its WebView as the first child of the content
 * view, and drive it through the shadow the way the page and the platform would. Each test calls
 * inicia first, so that the fields atividade, web and sw point at a fresh activity. The TFApp
 * bridge is called by reflection through ponte. Helpers play the platform side: pedido fakes
 * requests, clica answers dialogs and responde returns permission results. Printing is observed
 * through the Impressora shadow and the private preview WebView.
 */
package br.com.talvetia.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String INICIO = "https://appassets.androidplatform.net/assets/app.html";

  /**
   * The next four fields are set only by inicia and stay null until it runs.
   */
  private ActivityController<MainActivity> controle;
  private MainActivity atividade;
  private WebView web;
  private ShadowWebView sw;

  /**
   * setup() takes the activity through create, start and resume. Calling it again, as
   * versaoETemaDoSistema does, replaces all four fields with a new activity.
   */
  private void inicia() {
    controle = Robolectric.buildActivity(MainActivity.class).setup();
    atividade = controle.get();
    web = (WebView) ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0);
    sw = shadowOf(web);
  }

  // Chama um método da ponte TFApp como o JavaScript da página.
  private Object ponte(String nome, Object... args) throws Exception {
    // Matches on the name only, so the first public method with that name wins whatever its
    // parameters. setAccessible lets invoke work even when the bridge's class itself is not
    // public.
    Object p = sw.getJavascriptInterface("TFApp");
    for (Method m : p.getClass().getMethods())
      if (m.getName().equals(nome)) { m.setAccessible(true); return m.invoke(p, args); }
    throw new NoSuchMethodException(nome);
  }

  /**
   * Every proxied method returns the same Uri, so only getUrl may be called. A method with another
   * return type, such as isForMainFrame, would fail on the cast.
   */
  private static WebResourceRequest pedido(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> Uri.parse(url));
  }

  private static void clica(int botao) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(botao).performClick();
    // Idling the main looper runs work the click posted, such as dismissing and saving, before the
    // test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Responde ao pedido de permissão como o Android, pelo resultado da tela de permissões.
  private void responde(int... resultados) {
    ShadowActivity sa = shadowOf(atividade);
    // Must follow a permission request. Otherwise there is no started intent and this throws.
    // Results are matched to the requested names by position.
    Intent pedido = sa.getNextStartedActivityForResult().intent;
    sa.receiveResult(pedido, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados));
  }

  @Test
  public void abreAPaginaDoApp() {
    inicia();
    assertEquals(INICIO, sw.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // File and content access are both expected off, so the page reaches local files only through
    // the asset path.
    assertFalse(web.getSettings().getAllowFileAccess());
    assertFalse(web.getSettings().getAllowContentAccess());
    assertNotNull(sw.getJavascriptInterface("TFApp"));
  }

  @Test
  public void servePaginaDosAssets() throws Exception {
    inicia();
    // The response is compared byte for byte with the source asset. The path is relative to the
    // module directory the tests run in.
    WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web, pedido(INICIO));
    assertEquals("text/html", r.getMimeType());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/app.html")), r.getData().readAllBytes());
  }

  @Test
  public void linksExternosAbremForaDoApp() {
    inicia();
    WebViewClient c = sw.getWebViewClient();
    // Web, mailto and tel links all return true, meaning the WebView does not load them, and each
    // one starts an ACTION_VIEW intent with the same URL.
    for (String url : new String[] { "https://talvetia.example/a", "mailto:a@talvetia.example", "tel:123" }) {
      assertTrue(c.shouldOverrideUrlLoading(web, pedido(url)));
      Intent i = shadowOf(atividade).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(url, i.getDataString());
    }
    // A fragment on the app's own page stays inside the WebView.
    assertFalse(c.shouldOverrideUrlLoading(web, pedido(INICIO + "#outra")));
    // ftp is swallowed: true, yet no intent is started, as the assertNull confirms.
    assertTrue(c.shouldOverrideUrlLoading(web, pedido("ftp://talvetia.example/a")));
    assertNull(shadowOf(atividade).getNextStartedActivity());
  }

  @Test
  public void trocaDeServidorPedeConfirmacao() throws Exception {
    inicia();
    // true means the value passed validation and a confirmation dialog opened. The spaces and
    // trailing slashes are stripped, so the saved value ends at "v1_a-b", and saving reloads the
    // page once.
    assertEquals(true, ponte("defineServidor", " https://api.talvetia.example:8443/v1_a-b// "));
    clica(AlertDialog.BUTTON_POSITIVE);
    assertEquals("https://api.talvetia.example:8443/v1_a-b", ponte("api"));
    assertEquals(1, sw.getReloadInvocations());

    assertEquals(true, ponte("defineServidor", "https://outro.example"));
    clica(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("https://api.talvetia.example:8443/v1_a-b", ponte("api"));

    // An empty value is accepted too and restores BuildConfig.SERVIDOR.
    assertEquals(true, ponte("defineServidor", ""));
    clica(AlertDialog.BUTTON_POSITIVE);
    assertEquals(BuildConfig.SERVIDOR, ponte("api"));

    // Each refused URL returns false and opens no dialog, which the identity check on the latest
    // dialog proves. Refused cases are plain http, user info, query, fragment, dot segments and
    // percent escapes.
    Object dialogo = ShadowAlertDialog.getLatestDialog();
    for (String recusado : new String[] { "http://a.example", "https://eu@a.example", "https://a.example/?q=1",
        "https://a.example/#f", "https://a.example/../x", "https://a.example/a%2Eb" })
      assertEquals(recusado, false, ponte("defineServidor", recusado));
    assertSame(dialogo, ShadowAlertDialog.getLatestDialog());
  }

  @Test
  public void versaoETemaDoSistema() throws Exception {
    inicia();
    assertEquals("1.1.2 (4)", ponte("versao"));
    assertEquals(false, ponte("escuro"));
    assertEquals(0xFFF5F8FC, sw.getBackgroundColor());
    // The qualifier affects only activities built afterwards, so inicia is called again to get a
    // night-mode instance with the dark background.
    RuntimeEnvironment.setQualifiers("+night");
    inicia();
    assertEquals(true, ponte("escuro"));
    assertEquals(0xFF10161C, sw.getBackgroundColor());
  }

  // O PrintManager do Robolectric não tem serviço de impressão: esta sombra guarda cada chamada.
  @Implements(PrintManager.class)
  public static class Impressora {
    static final List<String> nomes = new ArrayList<>();
    static PrintAttributes atributos;

    @Implementation
    protected PrintJob print(String nome, PrintDocumentAdapter adaptador, PrintAttributes a) {
      nomes.add(nome);
      atributos = a;
      return null;
    }
  }

  /**
   * Reads the private preview WebView. It is read again after each print call because imprimir
   * loads into it.
   */
  private WebView previa() throws Exception {
    Field f = MainActivity.class.getDeclaredField("webViewImpressao");
    f.setAccessible(true);
    return (WebView) f.get(atividade);
  }

  @Test
  @Config(shadows = Impressora.class)
  public void imprimeOHtmlUmaVez() throws Exception {
    inicia();
    ponte("imprimir", "<h1>Relatório</h1>", "Relatório 05/03");
    WebView p = previa();
    assertEquals("<h1>Relatório</h1>", shadowOf(p).getLastLoadDataWithBaseURL().data);
    // The preview is locked down: no JavaScript, no file or content access and no network loads.
    assertFalse(p.getSettings().getJavaScriptEnabled());
    assertFalse(p.getSettings().getAllowFileAccess());
    assertFalse(p.getSettings().getAllowContentAccess());
    assertTrue(p.getSettings().getBlockNetworkLoads());
    // onPageFinished fires twice, yet only one name is recorded, so printing happens once per
    // imprimir call.
    shadowOf(p).getWebViewClient().onPageFinished(p, "about:blank");
    shadowOf(p).getWebViewClient().onPageFinished(p, "about:blank");
    // Every character outside the allowed set becomes "_": the accented o, the space and the slash
    // in "Relatório 05/03" give "Relat_rio_05_03".
    assertEquals(List.of("Relat_rio_05_03"), Impressora.nomes);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, Impressora.atributos.getMediaSize());

    // A null title falls back to "Relatorio".
    ponte("imprimir", "<p>x</p>", null);
    shadowOf(previa()).getWebViewClient().onPageFinished(previa(), "about:blank");
    assertEquals(List.of("Relat_rio_05_03", "Relatorio"), Impressora.nomes);
  }

  /**
   * Minimal chooser parameters with one accept type. createIntent is what the non-image case is
   * expected to start unchanged.
   */
  private static WebChromeClient.FileChooserParams tipos(String tipo) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { tipo }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(tipo); }
    };
  }

  @Test
  public void fotoPelaGaleriaOuCamera() {
    inicia();
    ShadowActivity sa = shadowOf(atividade);
    WebChromeClient c = sw.getWebChromeClient();
    List<Uri[]> respostas = new ArrayList<>();
    // Each callback answer is appended, so index n holds the answer to the nth chooser.
    ValueCallback<Uri[]> cb = respostas::add;

    // Sem a permissão, ela é pedida; negada, o seletor abre sem a câmera e devolve a imagem escolhida.
    assertTrue(c.onShowFileChooser(web, cb, tipos("image/*")));
    assertEquals(CAMERA, sa.getLastRequestedPermission().requestedPermissions[0]);
    responde(PERMISSION_DENIED);
    Intent escolha = sa.getNextStartedActivityForResult().intent;
    // With the camera refused, the chooser carries no extra camera intent.
    assertNull(escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    Uri galeria = Uri.parse("content://galeria/1");
    sa.receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(galeria));
    assertArrayEquals(new Uri[] { galeria }, respostas.get(0));

    // Concedida, a câmera entra como opção e grava em fotos/ do cache.
    c.onShowFileChooser(web, cb, tipos("image/*"));
    // Granting on the application before answering makes later permission checks see CAMERA as
    // held.
    shadowOf(atividade.getApplication()).grantPermissions(CAMERA);
    responde(PERMISSION_GRANTED);
    escolha = sa.getNextStartedActivityForResult().intent;
    Intent camera = (Intent) escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(foto.toString().startsWith("content://br.com.talvetia.app.fotos/"));
    // The photo file is created in cache/fotos before the camera runs, and its name is the URI's
    // last segment.
    assertTrue(new File(new File(atividade.getCacheDir(), "fotos"), foto.getLastPathSegment()).exists());
    // OK with null data means the camera was used, so the answer is the prepared photo URI.
    sa.receiveResult(escolha, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] { foto }, respostas.get(1));

    // Um segundo seletor responde null ao pendente; cancelar também responde null.
    c.onShowFileChooser(web, cb, tipos("image/png"));
    c.onShowFileChooser(web, cb, tipos(""));
    // Opening another chooser answers null to the one still pending.
    assertNull(respostas.get(2));
    // The first chooser's intent is discarded. Cancelling the second answers null, and the size of
    // 4 shows no extra answer was sent.
    sa.getNextStartedActivityForResult();
    sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(4, respostas.size());
    assertNull(respostas.get(3));

    // Outros tipos abrem o intent da própria página.
    c.onShowFileChooser(web, cb, tipos("video/*"));
    Intent video = sa.getNextStartedActivityForResult().intent;
    assertEquals("video/*", video.getType());
  }

  @Test
  public void localizacaoSoParaAOrigemDoApp() {
    inicia();
    WebChromeClient c = sw.getWebChromeClient();
    List<Boolean> respostas = new ArrayList<>();
    // Any other origin is refused at once, without asking for permission.
    c.onGeolocationPermissionsShowPrompt("https://outro.example/", (o, ok, guarda) -> respostas.add(ok));
    assertEquals(List.of(false), respostas);

    c.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net/", (o, ok, guarda) -> respostas.add(ok));
    assertEquals(ACCESS_FINE_LOCATION, shadowOf(atividade).getLastRequestedPermission().requestedPermissions[0]);
    // Only the first result, for ACCESS_FINE_LOCATION, decides the answer: granted then denied
    // gives true, and denied then granted gives false.
    responde(PERMISSION_GRANTED, PERMISSION_DENIED);
    c.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net/", (o, ok, guarda) -> respostas.add(ok));
    responde(PERMISSION_DENIED, PERMISSION_GRANTED);
    assertEquals(List.of(false, true, false), respostas);

    shadowOf(atividade.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    // With the permission already held, the answer is true at once, and no responde call is
    // needed.
    c.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net/", (o, ok, guarda) -> respostas.add(ok));
    assertEquals(List.of(false, true, false, true), respostas);
  }

  @Test
  public void voltarFicaNaPaginaOuFecha() {
    inicia();
    atividade.onBackPressed();
    // Back is delegated to the page through tfVoltar. A reply of the JS string "1" keeps the
    // activity open, while null finishes it.
    assertTrue(sw.getLastEvaluatedJavascript().contains("tfVoltar"));
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertFalse(atividade.isFinishing());
    sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(atividade.isFinishing());
  }

  @Test
  public void mudancaDoSistemaAvisaAPagina() {
    inicia();
    Configuration noite = new Configuration(atividade.getResources().getConfiguration());
    noite.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
    controle.configurationChange(noite);
    // The same instance proves the activity handles the night-mode change itself instead of being
    // recreated, then tells the page through tfSistemaMudou.
    assertSame(atividade, controle.get());
    assertTrue(sw.getLastEvaluatedJavascript().contains("tfSistemaMudou"));
  }

  @Test
  public void apagaFotosComMaisDeUmDia() throws Exception {
    // The files are created before inicia because cleanup runs at startup. Ages of 25 h and 23 h
    // sit on either side of the one-day limit.
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fotos");
    dir.mkdirs();
    File velha = new File(dir, "velha.jpg"), nova = new File(dir, "nova.jpg");
    velha.createNewFile();
    nova.createNewFile();
    velha.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
    nova.setLastModified(System.currentTimeMillis() - 23L * 60 * 60 * 1000);
    inicia();
    assertFalse(velha.exists());
    assertTrue(nova.exists());
  }

  @Test
  public void barrasEscurasEInsetsViramPadding() {
    inicia();
    assertEquals(0xFF0E1216, atividade.getWindow().getStatusBarColor());
    assertEquals(0xFF0E1216, atividade.getWindow().getNavigationBarColor());
    // Left, top and right come from the system bars (1, 2, 3). The bottom takes the keyboard's 9
    // instead of the bars' 4.
    web.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 9)).build());
    assertEquals(List.of(1, 2, 3, 9),
        List.of(web.getPaddingLeft(), web.getPaddingTop(), web.getPaddingRight(), web.getPaddingBottom()));
  }
}
