package com.garnovio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_GarnoVio = 0x7f0a0014;

    private style() {}
  }
}
