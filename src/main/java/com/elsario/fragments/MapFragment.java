/*
 * Shows the dispatch server's client pages in a WebView, logged in with the number and pin that
 * the login screen stored. onCreateView reads those values before building the first page address,
 * and a cover image stays up until 1.5 seconds after a page finishes loading. Through the
 * AndroidFunction bridge the page can select side-drawer items. Links to the server stay in the
 * WebView, while other http, https, tel and mailto links go to outside apps. The drawer and push
 * registration are set up in onActivityCreated, after the view exists.
 */
package com.elsario.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsario.DataStorage;
import com.elsario.DetectConnection;
import com.elsario.MainActivity;
import com.elsario.amaliadart.R;
import com.elsario.drawer.TheDrawer;
import com.elsario.push.PushRegistrator;

public class MapFragment extends Fragment {
	
	public final static String TAG = "com.autotaxi";
	// The dispatch server whose pages the map shows
	final static String SERVER_HOST = "api.dispatch.example";

	public static MapFragment newInstance(DataStorage dataStorage){
		MapFragment fragment = new MapFragment();
		fragment.setInitialData(dataStorage);
		return fragment;
	}
	
	DataStorage dataStorage;
	public View rootView;
	
	MainActivity mainActivity;
	Context mainContext;

	ImageButton btInfo;
	ImageButton btMenu;
	
	TextView tvLogo;
	private WebView wvMap;
	TheDrawer theDrawer;
	
	/**
	 * Credentials read from storage when the view is created and sent with every page request.
	 */
	String number="";
	String pin ="";
	
	PushRegistrator pushRegistrator;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mapscreen, container, false);
		
		mainContext = getActivity();
		mainActivity = (MainActivity) mainContext;
		// A fragment that the system recreates has lost the storage handed to newInstance
		if ( dataStorage == null ){
			dataStorage = new DataStorage(mainContext);
		}

		setMapCoverBackground();
		
		tvLogo = (TextView) rootView.findViewById(R.id.tvTitle);
		
		tvLogo.setText(getString(R.string.app_name));

		// Read before setupWebview and loadOnWebview, because getUrl puts them into the address.
		number = dataStorage.getData("number");
		pin = dataStorage.getData("userpin");
		
		setupWebview();
		loadOnWebview("map");
		
		setMenuButtonListener();
		setInfoButtonListener();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// Created once per fragment instance, so a recreated view keeps the same drawer.
		// changeMenu and the menu button both use it.
		if ( theDrawer == null ){
			theDrawer = new TheDrawer( mainContext );
		}
		initiatePushNotifications();
	}
	
	private void initiatePushNotifications(){
		if ( pushRegistrator == null && ( number != null || pin != null) ) {
		   new PushRegistrator(mainContext).registerPushNotifications(number, pin);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebview(){
		wvMap = (WebView) rootView.findViewById(R.id.webview);
		setGeolocationPreferences(wvMap);
		setWebviewLoadListener(wvMap);
		// Wide viewport together with overview mode fits the page's width to the screen.
		wvMap.getSettings().setLoadWithOverviewMode(true);
		wvMap.getSettings().setUseWideViewPort(true);
		wvMap.getSettings().setDomStorageEnabled(true);
		// The page can call the bridge's @JavascriptInterface methods as AndroidFunction, but only
		// because JavaScript is switched on as well.
		wvMap.addJavascriptInterface(new MyJavaScriptInterface(mainContext), "AndroidFunction");
		wvMap.getSettings().setJavaScriptEnabled(true);
	}
	
	public class MyJavaScriptInterface {
	    
	    Context mContext;
	    
	    /** Instantiate the interface and set the context */
	    MyJavaScriptInterface(Context c) {
	        mContext = c;
	    }
	 
	    @JavascriptInterface
	    public void changeMenu( String menuIndex ) {
	    	// Text that is not a number throws NumberFormatException here on the bridge thread,
	    	// before anything reaches the UI.
	    	final int position = Integer.parseInt(menuIndex);
	    	// The page calls in on the WebView's JavaBridge thread; the drawer's views belong to the UI thread
	    	mainActivity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			// getChildAt counts only list rows currently attached, so it can return null
	    			// for a row scrolled out of view. The click itself uses a fresh row view from
	    			// the adapter.
	    			theDrawer.newSelectedView = theDrawer.mDrawerList.getChildAt(position);
	    			theDrawer.mDrawerList.performItemClick(theDrawer.mDrawerList.getAdapter().getView(position, null, null) ,position, theDrawer.mDrawerList.getAdapter().getItemId(position));
	    		}
	    	});
	    }
	}
	
	/**
	 * Without a connection it shows a toast, skips the load and returns false. It returns true
	 * once the load has started.
	 */
	public boolean loadOnWebview(String page){
		if ( !DetectConnection.checkInternetConnection(mainContext) ) {
			Toast toast = Toast.makeText(mainContext, getString(R.string.no_internet), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		wvMap.loadUrl(getUrl(page));
		return true;
	}
	
	public void reloadWebview(){
		if ( DetectConnection.checkInternetConnection(mainContext) ) {
			// Offline, nothing happens and the user gets no message, unlike loadOnWebview.
			wvMap.reload();
		}
	}
	
	public void setGeolocationPreferences( WebView webView){
		
		webView.setWebChromeClient(new WebChromeClient() {
			 // The permission is not retained, so each request is decided again, and pages from
			 // any other host are refused.
			 public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				    // Only the dispatch server's pages get the location
				    callback.invoke(origin, SERVER_HOST.equals(Uri.parse(origin).getHost()), false);
				 }
			});
	}
	
	public void setWebviewLoadListener(final WebView webview){
		
		webview.setWebViewClient(new WebViewClient() {

			// Returns true for every address, so the WebView never navigates on its own. tel opens
			// the dialer, mailto a mail composer, and http and https are sorted by host. Any other
			// scheme is dropped.
			@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        if (url.startsWith("tel:")){
			        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			            startActivity(intent);
			        }else if (url.startsWith("mailto:")){
			        	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			            startActivity(intent);
			        }else if ( url.startsWith("http:") || url.startsWith("https:") ) {
			        	// The dispatch server's pages stay here with AndroidFunction; other sites open in the browser
			        	if ( SERVER_HOST.equals(Uri.parse(url).getHost()) ){
			        		view.loadUrl(url);
			        	}else{
			        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			        	}
			        }
			        return true;
			}

		  @Override
		  public void onPageFinished(WebView view, String url) {

		    // One-shot 1.5 second timer. The tick interval equals the duration, so only onFinish
		    // matters.
		    new CountDownTimer(1500, 1500) {
		    	public void onTick(long millisUntilFinished) {} 
		    	public void onFinish() { 
		    		if ( 	mainContext != null ){
		    			dismissCoverIfOpen(); 
		    		} 
		    	} 
		    }.start();
		  }
		});
	}
	
	/**
	 * Only the first call after the view is created animates. Later page loads find the cover gone
	 * and do nothing.
	 */
	public void dismissCoverIfOpen(){
		ImageView cover = (ImageView) rootView.findViewById(R.id.cover);
		if ( cover.getVisibility() == View.VISIBLE ) {
			cover.startAnimation(AnimationUtils.loadAnimation(mainContext, R.anim.slide_out_bottom));
			cover.setVisibility(View.GONE);
		}
	}
	
	private void setMenuButtonListener(){
		btMenu = (ImageButton) rootView.findViewById(R.id.bt_menu);
		btMenu.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				// Uses theDrawer created in onActivityCreated and opens it from the left edge.
				theDrawer.drawer.openDrawer(Gravity.LEFT);
			}
		});
	}
	
	private void setInfoButtonListener(){
		btInfo = (ImageButton) rootView.findViewById(R.id.bt_info);
		btInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.whichFragmentToDisplay("INFO");
			}
		});
	}
	
	private void setMapCoverBackground(){
		ImageView cover = (ImageView) rootView.findViewById(R.id.cover);
		// Drawable chosen by name, welcome_ followed by the system language. getIdentifier yields
		// 0 if it does not exist.
		String imagesName =  "welcome_" + MainActivity.getSystemLanguage();
        Log.d(TAG, "Image name: " + imagesName);
        cover.setImageResource(getResources().getIdentifier(imagesName, "drawable", mainActivity.getPackageName()));
	}
	
	private void setInitialData(DataStorage dataStorage){
		this.dataStorage = dataStorage;
	}
	
	public String getNumber(){
		return this.number;
	}
	
	public String getPin(){
		return this.pin;
	}
	
	/**
	 * Builds the address from the path segments develop, scripts, elsario2, client and the page
	 * name, for example map, with number, userpin, agent and language as query parameters.
	 * Uri.Builder encodes each value, so no manual encoding is needed here.
	 */
	private String getUrl(String page){
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http")
		  .authority(SERVER_HOST)
		  .appendPath("develop")
		  .appendPath("scripts")
		  .appendPath("elsario2")
		  .appendPath("client")
		  .appendPath(page)
		  .appendQueryParameter("number", number)
		  .appendQueryParameter("userpin", pin)
		  .appendQueryParameter("agent", getAgent())
		  .appendQueryParameter("language", MainActivity.getSystemLanguage());
		
		String url = builder.build().toString();
	
		Log.e(TAG , "Url for page: " + page );
		
		return url;
	}
	
	private String getAgent(){
		// test account number uses the development agent
		if ( getNumber().equals("301234567890") ){
			return "develop";
		}else{
			return getString(R.string.agent);
		}
	}
	
}
