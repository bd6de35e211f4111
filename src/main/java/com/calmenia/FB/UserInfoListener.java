/*
 * Handles the user-row reply to checkLogin. It reads the row's fields and stores the birthday and
 * picture on the shared FacebookLoginHandler. It then writes mail, picture URL, gender, birthday
 * and relationship status into the service's preferences. Finally it sends a message with what 2
 * and arg1 7 to NetworkConnector's handler and starts an EventLogger with the row.
 */
package com.calmenia.FB;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.facebook.android.BaseRequestListener;
import com.calmenia.InAppService;
import com.calmenia.support.NetworkConnector;
import com.calmenia.tasks.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserInfoListener extends BaseRequestListener {

	    private	FbFeedManager owner;
	    
	    UserInfoListener(FbFeedManager feedManager)
	    {
	    	owner = feedManager;
	    	
	    }

	    @Override
	    public final void onComplete(final String response, final Object state) {
	    	JSONObject jsonObject = null;

	    
	        try {
	         // Every field is read before anything is stored, so a missing field throws
	         // JSONException and the catch only logs it. Nothing is written to userInfo or the
	         // preferences, and no message or EventLogger is sent.
	         final JSONArray entries = new JSONArray(response);
	         jsonObject = entries.getJSONObject(0);
	         
	         jsonObject.getString("first_name");
	         jsonObject.getString("last_name");
	         String email = jsonObject.getString("email");
	         jsonObject.getString("uid");
	         Bitmap bitimage = FbLogin.loadBitmap(jsonObject.getString("pic_square"));
	         String gender=jsonObject.getString("sex");
	         String relationshipStatus	=jsonObject.getString("relationship_status");
	         final FacebookLoginHandler userInfo = owner.userInfo;
	        
	 	     userInfo.birthday=jsonObject.getString("birthday_date");
	         userInfo.picture=bitimage;


	    // save the facebook Mail user
	     	FbFeedManager feedManager = FbFeedManager.getInstance();    
	     	InAppService iaps = (InAppService) feedManager.context.get();
	     	SharedPreferences.Editor editor = iaps.preferencesEditor;
 		    // USER_FB_MAIL is the key checkLogin reads. The single commit below writes all five
 		    // values together.
 		    editor.putString("USER_FB_MAIL", email);
	     	editor.putString("USER_BM_URI", jsonObject.getString("pic_square"));
 		    editor.putString("USER_FB_GENDER", gender);
 		    editor.putString("USER_FB_BIRTHDAY", userInfo.birthday);
 		    editor.putString("USER_STATUS", relationshipStatus);
 		    Log.v("Get FBMail",email);
		    editor.commit();
		    Message msg = Message.obtain();
		    msg.what = 2;
		    msg.arg1 = 7;
		    NetworkConnector.getInstance().handler.sendMessage(msg);
		    
		   new EventLogger((InAppService) owner.context.get(), jsonObject).execute(new Void[0]);
			              
	       } catch (JSONException e) {
	    	   Log.e("Get FBMail", "user row not read: " + e);
	       }
	             
	    }
	}
