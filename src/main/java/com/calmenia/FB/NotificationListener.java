/*
 * Handles the reply to requestNotifications. It caches profiles for senders not yet known, then,
 * under lock code 11, inserts the new notifications at the front of the manager's notifications
 * Vector in response order and trims it to 10 entries. It then calls updateView(11): always on the
 * first reply after notifUpdated was cleared, and afterwards only when the reply held
 * notifications.
 */
package com.calmenia.FB;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.android.BaseRequestListener;
import com.calmenia.download.ContactEntry;

import org.json.JSONArray;
import org.json.JSONException;

final class NotificationListener extends BaseRequestListener {

	    private FbFeedManager owner;
	    

	NotificationListener(FbFeedManager feedManager)
	{
	
		owner = feedManager;
		
		
	}
	    
   @Override
	public final void onComplete(final String response, final Object state) {
		Log.v("Notification", "ready");

		    
		       try {
		    	
				// The first result set is read as notifications and the second as profiles.
				// Profiles are cached before the loop, so each sender can be resolved from
				// owner.profiles.
				final JSONArray entries = new JSONArray(response);
				int notifLength =0;

		        final JSONArray notifications = entries.getJSONObject(0).optJSONArray("fql_result_set");
		        final JSONArray listOfProfiles = entries.getJSONObject(1).getJSONArray("fql_result_set");

		        for (int n = 0; n < listOfProfiles.length(); n++){
	            	String userName = listOfProfiles.getJSONObject(n).getString("name");
	            	String profileID = listOfProfiles.getJSONObject(n).getString("id");
	            	if(!owner.profiles.containsKey(profileID)){
	            		    Bitmap bitimage = FbLogin.loadBitmap(listOfProfiles.getJSONObject(n).getString("pic_square"));
	            		    ImageView imageP = new ImageView((Context) owner.context.get());
	            		    imageP.setImageBitmap(bitimage);
	            		    
	            		    ContactEntry contactEntry = new ContactEntry(userName, imageP);
	                        owner.profiles.put(listOfProfiles.getJSONObject(n).getString("id"), contactEntry);
        		    
	            	}
	            }
	            
		        
		        synchronized (FbFeedManager.getInstance().getLock(11)){
		        	
		        	notifLength=notifications.length();
			        for(int i = 0; i < notifLength; i++) {
			         
			        	final FeedItem feedItem = new FeedItem();
			        	String senderId = notifications.getJSONObject(i).getString("sender_id");
			        	feedItem.image=((ContactEntry)owner.profiles.get(senderId)).image;
			        	feedItem.updatedTime=notifications.getJSONObject(i).getString("updated_time");
			        	notifications.getJSONObject(i).getString("object_type");
			        	feedItem.title=notifications.getJSONObject(i).getString("title_text");
			        	feedItem.link=notifications.getJSONObject(i).getString("href");
			        	// Inserting at i keeps this batch in response order ahead of the older
			        	// entries. For example, 8 stored plus 5 new gives 13, and the loop below
			        	// drops the last 3, which are the oldest.
			        	owner.notifications.add(i, feedItem);	  
			        	
			        }

			        while(owner.notifications.size()>10){
			        	owner.notifications.remove(owner.notifications.size()-1);
			         }
		        }
		        
			       // Notify the user to the Facebook module specific View that new data has arrived I.E user has rev a new message
		         	if(!FbFeedManager.getInstance().notifUpdated){
		          		FbFeedManager.getInstance().notifUpdated = true;

		          		FbFeedManager.getInstance().updateView(11);
		          	}else if(notifLength > 0)
		          	{
		          		FbFeedManager.getInstance().updateView(11);
		          	}

		    } catch (final JSONException e) {
		    	Log.e("Notification", "response not read: " + e);
		    } catch (Exception e){
		    	Log.e("Notification", "response not read: " + e);
		    }
		}
	}
