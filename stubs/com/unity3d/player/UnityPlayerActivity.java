/*
 * Stand-in for Unity's player activity, the game's launcher activity, which no registry serves.
 * It shows nothing: the manifest declares it with MAIN/LAUNCHER so that the app has an activity
 * to open and to call the sign-in bridge from.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
