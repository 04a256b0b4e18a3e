/*
 * Extends the journeyapps CaptureActivity that CameraBK names as its scan screen, and lays a
 * background image over the scanner views. After the superclass builds the capture layout,
 * onCreate measures the window's visible display frame. It then adds a FrameLayout of exactly that
 * size, holding an ImageView that shows shoot_bg.
 */
package com.zallavo.barcodeknight;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.CaptureActivity;

public class PictureActivity extends CaptureActivity{
	
    FrameLayout	m_imageLayout;
    ImageView m_imageView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
       Log.d("651651","CameraBK1");
       
       // The superclass must run first, because it sets the capture layout that addContentView
       // later stacks the overlay on.
       super.onCreate(savedInstanceState);
       
       Log.d("651651","startScanning");
       
	  
	   //화면 창에 맞게 사이즈 구해오기
	   WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);	   
	   Window window = getWindow();

       Rect visibleFrame = new Rect();   
       Rect decorFrame = new Rect();
	
       // The visible frame is the part of the window that system decorations such as the status
       // bar leave uncovered.
       window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);    
       window.getDecorView().getGlobalVisibleRect(decorFrame);     
       
       Point screenSize = new Point();
       Point realSize = new Point();
        
       wm.getDefaultDisplay().getSize(screenSize); // Visible size    
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      	  wm.getDefaultDisplay().getRealSize(realSize);
       }


       int visibleWidth = visibleFrame.width();    
       int visibleHeight = visibleFrame.height();    
       
       
       m_imageLayout = new FrameLayout(this);
       // The overlay takes the visible frame's size; a frame of 1080 by 1794 pixels gives a layout
       // of 1080 by 1794.
       addContentView(m_imageLayout, new ViewGroup.LayoutParams(visibleWidth, visibleHeight));
       Log.d("651651","dsadsa2");
	   m_imageView= new ImageView(this);
	   m_imageView.setImageResource(R.drawable.shoot_bg);
	   // With no layout params given, the image takes the FrameLayout defaults and sits at the
	   // top-left corner.
	   m_imageLayout.addView(m_imageView);
    }

}
