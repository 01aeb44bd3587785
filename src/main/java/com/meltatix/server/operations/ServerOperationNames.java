/*
 * Collects the reserved action names for server operations as string constants, each beginning
 * with a dollar sign. The private constructor stops the holder from being instantiated, so the
 * values are reached only through the static fields.
 */
package com.meltatix.server.operations;

/** Server operation action names. */
public final class ServerOperationNames {
  public static final String IDENTITY_LOGIN = "$identity_login";
  public static final String GROUP = "$group";
  public static final String PROFILE_SET = "$profile_set";
  public static final String PROFILE_SET_ONCE = "$profile_set_once";
  public static final String PROFILE_INCREMENT = "$profile_increment";
  public static final String PROFILE_APPEND = "$profile_append";
  public static final String PROFILE_UNSET = "$profile_unset";
  public static final String PROFILE_CLEAR = "$profile_clear";
  public static final String PROFILE_DELETE = "$profile_delete";
  public static final String ITEM_SET = "$item_set";
  public static final String ITEM_DELETE = "$item_delete";
  public static final String SERVER_LIFECYCLE = "$server_lifecycle";

  private ServerOperationNames() {}
}
