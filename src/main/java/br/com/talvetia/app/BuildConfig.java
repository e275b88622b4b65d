package br.com.talvetia.app;

/**
 * Constantes geradas em tempo de build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.talvetia.app";
  public static final String BUILD_TYPE = "release";

  public static final String SERVIDOR = "https://servidor-padrao.example";

  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
}
