/*
 * Shows one Page in a WebView. It fetches the whole page list from the pages service and takes the
 * body of the entry whose id matches the page given to setPage. That body is loaded as a URL.
 * onCreate shows a progress dialog, and onCreateView binds the views and sends the request. On
 * success the dialog closes when the WebView finishes loading. On a network error a cached
 * pages.json is used, and only when that file is absent does an error dialog with a reload button
 * appear.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.marketingmix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PageFragment extends SherlockFragment {

	WebView webView;
	/**
	 * Must be set through setPage before a response arrives. Its id selects the list entry to use,
	 * and its body is overwritten with that entry's body.
	 */
	Page page;
	/**
	 * Marks a request in flight so initGui and the reload button do not start a second one.
	 */
	boolean loading = false;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	private ProgressDialog progressDialog;

	/**
	 * Root view; initGui looks up the WebView from it, so it must be assigned before initGui runs.
	 */
	View main;

	public void setPage(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
	
	/**
	 * Init no data view
	 * 
	 * @param v Parent view
	 */
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Set text to the no data view.
	 * 
	 * @param text
	 *            Text to display
	 * @param showImg
	 *            Show image, or not
	 */
	public void showNoData(String text, boolean showImg) {
		// The fields are null until initNoData has run with the inflated root.
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	/**
	 * Hide the no data view.
	 */
	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with the container for layout parameters but not attached; the fragment manager
		// adds it.
		main = inflater.inflate(R.layout.page, container, false);
		
		initNoData(main);
		initGui();
		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Shown as soon as the fragment is created, before any view exists. It closes when the
		// WebView finishes loading, when the page is empty or when a request fails.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getSherlockActivity().getString(R.string.getting_data_));
		progressDialog.show();
	}

	private void initGui() {
		webView = (WebView) main.findViewById(R.id.webView);
		// initGui runs on every onCreateView, and this check keeps a new view from sending a
		// second request while one is still outstanding.
		if (!loading) {
			loading = true;
			String url = NetworkUtils.PAGES_SERVICE;

			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}

	/**
	 * Callback for after web service call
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
			if (getActivity() == null)
				return;

			JSonParser parser = new JSonParser();
			// A valid response holds the page list. Anything else is parsed as a ConnectionError
			// and its message is shown as a toast.
			if (parser.isValid(response)) {
				List<Page> resultList = parser.getPages(response);
				loading = false;

				// Linear search by id; the first match wins. For page id 3 and list ids 1, 3, 5,
				// the body comes from the second entry. With no match, the page keeps whatever
				// body it had.
				for (Page p : resultList) {
					if (p.getId() == page.getId()) {
						page.setBody(p.getBody());
						break;
					}
				}
				// An empty body shows the empty-state view with the no_data string instead of
				// loading anything.
				if (!TextUtils.isEmpty(page.getBody())) {
					// The dialog is dismissed when the WebView reports the page finished, not when
					// the list arrives.
					webView.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
					webView.loadUrl(page.getBody());
					hideNoData();
				} else {
					 progressDialog.dismiss();
					 showNoData(getString(R.string.no_data), false);
				}
			}  else {
				loading = false;
				progressDialog.dismiss();
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			if (getActivity() == null)
				return;
			if (exception instanceof Exception) {

				loading = false;
				
				// Dismissed first because either the cached content or the error dialog follows.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					System.err.println("progress dismiss");
				}

				boolean read = readOfflineState();
				if (!read) {
					// show dialog.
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
	 * If possible, read from disk
	 * 
	 * @return true if can read, false otherwise
	 */
	private boolean readOfflineState() {
		// Mirrors the success path using pages.json from the content directory. No WebViewClient
		// is set here because onError already dismissed the dialog. Returns true whenever the file
		// exists and opens, even if no entry matches. Returns false only when the file is absent
		// or cannot be opened.
		boolean result = false;

		// read offline, if possible
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/pages.json";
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
				List<Page> resultList = parser.getPages(bytes);
				loading = false;

				for (Page p : resultList) {
					if (p.getId() == page.getId()) {
						page.setBody(p.getBody());
						break;
					}
				}
				if (!TextUtils.isEmpty(page.getBody())) {
					webView.loadUrl(page.getBody());
					hideNoData();
				} else {
					showNoData(getString(R.string.no_data), false);
				}
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Checks if network is available
	 */
	public boolean isOnline() {
		// True when an active network is connected or connecting; false when there is no active
		// network at all.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
