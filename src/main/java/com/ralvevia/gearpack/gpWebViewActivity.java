package com.ralvevia.gearpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class gpWebViewActivity extends Activity {
	
	public static final String TAG = "gpWebViewActivity";
	private WebView _webView;
	private ProgressDialog _spinner;
	private boolean _disableBackButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    _spinner = new ProgressDialog(this);
	    _spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    _spinner.setMessage("Loading...");
	    
	    _disableBackButton = this.getIntent().getExtras().getBoolean("disableBackButton", false);
	    
	    boolean disableTitle = this.getIntent().getExtras().getBoolean("disableTitle", false);
	    // requestWindowFeature must run before setContentView, which setUpWebView calls below, so
	    // this check has to come first.
	    if (disableTitle) {
	    	Log.i(TAG, "disabling title in web view window");
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
	    
	    String url = this.getIntent().getExtras().getString("url");
	    
	    setUpWebView();
	    _webView.loadUrl(url);
	    
	}
	
	public void onFinish()
	{
		if (_spinner != null) {
			if (_spinner.isShowing()) _spinner.dismiss();			
		}
	}
		
	/**
	 * With the back button disabled, back keeps the page open.
	 */
	@Override
	public void onBackPressed() {
		if (!_disableBackButton) {
			super.onBackPressed();
		}
	}
	
	private void setUpWebView() {
	    _webView = createWebView(this);
	    _webView.setWebViewClient(new gpWebViewClient());
	    setContentView(_webView);
	}
	
	/**
	 * Public and static, it needs only a context. Overview mode with a wide viewport fits the page
	 * to the screen width, and JavaScript is turned on.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static WebView createWebView(Context context) {
	    WebView webView = new WebView(context);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setJavaScriptEnabled(true);
	    return webView;
	}
	
	/*
	 * WebViewクライアント
	 */
	private class gpWebViewClient extends WebViewClient {
	
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning true stops the WebView from loading the URL itself. Returning false, for
	        // any other URL or a null one, lets the WebView load it.
	        if (url != null && url.startsWith("close://")) {
	        	Log.d(TAG, "found close:// link. getting out of here and dismissing web view");
	            finish();
	        }
	        else if (url != null && url.startsWith("market://")) {
	        	Log.i(TAG, "found a market link. Firing off an Intent");
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            view.getContext().startActivity(intent);
	        } else {
	        	return false;
	        }
	        return true;
	    }
	 
	    @Override
	    public void onReceivedError(WebView view, int errorCode,
	            String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        _spinner.dismiss();
	    
	        // With back disabled the back key does nothing, so a failed page closes the activity
	        // instead of staying open.
	        if (_disableBackButton) {
	        	Log.i(TAG, "received error with the back button disabled. Closing web view: " + description);
	        	finish();
	        }
	    }
	
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	        _spinner.show();
	    }
	
	    // ページは終了
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        
	        // Any exception thrown by dismiss is printed and then ignored.
	        try {
				_spinner.dismiss();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	
	}
}
