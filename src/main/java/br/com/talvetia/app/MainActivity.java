/*
 * Hosts one full-screen WebView that loads the app's HTML from bundled assets, served under an
 * internal https origin by WebViewAssetLoader, and links that page to native features. onCreate
 * sets up the view, insets, navigation rules and chrome client, then exposes a Ponte object to
 * page script as TFApp. File choosers and location prompts leave the page's pending callback in
 * fields until onActivityResult or onRequestPermissionsResult answers it. The server address lives
 * in SharedPreferences and changes only after the user confirms a dialog. Back navigation first
 * asks the page whether it can step back.
 */
package br.com.talvetia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends Activity {
  /**
   * ORIGEM is the host WebViewAssetLoader answers for. INICIO sits under the /assets/ handler
   * registered below, and ORIGEM also gates location prompts.
   */
  private static final String ORIGEM = "https://appassets.androidplatform.net";
  private static final String INICIO = ORIGEM + "/assets/app.html";
  /**
   * REQ_ARQ serves both the page's generic chooser and the photo chooser, so onActivityResult
   * answers both the same way.
   */
  private static final int REQ_ARQ = 11, REQ_PERM_CAM = 12, REQ_PERM_GEO = 13;

  private WebView webView;
  private WebView webViewImpressao;
  private SharedPreferences prefs;
  /**
   * The page's pending chooser callback. Every path that gives up answers it with null and clears
   * it, so the WebView is never left waiting.
   */
  private ValueCallback<Uri[]> cbArquivo;
  /**
   * Temp file the camera writes into. It is returned when the chooser finishes OK with no data
   * URI.
   */
  private Uri fotoUri;
  /**
   * Held together with geoOrigem while the location permission request is pending.
   */
  private GeolocationPermissions.Callback geoCb;
  private String geoOrigem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences("tf", MODE_PRIVATE);
    // Runs on each launch, before any new photo file is created.
    limpaFotosAntigas();
    webView = new WebView(this);
    // aparece por um instante no carregamento, antes do app aplicar o próprio tema
    webView.setBackgroundColor(escuroSistema() ? 0xFF10161C : 0xFFF5F8FC);
    setContentView(webView);
    barras();
    // Edge-to-edge: o padding acompanha as barras do sistema e o teclado.
    webView.setOnApplyWindowInsetsListener((view, insets) -> {
      // From R onward, system-bar and keyboard insets become padding and are consumed so the page
      // does not get them again. Older versions pass insets through untouched.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets sistema = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.ime());
        view.setPadding(sistema.left, sistema.top, sistema.right, sistema.bottom);
        return WindowInsets.CONSUMED;
      }
      return insets;
    });

    WebSettings s = webView.getSettings();
    // O app depende de JavaScript/localStorage/geolocalização; arquivos e
    // conteúdo locais ficam bloqueados.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(true);

    // Os arquivos do app são servidos pelo domínio interno do Android.
    WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Returns null for URLs outside the /assets/ handler, so the WebView loads those itself.
        return assets.shouldInterceptRequest(r.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri url = r.getUrl();

        // O domínio interno do app continua no WebView.
        if ("appassets.androidplatform.net".equals(url.getHost())) {
          return false;
        }

        // Links web, e-mail e telefone abrem fora do app; os demais são ignorados.
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
        if (scheme.equals("https") || scheme.equals("http") || scheme.equals("mailto") || scheme.equals("tel")) {
          // If no app can open the link, the exception is swallowed and the WebView still stays
          // put.
          try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception e) {}
        }
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A chooser that was never answered is cancelled before it is replaced.
        if (cbArquivo != null) cbArquivo.onReceiveValue(null);
        cbArquivo = cb;
        // Se o campo não declarou tipos, ou aceita algum tipo image/ (ex.: image/heic),
        // abre a escolha de foto; "video/*" e afins continuam pelo seletor normal.
        String[] tipos = p.getAcceptTypes();
        boolean foto = tipos == null || tipos.length == 0;
        if (tipos != null) for (String t : tipos)
          if (t == null || t.isEmpty() || t.startsWith("image")) foto = true;
        if (foto) {
          // The permission result reopens abreEscolha whether it was granted or not. A denial only
          // drops the camera option.
          if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_PERM_CAM);
          else abreEscolha();
          return true;
        }
        try { startActivityForResult(p.createIntent(), REQ_ARQ); }
        catch (Exception e) { cbArquivo.onReceiveValue(null); cbArquivo = null; }
        return true;
      }

      // Só a origem interna do app pode receber localização.
      @Override
      public void onGeolocationPermissionsShowPrompt(String origem, GeolocationPermissions.Callback cb) {
        if (origem == null || !origem.startsWith(ORIGEM)) {
          // The arguments are origin, allow=false, retain=false, so the page is refused and is
          // asked again next time.
          cb.invoke(origem, false, false);
          return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
          cb.invoke(origem, true, false);
        else {
          // Kept so onRequestPermissionsResult can answer this exact prompt.
          geoOrigem = origem; geoCb = cb;
          requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_PERM_GEO);
        }
      }
    });
    // Bridge methods run on a WebView background thread, not the UI thread, which is why Ponte
    // posts any UI work with runOnUiThread.
    webView.addJavascriptInterface(new Ponte(), "TFApp");

    // On Tiramisu and later the back gesture reaches voltar through the dispatcher. Earlier
    // versions reach it through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        this::voltar);
    webView.loadUrl(INICIO);
  }

  private boolean escuroSistema() {
    // Only UI_MODE_NIGHT_YES counts as dark. Undefined or NO both yield false.
    return (getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  // Barras sempre escuras; barras ESCURAS pedem ícones CLAROS.
  private void barras() {
    try {
      getWindow().setStatusBarColor(0xFF0E1216);
      getWindow().setNavigationBarColor(0xFF0E1216);
      // Passing 0 as the value clears both light-bar flags, which gives light icons. Any failure
      // is swallowed and leaves the default bars.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null)
        getWindow().getInsetsController().setSystemBarsAppearance(0,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    } catch (Exception e) {}
  }

  // Ao mudar a configuração do sistema, as barras se ajustam e o app recebe o aviso.
  @Override
  public void onConfigurationChanged(android.content.res.Configuration c) {
    super.onConfigurationChanged(c);
    barras();
    // Checks that the hook exists first, so pages that do not define it raise no script error.
    if (webView != null) webView.evaluateJavascript("window.tfSistemaMudou && window.tfSistemaMudou()", null);
  }

  // As fotos do atendimento ficam em cache; sobras com mais de um dia são apagadas.
  private void limpaFotosAntigas() {
    try {
      java.io.File[] velhas = new java.io.File(getCacheDir(), "fotos").listFiles();
      // listFiles gives null when the folder does not exist yet, for example before the first
      // photo.
      if (velhas == null) return;
      // The cutoff is 86,400,000 ms. A file last modified 25 hours ago is deleted, and one from 23
      // hours ago is kept.
      long limite = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
      for (java.io.File f : velhas) if (f.lastModified() < limite) f.delete();
    } catch (Exception e) {}
  }

  private class Ponte {
    @JavascriptInterface
    public String versao() { return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"; }

    @JavascriptInterface
    public boolean escuro() { return escuroSistema(); }

    // Servidor em uso: o confirmado pelo usuário ou o padrão.
    @JavascriptInterface
    public String api() { return prefs.getString("servidor", BuildConfig.SERVIDOR); }

    // Troca de servidor: só https, sem credenciais, query ou fragmento e com
    // caminho simples. Vazio volta ao servidor padrão. Sempre pede confirmação.
    @JavascriptInterface
    public boolean defineServidor(String dominio) {
      if (dominio == null) return false;
      dominio = dominio.trim().replaceAll("/+$", "");
      if (dominio.isEmpty()) {
        runOnUiThread(() -> confirmaServidor(null));
        return true;
      }
      Uri uri = Uri.parse(dominio);
      String host = uri.getHost();
      // Rejected input returns false with no dialog. A true result only means a dialog was shown,
      // not that the user accepted.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty() ||
          uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) return false;
      String caminho = uri.getPath() == null ? "" : uri.getPath();
      if (!caminho.matches("[A-Za-z0-9/_-]*")) return false;
      String novo = "https://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + caminho;
      runOnUiThread(() -> confirmaServidor(novo));
      return true;
    }

    // Prévia HTML do relatório em um WebView oculto e impressão nativa do Android.
    // Ele não executa script, não acessa arquivos locais e não carrega rede.
    @JavascriptInterface
    public void imprimir(final String html, final String nome) {
      runOnUiThread(() -> {
        WebView preview = new WebView(MainActivity.this);
        // The field keeps a reference to the preview WebView while the print job uses it,
        // replacing any earlier preview.
        webViewImpressao = preview;
        preview.getSettings().setJavaScriptEnabled(false);
        preview.getSettings().setAllowContentAccess(false);
        preview.getSettings().setAllowFileAccess(false);
        preview.getSettings().setBlockNetworkLoads(true);
        // A one-element array lets the anonymous client change the flag, and it makes sure print
        // starts once even if onPageFinished fires again.
        final boolean[] disparado = { false };
        preview.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            if (disparado[0]) return;
            disparado[0] = true;
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            // Every character outside the allowed set becomes "_". For example, "Relatório Maio"
            // becomes "Relat_rio_Maio".
            String titulo = nome == null ? "Relatorio" : nome.replaceAll("[^A-Za-z0-9_-]", "_");
            pm.print(titulo, view.createPrintDocumentAdapter(titulo),
              new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
          }
        });
        preview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      });
    }
  }

  /**
   * Reached from the bridge through runOnUiThread. Only the Confirm button writes prefs, and
   * Cancel changes nothing.
   */
  private void confirmaServidor(String dominio) {
    new AlertDialog.Builder(this)
      .setTitle("Trocar o servidor do TalveTia?")
      .setMessage(dominio == null
        ? "Voltar ao servidor padrão:\n" + BuildConfig.SERVIDOR
        : "O app passará a enviar login e dados para:\n\n" + dominio + "\n\nConfirme somente se esta instrução veio da sua empresa.")
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Confirmar", (d, i) -> {
        // Removing the key makes api() fall back to the default. The reload lets the page read the
        // new value.
        if (dominio == null) prefs.edit().remove("servidor").apply();
        else prefs.edit().putString("servidor", dominio).apply();
        webView.reload();
      }).show();
  }

  // Abre o seletor de imagens; com permissão de câmera, tirar foto entra como opção extra.
  private void abreEscolha() {
    // Returns early if the callback was already answered, for example after a second permission
    // result.
    if (cbArquivo == null) return;
    Intent especificacao = new Intent(Intent.ACTION_GET_CONTENT);
    especificacao.addCategory(Intent.CATEGORY_OPENABLE);
    especificacao.setType("image/*");
    Intent escolha = Intent.createChooser(especificacao, "Foto do atendimento");
    // Reset so an earlier chooser's file URI is never returned for this one.
    fotoUri = null;
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      try {
        java.io.File dir = new java.io.File(getCacheDir(), "fotos");
        dir.mkdirs();
        // The temp file goes in cache/fotos, where limpaFotosAntigas removes it a day later. The
        // authority is APPLICATION_ID plus ".fotos".
        fotoUri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fotos",
          java.io.File.createTempFile("tf_", ".jpg", dir));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
        // ClipData together with both grant flags lets the camera app write to and read the
        // content URI.
        camera.setClipData(ClipData.newRawUri("", fotoUri));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        escolha.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
      } catch (Exception e) { fotoUri = null; }
    }
    try { startActivityForResult(escolha, REQ_ARQ); }
    catch (Exception e) { cbArquivo.onReceiveValue(null); cbArquivo = null; }
  }

  @Override
  protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    if (req == REQ_ARQ && cbArquivo != null) {
      Uri[] uris = null;
      if (result == RESULT_OK) {
        // A picked image comes back in data.getData(). A camera capture usually returns no data
        // URI, so fotoUri is used instead.
        if (data != null && data.getData() != null) uris = new Uri[]{ data.getData() };
        else if (fotoUri != null) uris = new Uri[]{ fotoUri };
      }
      // A cancelled or failed result hands null to the page.
      cbArquivo.onReceiveValue(uris); cbArquivo = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] resultados) {
    // Only the first entry is checked. For location that entry is ACCESS_FINE_LOCATION.
    boolean ok = resultados.length > 0 && resultados[0] == PackageManager.PERMISSION_GRANTED;
    if (req == REQ_PERM_CAM && cbArquivo != null) abreEscolha();
    if (req == REQ_PERM_GEO && geoCb != null) { geoCb.invoke(geoOrigem, ok, false); geoCb = null; }
  }

  // Volta dentro do app primeiro; só sai do app na tela inicial.
  private void voltar() {
    // evaluateJavascript hands back a JSON-encoded result, so '1' arrives as "\"1\"". Any other
    // value, including a missing tfVoltar, finishes the activity.
    webView.evaluateJavascript("(window.tfVoltar && window.tfVoltar()) ? '1' : '0'", v -> {
      if (!"\"1\"".equals(v)) finish();
    });
  }

  @Override
  public void onBackPressed() { voltar(); }

}
