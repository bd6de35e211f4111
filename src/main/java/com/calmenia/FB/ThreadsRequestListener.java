/*
 * Parses a batched FQL response of message threads and user profiles into the shared
 * FbFeedManager. The response is a JSON array: the first element's fql_result_set lists threads
 * and the second's lists profiles. Profiles are read first so that each thread can look up its
 * other party's name and picture. A thread whose other party has a cached profile is stored in
 * threadsByTime under lock 12, keyed by its update time in seconds. The thread since marker is
 * then set to now and view 2 is updated.
 */
package com.calmenia.FB;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.android.BaseRequestListener;
import com.calmenia.download.ContactEntry;
import com.calmenia.messages.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThreadsRequestListener extends BaseRequestListener{
	
	private Context context;

	public ThreadsRequestListener(Context context) {
		this.context=context;
	}

	@Override
	public final void onComplete(String response, Object state) {
		FbFeedManager fbFeedManager=FbFeedManager.getInstance();
		
		// Any JSONException, such as a missing key, ends processing and is logged. Threads already
		// stored stay, but the since marker and the view update are skipped.
		try {
		    // Both are declared outside the thread loop. Only lastRecipient is reset per thread,
		    // so a thread with an empty recipients array keeps the previous thread's partyId.
		    String lastRecipient = "";
		    String partyId = "";
		    
		    
			JSONArray fBJsonArray = new JSONArray(response);
			

	

			JSONObject threadsJsonObject = fBJsonArray
					.getJSONObject(0);
			JSONArray threadsJsonArray = threadsJsonObject
					.getJSONArray("fql_result_set");
			Log.v("Count of threads",
					Integer.toString(threadsJsonArray.length()));

			JSONObject profileJsonObject = fBJsonArray
					.getJSONObject(1);
			JSONArray profileJsonArray = profileJsonObject
					.getJSONArray("fql_result_set");

			for (int i = 0; i < profileJsonArray.length(); i++) {

				String mUserId = profileJsonArray.getJSONObject(i).getString(
						"id");
				// Profiles already cached are skipped, so their pictures are not loaded again. A
				// new entry, keyed by id, wraps the name and an ImageView showing the pic_square
				// bitmap.
				if (!fbFeedManager.profiles.containsKey(mUserId)) {
				
				String mUserName = profileJsonArray.getJSONObject(i).getString(
						"name");

				Bitmap pPicture = FbLogin.loadBitmap(profileJsonArray.getJSONObject(i)
						.getString("pic_square"));
				ImageView pictureView = new ImageView(context);
				
				pictureView.setImageBitmap(pPicture);
				fbFeedManager.profiles.put(profileJsonArray.getJSONObject(i)
						.getString("id"), new ContactEntry(mUserName, pictureView));
				}
			}

			Log.v("ArrayLength", Integer.toString(threadsJsonArray.length()));
			for (int i = 0; i < threadsJsonArray.length(); i++) {
				
				String timeUpdatedStr = threadsJsonArray.getJSONObject(i)
						.getString("updated_time");
				String threadId = threadsJsonArray.getJSONObject(i).getString(
						"thread_id");
				String snippet = threadsJsonArray.getJSONObject(i).getString(
						"snippet");

				JSONArray recipientsOfThread = threadsJsonArray
						.getJSONObject(i).getJSONArray("recipients");
				String threadViewer = threadsJsonArray.getJSONObject(i)
						.getString("viewer_id");
				
				// After this loop partyId holds the first recipient and lastRecipient holds the last
				// one, or "" when the thread has one recipient.
				lastRecipient = "";
				for (int j = 0; j < recipientsOfThread.length(); j++) {

				    
					if (j == 0) {
						partyId = recipientsOfThread.get(j).toString();
					} else {
						lastRecipient = recipientsOfThread.get(j).toString();
					}

				}

				// When the first recipient is the viewer, the last recipient is taken as the other
				// party. For example, recipients [7, 9] with viewer 7 give partyId 9, and [9, 7]
				// keep 9.
				if (partyId.equals(threadViewer)) {
					partyId = lastRecipient;
				}
				
				// A party id of "0" leaves the thread out. So does a party with no cached profile.
				if(partyId.equals("0")){
					
				}else if(FbFeedManager.getInstance().profiles.get(partyId)==null){
				    // Do nothing keep looping
				}else{
					String mUserName = ((ContactEntry) FbFeedManager.getInstance().profiles
					    .get(partyId)).name;
					ImageView mPicture = ((ContactEntry) FbFeedManager.getInstance().profiles
					    .get(partyId)).image;
					// updated_time is in seconds, so 1500 becomes 1500000 ms before formatting
					// with the default locale and time zone.
					long timeInMillis = Long.parseLong(timeUpdatedStr) * 1000;
					Date mDate = new Date(timeInMillis);
					String dateFormat = "dd-MMM-yyyy";
					SimpleDateFormat formatter = new SimpleDateFormat(
							dateFormat);
					String storedate = formatter.format(mDate);
				

		// The lock from getLock(12) guards threadsByTime against other writers and readers holding
		// the same lock.
		synchronized(fbFeedManager.getLock(12)){
			FbFeedManager.getInstance().threadsByTime.put(Long.parseLong(timeUpdatedStr), new AppUtils(mUserName,storedate,snippet,mPicture,threadId));
	
			}
					
				}
			
			}
			

			
		
			
			// These run only if the whole response was parsed without a JSONException.
			fbFeedManager.setThreadSince(Long.toString(FbFeedManager.currentTimeSeconds()));
			FbFeedManager.getInstance().commentsUpdated = true;
			FbFeedManager.getInstance().updateView(2);

		} catch (JSONException e) {
			Log.e("Threads", "response not read: " + e);
		}

	}

}
