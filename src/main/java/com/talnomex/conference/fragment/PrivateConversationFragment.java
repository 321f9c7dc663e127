/*
 * Shows a private message thread between the signed-in user and one recipient, loading it over
 * HTTP in pages of `limit` messages. When the scroll view reaches the top, an older page is
 * prepended. When a broadcast reports a message from this recipient, newer messages are appended.
 * `messages` holds the thread oldest first and matches the rows of `llMessageList`, with one extra
 * row at index 0 while the loading footer is shown. The `loading` flag lets only one fetch run at
 * a time, and `lastMessageId` is the cursor for older pages. While the fragment is resumed, a
 * handler refreshes message ages every minute and a receiver shows in-app banners for other
 * conversations and news.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;
import com.talnomex.util.ObservableScrollView;
import com.talnomex.util.ScrollViewListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateConversationFragment extends SherlockFragment implements ScrollViewListener {
	EditText messageText;

	ImageButton ibSend;
	/**
	 * Id of the other participant; used in the service URL, avatar URLs and the offline file name,
	 * and compared with the sender id in incoming broadcasts.
	 */
	public int recipientId;
	int discussionId;
	LayoutInflater inflater;
	ViewGroup llMessageList;
	String name;
	/**
	 * Avatar timestamp of the recipient, passed to ImageManager with the recipient's avatar URL.
	 */
	int imageTimestamp = 0;
	/**
	 * Oldest first: older pages are added at the front and newer or sent messages at the end.
	 */
	List<Message> messages = new ArrayList<Message>();
	ObservableScrollView svMessageScrollView;
	/**
	 * When true, the next global layout records the content height without scrolling.
	 */
	boolean setScrollHeight = false;
	/**
	 * Stays -1 until an older-style page returns messages, then holds the id of the oldest message
	 * shown. It is sent as older_than, and a negative value marks the first load, which shows a
	 * progress dialog and scrolls to the bottom.
	 */
	int lastMessageId = -1;
	int firstMessageId = -1;
	/**
	 * Content height measured after the last batch of rows was added; the layout listener uses it
	 * to keep the view in place after a prepend.
	 */
	int lastScrollHeight = 0;

	/**
	 * True hides the soft keyboard on open; false focuses the input and forces the keyboard up.
	 */
	boolean fromList = true;
	public int offset = 0;
	/**
	 * Set before each request and cleared in the callbacks, so a second loadData or loadNewerData
	 * call is ignored until the first one answers.
	 */
	private boolean loading;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Cleared when an older page returns fewer than `limit` messages, and by readOfflineState;
	 * while false, loadData fetches nothing.
	 */
	boolean isScrollable = true;
	/**
	 * Read from preferences in onCreate; it builds the avatar URL for the user's own rows.
	 */
	int userId = -1;
	int userImageTimestamp = 0;
	/**
	 * Created by loadData (first page only) and sendData; the callbacks dismiss whichever instance
	 * is current.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Page size sent as the limit parameter; a shorter older page means there is no more history.
	 */
	final int limit = 25;
	/**
	 * A value of 1 means the screen was opened from a notification, so leaving it starts
	 * MainActivity.
	 */
	int fromNotification;

	/**
	 * When chatEnabledWith is false, initGui hides the input row, so the thread is read-only.
	 */
	public PrivateConversationFragment(String n, int id_user, boolean fromList, int timestamp, int fromNotification, boolean chatEnabledWith){
		this.name = n;
		recipientId = id_user;
		this.fromList = fromList;
		imageTimestamp = timestamp;
		this.fromNotification = fromNotification;
		System.err.println("chatenabledwith: " + chatEnabledWith);
		this.chatEnabledWith = chatEnabledWith;
	}
	
	/**
	 * Caches the empty-state views; it must run before showNoData or hideNoData, which
	 * onCreateView ensures.
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = (View) v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	/**
	 * Handles both older-page and newer-message responses; isNew selects append mode, and url is
	 * kept so the error dialog can repeat the same request.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		boolean isNew = false;

		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		public WebServiceCallback(String url, boolean isNew) {
			this.url = url;
			this.isNew = isNew;
		}

		@Override
		public void onResponseReceived(byte[] data) {
			isScrollable = true;
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			// The second argument is true only for requests without an older_than cursor, that is,
			// the first page and newer fetches.
			List<Message> m = parser.getMessages(data, !url.contains("older_than"));
			
			if(m != null){
				List<Message> allmessages = new ArrayList<Message>();
				// Walks the response from its newest end back until it reaches the id of the last
				// row shown, keeping what it passes in order. For example, if the last shown id is
				// 40 and the response holds 31..45, it keeps 41..45. With no match, or nothing
				// shown yet, the whole response is kept.
				if(isNew){
					List<Message> newmessages = new ArrayList<Message>();
					// Only messages after the last one already shown are new
					Message lastMessage = messages.isEmpty() ? null : messages.get(messages.size()-1);
					if(lastMessage != null) System.err.println("last message: " + lastMessage.getMessage());
					for(int i = m.size() - 1; i >= 0; i--){
						Message msg = m.get(i);
						System.err.println(msg.getMessage());
						if(lastMessage != null && msg.getId() == lastMessage.getId()) break;
						newmessages.add(0, msg);
					}
					allmessages.addAll(messages);
					allmessages.addAll(newmessages);
					m = newmessages;
					System.err.println("respmessages: " + newmessages.size());
				}else{
					// An older page goes in front of what is already shown.
					allmessages.addAll(m);
					allmessages.addAll(messages);
				}
				
				messages = allmessages;
				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getString(R.string.no_messages), false);
				int iterator = 0;
				View view = null;
				// The footer must go before rows are inserted at index 0 onward, or they would
				// land below it.
				removeLoadingFooter();
				Calendar now = Calendar.getInstance();
				for (Message message : m) {
					// Rows are only built while the fragment is attached to an activity.
					if(getActivity() == null) continue;
					view = new View(getActivity());
					if (message.isToMe()) {
						view = inflater.inflate(R.layout.element_private_message_left_row, null);
					} else {
						view = inflater.inflate(R.layout.element_private_message_right_row, null);
						View msgBgColor = (View) view.findViewById(R.id.msg_bg_color);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}

					ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) view.findViewById(R.id.element_private_message_text);

					// 50 dp converted to pixels for the avatar URL; at density 2.0 this gives 100,
					// so the URL ends in 100x100.jpg.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					if (message.isToMe()) {
						String imageURL_temp = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, imageURL_temp, imageTimestamp, placeholder, true);
					} else {
						if (Customization.getThemeType() == 0) {
							text.setTextColor(App.getContext().getResources().getColor(R.color.black));
						} else {
							text.setTextColor(App.getContext().getResources().getColor(R.color.black));
						}
						String imageURL_temp = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, imageURL_temp, userImageTimestamp, placeholder, true);
					}
					// Message age in whole seconds, from now back to the message's timestamp,
					// formatted by Calculation.
					date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - message.getWhen().getTime()) / 1000), getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));
					// Makes the next global layout run the position-keeping scroll in initGui.
					scrollMessages = true;

					// New rows go at the bottom, and the scroll to the end is posted so it runs
					// after they are laid out. Older rows go at indexes 0, 1, 2… so the page keeps
					// its own order above the existing rows.
					if(isNew){
						llMessageList.addView(view);
						svMessageScrollView.post(new Runnable() {
							 
					        @Override
					        public void run() {
					                svMessageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					        }
					    });
					}else llMessageList.addView(view, iterator);
					iterator++;
				}
				
				// For example, with a limit of 25 and 12 messages returned, no older page is
				// requested again.
				if(!isNew)
					if(m.size() < limit) isScrollable = false;
				// Still negative only on the first page, which opens scrolled to the newest
				// message.
				if (lastMessageId < 0) {
					svMessageScrollView.post(new Runnable() {
						 
				        @Override
				        public void run() {
				        	
				                svMessageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				        }
				    });
				}
				// The first entry of an older page just rendered becomes the older_than cursor for the
				// next scroll-to-top request.
				if(!isNew && m.size() > 0) lastMessageId = m.get(0).getId();
				
			
				
			}else {
				// An unparseable body still clears the footer; `loading` is released below in both
				// cases.
				removeLoadingFooter();
			}
			loading = false;
		}

		@Override
		public void onError(Exception ex) {
			loading = false;
			removeLoadingFooter();
			progressDialog.dismiss();
			if(messages.isEmpty() && !readOfflineState()) {
				showNoData(getString(R.string.no_messages), false);
				if (ex instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url, isNew));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Sends one message. On a valid reply it appends a right-side row built from the input field's
	 * current text, not from the server's response.
	 */
	private class WebServiceCallbackSend implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallbackSend(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] data) {
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();
			if(parser.isValid(data)){
				// The server id is stored on the local Message, so a later newer fetch stops at
				// this row instead of adding it a second time.
				int id = parser.getSentMessageId(data);
				View view = null;
				view = new View(getActivity());
				view = inflater.inflate(R.layout.element_private_message_right_row, null);
				
				View msgBgColor = (View) view.findViewById(R.id.msg_bg_color);
				msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				
				ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
				TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
				TextView text = (TextView) view.findViewById(R.id.element_private_message_text);

				
				if(Customization.getThemeType() == 0)
					text.setTextColor(App.getContext().getResources().getColor(R.color.black));
				else
					text.setTextColor(App.getContext().getResources().getColor(R.color.black));
				
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				
				String imageURL = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
				ImageManager.getInstance().getImage(img, imageURL, userImageTimestamp, placeholder, true);
				// A just-sent message is shown with an age of zero seconds.
				date.setText(Calculation.changeSecondsToDate(0, getActivity()));
				text.setText(Html.fromHtml(messageText.getText().toString()));
				Message message = new Message();
				message.setId(id);
				message.setMessage(messageText.getText().toString());
				message.setToMe(false);
				message.setWhen(Calendar.getInstance().getTime());
				messages.add(message);
				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getString(R.string.no_messages), false);
				
				llMessageList.addView(view);
				

				
				// The field is cleared only after the row and the Message were built from its
				// text.
				messageText.setText("");
				svMessageScrollView.post(new Runnable() {
					 
			        @Override
			        public void run() {
			                svMessageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			        }
			    });
				((MainActivity)getActivity()).refreshMessages();
			}
			
		}

		@Override
		public void onError(Exception ex) {
			
			if (ex instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", messageText.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
						dialog.dismiss();
					}
				});
			}
		}

	}
	
	/**
	 * Puts the loading row above the oldest message; footerAdded records it so removal and index
	 * mapping can account for it.
	 */
	private void addLoadingFooter(){		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.load_more_footer, null);
		System.err.println("addloadingfooter");
		view.setVisibility(View.VISIBLE);
		llMessageList.addView(view, 0);
		footerAdded = true;
	}
	
	boolean footerAdded = false;

	/**
	 * Removes the child at index 0 while addLoadingFooter's footer is there.
	 */
	private void removeLoadingFooter(){
		// Removes index 0 only when the flag says the footer is there, so a message row is never
		// taken by mistake.
		if(footerAdded && llMessageList.getChildCount() > 0)
			llMessageList.removeViewAt(0);
		footerAdded = false;
	}
	
	
	/**
	 * For example, with recipientId 7 and lastMessageId 120, the request is MESSAGES_SERVICE +
	 * "7/?limit=25&older_than=120"; on the first load the cursor is left off. When paging has
	 * ended, the loading flag is released without a request.
	 */
	public void loadData() {
		if(!loading){
			loading = true;
			if(isScrollable) {
				addLoadingFooter();
				String url = NetworkUtils.MESSAGES_SERVICE + recipientId + "/" + "?limit=" + String.valueOf(limit);
				if (lastMessageId >= 0) {
					url += "&older_than=" + String.valueOf(lastMessageId);
				} else {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_messages_));
				}
				WebServiceClient.doGet(url, new WebServiceCallback(url));
				
			}else loading = false;
			
		}

	}
	
	/**
	 * Fetches the newest page without a cursor; the callback then keeps only the messages after
	 * the last row already shown.
	 */
	public void loadNewerData(){
		
		if(!loading){
			loading = true;
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId +  "/" + "?limit=" + String.valueOf(limit);
			WebServiceClient.doGet(url, new WebServiceCallback(url, true));
		}
	}
	
	/**
	 * POSTs the field text as the message parameter to MESSAGES_SERVICE plus the recipient id;
	 * empty text only shows a toast.
	 */
	public void sendData(){
		
		if(messageText.getText().toString().length() > 0){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getSherlockActivity().getString(R.string.sending_message_));
			String url = NetworkUtils.MESSAGES_SERVICE + recipientId;
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", messageText.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url));
		}
		else Toast.makeText(getActivity(), "Type in message", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Read offline messages and show them
	 */
	private boolean readOfflineState() {
		isScrollable = false;
		String jsonFilePath = SDCardUtil.getContentDir(App.getContext()) + "/" + "messages" + recipientId + ".json";
		File f = new File(jsonFilePath);
		FileInputStream fis = null;

		if (f.exists()) {
			try {
				fis = new FileInputStream(f);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				}
				byte[] bytes = bos.toByteArray();
				
				JSonParser parser = new JSonParser();
				// Replaces the whole list with the saved messages; an unreadable file counts as none.
				List<Message> saved = parser.getMessages(bytes, false);
				// A file that does not parse is treated like a missing one.
				if(saved == null) return false;
				messages = saved;
				if(messages.size() > 0)
					hideNoData();
				else
					showNoData(getSherlockActivity().getString(R.string.no_messages), false);
				
				
				int iterator = 0;
				View view = null;
				Calendar now = Calendar.getInstance();
				for (Message message : messages) {
					view = new View(getActivity());
					if (message.isToMe()) {
						view = inflater.inflate(R.layout.element_private_message_left_row, null);
					} else {
						view = inflater.inflate(R.layout.element_private_message_right_row, null);
						View msgBgColor = (View) view.findViewById(R.id.msg_bg_color);
						msgBgColor.setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
					}

					ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
					TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
					TextView text = (TextView) view.findViewById(R.id.element_private_message_text);

					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					
					if (message.isToMe()) {
						if (Customization.getThemeType() == 0) {
							text.setTextColor(App.getContext().getResources().getColor(R.color.black));
						} else {
							text.setTextColor(App.getContext().getResources().getColor(R.color.black));
						}
						String imageURL_temp = Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, imageURL_temp, imageTimestamp, placeholder, true);
					} else {
						String imageURL_temp = Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg";
						ImageManager.getInstance().getImage(img, imageURL_temp, userImageTimestamp, placeholder, true);
					}
					date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - message.getWhen().getTime() ) / 1000) , getActivity()));
					text.setText(Html.fromHtml(message.getMessage()));
					scrollMessages = true;

					// Called from onError only while `messages` is empty, so rows start at index 0
					// of an empty list.
					llMessageList.addView(view, iterator);
					iterator++;
				}
				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

		}
		return false;
	}
	
	/**
	 * Recomputes every row's age text from its message's timestamp; it runs on resume and once a
	 * minute after that.
	 */
	public void updateMessages(){
		Calendar now = Calendar.getInstance();
		// Child i of llMessageList is the row for messages[i], one further while the loading row
		// sits at index 0.
		for(int i = 0; i < messages.size(); i++){
		Message msg = messages.get(i);
			View view = llMessageList.getChildAt(footerAdded ? i + 1 : i);
			TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
			date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - msg.getWhen().getTime()) / 1000), getActivity()));
		}
	}
	
	boolean scrollMessages = false;
	boolean chatEnabledWith;
	/**
	 * Hides the given view when any message arrives; the receiver posts one 5000 ms after showing
	 * a banner.
	 */
	public class NotificationHandler extends Handler {
    	View v;
    	public NotificationHandler(View v){
    		super();
    		this.v = v;
    	}
        @Override
        public void handleMessage(android.os.Message msg) {
        	v.setVisibility(View.GONE);  
        }
    }
	Handler updateHandler;
	/**
	 * Runs updateMessages, then schedules itself again 60000 ms later, until onPause removes it.
	 */
	Runnable run = new Runnable() {
        
		@Override
		public void run() {
			updateMessages();
			updateHandler.postDelayed(run, 60000);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
		updateMessages();
		updateHandler = new Handler();
		updateHandler.postDelayed(run, 60000);
		Util.registerMessageReceiver(getActivity(), mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
	}
	
	/**
	 * Type 1 is a private message: one from this recipient fetches newer messages, while one from
	 * anyone else shows a banner that opens that person's conversation when tapped. Type 3 shows a
	 * news banner that opens NewsActivity. Other types are ignored, and the intent's extras must
	 * be present.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = 
		        new BroadcastReceiver() {
		            @Override
		            public void onReceive(Context context, Intent intent) {
		            	System.err.println("mhandlemessagereceiver");
		            	final int type = intent.getExtras().getInt("type");
		            	if(type == 1){
			        		String head = intent.getExtras().getString("message");
			        		final int personId = intent.getExtras().getInt("id");
			        		final String personName = intent.getExtras().getString("name");
			        		final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
			        		if(personId != recipientId){
				        		String body = intent.getExtras().getString("body");
					            
					            final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
					            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
					            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
					            notificationBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(context, PrivateConversationActivity.class);
										intent.putExtra("id", personId);
										intent.putExtra("name", personName);
										intent.putExtra("image_timestamp", imageTimestamp);

										notificationBtn.setVisibility(View.GONE);
										PrivateConversationFragment.this.startActivity(intent);
										
									}
								});
					            notifTitle.setText(head);
					            notifBody.setText(body);
					            notificationBtn.setVisibility(View.VISIBLE);
					            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
			        		    // The banner hides itself 5 seconds after it appears.
			        		    new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
			        		    
			        		}else{
			        			PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
			        			loadNewerData();
			        		}
		            	}else if(type == 3){
		            		final String head = intent.getExtras().getString("message");
		            		final LinearLayout notificationBtn = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				            TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				            TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				            notificationBtn.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent(context, NewsActivity.class);
				
									notificationBtn.setVisibility(View.GONE);
									PrivateConversationFragment.this.startActivity(intent);
									
								}
							});
				            notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				            notifBody.setText(head);
				            notificationBtn.setVisibility(View.VISIBLE);
				            notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
		        		    new NotificationHandler(notificationBtn).sendMessageDelayed(new android.os.Message(), 5000);
		            	}
		            	
		            	
		            }
		        };
	View main;
	private Resources res;
	private Bitmap placeholder;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.private_messages_fragment, container, false);
		initNoData(main);
		initGui();
		return main;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		ActionBarUtil.setTheme();
		userImageTimestamp = PreferencesUtil.getInt("USER_IMAGE_TIMESTAMP");
		res = getResources();
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		userId = PreferencesUtil.getInt("USER_ID");
	}

	/**
	 * Binds the views, installs the scroll and layout listeners, sets up the keyboard, and then
	 * either redraws retained messages or starts the first load.
	 */
	private void initGui() {
		messageText = (EditText) main.findViewById(R.id.private_conversation_edit_text);
		ibSend = (ImageButton) main.findViewById(R.id.private_conversation_send_btn);
	
		llMessageList = (ViewGroup) main.findViewById(R.id.private_conversation_message_list);
		svMessageScrollView = (ObservableScrollView) main.findViewById(R.id.private_conversation_scroll);
		svMessageScrollView.setScrollViewListener(this);
		
		RelativeLayout msgLayout = (RelativeLayout) main.findViewById(R.id.private_conversation_text);
		if(!chatEnabledWith){
			msgLayout.setVisibility(View.GONE);
		}
		// After a prepend the content grows, and scrolling to the new height minus the old height
		// minus 48 dp keeps the earlier top message in view. For example, going from 2000 to 3500
		// px at density 2 (96 px) gives scrollTo(0, 1404). On the first pass lastScrollHeight is
		// 0, so the height is only recorded.
		final ViewTreeObserver vto = svMessageScrollView.getChildAt(0).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
            public void onGlobalLayout() {
            	int height = svMessageScrollView.getChildAt(0).getMeasuredHeight();
            	// Keep the view at the same message after older ones were prepended
            	if (scrollMessages) {
            		if(lastScrollHeight > 0){
            			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
	            		svMessageScrollView.scrollTo(0, height-lastScrollHeight-px);
            		}
                	lastScrollHeight = height;
                	scrollMessages = false;
            	}
            	if (setScrollHeight) {
                	lastScrollHeight = height;
                	setScrollHeight = false;
            	}
            }
        });

		ibSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		// The callbacks and readOfflineState inflate rows through this field, so they rely on
		// initGui having run.
		inflater = LayoutInflater.from(getActivity());

		if(fromList){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}else{
			messageText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(messageText, InputMethodManager.SHOW_FORCED);
		}

		// A retained instance (after a rotation) draws the messages it holds into the new list,
		// which has no loading footer, and fetches only when it holds none.
		footerAdded = false;
		Calendar now = Calendar.getInstance();
		for (Message message : messages) {
			View view = inflater.inflate(message.isToMe() ? R.layout.element_private_message_left_row : R.layout.element_private_message_right_row, null);
			ImageView img = (ImageView) view.findViewById(R.id.element_private_message_avatar);
			TextView date = (TextView) view.findViewById(R.id.element_private_message_time);
			TextView text = (TextView) view.findViewById(R.id.element_private_message_text);
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			if (message.isToMe()) {
				ImageManager.getInstance().getImage(img, Customization.STATIC_USER + recipientId + "/" + px + "x" + px + ".jpg", imageTimestamp, placeholder, true);
			} else {
				view.findViewById(R.id.msg_bg_color).setBackgroundColor(Color.parseColor(Customization.getActionbarBackground()));
				text.setTextColor(App.getContext().getResources().getColor(R.color.black));
				ImageManager.getInstance().getImage(img, Customization.STATIC_USER + userId + "/" + px + "x" + px + ".jpg", userImageTimestamp, placeholder, true);
			}
			date.setText(Calculation.changeSecondsToDate((int)((now.getTime().getTime() - message.getWhen().getTime()) / 1000), getActivity()));
			text.setText(Html.fromHtml(message.getMessage()));
			llMessageList.addView(view);
		}
		// Only an empty retained list starts a fetch.
		if(messages.isEmpty())
			loadData();

	}

	@Override 
	public void onPause() { 

		updateHandler.removeCallbacks(run);
		getActivity().unregisterReceiver(mHandleMessageReceiver);
		super.onPause(); 
	} 
	
	/**
	 * When opened from a notification, it starts MainActivity with CLEAR_TOP and SINGLE_TOP, then
	 * finishes the hosting activity.
	 */
	private void runHomeOrFinish(){
		
		if(fromNotification == 1){
			Intent intent = new Intent(getActivity(), MainActivity.class); intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
		}
		getActivity().finish();
	}
	
	/**
	 * Not a fragment callback; the host must call it, and it then passes on to the activity's own
	 * onBackPressed.
	 */
	public void onBackPressed() {
        runHomeOrFinish();
        super.getActivity().onBackPressed();    
       
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case android.R.id.home:
			runHomeOrFinish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			runHomeOrFinish();
		default: 
			break; 
		}
		return false; 
	} 

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (y < 10 && oldy >= 10 && !loading) {
			loadData();
		}
	} 
 
}
