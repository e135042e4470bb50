package com.Lantara;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be completed (issue 4)
public class SettingsActivity extends AppCompatActivity {
    public static Context appContext;
    public static String pendingUrl = "";
    public static boolean loginChanged = false;
}
