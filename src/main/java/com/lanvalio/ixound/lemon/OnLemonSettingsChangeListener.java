/*
 * Callback contract whose single method receives the id of a changed setting.
 */
package com.lanvalio.ixound.lemon;

public interface OnLemonSettingsChangeListener {
    void onLemonSettingsChanged(String settingId);
}
