package com.zallavo.barcodeknight;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity. The game itself runs in Cocos2d-x's native side.
 */
public class BarcodeKnight extends Cocos2dxActivity {
}
