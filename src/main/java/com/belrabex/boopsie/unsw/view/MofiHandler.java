/*
 * Runs the main list screen of a client that turns server-sent menu data into a searchable list, a
 * title bar, a toolbar and per-item actions. Launch data (a custom-scheme link, an http link or a
 * file) is first turned by setMofi into an ampersand-separated launch string, and setReturnValueUI
 * parses that string to pick the server flavor, title, background and first search. Searches and
 * actions go to the server as tasks on the BPSocket, while signup, link fetches, photo posts and
 * app lookups use HttpWorker or HttpPostWorker, with mHttpRequestId telling the shared callbacks
 * which request is in flight. Callbacks that may run on worker threads hand their work to
 * mHandler, which runs searches, toasts, toolbar setup and dialogs on the main thread. Dynamic
 * menu entries drive context menus, toolbar buttons, maps, scanning, calendar, contact and browser
 * actions, and parseDollarArgs fills their $-placeholders from row columns, the edit field,
 * location and flavor.
 */
package com.belrabex.boopsie.unsw.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrabex.boopsie.unsw.BoopsieApplication;
import com.belrabex.boopsie.unsw.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.unsw.ContactAPI.ContactAPI;
import com.belrabex.boopsie.unsw.Graphics.BGraphics;
import com.belrabex.boopsie.unsw.Graphics.BImageSpec;
import com.belrabex.boopsie.unsw.Graphics.DecorBackground;
import com.belrabex.boopsie.unsw.Graphics.DecorNode;
import com.belrabex.boopsie.unsw.Graphics.ParenNode;
import com.belrabex.boopsie.unsw.R;
import com.belrabex.boopsie.unsw.push.BoopPushUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

/**
 * A ListActivity that also implements ProgressCallback, so the HTTP workers it starts report
 * progress, results and network failures straight back to it through setProgressState,
 * setReturnValue and networkException.
 */
public class MofiHandler extends ListActivity implements ProgressCallback
{
	public static final String TAG = "MofiHandler";
	private static final String DEBUG_TAG = "BoopsieMofiHandler";
	
	/**
	 * Created in startSmartPrefix; it supplies the coordinates used by $p expansion, by
	 * checkAndAddUid and by directions, and it is switched off on pause and back on at resume only
	 * if it was on before.
	 */
	private BLocation 		_bLocation;
	/**
	 * Stack of visited base URLs with their typed keys and scroll offsets; it goes into the saved
	 * instance state, so Back keeps working after the activity is recreated.
	 */
	public CHistory 		_cHistory;
	/**
	 * Set from the saved instance state; checkIfRestoreScroll consumes it once to put the list
	 * back at the saved first row and pixel offset, then clears it.
	 */
	private boolean 		mRestoreScroll;
	private int 			mRestoreScrollIndexTop;
	private int 			mRestoreScrollIndexOffset;
	/**
	 * Which scan button started the scanner; onActivityResult reads it when the scan returns and
	 * then clears it. It is saved in the instance state together with the post URL, processing
	 * type and next step, since the activity can be recreated while the scanner activity is in
	 * front.
	 */
	private String 			mScanMode 				= "";
	private String 			mScanPostUrl 			= "";
	/**
	 * Copied from the menu entry that started a scan: 'I' or 'O' choose internal or external
	 * processing of the post URL, and mScanNextStep holds 'R', 'S' or 'F' for the refresh or
	 * forward that follows.
	 */
	private char 			mScanProcessingType 	= 0;
	private char 			mScanNextStep 			= 0;
	
	/**
	 * Values of _iRefreshUnits: no automatic refresh, a timer in StartRefreshTimerL, or
	 * distance-based refresh through StartRefreshGPSL.
	 */
	public static int		RefreshUnitsNone		= 0;
	public static int		RefreshUnitsSeconds		= 1;
	public static int		RefreshUnitsMiles		= 2;
	
	/**
	 * Parallel lists filled from rmenu= and rurl= launch arguments: index i of each pairs a menu
	 * label with the URL doRMenu opens. Entries are only ever appended to both together, so the
	 * two sizes stay equal.
	 */
	private Vector<String> 	_returnToAppUrl;
	private Vector<String> 	_returnToAppMenu;	
	static final int 		MENU_HOME 				= 1;
	static final int 		MENU_TEST 				= 2;
	static final int 		MENU_SETTINGS 			= 3;
	static final int 		MENU_EXIT 				= 4;
	static final int 		MENU_RMENU 				= 5;
	/**
	 * Bit ORed into the ids of built-in menu entries so onActivityResult can tell them from
	 * indexes into _dynamicMenuList. Example: return entry 2 is sent as SYS_MENU_FLAG | 7, and
	 * after stripping the bit 7 - MENU_RMENU gives index 2 again.
	 */
	static final int 		SYS_MENU_FLAG 			= 0x8000;
	public String 			_cookie 				= null;
	/**
	 * Current server flavor, static so other classes can read it; setupFlavorSyndicatorUrls sets
	 * it and reuses the previous value when no new name is given.
	 */
	public static String 	_fsFlavor;
	public static String 	murl_ServiceCallerId;
	
	public gvars 			gVars;
	private int 			mErrorForeColor;
	private int 			mErrorBackColor;
	/**
	 * True between resume and pause; the status toast in mHandler is shown only while it is set,
	 * so messages posted while the screen is paused are dropped.
	 */
	boolean 				mReady;
	private DisplayMetrics 	_displayMetrics;
	public LinearLayout 	_topframe;
	public LinearLayout 	_bottomframe;
	public ToolbarManager 	_toolbar;
	private boolean 		_toolbarEnabled 		= false;
	/**
	 * Server host, base and service URLs, all rebuilt by setupFlavorSyndicatorUrls from the flavor
	 * and protocol; read them only after that call has run, as onCreate does first thing.
	 */
	private String 			mHostHeader;
	private String 			mHttpServer;
	private String 			mProtocol;
	private String 			mSocketServer;
	private String 			mBaseServer;
	private String 			mHomeUrl;
	private String 			mRegister;
	private String 			murl_SyndicatorDomain;
	private String 			murl_SyndicatorService;
	private String 			murl_ServiceAppFinder;
	private String 			murl_ServiceAppFinderIntent;
	public String 			murl_ServiceConvert;
	public String 			murl_ServiceBatch;
	public String 			murl_ServiceRemoteImage;
	private ProgressDialog 	mProgressDialog;
	/**
	 * Identifies the one request the shared callbacks are answering; starting any new HttpWorker
	 * or HttpPostWorker request overwrites it, so only one request is tracked at a time.
	 */
	private int 			mHttpRequestId;
	private HttpWorker 		mHttpWorker;
	private HttpPostWorker 	mHttpPostWorker;
	private Toast 			mMsgToast;
	private BPSocket 		bpSocket;
	public static final int DIALOG_BADSERVERRETURN 	= 7;
	public static final int DIALOG_PROGRESS 		= 6;
	private String 			mErrorMessage;
	public static final int DIALOG_WEBVIEW 			= 9;
	public static final int DIALOG_SHOW_MENU 		= 8;
	/**
	 * Value kept for the worker through setMaxVirtualProgress and returned by
	 * getMaxVirtualProgress.
	 */
	private long 			mProgressVirtual;
	private static final int MSG_TEXT_SETFOCUS 		= 3;
	public static final int ListModeNone			= 0;
	public static final int ListModeRefreshR		= 1;
	public static final int ListModeRefreshS		= 2;
	private static final int MSG_REFRESHR 			= 2;
	public static final int MSG_THREAD_INVALIDATE_DECOR = 18;
	/**
	 * Set before a Back search so checkIfThisWasBack restores the scroll position saved in history
	 * instead of jumping to the top; it is cleared after every check.
	 */
	public boolean _bSetListOffsets;
	public static final int MSG_STARTSTOP_GPS 		= 11;
	/**
	 * Trimmed field text that was last sent; sendIncrementalChars sends nothing while the field
	 * still holds the same text.
	 */
	private String 			_sLastSent 				= "";
	/**
	 * Current screen URL, optionally followed by '@' and URL-encoded keys. It is column $0 for
	 * action expansion, the base for relative actions and the value RefreshR searches again.
	 */
	public String 			sIncrementalBaseUrl 	= "";
	public int 				_iRefreshUnits 			= 0;
	/**
	 * Timer period kept across pause so ResumeRefresh can restart it; zero means no timer refresh
	 * is active.
	 */
	public int 				_iRefreshSaved 			= 0;
	private TimerTask 		_refreshTask 			= null;
	private Timer 			_refreshTimer 			= null;
	/**
	 * Read on resume: ListModeRefreshR re-runs the current search, ListModeRefreshS first writes
	 * the field text into the URL keys.
	 */
	public int 				_ListMode 				= ListModeNone;
	public String 			_searchCenter 			= "";
	public String 			_searchCenterLabel 		= "";
	/**
	 * Flavor name taken from the last launch string; it is added as b-pin to saved launch strings,
	 * as a header or parameter to requests, and compared in setReturnValueUI to detect a change of
	 * flavor.
	 */
	private String 			_bPIN 					= "";
	/**
	 * Submit mode: when true the field text is sent only after Enter, when false after a pause in
	 * typing.
	 */
	public boolean 			_bSubmit 				= false;
	/**
	 * When non-empty, checkAndAddUid adds it as mofiid to each URL that has a path, in place of
	 * the uid, pin and GPS parameters.
	 */
	public String 			_BSID 					= "";
	private String 			mUAOS 					= "";
	private String 			mUAPixels 				= "";
	/**
	 * Menu entries of the current screen, replaced on every incrementalSearch; menu ids, toolbar
	 * tags and section ids are indexes into this array, so they are only meaningful until the next
	 * screen arrives.
	 */
	private DynMenuList[] 	_dynamicMenuList 		= new DynMenuList[0];
	/**
	 * Index of the click entry given with the current screen, or -1 when there is none; hasClick
	 * and getClick read it.
	 */
	private int 			_ixClick 				= -1;
	public boolean 			g_bFirstSearchLaunched 	= false;
	private int 			iDiffIx 				= 0;
	private int 			iDiffTotal 				= 0;
	/**
	 * Ring buffer of the last CI_DIFF_LENGTH timing deltas, created in startSmartPrefix; iDiffIx
	 * is the next slot to write and iDiffTotal the number of filled slots.
	 */
	private long[] 			atDiff;
	private int	 			m_numMenuItems 			= 0;
	/**
	 * Set when launch data will start its own search, so firstSearch does not also open the home
	 * page; cleared when there is no launch data or a file fails to load.
	 */
	private Boolean 		_delayFirstSearch 		= false;
	public RowHints[] 		rowHints 				= null;
    public boolean 			_bSkipEmptyLinks 		= false;
    public boolean 			_bFixedFont 			= false;
    /**
     * Calendar parameters kept between AddICal and the store call, which may only run after the
     * calendar picker returns.
     */
    private String 			mICalData 				= null;

	public CMenuAdapter 	_cMenuAdapter;
	public ListView 		_cMenu;
	public ModText 			_cEditText;
	public GTextView 		_cTitleView;
	public ViewFlipper 		_flipper;
	/**
	 * Cleared at the start of each new screen in incrementalSearch and shared through the
	 * application object.
	 */
	public AsyncFullSizeImageCache _globalImageCache;
	public ProgressBar 		_netprogress;
	public LinearLayout 	_hfieldmanager;
	/**
	 * Drawable behind the title and field row; incrementalSearch replaces its decor node per
	 * screen and MSG_REPAINT_NAVBAR invalidates it when images arrive.
	 */
	private DecorBackground _hfieldDecorBackground;
    public static final int MSG_REQUESTANDROIDINTENTFAILED = 21;
    public static final int MSG_REQUESTINTENTSUCCEEDED = 22;
	public static final int MSG_REPAINT_TOOLBAR 	= 16;
	public static final int MSG_REPAINT_NAVBAR 		= 17;
	public static final int MSG_SETUP_TOOLBAR 		= 15;
	/**
	 * Offset of dynamic entries' ids in an options Menu; removeMenuItems removes ids DYNMENU_BASE
	 * through DYNMENU_BASE + m_numMenuItems - 1.
	 */
	public static final int DYNMENU_BASE 			= 200;
	public static final int MSG_START_PROGRESS 		= 6;
	public static final int MSG_STOP_PROGRESS 		= 7;
	public static final int MSG_FIRST_SEARCH 		= 4;
	public static final int MSG_LAYOUT_ALL 			= 5;
	public static final int MSG_GOTOHOME 			= 8;
	public static final int MSG_SHOWSIGNUPFAILED 	= 13;
	/**
	 * Several of these ids serve both as showDialog ids and as startActivityForResult request
	 * codes; onActivityResult switches on the request code to route each result.
	 */
	public static final int MAPPING_DIALOG 			= 4;
	public static final int SIGNUP_FAILED_DIALOG 	= 5;
	private static final int SIGNUP_DIALOG 			= 2;
	public static final int DIALOG_TAKE_PHOTO 		= 11;
	public static final int DIALOG_PROGRESS_POST 	= 13;
	public static final int DIALOG_CHOOSE_CALENDAR 	= 10;
	public static final int DIALOG_PHOTO_PICKER		= 14;
	public static final int DIALOG_ADD_CONTACT		= 16;
	public static final int DIALOG_ADD_EVENT		= 17;
	public static final int DIALOG_DOWNLOAD_PROGRESS= 15;
	public static final int DIALOG_PROGRESS_INTENT 	= 18;
	/**
	 * Device id from the signup reply, 36 characters, kept in the GUID preference; an empty value
	 * means signup has not finished and the screen is not built yet.
	 */
	public String 			mGuid;
	private static final int SCAN_REQUEST_CODE = 195543262;
	/**
	 * Values of mHttpRequestId, one per kind of request whose result the shared callbacks must
	 * handle differently.
	 */
	private static final int HTTP_REQUEST_SIGNUP = 1;
	private static final int HTTP_REQUEST_XMOFI = 2;
	private static final int HTTP_POST_PHOTO = 3;
	private static final int HTTP_REQUEST_ANDROID_INTENT = 4;
	/**
	 * Static state shared by photo capture and upload: the file the camera writes, its URI and the
	 * URL the upload goes to.
	 */
	private static Uri imageUri = null;
	private static File imageFile = null;
	private static String imagePhotoUrl = null;	
	/**
	 * URI of the contact last added by AddVCard; a non-OK DIALOG_ADD_CONTACT result deletes it.
	 */
	private static Uri mVCardUri = null;	
	/**
	 * Prefixes used to build and parse launch strings and URLs. The lower and upper case pin forms
	 * have equal lengths, so the length of either one cuts the prefix off both.
	 */
	private static final String C_AMP_BGPS_EQUAL = "&B-GPS=";
    private static final String C_AMP_BPIN_EQUAL = "&B-PIN=";
    private static final String C_AT_SIGN = "@";
    private static final String C_BPIN_EQUAL = "B-PIN=";
    private static final String C_HOST = "Host";
    private static final String C_C_EQUAL = "c=";
    private static final String C_K_EQUAL = "k=";
    private static final String C_O_EQUAL = "o=";
    private static final String C_I_EQUAL = "i=";
    private static final String C_PIN_EQUAL = "PIN=";
    private static final String C_bpin_EQUAL = "b-pin=";
    private static final String C_pin_EQUAL = "pin=";
    private static final String C_I_COLON = "i:";
    private static final String C_MAP_COLON = "Map:";
    public static final String C_TEL_COLON = "tel:";
    public static final String C_MAILTO_COLON = "mailto:";
    public static final String C_SMS_COLON = "sms:";
    private static final String C_RANGE_EQUAL = "range=";
    private static final String C_HTTP_COLON = "http:";
    private static final int CI_DIFF_LENGTH = 10;
    /**
     * Delay in milliseconds after the last key press, or after Enter in submit mode, before the
     * field text is sent.
     */
    static final int CI_INTERKEY_TIMEOUT = 400;
    private static final String C_CURL_QMARK_U_EQUAL = "/curl?u=";
    private static final String C_MILES = "MILES";
    private static final String C_TIMEOUT = "TIMEOUT";
    private static final String C_ENABLE = "ENABLE";
    private static final String C_MOFI = "MOFI";
    private static final String C_UID_EQUAL = "uid=";
    private static final String C_MOFIID_EQUAL = "mofiid=";
    private static final String C_BSCANDATA_EQ = "BSCANDATA=";
    private static final String C_BSCANFORMAT_EQ = "BSCANFORMAT=";
    
    public static final String C_INTENT ="Intent";
    public static final String C_URL ="Url";
    public static final String C_HOSTEDBROWSER ="HostedBrowser";
    public static final String C_EXTERNALBROWSER ="ExternalBrowser";
    private static final String C_EDITTEXT ="EditText";
    
    public static final int MSG_STARTSMARTPREFIX 	= 12;
    public static final int MSG_SHOW_STATUS_MSG 	= 10;
    public static final int MSG_EXTERNAL_BROWSER 	= 20;
    public static final int MSG_PROCESS_ACTION 		= 14;
    public static final int MSG_SETMOFIDATA 		= 9;
    public static final int MSG_SET_TEXT 			= 19;
	private static final String C_IMAGE 			= "Image";
	private static final String C_CLICK 			= "Click";
	private static final String C_DIRECTIONS 		= "Directions";
	private static final String C_MAP 				= "Map";
	private static final String C_PHOTO 			= "Photo";
	private static final String C_PICVIEWER 		= "PicViewer";
	private static final String C_VIDEOVIEWER 		= "VideoViewer";
	private static final String C_ICAL 				= "ICal";
	private static final String C_VCARD 			= "VCard";
	private static final String C_XBROWSER 			= "XBrowser";
	private static final String C_TB 				= "TB";
	/**
	 * Keys under which onSaveInstanceState stores the history, scan state and list position for
	 * onRestoreInstanceState.
	 */
	private static final String C_SAVESTATE_HISTORY = "History";
	private static final String C_SAVESTATE_SCANMODE = "ScanMode";
	private static final String C_SAVESTATE_SCANPOSTURL = "ScanPostUrl";
	private static final String C_SAVESTATE_SCANPROCESSINGTYPE = "ScanProcessingType";
	private static final String C_SAVESTATE_SCANNEXTSTEP = "ScanNextStep";
	private static final String C_SAVESTATE_RESTORESCROLL = "RestoreScroll";
	private static final String C_SAVESTATE_SCROLLINDEXTOP = "ScrollIndexTop";
	private static final String C_SAVESTATE_SCROLLINDEXOFFSET = "ScrollIndexOffset";
	private static final String C_lc_HOME 			= "home";
	private static final String C_SCANINPUT 		= "ScanInput";
	private static final String C_SCANPOST 			= "ScanPost";
	private static final String C_SCANGENERIC 		= "ScanGeneric";
	private static final String C_SCAN_RESULT 		= "SCAN_RESULT";
	private static final String C_SCAN_RESULT_FORMAT= "SCAN_RESULT_FORMAT";
	private static final String C_RMENU_EQUAL 		= "rmenu=";
	private static final String C_RURL_EQUAL 		= "rurl=";
	private static final String C_LAST_SRCH 		= "last_srch";
	private static final String C_BPIN 				= "B-PIN";
	static final String C_BOOPSIE_GUID 				= "BoopsieGUID";
	static final String C_BOOPSIE_LAST_SEARCH 		= "BoopsieLast";
	/**
	 * URL waiting on the app finder lookup; processSuccessfulFinderIntent and
	 * processFailedAppFinderIntent read it when the reply arrives.
	 */
	private String mExternalUrlForIntent = "";
    public int _ixSuppressAccessoryColumn = -1;	

	/**
	 * Builds the server URLs from the built-in protocol and flavor before anything else, because
	 * mRegister must exist before getGuidFromServer can run. Without a stored GUID the screen
	 * waits for signup, whose success posts MSG_STARTSMARTPREFIX; with one the screen is built
	 * right away.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMsgToast = null;
		setupFlavorSyndicatorUrls(getString(R.string.protocol_string), getString(R.string.flavorsyn_string));
		gVars = new gvars(this);
		gVars.readSettings();
		_displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
		mReady = true;
        
		SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_GUID, Context.MODE_PRIVATE);
		mGuid = prefs.getString("GUID", "");
		if (mGuid.length() == 0)
		{
			getGuidFromServer();
		} else
		{
	        startSmartPrefix();
		}
	}
	
	/**
	 * Re-enables location if it was on at pause, re-runs the current list according to _ListMode,
	 * marks the screen ready for status toasts and restarts a timer refresh with its saved period.
	 */
	@Override
    protected void onResume()
	{
		super.onResume();
		registerIntentReceivers();
		switch (_ListMode)
		{
		case ListModeRefreshR:
			RefreshR();
			break;
		case ListModeRefreshS:
			RefreshS();
			break;
		}
		mReady = true;
		ResumeRefresh();
	}
	
	/**
	 * Saves the scan state, the history and the list position. The position is the first visible
	 * row plus the top pixel of its view, which is negative when that row is partly scrolled off;
	 * without a list the restore flag is stored as false.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(C_SAVESTATE_SCANMODE, mScanMode);
		outState.putString(C_SAVESTATE_SCANPOSTURL, mScanPostUrl);
		outState.putChar(C_SAVESTATE_SCANPROCESSINGTYPE, mScanProcessingType);
		outState.putChar(C_SAVESTATE_SCANNEXTSTEP, mScanNextStep);
		outState.putSerializable(C_SAVESTATE_HISTORY, _cHistory);
		if (_cMenu != null)
		{
			int indexTop = _cMenu.getFirstVisiblePosition();
			View v = _cMenu.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			outState.putBoolean(C_SAVESTATE_RESTORESCROLL, true);
			outState.putInt(C_SAVESTATE_SCROLLINDEXTOP, indexTop);
			outState.putInt(C_SAVESTATE_SCROLLINDEXOFFSET, top);			
		} else
		{
			outState.putBoolean(C_SAVESTATE_RESTORESCROLL, false);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs after onCreate, so the restored history replaces the empty one startSmartPrefix
	 * created; the scroll position is only applied later, when checkIfRestoreScroll runs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		mScanMode = savedState.getString(C_SAVESTATE_SCANMODE);
		mScanPostUrl = savedState.getString(C_SAVESTATE_SCANPOSTURL);
		mScanProcessingType = savedState.getChar(C_SAVESTATE_SCANPROCESSINGTYPE);
		mScanNextStep = savedState.getChar(C_SAVESTATE_SCANNEXTSTEP);
		_cHistory = (CHistory) savedState.getSerializable(C_SAVESTATE_HISTORY);
		mRestoreScroll = savedState.getBoolean(C_SAVESTATE_RESTORESCROLL);
		if (mRestoreScroll)
		{
			mRestoreScrollIndexTop = savedState.getInt(C_SAVESTATE_SCROLLINDEXTOP);
			mRestoreScrollIndexOffset = savedState.getInt(C_SAVESTATE_SCROLLINDEXOFFSET);
		}
	}
	
	/**
	 * Turns off location and the refresh timer, then stores the current screen as a launch string
	 * from makeMofi, which startSmartPrefix replays on the next start when no link was given.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		unRegisterIntentReceivers();
		PauseRefresh();
		SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_LAST_SEARCH, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(C_LAST_SRCH, makeMofi());
		ed.commit();
		mReady = false;
	}
	
	/**
	 * Stops the socket thread and the adapter's image loader thread so they no longer call back
	 * into this activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (bpSocket != null)
		{
			bpSocket.stopThread();
		}
		if (_cMenuAdapter != null)
		{
			if (_cMenuAdapter.imagePostLoader != null)
			{
				_cMenuAdapter.imagePostLoader.stopThread();
			}
		}
		mReady = false;
	}
	
	/**
	 * Handles a link delivered to the running activity. The IconStartup extra is passed as the
	 * relaunch flag, so setMofi ignores an http link for the flavor already showing; clearing the
	 * data keeps it from being handled twice.
	 */
	@Override
    public void onNewIntent(Intent intent)
	{
		Uri uri = intent.getData();
		Boolean bTempFile = intent.getBooleanExtra("temp_file", false);
		Boolean bIconStartup = intent.getBooleanExtra("IconStartup", false);
		setMofi(uri, bTempFile, bIconStartup);
		intent.setData(null);
	}
	
    /**
     * The system options menu stays empty; onKeyDown opens the ShowMenu activity for the Menu key
     * instead.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Starts the signup request. showDialog runs onCreateDialog on first use, which assigns
     * mProgressDialog, so the dialog must be shown before setProgress is called. The reply arrives
     * in setReturnValue or networkException under HTTP_REQUEST_SIGNUP.
     */
    private void getGuidFromServer()
	{
		mHttpRequestId = HTTP_REQUEST_SIGNUP;
		mHttpWorker = new HttpWorker(this);
		mHttpWorker.start();
		showDialog(DIALOG_PROGRESS);
		mProgressDialog.setProgress(0);
		mHttpWorker.go(mRegister);
	}
	
    /**
     * Asks the app finder service which package handles sUrl; the query carries the encoded URL
     * and the build's market name, and the reply arrives in setReturnValue under
     * HTTP_REQUEST_ANDROID_INTENT.
     */
    private void requestAndroidIntentForScheme(String sUrl)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(murl_ServiceAppFinderIntent);
		sb.append(BBUtils.UrlEncode(sUrl));
		sb.append("&market=");
		sb.append(getString(R.string.app_market));
		mHttpRequestId = HTTP_REQUEST_ANDROID_INTENT;
		mHttpWorker = new HttpWorker(this);
		mHttpWorker.start();
		showDialog(DIALOG_PROGRESS_INTENT);
		mProgressDialog.setProgress(0);
		mHttpWorker.go(sb.toString());
	}
	
    /**
     * Creates dialogs on their first showDialog. Each progress variant reassigns mProgressDialog,
     * which the progress callbacks then drive; their cancel buttons stop the worker and finish the
     * activity.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.signup_title);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Three steps, matching the three progress states setProgressState counts for signup.
			mProgressDialog.setMax(3);
			mProgressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mHttpWorker.cancel();
					mHttpWorker = null;
					mProgressDialog.dismiss();
					finish();
				}
			});
			dialog = mProgressDialog;
			break;
		case DIALOG_PROGRESS_POST:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.post_title);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Upload progress is set as a percentage by setProgressState.
			mProgressDialog.setMax(100);
			mProgressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mHttpPostWorker.cancel();
					mHttpPostWorker = null;
					mProgressDialog.dismiss();
					imageFile.delete();
					finish();
				}
			});
			dialog = mProgressDialog;
			break;
		case DIALOG_PROGRESS_INTENT:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.scheme_title);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(3);
			mProgressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{	
					mHttpWorker.cancel();
					mHttpWorker = null;
					mProgressDialog.dismiss();
					finish();
				}
			});
			dialog = mProgressDialog;
			break;
		// Driven by DownloadFileAsync with percentages; it cannot be cancelled, so it stays until
		// the download finishes or fails.
		case DIALOG_DOWNLOAD_PROGRESS:			
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		// Asks before using the network; OK retries signup and Cancel closes the activity.
		case SIGNUP_DIALOG:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.uses_network).setMessage(R.string.signup).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							getGuidFromServer();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						})
				.create();
			break;
		// Retry goes back to the network prompt rather than straight to signup.
		case SIGNUP_FAILED_DIALOG:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.signupfailed).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showDialog(SIGNUP_DIALOG);
						}
					}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						})
				.create();
			break;
		// A reply that is not a valid GUID ends the activity once acknowledged.
		case DIALOG_BADSERVERRETURN:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.badseverresponse).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					})
				.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Handles a map activity result. Coordinates arrive in microdegrees, e.g. 37500000 gives 37.5,
	 * and a zero latitude or longitude counts as no selection. The chosen center is sent to the
	 * set service, then RefreshS reruns the search with the current field text.
	 */
	public void serviceMapResult(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// When the result carries the "crap" extra, its text is shown as a toast and no center
			// is set.
			if (data.getStringExtra("crap") != null)
			{
				Toast.makeText(this, data.getStringExtra("crap"), Toast.LENGTH_SHORT).show();
			} else
			{
				int latE6 = data.getIntExtra("SearchLat", 0);
				int lonE6 = data.getIntExtra("SearchLon", 0);
				if (latE6 != 0 && lonE6 != 0)
				{
					double dLat = latE6 / 1e6;
					double dLon = lonE6 / 1e6;
					String sAction = murl_SyndicatorService + "set/?name=MapCenter&latlon="
							+ Double.toString(dLat) + "," + Double.toString(dLon) + "&response=text";
					processAction(sAction, false);
					
					RefreshS();
				}
			}
		}
	}

	/**
	 * Uploads imageFile to imagePhotoUrl with the GUID; progress arrives as percentages in
	 * setProgressState, and the file is deleted on completion, on network failure and on cancel.
	 */
	public void postPhoto()
	{
        mHttpRequestId = HTTP_POST_PHOTO;
    	mHttpPostWorker = new HttpPostWorker(this);
    	mHttpPostWorker.start();
    	showDialog(DIALOG_PROGRESS_POST);
		mProgressDialog.setProgress(0);
    	mHttpPostWorker.go(imagePhotoUrl, imageFile, mGuid, "my-pin", "my-kind");
	}

	/**
	 * Stores the bitmap in the media store, links its thumbnail, then writes a JPEG copy at
	 * quality 90 to a file named after the current millisecond time in a folder on external
	 * storage and uploads it. The image id is taken from the last path segment of the URI
	 * insertImage returns.
	 */
	private void saveImageAndThumbnails(Bitmap bm)
	{
        String sUri =  MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Boopsie Capture", "Some Tag");
        int imgId = Integer.parseInt(sUri.substring(sUri.lastIndexOf("/")+1));
        Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {"_id", "image_id", "kind"};
        // kind = 1 selects one thumbnail row of this image; its _id is then written into a column
        // of the image row.
        String selection = "kind = 1 AND image_id = " + imgId;
        Cursor c = managedQuery(thumbUri, projection, selection, null, null);
        c.moveToFirst();
        int thumbId = c.getInt(c.getColumnIndexOrThrow("_id"));
        ContentValues values = new ContentValues();
        values.put("picasa_id", thumbId);
        getContentResolver().update(Uri.parse(sUri), values, "", null);
        String timestamp = Long.toString(System.currentTimeMillis());
        try
        {
        	File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Boopsie/");
        	if (!directory.exists())
        	{
        		directory.mkdir();
        	}
            FileOutputStream fos = new FileOutputStream(directory + "/" + timestamp + ".jpg");
            Environment.getExternalStorageDirectory().mkdir();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            imageFile = new File(directory + "/" + timestamp + ".jpg");
		    postPhoto();
        } catch (Exception e)
        {
        	e.printStackTrace();
        }
	}

	/**
	 * Opens the return-to-app URL at index ix with a view intent; any failure, including no app
	 * for the URL, is ignored.
	 */
	private void doRMenu(int ix)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(_returnToAppUrl.elementAt(ix));
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Routes results by the request code each activity was started with. Menu results carry a
	 * menuid: with SYS_MENU_FLAG set it names a built-in entry, otherwise it indexes
	 * _dynamicMenuList and is run for whichever of the field or the list has focus.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case MAPPING_DIALOG:
			serviceMapResult(resultCode, data);
			break;
		case DIALOG_SHOW_MENU:
			if (resultCode == RESULT_OK)
			{
				int menuId = data.getIntExtra("menuid", 0);
				if ((menuId & SYS_MENU_FLAG) == SYS_MENU_FLAG)
				{
					// Strips the flag; values from MENU_RMENU up select return entries, e.g. 7
					// selects entry 2 when at least three exist.
					menuId &= ~SYS_MENU_FLAG;
					switch (menuId)
					{
					case MENU_HOME:
						gotoHome();
						break;
					case MENU_TEST:
						break;
					case MENU_SETTINGS:
						break;
					case MENU_EXIT:
						finish();
						break;
					default:
						if (menuId >= MENU_RMENU)
						{
							if (_returnToAppMenu != null)
							{
								int i = menuId - MENU_RMENU;
								if (i < _returnToAppMenu.size())
								{
									doRMenu(i);
								}
							}
						}
						break;
					}
				} else
				{
					// Field focus runs the entry with only the base URL as column 0; list focus
					// lets the adapter supply the selected row's columns.
					if (_cEditText.isFocused())
					{
						dynSelect(menuId);
					} else if (_cMenu.isFocused())
					{
						_cMenuAdapter.dynSelect(menuId);
					}
				}
			}
			break;
		// The hosted web view returns either a menu id or one of the extras mofi, photo, vcard or
		// mapresult; they are checked in that order and the first present one is used.
		case DIALOG_WEBVIEW:
			if (resultCode == RESULT_OK)
			{
				int menuId = data.getIntExtra("menuid", 0);
				if ((menuId & SYS_MENU_FLAG) == SYS_MENU_FLAG)
				{
					menuId &= ~SYS_MENU_FLAG;
					switch (menuId)
					{
					case MENU_HOME:
						gotoHome();
						break;
					case MENU_TEST:
						break;
					case MENU_SETTINGS:
						break;
					case MENU_EXIT:
						finish();
						break;
					default:
						if (menuId >= MENU_RMENU)
						{
							if (_returnToAppMenu != null)
							{
								int i = menuId - MENU_RMENU;
								if (i < _returnToAppMenu.size())
								{
									doRMenu(i);
								}
							}
						}
						break;
					}
				} else
				{
					String sExtra;
					sExtra = data.getStringExtra("mofi");
					if (sExtra != null)
					{
						setMofiString(sExtra);
					} else
					{
						sExtra = data.getStringExtra("photo");
						if (sExtra != null)
						{
							AddPhoto(sExtra);
						} else
						{
							sExtra = data.getStringExtra("vcard");
							if (sExtra != null)
							{
								AddVCard(sExtra);
							} else
							{
								Intent iresult = data.getParcelableExtra("mapresult");
								if (iresult != null)
								{
									serviceMapResult(resultCode, iresult);
								}
							}
						}
					}
				}
			}
			break;
		// The picker returns the chosen calendar id, and the event data kept in mICalData is
		// stored there.
		case DIALOG_CHOOSE_CALENDAR:
			if (resultCode == RESULT_OK)
			{
				int iCal = data.getIntExtra("value", 0);
				storeICal(iCal);
			}
			break;
		// The camera wrote to imageFile; it is registered with the media store and then uploaded,
		// while a missing file skips the upload.
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
	        if (resultCode == RESULT_OK)
	        {
	            try
	            {
	            	MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), null, null);
				    postPhoto();
	            } catch (FileNotFoundException e)
	            {
	            }
	        }
	        break;
		// A non-empty gotoUrl opens in the hosted web view unless it has a quiet parameter; an
		// empty one means the post gave no destination and shows an error. The picker's error
		// result carries the exception text to show.
		case DIALOG_PHOTO_PICKER:			
			if (RESULT_OK == resultCode)
			{
				String sGoToUrl = data.getStringExtra("gotoUrl");
				if (sGoToUrl != null)
				{
					if (sGoToUrl.length() > 0)
					{
						Uri uri = Uri.parse(sGoToUrl);
						String quiet = uri.getQueryParameter("quiet");
						if (quiet == null)
						{
							try
							{
								Intent intent = new Intent(this, HostedWebView.class);
								intent.putExtra("URL", sGoToUrl);
								intent.putExtra("noshort", true);
								intent.putExtra("pin", _fsFlavor);
								intent.putExtra("uid", mGuid);
								startActivityForResult(intent, DIALOG_WEBVIEW);
							} catch (Exception e)
							{
							}
						}
					} else
					{
						ShowErrorMessage(getString(R.string.C_ERROR_POST_UNKNOWN));
					}
				}
			} else if (PhotoPicker.PICKER_RESULT_ERROR == resultCode)
			{
				String msg = data.getStringExtra("exception");
				if (msg != null)
				{
					ShowErrorMessage(msg);
				}
			}
			break;
		// Any result other than OK deletes the contact AddVCard inserted, so a cancelled edit
		// leaves nothing behind.
		case DIALOG_ADD_CONTACT:			
			if (RESULT_OK == resultCode)
			{
			} else
			{
				try
				{
					ContactAPI capi = ContactAPI.getAPI();
					capi.deleteContact(mVCardUri, this);
				} catch (Exception e)
				{
					Log.d(TAG, e.toString());
				}
			}
			break;
		// ScanInput puts the text in the field through MSG_SET_TEXT, which also sends it. ScanPost
		// appends the data and format to mScanPostUrl with '?' or '&' depending on whether it
		// already has a query, e.g. a URL with no '?' gets ?BSCANDATA=...&BSCANFORMAT=..., then
		// processes it internally for 'I' or externally for 'O' and runs the next step.
		case SCAN_REQUEST_CODE:
			if (resultCode == RESULT_OK)
			{
				String contents = data.getStringExtra(C_SCAN_RESULT);
				String formatName = data.getStringExtra(C_SCAN_RESULT_FORMAT);
				if (mScanMode.equals(C_SCANINPUT))
				{
					if (contents == null)
					{
						contents = "";
					}
					Message msg = mHandler.obtainMessage(MSG_SET_TEXT);
					Bundle bd = new Bundle();
					bd.putString(C_EDITTEXT, contents);
					msg.setData(bd);
					mHandler.sendMessage(msg);
				} else if (mScanMode.equals(C_SCANPOST))
				{
					if (mScanPostUrl.length() > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(mScanPostUrl);
						int ix = mScanPostUrl.indexOf('?');
						if (ix == -1)
						{
							sb.append('?');
						} else
						{
							sb.append('&');
						}
						if (contents == null)
						{
							contents = "";
						}
						sb.append(C_BSCANDATA_EQ);
						sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(contents)));
						sb.append('&');
						sb.append(C_BSCANFORMAT_EQ);
						sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(formatName)));
						mScanPostUrl = sb.toString();
						if (mScanProcessingType == 'I')
						{
							processAction(mScanPostUrl, false);
						} else if (mScanProcessingType == 'O')
						{
							processAction(mScanPostUrl, true);
						}
					}
					if (mScanProcessingType == 'I' || mScanProcessingType == 'O')
					{
						if (mScanNextStep == 'R')
						{
							RefreshR();
						} else if (mScanNextStep == 'S')
						{
							RefreshS();
						}
						if (mScanNextStep == 'F')
						{
							_cMenuAdapter.ForwardItem();
						}
					}
				}
			}
			// Cleared for every scan result, including cancelled ones, so a later scan never
			// reuses a stale mode or URL.
			mScanMode = "";
			mScanPostUrl = "";
			break;
		}
	}
	
	/**
	 * The search key focuses the field and opens the keyboard; other keys get the default
	 * handling.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean b;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
			if (_cEditText != null)
			{
				_cEditText.requestFocus();
				_cEditText.showIME();
			}
			b = true;
			break;
		default:
			b = super.onKeyUp(keyCode, event);
		}
		return b;
	}
	
	/**
	 * List clicks are handed to the adapter, which knows the row's columns and actions.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id)
	{
		_cMenuAdapter.SelectItem(position);
	}
	
	/**
	 * Re-enables location only when it was on at the last pause; mGPSEnabled starts false, so the
	 * first resume leaves location as BLocation set it.
	 */
	private void registerIntentReceivers()
	{
		if (mGPSEnabled)
		{
			_bLocation.setEnabled(mGPSEnabled);
		}
	}
	
	/**
	 * Remembers whether location was on before switching it off.
	 */
	private void unRegisterIntentReceivers()
	{
		if (_bLocation != null)
		{
			mGPSEnabled = _bLocation.getEnabled();
			_bLocation.setEnabled(false);
		}
	}
	
	/**
	 * Builds the screen once a GUID exists. It picks the launch data, creates location, history
	 * and the list adapter, replays the last saved screen when no link was given, inflates the
	 * layout, sizes the frame images and opens the socket last. setMofiString only posts to
	 * mHandler, so setReturnValueUI and its first search run after this method returns, when
	 * bpSocket and the views exist.
	 */
	private void startSmartPrefix()
	{
		
		BoopPushUtilities.initPushMessaging(getApplicationContext(), this);
		
		Uri xmofi = getIntent().getData();
		Boolean bTempFile = getIntent().getBooleanExtra("temp_file", false);
		((BoopsieApplication) getApplication()).setMofiHandler(this);
		try
		{
			// A readable temp file at the path from resources overrides the intent data and is
			// marked for deletion after reading.
			File myFile = new File(getString(R.string.mofi_tempfile).replace('/', File.separatorChar));
			if (myFile.isFile())
			{
				bTempFile = true;
				xmofi = Uri.fromFile(myFile);
			}
		} catch (Exception e)
		{
		}
		_bLocation = new BLocation(this);
		atDiff = new long[CI_DIFF_LENGTH];
		_cHistory = new CHistory();
		if (xmofi == null)
		{
			SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_LAST_SEARCH, Context.MODE_PRIVATE);
			String sLastSrch = prefs.getString(C_LAST_SRCH, "");
			if (sLastSrch.length() > 0)
			{
				setMofiString(sLastSrch);
			}
		} else {
			setMofi(xmofi, bTempFile, false);
		}
		// Clears the data so later reads of getIntent see no link.
		getIntent().setData(null);

		_cMenuAdapter = new CMenuAdapter(this, _displayMetrics.density);
		_cMenuAdapter.SetMidlet(this);
		setListAdapter(_cMenuAdapter);
		
		
		DecorNode.setDensity(_displayMetrics.density, _cMenuAdapter.mTypeface);
		((BoopsieApplication) getApplication()).setCMenuAdapter(_cMenuAdapter);
		setContentView(R.layout.prefix);
		_cMenu = getListView();
		_cMenu.setDrawSelectorOnTop(true);
		removeOverscroll();
		_netprogress = (ProgressBar) findViewById(R.id.netprog);
		_globalImageCache = new AsyncFullSizeImageCache(getApplicationContext());
		((BoopsieApplication) getApplication()).setGlobalImageCache(_globalImageCache);
		
		// A transparent cache hint and no scrolling cache keep the list's bitmap background
		// visible while scrolling.
		_cMenu.setCacheColorHint(0);
		_cMenu.setScrollingCacheEnabled(false);
		_cMenuAdapter.setDefaultSelector(getApplicationContext().getResources().getDrawable(R.drawable.list_selector_background));
		// The layout must give the list a bitmap background; the cast fails otherwise.
		BitmapDrawable bmd = (BitmapDrawable) _cMenu.getBackground();
		bmd.setGravity(Gravity.CENTER);
		_cMenu.setDivider(new ColorDrawable(Color.WHITE));
		_cMenu.setDividerHeight(1);
		_topframe = (LinearLayout) findViewById(R.id.topframe);
		Bitmap bmpFrame = null;
		try
		{
			// Frame images are looked up by name at run time; a failed lookup leaves bmpFrame
			// null.
			int resId = getApplicationContext().getResources().getIdentifier("browse_frame_top", "drawable", getApplicationContext().getPackageName());
			bmpFrame = BitmapFactory.decodeResource(getApplicationContext().getResources(), resId);
		} catch (Resources.NotFoundException e)
		{
		}
		// A missing image, or one only 1 pixel wide or high, hides the frame entirely.
		if (bmpFrame == null || bmpFrame.getWidth() == 1 || bmpFrame.getHeight() == 1)
		{
			_topframe.setVisibility(View.GONE);
		} else
		{
			ImageView imgView = (ImageView) findViewById(R.id.topframeimage);
			// Images wider than the screen are scaled down uniformly, e.g. 960 pixels on a
			// 480-pixel screen gives a scale of 0.5, and the frame background takes the top-left
			// pixel's color to fill around it.
			if (bmpFrame.getWidth() > _displayMetrics.widthPixels)
			{
				float wscale = (float) _displayMetrics.widthPixels / (float) bmpFrame.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(wscale, wscale);
				bmpFrame = Bitmap.createBitmap(bmpFrame, 0, 0, bmpFrame.getWidth(), bmpFrame.getHeight(), matrix, true);
				int iBack = bmpFrame.getPixel(0, 0);
				_topframe.setBackgroundColor(iBack);
			}
			imgView.setImageBitmap(bmpFrame);
		}

		
		_bottomframe = (LinearLayout) findViewById(R.id.bottomframe);
		bmpFrame = null;
		try
		{
			int resId = getApplicationContext().getResources().getIdentifier("browse_frame_bottom", "drawable", getApplicationContext().getPackageName());
			bmpFrame = BitmapFactory.decodeResource(getApplicationContext().getResources(), resId);
		} catch (Resources.NotFoundException e)
		{
		}
		// Same rules as the top frame: missing or 1-pixel images hide it, wide ones are scaled to
		// the screen width.
		if (bmpFrame == null || bmpFrame.getWidth() == 1 || bmpFrame.getHeight() == 1)
		{
			_bottomframe.setVisibility(View.GONE);
		} else
		{
			ImageView imgView = (ImageView) findViewById(R.id.bottomframeimage);
			if (bmpFrame.getWidth() > _displayMetrics.widthPixels)
			{
				float wscale = (float) _displayMetrics.widthPixels / (float) bmpFrame.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(wscale, wscale);
				bmpFrame = Bitmap.createBitmap(bmpFrame, 0, 0, bmpFrame.getWidth(), bmpFrame.getHeight(), matrix, true);
				int iBack = bmpFrame.getPixel(0, 0);
				_bottomframe.setBackgroundColor(iBack);
			}
			imgView.setImageBitmap(bmpFrame);
		}

		// Hidden until processToolbarUI finds toolbar items for a screen.
		_toolbar = (ToolbarManager) findViewById(R.id.ToolBar);
		_toolbar.setVisibility(View.GONE);
		((BoopsieApplication) getApplication()).setToolbarManager(_toolbar);
		_hfieldmanager = (LinearLayout) findViewById(R.id.hfieldmanager);
		_hfieldDecorBackground = new DecorBackground();
		_hfieldDecorBackground.setContext(this.getApplicationContext());
		_hfieldDecorBackground.setFG(Color.BLACK);
		_hfieldmanager.setBackgroundDrawable(_hfieldDecorBackground);
		_flipper = (ViewFlipper) findViewById(R.id.flipper);
		_cEditText = (ModText) findViewById(R.id.edit);
		_cTitleView = (GTextView) findViewById(R.id.titleview);
		_cTitleView.setTypeFaces(_cMenuAdapter.mTypeface, _cMenuAdapter.mTypefaceBold, _cMenuAdapter.mTypefaceItalic, _cMenuAdapter.mTypefaceBoldItalic);
		_cEditText.SetMidlet(this);
		ShowMenu.setTypeFaces(_cMenuAdapter.mTypeface, _cMenuAdapter.mTypefaceBold, _cMenuAdapter.mTypefaceItalic, _cMenuAdapter.mTypefaceBoldItalic);


		/* hide the toolbar while the soft keyboard takes up the screen */
		final View activityRootView = findViewById(R.id.activityRoot);
		// A gap above 150 dp between the window and the root view counts as the keyboard being up;
		// e.g. at density 2 a gap of 400 pixels is 200 dp and hides the toolbar. The check does
		// nothing while no toolbar items exist.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (_toolbarEnabled)
				{
					int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
					float dpDiff = heightDiff / _displayMetrics.density;
					if (dpDiff > 150)
					{
						_toolbar.setVisibility(View.GONE);
					} else
					{
						_toolbar.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Started last; searches queued by launch handling run later on mHandler and need
		// bpSocket.
		startSocket();
	}
	
	/**
	 * Calls setOverscrollFooter(null) by reflection, so on platform versions whose ListView lacks
	 * that method the exception is only logged.
	 */
	private void removeOverscroll()
	{
		try
		{
			Method m;
			Class<?> c = _cMenu.getClass();
			m = c.getMethod("setOverscrollFooter", Drawable.class);
			if (m != null)
			{
				m.invoke(_cMenu, (Drawable) null);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Menu opens the custom menu activity with a Home entry. Back first moves focus from the list
	 * to the visible field; otherwise it reopens the previous history entry with its saved scroll
	 * position, or finishes when history is empty. Keys handled here return true.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenuManually(true);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (_cMenu.isFocused() && _cEditText.getVisibility() != android.view.View.GONE && _hfieldmanager.getVisibility() != android.view.View.GONE)
			{
				_cEditText.requestFocus();
			} else
			{
				String sNext = getBackHistory();
				if (sNext.length() != 0)
				{
					_bSetListOffsets = true;
					search(sNext);
				} else
				{
					finish();
				}
			}
			break;
		default:
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * Builds menu sections for the focused view and starts ShowMenu; the choice returns under
	 * DIALOG_SHOW_MENU. With the list focused and no item menu it falls back to the field's
	 * entries and moves focus there. Home is inserted at 0 and return entries at 0 to cnt-1 after
	 * it, so with two return entries the order is R0, R1, Home, then the dynamic entries; nothing
	 * opens when neither view has focus.
	 */
	void openOptionsMenuManually(boolean bAddHome)
	{
        Intent intent = new Intent(this, ShowMenu.class);
        Vector<MenuSection> msl = null;
		if (_cEditText.isFocused())
		{
        	String[] ar = {sIncrementalBaseUrl};
			msl = fillContextMenu2(ar, false);
		} else if (_cMenu.isFocused())
		{
			msl = _cMenuAdapter.makeContextMenu2(getSelectedItemPosition());
			if (msl == null)
			{
				if (_cEditText.getVisibility() != android.view.View.GONE && _hfieldmanager.getVisibility() != android.view.View.GONE)
				{
					_cEditText.requestFocus();
				}
	        	String[] ar = {sIncrementalBaseUrl};
				msl = fillContextMenu2(ar, false);
			}
		}
		if (msl != null)
		{
			if (bAddHome)
			{
				MenuSection ms = new MenuSection(getString(R.string.CMD_GOTO_HOME), SYS_MENU_FLAG | MENU_HOME);
				ms.setIcon(R.drawable.menu_home);
				msl.insertElementAt(ms, 0);
			}
			if (_returnToAppMenu != null)
			{
				int cnt = _returnToAppMenu.size();
				for (int i = 0; i < cnt; i++)
				{
					// + binds tighter than |, so the id is SYS_MENU_FLAG | (MENU_RMENU + i).
					MenuSection ms = new MenuSection(_returnToAppMenu.elementAt(i), SYS_MENU_FLAG | MENU_RMENU + i);
					msl.insertElementAt(ms, i);
				}
			}
			intent.putExtra("msl", msl);
	        startActivityForResult(intent, DIALOG_SHOW_MENU);
		}
	}
	
	/**
	 * Opens the socket with this activity and the GUID; all searches and action fetches are queued
	 * on it as HTTP tasks.
	 */
	public void startSocket()
	{
		bpSocket = new BPSocket(this, mGuid);
		bpSocket.start();
	}
	
	/**
	 * Updates the server URLs from a launch string before it is handled. If any pin= argument
	 * exists, b-pin= arguments are ignored; among the rest the last match wins. The protocol comes
	 * from the c= URL and is left empty when that URL is neither http: nor https:, so the current
	 * protocol is kept.
	 */
	private void CorrectFlavorSyndicatorUrls(String sMofi)
	{
        boolean bIgnoreBPIN = false;
        String sBPIN = null;
	    String[] sArgs = BPSocket.split(sMofi, '&');
		String sUrl = "";
	    int i;
	    for (i = 0; i < sArgs.length; i++)
	    {
			if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
			    bIgnoreBPIN = true;
			}
	    }
		for (i = 0; i < sArgs.length; i++)
		{
			if (!bIgnoreBPIN && (sArgs[i].startsWith(C_bpin_EQUAL) || sArgs[i].startsWith(C_BPIN_EQUAL)))
			{
				if (sArgs[i].length() > C_bpin_EQUAL.length())
				{
					sBPIN = sArgs[i].substring(C_bpin_EQUAL.length());
				} else
				{
					sBPIN = "";
				}
			} else if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
				if (sArgs[i].length() > C_pin_EQUAL.length())
				{
					sBPIN = sArgs[i].substring(C_pin_EQUAL.length());
				} else
				{
					sBPIN = "";
				}
			} else if (sArgs[i].startsWith(C_C_EQUAL) && sArgs[i].length() > C_C_EQUAL.length())
			{
				sUrl = sArgs[i].substring(C_C_EQUAL.length());
			}
		}
		String sProtocol;
		if (sUrl.startsWith(C_HTTP_COLON))
		{
			sProtocol = C_HTTP_COLON;
		} else if (sUrl.startsWith("https:"))
		{
			sProtocol = "https:";
		} else
		{
			sProtocol = "";
		}
		setupFlavorSyndicatorUrls(sProtocol, sBPIN);
	}

	/**
	 * Chooses the flavor: a null or empty name keeps the current _fsFlavor or, without one, a
	 * built-in default; a name without a dot gets a fixed suffix, one with a dot is used as is. An
	 * empty protocol keeps the current one, defaulting to the build's protocol, and http: is
	 * raised to https: when the flavor is the build's own and the build uses https:. All server
	 * URLs are then rebuilt, the main server on port 443 for https: and 80 otherwise.
	 */
	private void setupFlavorSyndicatorUrls(String sProtocol, String pflavor)
	{
		String flavor;
		if (pflavor == null || pflavor.length() == 0)
		{
			if (_fsFlavor != null && _fsFlavor.length() != 0)
			{
				flavor = _fsFlavor;
			} else
			{
				flavor = "live.boopsie";
			}
		} else
		{
			if (pflavor.indexOf('.') == -1)
			{
				flavor = pflavor + ".boopsie";
			} else
			{
				flavor = pflavor;
			}
		}
		_fsFlavor = flavor;
		if (sProtocol.length() > 0)
		{
			mProtocol = sProtocol;
		} else if (mProtocol.length() == 0)
		{
			mProtocol = getString(R.string.protocol_string);
		}
		if (mProtocol.startsWith(C_HTTP_COLON))
		{
			if (getString(R.string.flavorsyn_string).equals(_fsFlavor))
			{
				if (getString(R.string.protocol_string).equals("https:"))
				{
					mProtocol = "https:";
				}
			}
		}
		mSocketServer = flavor + ".flavorhost.example";
		mHostHeader = mSocketServer;
		if (mProtocol.equals("https:"))
		{
			mHttpServer = mProtocol + "//" + mSocketServer + ":443";
		} else
		{
			mHttpServer = mProtocol + "//" + mSocketServer + ":80";
		}
		mBaseServer = mProtocol + "//" + mSocketServer;
		mHomeUrl = mProtocol + "//" + flavor + ".flavorhost.example/i/Home/";
		mRegister = mProtocol + "//" + flavor + ".flavorhost.example/service/register/";
		murl_SyndicatorDomain = "syndicator.flavorhost.example";
		murl_SyndicatorService = "http://" + flavor + ".flavorhost.example/service/";
		murl_ServiceConvert = "http://" + flavor + ".flavorhost.example/service/convert/";
		murl_ServiceBatch = "http://" + flavor + ".flavorhost.example/service/convert/batch.pl";
		murl_ServiceCallerId = "http://" + flavor + ".flavorhost.example/service/callerid/";
		murl_ServiceRemoteImage = "http://img.mofiservice.example/" + flavor + "/";
		murl_ServiceAppFinder = "http://appfinder.mofiservice.example/find?url=";
		murl_ServiceAppFinderIntent = "http://appfinder.mofiservice.example/intent?url=";
	}
	
	/**
	 * Value AppendHostHeader writes as the Host header; it equals the socket server name.
	 */
	public String getHostHeader()
	{
		return mHostHeader;
	}
	
	public String getSocketServerUrl()
	{
		return mSocketServer;
	}
	
	public String getProtocol()
	{
		return mProtocol;
	}
	
	public String getHttpServerUrl()
	{
		return mHttpServer;
	}
	
	/**
	 * Returns the value of the first non-empty b-pin= or B-PIN= argument, or an empty string when
	 * there is none or the input is null.
	 */
	private String getMofiBPIN(String sMofi)/* just get the b-pin if any*/
	{
		String sBPIN = "";
		if (sMofi == null)
		{
			return "";
		}
		if (sMofi.indexOf(C_bpin_EQUAL) != -1 || sMofi.indexOf(C_BPIN_EQUAL) != -1)
		{
			String[] sArgs = BPSocket.split(sMofi, '&');
			for (int i = 0; i < sArgs.length; i++)
			{
				if (sArgs[i].startsWith(C_BPIN_EQUAL) || sArgs[i].startsWith(C_bpin_EQUAL))
				{
					if (sArgs[i].length() > C_BPIN_EQUAL.length())
					{
						sBPIN = sArgs[i].substring(C_BPIN_EQUAL.length());
						return sBPIN;
					}
				}
			}
		}
		return sBPIN;
	}
	
	/**
	 * Rebuilds the string without any b-pin arguments; input without one comes back unchanged and
	 * null gives an empty string.
	 */
	private String stripBPIN(String sMofi)
	{
		if (sMofi == null)
		{
			return "";
		}
		if (sMofi.indexOf(C_bpin_EQUAL) != -1 || sMofi.indexOf(C_BPIN_EQUAL) != -1)
		{
			String[] sArgs = BPSocket.split(sMofi, '&');
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sArgs.length; i++)
			{
				if (!sArgs[i].startsWith(C_BPIN_EQUAL) && !sArgs[i].startsWith(C_bpin_EQUAL))
				{
					if (sb.length() > 0)
					{
						sb.append('&');
					}
					sb.append(sArgs[i]);
				}
			}
			sMofi = sb.toString();
		}
		return sMofi;
	}

	/**
	 * Converts an http link into launch-string form: c= holds scheme, host and path, k= holds the
	 * text between the first '@' and the '?', then the link's own query follows, and b-pin= with
	 * the build's flavor is appended when the query has no pin. E.g. a query x=1 yields
	 * ...&x=1&b-pin= plus the build flavor.
	 */
	private String cvtMofiStringUrl(String httpString)
	{
		Uri xmofi = Uri.parse(httpString);
		String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
		String sK = "";
		String sI = xmofi.getQuery();
   		int ixAt = httpString.indexOf('@');
		if (ixAt != -1 && httpString.length() > ixAt + 1)
		{
	   		int ixQ = httpString.indexOf('?');
	   		if (ixQ != -1)
	   		{
		   		sK = httpString.substring(ixAt + 1, ixQ);
	   		} else
	   		{
		   		sK = httpString.substring(ixAt + 1);
	   		}
		}
		String sC = xmofi.getScheme() + "://" + xmofi.getHost() + xmofi.getPath();
		StringBuilder sb = new StringBuilder();
		sb.append(C_C_EQUAL);
		sb.append(sC);		
		if (sK.length() > 0)
		{
			sb.append('&');
			sb.append(C_K_EQUAL);
			sb.append(sK);
		}
		sb.append('&');
		boolean bAddedQuery = false;
		if (sI != null && sI.length() > 0)
		{			
			sb.append(sI);
			bAddedQuery = true;
		}
		if (sI == null || (sI.indexOf(C_bpin_EQUAL) == -1 && sI.indexOf(C_BPIN_EQUAL) == -1))
		{
			if (bAddedQuery)
			{
				sb.append('&');
			}
			sb.append(C_bpin_EQUAL);
			sb.append(myBuiltFlavorSyndicator);
		}
		return sb.toString();
	}
	
	/**
	 * Turns launch data into a launch string for setMofiString. The build's own URI scheme has its
	 * query rewritten; http or https links are converted when isMofiUrl matches and otherwise
	 * fetched, the body arriving in setReturnValue; file URIs are read as UTF-8 text and converted
	 * like a link. Any launch data sets _delayFirstSearch so firstSearch does not also load home.
	 */
	public void setMofi(Uri xmofi, Boolean bTempFile, Boolean bReLaunch)
	{
		if (xmofi != null)
		{
			_delayFirstSearch = true;
			
			String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
			if (xmofi.getScheme().equals(myBuiltFlavorSyndicator))
			{
				String myBuiltProtocol = getString(R.string.protocol_string);
				String sMofi = xmofi.toString();
				int ixQ = sMofi.indexOf('?');
				if (ixQ != -1)
				{
					sMofi = sMofi.substring(ixQ + 1);
				}
				String[] sArgs = BPSocket.split(sMofi, '&');
				StringBuilder sb = new StringBuilder();
				for (int ix = 0; ix < sArgs.length; ix++)
				{
					// A bare home argument becomes c= with the build's home URL, and b-pin
					// arguments are dropped because the build's flavor is appended last; e.g.
					// home&k=x gives c= home URL, &k=x, then &b-pin= build flavor.
					if (sArgs[ix].toLowerCase().equals(C_lc_HOME))
					{
						if (sb.length() > 0)
						{
							sb.append('&');
						}
						sb.append(
								C_C_EQUAL + myBuiltProtocol + "//" + myBuiltFlavorSyndicator + ".flavorhost.example/i/Home/");
					} else if (!sArgs[ix].startsWith(C_BPIN_EQUAL) && !sArgs[ix].startsWith(C_bpin_EQUAL))
					{
						if (sb.length() > 0)
						{
							sb.append('&');
						}
						sb.append(sArgs[ix]);
					}
				}
				sb.append('&');
				sb.append(C_bpin_EQUAL);
				sb.append(myBuiltFlavorSyndicator);
				sMofi = sb.toString();
				setMofiString(sMofi);
			} else if (xmofi.getScheme().equals("http") || xmofi.getScheme().equals("https"))
			{
				String httpString = xmofi.toString();
				if (isMofiUrl(httpString))
				{
					String sMofiString = cvtMofiStringUrl(httpString);
					String sNewPin = getMofiBPIN(sMofiString);
					// On a relaunch, a link whose flavor equals the current one is ignored so the
					// open screen stays as it is.
					if (bReLaunch && sNewPin.length() > 0)
					{
						if (sNewPin.length() == _fsFlavor.length())
						{
							if (_fsFlavor.equals(sNewPin))
							{
								return;
							}
						}
					}
					setMofiString(sMofiString);
				} else
				{
					mHttpRequestId = HTTP_REQUEST_XMOFI;
					mHttpWorker = new HttpWorker(this);
					mHttpWorker.start();
					mHttpWorker.go(httpString);
				}
			} else if (xmofi.getScheme().equals("file"))
			{
				File myFile = new File(URI.create(xmofi.toString()));
				if (myFile.isFile() && myFile.canRead())
				{
					try
					{
						FileInputStream fIn = new FileInputStream(myFile);
						InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");			
						// The buffer is sized from the file length in bytes, which is never less
						// than the number of chars UTF-8 decoding yields; reading stops at end of
						// stream.
						char[] inputBuffer = new char[(int) myFile.length()];		
						int nRead = 0;
						int n;
						while ((n = isr.read(inputBuffer, nRead, inputBuffer.length - nRead)) > 0)
						{
							nRead += n;
						}
						isr.close(); 				
						String sMofiString = cvtMofiStringUrl(new String(inputBuffer, 0, nRead));
						setMofiString(sMofiString);
						if (bTempFile)
						{
							try
							{
								myFile.delete();
							} catch (Exception e)
							{
							}
						}
					} catch (Exception e)
					{
						// A read failure lets firstSearch load the home page instead.
						_delayFirstSearch = false;
					}
				}
			}
		} else
		{
			_delayFirstSearch = false;
		}
	}
	
	/**
	 * True for the fixed live prefix, or when the link starts with http or https, two dot-free
	 * labels, the fixed host suffix and the /i/ path; find() together with start() == 0 anchors
	 * the pattern at the beginning.
	 */
	private boolean isMofiUrl(String httpString)
	{
		if (httpString.startsWith("http://live.mofiservice.example/i/"))
		{
			return true;
		}
		Pattern p = Pattern.compile("https?://[^\\.]*\\.[^\\.]*\\.flavorhost\\.example/i/");
		Matcher m = p.matcher(httpString);
		return m.find() && (m.start() == 0);
	}

	/**
	 * Updates the server URLs now, then posts the string so setReturnValueUI runs on mHandler's
	 * thread after the current setup finishes.
	 */
	public void setMofiString(String s)
	{
		_delayFirstSearch = true;
		
		CorrectFlavorSyndicatorUrls(s);
		Message msg = mHandler.obtainMessage(MSG_SETMOFIDATA);
		Bundle bd = new Bundle();
		bd.putString(C_MOFI, s);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Signup and app lookups move the bar one step for each state 1 to 3 out of a maximum of 3;
	 * photo posts pass a percentage and zero is ignored. Other requests leave the dialog alone.
	 */
	@Override
	public void setProgressState(int istate)
	{
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
		case HTTP_REQUEST_ANDROID_INTENT:
			switch (istate)
			{
			case 1:
				mProgressDialog.incrementProgressBy(1);
				break;
			case 2:
				mProgressDialog.incrementProgressBy(1);
				break;
			case 3:
				mProgressDialog.incrementProgressBy(1);
				break;
			}
			break;
		case HTTP_POST_PHOTO:
			if (istate > 0)
			{
				mProgressDialog.setProgress(istate);
			}
			break;
		}
	}
	
	@Override
    public void setMaxVirtualProgress(long lval)
	{
		mProgressVirtual = lval;
	}
	
	@Override
    public long getMaxVirtualProgress()
	{
		return mProgressVirtual;
	}
	
	/**
	 * Handles a finished request according to mHttpRequestId. A fetched link body is posted as
	 * launch data, a finished photo post deletes its file, and an app lookup reply posts success
	 * when non-empty and failure otherwise.
	 */
	@Override
	public void setReturnValue(String s)
	{
		boolean bOk;
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
			bOk = false;
			mProgressDialog.dismiss();
			if (s.startsWith("guid="))
			{
				if (s.substring(5).length() >= 36)
				{
					// A reply of guid= followed by 40 characters keeps the first 36; anything
					// shorter, or not starting with guid=, shows the bad-response dialog. The id
					// is saved before MSG_STARTSMARTPREFIX builds the screen.
					mGuid = s.substring(5, 5 + 36);
					bOk = true;
					SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_GUID, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("GUID", mGuid);
					editor.commit();
					Message msg = mHandler.obtainMessage(MSG_STARTSMARTPREFIX);
					mHandler.sendMessage(msg);
				}
			}
			if (!bOk)
			{
				showDialog(DIALOG_BADSERVERRETURN);
			}
			break;
		case HTTP_REQUEST_XMOFI:
	        {
			Message msg = mHandler.obtainMessage(MSG_SETMOFIDATA);
			Bundle bd = new Bundle();
			bd.putString(C_MOFI, s);
			msg.setData(bd);
			mHandler.sendMessage(msg);
	        }
	        break;
		case HTTP_POST_PHOTO:
			mProgressDialog.dismiss();
		    imageFile.delete();
		    break;
		case HTTP_REQUEST_ANDROID_INTENT:
		{
			mProgressDialog.dismiss();
			if (s.length() > 0)
			{
				Message msg = mHandler.obtainMessage(MSG_REQUESTINTENTSUCCEEDED);
				Bundle bd = new Bundle();
				bd.putString(C_INTENT, s);
				msg.setData(bd);
				mHandler.sendMessage(msg);
			} else
			{
				Message msg = mHandler.obtainMessage(MSG_REQUESTANDROIDINTENTFAILED);
				mHandler.sendMessage(msg);
			}
		}
			break;
		}
	}
	
	/**
	 * Failure handling per request: signup offers a retry dialog, a failed link fetch loads home,
	 * a photo post deletes its file and shows an error, and an app lookup falls back to opening
	 * the URL directly.
	 */
	@Override
	public void networkException(Exception ioe)
	{
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
			mProgressDialog.dismiss();
			Message msg = mHandler.obtainMessage(MSG_SHOWSIGNUPFAILED);
			mHandler.sendMessage(msg);
			break;
		case HTTP_REQUEST_XMOFI:
			msg = mHandler.obtainMessage(MSG_GOTOHOME);
			mHandler.sendMessage(msg);
			break;
		case HTTP_POST_PHOTO:
			mProgressDialog.dismiss();
		    imageFile.delete();
			ShowErrorMessage(getString(R.string.C_ERROR_POST_NETWORK_ERROR));
			break;
		case HTTP_REQUEST_ANDROID_INTENT:
			mProgressDialog.dismiss();
			msg = mHandler.obtainMessage(MSG_REQUESTANDROIDINTENTFAILED);
			mHandler.sendMessage(msg);
			break;
		}
	}
	
	/**
	 * Maps a flavor to the package name of an optional flavor package: empty gives a fixed
	 * default, a name without a dot is lowercased after a fixed prefix, and a dotted name has its
	 * two parts swapped, e.g. Lib.Sub gives the prefix then .sub.lib. Only the first dot splits,
	 * so a.b.c puts b.c before a.
	 */
	public static String reverseDomain(String sBPIN)
	{
		String sRevDomain;
		if (sBPIN == null || sBPIN.length() == 0)
		{
			sRevDomain = "com.belrabex.boopsie.live";
		} else
		{
			if (sBPIN.indexOf('.') == -1)
			{
				sRevDomain = "com.belrabex.boopsie." + sBPIN.toLowerCase();
			} else
			{
				int ix = sBPIN.indexOf('.');
				sRevDomain = "com.belrabex" + "." + sBPIN.substring(ix + 1).toLowerCase() + "." + sBPIN.substring(0, ix).toLowerCase();
			}
		}
		return sRevDomain;
	}
	
	/**
	 * Applies a launch string: it parses the arguments, updates return-to-app entries, server
	 * URLs, title and background, then searches the c= URL with any keys, runs an o= or i= action,
	 * and goes home when no URL was given and the flavor is new or unset.
	 */
	public void setReturnValueUI(String s)
	{
		String sBPIN = "";
		String sUrl = null;
		String sOI = null;
		String sKeys = null;
		boolean bExternal = false;
		boolean bDefaultBG = true;
		boolean bHome = false;
		boolean bIgnoreBPIN = false;
		String sOldBPIN = _bPIN;
		String returnMenu = null;
		String returnUrl = null;
		String[] sArgs = BPSocket.split(s, '&');
		int i;
		// Any pin= argument makes b-pin= arguments ignored, matching CorrectFlavorSyndicatorUrls.
		for (i = 0; i < sArgs.length; i++)
		{
			if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
			    bIgnoreBPIN = true;
			}
		}
		for (i = 0; i < sArgs.length; i++)
		{
			if (sArgs[i].startsWith(C_C_EQUAL) && sArgs[i].length() > C_C_EQUAL.length())
			{
				sUrl = sArgs[i].substring(C_C_EQUAL.length());
			} else if (sArgs[i].startsWith(C_K_EQUAL) && sArgs[i].length() > C_K_EQUAL.length())
			{
				sKeys = BPSocket.URLdecode(sArgs[i].substring(C_K_EQUAL.length()));
			} else if (sArgs[i].startsWith(C_O_EQUAL) && sArgs[i].length() > C_O_EQUAL.length())
			{
				sOI = sArgs[i].substring(C_O_EQUAL.length());
				bExternal = true;
			} else if (sArgs[i].startsWith(C_I_EQUAL) && sArgs[i].length() > C_I_EQUAL.length())
			{
				sOI = sArgs[i].substring(C_I_EQUAL.length());
				bExternal = false;
			} else if (!bIgnoreBPIN && (sArgs[i].startsWith(C_bpin_EQUAL) || sArgs[i].startsWith(C_BPIN_EQUAL))
					&& sArgs[i].length() > C_bpin_EQUAL.length())
			{
				sBPIN = sArgs[i].substring(C_bpin_EQUAL.length());
			} else if ((sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
					&& sArgs[i].length() > C_pin_EQUAL.length())
			{
				sBPIN = sArgs[i].substring(C_pin_EQUAL.length());
			} else if (sArgs[i].startsWith(C_RMENU_EQUAL)
					&& sArgs[i].length() > C_RMENU_EQUAL.length())
			{
				returnMenu = BBUtils.Utf8Decode(BPSocket.URLdecode(sArgs[i].substring(C_RMENU_EQUAL.length())));
			} else if (sArgs[i].startsWith(C_RURL_EQUAL)
					&& sArgs[i].length() > C_RURL_EQUAL.length())
			{
				returnUrl = BPSocket.URLdecode(sArgs[i].substring(C_RURL_EQUAL.length()));
			} else if (sArgs[i].indexOf('=') == -1)
			{
				// Bare words without '=' are commands; refreshs is tested first because refresh is
				// a prefix of it.
				if (sArgs[i].indexOf("refreshs") == 0)
				{
					RefreshS();
				} else if (sArgs[i].indexOf("refresh") == 0)
				{
					RefreshR();
				} 
			} 
		}
		// A return entry needs both a label and a URL; a pair already stored is not added a second
		// time.
		if (returnUrl != null && returnUrl.length() != 0 && returnMenu != null && returnMenu.length() != 0)
		{
			if (_returnToAppUrl == null)
			{
				_returnToAppUrl = new Vector<String>();
			}
			if (_returnToAppMenu == null)
			{
				_returnToAppMenu = new Vector<String>();
			}
			boolean bSame = false;
			for (i = 0; i < _returnToAppMenu.size(); i++)
			{
				if (_returnToAppMenu.elementAt(i).equals(returnMenu) && _returnToAppUrl.elementAt(i).equals(returnUrl))
				{
					bSame = true;
				}
			}
			if (!bSame)
			{
				_returnToAppUrl.addElement(returnUrl);
				_returnToAppMenu.addElement(returnMenu);
			}
		}
		String sProtocol;
		if (sUrl != null)
		{
			if (sUrl.startsWith(C_HTTP_COLON))
			{
				sProtocol = C_HTTP_COLON;
			} else if (sUrl.startsWith("https:"))
			{
				sProtocol = "https:";
			} else
			{
				sProtocol = "";
			}
		} else
		{
			sProtocol = "";
		}

		// Without a new pin the previous flavor stays in effect for the server URLs.
		if (sOldBPIN.length() >= 0 && sBPIN.length() == 0)
		{
			setupFlavorSyndicatorUrls(sProtocol, sOldBPIN);
		} else if (sBPIN.length() > 0)
		{
			setupFlavorSyndicatorUrls(sProtocol, sBPIN);
		}
		if (sBPIN.length() > 0)
		{
			_bPIN = sBPIN;
			String sT;
			if (_bPIN.indexOf('.') == -1)
			{
				sT = _bPIN;
			} else
			{
				sT = _bPIN.substring(0, _bPIN.indexOf('.'));
			}
			// Branding applies only to the generic build: the title gets the flavor's part before
			// the first dot, and the background is drawable b from the flavor's package when that
			// package is installed, else the default background below.
			if (getString(R.string.app_name).equals("Boopsie"))
			{
				setTitle(getText(R.string.C_BOOPSIE_FOR_TITLE) + sT);
				try 
				{
					String sRevDomain = reverseDomain(sBPIN);
			    	Context ctxFlavor = createPackageContext(sRevDomain, 0);
			    	Bitmap bm = BitmapFactory.decodeResource(ctxFlavor.getResources(), R.drawable.b);
			    	BitmapDrawable bmd = new BitmapDrawable(bm);
			    	bmd.setGravity(Gravity.CENTER);
			    	_cMenuAdapter.setOurBackground(getApplicationContext(), _cMenu, bmd);
					bDefaultBG = false;
				} catch (Exception e) 
				{
					/* No flavor package installed, keep the default background */
				}
			}
		} else
		{
			_bPIN = sOldBPIN;
			if (_bPIN.length() > 0)
			{
				setTitle(getText(R.string.app_name));
			}
		}
		if (bDefaultBG)
		{
			BitmapDrawable bmd = (BitmapDrawable) getResources().getDrawable(R.drawable.water);
			bmd.setGravity(Gravity.CENTER);
			_cMenuAdapter.setOurBackground(getApplicationContext(), _cMenu, bmd);
		}

		// A changed flavor drops the history and goes home, and so does a launch with no flavor at
		// all; a c= URL below cancels the home search.
		if (!sOldBPIN.equals(_bPIN))
		{
			bHome = true;
			_cHistory.clearHistory();
		} else if (sOldBPIN.length() == 0)
		{
			bHome = true;
		}
		if (sUrl == null || sUrl.length() <= 0)
		{
		} else
		{
			bHome = false;
			Uri uri = Uri.parse(sUrl);
			// A URL without a host is resolved against the server's /i/ path: an absolute path is
			// combined with it, and a bare name gets a trailing slash, e.g. name becomes base plus
			// /i/name/.
			if (uri.getHost() == null)
			{
				if (sUrl.startsWith("/"))
				{
					sUrl = BBUtils.CombineUrl(mBaseServer + "/i/", sUrl);
				} else
				{
					sUrl = mBaseServer + "/i/" + sUrl + "/";
				}
			}
			// Keys replace any keys already in the URL; keys that start with '@' are appended as
			// they are, avoiding a double '@'.
			if (sKeys != null && sKeys.length() > 0)
			{
				int iat = sUrl.indexOf('@');
				if (iat != -1)
				{
					sUrl = sUrl.substring(0, iat);
				}
				if (sKeys.indexOf('@') == 0)
				{
					search(sUrl + sKeys);
				} else
				{
					search(sUrl + C_AT_SIGN + sKeys);
				}
			} else
			{
				searchNoFocus(sUrl);
			}
			
		}
		if (sOI != null)
		{
			processAction(sOI, bExternal);
		}
		if (bHome)
		{
			gotoHome();
		}
	}
	
	/**
	 * Builds the launch string for the current screen, the inverse of setReturnValueUI: c= with
	 * the base URL, k= with the field text when the base carries no '@' keys, and b-pin= with the
	 * flavor. Returns empty before the layout exists.
	 */
	public String makeMofi()
	{
		StringBuffer sb = new StringBuffer();
		if (_cEditText == null)
		{
			return "";
		}
		String sBase;
		String sKeys;
		if (sIncrementalBaseUrl.indexOf('@') != -1)
		{
			sBase = sIncrementalBaseUrl;
			sKeys = "";
		} else
		{
			sBase = sIncrementalBaseUrl;
			sKeys = _cEditText.getText().toString().trim();
		}
		sb.append(C_C_EQUAL);
		sb.append(sBase);
		if (sKeys != null && sKeys.length() > 0)
		{
			sb.append("&k=");
			sb.append(sKeys);
		}
		if (_bPIN != null && _bPIN.length() > 0)
		{
			sb.append("&b-pin=");
			sb.append(_bPIN);
		}
		return sb.toString();
	}
	
	/**
	 * Posted with a delay by enterPressed and fieldChanged; removing it before each post keeps
	 * only the latest send pending.
	 */
	private Runnable mSendCharsTask = new Runnable()
	{
		@Override
		public void run()
		{
			sendIncrementalChars();
		}
	};
	
	/**
	 * Sends the trimmed field text with the screen URL, keys stripped, as a /wwu request on the
	 * socket, and records it in history with the current scroll position. Nothing is sent when the
	 * text has not changed since the last send.
	 */
	void sendIncrementalChars()
	{
		if (!_sLastSent.equals(_cEditText.getText().toString().trim()))
		{
			_sLastSent = _cEditText.getText().toString().trim();
			String sUrl;
			int iat = sIncrementalBaseUrl.indexOf('@');
			if (iat != -1)
			{
				sUrl = sIncrementalBaseUrl.substring(0, iat);
			} else
			{
				sUrl = sIncrementalBaseUrl;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("/wwu?c=");
			sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(_sLastSent)));
			sb.append("&u=");
			sb.append(sUrl);
			int indexTop = _cMenu.getFirstVisiblePosition();
			View v = _cMenu.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			_cHistory.addHistory(sUrl, _sLastSent, indexTop, top);
			bpSocket.addHttpTask(BPHttpTask.HTTP_TASK_CLIENT, sb.toString(), "");
		}
	}
	
	/**
	 * In submit mode Enter schedules the send after CI_INTERKEY_TIMEOUT; a pending send is removed
	 * first, so rapid presses send once.
	 */
	public void enterPressed()
	{
		if (_bSubmit)
		{
			mHandler.removeCallbacks(mSendCharsTask);
			mHandler.postDelayed(mSendCharsTask, CI_INTERKEY_TIMEOUT);
		}
	}
	
	/**
	 * Outside submit mode each edit restarts the 400 ms timer, so the text goes out only after
	 * typing pauses.
	 */
	void fieldChanged()
	{
		if (!_bSubmit)
		{
			mHandler.removeCallbacks(mSendCharsTask);
			mHandler.postDelayed(mSendCharsTask, CI_INTERKEY_TIMEOUT);
		}
	}
	
	/**
	 * Stops the timer and forgets its period, unlike PauseRefresh, which keeps _iRefreshSaved for
	 * ResumeRefresh.
	 */
	public void CancelRefresh()
	{
		if (_refreshTimer != null)
		{
			_refreshTimer.cancel();
			_refreshTimer = null;
		}
		_iRefreshUnits = RefreshUnitsNone;
		_iRefreshSaved = 0;
	}
	
	public void PauseRefresh()
	{
		if (_refreshTimer != null)
		{
			_refreshTimer.cancel();
			_refreshTimer = null;
		}
	}
	
	public void ResumeRefresh()
	{
		if (_iRefreshSaved != 0)
		{
			StartRefreshTimerL(_iRefreshSaved);
		}
	}
	
	/**
	 * Replaces any running timer with one that runs RefreshS every aLength milliseconds, the first
	 * time after aLength; Timer runs tasks on its own thread, so the task hops to the UI thread.
	 * The period is saved so resume can restart it.
	 */
	public void StartRefreshTimerL(int aLength)
	{
		_iRefreshUnits = RefreshUnitsSeconds;
		if (_refreshTimer != null)
		{
			_refreshTimer.cancel();
		}
		_refreshTimer = null;
		_refreshTimer = new Timer();
		_refreshTask = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						RefreshS();
					}
				});
			}
		};
		_iRefreshSaved = aLength;
		_refreshTimer.schedule(_refreshTask, aLength, aLength);
	}
	
	/**
	 * Switches to distance-based refresh; the request reaches _bLocation through mHandler with the
	 * distance and update interval.
	 */
	public void StartRefreshGPSL(double dMiles, int iUpdateSeconds)
	{
		_iRefreshUnits = RefreshUnitsMiles;
		Message msg = mHandler.obtainMessage(MSG_STARTSTOP_GPS);
		Bundle bd = new Bundle();
		bd.putBoolean(C_ENABLE, true);
		bd.putDouble(C_MILES, dMiles);
		bd.putInt(C_TIMEOUT, iUpdateSeconds);
		msg.setData(bd);
		mHandler.sendMessage(msg);		
	}
	
	/**
	 * Posts a disable request to _bLocation with a distance of zero and a timeout of -1.
	 */
	public void NotifyClientDoNoteUseGPS()
	{
		_iRefreshUnits = RefreshUnitsMiles;
		Message msg = mHandler.obtainMessage(MSG_STARTSTOP_GPS);
		Bundle bd = new Bundle();
		bd.putBoolean(C_ENABLE, false);
		bd.putDouble(C_MILES, 0);
		bd.putInt(C_TIMEOUT, -1);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	/**
	 * Finds the Image entry for image index ixImage and expands its action with column 0 set to
	 * the base URL and the row's columns shifted up by one, so $1 is the row's first column. An
	 * entry without an id matches only index 0; the first match decides, and null comes back when
	 * none matches or expansion fails.
	 */
	public String getImageUrl(int ixImage, String[] _arColumns)
	{
		String sFirst;
		int iImageId;
		for (int ix = 0; ix < _dynamicMenuList.length; ix++)
		{
			String sButton = _dynamicMenuList[ix].getButton().trim();
			if (sButton != null && sButton.length() > 0)
			{
				if (sButton.startsWith(C_IMAGE))
				{
					sFirst = _dynamicMenuList[ix].getFirstExtra();
					if (sFirst != null && sFirst.length() > 0)
					{
						iImageId = BPSocket.parseInt(sFirst);
						if (ixImage == iImageId)
						{
							String sAction = _dynamicMenuList[ix].getAction();
							String[] arColumns = new String[_arColumns.length + 1];
							arColumns[0] = sIncrementalBaseUrl;
							int cnt = _arColumns.length;
							int i;
							for (i = 0; i < cnt; i++)
							{
								arColumns[i + 1] = _arColumns[i];
							}
							sAction = parseDollarArgs(arColumns, sAction, true);
							if (sAction != null && sAction.length() > 0)
							{
								return sAction;
							} else
							{
								return null;
							}
						}
					} else if (ixImage == 0)
					{
						String sAction = _dynamicMenuList[ix].getAction();
						String[] arColumns = new String[_arColumns.length + 1];
						arColumns[0] = sIncrementalBaseUrl;
						int cnt = _arColumns.length;
						int i;
						for (i = 0; i < cnt; i++)
						{
							arColumns[i + 1] = _arColumns[i];
						}
						sAction = parseDollarArgs(arColumns, sAction, true);
						if (sAction != null && sAction.length() > 0)
						{
							return sAction;
						} else
						{
							return null;
						}
					}
				}
			}
		}
		return null;
	}
	
    /**
     * Posts MSG_REFRESHR so the search of sIncrementalBaseUrl runs on mHandler's thread.
     */
    public void RefreshR()
    {
		Message msg = mHandler.obtainMessage(MSG_REFRESHR);
		mHandler.sendMessage(msg);
    }
    
    /**
     * Replaces the keys after '@' in the base URL with the current field text, UTF-8 and URL
     * encoded, or appends '@' and the text when there are none, then reruns the search; e.g.
     * base@old with field text new becomes base@new.
     */
    public void RefreshS()
    {
    	String sText = _cEditText.getText().toString();
		String sEncoded = BBUtils.UrlEncode(BBUtils.Utf8Encode(sText));
		int ix = sIncrementalBaseUrl.indexOf(C_AT_SIGN);
		if (ix != -1)
		{
			sIncrementalBaseUrl = sIncrementalBaseUrl.substring(0, ix + 1) + sEncoded;
		} else
		{
			sIncrementalBaseUrl = sIncrementalBaseUrl + C_AT_SIGN + sEncoded;
		}
		RefreshR();
    }
    
	/**
	 * Created with the activity, so it runs messages on the main thread; each message code maps to
	 * one UI action. Status messages read their text and colors from fields, so a later
	 * ShowMessage before delivery replaces the earlier text.
	 */
	public final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_REFRESHR)
			{
				search(sIncrementalBaseUrl);
			} else if (msg.what == MSG_TEXT_SETFOCUS)
			{
				_cEditText.requestFocus();
			} else if (msg.what == MSG_FIRST_SEARCH)
			{
				firstSearch();
			} else if (msg.what == MSG_GOTOHOME)
			{
				gotoHome();
			} else if (msg.what == MSG_STARTSMARTPREFIX)
			{
				startSmartPrefix();
			} else if (msg.what == MSG_SHOW_STATUS_MSG)
			{
				// The previous status toast is cancelled so messages replace each other instead of
				// queueing.
				if (mReady)
				{
					if (mMsgToast != null)
					{
						mMsgToast.cancel();
					}
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.cstatus_msg, (ViewGroup) findViewById(R.id.toast_layout_root));
					TextView text = (TextView) layout.findViewById(R.id.msgtext);
					text.setTextColor(mErrorForeColor);
					text.setBackgroundColor(mErrorBackColor);
					text.setText(mErrorMessage);
					mMsgToast = new Toast(getApplicationContext());
					mMsgToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					mMsgToast.setDuration(Toast.LENGTH_SHORT);
					mMsgToast.setView(layout);
					mMsgToast.show();
				}
			} else if (msg.what == MSG_SHOWSIGNUPFAILED)
			{
				showDialog(SIGNUP_FAILED_DIALOG);
			} else if (msg.what == MSG_STARTSTOP_GPS)
			{
				if (_bLocation != null)
				{
					_bLocation.NotifyClientGPSUseRequestL(msg.getData().getBoolean(C_ENABLE), msg.getData().getDouble(C_MILES), msg
							.getData().getInt(C_TIMEOUT));
				}
			} else if (msg.what == MSG_START_PROGRESS)
			{
				_netprogress.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_STOP_PROGRESS)
			{
				if (_netprogress.getVisibility() == View.VISIBLE)
				{
					_netprogress.setVisibility(View.INVISIBLE);
				}
			} else if (msg.what == MSG_SETUP_TOOLBAR)
			{
				processToolbarUI();
			} else if (msg.what == MSG_REPAINT_TOOLBAR)
			{
				repaintToolbar();
			} else if (msg.what == MSG_REPAINT_NAVBAR)
			{
				repaintNavbar();
			} else if (msg.what == MSG_THREAD_INVALIDATE_DECOR)
			{
				repaintDecor();
			} else if (msg.what == MSG_SET_TEXT)
			{
				// Scanned text is put in the field and sent at once, without waiting for the key
				// timer.
				String sText = msg.getData().getString(C_EDITTEXT);
				_cEditText.setEditText(sText);
    			sendIncrementalChars();
			} else if (msg.what == MSG_PROCESS_ACTION)
			{
				boolean bExternal = msg.getData().getBoolean(C_HOSTEDBROWSER);
				String sUrl = msg.getData().getString(C_URL);
				processAction(sUrl, bExternal);
			} else if (msg.what == MSG_SETMOFIDATA)
			{
				setReturnValueUI(msg.getData().getString(C_MOFI));
			} else if (msg.what == MSG_EXTERNAL_BROWSER)
			{
				String sUrl = msg.getData().getString(C_URL);
				XBrowser(sUrl);
            }
            else if (msg.what == MSG_REQUESTANDROIDINTENTFAILED)
            {
                processFailedAppFinderIntent();
            }            
            else if (msg.what == MSG_REQUESTINTENTSUCCEEDED)
            {
            	String sIntentParams = msg.getData().getString(C_INTENT);
                processSuccessfulFinderIntent(sIntentParams);
            }            
		}
	};
	/**
	 * Location state saved by unRegisterIntentReceivers at pause and applied again by
	 * registerIntentReceivers at resume.
	 */
	private boolean mGPSEnabled = false;

	/**
	 * True only when the decor has a fit node containing a height node whose first child's id
	 * reads true, ignoring case.
	 */
	private boolean getFitHeight(DecorNode dn)
	{
		boolean bFitHeight = false;
		ParenNode pn = dn.findChildNode("fit");
		if (pn != null)
		{
			pn = DecorNode.findChildNode(pn, "height");
			if (pn != null)
			{
				pn = pn.firstChild();
				if (pn != null && pn.TID().toLowerCase().equals("true"))
				{
					bFitHeight = true;
				}
			}
		}
		return bFitHeight;
	}

	/**
	 * Routes an image-load notification to the part of the screen to redraw by its image type
	 * code; toolbar and title redraws go through mHandler because they touch views.
	 */
	public void refreshViewType(int imageType)
	{
		switch (imageType)
		{
		case 4:
			_cMenuAdapter.invalidateCells();
			break;
		case 3:
		case 5:
			mHandler.sendMessage(mHandler.obtainMessage(MSG_REPAINT_TOOLBAR));
			break;
		case 1:
			if (_hfieldDecorBackground != null)
			{
				mHandler.sendMessage(mHandler.obtainMessage(MSG_REPAINT_NAVBAR));
			}
			break;
		case 6:
			_cMenuAdapter.invalidateSeparator();		
			break;
		case 2:
			_cMenuAdapter.invalidateTable();
			break;
		}
	}
	
	/**
	 * Invalidating the drawable makes it redraw with the images loaded since.
	 */
	public void repaintNavbar()
	{
		if (_hfieldDecorBackground != null)
		{
			_hfieldDecorBackground.invalidateSelf();
		}
	}

	public void repaintDecor()
	{
		repaintNavbar();
	}
	
	/**
	 * Applies loaded images to toolbar buttons for button types 2 and 3, once per button, tinted
	 * gray when the button is disabled; the toolbar is invalidated for every type.
	 */
	public void repaintToolbar()
	{
		for (int i = 0; i < _tbItems.size(); i++)
		{
			TBItem tbi = _tbItems.elementAt(i);
			ImageButton btn = tbi.getImageButton();
			if (btn != null)
			{
				switch (_toolbar.getButtonType())
				{
				case 2:
				case 3:
					// A null image leaves the button unchanged until a later repaint.
					BImageSpec bimg = new BImageSpec(getApplicationContext(), tbi._imageUrl, null, 5);
					if (bimg.getImage() != null)
					{
						if (!tbi.getImageSet())
						{
							tbi.setImageSet(true);
	    			    	BitmapDrawable bmd;
	    			    	if (tbi.getEnabled())
	    			    	{
	    			    		bmd = new BitmapDrawable(bimg.getImage());
	    			    	} else
	    			    	{	
		    			    	bmd = BGraphics.tintBitmap(bimg.getImage(), Color.GRAY);
	    			    	}
	            			btn.setImageDrawable(bmd);
	            			btn.invalidate();
						}
					}
					break;
				}
			}
		}
		_toolbar.invalidate();
	}
	
	/**
	 * Toolbar items for the current screen; processToolbar rebuilds them and processToolbarUI and
	 * repaintToolbar read them on the main thread.
	 */
	private Vector<TBItem> _tbItems;
	
	/**
	 * Collects TB entries whose action passes checkAction and whose text expands to something
	 * non-empty; a first extra of disable makes the button inactive and the second extra is its
	 * image source. The views are built later through MSG_SETUP_TOOLBAR.
	 */
	private void processToolbar(String sToolbar)
	{
		int iAdded = 0;
		if (_tbItems != null)
		{
			_tbItems.removeAllElements();
			_tbItems = null;
		}
		_tbItems = new Vector<TBItem>();
		DecorNode dnToolbar = DecorNode.FromAttributes(sToolbar, 3);
		if (dnToolbar != null)
		{
			_toolbar.setDecorNode(dnToolbar);
		}
    	String[] arColumns = {sIncrementalBaseUrl};
    	for (int ix = 0; ix < _dynamicMenuList.length; ix++)
    	{
    		String sButton = _dynamicMenuList[ix].getButton();
    		if (sButton != null)
        	{
    			if (sButton.equals(C_TB))
    			{
    				String sText = _dynamicMenuList[ix].getText();
    				if (sText.length() > 0)
    				{    	        	
    		        	if (checkAction(ix, arColumns))
    		        	{    	        		
        	        		sText = parseDollarArgs(arColumns, sText, false);
        	        		if (sText.length() > 0)
        	        		{
        	        			boolean bEnabled = true;
        	    				String sEnabled = _dynamicMenuList[ix].getFirstExtra();
        	    				if (sEnabled != null && sEnabled.length() > 0)
        	    				{
        	    					if (sEnabled.toLowerCase().equals("disable"))
        	    					{
        	        					bEnabled = false;
        	    					}
        	    				}
        	        			String imgSrc = _dynamicMenuList[ix].getSecondExtra();		
        	        			TBItem tbi = new TBItem(imgSrc, sText, ix, bEnabled);
        	        			_tbItems.addElement(tbi);
        	        			++iAdded;
        	        		}
    		        	}
    				}
    			}
        	}
    	}
    	mHandler.sendMessage(mHandler.obtainMessage(MSG_SETUP_TOOLBAR));
	}

	/**
	 * Rebuilds the toolbar views; each button's tag holds its index into _dynamicMenuList, which
	 * the click passes to the adapter's dynSelect. Disabled buttons get no click listener, and an
	 * empty item list hides the toolbar and stops the keyboard listener from showing it again.
	 */
	private void processToolbarUI()
	{
		if (_tbItems.size() > 0)
		{
			_toolbar.removeAllViews();
			_toolbar.setFit(true);
			for (int i = 0; i < _tbItems.size(); i++)
			{
				TBItem tbi = _tbItems.elementAt(i);
				View vButton = _toolbar.addButton(tbi, null);
				switch (_toolbar.getButtonType())
				{
				case 2:
				case 3:
					BImageSpec bimg = new BImageSpec(getApplicationContext(), tbi.getImageUrl(), null, 5);
					if (bimg.getImage() != null)
					{
						if (!tbi.getImageSet())
						{
	    			    	BitmapDrawable bmd;
	    			    	if (tbi.getEnabled())
	    			    	{
	    			    		bmd = new BitmapDrawable(bimg.getImage());
	    			    	} else
	    			    	{	
		    			    	bmd = BGraphics.tintBitmap(bimg.getImage(), Color.GRAY);
	    			    	}
	            			tbi.getImageButton().setImageDrawable(bmd);
							tbi.setImageSet(true);
						}
					}
					break;
				}
				vButton.setTag(new Integer(tbi.getMenuId()));
				if (tbi.getEnabled())
				{
					vButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Integer menuId = (Integer) v.getTag();
							_cMenuAdapter.dynSelect(menuId.intValue());
						}
					});
				}
			}
			_toolbar.setVisibility(View.VISIBLE);
			_toolbarEnabled = true;
		} else
		{
			_toolbar.removeAllViews();
			_toolbar.setVisibility(View.GONE);
			_toolbarEnabled = false;
		}
	}
	
	/**
	 * Installs a new screen from the server: menu entries, list content, toolbar, and title decor
	 * with its color and font, white when the decor gives no color. The image cache is cleared
	 * first so images from the last screen are not reused, and the decor redraw and field focus
	 * are posted to mHandler.
	 */
	public void incrementalSearch(int ixClick, DynMenuList[] dml, String sContent, String srowHints, CTitleHistory lastTitle, String sDecorItem,
			String sDecorScreen, String sDecorTitle, String sMiscellaneous, String sSeparator, String sToolbar)
	{
		_ixClick = ixClick;
		_dynamicMenuList = dml;
		_globalImageCache.clearImages();
		_cMenuAdapter.SetListDataEx(sContent, srowHints, lastTitle, sDecorItem, sDecorScreen, sMiscellaneous, sSeparator);
		processToolbar(sToolbar);
		DecorNode dnTitle = DecorNode.FromAttributes(sDecorTitle, 1);
		_hfieldDecorBackground.setDecorNode(dnTitle);
		if (dnTitle != null && dnTitle.hasFGColor())
		{
			int iv = dnTitle.getFGColor();
			_cTitleView.setFG(iv);
		} else
		{
			_cTitleView.setFG(Color.WHITE);
		}
		ParenNode pnFont = null;
		if (dnTitle != null)
		{
			pnFont = dnTitle.findChildNode("font");
		}
		_cTitleView.setFontInfo(pnFont);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_THREAD_INVALIDATE_DECOR));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TEXT_SETFOCUS));
	}
	
	/**
	 * Loads the home URL of the current flavor and focuses the field.
	 */
	public void gotoHome()
	{
		search(mHomeUrl);
	}
	
	/**
	 * Loads home without focusing the field, unless launch data will run its own search.
	 */
	public void firstSearch()
	{
		if (!_delayFirstSearch)
		{
			searchNoFocus(mHomeUrl);
		}
	}
	
	public void searchNoFocus(String sUrl)
	{
		searchMaybeFocus(sUrl, false);
	}
	
	public void search(String sUrl)
	{
		searchMaybeFocus(sUrl, true);
	}
	
	/**
	 * Applies the saved position once, only when the list has more rows than the saved index, and
	 * clears the flag in every case.
	 */
	public void checkIfRestoreScroll()
	{
		if (mRestoreScroll && _cMenu != null)
		{
			int index = mRestoreScrollIndexTop;
			int top = mRestoreScrollIndexOffset;
			if (_cMenu.getCount() > index)
			{
				try
				{
					_cMenu.setSelectionFromTop(index, top);
				} catch (Exception e)
				{
				}
			}
		}
		mRestoreScroll = false;
	}
	
	/**
	 * After a Back search, puts the list at the offset saved in history. Otherwise, unless a saved
	 * state is still pending, it jumps to the top and calls smoothScrollToPosition(0) by
	 * reflection on API 8 and later. The flag is cleared every time.
	 */
	public void checkIfThisWasBack()
	{
		if (_bSetListOffsets && _cMenu != null && _cHistory != null)
		{
			int index = _cHistory.getSavedFirstChild();
			int top = _cHistory.getSavedOffset();
			if (_cMenu.getCount() > index)
			{
				try
				{
					_cMenu.setSelectionFromTop(index, top);
				} catch (Exception e)
				{
				}
			}
		} else if (!mRestoreScroll && _cMenu != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			Method smoothScrollToPosition = null;
			try
			{
				smoothScrollToPosition = _cMenu.getClass().getMethod("smoothScrollToPosition", new Class[] { Integer.TYPE });
			} catch (SecurityException e)
			{
			} catch (NoSuchMethodException e)
			{
			}
			if (smoothScrollToPosition != null)
			{
				try
				{
					_cMenu.setSelectionFromTop(0, 0);
					smoothScrollToPosition.invoke(_cMenu, Integer.valueOf(0));
				} catch (IllegalArgumentException e)
				{
				} catch (IllegalAccessException e)
				{
				} catch (InvocationTargetException e)
				{
				}
			}
		}
		_bSetListOffsets = false;
	}
	
	/**
	 * Starts loading sUrl: clears the field, records the URL, keys and scroll position in history
	 * and sends a /umenu request with the encoded URL. Keys after '@' are decoded into the field
	 * with a leading {...} block skipped, e.g. @{x}abc shows abc, and _sLastSent is set to them so
	 * the same text is not sent again.
	 */
	public void searchMaybeFocus(String sUrl, boolean bTextFocus)
	{
		String sChars;
		_cEditText.setEditText("");
		_sLastSent = "";
		if (bTextFocus)
		{
			_cEditText.requestFocus();
		}
		StringBuffer sb = new StringBuffer();
		int ix = sUrl.indexOf('@');
		sIncrementalBaseUrl = sUrl;
		int indexTop = _cMenu.getFirstVisiblePosition();
		View v = _cMenu.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		if (ix != -1)
		{
			if (ix < sUrl.length() - 1)
			{
				sChars = sUrl.substring(ix + 1);
				sChars = BPSocket.URLdecode(sChars);
				sChars = BBUtils.Utf8Decode(sChars);
				_cHistory.addHistory(sUrl.substring(0, ix), sChars, indexTop, top);
				ix = 0;
				// An unclosed '{' moves ix to the end, which leaves the field empty.
				if (sChars.charAt(ix) == '{')
				{
					++ix;
					while (ix < sChars.length() && sChars.charAt(ix) != '}')
					{
						++ix;
					}
					if (ix < sChars.length())
					{
						++ix;
					}
				}
				_cEditText.setEditText(sChars.substring(ix));
				_cEditText.positionCaret();
				_sLastSent = sChars.substring(ix);
			} else
			{
				_cHistory.addHistory(sUrl.substring(0, ix), "", indexTop, top);
			}
		} else
		{
			_cHistory.addHistory(sUrl, "", indexTop, top);
		}
		sb.append("/umenu?u=");
		sb.append(BBUtils.UrlEncode(sUrl));
		bpSocket.addHttpTask(BPHttpTask.HTTP_TASK_CLIENT, sb.toString(), "");
	}
	
    /**
     * Intercepts photo and vCard service URLs on the service domains, a vCard page only when it is
     * not of type qrcode. Everything else opens in the hosted web view, whose result returns under
     * DIALOG_WEBVIEW.
     */
    private void gotoUrl(String url)
    {
    	String path;
    	if (BBUtils.isBoopsieDomain(url))
    	{
            Uri uri = Uri.parse(url);
        	path = uri.getPath();
        	if (path != null)
        	{
        		if (path.equals("/service/photo/"))
        		{
        			AddPhoto(url);
        			return;
        		} else if (path.equals("/service/vcard/"))
        		{
        			AddVCard(uri.getEncodedQuery());
        			return;
        		}
        		else if (url.indexOf("/srvc/vcard.aspx") != -1)
        		{
        			String vcardParams = uri.getEncodedQuery();
        			if (vcardParams.indexOf("type=qrcode") == -1)
        				{
        					AddVCard(vcardParams);
        				return;
        				}
        		}
        	}
    	}
    	try
    	{
    		Intent intent = new Intent(this, HostedWebView.class);
    		intent.putExtra("URL", url);
    		intent.putExtra("pin", _fsFlavor);
    		intent.putExtra("uid", mGuid);
    		startActivityForResult(intent, DIALOG_WEBVIEW);
    	} catch (Exception e)
        {
        }
    }
    
	/**
	 * Runs an action string chosen by its prefix: i: searches a path relative to the base URL;
	 * tel:, mailto: and sms: are logged and start the matching intent; anything else is resolved
	 * against the base URL, given ids by checkAndAddUid, and either opened in the hosted view
	 * (external flag or a non-http scheme) or fetched through the socket as /curl?u= with the
	 * encoded URL. Empty strings do nothing.
	 */
	public void processAction(String sSelected, boolean bExternal)
	{
		if (sSelected.length() == 0)
		{
		} else if (sSelected.length() >= 2 && sSelected.substring(0, 2).equals(C_I_COLON))
		{
			String sUrl = BBUtils.CombineUrl(sIncrementalBaseUrl, sSelected.substring(2));
			search(sUrl);
		} else if (sSelected.length() >= C_TEL_COLON.length() && sSelected.substring(0, C_TEL_COLON.length()).equals(C_TEL_COLON))
		{
			String sPhoneNum;
			// tel: has 4 characters, so at least one more is needed before a call is placed; sms:
			// below uses the same rule.
			if (sSelected.length() > 4)
			{
				sPhoneNum = sSelected.substring(4);
				CCallLog.LogCall(this, _bPIN, sPhoneNum);
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(C_TEL_COLON + sPhoneNum));
					startActivity(intent);
				} catch (Exception e)
				{
					ShowErrorMessage(getString(R.string.C_ERROR_PLACING_CALL));
				}
			}
		} else if (sSelected.length() >= C_MAILTO_COLON.length() && sSelected.substring(0, C_MAILTO_COLON.length()).equals(C_MAILTO_COLON))
		{
			String sTo = "";
			// The recipient is the part between mailto: and '?', decoded for logging; e.g.
			// mailto:NAME?subject=x gives NAME, while the intent still gets the full string.
			int ixQMark = sSelected.indexOf('?');
			if (ixQMark != -1)
			{
				if (ixQMark != C_MAILTO_COLON.length())
				{
					sTo = sSelected.substring(C_MAILTO_COLON.length(), ixQMark);
				}
			} else
			{
				sTo = sSelected.substring(C_MAILTO_COLON.length());
			}
			sTo = BBUtils.Utf8Decode(BPSocket.URLdecode(sTo));
			CCallLog.LogMailTo(this, _bPIN, sTo);
			try
			{
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sSelected));
				startActivity(intent);
			} catch (Exception e)
			{
				ShowErrorMessage(getString(R.string.C_ERROR_SENDING_EMAIL));
			}
		} else if (sSelected.length() >= C_SMS_COLON.length() && sSelected.substring(0, C_SMS_COLON.length()).equals(C_SMS_COLON))
		{
			String sPhoneNum;
			if (sSelected.length() > 4)
			{
				sPhoneNum = sSelected.substring(4);
				CCallLog.LogSMS(this, _bPIN, sPhoneNum);
				try
				{
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sSelected));
					startActivity(intent);
				} catch (Exception e)
				{
					ShowErrorMessage(getString(R.string.C_ERROR_SENDING_SMS));
				}
			}
		} else
		{
			String sUrl = BBUtils.CombineUrl(sIncrementalBaseUrl, sSelected);
			try
			{
				sUrl = checkAndAddUid(sUrl);
				if (bExternal || (!sUrl.startsWith(C_HTTP_COLON) && !sUrl.startsWith("https:")))
				{
					CCallLog.LogInternalUrl(this, _bPIN, sUrl);
					gotoUrl(sUrl);
				} else
				{
					CCallLog.LogCurlUrl(this, _bPIN, sUrl);
					StringBuffer sb = new StringBuffer();
					sb.append(C_CURL_QMARK_U_EQUAL);
					sb.append(BBUtils.UrlEncode(sUrl));
					bpSocket.addHttpTask(BPHttpTask.HTTP_TASK_CLIENT, sb.toString(), "");
				}
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Adds tracking parameters to a URL that has a path after its host. The host counts as a
	 * service domain when it ends with one of the three domain strings and that string follows a
	 * dot or starts right after //. With _BSID set, mofiid and b-pin are added whatever the host;
	 * otherwise service domains get uid, b-pin and, when both coordinates are nonzero, B-GPS,
	 * joined with '&' if the URL has '?' and '?' otherwise.
	 */
	private String checkAndAddUid(String sUrl)
	{
		int ixds = sUrl.indexOf("//");
		boolean bBoopsieDomain = false;
		StringBuffer sb = new StringBuffer(sUrl);
		if (ixds != -1)
		{
			if (sUrl.length() > ixds + 2)
			{
				// The path slash is searched with the query and fragment removed, so a slash
				// inside them does not count.
				int ixs = sUrl.replaceFirst("[?#].*", "").indexOf('/', ixds + 2);
				if (ixs != -1)
				{
					int ixb = sUrl.indexOf("mofiservice.example");
					if (ixb != -1 && ixb == (ixs - "mofiservice.example".length()))
					{
						if (sUrl.charAt(ixb - 1) == '.')
						{
							bBoopsieDomain = true;
						} else
						{
							if (ixds == ixb - 2)
							{
								bBoopsieDomain = true;
							}
						}
					} else
					{
						ixb = -1;
					}
					if (ixb == -1)
					{
						ixb = sUrl.indexOf("mofimobile.example");
						if (ixb != -1 && ixb == (ixs - "mofimobile.example".length()))
						{
							if (sUrl.charAt(ixb - 1) == '.')
							{
								bBoopsieDomain = true;
							} else
							{
								if (ixds == ixb - 2)
								{
									bBoopsieDomain = true;
								}
							}
						} else
						{
							ixb = -1;
						}
						if (ixb == -1)
						{
							ixb = sUrl.indexOf(murl_SyndicatorDomain);
							if (ixb != -1 && ixb == (ixs - murl_SyndicatorDomain.length()))
							{
								if (sUrl.charAt(ixb - 1) == '.')
								{
									bBoopsieDomain = true;
								} else
								{
									if (ixds == ixb - 2)
									{
										bBoopsieDomain = true;
									}
								}
							}
						}
					}
					if (_BSID.length() > 0)
					{
						int i = sUrl.indexOf('?');
						if (i != -1)
						{
							sb.append('&');
						} else
						{
							sb.append('?');
						}
						sb.append(C_MOFIID_EQUAL);
						sb.append(_BSID);
						if (_bPIN.length() > 0)
						{
							sb.append(C_AMP_BPIN_EQUAL);
							sb.append(_bPIN);
						}
					} else if (bBoopsieDomain)
					{
						int i = sUrl.indexOf('?');
						if (i != -1)
						{
							sb.append('&');
						} else
						{
							sb.append('?');
						}
						sb.append(C_UID_EQUAL);
						sb.append(mGuid);
						if (_bPIN.length() > 0)
						{
							sb.append(C_AMP_BPIN_EQUAL);
							sb.append(_bPIN);
						}
						if (_bLocation.getLat() != 0 && _bLocation.getLon() != 0)
						{
							sb.append(C_AMP_BGPS_EQUAL);
							sb.append(_bLocation.getCommaFormattedLatLon());
						}
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Adds the B-PIN header when a flavor is set; header errors are ignored.
	 */
	public void AppendBPIN(HttpGet http)
	{
		if (_bPIN.length() > 0)
		{
			try
			{
				http.addHeader(C_BPIN, _bPIN);
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Writes the same header as a raw line ending in CRLF, for requests written by hand.
	 */
	public void AppendBPIN(StringBuffer sb)
	{
		if (_bPIN.length() > 0)
		{
			sb.append(C_BPIN);
			sb.append(':');
			sb.append(' ');
			sb.append(_bPIN);
			sb.append("\r\n");
		}
	}
	
	/**
	 * Adds the Host header when one is known; header errors are ignored.
	 */
	public void AppendHostHeader(HttpGet http)
	{
		if (getHostHeader().length() > 0)
		{
			try
			{
				http.addHeader(C_HOST, getHostHeader());
			} catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Raw-line form of the Host header, ending in CRLF.
	 */
	public void AppendHostHeader(StringBuffer sb)
	{
		if (getHostHeader().length() > 0)
		{
			sb.append(C_HOST);
			sb.append(':');
			sb.append(' ');
			sb.append(getHostHeader());
			sb.append("\r\n");
		}
	}
	
	public void setStatus(String sStatus)
	{
		ShowInfoMessage(sStatus);
	}
	
	public void ShowInfoMessage(String sMsg)
	{
		ShowMessage(sMsg, Color.WHITE, Color.DKGRAY);
	}
	
	public void ShowErrorMessage(String sMsg)
	{
		ShowMessage(sMsg, Color.WHITE, Color.RED);
	}
	
	/**
	 * Stores the text and colors in fields and posts MSG_SHOW_STATUS_MSG, so any thread may call
	 * it; only the values present when the message is handled are shown.
	 */
	public void ShowMessage(String sMsg, int fg, int bg)
	{
		mErrorMessage = sMsg;
		mErrorForeColor = fg;
		mErrorBackColor = bg;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_STATUS_MSG));
	}
	
	public void socketException(IOException ioe)
	{
		ShowErrorMessage("Exception: " + ioe.toString());
	}
	
	public void NetworkUnavailable()
	{
		ShowErrorMessage(getString(R.string.C_ERROR_NETWORK_UNAVAILABLE));
	}
	
	public void setMultiByteRead(boolean bmb)
	{
		gVars.bMultiByteRead = bmb;
	}
	
	/**
	 * True when the configured connection type reads HTTP in any case.
	 */
	public boolean UseHttp()
	{
		return gVars.Connection().toUpperCase().equals("HTTP");
	}
	
	/**
	 * Writes delta into the ring buffer, overwriting the oldest value once it is full; e.g. the
	 * eleventh call writes slot 0 again and iDiffTotal stays at 10. atDiff is created in
	 * startSmartPrefix, so calls must come after it.
	 */
	public void addDiff(long delta)
	{
		atDiff[iDiffIx] = delta;
		++iDiffIx;
		iDiffIx %= CI_DIFF_LENGTH;
		if (iDiffTotal < CI_DIFF_LENGTH)
		{
			++iDiffTotal;
		}
	}
	
	/**
	 * Integer mean of the filled slots, e.g. 100 and 200 give 150; zero when there are no entries
	 * or they sum to zero.
	 */
	public long getDiffAverage()
	{
		long lret = 0;
		long ltotal = 0;
		if (iDiffTotal > 0)
		{
			for (int i = 0; i < iDiffTotal; i++)
			{
				ltotal += atDiff[i];
			}
			if (ltotal != 0)
			{
				lret = ltotal / iDiffTotal;
			}
		}
		return lret;
	}
	
	/**
	 * Posted so the progress bar is shown on the main thread, whatever thread starts the request.
	 */
	public void StartClientProgress()
	{
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START_PROGRESS));
	}
	
	public void StopClientProgress()
	{
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));
	}
    
	/**
	 * Extends BBUtils.getProperty: UAOS appends a fixed name and the package version to the base
	 * value, and UAPIXELS is width x height with a line count, e.g. 480x800 (10 lines); both are
	 * cached after first use. LATLON is read fresh on each call.
	 */
	public String getProperty(String sName)
	{
		String sProp = BBUtils.getProperty(sName);
		if (sName.equals("UAOS"))
		{

			if (mUAOS.length() == 0)
			{
				String sVersion = "2.0.0";
				try
				{
					PackageInfo pi = getPackageManager().getPackageInfo("com.belrabex.boopsie.unsw", 0);
			        sVersion = pi.versionName;
				} catch (Exception e) 
				{
				}
				mUAOS = sProp + "Boopsie - Version (" + sVersion + ")";
			}
			sProp = mUAOS;
		} else if (sName.equals("UAPIXELS"))
		{
			if (mUAPixels.length() == 0)
			{
				mUAPixels = _displayMetrics.widthPixels + "x" + _displayMetrics.heightPixels + " (" + GetMaxLines() + " lines)";
			}
			sProp = mUAPixels;
		} else if (sName.equals("LATLON"))
		{
			sProp = _bLocation.getFormattedLatLon();
		}
		return sProp;
	}
	
    private int GetMaxLines()
    {
    	return 10;
    }
    
    /**
     * Runs column 1 of the row as an external action; a row with only column 0 does nothing.
     */
    public void forwardItem(String sKey, String[] arColumns)
    {
    	if (arColumns.length > 1)
		{
			String sAction = arColumns[1];
			processAction(sAction, true);
		}    	
    }
    
    public boolean hasClick()
    {
    	return _ixClick != -1;
    }
    
    public int getClick()
    {
    	return _ixClick;
    }
    
    /**
     * Same as forwardItem: column 1 of the row is processed as an external action.
     */
    public void selectItem(String sKey, String[] arColumns)
    {
		if (arColumns.length > 1)
		{
			String sAction = arColumns[1];
			processAction(sAction, true);
		}
    }
    
    /**
     * Expands $ placeholders. After $ come an optional ? (may be empty) or ! (must be empty), an
     * optional % (no URL encoding), then a column number, @ for field text, p for lat;lon, f for
     * the flavor, $ for a literal $, or w or h for screen pixels; an unknown letter writes the $
     * and its markers back. With bMakingUrl values are UTF-8 encoded and, unless % is given, URL
     * encoded. A required value that is missing, or a ! value that is present, empties the whole
     * result.
     */
    public String parseDollarArgs(String[] arColumns, String sFormat, boolean bMakingUrl)
    {
    	StringBuffer sb = new StringBuffer();
    	boolean bok = true;
    	if (sFormat.length() > 0 && arColumns != null)
    	{
    		// Example: q=$1&x=$?2 with columns {base, cat, empty} gives q=cat&x=, while q=$!1 with
    		// the same columns gives an empty string because column 1 is present.
    		int i = 0;
    		while (bok && i < sFormat.length())
    	    {
	    		char ch = sFormat.charAt(i);
	    		if (ch == '$')
	    		{
	    			boolean bOptional = false;
	    			boolean bDontAllowParam = false;
	    			boolean bUrlEncode = false;	    			
	    			boolean bHavePerc = false;
	    			if (bMakingUrl)
	    			{
	    				bUrlEncode = true;
	    			}
	    			++i;
	    			if (i < sFormat.length() && sFormat.charAt(i) == '?')
	    			{
	    				bOptional = true;
	    				++i;
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == '!')
	    			{
	    				bDontAllowParam = true;
	    				++i;
	    			}
	    			if (i < sFormat.length() && sFormat.charAt(i) == '%')
	    			{
	    				bHavePerc = true;
    					bUrlEncode = false;	    			
	    				++i;
	    			}
	    			if (i < sFormat.length() && Character.isDigit(sFormat.charAt(i)))
	    			{
	    				int iarg = 0;
	    				while (i < sFormat.length() && Character.isDigit(sFormat.charAt(i)))
	    				{
	    					ch = sFormat.charAt(i);
	    					iarg *= 10;
	    					iarg += ch - '0';
	    					++i;
	    				}
    					if (iarg < arColumns.length)	    			        	
	    				{
	    					if (arColumns[iarg] == null || arColumns[iarg].length() == 0)
    		        		{
	    						if (!bOptional && !bDontAllowParam)
	    						{
	    							bok = false;
	    						}
    		        		} else if (bDontAllowParam)
	    					{
	    						bok = false;
	    					} else if (bUrlEncode)
	    					{
	    						sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(arColumns[iarg])));
	    					} else if (bMakingUrl)
	    					{
	    						sb.append(BBUtils.Utf8Encode(arColumns[iarg]));
	    					} else
	    					{
	    						sb.append(arColumns[iarg]);
	    					}
	    				} else
	    				{
	    					if (!bOptional && !bDontAllowParam)
	    					{
	    						bok = false;
	    					}
	    				}
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == '@')
	    			{
	    				if (_cEditText.getText().length() > 0)
	    				{
	    					if (bDontAllowParam)
	    					{
	    						bok = false;
	    					} else if (bUrlEncode)
	    					{
	    						sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(_cEditText.getText().toString())));
	    					} else if (bMakingUrl)
	    					{
	    						sb.append(BBUtils.Utf8Encode(_cEditText.getText().toString()));
	    					} else
	    					{
	    						sb.append(_cEditText.getText());
	    					}
	    				} else if (!bOptional && !bDontAllowParam)
	    				{
							bok = false;
	    				}
	    				++i;
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == 'p')
	    			{
	    				double lat = _bLocation.getLat();
	    				double lon = _bLocation.getLon();
	    				// A position counts as missing only when both coordinates are zero.
	    				if (lat == 0 && lon == 0)
	    				{
	    					if (bOptional || bDontAllowParam)
	    					{
	    						/* Fine, just return an empty string */
	    					} else
	    					{
	    						bok = false;
	    					}
	    				} else
	    				{
   	    					if (!bDontAllowParam)
	    					{
	    						sb.append(lat + ";" + lon);
	    						bok = true;
	    					}
	    				}
	    				++i;
	        		} else if (i < sFormat.length() && sFormat.charAt(i) == 'f')
	    			{
	    				if (_bPIN.length() != 0)
   	    				{
	    					if (bDontAllowParam)
	    					{
	    					} else
	    					{
	    						sb.append(_bPIN);
	    					}
	    					bok = true;
		        		} else if (bOptional || bDontAllowParam)
	    				{
	    					/* Fine, just return an empty string */
	    				} else
	    				{
	    					bok = false;
	    				}
	    				++i;
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == '$')
	    			{
	        			sb.append('$');
	    				++i;
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == 'w')
	    			{
	        			sb.append(_displayMetrics.widthPixels);
	    				++i;
	    			} else if (i < sFormat.length() && sFormat.charAt(i) == 'h')
			        {
	        			sb.append(_displayMetrics.heightPixels);
	    				++i;
			        } else
	    			{
	        			sb.append('$');
	        			if (bOptional)
	        			{
	        				sb.append('?');
	        			}
	        			if (bDontAllowParam)
	        			{
	        				sb.append('!');
	        			}
	        			if (bHavePerc)
	        			{
	        				sb.append('%');
	        			}
	    			}
	    		} else
	    		{
	    			sb.append(ch);
	    			++i;
	    		}
    	    }
    	}
		if (!bok)
		{
			sb.setLength(0);
		}
    	return sb.toString();
    }
    
    /**
     * Checks an entry's action the way parseDollarArgs would, without building text: optional
     * placeholders always pass, w and h need nothing, and a required missing value or a forbidden
     * present one fails. Callers use it to skip entries whose action cannot be built.
     */
    private boolean checkAction(int ix, String[] arColumns)
    {
    	boolean bok = true;
		String sAction = _dynamicMenuList[ix].getAction();
        if (sAction.length() > 0)
        {
	    	int i = 0;
    		while (bok && i < sAction.length())
	        {
	    		if (sAction.charAt(i) == '$')
	    		{
	    			boolean bOptional = false;
	    			boolean bDontAllowParam = false;
	    			++i;	    			
					if (i < sAction.length() && sAction.charAt(i) == '?')
	    			{
	    				bOptional = true;
	    				++i;
	    			} else if (i < sAction.length() && sAction.charAt(i) == '!')
					{
	    				bDontAllowParam = true;
	    				++i;
					}
					if (i < sAction.length() && sAction.charAt(i) == '%')
	    			{
	    				++i;
	    			}
	    			if (i < sAction.length() && Character.isDigit(sAction.charAt(i)))
	        		{
	        			int iarg = 0;
	        			while (i < sAction.length() && Character.isDigit(sAction.charAt(i)))
	        			{
	        				final char ch = sAction.charAt(i);
	        				iarg *= 10;
	        				iarg += ch - '0';
	        				++i;
	        			}
	        			if (!bOptional)
	        			{
		        			if (iarg < arColumns.length)
		        			{
		        				if (arColumns[iarg] == null || arColumns[iarg].length() == 0)
		        				{
		        					if (!bDontAllowParam)
		        					{
		        						bok = false;
		        					}
		        				} else if (bDontAllowParam)
		        				{
	        						bok = false;
		        				}
		        			} else
		        			{
		        				if (!bDontAllowParam)
		        				{
		        					bok = false;
		        				}
		        			}
	        			}
		        	} else if (i < sAction.length() && sAction.charAt(i) == '@')
		        	{
	        			if (!bOptional)
	        			{
			        		if (_cEditText.getText().length() == 0)
			        		{
			        			if (!bDontAllowParam)
			        			{
			        				bok = false;
			        			}
			        		} else if (bDontAllowParam)
	        				{
	        					bok = false;
	        				}
	        			}
	        			++i;
		        	} else if (i < sAction.length() && sAction.charAt(i) == 'p')
		        	{
	        			if (!bOptional)
	        			{
			    			double lat = _bLocation.getLat();
				        	double lon = _bLocation.getLon();
				        	if (lat == 0 && lon == 0)
				        	{
				        		if (!bDontAllowParam)
				        		{
				        			bok = false;
				        		}
				        	} else if (bDontAllowParam)
					        {
				        		bok = false;
					        }
	        			}
	        			++i;
		        	} else if (i < sAction.length() && sAction.charAt(i) == 'f')
		        	{
	        			if (!bOptional)
	        			{
			        		if (_bPIN.length() == 0)
			        		{
			        			if (!bDontAllowParam)
			        			{
			        				bok = false;
			        			}
			                } else if (bDontAllowParam)
					        {
				        		bok = false;
					        }
	        			}
	        			++i;
		        	} else if (i < sAction.length() && (sAction.charAt(i) == 'w' || sAction.charAt(i) == 'h'))
		        	{
		        		++i;
		        	}
	    		} else
	    		{
	    			++i;
	    		}
	        }
        }
	    return bok;
    }
    
    /**
     * Looks only at the first item-context Click entry: valid when its action checks out and its
     * text expands to something non-empty, false when no such entry exists.
     */
    public boolean clickValid(String[] arColumns)
    {
    	boolean bValid = false;
    	for (int ix = 0; ix < _dynamicMenuList.length; ix++)
    	{
    		bValid = false;
        	char context = _dynamicMenuList[ix].getContext();
        	String sButton = _dynamicMenuList[ix].getButton();
        	if (context=='I' && sButton != null && sButton.equals(C_CLICK))
            {
    			String sText = _dynamicMenuList[ix].getText();
	    		if (sText.length() > 0)
	    		{
		        	bValid = checkAction(ix, arColumns);
		        	if (bValid)
		        	{
		        		String sAction = parseDollarArgs(arColumns, sText, false);
		        		if (sAction.length() > 0)
		        		{
		        			bValid = true;
		        		} else
		        		{
		        			bValid = false;
		        		}
		        	}
	    		} 
	        	break;
            }
    	}
    	return bValid;
    }
    
    public void FillMenuSections(Vector<MenuSection> msl, String[] arColumns, boolean bListActive, boolean bBlockBoth)
    {
        for (int ix = 0; ix < _dynamicMenuList.length; ix++)
        {
        	boolean bok = false;
        	final char context = _dynamicMenuList[ix].getContext();
        	switch (context)
        	{
        	case 'B':
        		if (!bBlockBoth)
        		{
        			bok = true;
        		}
        		break;
        	case 'C':
        		if (!bListActive)
            	{
        			bok=true;
            	}
        		break;
        	case 'I':
            	if (bListActive)
            	{
            		bok=true;
            	}
        		break;
        	}
        	String sButton = _dynamicMenuList[ix].getButton();
        	if (sButton != null)
        	{
        		if (sButton.equals(C_IMAGE))
        		{
        			if (!gVars.HideImages())
        			{
	                	bok = false;
	                }
        		} else if (sButton.equals(C_CLICK))
        		{
        			bok = false;
        		} else if (sButton.equals(C_TB))
        		{
        			bok = false;
        		}
        	}
            if (bok)
            {
    			String sText = _dynamicMenuList[ix].getText();
    			if (sText.length() > 0)
    			{    	        	
    	        	if (checkAction(ix, arColumns))
    	        	{
    	        		sText = parseDollarArgs(arColumns, sText, false);
    	        		if (sText.length() > 0)
    	        		{
	    	        		MenuSection ms = new MenuSection(sText, ix);
	    	        		msl.addElement(ms);
    	        		}
    	        	}
    			} 
            }
        }
    }
    
    /**
     * Records the entry count for removeMenuItems, which removes that many dynamic ids.
     */
    public Vector<MenuSection> fillContextMenu2(String[] arColumns, boolean bListActive)
    {
        Vector<MenuSection> msl = new Vector<MenuSection>();

        FillMenuSections(msl, arColumns, bListActive, false);

    	m_numMenuItems = _dynamicMenuList.length;
    	return msl;
    }
    
    public void removeMenuItems (Menu ctx)
    {
    	if (m_numMenuItems > 0)
        {
    		for (int i = 0; i < m_numMenuItems; i++)
            {
    			ctx.removeItem(i + DYNMENU_BASE);
            }
        }
    }
    
    /**
     * Runs entry ix from the field with only column 0, the base URL, and dynType 0, which allows B
     * and C entries.
     */
    public void dynSelect(int ix)
    {
    	String[] ar = {sIncrementalBaseUrl};
    	dynSelectBase(ix, ar, 0);
    }

    /**
     * Adds the contact through ContactAPI and keeps its URI so a cancelled edit can remove it;
     * returns true when a contact was created.
     */
    private boolean AddVCard(String vCardData)
    {
    	ContactAPI capi = ContactAPI.getAPI();
    	mVCardUri = null;
    	mVCardUri = capi.AddVCard(vCardData, this);
    	return mVCardUri != null;
    }
    
    /**
     * Keeps the calendar parameters and starts choosing a calendar; returns true even when that
     * fails, after showing the error.
     */
    private boolean AddICal(String iCalData)
    {
    	try
    	{
    		mICalData = iCalData;
    		ChooseCalendar();
    	} catch (Exception e)
    	{
    		ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));
    	}
    	return true;
    }
    
    /**
     * Opens the system event editor prefilled from mICalData, whose &-separated key=value pairs
     * are URL and UTF-8 decoded. A DTSTART or DTEND getHttpDate cannot read aborts with an error
     * message, and hasAlarm is 1 when ALARM or a TRIGGER with digits was seen.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void storeICalICSEdit()
    {
    	Intent intent = new Intent(Intent.ACTION_INSERT)
    	        .setType("vnd.android.cursor.item/event")
    	        .putExtra("allDay", false)
    	        .putExtra("availability", 0)
    	        .putExtra("accessLevel", 2);
    	try
    	{
    		long dtStart = System.currentTimeMillis();
    		long dtEnd = System.currentTimeMillis();
    		int Alarm = 0;
    		boolean bTrigger = false;
            String keyv;
    		String[] arSplit = BPSocket.split(mICalData, '&');
    		for (int i = 0; i < arSplit.length; i++)
    		{
    			keyv = arSplit[i];
    			int ixEq = keyv.indexOf('=');
    			if (ixEq != -1 && ixEq < keyv.length() - 1)
    			{
    				String decoded = BPSocket.URLdecode(keyv.substring(ixEq + 1));
    				decoded = BBUtils.Utf8Decode(decoded);
					if (keyv.startsWith("DTSTART="))
					{
						dtStart = getHttpDate(decoded);
						if (dtStart == 0)
						{
							throw new IllegalArgumentException("DTSTART");
						}
						intent.putExtra("beginTime", dtStart);
					} else if (keyv.startsWith("DTEND="))
					{
						dtEnd = getHttpDate(decoded);
						if (dtEnd == 0)
						{
							throw new IllegalArgumentException("DTEND");
						}
						intent.putExtra("endTime", dtEnd);
					} else if (keyv.startsWith("LOCATION="))
					{
						intent.putExtra("eventLocation", decoded);
					} else if (keyv.startsWith("SUMMARY="))
					{
						intent.putExtra("title", decoded);
					} else if (keyv.startsWith("NOTE="))
					{
						intent.putExtra("description", decoded);
					} else if (keyv.startsWith("ALARM="))
					{
						bTrigger = true;
						Alarm = Integer.parseInt(decoded);
					} else if (keyv.startsWith("RRULE="))
					{
						intent.putExtra("rrule", decoded);
					} else if (keyv.startsWith("TRIGGER="))
					{
						// TRIGGER has the form [-]P digits M in minutes; digits between P and M
						// are read, e.g. -P15M gives -15 and a value of -900000 ms, and P15M gives
						// 900000.
						int iTrigger = 0;
						int ilen = decoded.length();
						if (ilen >= 2 && decoded.charAt(ilen - 1) == 'M')
						{
							if (decoded.charAt(0) == '-')
							{
								if (ilen > 2 && decoded.charAt(1) == 'P')						
								{
									for (int j = 2; j < ilen - 1; j++)
									{
										if (Character.isDigit(decoded.charAt(j)))
										{
											bTrigger = true;
											iTrigger *= 10;
											iTrigger += decoded.charAt(j);
											iTrigger -= '0';
										}
									}
								}
								iTrigger = -iTrigger;
							} else if (decoded.charAt(0) == 'P')						
							{
								for (int j = 1; j < ilen - 1; j++)
								{
									if (Character.isDigit(decoded.charAt(j)))
									{
										bTrigger = true;
										iTrigger *= 10;
										iTrigger += decoded.charAt(j);
										iTrigger -= '0';
									}
								}
							}
							Alarm = iTrigger * 60 * 1000;			
						}
					}
    			}
    		}
			if (bTrigger)
			{
		        intent.putExtra("hasAlarm", 1);
			} else
			{
				intent.putExtra("hasAlarm", 0);
			}
    		startActivity(intent);
    	} catch (Exception e)
    	{
    		ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));
    	}
    }

    /**
     * Inserts the event straight into calendar calId through the CalendarContract events table,
     * with the same parsing as storeICalICSEdit; success and failure are reported as status
     * messages.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void storeICalICS(int calId)
    {
		ContentResolver cr = getContentResolver();
		ContentValues event = new ContentValues();
		event.put("calendar_id", calId);
		event.put("allDay", false);
		event.put("eventStatus", 1);
		try
		{
    		long dtStart = System.currentTimeMillis();
    		long dtEnd = System.currentTimeMillis();
    		int Alarm = 0;
    		boolean bTrigger = false;
            String keyv;
            String[] arSplit = BPSocket.split(mICalData, '&');
            for (int i = 0; i < arSplit.length; i++)
    		{
    			keyv = arSplit[i];
    			int ixEq = keyv.indexOf('=');
    			if (ixEq != -1 && ixEq < keyv.length() - 1)
    			{
    				String decoded = BPSocket.URLdecode(keyv.substring(ixEq + 1));
    				decoded = BBUtils.Utf8Decode(decoded);
    				if (keyv.startsWith("DTSTART="))
					{
						dtStart = getHttpDate(decoded);
						if (dtStart == 0)
						{
							throw new IllegalArgumentException("DTSTART");
						}
						event.put("beginTime", dtStart);
					} else if (keyv.startsWith("DTEND="))
					{
						dtEnd = getHttpDate(decoded);
						if (dtEnd == 0)
						{
							throw new IllegalArgumentException("DTEND");
						}
						event.put("endTime", dtEnd);
					} else if (keyv.startsWith("LOCATION="))
					{
						event.put("eventLocation", decoded);
					} else if (keyv.startsWith("SUMMARY="))
					{
						event.put("title", decoded);
					} else if (keyv.startsWith("NOTE="))
					{
						event.put("description", decoded);
					} else if (keyv.startsWith("ALARM="))
					{
						bTrigger = true;
						Alarm = Integer.parseInt(decoded);
					} else if (keyv.startsWith("TRIGGER="))
					{
						int iTrigger = 0;
						int ilen = decoded.length();
						if (ilen >= 2 && decoded.charAt(ilen - 1) == 'M')
						{
							if (decoded.charAt(0) == '-')
							{
								if (ilen > 2 && decoded.charAt(1) == 'P')						
								{
									for (int j = 2; j < ilen - 1; j++)
									{
										if (Character.isDigit(decoded.charAt(j)))
										{
											bTrigger = true;
											iTrigger *= 10;
											iTrigger += decoded.charAt(j);
											iTrigger -= '0';
										}
									}
								}
								iTrigger = -iTrigger;
							} else if (decoded.charAt(0) == 'P')						
							{
								for (int j = 1; j < ilen - 1; j++)
								{
									if (Character.isDigit(decoded.charAt(j)))
									{
										bTrigger = true;
										iTrigger *= 10;
										iTrigger += decoded.charAt(j);
										iTrigger -= '0';
									}
								}
							}
							Alarm = iTrigger * 60 * 1000;			
						}
					}
    			}
    		}
			if (bTrigger)
			{
				event.put("hasAlarm", 1);
			} else
			{
				event.put("hasAlarm", 0);
			}
            cr.insert(CalendarContract.Events.CONTENT_URI, event);
    		ShowInfoMessage(getString(R.string.C_EVENT_ADDED));
		} catch (Exception e)
		{
			ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));	
		}
    }

    /**
     * Uses the CalendarContract path on API 14 and later; earlier versions insert into the events
     * table under the provider base from getCalendarUriBase, with dtstart and dtend column names.
     */
    private void storeICal(int calId)
    {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		storeICalICS(calId);
    	} else
    	{
			ContentValues event = new ContentValues();
			event.put("calendar_id", calId);
			event.put("allDay", 0);
			event.put("eventStatus", 1);
			event.put("visibility", 0);
			event.put("transparency", 0);
	    	try
	    	{
	    		long dtStart = System.currentTimeMillis();
	    		long dtEnd = System.currentTimeMillis();
	    		int Alarm = 0;
	    		boolean bTrigger = false;
	            String keyv;
	    		String[] arSplit = BPSocket.split(mICalData, '&');
	    		for (int i = 0; i < arSplit.length; i++)
	    		{
	    			keyv = arSplit[i];
	    			int ixEq = keyv.indexOf('=');
	    			if (ixEq != -1 && ixEq < keyv.length() - 1)
	    			{
	    				String decoded = BPSocket.URLdecode(keyv.substring(ixEq + 1));
	    				decoded = BBUtils.Utf8Decode(decoded);
			            if (keyv.startsWith("DTSTART="))
						{
							dtStart = getHttpDate(decoded);
							if (dtStart == 0)
							{
								throw new IllegalArgumentException("DTSTART");
							}
							event.put("dtstart", dtStart);
						} else if (keyv.startsWith("DTEND="))
						{
							dtEnd = getHttpDate(decoded);
							if (dtEnd == 0)
							{
								throw new IllegalArgumentException("DTEND");
							}
							event.put("dtend", dtEnd);
						} else if (keyv.startsWith("LOCATION="))
						{
							event.put("eventLocation", decoded);
						} else if (keyv.startsWith("SUMMARY="))
						{
							event.put("title", decoded);
						} else if (keyv.startsWith("NOTE="))
						{
							event.put("description", decoded);
						} else if (keyv.startsWith("ALARM="))
						{
							bTrigger = true;
							Alarm = Integer.parseInt(decoded);
						} else if (keyv.startsWith("TRIGGER="))
						{
							int iTrigger = 0;
							int ilen = decoded.length();
							if (ilen >= 2 && decoded.charAt(ilen - 1) == 'M')
							{
								if (decoded.charAt(0) == '-')
								{
									if (ilen > 2 && decoded.charAt(1) == 'P')						
									{
										for (int j = 2; j < ilen - 1; j++)
										{
											if (Character.isDigit(decoded.charAt(j)))
											{
												bTrigger = true;
												iTrigger *= 10;
												iTrigger += decoded.charAt(j);
												iTrigger -= '0';
											}
										}
									}
									iTrigger = -iTrigger;
								} else if (decoded.charAt(0) == 'P')						
								{
									for (int j = 1; j < ilen - 1; j++)
									{
										if (Character.isDigit(decoded.charAt(j)))
										{
											bTrigger = true;
											iTrigger *= 10;
											iTrigger += decoded.charAt(j);
											iTrigger -= '0';
										}
									}
								}
								Alarm = iTrigger * 60 * 1000;			
							}
						}
	    			}
	    		}
				if (bTrigger)
				{
					event.put("hasAlarm", 1);
				} else
				{
					event.put("hasAlarm", 0);
				}
				Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
				getContentResolver().insert(eventsUri, event);
	    		ShowInfoMessage(getString(R.string.C_EVENT_ADDED));
	    	} catch (Exception e)
	    	{
	    		ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));
	    	}
    	}
    }
    
    /**
     * Starts the video player activity with the URL; returns true even when starting fails.
     */
    private boolean PlayVideo(String aUrl)
    {
    	try
    	{
    		Intent intent = new Intent(this, MediaPlayer_Video.class);
    		intent.putExtra("mediaurl", aUrl);
    		startActivity(intent);
    	} catch (Exception e)
    	{
        }
        return true;
    }
    
    /**
     * Shows a picture bundled as an asset in the hosted web view; returns false for other URLs so
     * the caller falls back to processing the action.
     */
    private boolean ViewPicture(String sPicture)
    {
    	boolean bRet = false;
    	if (_cMenuAdapter != null)
		{
	    	String sLocalImage = _cMenuAdapter.isLocalResourceUrl(sPicture);
			if (sLocalImage != null)
			{
	        	try
	        	{
		    		Intent intent = new Intent(this, HostedWebView.class);
		    		intent.putExtra("URL", "file:///android_asset/" + BImageSpec.assetNameToLocal(sPicture));
		    		intent.putExtra("noshort", true);
		    		intent.putExtra("pin", _fsFlavor);
		    		intent.putExtra("uid", mGuid);
		    		startActivityForResult(intent, DIALOG_WEBVIEW);
		    		bRet = true;
	        	} catch (Exception e)
	            {
	            }
			}
        }
        return bRet;
    }
    
    /**
     * Opens the photo picker with the post URL and the value of its kind= parameter, the last one
     * winning and empty when absent; the result returns under DIALOG_PHOTO_PICKER.
     */
    private boolean AddPhoto(String sPhotoUrl)
    {
    	String sKind = "";
		int ixQ = sPhotoUrl.indexOf('?');
		if (ixQ != -1)
		{
			if (ixQ < sPhotoUrl.length() - 1)
			{
				String args = sPhotoUrl.substring(ixQ + 1);
				String[] sArgs = BPSocket.split(args, '&');
				if (sArgs.length > 0)
				{
					for (int i = 0; i < sArgs.length; i++)
					{
						if (sArgs[i].startsWith("kind=") && sArgs[i].length() > "kind=".length())
						{
							sKind = sArgs[i].substring("kind=".length());
						}
					}
				}
			}
		}
    	try
    	{
    		Intent intent = new Intent(this, PhotoPicker.class);
    		intent.putExtra("postUrl", sPhotoUrl);
    		intent.putExtra("pin", _fsFlavor);
    		intent.putExtra("uid", mGuid);
    		intent.putExtra("kind", sKind);
    		startActivityForResult(intent, DIALOG_PHOTO_PICKER);
        } catch (Exception e)
        {
        }
        return true;
    }
    
    /* Takes a picture with the camera app for a later post; not referenced. */
    private boolean AddPhoto_works(String sPhotoUrl) 
    {
		// The upload URL keeps only the part before '?'; a URL without one leaves imagePhotoUrl as
		// it was.
		int ixQ = sPhotoUrl.indexOf('?');
		if (ixQ != -1)
		{
			imagePhotoUrl = sPhotoUrl.substring(0, ixQ);
		}

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named after the current millisecond time on external storage; the camera
        // writes there through EXTRA_OUTPUT and the result returns under
        // CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
        imageFile = new File(Environment.getExternalStorageDirectory(), String.format("%d.jpg", System.currentTimeMillis()));
        imageUri = Uri.fromFile(imageFile);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(imageCaptureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        return true;
    }
    
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 12;
    
    /**
     * Parses yyyymmddThhmm, optionally followed by Z, into milliseconds. The text is rebuilt as
     * yyyy-mm-ddThh:mm and read in GMT when Z follows or in the default time zone when nothing
     * follows. It returns 0 for a TZID= value, a non-digit field, a string shorter than 13
     * characters, or any other character after the minutes.
     */
    private long getHttpDate(String sDate)
	{
		long l = 0;
		boolean bOK = true;
		StringBuffer sb = new StringBuffer();

		if (sDate.startsWith("TZID="))
		{
			bOK = false;
		} else
		{
    		if (sDate.length() >= "yyyymmddThhmm".length())
    		{
        		for (int i = 0; i < 4; i++)
        		{
        			if (Character.isDigit(sDate.charAt(i)))
        			{
        				sb.append(sDate.charAt(i));
        			} else
        			{
        				bOK = false;
        			}
        		}
        		if (bOK)
        		{
        			sb.append('-');
        		}
        		if (bOK && Character.isDigit(sDate.charAt(4)) && Character.isDigit(sDate.charAt(5)))
        		{
        			sb.append(sDate.charAt(4));
        			sb.append(sDate.charAt(5));
        			sb.append('-');
        		} else
        		{
        			bOK = false;
        		}
        		if (bOK && Character.isDigit(sDate.charAt(6)) && Character.isDigit(sDate.charAt(7)))
        		{
        			sb.append(sDate.charAt(6));
        			sb.append(sDate.charAt(7));
         			sb.append('T');
       		} else
        		{
        			bOK = false;
        		}
        		if (bOK && sDate.charAt(8) == 'T' && Character.isDigit(sDate.charAt(9)) && Character.isDigit(sDate.charAt(10)))
        		{
        			sb.append(sDate.charAt(9));
        			sb.append(sDate.charAt(10));
         			sb.append(':');
       		} else
       		{
        			bOK = false;
        		}
        		if (bOK && Character.isDigit(sDate.charAt(11)) && Character.isDigit(sDate.charAt(12)))
        		{
        			sb.append(sDate.charAt(11));
        			sb.append(sDate.charAt(12));
        		} else
        		{
        			bOK = false;
        		}
    		}
		}
		if (bOK && sDate.length() > "yyyymmddThhmm".length())
		{
			if (sDate.charAt("yyyymmddThhmm".length()) == 'Z')
			{
				sb.append("+0000");
				try
				{
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
					dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date d = dateFormatter.parse(sb.toString());
					l = d.getTime();
				} catch (Exception e)
				{
				}
			}
		} else if (bOK)
		{
			try
			{
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
				dateFormatter.setTimeZone(TimeZone.getDefault());
				Date d = dateFormatter.parse(sb.toString());
				l = d.getTime();
			} catch (Exception e)
			{
			}
		}
		return l;
	}

	/**
	 * On API 14 and later opens the event editor directly. Earlier versions list the selected
	 * calendars: none shows an error and returns false, one stores the event there, and several
	 * open CalendarPicker, whose choice returns under DIALOG_CHOOSE_CALENDAR. Calendars without a
	 * name are left out.
	 */
	@SuppressLint("NewApi")
	boolean ChooseCalendar()
	{
		Cursor managedCursor;
		String[] projection = new String[] { "_id", "name" };
		String sIDCol, sNameCol;
		String path;
		String selection = "selected=1";
		path = "calendars";
		sIDCol = "_id";
		sNameCol = "name";
		String calName;
		String calId;
		Vector<String> choices = new Vector<String>();
		Vector<Integer> values = new Vector<Integer>();
		boolean bOk = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{   	
        	storeICalICSEdit();
        	bOk = true;
		} else
		{
			managedCursor = getCalendarManagedCursor(projection, selection, path);
			if (managedCursor != null && managedCursor.moveToFirst())
			{
	
				int nameColumn = managedCursor.getColumnIndex(sNameCol);
				int idColumn = managedCursor.getColumnIndex(sIDCol);
				do
				{
					calName = managedCursor.getString(nameColumn);
					calId = managedCursor.getString(idColumn);
					if (calName != null)
					{
						choices.add(calName);
						values.add(Integer.parseInt(calId));
					}
				}
				while (managedCursor.moveToNext());
				if (choices.size() == 0)
				{
					ShowErrorMessage(getString(R.string.C_NO_CALENDAR_SETUP));
					bOk = false;
				} else if (choices.size() == 1)
				{
					int iCal = values.elementAt(0);
					storeICal(iCal);
					bOk = true;
				} else
				{
		    		Intent intent = new Intent(this, CalendarPicker.class);
					intent.putExtra("choices", choices);		
		    		intent.putExtra("values", values);		
					startActivityForResult(intent, DIALOG_CHOOSE_CALENDAR);
					bOk = true;
				}
			} else
			{
				ShowErrorMessage(getString(R.string.C_NO_CALENDAR_SETUP));
				bOk = false;
			}
		}
		return bOk;
	}
	
	/**
	 * Queries the first calendar provider authority and falls back to the second when the first
	 * throws or returns null.
	 */
	private Cursor getCalendarManagedCursor(String[] projection, String selection, String path)
	{
		Uri calendars = Uri.parse("content://calendar/" + path);
		Cursor managedCursor = null;
		try
		{   
			managedCursor = managedQuery(calendars, projection, selection, null, null);
		} catch (IllegalArgumentException e)
		{   
			Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
		}
		if (managedCursor == null)
		{   
			calendars = Uri.parse("content://com.android.calendar/" + path);
			try
			{   
				managedCursor = managedQuery(calendars, projection, selection, null, null);
			} catch (IllegalArgumentException e2)
			{   
				Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
			}
		}
		return managedCursor;
		}   

	/**
	 * Returns the base of whichever of the two providers answers a calendars query, the first
	 * tried first, or null when neither does.
	 */
	private String getCalendarUriBase()
	{   
		String calendarUriBase = null;   
		Uri calendars = Uri.parse("content://calendar/calendars");   
		Cursor managedCursor = null;   
		try
		{   
			managedCursor = managedQuery(calendars, null, null, null, null);   
		} catch (Exception e)
		{   
		}   
	   
		if (managedCursor != null)
		{   
			calendarUriBase = "content://calendar/";   
		} else
		{   
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try
			{
				managedCursor = managedQuery(calendars, null, null, null, null);
			} catch (Exception e)
			{   
			}   
	
			if (managedCursor != null)
			{   
				calendarUriBase = "content://com.android.calendar/";   
			}   
		}   
		return calendarUriBase;   
		}
	
	public boolean dynSelectBaseWithMenu(DynMenuList dynMenu, String[] arColumns, int dynType)
	{
		boolean bDidAction = false;
		
		boolean bok = false;
		char context = dynMenu.getContext();
		switch (context)
		{
		case 'B':
			bok = true;
			break;
		case 'C':
			if (dynType == 0)
			{
				bok = true;
			}
			break;
		case 'I':
			if (dynType == 2)
			{
				bok = true;
			}
			break;
		}
		if (!bok)
		{
			bDidAction = false;
		} else
		{
			boolean bHandled = false;
			String sAction = dynMenu.getAction();
			String sButton = dynMenu.getButton();
			// A TB entry acts as its alternate button.
			if (sButton.equals(C_TB))
			{
				sButton = dynMenu.getAlternateButton();
			}
			char processingType = dynMenu.getProcessingType();
			char nextStep = dynMenu.getNextStep();
			if (gVars.UseBBMaps())
			{
				if (sButton.length() > 0 && sButton.equals(C_MAP) && BBMaps.Supported())
				{
					boolean bMapIt = false;
					String sLatLon = "";
					String sLabel = "";
					int ixc;
					// Column 3 holds lat,lon and column 1 the label; when column 3 is missing or
					// invalid, the expanded action's latlon and label query parameters are used
					// instead.
					if (arColumns.length > 3)
					{
						sLatLon = arColumns[3];
					}	
					if (arColumns.length > 1)
					{
						sLabel = arColumns[1];
					}
					if (sLatLon.length() == 0 || BBUtils.validLatLon(sLatLon) == false)
					{
						if (sAction.length() > 0)
						{
							sAction = parseDollarArgs(arColumns, sAction, true);
				    		Uri uri = Uri.parse(sAction);	
							sLatLon = uri.getQueryParameter("latlon");
							sLabel = uri.getQueryParameter("label");
							if (sLabel == null)
							{
								sLabel = "";
							}
							if (BBUtils.validLatLon(sLatLon))
							{
								bMapIt = true;
							}
						}
					} else {
						bMapIt = true;
					}
					if (bMapIt)
					{
						CCallLog.LogViewOnMap(this, _bPIN, sLatLon);
	        			ixc = sLatLon.indexOf(',');
	        			double lat = Double.parseDouble(sLatLon.substring(0, ixc));
	        			double lon = Double.parseDouble(sLatLon.substring(ixc + 1));
	        			String sLabelSearchCenter = "";
	        			double dLatSearchCenter = Double.NaN;
	        			double dLonSearchCenter = Double.NaN;
	        			if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
	        			{
	        				sLabelSearchCenter = _searchCenterLabel;
	        			}
	        			// The search center, when set, is passed as a second point; NaN means
	        			// there is none.
	        			if (_searchCenter != null && _searchCenter.length() > 0)
	        			{
	        				ixc = _searchCenter.indexOf(",");
	        				if (ixc != -1)
	        				{
	                			dLatSearchCenter = Double.parseDouble(_searchCenter.substring(0, ixc));
	                			dLonSearchCenter = Double.parseDouble(_searchCenter.substring(ixc + 1));
	        				}
	        			}
	        			bHandled = BBMaps.MapLocation(this, lat, lon, sLabel, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
					}

					if (!bHandled)
					{
	        			ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
						bHandled = true;
					}
				} else if (sButton.length() > 0 && sButton.startsWith(C_MAP_COLON) && BBMaps.Supported())
				{
					String sLatLon;
					if (_searchCenter != null && _searchCenter.length() > 0)
					{
						sLatLon = _searchCenter;
					} else
					{
						sLatLon = _bLocation.getLatLon();
					}
					String sUrl;
					String sPrevBase = _cHistory.getPreviousBase();
					String sPrevChar = _cHistory.getPreviousChars();
					String sUrlEncoded = BBUtils.UrlEncode(BBUtils.Utf8Encode(sPrevChar));
					// The log records the previous history entry with its keys, the position and
					// the range.
					sUrl = sPrevBase + "@" + sUrlEncoded;
					String sRest = sButton.substring(C_MAP_COLON.length());
					CCallLog.LogMapRange(this, sUrl, sLatLon, C_RANGE_EQUAL + sRest);
					try
					{
	        			String sLabelSearchCenter = "";
	        			double dLatSearchCenter = Double.NaN;
	        			double dLonSearchCenter = Double.NaN;
	        			if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
	        			{
	        				sLabelSearchCenter = _searchCenterLabel;
	        			}
	        			if (_searchCenter != null && _searchCenter.length() > 0)
	        			{
	        				int ixc = _searchCenter.indexOf(",");
	        				if (ixc != -1)
	        				{
	                			dLatSearchCenter = Double.parseDouble(_searchCenter.substring(0, ixc));
	                			dLonSearchCenter = Double.parseDouble(_searchCenter.substring(ixc + 1));
	        				}
	        			}

						int[] arRange;
						// The range is either start-end, e.g. 2-4 gives rows 2, 3 and 4, or a
						// comma list such as 1,4; a start above the end maps nothing, and a parse
						// error ends the branch unhandled.
						int ixc = sRest.indexOf('-');
						if (ixc != -1)
						{
        	    			int iStart = Integer.parseInt(sRest.substring(0, ixc));
        	    			int iEnd = Integer.parseInt(sRest.substring(ixc + 1));
	           				if (iStart <= iEnd)
	           				{	
	           					arRange = new int[iEnd - iStart + 1];
            					for (int ii = iStart; ii <= iEnd; ii++)
            					{
            						arRange[ii - iStart] = ii;
            					}
            					bHandled = MapLocations(arRange, _cMenuAdapter.m_arColumns, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
	            			}
						} else
						{
        	    			String [] arSplit = BPSocket.split(sRest, ',');
	           				if (arSplit.length > 0)
	           				{	
	           					arRange = new int[arSplit.length];
            					for (int ii = 0; ii < arSplit.length; ii++)
            					{
            						arRange[ii] = Integer.parseInt(arSplit[ii]);
            					}
            					bHandled = MapLocations(arRange, _cMenuAdapter.m_arColumns, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
	           				}
						}
						if (!bHandled)
						{
		        			ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
							bHandled = true;
						}
					} catch (Exception e)
					{
					}
				} else if (sButton.length() > 0 && sButton.equals(C_DIRECTIONS) && BBMaps.Supported())
				{
					try
					{
						String sLatLon = arColumns[3];
	        			int ixc = sLatLon.indexOf(',');
	        			double dlat = Double.parseDouble(sLatLon.substring(0, ixc));
	        			double dlon = Double.parseDouble(sLatLon.substring(ixc + 1));
	        			String sLabel = getString(R.string.C_START_LOCATION_LABEL);
	        			if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
	        			{
	        				sLabel = _searchCenterLabel;
	        			}
						double slat;
						double slon;
	        			if (_searchCenter != null && _searchCenter.length() > 0)
	        			{
	        				CCallLog.LogDirections(this, _bPIN, sLatLon, _searchCenter);
	        				ixc = _searchCenter.indexOf(",");
	        				slat = Double.parseDouble(_searchCenter.substring(0, ixc));
	        				slon = Double.parseDouble(_searchCenter.substring(ixc + 1));
	        			} else
	        			{
	        				CCallLog.LogGPSDirections(this, _bPIN, sLatLon, _bLocation.getLatLon());
	        				sLabel = getString(R.string.C_YOU_LOCATION_LABEL);
	        				slat = _bLocation.getLat();
	        				slon = _bLocation.getLon();
	        			}
	        			// Any zero coordinate at either end skips routing.
	        			if (slat != 0 && slon != 0 && dlat != 0 && dlon != 0)
	        			{
	    					bHandled = BBMaps.MapRoute(this, slat, slon, sLabel, "", dlat, dlon, sLabel, "");
	    					if (!bHandled)
	    					{
	    	        			ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
	    	    				bHandled = true;
	    					}
	        			}
					} catch (Exception e)
					{
					}
				}
			}
        	// vCard and calendar data are the query part of the expanded action; an action with no
        	// query or an empty one is left unhandled.
        	if (sButton.length() > 0 && sButton.equals(C_VCARD))
        	{
        		String vCard = parseDollarArgs(arColumns, sAction, true);
        		int ixQ = vCard.indexOf('?');
        		if (ixQ != -1 && ixQ < vCard.length() - 1)
        		{
        			String sCardData = vCard.substring(ixQ + 1);
        			bHandled = AddVCard(sCardData);
        		}
        	} else if (sButton.length() > 0 && sButton.equals(C_ICAL))
        	{
        		String iCal = parseDollarArgs(arColumns, sAction, true);
        		int ixQ = iCal.indexOf('?');
        		if (ixQ != -1 && ixQ < iCal.length() - 1)
        		{
        			bHandled = AddICal(iCal.substring(ixQ + 1));
        		}
        	} else if (sButton.length() > 0 && sButton.equals(C_PHOTO))
        	{
        		String sPhoto = parseDollarArgs(arColumns, sAction, true);
        		bHandled = AddPhoto(sPhoto);
        	} else if (sButton.length() > 0 && sButton.equals(C_PICVIEWER))
        	{
        		String sPicture = parseDollarArgs(arColumns, sAction, true);
        		bHandled = ViewPicture(sPicture);
        	} else if (sButton.length() > 0 && sButton.equals(C_VIDEOVIEWER))
        	{
        		String sVideo = parseDollarArgs(arColumns, sAction, true);
        		bHandled = PlayVideo(sVideo);
        	} else if (sButton.length() > 0 && sButton.equals(C_XBROWSER))
        	{
        		String sUrl = parseDollarArgs(arColumns, sAction, true);
        		XBrowser(sUrl);
        		bHandled = true;
        	} else if (sButton.length() > 0 && (sButton.equals(C_SCANINPUT) || sButton.equals(C_SCANPOST)))
        	{
        		// Scan settings go into fields because the result arrives later in
        		// onActivityResult; the extras pass formats, title and decor to the scanner.
        		mScanProcessingType = processingType;
        		mScanNextStep = nextStep;
        		mScanMode = sButton;
        		if (sButton.equals(C_SCANPOST))
        		{
        			mScanPostUrl = parseDollarArgs(arColumns, sAction, true);
        		}
    			Intent intentScan = new Intent("com.belrabex.boopsie.unsw.zxing.client.android.SCAN");
    			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
    			String stringDesiredBarcodeFormats = dynMenu.getFirstExtra();
    			String stringTitle = dynMenu.getSecondExtra();
    			String stringDecor = dynMenu.getThirdExtra();
    			if (stringDesiredBarcodeFormats != null && stringDesiredBarcodeFormats.length() > 0)
    			{
    				intentScan.putExtra("SCAN_FORMATS", stringDesiredBarcodeFormats);
    			}
    			if (stringTitle != null && stringTitle.length() > 0)
    			{
    				intentScan.putExtra("SCAN_TITLE", stringTitle);
    			}
    			if (stringDecor != null && stringDecor.length() > 0)
    			{
    				intentScan.putExtra("SCAN_DECOR", stringDecor);
    			}
       			// A missing scanner leaves the entry unhandled, so its action is processed below
       			// instead.
       			bHandled = false;
        		try
        		{
        			startActivityForResult(intentScan, SCAN_REQUEST_CODE);
        			bHandled = true;
        		} catch (ActivityNotFoundException e)
        		{
        		}
        	} else if (sButton.length() > 0 && (sButton.equals(C_SCANGENERIC)))
        	{
        		mScanProcessingType = processingType;
        		mScanNextStep = nextStep;
        		mScanMode = sButton;
    			Intent intentScan = new Intent("com.belrabex.boopsie.unsw.zxing.client.android.SCANINTERNAL");
    			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
    			String stringDesiredBarcodeFormats = dynMenu.getFirstExtra();
    			if (stringDesiredBarcodeFormats != null && stringDesiredBarcodeFormats.length() > 0)
    			{
    				intentScan.putExtra("SCAN_FORMATS", stringDesiredBarcodeFormats);
    			}
       			bHandled = false;
        		try
        		{
        			startActivityForResult(intentScan, SCAN_REQUEST_CODE);
        			bHandled = true;
        		} catch (ActivityNotFoundException e)
        		{
        		}
        	}
			if (bHandled)
			{
				bDidAction = true;
			}
			if (sAction.length() > 0)
			{
				if (!bHandled)
				{
					sAction = parseDollarArgs(arColumns, sAction, true);
					if (sAction.length() > 0)
					{
						bDidAction = true;
						if (processingType == 'I')
						{
							processAction(sAction, false);
						} else if (processingType == 'O')
						{
							processAction(sAction, true);
						}
					}
				}
			}
			// The next step runs even when nothing else was done for this entry.
			if (processingType == 'I' || processingType == 'O')
			{
				if (nextStep == 'R')
				{
					RefreshR();
				} else if (nextStep == 'S')
				{
					RefreshS();
				}
				if (dynType == 2 && nextStep == 'F')
				{
					_cMenuAdapter.ForwardItem();
				}
			}
		}
		return bDidAction;
	}
	
	/**
	 * Finds an enabled installed app whose package matches sName ignoring case and returns its
	 * launch intent set to start a new task, or null; the last match wins.
	 */
	private Intent getPackageIntent(String sName)
	{
		Intent intent = null;
		final PackageManager mgr = getPackageManager();  
		List<ApplicationInfo> appList = mgr.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
		Iterator<ApplicationInfo> iapp = appList.iterator();
		while (iapp.hasNext())
		{
			ApplicationInfo info = iapp.next();
			if (info.packageName.equalsIgnoreCase(sName) && info.enabled)
			{
                intent = getPackageManager().getLaunchIntentForPackage(info.packageName);
                if (intent != null)
                {
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
			}
		}
		return intent;
	}

	/**
	 * Opens a URL outside the app. mp3 and mp4 links get explicit types; pdf links open a
	 * downloaded copy or are downloaded first; the custom scheme checked below is mapped to http
	 * and opened with a specific MIME type if some app accepts it, else the app finder page. Any
	 * other URL waits on the app finder lookup, which resumes in processSuccessfulFinderIntent or
	 * processFailedAppFinderIntent.
	 */
	private void XBrowser(String sUrl)
	{
		CCallLog.LogExternalUrl(this, _bPIN, sUrl);
		Uri uri = Uri.parse(sUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String sUrlLC = sUrl.toLowerCase();
		if (sUrlLC.endsWith(".mp3"))
		{
			intent.setDataAndType(uri, "audio/mp3");
		} else if (sUrlLC.endsWith(".mp4"))
		{
			intent.setDataAndType(uri, "video/mp4");
		} else if (sUrlLC.endsWith(".pdf"))
		{
			if (resultingFileExists(sUrl))
			{
				String sResultingFile = getResultingDownloadedFile(sUrl);
				Uri uriLocal = Uri.parse("file://" + sResultingFile);
				intent = new Intent(Intent.ACTION_VIEW, uriLocal);
				intent.setDataAndType(uriLocal, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else
			{
				new DownloadFileAsync().execute(sUrl);
				intent = null;
			}
		} else
		{
			if (uri.getScheme().toLowerCase()
					.equals("overdrive"))
			{
				uri = Uri.parse(sUrl.replace("overdrive:", C_HTTP_COLON));
			   	if (canDisplayUriMimeType(this.getApplicationContext(), uri, "application/vnd.adobe.adept+xml"))	
				{
				    intent.setDataAndType(uri, "application/vnd.adobe.adept+xml");
				} else
				{
					intent = new Intent(Intent.ACTION_VIEW);
					uri = Uri.parse(murl_ServiceAppFinder + BBUtils.UrlEncode(sUrl) + "&market=" + getString(R.string.app_market));
					intent.setData(uri);
				}
			} else
			{
				/* ask the app finder service which app handles this scheme */
				mExternalUrlForIntent = sUrl;
				requestAndroidIntentForScheme(sUrl);
				return;
			}
		}
		processXIntent(intent, uri, sUrl);
	}

    /**
     * Reads the intent= value from the finder reply, skipping pairs without exactly one '=', and
     * launches that package; when it is not installed, the finder page for the URL opens instead.
     * A reply without intent= falls back to opening the URL directly.
     */
    private void processSuccessfulFinderIntent(String sParams)
    {
       String[] asParams = BPSocket.split(sParams, '&');
	   Intent intent = null;
       String sIntent = "";
       String sUrl = mExternalUrlForIntent;
       int i;

        for (i = 0; i < asParams.length; i++)
        {
               String[] asPVal = BPSocket.split(asParams[i], '=');
               if (asPVal.length == 2)
               {
            	   asPVal[0] = asPVal[0].toLowerCase();
            	   if (asPVal[0].equals("intent"))
                   {
                       sIntent = asPVal[1];
                   }
                }
        }
        if (sIntent.length() > 0)
        {
        	Uri uri = Uri.parse(sUrl);
       		intent = getPackageIntent(sIntent);
       	 	if (intent == null)
       		{
       	 		Intent intent1 = new Intent(Intent.ACTION_VIEW);
       	 		uri = Uri.parse(murl_ServiceAppFinder + BBUtils.UrlEncode(sUrl) + "&market=" + getString(R.string.app_market));
       	 		intent1.setData(uri);
       	 		processXIntent(intent1, uri, sUrl);
       		} else
       		{
       			processXIntent(intent, uri, sUrl);
       		}
       } else
       {
    	   processFailedAppFinderIntent();
       }
    }

    /**
     * Opens the pending URL with a plain view intent and clears it, so the URL is handled once.
     */
    private void processFailedAppFinderIntent()
    {
        String sUrl = mExternalUrlForIntent;
 	    mExternalUrlForIntent = "";
        if (sUrl.length() > 0)
        {
               Uri uri = Uri.parse(sUrl);
               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
               intent.setData(uri);
               processXIntent(intent, uri, sUrl);
        }
    }
	
	
	/**
	 * Starts intent; if no activity handles it, retries a plain view of uri, and when that also
	 * fails and nothing resolves sUrl, opens the app finder page with playstore=1 or 0 depending
	 * on whether a market details URI resolves. A null intent, as for a pdf still downloading,
	 * does nothing.
	 */
	private void processXIntent(Intent intent, Uri uri, String sUrl)
	{
		if (intent != null)
		{
			try
			{
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException e)
			{
				boolean bStarted = false;
				try
				{
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(uri);
					startActivity(intent1);
					bStarted = true;
				} catch (Exception e1)
				{
				}
				if (!bStarted && !canOpenUrl(Uri.parse(sUrl)))
				{
					Uri uriPlayStore = Uri.parse("market://details?id=com.boopsie.spl");
					String sPlayStore;
					if (canOpenUrl(uriPlayStore))
					{
						sPlayStore = "&playstore=1";
					} else
					{
						sPlayStore = "&playstore=0";
					}
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse(murl_ServiceAppFinder + BBUtils.UrlEncode(sUrl) + "&market=" + getString(R.string.app_market) + sPlayStore));
					startActivity(intent1);
				}
			}
		}
	}

	/**
	 * True when at least one activity accepts a view of the URI.
	 */
	private boolean canOpenUrl(Uri uri)
	{
		PackageManager packageManager = getApplicationContext().getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setData(uri);
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
		return list.size() > 0;
	}
	
    /**
     * True when at least one activity accepts a view of the URI with the given MIME type.
     */
    public static boolean canDisplayUriMimeType(Context context, Uri uri, String sMime)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(uri, sMime);
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
        return list.size() > 0;
    }
    
	/**
	 * Runs entry ix through dynSelectBaseWithMenu on a new DynMenuList built from it; an index
	 * past the end returns false.
	 */
	public boolean dynSelectBase(int ix, String[] arColumns, int dynType)
	{
		boolean bDidAction = false;
		if (ix < _dynamicMenuList.length)
		{
			DynMenuList dynMenu = new DynMenuList(_dynamicMenuList[ix]);
			bDidAction = dynSelectBaseWithMenu(dynMenu, arColumns, dynType);
		}
		return bDidAction;
	}
	
	public String getPreviousChars()
	{
		return _cHistory.getPreviousChars();
	}
	
	public String getBackHistory()
	{
		return _cHistory.getBackHistory();
	}
	
	/**
	 * Maps the listed rows whose column 2 is a valid lat,lon: a first pass counts them to size the
	 * arrays, a second fills them. Coordinates go in as microdegrees, e.g. 37.5 becomes 37500000,
	 * with the row's back color as the pin color when it has one. Returns false when no listed row
	 * has a position.
	 */
	private boolean MapLocations(int[] arItems, String[][] arColumns, double dLatSearchCenter, double dLonSearchCenter, String sLabelSearchCenter)
	{
		boolean bHandled = false;
		int i;
		int iCount = 0;
		for (int ix = 0; ix < arItems.length; ix++)
		{
			i = arItems[ix];
			if (i >= 0 && arColumns.length > i)
			{
				if (arColumns[i].length > 2)
				{
					String sLatLon = arColumns[i][2];
					if (BBUtils.validLatLon(sLatLon))
					{
						iCount++;
					}
				}
			}
		}
		if (iCount == 0)
		{
			bHandled = false;
		} else
		{
			int[] aiLats;
			int[] aiLons;
			int[] aiPinColors;
			String[] asLabels;
			aiLats = new int[iCount];
			aiLons = new int[iCount];
			aiPinColors = new int[iCount];
			asLabels = new String[iCount];
			try
			{
				iCount = 0;
				for (int ix = 0; ix < arItems.length; ix++)
				{
					i = arItems[ix];
					if (i >= 0 && arColumns.length > i)
					{
						if (arColumns[i].length > 2)
						{
							String sLatLon = arColumns[i][2];
							if (BBUtils.validLatLon(sLatLon))
							{
			        			int ixc = sLatLon.indexOf(',');
			        			double lat = Double.parseDouble(sLatLon.substring(0, ixc));
			        			double lon = Double.parseDouble(sLatLon.substring(ixc + 1));
								{
									String sDescription = arColumns[i][0];
									asLabels[iCount] = sDescription; 
									aiLats[iCount] = (int) (lat * 1e6); 
									aiLons[iCount] = (int) (lon * 1e6);
									if (_cMenuAdapter.HasBackColor(i))
									{
										aiPinColors[iCount] = _cMenuAdapter.GetBackColor(i);
									} else
									{
										aiPinColors[iCount] = -14234072;
									}
									iCount++;
								}
							}
						}
					}
				}
				// A build without the map class shows a message and still reports the locations as
				// handled.
				Intent intent = null;
				try
				{
					intent = new Intent(this, BrowseMap.class);
				} catch (NoClassDefFoundError e)
				{
        			ShowInfoMessage(getString(R.string.C_NO_MAPS));
				}
				if (intent != null)
				{
					intent.putExtra("LatSearchCenter", dLatSearchCenter);
					intent.putExtra("LonSearchCenter", dLonSearchCenter);
					intent.putExtra("LabelSearchCenter", sLabelSearchCenter);
					intent.putExtra("Latitudes", aiLats);
					intent.putExtra("Longitudes", aiLons);
					intent.putExtra("Labels", asLabels);
					intent.putExtra("PinColors", aiPinColors);
					startActivityForResult(intent, MAPPING_DIALOG);
				}
				bHandled = true;
			} catch (Exception e)
			{
			}
		}
		return bHandled;
	}
	
	/**
	 * Maps a URL to the download folder on external storage by its last path segment, e.g.
	 * .../docs/guide.pdf becomes the storage root plus /download/guide.pdf; any query text stays
	 * in the name.
	 */
	public String getResultingDownloadedFile(String sUrl)
    {
    	String sResultingFile;
    	int ixSlash = sUrl.lastIndexOf('/');
    	if (ixSlash != -1)
    	{
    		sResultingFile = sUrl.substring(ixSlash + 1);	/* the + 1 eats the slash */
    	} else
    	{
    		sResultingFile = sUrl;
    	}
		sResultingFile = Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + sResultingFile;
    	return sResultingFile;
    }
	
    /**
     * True when the download target for the URL exists; any error counts as missing.
     */
    public boolean resultingFileExists(String sUrl)
    {
    	try
    	{
    		String sResultingFile = getResultingDownloadedFile(sUrl);
            File fd = new File(sResultingFile);    	
            if (fd.exists())
            {
        		return true;
            }
    	} catch (Exception e)
    	{
    	}
    	return false;
    }
    
    /**
     * Downloads a URL into the file from getResultingDownloadedFile behind a percentage progress
     * dialog, then opens it with a type chosen from its extension.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String>
    {
    	String sResultingFile;	// This is shared between background thread and onPostExecute
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl)
        {
            int count;
            InputStream input = null;
            BufferedOutputStream output = null;
            try
            {
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Progress is published only when the server gives a length, e.g. 512 of 2048
                // bytes gives 25.
                int lengthOfFile = connection.getContentLength();
                // The data is read from a second stream opened on the URL, not from the connection
                // used for the length.
                input = new BufferedInputStream(url.openStream());
				sResultingFile = getResultingDownloadedFile(aurl[0]);
				File fd = new File(sResultingFile);
                output = new BufferedOutputStream(new FileOutputStream(fd));
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    if (lengthOfFile > 0)
                    {
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e)
            {
            	// On error both streams are closed and the partial file deleted, so
            	// resultingFileExists does not find it later; the error text is returned.
            	try
            	{
                    if (input != null)
                    {
                    	input.close();
                    }
            	} catch (IOException e1)
            	{
            	}
            	try
            	{
                    if (output != null)
                    {
                    	output.close();
                    }
            	} catch (IOException e1)
            	{
            	}
            	if (sResultingFile != null)
            	{
            		new File(sResultingFile).delete();
            	}
            	return e.toString();
            } 
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * A returned error shows a network message and opens nothing; otherwise the file opens,
         * with a toast when no app handles it.
         */
        @Override
        protected void onPostExecute(String sError)
        {
        	dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        	if (sError != null)
        	{
        		ShowErrorMessage(getString(R.string.C_ERROR_NETWORK_UNAVAILABLE));
        		return;
        	}
        	Uri uri = Uri.parse("file://" + sResultingFile);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			String sUrlLC = sResultingFile.toLowerCase();
			if (sUrlLC.endsWith(".mp3"))
			{
				intent.setDataAndType(uri, "audio/mp3");
			} else if (sUrlLC.endsWith(".mp4"))
			{
				intent.setDataAndType(uri, "video/mp4");
			} else if (sUrlLC.endsWith(".pdf"))
			{
				intent.setDataAndType(uri, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else
			{
				intent.setData(uri);
			}
			try
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.C_ERROR_NO_APP), Toast.LENGTH_SHORT).show();
			}
        }
    }
    
}
