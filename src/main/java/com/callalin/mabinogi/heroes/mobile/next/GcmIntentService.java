/*
 * Receives cloud push messages and local push bundles and routes each one either to the running
 * Unity scene or to a status-bar notification. onHandleIntent and onLocalPush both call
 * isRunningForeground. When the screen is on and the app's launch activity is on top,
 * convertBundleToJsonString flattens the bundle to JSON and it goes to the Unity object; otherwise
 * sendNotification posts it. sendNotification keeps unread counters and reads the user's alert
 * switches from the shared preferences file named after the package, the same file
 * HeroesMobileNativeActivity writes when a notification is tapped. Whisper notifications use id 0
 * and all others id 1, so each group replaces its previous notification.
 */
package com.callalin.mabinogi.heroes.mobile.next;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final String PATH = "com.callalin.mabinogi.heroes.mobile.next";
	public static final String TAG = "GCM Demo";
        public static int NOTIFICATION_BAR_ID = 1;
        public static int nGuildCnt = 0;

	NotificationCompat.Builder builder;

	private static final String NEWS = "[%s]에게 새로운 귓속말이 있습니다.";
	private static final String NEW_TALK = "[%s]에게 새로운 귓속말이 있습니다.";
	public GcmIntentService() {
		super("GcmIntentService");
	}

        @Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
       
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);            
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message types
			 * other than regular messages are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				// Post notification of received message.

				if (isFromGoogle(intent)) {
					// Messages whose extras hold both CMD and a from value containing google are
					// only logged; no notification or Unity call is made for them.
					Log.i(TAG, "Messsage from google");
				} else {
                                    
                                    // While the game is visible, the Unity side gets the whole
                                    // bundle as JSON and handles it itself, so no counters change
                                    // and nothing is posted.
                                    if(isRunningForeground(this))
                                    {
                                        UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(extras)); 
                                                                                
                                    } else{
                                        sendNotification(this.getApplicationContext(), extras);
                                    }    

                                    
				}
				
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
        
        /**
         * Routes a bundle built inside the app the same way as a received push; a bundle with
         * isLocalPush true also makes sendNotification cancel the notification with id 100 after
         * posting.
         */
        public static void onLocalPush(Context context, Bundle extras)
        {            
            
            if(isRunningForeground(context))
            {                
                UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(extras));                
            } else{
                sendNotification(context, extras);
            }
                
            
        }
        /**
         * Decodes percent escapes and turns '+' into a space, so a stored list "a%2Cb+c" becomes
         * "a,b c"; it returns null only for an unsupported encoding, and UTF-8 is always supported
         * by the platform.
         */
        public static String getURLDecode(String content) {
		String strResult = null;
		try {
			strResult = URLDecoder.decode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strResult;
	}
	// Put the message into a notification and post it.
        static private void sendNotification(Context ctx, Bundle extras) {
		// Unread counters live in preferences: TalkNotifiCnt counts whispers, and NotifiCnt counts
		// letters, trades and events. Both are read fresh on each call and are only ever increased
		// here.
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

                String meta = extras.getString("meta");		
		String message = extras.getString("message");
               
                // getBoolean returns false when the key is absent, so a bundle without it never
                // cancels notification 100.
                boolean isLocalpush = extras.getBoolean("isLocalPush");
                          
		// The type also becomes the notification id: it stays 1 unless a whisper sets it to 0.
		int nNotifiType = 1; //Type param : 1~2  > 귓말  , 3~5 > 편지 거래 이벤트
		SharedPreferences prefer = ctx.getSharedPreferences(ctx
				.getPackageName(), Context.MODE_PRIVATE);
		int nCount = prefer.getInt("NotifiCnt", 0);
		int nTalkCount = prefer.getInt("TalkNotifiCnt", 0);
		
		SharedPreferences.Editor editor = prefer.edit();
		// 세팅 값
		boolean whisperAlram = prefer.getInt("whisperAlram", 0) == 0;
		// whisperOnlyFriend is on only when stored as 1, unlike the other switches, for which a
		// stored 0 (also the default when unset) means on.
		boolean whisperOnlyFriend = prefer.getInt("whisperOnlyFriend", 0) == 1;
		boolean letterAlram = prefer.getInt("letterAlram", 0) == 0;
		boolean tradeAlram = prefer.getInt("tradeAlram", 0) == 0;
		boolean eventAlram = prefer.getInt("eventAlram", 0) == 0;

		// 메세지 기본값 구성
		String strToname = "";
		// Missing or malformed meta, or meta missing Type or ToName, is caught below. The
		// notification still posts with the raw message and ToName left as "".
		try {
                         
			JSONObject meta_json = new JSONObject(meta == null ? "" : meta);
			int nType = meta_json.getInt("Type");
			if (meta_json != null) {
				strToname = meta_json.getString("ToName");
					// Whispers pass when either whisper switch is on; with both off they reach the
					// last branch and return unposted, as does any type from 3 to 5 whose switch
					// is off. A Type outside 1 to 5 falls through as a general notification with
					// its counter unchanged.
					if ((nType == 1 || nType == 2)
							&& (whisperAlram || whisperOnlyFriend)) {

						// 친구 귓말만 받도록 설정되어 있으면 설정에 저장된 친구 데이터 체크
						if (whisperOnlyFriend) {
							// MyFriends holds a URL-encoded, comma-separated name list; while
							// friends-only is on, an empty or missing list drops every whisper.
							String strfriend = getURLDecode(prefer.getString(
									"MyFriends", ""));
							String[] friends = null;
							if (strfriend != null
									&& strfriend.compareTo("") != 0) {
								friends = strfriend.split(",");

							}
							// 설정에 저장된 내 친구 정보와 틀리면 리턴
							if (friends == null || friends.length <= 0) {
								return;
							}

							String strFromName = meta_json
									.getString("FromName");
							boolean bMyFriend = false;
							// Matching is exact and case-sensitive; the loop keeps going after a
							// hit, which does not change the result.
							for (String str : friends) {
								if (str.compareTo(strFromName) == 0) {
									bMyFriend = true;
								}
							}

							if (!bMyFriend) {

								return;
							}
						}

						// 채팅 갯수 추출 및 데이터 저장.
						nTalkCount++;
                                                                                              
                                               
						// The raised count is committed before the text is built, so the next
						// whisper starts from it.
						editor.putInt("TalkNotifiCnt", nTalkCount);
						editor.commit();

						// The text comes from the new_talk string resource looked up by name and
						// formatted with ToName, so the sender's raw message is not shown for
						// whispers.
						int nResID = ctx.getResources().getIdentifier(
								"new_talk", "string",
								"com.callalin.mabinogi.heroes.mobile.next");
						String format = ctx.getResources().getString(nResID);
						message = String.format(format, strToname);
						// 0 marks a whisper and later selects notification id 0 and the whisper
						// counter.
						nNotifiType = 0;
					} else if (nType == 3 && letterAlram) {
						// Letters, trades and events share one counter; with their switch on, each
						// adds one, so a stored 2 becomes 3.
						nCount++;
						editor.putInt("NotifiCnt", nCount);
						editor.commit();
					} else if (nType == 4 && tradeAlram) {
						nCount++;
						editor.putInt("NotifiCnt", nCount);
						editor.commit();
					} else if (nType == 5 && eventAlram) {
						nCount++;
						editor.putInt("NotifiCnt", nCount);
						editor.commit();
                                        }else if (nType >= 1 && nType <= 5) {
                                                //수신거부
                                                return;
                                        }
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The first whisper in a run stores ToName as NotifiTalkToName; later ones rebuild the
		// same text and leave the stored name as it was.
		if (nNotifiType == 0) {
			if (nTalkCount > 1) {
				int nResID = ctx.getResources().getIdentifier("new_talk",
						"string", "com.callalin.mabinogi.heroes.mobile.next");
				String format = ctx.getResources().getString(nResID);
				message = String.format(format, strToname);
			} else {
				editor.putString("NotifiTalkToName", strToname);
				editor.commit();
			}
		} else {
			// A counter above 1 replaces the text with the news resource formatted with the count,
			// so nCount 3 formats that text with 3; a single item keeps the original message.
			// ToName is stored either way and is empty when meta lacked it.
			if (nCount > 1) {
				int nResID = ctx.getResources().getIdentifier("news", "string",
						"com.callalin.mabinogi.heroes.mobile.next");
				String format = ctx.getResources().getString(nResID);
				message = String.format(format, nCount);
			}

			editor.putString("NotifiToName", strToname);
			editor.commit();
		}

		// HeroesMobileNativeActivity cancels both ids 0 and 1 whenever it starts or receives a new
		// intent.
		int curNotiID = nNotifiType;

		// Tapping opens the game activity with NotifiType, which it saves only when above 0, so a
		// whisper tap leaves the saved type unchanged.
		Intent intent = new Intent(ctx, HeroesMobileNativeActivity.class);
		intent.putExtra("NotifiType", nNotifiType);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,
				curNotiID, intent, curNotiID);
               
		// Resources are found by name at run time; getIdentifier yields 0 for a name that does not
		// exist.
		int resID = ctx.getResources().getIdentifier("heores_small",
				"drawable", "com.callalin.mabinogi.heroes.mobile.next");

		// Silent and vibrate ringer modes both vibrate instead of playing sound; normal and any
		// other mode keep the default sound.
		int defaultsMode = Notification.DEFAULT_SOUND;
		AudioManager mAudioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		// Get the ringer mode.
		// 기기 알림 설정에 따른다.
		switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            		defaultsMode = Notification.DEFAULT_VIBRATE;
            		break;
            case AudioManager.RINGER_MODE_VIBRATE:
            		defaultsMode = Notification.DEFAULT_VIBRATE;
            		break;
            case AudioManager.RINGER_MODE_NORMAL:
            		defaultsMode = Notification.DEFAULT_SOUND;
            default:
            		break;
		}
                
                NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx);
		mBuilder.setSmallIcon(resID);
                mBuilder.setTicker(message);
		mBuilder.setAutoCancel(true);                
		// The badge number is the running count for the notification's group.
		if (nNotifiType == 0) {
                        mBuilder.setNumber(nTalkCount);
                       
		} else if(nNotifiType ==1)
                {
                        mBuilder.setNumber(nCount);
                                             

		}else if(nNotifiType == 100)
                {
                            nGuildCnt++;
                            mBuilder.setNumber(nGuildCnt);
                			   
                }

		mBuilder.setDefaults(defaultsMode);
		mBuilder.setContentTitle(ctx.getResources().getString(
				ctx.getResources().getIdentifier("app_name", "string",
						"com.callalin.mabinogi.heroes.mobile.next")));

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		mBuilder.setContentText(message);
		

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(curNotiID, mBuilder.build());
                
                                          
                // Id 100 is cancelled after the new notification is posted, so only that id is
                // removed, not the one just shown under 0 or 1.
                if(isLocalpush)
                {
                    mNotificationManager.cancel(100);
                }
                
	}

	/**
	 * Builds the JSON handed to Unity: missing strings become "", notificationID defaults to 0 and
	 * both flags to false. meta is nested as an object when it parses, kept as its raw string when
	 * it is not valid JSON, and set to "" on any other exception.
	 */
	static  private String convertBundleToJsonString(Bundle extras)
	{
		JSONObject json_obj = new JSONObject();
		
                String meta = extras.getString("meta");		
		String msgType = extras.getString("msgType");
                String senderNPSN = extras.getString("senderNPSN");      
		String message = extras.getString("message");                
		int notiID = extras.getInt("notificationID");
                boolean repeat = extras.getBoolean("repeat", false);
                boolean isLocalPush = extras.getBoolean("isLocalPush", false);
                
		try {
			json_obj.put("msgType", msgType == null ? "" : msgType);
                        
                        json_obj.put("senderNPSN", senderNPSN == null ? "" : senderNPSN);
			json_obj.put("message", message == null ? "" : message);                        
			json_obj.put("notificationID", notiID);
                        json_obj.put("repeat", repeat);
                        json_obj.put("isLocalPush", isLocalPush);
                        try
                        {
                            JSONObject metaObj = new JSONObject(meta);
                            json_obj.put("meta", metaObj);
                        } catch(JSONException ex)
                        {
                            json_obj.put("meta", meta);
                        } catch (Exception ex)
                        {
                            json_obj.put("meta", "");
                        }
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return json_obj.toString();
        }
    
        
        /**
         * True only when the screen is on and the class on top of the most recent running task is
         * this package's launch activity; any other activity of the app on top counts as
         * background.
         */
        static private boolean isRunningForeground(Context context)
        {

            return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));
            
        }
    
         static private boolean isScreenOn(Context context)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
        static private String getTopActivityPackageName(Context con)
        {
            ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            return componentInfo.getPackageName(); //현재 최상단 Activity의 패키지명을 반환한다.
        }
        
        /**
         * getRunningTasks(1) asks for at most the single most recent task; an empty list gives "",
         * which never equals the launch activity name.
         */
        static private String getTopActivity(Context con)
        {
            ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
            if (taskInfo.isEmpty()) return ""; // no task of this app, so nothing of it is on top
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            return componentInfo.getClassName(); //현재 최상단 Activity의 클래스명을 반환한다.
        }
        
        /**
         * Names the activity class the package manager would start for this package from the home
         * screen, taken from its launch intent.
         */
        static private String getMainActivity(Context ctx)
        {              
            String pName = ctx.getPackageName();

            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pName);
            String className = launchIntent.getComponent().getClassName();

            return className;
        }
	/**
	 * The extras must exist and contain both CMD and from, and from must include google; a from
	 * without google goes on to normal handling.
	 */
	public static boolean isFromGoogle(Intent intent) {
            Bundle extra = intent.getExtras();
            return extra != null && extra.containsKey("CMD")
                            && extra.containsKey("from")
                            && extra.getString("from").contains("google");
	}
}
