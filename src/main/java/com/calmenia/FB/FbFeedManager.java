/*
 * Holds the app's Facebook feed state in one shared instance and drives it through FQL requests.
 * requestNewsFeed, requestNotifications, requestThreads and checkLogin each build a query Bundle
 * and hand it to the static facebookRunner together with a listener. Those listeners parse the
 * reply into the maps and lists held here and call updateView, which asks the InAppService held in
 * context to refresh. Profiles fetched with any reply are cached by id in profiles and reused by
 * later parses. facebookRunner must be non-null, and setContext must have been called with a live
 * InAppService, before any request method or updateView runs.
 */
package com.calmenia.FB;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.calmenia.InAppService;
import com.calmenia.download.ContactEntry;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FbFeedManager {
    /**
     * Built eagerly when the class loads. The private constructor keeps it the only instance, so
     * every listener that calls getInstance works on the same state.
     */
    private static final FbFeedManager instance = new FbFeedManager();
   
    /**
     * Maps a profile id string to a ContactEntry holding a name and a picture view. parseFeed and
     * NotificationListener only add ids that are not present yet, so the first picture fetched for
     * an id is the one kept.
     */
    public Hashtable profiles = new Hashtable();	

    /**
     * Reverse ordered like feedItemsByTime, so iteration runs newest first. Nothing in this class
     * fills it.
     */
    public TreeMap threadsByTime;	
    /**
     * NotificationListener puts each new batch at the front and trims this Vector to 10 entries.
     */
    public Vector notifications = new Vector(); 	
    
    /**
     * Weak, so get() can return null once the service has been collected.
     */
    public WeakReference context;
    public FacebookLoginHandler userInfo;
    
    /**Each time updated the corresponding here , for update the UI*/
    public boolean feedUpdated = false;
    public boolean notifUpdated = false;
    public boolean commentsUpdated = false;
    
    /**
     * Never changed in this class, so requestThreads always builds the query that filters on
     * threadSince.
     */
    private boolean showAllThreads = true;
    
    /**
     * Lower bound in epoch seconds. It is kept as a string because it is only concatenated into
     * the thread query.
     */
    private String threadSince;
    
    /**
     * NewsFeedListener sets this when a combined-feed request returned no posts.
     */
    public boolean feedPending;
    /**
     * parseFeed sets this whenever a reply holds posts, and NewsFeedListener clears it after it
     * triggers a refresh.
     */
    boolean hasNewFeedItems = false;
	
    /**
     * Epoch-second lower bounds for the notification and feed queries. NewsFeedListener moves both
     * forward after each successful feed parse.
     */
    long notifSince;
	long feedSince;

    /**
     * Monitors handed out by getLock. parseFeed holds feedLock while it edits feedItemsByTime, and
     * NotificationListener holds eventLock while it edits notifications.
     */
    private Object feedLock = new Object(); 
    private Object threadLock = new Object();
    private Object notifLock = new Object();
    private Object eventLock = new Object();
    
	/**
	 * Keys are created_time values in epoch seconds (Long), newest first. Each value is a Vector
	 * of the PostItems created in that second, and parseFeed keeps at most 10 keys.
	 */
	public TreeMap feedItemsByTime;

	
    /**
     * Every request method and postStatus dereferences these, and nothing in this class assigns
     * them.
     */
    public static Facebook facebook;
    public static AsyncFacebookRunner facebookRunner;


	public static FbFeedManager getInstance(){ return instance; }
	
    private FbFeedManager(){
    	feedItemsByTime = new TreeMap(Collections.reverseOrder());  
    	threadsByTime = new TreeMap(Collections.reverseOrder());    	
        userInfo=new FacebookLoginHandler();
        notifications = new Vector(10);
        // Windows measured back from now. notifSince and feedSince start 86,400 + 604,800 =
        // 691,200 s (8 days) back. threadSince starts 86,400 + 17,280,000 = 17,366,400 s (201
        // days) back.
        Long yesterday = currentTimeSeconds()-60*60*24;
        Long weekAgo =yesterday- 60*60*24*7;
        notifSince = weekAgo;
        feedSince = weekAgo;        
    	threadSince = Long.toString(yesterday-60*60*24*200);
    }
    /**
     * The string is concatenated as given into the next thread query, so it must be an
     * epoch-second number for the FQL to parse.
     */
    public final void setThreadSince(String threadSince)
    {
    	this.threadSince = threadSince;
    }
    /**
     * Codes map to monitors as follows: 9 is threads, 10 is feed, 11 is events and 12 is
     * notifications. Any other code returns null, and synchronizing on null throws
     * NullPointerException.
     */
    public final Object getLock(int code){
		
    	if(code == 11)
    		return eventLock;
    	if(code == 10)
    		return feedLock;
    	if(code == 9)
    		return threadLock;
    	if(code == 12)
    		return notifLock;
    	return null;
    }
    
    public final void setContext(Context context) {
        // Throws ClassCastException unless the context is an InAppService. Every later
        // context.get() cast relies on that.
        this.context = new WeakReference((InAppService) context);
    }
      
    public final void requestNotifications() {
    	// The second query selects the senders' profiles through #query, so both arrive in one
    	// fql.multiquery call. notifSince is only read here; NewsFeedListener is what advances it.
    	String fqlQuery= "SELECT sender_id,updated_time,object_type, title_text, body_text, href FROM notification WHERE recipient_id=me() AND updated_time > "+notifSince;
    	
    	
    	Bundle params = new Bundle();
    	JSONObject json = new JSONObject();
    	try {
    	    json.put("query", fqlQuery);
    	    json.put("user", "SELECT  id,name, pic_square FROM profile WHERE id IN(SELECT sender_id FROM #query)");
    	} catch (JSONException e) {
    	}
    	params.putString("method", "fql.multiquery");
    	params.putString("queries", json.toString());
        facebookRunner.request(null, params, new NotificationListener(this));
    }

    public final void requestThreads() {
    	
    	// Clears the FbLogin caches and the service's thread store before the request goes out, so
    	// nothing from an earlier thread fetch survives this call.
    	FbLogin.cachedThreads.clear();
    	FbLogin.cachedMessages.clear();
    	FbLogin.cachedContacts.clear();
		InAppService iaps = (InAppService) context.get();
		iaps.threadStore.items.clear();
    	
    	String fqlQuery= "SELECT thread_id,updated_time,viewer_id,recipients,message_count,snippet,snippet_author FROM thread WHERE folder_id = 0 AND updated_time >"+threadSince;

    	Bundle params = new Bundle();
    	JSONObject json = new JSONObject();
    	
    	
    	try {
    	    // Because showAllThreads is true, query1 asks for threads updated after threadSince.
    	    // The other branch would ask only for unread threads.
    	    if(showAllThreads){
    	    	json.put("query1", fqlQuery);
    	    }else{
    	    	json.put("query1", "SELECT thread_id,updated_time,viewer_id,recipients,message_count,snippet,snippet_author FROM thread WHERE folder_id = 0 and unread != 0");
    	    }
    	    // The key name query3 does not matter for the link; the #query1 reference is what ties
    	    // this profile lookup to the thread recipients.
    	    json.put("query3", "SELECT  id,name, pic_square FROM profile WHERE id IN(SELECT recipients FROM #query1)");
    	    params.putString("method", "fql.multiquery");
    	    params.putString("queries", json.toString());
            // The request is built inside the try, so a JSONException skips the request entirely
            // and nothing is reported.
            facebookRunner.request(null, params, new ThreadsRequestListener((Context) context.get()));

    	} catch (JSONException e) {
    	}

    }    
    
    /**
     * The same user-row query is sent whether or not USER_FB_MAIL holds a stored mail; the stored
     * value only changes what is logged. UserInfoListener writes the mail back into the
     * preferences when the reply arrives.
     */
    public final void checkLogin() {
		Bundle bundle = new Bundle();
		instance.context.get();
		SharedPreferences prefs = InAppService.preferences;
		prefs.getAll();
		String val=prefs.getString("USER_FB_MAIL", "notLogged");
		Log.v("ROBIN", val);
		if(val.equals("notLogged"))
		{
			Log.v("ROBIN", " User NOT LOGGED");
 
			bundle.putString("method", "fql.query");
			bundle.putString("query",
			"SELECT uid, username, pic_square, first_name, last_name, timezone, sex, birthday_date,"+
			"current_location, email, relationship_status, locale FROM user WHERE uid = me()");
			facebookRunner.request(null, bundle, new UserInfoListener(this));
			 
		}
		else
		{
			//UPDATE FACEBOOK PROFILE
			Log.v("ROBIN", " User NOT LOGGED DO REGISTER USER");
 		  
			bundle.putString("method", "fql.query");
			bundle.putString("query",
			"SELECT uid, username, pic_square, first_name, last_name, timezone, sex, birthday_date,"+
			"current_location, email, relationship_status, locale FROM user WHERE uid = me()");
			facebookRunner.request(null, bundle, new UserInfoListener(this));
		}
		Log.v("ROBIN", " User has Logged");
     	 
    }
    public final void requestNewsFeed() {
    	
		InAppService iaps;
		String fqlQuery = "";
        String fqlOnce = ""; 
    	Bundle params = new Bundle();
    	JSONObject json = new JSONObject();
        fqlQuery= "SELECT post_id,created_time,updated_time, attribution,app_data,description_tags,message,attachment,type, actor_id,likes,description, comment_info, message FROM stream WHERE filter_key = 'nf' AND created_time > "+ feedSince +" LIMIT 20" ;
    	fqlOnce= "SELECT post_id,created_time,updated_time, attribution,app_data,description_tags,message,attachment,type, actor_id,likes,description, comment_info, message FROM stream WHERE filter_key = 'nf'  LIMIT 10" ;

    	// In combined mode query1 always takes the 10 newest stream posts with no time filter.
    	// Otherwise it takes up to 20 posts created after feedSince. query2 loads the profiles of
    	// those posts' actors, which parseFeed needs for author names.
    	try {
		   iaps = (InAppService) instance.context.get();
    		if(iaps.combinedFeed){
    			json.put("query1", fqlOnce);
    		}else{
    			json.put("query1", fqlQuery);
    		}
    	    json.put("query2", "SELECT id,name, pic_square FROM profile WHERE id IN(SELECT actor_id FROM #query1)");
    	} catch (JSONException e) {
    	}
    	params.putString("method", "fql.multiquery");
    	params.putString("queries", json.toString());
        facebookRunner.request(null, params, new NewsFeedListener(this));
    }
          
   /**
    * In combined mode the code is ignored: the view refreshes only when the feed, notification and
    * comment flags are all set, and all three are cleared first so the next round waits again. For
    * example, NewsFeedListener sets feedUpdated and passes 10, but if no notification reply has
    * arrived yet, nothing refreshes. In the other mode, codes 10, 9, 11 and 2 each pick a
    * refreshView argument, and any other code refreshes nothing.
    */
   final public void updateView(int uStatusCode) {
	 
	   FbFeedManager feedManager = FbFeedManager.instance;
	   
	   Log.v("UpdateView", "................");

    	InAppService  iaps = (InAppService) feedManager.context.get();  
    	if (iaps.combinedFeed)
    	{
    		// Combined view: refresh only once feed, notifications and comments are all updated
         	if(feedUpdated && notifUpdated && commentsUpdated){
        		feedUpdated = false;
        		notifUpdated = false;
        		commentsUpdated = false;
         	   InAppService service = (InAppService) FbFeedManager.instance.context.get();
        		service.refreshView(0, 0);
        	}
    	}
    	else
    	{
    		// Refresh the view that matches the updated part
      	   InAppService service;
    		if(uStatusCode == 10){
    	    	service = (InAppService) feedManager.context.get();
            	service.refreshView(1, 0);
    		}
    		if(uStatusCode == 9){
    	    	service = (InAppService) feedManager.context.get();
            	service.refreshView(2, 0);
    		}
    		if(uStatusCode == 11){
    	    	service = (InAppService) feedManager.context.get();
            	service.refreshView(4, 0);
    		}
    		if(uStatusCode == 2){
    	    	service = (InAppService) feedManager.context.get();
            	service.refreshView(3, 0);
    		}
    	}

	}
   
   
   /**
    * Merges a stream multiquery response into feedItemsByTime. Returns false for an empty post set
    * or a JSONException, and true once posts were walked, even if every post had type 0.
    */
   final boolean parseFeed(String response){

       int postType;
       String postAuthor;
       String createdTime;
       
	   FbFeedManager feedManager = FbFeedManager.getInstance();

        TreeMap newsfeed=feedManager.feedItemsByTime;

	   boolean notifyView = false;

       String postDescription = null;
       try {
           // Expects a multiquery reply whose first entry holds posts and whose second holds
           // profiles, matching query1 and query2. A missing key throws and ends the parse with
           // false, but any posts merged before that point stay in the tree.
           final JSONArray mainArray = new JSONArray(response);
           final JSONArray jsonPosts = mainArray.getJSONObject(0).getJSONArray("fql_result_set");
           final JSONArray jsonProfiles = mainArray.getJSONObject(1).getJSONArray("fql_result_set");

           /* Put each profile in a hash table */

           for (int n = 0; n < jsonProfiles.length(); n++){
            	String usernameKey = jsonProfiles.getJSONObject(n).getString("name");
            	String idKey = jsonProfiles.getJSONObject(n).getString("id");
            	// Only unknown ids are fetched, so each picture is downloaded once per id for the
            	// life of the instance.
            	if(!profiles.containsKey(idKey)){
            		        		
            		Bitmap bitP = FbLogin.loadBitmap(jsonProfiles.getJSONObject(n).getString("pic_square"));
            		  
            	    ImageView imageP = new ImageView((Context) this.context.get());
            	    imageP.setImageBitmap(bitP);
            	    
            		ContactEntry contactEntry = new ContactEntry(usernameKey, imageP);
                    profiles.put(jsonProfiles.getJSONObject(n).getString("id"), contactEntry);
            	}
            }

            final int size = jsonPosts.length();
            Log.v("Array Size Actual", Integer.toString(size));

            // An empty post set returns here, before hasNewFeedItems is set, but the profiles
            // above have already been cached.
            if(size==0)return false;
            
           
           hasNewFeedItems = true;
           for (int i = 0; i < size; i++) {

                postAuthor = jsonPosts.getJSONObject(i).getString("actor_id");

                PostItem postObj =new PostItem();
               
                // "0" marks a field as unset. Later steps test for it to decide whether an
                // attachment value or generated text may fill message or link.
                postObj.link="0";
                postObj.message="0";
                postObj.likeCount="0";
                postObj.commentCount="0";
                postObj.authorName=((ContactEntry)profiles.get(postAuthor)).name;
                postObj.authorImage=((ContactEntry)profiles.get(postAuthor)).image;

                // A type holding the literal string "null" gives 888, which matches no case below
                // and becomes "New Post Code 888". A missing type key throws and ends the parse.
                int temptype = 888;
                    //see if we have data in type
                if(jsonPosts.getJSONObject(i).getString("type")!=null){
                    	if(!jsonPosts.getJSONObject(i).getString("type").equals("null"))
                    		temptype = Integer.parseInt(jsonPosts.getJSONObject(i).getString("type"));
                    	else temptype = 888;
                }
                    
                // Type 0 posts are skipped entirely, including the trim at the end of this block.
                if (temptype != 0){


                	postObj.type=temptype;
                    // createdTime holds created_time here. That seconds value, not post_id, is the
                    // key in feedItemsByTime.
                    createdTime = jsonPosts.getJSONObject(i).getString("created_time");          
                   
                    // A description that is not "null" is taken first, and then a non-empty
                    // message overwrites it. For example, description "A" with message "" gives
                    // "A". Description "null" with message "" leaves "0" for the attachment or the
                    // generated text to fill.
                    postDescription = jsonPosts.getJSONObject(i).getString("description");
                    if(!postDescription.contentEquals("null"))
                    postObj.message=postDescription;
                    
                    postDescription=jsonPosts.getJSONObject(i).getString("message");
                    if(!postDescription.contentEquals(""))
                    postObj.message=postDescription;


                    postObj.postId=jsonPosts.getJSONObject(i).getString("post_id");
                    postObj.createdTime=createdTime;
                    
                    JSONArray jsonAttach = jsonPosts.getJSONObject(i).getJSONObject("attachment").names();
                    JSONArray jsonLikes = jsonPosts.getJSONObject(i).getJSONObject("likes").names();
                    JSONArray jsonComments = jsonPosts.getJSONObject(i).getJSONObject("comment_info").names();


                    String szJSONObjName,szJSONObjVal;
                    // Only the count key is kept; the other like keys are read and dropped.
                    for (int k = 0; k <  jsonLikes.length();k++) {
                    
                    	szJSONObjName = jsonLikes.getString(k);
                    	szJSONObjVal = jsonPosts.getJSONObject(i).getJSONObject("likes").getString(szJSONObjName);
                                		 
                                 	if(jsonLikes.getString(k).contentEquals("count")) 
                                	{
                                          postObj.likeCount=szJSONObjVal;
                                	}                                	 	
                     }	
                    for (int k = 0; k <  jsonComments.length();k++) {
                    	
                    	// comment_count is copied as a string, just as the like count is.
                    	if(jsonComments.getString(k).contentEquals("comment_count")) {
                            postObj.commentCount=jsonPosts.getJSONObject(i).getJSONObject("comment_info").getString(jsonComments.getString(k));

                       }
                    	if(jsonComments.getString(k).contentEquals("comment_list")) {

                            JSONArray jsonArrComment = jsonPosts.getJSONObject(i).getJSONObject("comment_info").getJSONArray(jsonComments.getString(k));
                            Vector commentList = new Vector();
                    		           for (int j = 0; j < jsonArrComment.length(); j++) {
                                       commentList.add(jsonArrComment.getJSONObject(j).getString("text"));
                    		  }
                       }
                    }
 
                  // name, description and caption fill message only while it still holds "0", so
                  // whichever of them names() lists first wins. An attachment href that is not
                  // "null" always sets link, while a media href sets it only while link is still
                  // "0", so the attachment href wins in either order.
                  for (int k = 0; k <  jsonAttach.length();k++) {  //json object atachment for each post
                        szJSONObjVal = jsonPosts.getJSONObject(i).getJSONObject("attachment").getString(jsonAttach.getString(k));
                       
                        if(jsonAttach.getString(k).contentEquals("name")) {
                        	if (postObj.message.contentEquals("0"))
                        		postObj.message=szJSONObjVal;
                          } else if(jsonAttach.getString(k).contentEquals("description")) {
                            	 if (postObj.message.contentEquals("0"))
                            		 postObj.message=szJSONObjVal;
                          } else if(jsonAttach.getString(k).contentEquals("href")) {
                              if(!szJSONObjVal.contentEquals("null")) postObj.link=szJSONObjVal;
                          } else if(jsonAttach.getString(k).contentEquals("fb_object_type")) {
                             // not used
                          } else if(jsonAttach.getString(k).contentEquals("fb_checkin")) {
                        	  // not used
                          } else if(jsonAttach.getString(k).contentEquals("caption")) {
                        	  if (postObj.message.contentEquals("0"))
                        		  postObj.message=szJSONObjVal;
                          } else if (jsonAttach.getString(k).contentEquals("media")) {

                              JSONArray jsonImages = jsonPosts.getJSONObject(i).getJSONObject("attachment").getJSONArray("media");
                              for (int j = 0; j < jsonImages.length(); j++) {
                            	  if(jsonImages.getJSONObject(j).has("href")){
                            		  if(postObj.link.contentEquals("0")){
                                    	  postObj.link=jsonImages.getJSONObject(j).getString("href");
                            		  }
                                      jsonImages.getJSONObject(j).getString("href");

                            	  }

                                  if(jsonImages.getJSONObject(j).has("src") && !jsonImages.getJSONObject(j).getString("src").contentEquals("") ){

                              		Bitmap bitimage = FbLogin.loadBitmap(jsonImages.getJSONObject(j).getString("src"));

                              		    ImageView imageP = new ImageView((Context) this.context.get());
                              		    imageP.setImageBitmap(bitimage);

                                  }
                                  
                              }
                          }
                  }
                  // The message fallback and the tree edits run under lock code 10, so other code
                  // synchronizing on getLock(10) never sees a half-updated tree.
                  synchronized (getLock(10)){
	                  // An empty message, or one still holding "0", gets generated text.
	                  if (postObj.message.contentEquals("") || postObj.message.contentEquals("0")){
	                	  String author = postObj.authorName;
	                	  postType = postObj.type;
	                	  // For example, type 80 with message "0" becomes the author name followed
	                	  // by " posted a new Link". The check runs after the attachment loop, so
	                	  // generated text appears only when no text field filled the message.
	                	  if (postType==80)
	                		  postObj.message = author+" posted a new Link";
	                	  else if (postType==128)
	                		  postObj.message = author+" posted a new Video";
		                  else if (postType==247)
		                	  postObj.message = author+" posted a new Photo";    
		                  else if (postType==237)
		                	  postObj.message = author+" posted a new App Story";		                  
		                  else if (postType==257)
		                	  postObj.message = author+" created a new Comment";
		                  else if (postType==308)
		                	  postObj.message = author+" posted In a group";
		                  else if (postType==66)
		                	  postObj.message = author+" Created a new Note";
		                  else if (postType==11)
		                	  postObj.message = author+" Created a new Group";
                   		 else if (postType==285)
		                	  postObj.message = author+" Checked In to a place";
                   		 else if (postType==12)
                   			postObj.message = author+" Created a new Event";
                   		 else if (postType==60)
                    			postObj.message = author+" changed profile picture";
                   		 else if (postType==65)
                     			postObj.message = author+" tagged photo";
                   		 else if (postType==347 | postType==283 )
                  			postObj.message = author+" Likes a Link";
                   		 else if (postType==373)
                  			postObj.message = author+" updated cover photo";
                   		 else if (postType==161)
                 			postObj.message = author+" likes this";
                   		 else if (postType==361)
                			postObj.message = author+" is going to Event";
                   		 else if (postType==46)
               			postObj.message = author+" added new  photos";
                   		 else if (postType==245)
                			postObj.message = author+" likes a link";
                   		 else if (postType==8)
                			postObj.message = author+" now fiends";
                   		 else
	                	  	postObj.message ="New Post Code "+Integer.toString(postType);
	                  }
                  
                  
                     // insert it into the feed items tree
                     Object obj = newsfeed.get(Long.parseLong(createdTime));
                     // Posts with the same created_time share one Vector. A repeat of its first
                     // post refreshes that post's counts; another post is added below.
                     if (obj != null && ((PostItem)((Vector)obj).get(0)).postId.contentEquals(postObj.postId)){
                     	Vector item = (Vector)obj;
                     	((PostItem)item.get(0)).likeCount= postObj.likeCount;
                     	((PostItem)item.get(0)).commentCount=postObj.commentCount;
                     } else {
                    	// Reached when the key is new or its first post has a different id. A new
                    	// key gets a fresh Vector holding just this post.
                    	Long key = Long.parseLong(createdTime);
                     	TreeMap tree=feedManager.feedItemsByTime;
                     	if(tree.containsKey(key)){
                 			Vector item = (Vector)tree.get(key);
                 			if(!((PostItem)item.get(0)).postId.contentEquals(postObj.postId))
	                     		item.add(postObj);
                     	} else {
                     		Vector item = new Vector();
                     		item.add(postObj);
                     		tree.put(key, item);
                     	}
                     }
                  }


                  synchronized (feedManager.getLock(10)){
                  // The tree is reverse ordered, so lastKey is the oldest created_time. The trim
                  // counts keys, not posts: with 12 keys the two oldest are dropped, and a key
                  // holding three posts still counts once.
                  while(newsfeed.size()>10){
                   	newsfeed.remove(newsfeed.lastKey());
                   }
                  }

                 }	//end if type!=0
                
            } 
           return true;
    	} catch (final JSONException e) {       		
    	} 
           return notifyView;
   }

    
    /**
     * Posts an empty body to the <postId>/likes Graph path, and LikeListener only logs the reply.
     */
    public static void likePost(final String postId) {
    	Bundle params = new Bundle();
    	String graphPath = postId+"/likes";
    	facebookRunner.request(graphPath, params, "POST", new LikeListener(), null);
    }


    /** Formats a timestamp (form the facebook json data) into the A short readable format for human eyes to see.
    *  @param timestamp : the timestampe from the JSON data.
    *  @return A string that is formatted into a more user friendly string
    */
   public static String formatTimeAgo(final String timestamp) {
	final Date dateInTimeStamp = new Date(Long.parseLong(timestamp) * 1000); //convert to millisecond and then convert it to date
	final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy"); //build the formatter
	final Long currentTime = Calendar.getInstance().getTimeInMillis()/1000;
	final Long diffTime = currentTime - Long.parseLong(timestamp);
	String newTimeStamp = "";
    // Every band tests whole minutes (diffTime/60). For example, 5,000 s is 83 min, so 83/60 gives
    // "1 hours ago". 90,000 s is 1,500 min, so 1,500/1,440 gives "1 days ago". 10,080 min (7 days)
    // or more prints the date. A timestamp at least a minute in the future gives a negative
    // quotient, matches no band and returns "". A non-numeric timestamp makes parseLong throw
    // NumberFormatException.
    if (diffTime/60==0) {
        newTimeStamp = Long.toString(diffTime)+" seconds ago"; 
    } else if (diffTime/60 >= 1 && diffTime/60 < 60) {
        newTimeStamp = Long.toString(diffTime/60)+" minutes ago";
    } else if (diffTime/60 >= 60 && diffTime/60 < 1440) {
        newTimeStamp = Long.toString((diffTime/60)/60)+" hours ago";
    } else if (diffTime/60 >= 1440 && diffTime/60 < 10080) {
        newTimeStamp = Long.toString((diffTime/60)/1440)+" days ago"; 
    } else if (diffTime/60 >= 10080) {
        newTimeStamp = sdf.format(dateInTimeStamp); 
    }
   return newTimeStamp;
   }
   
   
   /**Gets the number of seconds since the UNIX epoch, Since the Facebook JSON parameters are changed to a timestamp based on UNIX epoch
    * this is used for the statement to determine what time the features show or how long the data has been there for.
    * @return a long with the number of seconds since the UNIX epoch
    */
   public static long currentTimeSeconds(){
       // Division truncates, so 1,999 ms gives 1 s. Whole seconds match the epoch-second values
       // used in the FQL filters and the created_time keys.
       long timeMilli = Calendar.getInstance().getTimeInMillis();
       return timeMilli/1000;
       }
   
   /**
    * Posts a status to the user's feed.
    * @param msg : the message to post..
    */
   public static void postStatus(final String msg, Context context){
	   // Nothing is sent unless restore reports a usable session; otherwise only the log line
	   // records the attempt.
	   if(SessionStore.restore(facebook, context)){
		   Bundle params = new Bundle();
		   params.putString("message", msg);
		   facebookRunner.request("me/feed", params, "POST", new StatusListener(), null);
	   }
	   else{
		   Log.v("Update Status", "Session invalid");
	   }
   }
}
