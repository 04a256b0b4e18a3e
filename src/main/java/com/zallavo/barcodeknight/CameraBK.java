/*
 * Runs a one-dimensional barcode scan for the native game side and returns control to
 * BarcodeKnight afterwards. onCreate starts the scan at once through a ZXing IntentIntegrator,
 * with PictureActivity as the capture screen. The result comes back in onActivityResult. A code
 * with contents goes to didScanBarcode, which reports a state and the number through the two
 * native methods and then restarts BarcodeKnight. Contents that are not a number take the same
 * exit as the back button.
 */
package com.zallavo.barcodeknight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("HandlerLeak")
public class CameraBK extends Cocos2dxActivity {
	/**
	 * Both methods are implemented natively; the Java side never reads what they return.
	 */
	private native int CameraTakeState(int _CameraTakeState);
	private native double BarcodeSend(double _barcode);
	FrameLayout.LayoutParams params;
    static FrameLayout	m_imageLayout;
    static FrameLayout m_buttonLayout;
    static ImageView m_imageView;
    
    public static final String sBelritraSdkAppKey = "YOUR_BELRITRA_APP_KEY";    
    private IntentIntegrator mIntegrator;
    
	/**
	 * The scan is started for a result, so the answer arrives in onActivityResult under
	 * IntentIntegrator.REQUEST_CODE.
	 */
	public void initializeAndStartBarcodeScanning() {
		Log.d("651651","initializeAndStartBarcodeScanning");
		mIntegrator = new IntentIntegrator(this);
		mIntegrator.setCaptureActivity(PictureActivity.class);
		mIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		mIntegrator.setPrompt("Scan something");
		mIntegrator.setOrientationLocked(true);
		mIntegrator.setBeepEnabled(false);
		mIntegrator.initiateScan();
		
		Log.d("651651","startScanning");
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Log.d("651651", "requestCode : " + requestCode);
        Log.d("651651", "resultCode : " + resultCode);
        Log.d("651651", "Data : " + data);
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is left to the superclass alone.
		if (requestCode == IntentIntegrator.REQUEST_CODE) // ZXing Session
		{
			Log.d("651651","DdDDDD?");
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if(result != null){
				// Null contents means the capture screen returned no code; that path only shows a
				// toast and stays in this activity without telling the native side.
				if(result.getContents() == null){
					Log.d("MainActivity", "Cancelled scan");
					Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
				} else {
					Log.d("MainActivity", "Scanned");
					Toast.makeText(this,"Scanned: "+result.getContents(), Toast.LENGTH_LONG).show();
					
					didScanBarcode(result.getContents());
				}
			}
		
		}
	}

    public void didScanBarcode(String scanResult){
        Log.d("651651", "didScanBarcode");
    	// The native side gets state 1 before the barcode value. A back press reports 3 instead,
    	// and so do contents that are no number (letters, symbols or past the long range).
    	long barcode;
    	// parseLong accepts an optional sign and drops leading zeros, so "0123" becomes 123 and
    	// "-5" is accepted as -5.
    	try {
    		barcode = Long.parseLong(scanResult);
    	} catch (NumberFormatException e) {
    		onBackPressed();
    		return;
    	}
    	// The long widens to double when it is passed to BarcodeSend.
    	CameraTakeState(1);
        BarcodeSend(barcode);
        this.finish();
  	   Intent intent = new Intent(this,BarcodeKnight.class);

  		// CLEAR_TOP means that an existing BarcodeKnight in the task is brought forward and the
  		// activities above it are closed.
  		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(intent);
    }

    @Override
    public void onBackPressed() {
    	// The activity finishes first, then state 3 goes to the native side, and only then is
    	// BarcodeKnight started.
    	this.finish();
    	CameraTakeState(3);
	   Intent intent = new Intent(this,BarcodeKnight.class);

  		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
  		startActivity(intent);
    }
 
    @Override
    protected void onPause(){
        super.onPause();
    }
    
    ImageButton m_button2;
	ImageView image;
    ImageView background;

	@Override
	protected void onResume() {         	
		super.onResume();
	}
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
       Log.d("651651","CameraBK1");
       super.onCreate(savedInstanceState);
       
        // The scan starts directly from onCreate, so each creation of this activity opens the
        // capture screen.
        initializeAndStartBarcodeScanning();
        }


}
