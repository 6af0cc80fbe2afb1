/*
 * Game activity that hosts the Unity player and also holds static helpers that work through
 * UnityPlayer.currentActivity. Whenever it is created or handed a new intent, it clears the two
 * push notifications posted by GcmIntentService (ids 0 and 1) and saves the tapped notification's
 * type in the shared preferences file named after the package. The static helpers check
 * connectivity and open external social pages, preferring the installed app and falling back to
 * the web address. Permission and activity results are forwarded to the NPAccountForUnity
 * instance.
 */
package com.callalin.mabinogi.heroes.mobile.next;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import kr.co.callalin.npaccount.NPAccountForUnity;

public class HeroesMobileNativeActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// getIntent is the launching intent, which carries NotifiType when the activity was
		// started from a notification.
		SetNotifiTypeOfGroup(getIntent());        
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A tap while the activity already runs arrives here instead of onCreate, so the same
		// handling is repeated.
		super.onNewIntent(intent);
		SetNotifiTypeOfGroup(intent);
	}

        /**
         * The empty body swallows the back key, so it never finishes the activity.
         */
        @Override
        public void onBackPressed(){}
      
	private void SetNotifiTypeOfGroup(Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Both notifications are cleared whether or not an intent is present; the unread counters
		// in preferences are left untouched.
		mNotificationManager.cancel(0);
		mNotificationManager.cancel(1);
		if (intent != null) {
			// Preferences are opened through UnityPlayer.currentActivity's application context,
			// giving the same package-named file GcmIntentService uses.
			Context ctx = UnityPlayer.currentActivity
					.getApplicationContext();
			SharedPreferences prefer = ctx.getSharedPreferences(ctx
					.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefer.edit();
			int nNotifiType = intent.getIntExtra("NotifiType", 0);
			// Only positive types are saved. A whisper sends 0 and a plain launch has no extra,
			// which also reads as 0, so both keep the last saved value.
			if (nNotifiType > 0) {
				editor.putInt("NotifiType", nNotifiType);
				editor.commit();
			}
		}
	}
    
    
        private static final String ItemToolTipStart = "[itemToolTipStart]";
        private static final String ItemToolTipMiddle = "[itemToolTipMiddle]";
        private static final String ItemToolTipCheckStart = "[check]";
        private static final String ItemToolTipCheckEnd = "[/check]";
        private static final String ItemToolTipEnd = "[itemToolTipEnd]";	
       
             
	/**
	 * Reports online only when the mobile or Wi-Fi network is connected; other network types and
	 * missing network info give false.
	 */
	public static boolean GetNetworkState() {
		Context ctx = UnityPlayer.currentActivity.getApplicationContext();
		if (ctx == null) {			
			return false;
		}

		ConnectivityManager manager = (ConnectivityManager) UnityPlayer.currentActivity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
    
	// 페이스북으로 이동하라는 함수.
	// -----------------------------------------------------------------
    public static void OpenFaceBook() {
    	// facebook 페이지 주소 설정
           String facebookUrl1 = "https://www.facebook.com/mabi.heroes/" ;
           
           // facebook 페이지 고유번호 설정
           String facebookID = "200355056668758" ;

           Activity cur_activity = UnityPlayer.currentActivity;
           Intent facebookIntent;
           int version;
           try 
           {
               // getPackageInfo throws NameNotFoundException when the app is not installed, which
               // sends control to the web-address fallback in the catch.
               version = cur_activity.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0 ).versionCode;
               // With the app present, a non-empty page id opens the page through the app's own
               // URI scheme; the version test is reached only when the id is empty.
               if( facebookID.isEmpty() == false ) 
               {
               	Uri uri = Uri.parse("fb://page/"+ facebookID);
                   facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                   cur_activity.startActivity(facebookIntent);
               } 
               else if( version >= 3002850 && facebookUrl1.isEmpty() == false ) 
               {
                   Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl1 );
                   facebookIntent = new Intent(Intent.ACTION_VIEW, uri );
                   cur_activity.startActivity(facebookIntent);
               } 
               else 
               {
                   Uri uri = Uri.parse(facebookUrl1);
                   facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                   cur_activity.startActivity(facebookIntent);
               }
           } catch (PackageManager.NameNotFoundException e) 
           {
        	   Uri uri = Uri.parse(facebookUrl1);
               facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
               cur_activity.startActivity(facebookIntent);
           }
    }
    
    
    // 트위터로 연결해주는 함수입니다.
	// -----------------------------------------------------------------
    public static void OpenTwitter() {
    	String twitterURL = "https://twitter.com/MabiHeroes" ;
    	// Twitter의 고유번호 입니다.
    	String twitterID = "151351064";
    	Activity cur_act = UnityPlayer.currentActivity;
        try 
        {
            // An absent app throws and the web address opens instead; with the app present and a
            // non-empty id, the app's user URI scheme is used.
            int version = cur_act.getApplicationContext().getPackageManager().getPackageInfo("com.twitter.android", 0 ).versionCode;
            if( twitterID.isEmpty() == false ) 
            {
            	Uri uri = Uri.parse("twitter://user?user_id=" + twitterID);
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
                cur_act.startActivity(twitterIntent);
            } 
        }
        catch( PackageManager.NameNotFoundException e ) 
        {
        	Uri uri = Uri.parse(twitterURL);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
            cur_act.startActivity(twitterIntent);
        }
    }

    public static void OpenYoutube() {
    }
   
    // About Permission Dynamic
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){        
        // The result goes to the NPAccountForUnity instance obtained for this activity.
        NPAccountForUnity npunityaccount = NPAccountForUnity.getInstance(this);
        npunityaccount.onRequestPermissionsResult(HeroesMobileNativeActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The base class sees the result before it is forwarded.
            super.onActivityResult(requestCode, resultCode, data);
            NPAccountForUnity npunityaccount = NPAccountForUnity.getInstance(this);
            npunityaccount.onActivityResult(HeroesMobileNativeActivity.this, requestCode, resultCode, data);
    }
}
