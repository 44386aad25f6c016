/*
 * Shows the page whose URL arrives in the launching intent, with app back, web back and web
 * forward buttons around a WebView. A WebViewClient sends tel:, mailto: and sms: links to other
 * apps and .pdf links to PdfHandler. A WebChromeClient handles fullscreen HTML5 video, page
 * titles, load progress and location prompts. Both clients and the activity share mCustomView and
 * mCustomViewCallback, which is how the back key knows whether to close video or leave. onCreate
 * must bind the views, then install the clients and settings, and only then load the URL.
 */
package com.dalnotix.arviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalnotix.app.demo.R;
import com.dalnotix.arviewer.content.PdfHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Native Android example of a browser
 *
 */
public class BrowserActivity extends Activity {
    
    /**
     * Log tag used by the lifecycle methods below.
     */
    public static final String TAG = "BrowserActivity";
    private LinearLayout mBrowser;
    private ImageButton mBackButton;
    private ImageButton mWebBackButton;
    private ImageButton mWebForwardButton;
    private WebView mWebView;
    /**
     * Kept in a field so onBackPressed can ask it to close fullscreen video first.
     */
    private BrowserWebChromeClient mWebChromeClient;
    /**
     * Non-null only while a fullscreen video view is attached to mMainLayout; null means the
     * browser is showing.
     */
    private View mCustomView;
    
    /**
     * Callback from the last accepted onShowCustomView; onHideCustomView calls it only while
     * mCustomView is non-null.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Root frame that holds both the browser layout and any fullscreen video view added over it.
     */
    private FrameLayout mMainLayout;
    
    /**
     * Intent extra key whose string value is the URL loaded in onCreate.
     */
    public static final String URL_STRING_EXTRA="com.dalnotix.arviewer.activities.BrowserActivity.URL_STRING_EXTRA";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        // bindViews must come first because setupViews uses every bound field; reversing them
        // gives a NullPointerException.
        bindViews();
        setupViews();
        // Loaded last so the first page already goes through the custom clients and settings.
        mWebView.loadUrl(getIntent().getStringExtra(URL_STRING_EXTRA));
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	/**
    	 * When we're paused we want web to be paused.
    	 * WebView.onPause is looked up by reflection in case it is missing.
    	 */
    	try {
    		// Guards against a layout without the webView id, since findViewById then returns
    		// null.
    		if (mWebView != null) {
    			// If the runtime WebView has no public onPause, getMethod throws and the activity
    			// logs it and carries on. All three catches log the same text, so only the stack
    			// trace tells them apart.
    			Method pauseMethod = WebView.class.getMethod("onPause");
            	pauseMethod.invoke(mWebView);
    		}
    	} catch (NoSuchMethodException ex) {
    		Log.e(TAG, "onPause does not exist in WebView");
    		ex.printStackTrace();
    	} catch (InvocationTargetException ex) {
    		Log.e(TAG, "onPause does not exist in WebView");	
    		ex.printStackTrace();
    	} catch (IllegalAccessException ex) {
    		Log.e(TAG, "onPause does not exist in WebView");
    		ex.printStackTrace();
    	}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	/**
    	 * When we're resumed we want web to be resumed.
    	 * WebView.onResume is looked up by reflection in case it is missing.
    	 */
    	
    	try {
    		if (mWebView != null) {
    			// Same reflective lookup as onPause, for onResume.
    			Method resumeMethod = WebView.class.getMethod("onResume");
            	resumeMethod.invoke(mWebView);
    		}
    	} catch (NoSuchMethodException ex) {
    		Log.e(TAG, "onResume does not exist in WebView");
    		ex.printStackTrace();
    	} catch (InvocationTargetException ex) {
    		Log.e(TAG, "onResume does not exist in WebView");	
    		ex.printStackTrace();
    	} catch (IllegalAccessException ex) {
    		Log.e(TAG, "onResume does not exist in WebView");
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Bind all our view references to their respective views
     */
    private void bindViews(){
        mMainLayout = (FrameLayout) findViewById(R.id.main);
        mBrowser = (LinearLayout) findViewById(R.id.browser);
        mBackButton = (ImageButton) findViewById(R.id.backButton);
        mWebBackButton = (ImageButton) findViewById(R.id.webBackButton);
        mWebForwardButton = (ImageButton) findViewById(R.id.webForwardButton);
        mWebView = (WebView) findViewById(R.id.webView);
    }
    
    /**
     * Setup the views
     */
    private void setupViews() {
        
        // Closes the activity whatever the web history, unlike the hardware back key, which may
        // first close fullscreen video.
        mBackButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                SoundEffects.getInstance().playButtonClickSound();
                finish();
            }
        });
        
        mWebBackButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The sound plays only when there is history to move through; a tap with none does
                // nothing.
                if (mWebView.canGoBack()) {
                    SoundEffects.getInstance().playButtonClickSound();
                    mWebView.goBack();
                }               
            }
        });
        
        mWebForwardButton.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    SoundEffects.getInstance().playButtonClickSound();
                    mWebView.goForward();
                }
                    
            }
        });
        
        // Stored in a field as well as installed, because onBackPressed needs it.
        mWebChromeClient = new BrowserWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new BrowserWebViewClient());
        
        /*
         * Setup our web viewing preferences
         */
        WebSettings webSettings = mWebView.getSettings();
        // Enables pinch zoom and the built-in zoom controls.
        webSettings.setBuiltInZoomControls(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true); // allow large pages, e.g. google map
		webSettings.setLoadWithOverviewMode(true); // zoom to fit screen
		// Passwords are not saved, but form entries are.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		// Scripts and DOM storage are on so pages that use localStorage or other script-driven
		// features work.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
    }
    
    @Override
    public void onBackPressed() {
        // The click sound plays on every back press, including one that only closes fullscreen
        // video.
        SoundEffects.getInstance().playButtonClickSound();
        
        // The chrome client consumes the press while video is fullscreen; otherwise the default
        // behaviour finishes the activity.
        if (!mWebChromeClient.onBackPressed()) {
            super.onBackPressed();
        }
        
    }
    
    /**
     * Custom Web view client.  We supply this because we want the user to be able to:
     * 	Click on tel: mailto: sms: or links to PDF inside our browser
     *
     */
    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        		// Returning true means this method handled the URL and the WebView won't load it;
        		// false lets the WebView load it. Prefix checks are case-sensitive, so "TEL:"
        		// falls through, while the PDF check lower-cases the URL. Example: ".../doc.PDF"
        		// is caught, but ".../doc.pdf?x=1" does not end with ".pdf" and is loaded in the
        		// WebView.
        		if (url.startsWith("tel:")) {
        			// ACTION_DIAL opens the dialer with the number filled in rather than placing
        			// the call.
        			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        			try {
						BrowserActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showError("This device cannot make calls");
					}
        			// Returns true even when no app took the intent, so the WebView never tries to
        			// load a tel: URL itself.
        			return true;
        		}
        		else if (url.startsWith("mailto:")) {
        			Intent intent = new Intent(Intent.ACTION_SEND);
        			// The message/rfc822 type steers the chooser toward email apps.
        			intent.setType("message/rfc822");
        			// Only the recipient is passed on; any subject or body in the mailto URL is
        			// not copied into the intent.
        			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {MailTo.parse(url).getTo()});
        			try {
						BrowserActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showError("This device cannot send emails");
					}
        			return true;
        		}
        		else if (url.startsWith("sms:")) {
        			// The sms: URI is handed as data to whichever app views it.
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse(url));
        			try {
						BrowserActivity.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showError("This device cannot send text messages");
					}
        			return true;
        		}
        		
        		else if (url.toLowerCase().endsWith(".pdf")) {
        			// PdfHandler gets this activity as its context and the unmodified URL.
        			PdfHandler h = new PdfHandler(BrowserActivity.this, url);
        			h.show();
        			return true;
        		}
        		
        		return false;
        }
        
    }
    
    
    /**
     * Custom web chrome client.  This lets us handle:
     * 	 Showing Full Screen Views of HTML5 video
     *   Showing a progress bar at the top while things are loading
     *   Setting the title of the screen to page title
     *
     */
    private class BrowserWebChromeClient extends WebChromeClient {
        
        /**
         * Decoded on first request and then reused.
         */
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;
        
        /**
         * Called when a HTML5 video view is created and needs to be fullscreened
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The browser is hidden in both branches. If a video view is already showing, the new
            // one is refused through its own callback, and the current one stays.
            mBrowser.setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                mMainLayout.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
            }   
        }
        
        /**
         * Called when a HTML5 video view is hidden
         */
        @Override
        public void onHideCustomView() {
            // Does nothing when no video is showing. Otherwise it hides and removes the view,
            // clears the field, shows the browser again and then notifies WebView.
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                mMainLayout.removeView(mCustomView);
                mCustomView = null;
                mBrowser.setVisibility(View.VISIBLE);
                if (mCustomViewCallback !=  null) {
                    mCustomViewCallback.onCustomViewHidden();
                }
            }
        }
        
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded from resources only once per chrome client.
            if (mDefaultVideoPoster == null) 
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
            
            return mDefaultVideoPoster;
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(BrowserActivity.this);
                // Inflated with no parent, so the root's XML layout params are not applied.
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            
            return mVideoProgressView;
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
        	BrowserActivity.this.setTitle(title);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports 0 to 100, while window progress runs 0 to 10000, so 45 becomes 4500.
            BrowserActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }
        
        /*
         * Ask the user before sharing GPS location with a page
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
        	// Shows the requesting origin so the user knows which site is asking.
        	builder.setMessage(origin + " would like to use your current location");
        	builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// The last argument, false, means the choice isn't remembered, so the page
        			// will ask again next time.
        			callback.invoke(origin, true, false);
        		}
        	});
        	builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			callback.invoke(origin, false, false);
        		}
        	});
        	// Dismissing the dialog counts as a refusal, so the callback is answered on every
        	// path.
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			callback.invoke(origin, false, false);
        		}
        	});
        	builder.show();
        }
        
        /**
         * Returns true only when it consumed the press by closing fullscreen video.
         */
        public boolean onBackPressed() {
            if (mCustomView != null) {
                onHideCustomView();
                return true;
            } else {
                return false;
            }
        }

    }
    
    /**
     * When user cannot send a email/call/text, shows them a message
     * @param message The message to show user.
     */
    private void showError(String message) {
    	// A single OK button just dismisses the message.
    	AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
        builder.setMessage(message);
        builder.setNegativeButton("OK", null);
        builder.show();
    }
}
