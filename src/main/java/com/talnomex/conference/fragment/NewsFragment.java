/*
 * Shows the news list from the news web service, with an action-bar search box that filters rows
 * by their text. onCreateView shows a progress dialog and sends the request, then binds the
 * empty-state and list views. The list is drawn at once from the current news list, which is empty
 * on first creation. The callback replaces that shared list and redraws every row. On a network
 * error a cached news.json in the content directory is used instead; only when that file is absent
 * does an error dialog appear, whose reload button repeats the same request.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.News;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsFragment extends SherlockFragment {

	/**
	 * Rows are always drawn from this list. It is never appended to: a successful parse of a
	 * response or of the cached file replaces it whole, and App.setNews receives the same list.
	 */
	List<News> news = new ArrayList<News>();
	private ProgressDialog progressDialog;

	/**
	 * Set when a request goes out and cleared on error, so the reload button only sends a request
	 * when none is outstanding.
	 */
	boolean loading = false;

	EditText search;
	ImageButton cancel;
	ViewGroup newsViews;
	LayoutInflater inflater;
	/**
	 * Root of the inflated layout. initNoData and initGui look up their views from it, so it must
	 * be assigned first.
	 */
	private View mView;

	private LinearLayout noDataLL;

	private View noDataImg;

	private TextView noDataText;

	/**
	 * Must run before showNoData or hideNoData, which dereference these fields.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) mView.findViewById(R.id.no_data_ll);
		noDataImg = mView.findViewById(R.id.no_data_img);
		noDataText = (TextView) mView.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		// The message is read through the host activity, so the text is only updated while the
		// fragment is attached.
		if (getSherlockActivity() != null) {
			noDataText.setText(getSherlockActivity().getString(R.string.no_news));
		}
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the stored int under NEWS_EXCLAMATION to zero on every resume of this screen.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());

		// The search item's action view holds both the edit text and the clear button. filterNews
		// touches cancel, and it is only reached from the watcher attached below, so it never runs
		// before these fields exist.
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Hidden while the query is empty; filterNews shows or hides it as the text changes.
		cancel.setVisibility(View.GONE);
		
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Filters on every edit, so each keystroke rebuilds the row views.
				filterNews(editable.toString());
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged with "", which hides this button and
				// restores the full list.
				search.setText("");
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		MenuItem menuItem = menu.findItem(R.id.news_search);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Returning true lets the item expand; focus and the forced keyboard put the user
				// straight into typing.
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
				return true;
				}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Only the keyboard is hidden on collapse; the query text stays, so any filter
				// stays applied.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.news, null);

		// Shown before the request starts; the success callback or the error path dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data));

		// The request is sent before the list views are bound. initGui then draws from the current
		// news list, which on first creation is the empty initial list, so the empty-state view
		// shows until a response replaces the list.
		loadData();
		initNoData();
		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");

		// Without this, onCreateOptionsMenu is never called and the search box is never set up.
		setHasOptionsMenu(true);

		return mView;
	}

	private void initGui() {
		newsViews = (ViewGroup) mView.findViewById(R.id.news_list);
		// Kept in a field because filterNews and initSessionGui inflate rows with it.
		inflater = LayoutInflater.from(getActivity());

		initSessionGui();

	}

	/**
	 * Rebuilds the list with only the items whose content contains the query, ignoring case:
	 * "keynote" matches "New Keynote today". An empty query hides the clear button and redraws
	 * every item through initSessionGui.
	 */
	private void filterNews(String text) {
		if (text.length()>0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			
			newsViews.removeAllViews();

			for (final News n : news) {
				if (n.getContent().toLowerCase().contains(text.toLowerCase())) {
					final View view = inflater.inflate(R.layout.news_row, null);

					TextView content = (TextView) view.findViewById(R.id.news_row_text);
					TextView time = (TextView) view.findViewById(R.id.news_row_time);
					final ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
					
					// A timestamp of zero or less marks an item without a photo, so the image view
					// is hidden.
					if (n.getTimestamp() > 0) {

						// The image URL embeds the view's pixel width, which is known only after
						// layout. The fetch therefore waits for the first global layout. For id 7
						// at width 480 the URL is STATIC_NEWS + "7/480.jpg". The listener removes
						// itself so the image is requested once.
						imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		
							@Override
							public void onGlobalLayout() {
								String url = Customization.STATIC_NEWS + n.getId() + "/" + imgView.getWidth() + ".jpg";
								LogUtil.logD("URL " + url);
								ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);
		
								// remove listener! deprecated.
								imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						});
					} else {
						imgView.setVisibility(View.GONE);
					}
					content.setText(n.getContent());
					time.setText(n.getDate());

					newsViews.addView(view);
				}
			}
		} else {
			cancel.setVisibility(View.GONE);
			initSessionGui();
		}
	}

	/**
	 * Clears the container and adds one row per news item, then shows either the list or the
	 * empty-state view depending on whether the list is empty.
	 */
	private void initSessionGui() {
		newsViews.removeAllViews();

		for (final News n : news) {
			final View view = inflater.inflate(R.layout.news_row, null);

			TextView content = (TextView) view.findViewById(R.id.news_row_text);
			TextView time = (TextView) view.findViewById(R.id.news_row_time);
			final ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
			if (n.getTimestamp() > 0) {

				imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						String url = Customization.STATIC_NEWS + n.getId() + "/" + imgView.getWidth() + ".jpg";
						LogUtil.logD("URL " + url);
						ImageManager.getInstance().getImage(imgView, url, n.getTimestamp(), null);

						// remove listener! deprecated.
						imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			} else {
				imgView.setVisibility(View.GONE);
			}
			content.setText(n.getContent());
			time.setText(n.getDate());

			newsViews.addView(view);
		}

		if (news.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_news), false);
		}

	}

	private void runHomeOrFinish() {
	}

	private void loadData() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = dateFormat.format(Calendar.getInstance().getTime());
		String url = NetworkUtils.NEWS_SERVICE + "?date=" + date;
		// Spaces are percent-encoded so a formatted date-time stays valid inside the query string.
		url = url.replace(" ", "%20");

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * One callback per request. It keeps the URL so the error dialog's reload can resend exactly
	 * the same request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			List<News> newsList = parser.getNews(response);
			// A null or empty parse leaves the current list and rows untouched; the dialog is
			// dismissed in every case.
			if (newsList != null && newsList.size() > 0) {
				App.setNews(newsList);
				news = newsList;
				initSessionGui();
			}

			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			progressDialog.dismiss();
			if (getActivity() == null)
				return;
			// The cached file is tried first; the empty-state view and error dialog appear only
			// when no cache file exists.
			boolean read = readOfflineState();
			if (!read) {
				showNoData("No News", false);
				if (exception instanceof Exception) {
					progressDialog.dismiss();
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!loading) {
								loading = true;
								
								progressDialog.show();
								// A fresh callback carries the same URL. The loading check means
								// repeated taps before a result send only one request.
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			}
		}

	}

	/**
	 * Reads news.json from the content directory in 1 KB chunks and parses it like a server
	 * response. Returns true whenever the file exists and opens, even if parsing yields no items.
	 * Returns false only when the file is absent or cannot be opened.
	 */
	private boolean readOfflineState() {
		boolean result = false;

		// read offline, if possible
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
		File file = new File(filename);
		// does this exist?
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						// Writes len bytes from the specified byte array
						// starting at offset off to this byte array output
						// stream.
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
					// keep whatever was read so far
				}
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<News> newsList = parser.getNews(bytes);
				// Same rule as for a server response: an empty or null parse keeps the current
				// rows.
				if (newsList != null && newsList.size() > 0) {
					App.setNews(newsList);
					news = newsList;
					initSessionGui();
				}
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
