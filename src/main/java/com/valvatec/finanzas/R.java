package com.valvatec.finanzas;

public final class R {
  private R() {}
  public static final class color {
    public static int ic_launcher_background = 2131099747;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_background = 2131230871;
    public static int ic_launcher_foreground = 2131230872;
    public static int ic_stat_valvatec = 2131230882;
    public static int splash = 2131230958;
    private drawable() {}
  }
  public static final class layout {
    public static int activity_main = 2131492893;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_monochrome = 2131623939;
    public static int ic_launcher_round = 2131623940;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 2131755036;
    public static int atajo_gasto = 2131755038;
    public static int atajo_ingreso = 2131755039;
    public static int atajo_transferir = 2131755040;
    public static int custom_url_scheme = 2131755059;
    public static int package_name = 2131755187;
    public static int title_activity_main = 2131755201;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820557;
    public static int AppTheme_NoActionBarLaunch = 2131820558;
    private style() {}
  }
  public static final class xml {
    public static int config = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
    public static int shortcuts = 2131951624;
    private xml() {}
  }
}
