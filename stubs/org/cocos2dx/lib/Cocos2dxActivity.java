package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity, which is a host program not in this project:
 * a plain Activity that its subclasses start from.
 */
public class Cocos2dxActivity extends Activity {
}
