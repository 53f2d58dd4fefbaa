/*
 * Full-screen browser that opens the launching intent's data URL in a WebView. Back steps through
 * page history first. When there is no page to return to, a toast asks for a second press within
 * two seconds to close.
 */
package com.welvenor.gbpluginwebview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

public class WebViewActivity extends Activity
{
	// 일정 시간이 지나면 '뒤로' 두 번 누르기 상태를 되돌린다.
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs 2000 ms after the first press, so a later press shows the toast again.
			mBackPressedOnce = false;
		}
	};
	private WebView mWebView;
	/**
	 * Set by the first back press when no history remains, and cleared by mHandler.
	 */
	private boolean mBackPressedOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // 웹뷰 설정
        mWebView = new WebView(this);
        FrameLayout frame = new FrameLayout(this);
        // The frame is added with addContentView and fills the window. The WebView inside it fills
        // the frame.
        addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        frame.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
        
        // 시작한 Intent의 data 주소를 연다
        mWebView.loadUrl(getIntent().getDataString());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if ( mWebView.canGoBack() )
			{
				mWebView.goBack();
				// Returning without calling super keeps the default back handling from closing the
				// activity.
				return false;
			}
			else if (mBackPressedOnce == false)
			{
				Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르시면 인터넷 창이 닫힙니다.", Toast.LENGTH_SHORT).show();
				mBackPressedOnce = true;
				// Example: a second press at 1.5 s closes the screen, but one at 2.5 s only shows
				// the toast again.
				mHandler.sendEmptyMessageDelayed(0, 2000);
				return false;
			}
			else
			{
				// Finishes, then also passes the key to super.
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
