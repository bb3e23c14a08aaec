package com.alvaza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;

/**
 * Displays a welcome screen.
 *
 */
public class WelcomeActivity extends Activity {

    // Set the duration of the splash 
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private final Handler handler = new Handler();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ImageView bg = (ImageView)findViewById(R.id.welcome_bg);
        bg.setImageResource(R.drawable.bg_welcome_4);
    }
    
    /**
    * Show the welcome splash if enabled.
    */
    @Override
    protected void onResume() {
	   super.onResume();
       SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
       if (preferences.getBoolean("isSplashEnabled", true)) {
           // A Runnable still queued from an earlier onResume is dropped, so leaving and coming
           // back within 3000 ms launches SplashActivity once.
           handler.removeCallbacksAndMessages(null);
           handler.postDelayed(new Runnable() {
                public void run() {
	    	   	
			 		// finish() is called before startActivity, but that still works because
			 		// finishing takes effect only after this method returns.
			 		finish();
			 		Intent mainIntent = new Intent(WelcomeActivity.this,SplashActivity.class);
			 		WelcomeActivity.this.startActivity(mainIntent);
			 	
			 	}
			}, SPLASH_DISPLAY_LENGTH);
       } else {
    	   finish();
	 	   Intent mainIntent = new Intent(this,SplashActivity.class);
	 	   startActivity(mainIntent);
       }
    }
}
