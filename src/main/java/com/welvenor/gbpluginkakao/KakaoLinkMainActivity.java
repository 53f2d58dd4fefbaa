/*
 * Bridges Unity to KakaoLink and StoryLink sharing through one lazily created shared instance. The
 * constructor uses reflection to look up UnityPlayer's currentActivity field and its static
 * UnitySendMessage method. Every call then uses that activity as its context, and results go back
 * to a named Unity object. The underscore-prefixed entry points post their work to the UI thread.
 * The others run on whatever thread calls them.
 */
package com.welvenor.gbpluginkakao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class KakaoLinkMainActivity
{
	/**
	 * Receives every UnitySendMessage reply, so set it before any call that answers back.
	 */
	String unityTargetObjectName = "";
	
	private String encoding = "UTF-8";
	
    public Activity _activity;

    /**
     * These three stay null if the reflective lookup fails, and the methods below then fall back
     * to _activity or to logging.
     */
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
    private static KakaoLinkMainActivity m_instance = null; // 자기자신의 instance
	/**
	 * Lazy creation with no locking, so the first call should come from a single thread.
	 */
	public static KakaoLinkMainActivity instance()
	{
		if (m_instance == null)	// instance가 생성이 안되었을 경우에 생성
		{
			m_instance = new KakaoLinkMainActivity();
		}
		return m_instance;
   	}
    
    public KakaoLinkMainActivity()
    {
        try
        {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            // The lookup must be (String, String, String) to match UnitySendMessage(object,
            // method, message).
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
        		// The argument is ignored because the field is static. When it reads null, null is
        		// returned and _activity is not used.
        		Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
        		if (activity == null)
        			Log.e("Unity", "unity activity is null.");
        		return activity;
        	}
        	catch(Exception e)
        	{
        		Log.i("Unity", "com.welvenor.gbpluginkakao getActivity error : " + e.getMessage());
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
        	// Without the Unity class, the message is only logged.
        	Log.i("Unity", "UnitySendMessage: " + unityTargetObjectName + ", " + methodName + ", " + message);
        }
    }
    
    public void SetUnityTargetObjectName(final String objectName)
    {
    	// The name is set on the UI thread. A reply sent before this runnable runs still goes to
    	// the old name.
    	getActivity().runOnUiThread(new Runnable()
        {
    		public void run()
    		{
    			unityTargetObjectName = objectName;
    		}
        });
    }
    
    public void _isAvailableIntent()
    {
    	getActivity().runOnUiThread(new Runnable()
        {
    		public void run()
    		{
    			isAvailableIntent();
    		}
        });
    }
    
    /**
     * Replies "1" to OnIsAvailableIntent when the link check passes and "0" otherwise.
     */
    void isAvailableIntent()
    {
    	String ret = "0";
    	
		KakaoLink link = KakaoLink.getLink(getActivity().getApplicationContext());
		
		if (link.isAvailableIntent())
		{
			ret = "1";
		}
    		
    	UnitySendMessage("OnIsAvailableIntent", ret);
    }
    
    public void _sendUrlLink(final String linkUrl, final String msg, final String appName)
    {
    	getActivity().runOnUiThread(new Runnable()
        {
    		public void run()
    		{
    			try
    			{
    				sendUrlLink(linkUrl, msg, appName);
    			}
    			catch (PackageManager.NameNotFoundException e) {
    				// The missing-package failure from getPackageInfo is logged here because the
    				// UI-thread runnable cannot throw a checked exception.
    				Log.e("Unity", e.getMessage());   				
    			}
    		}
        });
	}
    
    public void sendUrlLink(String linkUrl, String msg, String appName) throws PackageManager.NameNotFoundException
	{
	    // '카카오링크' 인스턴스를 가져온다.
	    KakaoLink link = KakaoLink.getLink(getActivity().getApplicationContext());
	    
	    // 카카오톡 App인 설치되어있는지 확인 후 보내기 실행
	    if (!link.isAvailableIntent()) {
	        // The send is skipped with only a log entry, and nothing is sent back to Unity.
	        Log.e("Unity", "Not installed KakaoTalk.");
	        return;
	    }
	 
	    // The app's package name and its versionName from PackageManager are passed along with the
	    // caller's text. The charset is always UTF-8.
	    link.openKakaoLink(getActivity(),
	   		 linkUrl,
	   		 msg,
	        getActivity().getPackageName(), 
	        getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName, 
	        appName, 
	        encoding);
	}

    /**
     * 카카오톡으로 앱 실행정보를 전달하는 메소드이다.
     * 
     * 추가로 사용자가 정의한 AppData를 함께 전송하여 카카오톡 실행시 원하는 Activity로 연결 받을 수 있다.
     * @throws PackageManager.NameNotFoundException 패키지 정보를 찾지 못한 경우 예외 발생
     */
    public void sendAppData() throws PackageManager.NameNotFoundException
    {
        // 메타정보를 생성한다. (os, devicetype, installurl, executeurl) 
        final ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
        
        // Initial capacity 1 is only a hint, and the Hashtable grows to hold the four entries.
        final Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
        metaInfoAndroid.put("os", "android");                                     // os (android or ios)
        metaInfoAndroid.put("devicetype", "phone");                               // 기기 타입 (phone or pad)
        metaInfoAndroid.put("installurl", "market://details?id=com.kakao.talk"); // 설치 URL
        metaInfoAndroid.put("executeurl", "kakaoLinkTest://starActivity");        // 실행 URL
        final Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
        metaInfoIOS.put("os", "ios");                                             // os (android or ios)
        metaInfoIOS.put("devicetype", "phone");                                   // 기기 타입 (phone or pad)
        metaInfoIOS.put("installurl", "your iOS app install url");                // 설치 URL
        metaInfoIOS.put("executeurl", "kakaoLinkTest://starActivity");            // 실행 URL
 
        // 메타정보를 리스트에 담는다.
        metaInfoArray.add(metaInfoAndroid);
        // Android entry first, then iOS, so each platform can pick its own install and execute
        // targets.
        metaInfoArray.add(metaInfoIOS);
 
        // '카카오링크' 인스턴스를 가져온다.
        final KakaoLink link = KakaoLink.getLink(getActivity().getApplicationContext());
        
        // 카카오톡 App인 설치되어있는지 확인 후 보내기 실행
        if (!link.isAvailableIntent()) {
            // Returns before any package lookup, so no NameNotFoundException is possible in this
            // case.
            Log.e("Unity", "Not installed KakaoTalk.");
            return;
        }
 
        // Unlike sendUrlLink, the URL, message and app name are fixed here, and the platform list
        // is passed as the last argument.
        link.openKakaoAppLink(getActivity(),
                "http://link.kakao.com/?test-android-app", 
                "First KakaoLink Message for send app data.",
                getActivity().getPackageName(), 
                getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName, 
                "KakaoLink Test App",
                encoding, 
                metaInfoArray);
    }
    
    /**
     * 고정된 글 정보(제목, 설명, 대표 이미지)를 카카오스토리로 공유한다.
     * @throws PackageManager.NameNotFoundException 패키지 정보를 찾지 못한 경우 예외 발생
     */
    public void sendPostingLink() throws PackageManager.NameNotFoundException
    {
        // 공유할 글 정보(제목, 설명, 대표 이미지 등)를 만든다.
        final Map<String, Object> urlInfoAndroid = new Hashtable<String, Object>(1);
        // Values are Objects because imageurl is a String array while the other entries are plain
        // strings.
        urlInfoAndroid.put("title", "(광해) 실제 역사적 진실은?");                                               // 제목
        urlInfoAndroid.put("desc", "(광해 왕이 된 남자)의 역사성 부족을 논하다.");                              // 설명
        // A single-element array carries one image.
        urlInfoAndroid.put("imageurl", new String[]{"http://m1.daumcdn.net/photo-media/201209/27/ohmynews/R_430x0_20120927141307222.jpg"});  // 이미지
        urlInfoAndroid.put("type", "article");                                                                  // 타입
 
        // '카카오스토리' 인스턴스를 가져온다.
        final StoryLink link = StoryLink.getLink(getActivity().getApplicationContext());
        
        // 카카오스토리 App인 설치되어있는지 확인 (URL)
        if (!link.isAvailableIntent()) {
            // Only a log entry is written when the check fails, and the method returns early.
            Log.e("Unity", "Not installed KakaoStory.");
            return;
        }
 
        // 카카오스토리로 link 데이터를 전송한다.
        link.openKakaoLink(getActivity(),
                "http://m.media.daum.net/entertain/enews/view?newsid=20120927110708426", 
                getActivity().getPackageName(), 
                getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName, 
                "미디어디음",
                encoding, 
                urlInfoAndroid);
    }
    
    /**
     * The StoryLink check gates the picker, but the link object is not used after that.
     */
    public void sendPostingImage() throws PackageManager.NameNotFoundException
    {
    	// '카카오스토리' 인스턴스를 가져온다.
        StoryLink link = StoryLink.getLink(getActivity().getApplicationContext());
        
        // 카카오스토리 App인 설치되어있는지 확인 (URL)
        if (!link.isAvailableIntent()) {
            Log.e("Unity", "Not installed KakaoStory.");
            return;
        }
    	
    	// ACTION_PICK with an image MIME type and the external media URI asks the user to choose a
    	// gallery image.
    	Intent i = new Intent(Intent.ACTION_PICK);
    	i.setType("image/*");
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 0 comes back to the Unity activity's onActivityResult, because that is the
        // activity that started the picker.
        getActivity().startActivityForResult(i, 0);
    }
}
