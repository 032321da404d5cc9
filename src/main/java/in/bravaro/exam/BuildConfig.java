package in.bravaro.exam;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.bravaro.exam";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.25.0";
  public static final int VERSION_CODE = 325;
}
