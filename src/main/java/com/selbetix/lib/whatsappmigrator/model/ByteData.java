/*
 * Wraps a byte array in a final field and returns that same array from getData.
 */
package com.selbetix.lib.whatsappmigrator.model;

public class ByteData {
  private final byte[] data;

  public ByteData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
