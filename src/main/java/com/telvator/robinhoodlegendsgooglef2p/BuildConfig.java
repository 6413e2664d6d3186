package com.telvator.robinhoodlegendsgooglef2p;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvator.robinhoodlegendsgooglef2p";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorBFG";
  public static final int VERSION_CODE = 1095;
  public static final String VERSION_NAME = "2.0.7";
}
