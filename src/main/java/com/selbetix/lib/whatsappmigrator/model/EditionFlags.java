package com.selbetix.lib.whatsappmigrator.model;

/**
 * Flag to be used for LITE/FULL version customization
 *
 */

public class EditionFlags {
  /**
   * Global and mutable. DiagnosticsTask reads it to put "full" or "lite" into the log email
   * subject.
   */
  public static boolean fullVersion = true;
}
