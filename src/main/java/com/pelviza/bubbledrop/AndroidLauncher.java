/*
 * Runs the libGDX game in a full-screen Android activity, stacking the game view and a
 * bottom-centred banner ad in one RelativeLayout. The game gets this activity as its
 * IActivityRequestHandler. Ad calls are turned into message codes for a Handler, so view changes
 * happen on the thread that created the activity rather than on the game's render thread. onCreate
 * must run first, since it creates the adMob view that the lifecycle overrides use.
 */
package com.pelviza.bubbledrop;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AndroidLauncher extends AndroidApplication implements View.OnClickListener, IActivityRequestHandler  {

	AdView adMob;
	RelativeLayout layout;
	RelativeLayout.LayoutParams adParams;
	AdRequest request;
    int W,H;

  private InterstitialAd inter;

  protected View gameView;
  
  /**
   * startActivity throws ActivityNotFoundException when no installed app can view the URI.
   */
  public void openURL(String url) {	  
		
		Uri marketUri = Uri.parse(url);
	    Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);		    
	    startActivity(myIntent);	  	  
  } 	    
	
@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        layout = new RelativeLayout(this);
	        // Window features must be requested before content is set, which is why setContentView
	        // comes last.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(
	                WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().clearFlags(
	                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
	        );
	                
		// The game view is added before the banner, so the banner draws above the game.
		gameView = initializeForView(new BubbleDrop(this));                
		layout.addView(gameView);

		AddAdMob();
		setContentView(layout);
	}

	public  void AddAdMob() {
		adParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// баннер внизу по центру
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// One request is reused for the banner, the first interstitial and each reload in
		// handleMessage.
		request = new AdRequest.Builder().build();
		adMob = new AdView(this);
		adMob.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adMob.setAdSize(AdSize.BANNER);
		adMob.loadAd(request);
		inter = new InterstitialAd(this);
		inter.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		inter.loadAd(request);
		adMob.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Banner refreshes call onAdLoaded again, and adding a view that still has a
				// parent throws, so the banner is detached before being re-added with the
				// bottom-centre params.
				layout.removeView(adMob);
				layout.addView(adMob, adParams);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});
	}

	public void AddLeadBolt() {
	}
	
	public void log(String input) {
	    Gdx.app.log("", input);
	}
	
	public void log(int input) {
	    Gdx.app.log("", Integer.toString(input));
	}
	
	public void log(float input) {
	    Gdx.app.log("", Float.toString(input));
	}
	
	@Override
	public void onClick(View v) {
	}  

	@Override
	public void onPause() {
		adMob.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adMob.resume();
	}

	@Override
	public void onDestroy() {
		adMob.destroy();
		super.onDestroy();
	}	 
	
	@Override
	public void onBackPressed() {
		
		finish();
		
	}

	@Override
	public void showAds(boolean show) {
		// true sends SHOW_ADS (1) and false sends HIDE_ADS (0); the visibility change happens
		// later in handleMessage.
		handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);
		
	}

	/**
	 * These are the message what codes matched by handleMessage, so each must stay distinct.
	 */
	private final int HIDE_ADS = 0;
    private final int SHOW_ADS = 1;    
    private final int SHOW_INTER = 2;    
	
    protected Handler handler = new Handler() {
    	 @Override
		    public void handleMessage(Message msg) {
    		 	
		        switch (msg.what) {
		            case HIDE_ADS:
		                adMob.setVisibility(View.GONE);
		                break;
		            case SHOW_ADS:
		                adMob.setVisibility(View.VISIBLE);                
		                break;
		            case SHOW_INTER:
		            	if (inter.isLoaded()) {
	            			inter.show();
	            		}
	            		// Loading is requested after every call, whether an ad was shown or not,
	            		// so a later call can find an ad ready; a call made while none is loaded
	            		// shows nothing.
	            		inter.loadAd(request);	            		
		                break;		                
		        }
		    }
    };
	
    public void showInter() {
    	handler.sendEmptyMessage(SHOW_INTER);
    }
    
     public void OpenLink() {
    	 // Works like openURL, but with a fixed store listing address.
    	 String url = "https://play.google.com/store/apps/details?id=com.example.mergecars";
    	 Uri marketUri = Uri.parse(url);
    	 Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);    	
    	 startActivity(myIntent);
     }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
 }

	    
}
