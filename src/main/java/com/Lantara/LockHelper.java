package com.Lantara;

import android.content.Context;

// SKELETON: to be completed (issue 7)
public class LockHelper {
    public static void fetchLockData(Context context) {
    }

    public static void recordAction(Context context, String action, String idx, String pt) {
    }
}
