package dk.quanelio.rejsekort;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.quanelio.rejsekort";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 233;
  public static final String VERSION_NAME = "7.7.13";
}
