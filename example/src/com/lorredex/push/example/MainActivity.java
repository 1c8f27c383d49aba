package com.lorredex.push.example;

import android.app.Activity;

/** The example host app's launcher activity. */
public class MainActivity extends Activity {
}
