package com.jaltenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltenia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.34";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean FOXIMOON_STAGE_QA = false;
  public static final String FOXIMOON_STAGE_QA_SIGNER = "";
  public static final String FOXIMOON_OWNER_SIGNER = "9b95975d66365862c9e164ad92b0883a70d6903e3321e3995cc5db0c595ef636";
}
