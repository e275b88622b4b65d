package br.com.talvetia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int escuro = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_tf_frente = 0x7f040008;
    public static int ic_tf_fundo = 0x7f040009;
    public static int ic_tf_mono = 0x7f04000a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class style {
    public static int Tema = 0x7f0a0000;

    private style() {}
  }

  public static final class xml {
    public static int caminhos = 0x7f0c0000;
    public static int extracao = 0x7f0c0001;

    private xml() {}
  }
}
