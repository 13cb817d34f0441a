/*
 * Shows a full-screen splash, locks orientation from a string resource, prepares the local
 * database through DatabaseHelper, then a three-second CountDownTimer opens Zones. Leaving the
 * foreground finishes the activity, and onDestroy cancels the timer, so the timer ends with the
 * activity.
 */
package it.welrodex.hiwifi.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.database.DatabaseHelper;

import java.io.IOException;

public class SplashScreen extends AppCompatActivity {

    private CountDownTimer splashTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
		
        /** 
         * Setting fullscreen before content view.
         */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.splash_screen);

        // Only the exact string "yes" gives landscape; any other value locks portrait.
        if (getResources().getString(R.string.isTablet).equals("yes")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		/**
		 * Prepare the local database.
		 */
		DatabaseHelper myDbHelper = new DatabaseHelper(this);

		// A failed preparation becomes an Error, stopping the app instead of continuing without a
		// database.
		try {
			myDbHelper.prepareDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		
		// 3000 ms in total with 1000 ms ticks; onTick is empty, so only onFinish matters, about
		// three seconds after onCreate.
		splashTimer = new CountDownTimer(3000, 1000) {

			 @Override
	         public void onTick(long l) {
			 }
			 
	         @Override
	         public void onFinish() {
	        	/**
	        	 * Start the zones activity.
	        	 */
	        	Intent intent = new Intent(SplashScreen.this, Zones.class);
				startActivity(intent);
	         }
		};
			
		splashTimer.start();
	}
	
	/**
	 * Cancelling the timer, so a splash left early opens nothing, and setting its reference to null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		splashTimer.cancel();
		splashTimer = null;
	}
	
	@Override
	protected void onPause() {
		// Starting Zones pauses this activity, so finishing here keeps the splash out of the back
		// stack.
		super.onPause();

		/**
		 * Close the splash screen once it leaves the foreground.
		 */
		finish();
	}
}
