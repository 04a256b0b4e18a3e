package com.zallavo.barcodeknight;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
