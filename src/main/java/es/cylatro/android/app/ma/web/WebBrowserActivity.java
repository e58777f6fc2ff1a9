/*
 * Runs an accessible web browser screen around an AccessibleWebView: the extra-initialization step
 * prepares a JavaScript file, which ActivityBuildUI later hands to the view together with this
 * activity as its listener. ActivityUIReady picks the first page, and the quick menu then drives
 * navigation, the address dialog, in-page search and downloads. Downloads pass through a
 * confirmation dialog and then go either to another app via ACTION_VIEW or to WebDownloadService,
 * whose status messages return through a Messenger to the single Handler at the end. The
 * isThisDownload flag links the download listener to onWebPageCompleted, which reads the page
 * aloud and stores the last address.
 */
package es.cylatro.android.app.ma.web;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;
import es.cylatro.android.lib.accessibility.view.AccessibleWebViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implement a web browser with AccessibleWebView
 *
 */
public class WebBrowserActivity extends AccessibleStandardActivity implements AccessibleWebViewListener 
{
	/**
	 * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog for the address bar
	 * dialog.
	 */
	private static final int		DIALOG_ADDRESS					= 1;
	
	private AccessibleWebView		webView							= null;
	private View					progressView					= null;
	private ProgressBar				progressBar						= null;
	/**
	 * Mirrors the progress view's visibility so show and hide only animate on a real change, and
	 * so updateProgress touches the bar only while it is on screen.
	 */
	private boolean					isShowingProgressBar			= false;
	
	private boolean					prevFocus						= false;
	/**
	 * Stays null until ActivityPerformExtraInitialization runs; ActivityBuildUI passes whatever it
	 * holds at that moment to the web view.
	 */
	private String					javaScriptFile					= null;
	
	// Quick menu options
	private static final int		COMMAND_BACK					= 1;
	private static final int		COMMAND_FORWARD					= 2;
	private static final int		COMMAND_RELOAD					= 3;
	private static final int		COMMAND_STOP					= 4;
	private static final int		COMMAND_ADDRESSBAR				= 6;
	private static final int		COMMAND_GOHOME					= 7;
	private static final int		COMMAND_SEARCH					= 8;
	private static final int		COMMAND_EXIT					= 9;
	private static final int		COMMAND_DOWNLOADCURRENT			= 10;
	private static final int		COMMAND_OPENDOWNLOADFOLDER		= 11;
	/**
	 * These two codes stand apart from the browser commands and from the -1 used for the browser
	 * submenu header, so ActivityQuickMenuOptionSelected can tell every entry apart.
	 */
	private static final int		COMMAND_MANAGEDOWNLOAD			= 1449;
	private static final int		COMMAND_CANCELDOWNLOADS			= 1450;
	
	NotificationManager				mNotificationManager		= null;
	/**
	 * Set when the web view reports a download instead of a page, and read and cleared in
	 * onWebPageCompleted. While it is set, that method drops the last history entry and restores
	 * the saved focus instead of storing the URL as the last address.
	 */
	private boolean					isThisDownload				= false;
	
	/**
	 * Assigned only in ActivityQuickMenuShow and in the periodic-announce branch of the handler.
	 * openDownloadFolder reads dm, so it depends on one of those having run first.
	 */
	private DownloadManager 		dm							= null;
	ArrayList<DownloadManager.Download>	downList				= null;
	Messenger						messenger					= null;
	
	@Override
	protected void ActivityPreInitialize()
	{
		setInitializationIcon(R.drawable.web_icon);
		
		// Use activity's extra initialization for preparing javascript files without blocking the activity
		setExtraInitialization(true);
		
		addConfigurationPage(R.xml.web_preferences);
	}
	
	@Override
	protected void ActivityPerformExtraInitialization()
	{
		// Shows a progress message while the script is prepared, because this step runs during
		// initialization rather than after the UI is up.
		accessibleActivityUtil.notifyProgressText(getString(R.string.web_progress_loading_script));
		
		// Prepare javascript file to be loaded in pages
		javaScriptFile = AccessibleWebView.TranslateJavaScriptFile(this, false);
	}
	
	@Override
	public void ActivityBuildUI()
	{
		setContentView(R.layout.web_main);

		// Create progress view
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Inflate the progress view
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so its layout parameters come from addContentView below. That
		// call lays the bar over the web_main content rather than inside it.
		progressView = factory.inflate(R.layout.web_progress, null);
		// Make progress view not focusable
		progressView.setFocusable(false);
		// Set the progress view into activity's window
		getWindow().addContentView(progressView, layoutParams);
		// Hide the view for now
		progressView.setVisibility(View.INVISIBLE);
		
		progressBar = (ProgressBar)progressView.findViewById(R.id.web_progressbar);

		webView = (AccessibleWebView)findViewById(R.id.web_webview);
		// The view reports progress, completion and address-bar requests back through this
		// activity's listener methods (showProgressBar, updateProgress, onWebPageCompleted,
		// showAddressBar).
		webView.setWebListener(this);
		webView.setJavaScriptFile(javaScriptFile);
		
		mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Called when the web view meets content it passes on as a download. The flag is raised
		// before the dialog opens, so the page-completed handling triggered by either dialog
		// button treats this load as a download.
		webView.setDownloadListener(new DownloadListener()
		{
			
			public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, final String downloadMimetype, long contentLength)
			{
				Log.e("Web", "WebBrowserActivity OnDownloadStart args : " + userAgent + " " + contentDisposition + " " + contentLength);
				
				isThisDownload = true;
				final String url = downloadUrl;
				final String mimetype = downloadMimetype;
				// guessFileName builds the name from the Content-Disposition header, the URL and
				// the MIME type; for example a URL ending in /doc.pdf with no disposition header
				// gives doc.pdf.
				final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
				
				initDownload(url,filename,mimetype);
				
				
			}
		} );
		
		webView.requestFocus(1234);
	}
	
	
	
	/**
	 * Builds the confirmation box inside runOnUiThread, so the dialog is always created on the UI
	 * thread; if the caller is already on that thread, the runnable runs at once.
	 */
	private void initDownload(final String url, final String filename,final String mimetype)
	{
		
		runOnUiThread(new Runnable()
		{
			
			public void run()
			{
				
				 accessibleActivityUtil.messageBox(0, getString(R.string.web_app_name), getString(R.string.web_download_confirm)+" "+filename+" ?",
			               getString(android.R.string.ok), getString(android.R.string.cancel),
			               new DialogInterface.OnClickListener() 
			               {
			                  public void onClick(DialogInterface dialog, int which) 
			                  {
			                	  try{
				                	  	// If this app is the default ACTION_VIEW handler for the
				                	  	// type, an ACTION_VIEW intent would resolve back to this
				                	  	// app, so the file goes to the download service. Otherwise
				                	  	// the systemdownload preference (default false) chooses
				                	  	// between handing the URL to another app and using the
				                	  	// service.
				                	  	if (isMyBrowserDefault(mimetype, url)){
		                					fileDownload(url,filename,mimetype);
		                				}else{
		                					SharedPreferences prefs = getSharedPreferences();
		                					if (prefs.getBoolean("access_webbrowserprefs_systemdownload", false)){
			                					Intent i = new Intent ( Intent.ACTION_VIEW);
				                				Log.e("Web", "Download file's Mimetype " + mimetype);
				                				i.setType(mimetype);
				                				i.setData(Uri.parse(url));
			                					// An ActivityNotFoundException from this call is
			                					// caught below and only logged.
			                					startActivity(i);    	 
		                					}else{
		                						fileDownload(url,filename,mimetype);
		                					}                					
		                				}
		                				
			                		}catch(Exception e){
			                			Log.e("Web", "WebBrowserActivity OnDownloadStart Exception : "+e);
				                    }
			                	  // OK and Cancel both end in onWebPageCompleted, so
			                	  // isThisDownload is consumed and cleared whichever button is
			                	  // pressed.
			                	  onWebPageCompleted();
				            	  
				              }				              
			               },
			               new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                	 onWebPageCompleted();
			                  }
			               },true);				
			}
		});		 				
		
	}
	
	/**
	 * True only when the default ACTION_VIEW handler for this MIME type and URL belongs to this
	 * package. A chooser, another app or no handler at all gives false.
	 */
	boolean isMyBrowserDefault(String mimetype, String url){
		boolean result = false;
		String myPackageName = getPackageName();
		
		Intent i = new Intent ( Intent.ACTION_VIEW);
		i.setType(mimetype);
		i.setData(Uri.parse(url));
		
		// With flags 0, resolveActivity returns the chooser rather than a real app when several
		// apps match, so that case also counts as not default.
		ResolveInfo res = getPackageManager().resolveActivity(i, 0);
		
	    if ((res != null) && (res.activityInfo != null)) {
	      if (res.activityInfo.packageName.equals(myPackageName)) {
	        result = true;
	      } 
	    } 

		return result;
	}
	
	/**
	 * Hands one download to WebDownloadService. The URL travels under the "message" extra, and -1
	 * is passed as "downloadid".
	 */
	protected void fileDownload(String url, String filename, String mimetype){
		Intent intent = new Intent(this, WebDownloadService.class);
		// Every download gets its own Messenger, but all of them wrap the same handler, so reports
		// from all downloads arrive in one handleMessage.
		Messenger messenger = new Messenger(handler);
		intent.putExtra("MESSENGER", messenger);
		intent.putExtra("fileName", filename);
		intent.putExtra("message", url);
		intent.putExtra("mimeType", mimetype);
		intent.putExtra("downloadid", -1);
		startService(intent);

	}
	
	@Override
	protected boolean ActivityUIReady()
	{
		Intent intentData = getIntent();
		
		// Announce what are we doing
		SpeechClient speechClient = getSpeechClient(); 
		if (speechClient != null)
		{
			speechClient.speak(40, getTitle().toString());
		}
		
		// According to the invoking intent, load an URL or the requested page
		if ((intentData != null) && (intentData.getAction() != null) && (intentData.getAction().equals(Intent.ACTION_VIEW)) && (intentData.getData() != null))
		{
			// An ACTION_VIEW intent with data takes precedence over everything else. Next comes a
			// "url" extra, then the remembered last address, and finally the home page; every
			// branch returns true.
			String url = intentData.getData().toString();
			
			if (url.startsWith("content:"))
			{
				String mimeType = intentData.resolveType(getContentResolver());
				
				if (mimeType != null)
				{
					// Append the resolved MIME type to the URL
					url += "?" + mimeType; 
				}
			}

			webView.loadUrlCF(url);
			return true;
		}
		
		String page = null;
		if (intentData != null)
		{
			page = intentData.getStringExtra("url");
		}
			
		if (page == null)
		{
			// No page requested
			SharedPreferences prefs = getSharedPreferences();
			// The remember-last-address preference defaults to true. An empty or missing saved
			// address falls through to goHome.
			if ((prefs != null) && (prefs.getBoolean("access_webbrowserprefs_rememberlastaddress", true) == true))
			{
				// Load last accessed page
				String lastAddress = prefs.getString("access_webbrowserprefs_lastaddress", null);
				if ((lastAddress != null) && (lastAddress.length() > 0))
				{
					if (!lastAddress.contains("://"))
					{
						// By default use "http" protocol if none
						lastAddress = "http://" + lastAddress;
					}
					webView.loadUrlCF(lastAddress);
					return true;
				}
			}
			
			// Load default home page
			goHome();
			return true;
		}

		if (!page.contains("://"))
		{
			// By default use "http" protocol if none
			page = "http://" + page;
		}
		
		webView.loadUrlCF(page);
		
		return true;
	}
	
	private void goHome()
	{
		SharedPreferences prefs = getSharedPreferences();
		String homePage = prefs.getString("access_webbrowserprefs_homepage", getString(R.string.access_custom_webbrowserhomedefault));
		
		if (!homePage.contains("://"))
		{
			// By default use "http" protocol if none
			homePage = "http://" + homePage;
		}
		
		webView.loadUrlCF(homePage);
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// The search key opens the address dialog instead of the platform search; returning false
		// signals that no system search was started.
		showDialog(DIALOG_ADDRESS);
		return false;
	}

	@Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu)
	{
		
		// The menu is rebuilt on every showing. The download-manager entry appears only while the
		// download list is non-empty.
		dm = DownloadManager.getDownloadManager();
		downList = dm.getDownloadList();
		
		Log.e("Web","Downloading: "+dm.getActiveDownloads()+" files. Total: "+downList.size());
		if (downList.size()>0){
			quickMenu.addOption(COMMAND_MANAGEDOWNLOAD, getString(R.string.web_quickmenu_command_canceldownloadmenu));	
		}
		String currentURL = webView.getUrl();
		if (currentURL != null && currentURL.length()>0){
			// The download-current entry appears only when the last path segment has an extension
			// that MimeTypeMap knows. For example, .../files/report.pdf gives filename report.pdf,
			// extension pdf and a MIME type, so the entry appears. A URL ending in / gives an
			// empty name. For .../page, lastIndexOf(".") is -1, so the whole name page is looked
			// up as the extension.
			String filename = currentURL.substring(currentURL.lastIndexOf("/")+1);
			if (filename != null && filename.length()>0){
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(filename.lastIndexOf(".")+1));
				if (mimetype != null && filename.length()>0){
					quickMenu.addOption(COMMAND_DOWNLOADCURRENT, getString(R.string.web_quickmenu_command_downloadcurrent));
				}
			}
		}
		
		quickMenu.addOption(COMMAND_OPENDOWNLOADFOLDER, getString(R.string.web_quickmenu_command_opendownloadfolder));
		
		// The browser submenu header is added with code -1, which matches no case in
		// ActivityQuickMenuOptionSelected.
		quickMenu.addOption(COMMAND_ADDRESSBAR, getString(R.string.web_quickmenu_command_addressbar));
		// Browser submenu
		AccessibleOptionsMenuItem browserMenu = quickMenu.addOption(-1, getString(R.string.web_quickmenu_command_browsermenu));
		browserMenu.addOption(COMMAND_SEARCH, getString(R.string.web_quickmenu_command_search));
		browserMenu.addOption(COMMAND_GOHOME, getString(R.string.web_quickmenu_command_gohome));
		browserMenu.addOption(COMMAND_STOP, getString(R.string.web_quickmenu_command_stop));
		browserMenu.addOption(COMMAND_BACK, getString(R.string.web_quickmenu_command_back));
		browserMenu.addOption(COMMAND_FORWARD, getString(R.string.web_quickmenu_command_forward));
		browserMenu.addOption(COMMAND_RELOAD, getString(R.string.web_quickmenu_command_reload));
		return true;
	}
	
	@Override
	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu quickMenu)
	{
		if (webView.getUseBackButton() == true)
		{
			// Easy way to exit webbrowser if using back button is enabled
			quickMenu.addOption(COMMAND_EXIT, getString(R.string.web_exit));
		}
	}

	@Override
	public void ActivityQuickMenuOptionSelected(int optionCode)
	{
		switch(optionCode)
		{
			case COMMAND_BACK:
				// Back and forward are guarded by canGoBack and canGoForward, so choosing them at
				// either end of the history does nothing.
				if (webView.canGoBack())
				{
					webView.goBack();
				}
				break;

			case COMMAND_FORWARD:
				if (webView.canGoForward())
				{
					webView.goForward();
				}
				break;
				
			case COMMAND_RELOAD:
				webView.reload();
				break;
				
			case COMMAND_STOP:
				webView.stopLoading();
				break;
				
			case COMMAND_GOHOME:
				goHome();
	    		break;
	    		
			case COMMAND_EXIT:
				finish();
				return;
			case COMMAND_ADDRESSBAR:
				showDialog(DIALOG_ADDRESS);
	    		break;

			case COMMAND_SEARCH:
	    		startWebSearch();
	    		break;
	    		
			case COMMAND_DOWNLOADCURRENT:
				// Same name and MIME derivation as in ActivityQuickMenuShow, repeated here because
				// the page may have changed since the menu was built.
				String currentURL = webView.getUrl();
				if (currentURL != null && currentURL.length()>0){
					final String filename = currentURL.substring(currentURL.lastIndexOf("/")+1);
					final String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(filename.lastIndexOf(".")+1));	
					final String url = currentURL;
					accessibleActivityUtil.messageBox(0, getString(R.string.web_app_name), getString(R.string.web_download_confirm)+" "+filename+" ?",
		               getString(android.R.string.ok), getString(android.R.string.cancel),
		               new DialogInterface.OnClickListener() 
		               {
		                  public void onClick(DialogInterface dialog, int which) 
		                  {
		                	  try{
			                	  	// Same routing as in initDownload. Unlike that path,
			                	  	// isThisDownload stays false and neither button calls
			                	  	// onWebPageCompleted, so the history and the saved address
			                	  	// stay as they are.
			                	  	if (isMyBrowserDefault(mimetype, url)){
	                					fileDownload(url,filename,mimetype);
	                				}else{
	                					SharedPreferences prefs = getSharedPreferences();
	                					if (prefs.getBoolean("access_webbrowserprefs_systemdownload", false)){
		                					Intent i = new Intent ( Intent.ACTION_VIEW);
			                				Log.e("Web", "Download file's Mimetype " + mimetype);
			                				i.setType(mimetype);
			                				i.setData(Uri.parse(url));
		                					startActivity(i);    	 
	                					}else{
	                						fileDownload(url,filename,mimetype);
	                					}                					
	                				}
			                		}catch(Exception e){
			                			Log.e("Web", "WebBrowserActivity OnDownloadStart Exception : "+e);
				                    }
			                	  
			                	  
			              }				              
		               },
		               new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int which) {
		                  }
		               },true);				
				}
				break;
				
			case COMMAND_OPENDOWNLOADFOLDER:
				openDownloadFolder();
				break;
				
			case COMMAND_MANAGEDOWNLOAD:
				//Open the activity to manage Downloads.
				try{
					// Starts the download manager screen by explicit class name inside this
					// package with FLAG_ACTIVITY_NEW_TASK; any exception is swallowed.
					Intent myIntent = new Intent();
			           myIntent.setClassName(this.getApplicationContext().getPackageName(), WebDownloadManagerActivity.class.getName());   
			           myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			           startActivity(myIntent);
				}catch(Exception e){}
			
		}
	}
	
	private void openDownloadFolder(){
		// A package name containing "webbrowseren" selects a generic ACTION_GET_CONTENT on the
		// download path. Any other name targets an explicit file-browser component in another
		// package, passing the path and onlyNotes "no", and logs the error if that component is
		// missing.
		if (!this.getPackageName().contains("webbrowseren")){
			Intent downloadfolderIntent = new Intent();
			downloadfolderIntent.setClassName("es.cylatro.android.app.ma.files", "es.cylatro.android.app.ma.files.MAFilesActivity");
			downloadfolderIntent.putExtra("path", dm.getDownloadPath());
			downloadfolderIntent.putExtra("onlyNotes", "no");
			try{
				startActivity(downloadfolderIntent);
			}catch(ActivityNotFoundException e){
				Log.e("Web", "Error launching intent.");
			}
		}else{
			 Intent downloadFolderIntent = new Intent(Intent.ACTION_GET_CONTENT);
			 downloadFolderIntent.setDataAndType(Uri.fromFile(new File(dm.getDownloadPath())), "file/*");
			 startActivity(downloadFolderIntent);
		}
		
	}
	
	private void startWebSearch()
	{
		// Only non-empty text reaches the web view, trimmed; cancelling or submitting nothing
		// leaves the page unchanged.
		AccessibleActivityUtil.TextPromptListener promptListener = new AccessibleActivityUtil.TextPromptListener()
		{
			public void onPromptResult(String text)
			{
				Log.v("EDIT", "onPromptResult: " + text);
				
				if ((text != null) && (text.length() > 0))
				{
					webView.startSearch(text.trim());
				}
			}
		};

		accessibleActivityUtil.messagePrompt(0, "Search", "Enter text to find", 
							getString(android.R.string.yes), getString(android.R.string.no), 
							promptListener,
	                        new DialogInterface.OnClickListener()
							{
	            				public void onClick(DialogInterface dialogInterface, int whichButton)
	            				{
	            					return;
	        					}
	                        },
	                        true);
	}
	
	public void onQuickMenuDismissed()
	{
	}

    public void gotoURL(String url)
    {
	webView.loadUrlCF(url);
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The platform creates this managed dialog once per id and reuses it, so per-showing data
		// is set in onPrepareDialog instead.
		Dialog d = null;
		
		switch(id)
		{
			case DIALOG_ADDRESS:
				d = new WebAddressDialog(this);
					
				break;
				
			default:
				break;
		}
		
		return d;
	}

	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		
		// Before the UI is built webView is still null, so the dialog is left untouched. Any
		// exception while filling in the current page and title is ignored.
		if ((dialog == null) || (webView == null)) return;
		
		switch(id)
		{
			case DIALOG_ADDRESS:
				try
				{
					((WebAddressDialog)dialog).setCurrentPage(webView.getUrl(), webView.getTitle());
				}
				catch(Exception exc)
				{
					break;
				}
				break;
		}
	}
	
	public void showProgressBar()
	{
		
		// Each new showing restarts the bar at 0 and slides the view in; calls while the bar is
		// already shown do nothing.
		if (isShowingProgressBar == false)
		{	
			progressView.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progressView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
			isShowingProgressBar = true;
		}
	}
	
	public void hideProgressBar()
	{
		if (isShowingProgressBar == true)
		{
			progressView.setVisibility(View.INVISIBLE);
			progressView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
			isShowingProgressBar = false;
		}
	}
	
	public boolean updateProgress(int value)
	{
		if (isShowingProgressBar == true)
		{
			progressBar.setProgress(value);
		}
		
		// Returns the inverse of the notifyprogress preference: with the default true it returns
		// false, and it returns true only when the user has turned that preference off.
		return !getSharedPreferences().getBoolean("access_webbrowserprefs_notifyprogress", true);
	}

	
	public void onWebPageCompleted()
	{
		Log.e("Web", "WebBrowserActivity OnWebPageCompleted 1");
		SharedPreferences prefs = getSharedPreferences();
		BrailleClient brailleClient = getBrailleClient();
		SpeechClient speechClient = getSpeechClient();
		
		// The page is read on from the current position only when auto-read is on (default true)
		// and no braille display is enabled. Otherwise speech is stopped and only the current
		// element is read.
		if ((prefs.getBoolean("access_webbrowserprefs_autoreadondownload", true) == true)&&
				((brailleClient == null) || (brailleClient.isBrailleEnabled() == false)))
		{
			webView.readFromCurrentPosition();
		}
		else
		{
			if (speechClient != null)
			{
				speechClient.stop(20);
			}
			webView.readCurrentElement();
		}
		
		// With the reset preference (default true) the jump mode goes back to elements. Otherwise
		// the current mode is set again.
		if (prefs.getBoolean("access_webbrowserprefs_resetnavigation", true) == true)
		{
			// Reset jump mode
			webView.setJumpMode(AccessibleWebView.JUMP_ELEMENTS);
		}
		else
		{
			// Reset to config current jump mode
			webView.setJumpMode(webView.getJumpMode());
		}
		

		String currentURL = webView.getUrl();
		Log.e("Web", "Download detected? " + isThisDownload);
		// For a download the navigation did not produce a page, so the history entry is removed
		// and the saved focus restored instead of recording the address. The flag is cleared
		// afterwards in both cases.
		if (isThisDownload == true)
		{
			webView.removeLastFromHistory();
			Log.e("MAJS","WEB - Should set focus on "+webView.getCurrentFocusSaved()+ " element");
			webView.setCurrentFocusSaved();
			
		}
		else if (currentURL != null && currentURL.length() > 0)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString("access_webbrowserprefs_lastaddress", currentURL);
			// commit writes the address synchronously, so it is already stored when
			// ActivityUIReady next reads it.
			prefsEdit.commit();
		}
		isThisDownload = false;
		
		
	}
	
	public void showAddressBar()
	{
		showDialog(DIALOG_ADDRESS);
	}

	@Override
	protected boolean ActivityFocusChanged(boolean hasFocus)
	{
		// On regaining window focus, pending speech is stopped, focus goes back to the web view
		// and the view is spoken again; losing focus does nothing.
		if (hasFocus)
		{
	        SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				speechClient.stop(10);
			}
			
			webView.requestFocus(1234);
			webView.speak(10);
		}
		
		return true;
	}

	public void ActivitySharedPreferenceChanged(SharedPreferences prefs, String key)
    {
		// A null key applies every setting in one call; otherwise only the setting whose key
		// changed is pushed to the web view.
		if ((key == null) ||
				(key.compareTo("access_webbrowserprefs_zoomlevel") == 0))
		{
			// The zoom preference is stored as a percent string and divided by 100, so the default
			// "125" gives 1.25f. A non-numeric value makes new Integer throw
			// NumberFormatException.
			webView.setZoomScale((float)(new Integer(prefs.getString("access_webbrowserprefs_zoomlevel", "125")))/100.0f);
		}

		if ((key == null) ||
				(key.compareTo("access_webbrowserprefs_singlecolumn") == 0))
		{
			webView.setSingleColumn(prefs.getBoolean("access_webbrowserprefs_singlecolumn", true));
		}

		if ((key == null) ||
			(key.compareTo("access_webbrowserprefs_touchasarrows") == 0))
		{
			webView.setTouchAsArrows(prefs.getBoolean("access_webbrowserprefs_touchasarrows", true));
		}
		
		if ((key == null) ||
			(key.compareTo("access_webbrowserprefs_usebackbutton") == 0))
		{
			webView.setUseBackButton(prefs.getBoolean("access_webbrowserprefs_usebackbutton", false));
		}
		
		if ((key == null) ||
			(key.compareTo("access_webbrowserprefs_forcedesktop") == 0))
		{
			webView.setForceDesktopView(prefs.getBoolean("access_webbrowserprefs_forcedesktop", false));
		}
    }
	
	// Handle messages from the download service
    private Handler handler = new Handler()
    {
    	// The handler is built as the activity is constructed, so it belongs to the main thread's
    	// looper, and service messages are handled on the UI thread, where speaking and starting
    	// activities are done.
    	@Override
        public void handleMessage(Message msg)
    	{
        	Bundle bundle = msg.getData();
        	SpeechClient speechClient = getSpeechClient();
        	SharedPreferences prefs = getSharedPreferences();
        	
        	// Check what to do
            switch (msg.what)
            {
            	// Result reports are only logged, and only when arg1 is RESULT_OK and a bundle is
            	// attached.
            	case WebDownloadService.MESSAGE_RESULT:
            		// Download error report
            		if ((msg.arg1 == Activity.RESULT_OK) && (bundle != null))
            		{
            			String message = bundle.getString("message");
            			Log.e("MESSAGE", "activity: " + message);
            		}
            		
            		break;
            
            	case WebDownloadService.MESSAGE_SPEAK:
            		// Plain announcement
            		if ((speechClient != null) && (bundle != null))
            		{
            			speechClient.speakAnnounce(10000, bundle.getString("message"));
            		}
            		
            		break;
            		
            	// The announcement (finishdownload, default true) and the auto-open
            	// (autoopenondownload, default false) sit in separate try blocks, so a failure in
            	// one does not skip the other.
            	case WebDownloadService.MESSAGE_SPEAK_DOWNLOAD_FINISHED:
            		// Download finished
            		if ((speechClient != null) && (bundle != null))
            		{
            			try{
	            			if ((prefs != null)&&(prefs.getBoolean("access_webbrowserprefs_finishdownload", true)))
	            			{
	            				speechClient.speakAnnounce(10000, bundle.getString("message"));
	            				        			
	            			}
            			}catch(Exception e){
            				Log.e("Web", "SpeakDownloadfinished exception "+e);
            			}
            			try{
            				if ((prefs != null)&&(prefs.getBoolean("access_webbrowserprefs_autoopenondownload", false)))
	            			{
	            				// The saved file path arrives as "message2" and its type as
	            				// "mimeType". The view intent is started only if
	            				// queryIntentActivities finds at least one app for it, and
	            				// otherwise the result is logged.
	            				File urlFile = new File(bundle.getString("message2"));
	            				Uri path = Uri.fromFile(urlFile);
	            				Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
	            				notificationIntent.setDataAndType(path, bundle.getString("mimeType"));
	            				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            				PackageManager packageManager = getPackageManager();
	            				List<ResolveInfo> list = packageManager.queryIntentActivities(notificationIntent, 0);
	            				if (list.size()>0){
	            					try{
	            						startActivity(notificationIntent);
	            					}catch(ActivityNotFoundException e){
	            						Log.e("Web", "Error launching intent.");
	            					}
	            				}
	            				else{
	            					Log.e("Web", "No suitable app.");
	            				}
	            					           				        			
	            			}
	            			
            			}catch(Exception e){
            				Log.e("Web", "SpeakDownloadAutoOpen exception "+e);
            			}
            		}
            		break;
            		
            	case WebDownloadService.MESSAGE_PERIODIC_ANNOUNCE:
            		// Announce progress of active downloads
            		if ((speechClient != null) && (bundle != null))
            		{           			
            			try{
            				if ((prefs != null)&&(prefs.getBoolean("access_webbrowserprefs_voicedownload", true)))
	            			{
            					// The announcement starts with the progress prefix and appends
            					// each download that is not finished, cancelled or failed; for
            					// example, one active file report.pdf at 40 percent adds ",
            					// report.pdf,40%".
            					String announce = getString(R.string.web_download_announceProgress);
        						
            					dm = DownloadManager.getDownloadManager();
            					downList = dm.getDownloadList();
            					Log.e("Web","download list size (announce) "+downList.size());
            					for (int i = 0; i<downList.size(); i++){
            						if (!downList.get(i).finished && !downList.get(i).cancel && !downList.get(i).failed){
            							announce = announce.concat(", "+downList.get(i).filename);
            							announce = announce.concat(","+downList.get(i).percent+"%");
            						}
            						
            					}	            					
            					
            					Log.e("Web", "announce "+announce);
            					speechClient.speakAnnounce(1,announce);
	            			}	            		
            			        			
            			}catch(Exception e){
            				Log.e("Web", "SpeakDownloadAnnounce exception "+e);
            			}
            		}                	            			
            		
            		break;
            }
        }
    };
}
