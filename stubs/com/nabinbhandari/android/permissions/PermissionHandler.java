/*
 * Stand-in for the PermissionHandler of the nabinbhandari permissions library (not served by a
 * registry): the callback that Permissions.check answers.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
