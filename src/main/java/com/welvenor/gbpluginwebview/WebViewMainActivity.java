/*
 * Embeds a WebView over the current Unity activity and drives it from Unity through a lazily
 * created shared instance. The constructor looks up UnityPlayer's currentActivity and
 * UnitySendMessage by reflection. init must run first to build the view. updateWebView then loads
 * pages, sets margins and visibility, and changes only what differs from the cached state. Page
 * scripts pass strings into a queue through a JavaScript interface, and Unity drains that queue by
 * polling. Replies such as OnNotGoBackWebView go to the object named by SetUnityTargetObjectName.
 */
package com.welvenor.gbpluginwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.util.EncodingUtils;

public class WebViewMainActivity
{
	private WebView mWebView;
	private ProgressBar mProgress;
	
	String unityTargetObjectName = "";
	boolean mFlag = false;
	/**
	 * False until the first load runs, which lets a first updateWebView call load even when
	 * loadRequest is false.
	 */
	private boolean mInitialLoad;
	/**
	 * Last applied margins, starting at 0. They are compared on each update so the layout is reset
	 * only on change.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
	
    public Activity _activity;

    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
	/**
	 * Created in init. Until then pollWebViewMessage returns null.
	 */
	private JSInterface mJSInterface;
	
    private static WebViewMainActivity m_instance = null; // 자기자신의 instance
	/**
	 * Lazy creation with no locking, so the first call should come from a single thread.
	 */
	public static WebViewMainActivity instance()
	{
		if (m_instance == null)	// instance가 생성이 안되었을 경우에 생성
		{
			m_instance = new WebViewMainActivity();
		}
		return m_instance;
   	}
    
    public WebViewMainActivity()
    {
        try
        {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
        }
        catch(ClassNotFoundException e)
        {
            Log.i("Unity", "could not find UnityPlayer class: " + e.getMessage());
        }
        catch(NoSuchFieldException e)
        {
        	Log.i("Unity", "could not find currentActivity field: " + e.getMessage());
        }
        catch(Exception e)
        {
			Log.i("Unity", "unkown exception occurred locating getActivity(): " + e.getMessage());
        }
    }
    
    protected Activity getActivity()
    {
    	if(_unityPlayerActivityField != null)
    	{
        	try
        	{
        		// The argument is ignored because the field is static. A null read is returned as
        		// is, without falling back to _activity.
        		Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
        		if (activity == null)
        			Log.e("Unity", "unity activity is null.");
        		return activity;
        	}
        	catch(Exception e)
        	{
        		Log.i("Unity", "com.welvenor.gbpluginwebview getActivity error : " + e.getMessage());
        	}
        }
        
        // Reached only when the field wasn't found or reading it threw an exception.
        return _activity;
    }
    
    protected void UnitySendMessage(String methodName, String message)
    {
    	// Null becomes empty, so Unity always gets a string.
    	if (message == null)
    		message = "";
    	
    	if(_unitySendMessageMethod != null)
        {
            try
            {
            	// The receiver is null because UnitySendMessage is static.
            	_unitySendMessageMethod.invoke(null, unityTargetObjectName, methodName, message);
            }
            catch(IllegalArgumentException e)
            {
                Log.i("Unity", "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch(IllegalAccessException e)
            {
            	Log.i("Unity", "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch(InvocationTargetException e)
            {
            	Log.i("Unity", "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
        else
        {
        	Log.i("Unity", "UnitySendMessage: " + unityTargetObjectName + ", " + methodName + ", " + message);
        }
    }
    
    public void SetUnityTargetObjectName(String objectName)
    {
    	// Set directly on the calling thread, so it takes effect before the next reply.
    	this.unityTargetObjectName = objectName;
    }
	
	/**
	 * Everything runs on the UI thread because views must be created there. Calls that touch
	 * mWebView before this runnable runs will find it null.
	 */
	public void init()
	{
		getActivity().runOnUiThread(new Runnable()
        {
    		@SuppressLint("SetJavaScriptEnabled") public void run()
    		{
    			// 웹뷰 설정
    		    mWebView = new WebView(getActivity());
    		    FrameLayout frame = new FrameLayout(getActivity());
    		    getActivity().addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    		    // Frame and WebView both fill the Unity activity's window, on top of its existing
    		    // content.
    		    frame.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
    		    
    		    // set default zoom level 
    		    setDefaultZoomDensity();
    		    
    		    // Scripts are enabled and may open windows, zoom is allowed, images load, and no
    		    // cache is used, so every load goes to the network.
    		    WebSettings webSettings = mWebView.getSettings();
    		    
    		    webSettings.setJavaScriptEnabled(true);
    			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    			
    	        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    	        webSettings.setSupportZoom(true);
    	        webSettings.setBlockNetworkImage(false);
    	        webSettings.setLoadsImagesAutomatically(true);
    	        webSettings.setUseWideViewPort(true);
    	        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	        
    	        // An empty WebViewClient keeps link navigation inside this view.
    	        mWebView.setWebViewClient(new WebViewClient() {});
    	        
    	        // Progress bar set
    	        mProgress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
    	        // A 5-pixel-high horizontal bar across the top of the frame, with a range of 0 to
    	        // 100 to match progress percentages.
    	        frame.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 5));            
    	        mProgress.setMax(100);
    	        mProgress.setVisibility(View.GONE);
    	        
    	        // Web browser set
    			mWebView.setWebChromeClient(new WebChromeClient()
    			{
    				public void onProgressChanged(WebView view, int progress)
    				{
    					// The bar shows only while the view is visible and loading. For example,
    					// 40 shows the bar at 40, 100 hides it, and a hidden view hides it at any
    					// value.
    					if (view.getVisibility() == View.VISIBLE)
    					{
    						if(progress < 100)
	    					{
	    						mProgress.setVisibility(View.VISIBLE);
	    						mProgress.setProgress(progress);
	    					}
	    					else
	    					{
	    						mProgress.setVisibility(View.GONE);
	    					}
    					}
    					else 
    					{
    						mProgress.setVisibility(View.GONE);
    					}
    				}
    		    });
    			
    			// JavaScriptInterface set
    			mJSInterface = new JSInterface();
    			// Page scripts reach pushMessage under the name UnityInterface.
    			mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
    			
    			// Hidden until updateWebView shows it
    			mWebView.setVisibility(View.GONE);
    		}
        });
	}
	
	/**
	* Callback that allows us to update webview
	*
	* @param lastRequestedUrl The target url for the web view to show
	* @param loadRequest whether to load the url again
	* @param visibility whether the web view is shown
	* @param leftMargin left pixel margin of the web view
	* @param topMargin top pixel margin of the web view
	* @param rightMargin right pixel margin of the web view
	* @param bottomMargin bottom pixel margin of the web view
	* @param postData data to post, or empty to load with GET
	*/
	public void updateWebView(final String lastRequestedUrl, final boolean loadRequest, final boolean visibility,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin, String postData)
	{
		// Each branch checks mWebView only inside its runnable, so calls made before init don't
		// fail here.
		try
		{   
		    // Determine if we need to load a url (only when url is provided)
		    if ((lastRequestedUrl != null) && (loadRequest || !mInitialLoad))
		    {
		        getActivity().runOnUiThread(new Runnable()
		        {
		            public void run() 
		            {
		            	if (mWebView != null)
		            	{
		            		// An empty postData means GET. Anything else is turned into bytes and
		            		// sent as a POST body.
		            		if ("".equals(postData))
		            			mWebView.loadUrl(lastRequestedUrl);
		            		else
		            			mWebView.postUrl(lastRequestedUrl, EncodingUtils.getBytes(postData, "BASE64"));
		                
			                mInitialLoad = true;
			                // The back list is cleared right after a request, which limits what
			                // goBackWebView can return to.
			                mWebView.clearHistory();
		            	}
		            }
		        });
		    }
		    
			// Determine if we need to adjust layout
		    if ((leftMargin != mLeftMargin) || (topMargin != mTopMargin)
		    		|| (rightMargin != mRightMargin) || (bottomMargin != mBottomMargin))
		    { 
		        // The cache is updated here, and the runnable reads these fields, so the newest
		        // margins apply even if several updates are queued.
		        mLeftMargin = leftMargin;
		        mTopMargin = topMargin;
		        mRightMargin = rightMargin;
		        mBottomMargin = bottomMargin;
		        
		        getActivity().runOnUiThread(new Runnable()
			    {
			        public void run()
			        {
			        	if (mWebView != null)
			        	{
				            // Apply margins
				            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				                    FrameLayout.LayoutParams.FILL_PARENT,
				                    FrameLayout.LayoutParams.FILL_PARENT,
				                    Gravity.NO_GRAVITY);
				            // Margins are in pixels. For example, (0, 100, 0, 0) leaves a
				            // 100-pixel band of the Unity view showing above the page.
				            layoutParams.setMargins(mLeftMargin,mTopMargin,mRightMargin,mBottomMargin);
				            mWebView.setLayoutParams(layoutParams); 
			        	}
			        }
			    });
		    }
		    
		    // Determine if we need to hide or show
		    if (mWebView == null || visibility != (mWebView.getVisibility() == View.VISIBLE))
		    {
		        // Posted when there is no view yet or when the requested visibility differs from
		        // the current one. The runnable checks again for null.
		        getActivity().runOnUiThread(new Runnable()
			    {
                    public void run() 
                    {
                    	if (mWebView != null)
                    	{
		                    if (visibility)
		                    {
		                        mWebView.setVisibility(View.VISIBLE);
		                        // Focus moves to the page so that key and text input reach it.
		                        mWebView.requestFocus();
		                    }
		                    else
		                    {
		                    	mWebView.setVisibility(View.GONE);
		                    }
                    	}
                    }
                });
		    }
		}
		catch(Exception e)
		{
			// Only logged, and nothing is reported to Unity.
			Log.e("Unity", "updateWebView error : " + e.getMessage());
		}
	}
	
	/**
	 * Non-blocking: returns the oldest page message, or null when the queue is empty or init
	 * hasn't run.
	 */
	public String pollWebViewMessage()
	{
		return mJSInterface == null ? null : mJSInterface.mMessageQueue.poll();
	}

	/**
	 * Needs mWebView and the activity's window, so call it after the view exists, as init does.
	 */
	void setDefaultZoomDensity() 
	{
		 // pick the default zoom from the screen density
	    DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    final int screenDensity = metrics.densityDpi;

	    WebSettings webSettings = mWebView.getSettings();
	    // Example: a 120 dpi screen gets CLOSE, 160 dpi gets MEDIUM, and 240 dpi or more gets FAR.
	    if (screenDensity <= DisplayMetrics.DENSITY_LOW)
	    {
	        webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE); // CLOSE - 120dpi
	    }
	    else if (screenDensity <= DisplayMetrics.DENSITY_MEDIUM)
	    {
	        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); // MEDIUM - 160dpi
	    }
	    else
	    {
	        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); // FAR - 240dpi
	    }
	}
	
	public void setDefaultZoom(final String zoomName)
	{
	    getActivity().runOnUiThread(new Runnable()
	    {
            public void run()
            {
                WebSettings webSettings = mWebView.getSettings();
                // Names must match exactly, including case. "close" or any other string falls back
                // to the density-based choice.
                if (zoomName.equals("CLOSE"))
                {
                    webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE); // CLOSE - 120dpi
                }
                else if (zoomName.equals("MEDIUM"))
                {
                    webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); // MEDIUM - 160dpi
                }
                else if (zoomName.equals("FAR"))
                {    
                    webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR); // FAR - 240dpi
                }
                else
                {
                    setDefaultZoomDensity();
                }
            }
	    });
}
	
	public void goBackWebView()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if ( mWebView != null && mWebView.canGoBack() )
				{
					mWebView.goBack();
				}
				else
				{
					// Reports to Unity when the view is missing or has no earlier page, so Unity
					// can decide what back should do.
					UnitySendMessage("OnNotGoBackWebView", "");
				}
			}
		});
	}
    
    /**
     * Builds and shows the toast on the calling thread. Use _ShowToast from threads other than the
     * UI thread.
     */
    public void ShowToast(final String text)
    {
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.show();
    }
    
    public void _ShowToast(final String text)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ShowToast(text);
            }
        });
    }
	
	private class JSInterface
    {	
		/**
		 * Unbounded, so put never waits for space. Script calls and Unity polling may run on
		 * different threads, which this queue allows.
		 */
		public LinkedBlockingQueue<String> mMessageQueue = new LinkedBlockingQueue<String>();
		
	    public void pushMessage(final String message)
	    {
			Log.d("WebView", message);
			
			try
			{
				mMessageQueue.put(message);
			}
			catch(InterruptedException e)
			{
				// An interrupted put is only logged, and that message is lost.
				Log.d("WebView","Queueing error - " + e.getMessage()); 
			}
	    }
    }
}
