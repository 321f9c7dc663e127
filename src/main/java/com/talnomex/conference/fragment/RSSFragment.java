/*
 * Shows a list of news items fetched as JSON from a web feed, with a search field in the action
 * bar that filters the rows by title. onCreateView shows a progress dialog, starts a GET request
 * and renders the still-empty list. The request callback parses the response into the shared news
 * list and rebuilds the rows through initSessionGui. On a request error it falls back to a cached
 * rss.json file; failing that, it shows the no-data panel and a dialog offering a reload, guarded
 * by the loading flag.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RSSFragment extends SherlockFragment {

	private View mView;
	/**
	 * Page header with a viewport capped at double zoom, Roboto fonts from the app assets and
	 * black links without tap highlight; it ends after the head element, so any body has to be
	 * appended to it.
	 */
	public static String HTML = "<html><head><meta name='viewport' "
			+ "content='width=device-width, initial-scale=1.0, maximum-scale=2.0;'>" + "<style>" + "* @font-face {font-family:\"myfont\";"
			+ "src:url('file:///android_asset/fonts/roboto_thin.ttf');" + "} " + "{" + "padding:0px 0px 0px 0px;"
			+ "font-family:Arial;" + "font-size:16px;" + "line-height:150%;" + "}" + "a {" + "-webkit-tap-highlight-color:rgba(0,0,0,0); color:black;" + "} "
			+ "@font-face { font-family: roboto; src: url('file:///android_asset/roboto_regular.ttf');}"
			+ " body { margin: 0; font-family: roboto, Verdana, sans-serif;}</style></head>";
	private ProgressDialog progressDialog;
	/**
	 * Source for both the full list and the filtered list; it is replaced only when a parse
	 * returns at least one item, so an empty result keeps the earlier items.
	 */
	List<RSSItem> news = new ArrayList<RSSItem>();
	ViewGroup newsViews;
	LayoutInflater inflater;
	ImageButton cancel;

	EditText search;
	String title;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;

	/**
	 * Must run after mView is inflated, because showNoData and hideNoData use these views
	 * directly.
	 */
	private void initNoData() {
		noDataLL = (LinearLayout) mView.findViewById(R.id.no_data_ll);
		noDataImg = mView.findViewById(R.id.no_data_img);
		noDataText = (TextView) mView.findViewById(R.id.no_data_text);
	}

	/**
	 * showImg only toggles the image; the label is set from a string resource only while an
	 * activity is attached, since getString needs one.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);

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
		// Opening the screen stores 0 under NEWS_EXCLAMATION.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu pMenu, MenuInflater pInflater) {
		super.onCreateOptionsMenu(pMenu, pInflater);
		pInflater.inflate(R.menu.news_menu, pMenu);
		pMenu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		// The search item's action view is a layout that holds the search field and its clear
		// button.
		RelativeLayout searchLayout = (RelativeLayout) pMenu.findItem(R.id.news_search).getActionView();

		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// The clear button stays hidden until filterNews sees non-empty text.
		cancel.setVisibility(View.GONE);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterNews(s.toString());
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with an empty string, which hides this
				// button and restores the full list.
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
		});

		MenuItem menuItem = pMenu.findItem(R.id.news_search);

		// The keyboard is shown when the search view expands and hidden when it collapses.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				search.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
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

		// The dialog is shown before the request; the callback or the error path dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data));
		loadData();

		initNoData();

		// With news still empty, this renders no rows and shows the no-data panel until data
		// arrives.
		initGui();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");

		// Without this call onCreateOptionsMenu is never invoked, so the search field and button
		// would stay null.
		setHasOptionsMenu(true);
		return mView;
	}

	private void initGui() {
		newsViews = (ViewGroup) mView.findViewById(R.id.news_list);
		// filterNews and initSessionGui inflate rows with this field.
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();
	}

	/**
	 * Case-insensitive substring match on titles: "conf" matches "Conference Day". Empty text
	 * instead hides the clear button and rebuilds every row.
	 */
	private void filterNews(String text) {
		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);

			// The no-data panel is left as it is here, so when nothing matches the container is
			// simply empty.
			newsViews.removeAllViews();
			for (final RSSItem n : news) {
				if (n.getTitle().toLowerCase().contains(text.toLowerCase())) {
					View view = inflater.inflate(R.layout.rss_news_row, null);

					TextView title = (TextView) view.findViewById(R.id.news_row_title);
					TextView content = (TextView) view.findViewById(R.id.news_row_text);
					TextView time = (TextView) view.findViewById(R.id.news_row_time);
					ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);

					imgView.setVisibility(View.GONE);
					title.setText(n.getTitle());
					content.setText(Html.fromHtml(n.getText()));
					time.setText(n.getDate());

					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(n.getLink()));
							startActivity(i);
						}
					});
					newsViews.addView(view);
				}
			}
		} else {
			cancel.setVisibility(View.GONE);
			initSessionGui();
		}
	}

	/**
	 * Rebuilds every row from news: the photo is hidden, the body is rendered from HTML, and a tap
	 * opens the item's link with ACTION_VIEW.
	 */
	private void initSessionGui() {
		newsViews.removeAllViews();
		for (final RSSItem n : news) {
			View view = inflater.inflate(R.layout.rss_news_row, null);

			TextView title = (TextView) view.findViewById(R.id.news_row_title);
			TextView content = (TextView) view.findViewById(R.id.news_row_text);
			TextView time = (TextView) view.findViewById(R.id.news_row_time);
			ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);

			imgView.setVisibility(View.GONE);
			title.setText(n.getTitle());
			content.setText(Html.fromHtml(n.getText()));
			time.setText(n.getDate());

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(n.getLink()));
					startActivity(i);
				}
			});
			newsViews.addView(view);
		}
		// The panel is shown only when there are no items at all.
		if (news.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_news), false);
		}
	}

	private void runHomeOrFinish() {
	}

	boolean loading = false;

	private void loadData() {
		final String url = "http://news.example/feed/";
		// Set before the request, so reload clicks are ignored until onError clears it.
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private boolean readOfflineState() {
		// Cached feed lives in the app content directory under a fixed name.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/rss.json";
		File file = new File(filename);

		if (file.exists()) {
			// read the data and fill the news
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1; an IOException
					// stops the copy and whatever bytes were collected are still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				byte[] bytes = bos.toByteArray();
				JSonParser sp = new JSonParser();
				List<RSSItem> newsList = sp.getRSSNews(bytes, false);

				// Returns true whenever the file opens, even if parsing yields no items, so
				// onError then only dismisses the progress dialog.
				if (newsList != null && newsList.size() > 0) {
					news = newsList;
					initSessionGui();
				}

				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Keeps the URL so that a reload can send the same request with a fresh callback.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser sp = new JSonParser();
			// Network responses are parsed with true as the second argument, while the cached file
			// uses false.
			List<RSSItem> newsList = sp.getRSSNews(response, true);

			if (newsList != null && newsList.size() > 0) {
				news = newsList;
				initSessionGui();
			}
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			// Cleared first so the reload button can start a new request.
			loading = false;
			// A detached fragment has no activity for getString or dialogs, so nothing is shown.
			if (getActivity() == null)
				return;
			// error ocured check if we have the data offline
			boolean done = readOfflineState();

			if (!done) {
				showNoData("No News", false);

				// Every non-null exception takes this branch.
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
							// A click while a request is marked as loading does nothing, and the
							// dialog stays open until a request has been started.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(url));
								dialog.dismiss();
							}
						}
					});
				}
			} else {
				// Cached items were found and rendered, so only the progress dialog needs closing.
				progressDialog.dismiss();
			}
		}
	}

}
