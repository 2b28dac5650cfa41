package de.zendero.blueid.client.sdk.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.zendero.blueid.client.sdk.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jenkins";
  public static final int VERSION_CODE = 141040492;
  public static final String VERSION_NAME = "3.4.2";
  public static final int BUILD_NUMBER = 40492;
}
