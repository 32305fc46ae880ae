/*
 * Mutable state for one named item: an active flag, an enabled flag, and counters for attempts and
 * errors. The counters start at zero and enabled starts true. Each setter overwrites its value
 * outright, so to increment a counter a caller reads it, changes it and writes it back.
 */
package com.selbetix.lib.whatsappmigrator.model;

public class ItemState {
  private final String name;
  private boolean active;

  private int attempts = 0;
  private int errors = 0;
  private boolean enabled = true;

  public ItemState(final String name) {
    this.name = name;
    // The one-argument constructor marks the item active.
    this.active = true;
  }
  public ItemState(final String name, final String label) {
    this.name = name;
  }
  public ItemState(final String name, final boolean active) {
    this.name = name;
    this.active = active;
  }

  public int getAttempts() {
    return attempts;
  }

  public int getErrors() {
    return errors;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  public void setErrors(int errors) {
    this.errors = errors;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
