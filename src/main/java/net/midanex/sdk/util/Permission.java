/*
 * Maps a fixed set of Android manifest permissions to their string names and offers two lookups
 * against the system: a readable description from the package manager, and whether the running
 * process holds the permission.
 */
package net.midanex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public enum Permission {
    INTERNET(Manifest.permission.INTERNET),
    CAMERA(Manifest.permission.CAMERA),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    MODIFY_AUDIO_SETTINGS(Manifest.permission.MODIFY_AUDIO_SETTINGS),
    BLUETOOTH(Manifest.permission.BLUETOOTH),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);
    
    private final String value;
    
    Permission(String value) {
        this.value = value;
    }
    
    public String value() {
        return this.value;
    }
    
    /**
     * Falls back to the raw permission name when the system doesn't know the permission or has no
     * description for it.
     */
    public String description(Context context) {
        String description = value;
        try {
            CharSequence permissionInfo = context.getPackageManager()
                    .getPermissionInfo(value, PackageManager.GET_META_DATA)
                    .loadDescription(context.getPackageManager());
            if (permissionInfo != null) {
                description = permissionInfo.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return description;
    }
    
    /**
     * Checks the current process's own pid and uid, not those of a calling app.
     */
    public boolean isGranted(Context context) {
        return context.checkPermission(value, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
