package com.zenretec.magicaldance;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_magical_dance = 0x7f040006;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f090000;

    public static int BaseAppTheme = 0x7f090001;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0b0000;
  }
}
