/*
 * Stand-in for the game engine's own activity. The engine (a native renderer) is not
 * part of this project: this plain Activity, declared in the manifest, lets Play start it.
 */
package com.telririo.client;

import android.app.Activity;

public class OlimpiaActivity extends Activity
{
}
