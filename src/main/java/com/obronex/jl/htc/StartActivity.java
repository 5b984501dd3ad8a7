/*
 * Starts the app. The activity shows its layout, sets up TapDB analytics, and checks the network
 * and runtime permissions before initializing JoloSDK. It then has HotFixTools check versions and
 * creates a GameController that runs the engine. Later events are forwarded to that controller, so
 * it must exist before they arrive: hot-fix progress, update end, login and pay results from
 * onActivityResult, and pause and resume. Login info lives in the private "login_info"
 * SharedPreferences under "loginMid" and "loginType". The back key opens an exit dialog, but only
 * once the controller reports the game was entered.
 */
package com.obronex.jl.htc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jolo.sdk.JoloSDK;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry activity. Only one instance is kept, in selfInstance, and the static helpers below reach
 * the activity through it, so they need onCreate to have run first and onDestroy not yet.
 */
public class StartActivity extends Activity{
    public static final String SERVER_ADD ="https://server.example/";
	private String account = "";
	private boolean isReLogin = false;
	
	public static final String LOG_TAG = "WSNBB";
	
    public ArrayList<String> versionList;
    public ArrayList<String> zipDownloadList;
    public ArrayList<String> zipSizeList;
    
    private Context context;
    private AlertDialog exit_dialog;
    
    public static final int G_2_A_WxLogin        =  101;
    public static final int G_2_A_GuestLogin     =  102;
    public static final int G_2_A_SaveLoginInfo  =  103;
    public static final int G_2_A_ReDownload     =  104;
    public static final int G_2_A_ExitGame       =  105;
    
    public static final int A_2_G_ShowError      =  201;
    public static final int A_2_G_ShowException  =  202;
    
    private static StartActivity selfInstance;

    
	
    private String gameUrl;
    private String apkSize;
    private long downloadTotalSize = 0;
    
    private String loginChannel ="";
	private GameController gameController = null;
	
	private  boolean hotFixed = false;
	
	private static final String JOLO_APP_ID = "YOUR_JOLO_APP_ID";
	
	private static final int REQUEST_LOGIN = 102;
    private static final int REQUEST_PAY = 103;
    private static final int REQUEST_SIGNOUT = 109;
	
	/**
	 * REQUEST_ALL is the code passed to requestPermissions, and it is the only code
	 * onRequestPermissionsResult handles. PERMISSIONS asks for three permissions, but
	 * checkPermission tests only READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE before deciding to
	 * ask.
	 */
	private static final int REQUEST_ALL = 0;
    private static String[] PERMISSIONS = 
    {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A second instance finishes at once, so selfInstance always points to the first activity
        // created that is not yet destroyed; onDestroy clears it.
        if( selfInstance != null && !selfInstance.equals( this ) )
        {
            Log.d( LOG_TAG, "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            finish();
            return;
        }
        
        selfInstance = this;
        context =this;
        
        Tools.getInstance().hideSystemBars( selfInstance );
    	 
        // setContentView must run before any setBackgroundVisible call, because findViewById
        // returns null until a layout is set.
        initLayer();
        initData();	
        
        // TapDB is initialized before the engine starts; onResume and onStop later report to it
        // through TapDbUtil.
        TapDbUtil.init( this );
        // checkPermission reads selfInstance and its context field, so it must run after both are
        // assigned above.
        checkPermission( this, JOLO_APP_ID );
        initSDK();
        
        Log.d( LOG_TAG, "Startactivity onCreate");
    }
    
    
    private void initLayer(){
        setContentView(R.layout.activity_start);
    }
    
    private void initData(){
        versionList = new ArrayList<String>();
        zipDownloadList = new ArrayList<String>();
        zipSizeList = new ArrayList<String>();
    }
    
    
    private void initSDK(){
        // The version check starts before launchEngine creates gameController. The forwarding
        // methods further down dereference gameController, so none of them may be reached before
        // launchEngine has run.
        HotFixTools.getInstance().checkAllVersion( this );
        launchEngine();
    }
    
    // Load the game engine
    private void launchEngine()
    {
        gameController = new GameController();
        gameController.initEngine( this );
        Tools.getInstance().hideSystemBars( this );
    }
    
    /**
     * Posts to the UI thread so it can be called from any thread. It shows the background image,
     * tears down the running engine with exitGame, then initializes the same GameController again
     * with this activity.
     */
    public void launchRealEngine()
    {
        final StartActivity activity = this;
        runOnUiThread( new Runnable() {
            public void run() {
                setBackgroundVisible(true);
                gameController.exitGame();
                gameController.initEngine( activity );
             }
        });
    }
    
    
    
    // Phone login succeeded
    public static void phoneLoginSucc(String mid,String murl)
    {
        // The session becomes "1002|" plus murl, and saveAccount appends "|" plus loginChannel.
        // For example, murl "abc" with an empty channel is stored as loginType "1002|abc|".
        selfInstance.account = mid;
        selfInstance.saveAccount(mid, "1002" + "|"+murl);
    }

    // Phone number binding changed
    public void BindChange(String mode)
    {
        // Keeps the current account id and replaces only the text after "1002|" with mode.
        selfInstance.saveAccount(selfInstance.account, "1002"+"|"+mode);
    }
    
    
    public void saveAccount( String mid ,String session ){
    	SharedPreferences mySharedPreferences = getSharedPreferences( "login_info",
	            Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mySharedPreferences.edit();
	    editor.putString( "loginMid", mid );
	    // loginType joins session and loginChannel with "|"; getAccountType returns this joined
	    // string unchanged. commit blocks until the write finishes.
	    editor.putString( "loginType", session+"|"+loginChannel );
	    editor.commit();
    }
    
    
    public String getAccount(){
        SharedPreferences mySharedPreferences = getSharedPreferences( "login_info",
                Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("loginMid", "");
    }

    public static String getAccountType(){
        SharedPreferences mySharedPreferences = selfInstance.getSharedPreferences( "login_info",
                Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("loginType", "");
    }

    /**
     * Clears the saved login. loginMid becomes "", while loginType becomes "|" plus loginChannel,
     * because saveAccount still appends the separator.
     */
    public static void reLogin( boolean value ){
    	selfInstance.isReLogin = value;
        selfInstance.saveAccount("", "" );
        Tools.getInstance().hideSystemBars(selfInstance);
    }
    
    
    /**
     * Returns false when the context is null or there is no active network, so a missing
     * connection and a missing context look the same to the caller.
     */
    private boolean isNetworkConnected(Context context) 
    {
        if (context != null) 
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
    
    /**
     * Opens DownloadActivity with the same JSON keys as apkUpdate, but with downloadType 10086 and
     * a fixed apkSize of 1. The url field carries whatever text the caller passes, which from
     * checkPermission is a message string.
     */
    private void showTipError(String url){
    	JSONObject data = new JSONObject();
		try {
			data.put("url", url);
			data.put("apkSize", 1);
			data.put("downloadType", 10086);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
		// setFlags replaces any flags already on the intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("apkData", data.toString());
		startActivity(intent);
    }
    
    /**
     * Passes the download URL and its size, as the given string, to DownloadActivity with
     * downloadType 1.
     */
    public void apkUpdate( String url,String apkSize){
    	JSONObject data = new JSONObject();
		try {
			data.put("url", url);
			data.put("apkSize", apkSize);
			data.put("downloadType", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("apkData", data.toString());
		startActivity(intent);
    }
    
    @Override  
    protected void onRestart()   
    {  
        super.onRestart();  
    }
    
    @Override  
    protected void onResume()
    {  
        super.onResume();
        Tools.getInstance().hideSystemBars(this);
        TapDbUtil.gameResume(this);
        // gameController is null until launchEngine runs, so each lifecycle forward checks for it
        // first.
        if(gameController != null)
        	gameController.Resume();
    }
    
    @Override  
    protected void onPause()  
    {  
        super.onPause(); 
        if(gameController != null)
        	gameController.Pause();
    }
    
    @Override  
    protected void onStop()  
    {  
        super.onStop();  
        TapDbUtil.gameStop(this);
    }
    
    @Override  
    protected void onDestroy()  
    {  
        super.onDestroy();  
        // Only the registered instance clears the reference, so destroying a duplicate leaves the
        // live activity reachable.
        if( selfInstance == this ) selfInstance = null;
    }
    
    @Override  
    protected void onNewIntent( Intent intent )
    {  
        super.onNewIntent( intent );  
    }
    
    @Override  
    public void onWindowFocusChanged(boolean hasFocus)  
    {  
        super.onWindowFocusChanged( hasFocus );
        if( hasFocus )
        {
            Tools.getInstance().hideSystemBars( this );
        }
    }
    
    public void showTips(final String txt){
    	runOnUiThread(new Runnable() {
	         public void run() {
	        	 // The toast uses selfInstance rather than this, so the registered activity must
	        	 // still exist when the runnable runs.
	        	 Toast.makeText(selfInstance, txt, Toast.LENGTH_LONG).show();
	         }
    	});
    }
    
    public static void destroySelf( )
    {
        selfInstance.finish();
        // System.exit(0) ends the whole process right after finish, so later lifecycle callbacks
        // such as onDestroy may not get to run.
        System.exit( 0 );
    }
    
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Until the controller reports the game was entered, the back key is consumed and does
			// nothing.
			if( !gameController.isEnterGame()  ) return true;
            // The dialog is built once and reused. The positive button exits through
            // NHBXApplication.appExit; the negative one dismisses it and hides the system bars
            // again.
            if (exit_dialog == null) {
                exit_dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setMessage("\u965b\u4e0b,\u8981\u51fa\u5bab\u561b")
                        .setPositiveButton("\u51fa\u5bab", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NHBXApplication.appExit();
                            }
                        })
                        .setNegativeButton("\u518d\u60f3\u60f3", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelExitDialog();
                            }
                        })
                        .create();
            }
            exit_dialog.show();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void cancelExitDialog() {
        exit_dialog.dismiss();
        Tools.getInstance().hideSystemBars(this);
    }
	
	
	public void setBackgroundVisible( boolean value )
	{
	    // Uses GONE rather than INVISIBLE so the image takes no layout space. It touches a view,
	    // so it must run on the UI thread, as launchRealEngine arranges.
	    ImageView view = findViewById(R.id.background);
	    view.setVisibility( value ? View.VISIBLE : View.GONE );
	}
	public void checkUpdateFinish()
	{
	    gameController.checkAllLoaded();
	}
	public void gameShowTip(int actionType,String content){
		// Packs the type and text into one string, so 201 and "x" are sent as "201&x".
		gameController.gameOperationCb(""+actionType+"&"+content);
	}
	
	public void noticeGameDownPro( final int index,final int total,final long nowBytes,final long totalBytes,final String miscInfo ){
	    gameController.hotfixProcess(index,total,nowBytes,totalBytes,miscInfo);
	}
	
	public void updateEnd()
	{
	    gameController.updateEnd();
	}
	
	public void unziping()
	{
	    gameController.unziping();
	}
	
    public boolean isHotFixed(){
    	return hotFixed;
    }
    
    
    // Without network show the error page, otherwise request runtime permissions and init the SDK
    private void checkPermission(Context context,String appid)
    {
        // Tests selfInstance's context rather than the parameter. With no connection it opens the
        // error page and returns, so JoloSDK is not initialized on this start.
        if(!selfInstance.isNetworkConnected(selfInstance.context)){
            selfInstance.showTipError("\u965b\u4e0b,\u60a8\u4f3c\u4e4e\u6ca1\u6709\u53ef\u7528\u7684\u7f51\u8def\u54e6,\u91cd\u65b0\u542f\u52a8\u540e.\u5f00\u59cb\u6e38\u620f\u5427~~");
            return;
        }else{
        	try {   
                // Check if we have phone state and write permission
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){    // runtime permissions only from Android 6.0
        			// If either checked permission is missing, all of PERMISSIONS is requested,
        			// and SDK init waits for onRequestPermissionsResult.
        			int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE); 
        			int permission2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE); 
                    if (permission == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {  
                    	 JoloSDK.initJoloSDK(context, appid);
                    } else { 
                    	((Activity) context).requestPermissions(PERMISSIONS,REQUEST_ALL);
                    }   
        		}else{
        			JoloSDK.initJoloSDK(context, appid);
        		}
            }catch(Exception e){   
            	JoloSDK.initJoloSDK(context, appid); 
            }
        }
    }
    private void sdkLogin()
    {
        JoloSDK.login(this);
    }

    private void loginCallback(Intent intent)
    {
    	// The two signature extras go to the controller's getMid; the session and user id extras
    	// are handed over separately.
    	String mSignatureString=intent.getStringExtra("signature_string");
    	String mGameSignature=intent.getStringExtra("game_signature");
    	gameController.getMid( mSignatureString, mGameSignature );
    	gameController.setSdkSession(intent.getStringExtra("user_session"));
    	gameController.setSdkUserId(intent.getStringExtra("user_id"));
    }
    
    private void sdkSignOut()
    {
        // Signing out leads straight to a new SDK login screen.
        sdkLogin();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        Log.d(LOG_TAG,"onActivityResult");
        
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK, or that carry no data, are ignored, except a payment result,
        // which is only logged.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    loginCallback(data);
                    break;
                case REQUEST_PAY:
                    if (resultCode == RESULT_OK && data != null){
                    	if(gameController != null)
                    		gameController.payCallback(resultCode, data);
                    }else{
                    	showTips( "\u53d6\u6d88\u652f\u4ed8");
                    }
                    break;
                case REQUEST_SIGNOUT:
                    sdkSignOut();
                    break;
                // Request code 1000 also starts a fresh SDK login.
                case 1000:
                    sdkLogin();
                    break;
                default:
                    break;
            }
        }else if(requestCode == REQUEST_PAY){
        	Log.i("test", "\u53d6\u6d88\u652f\u4ed8");
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("permissionsResult", requestCode +"-----"+(permissions.length > 0 ? permissions[0] : ""));
        switch (requestCode) {
            // Both branches initialize the SDK, so startup continues whether or not the first
            // permission was granted; only grantResults[0] is examined.
            case REQUEST_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	JoloSDK.initJoloSDK(this, JOLO_APP_ID);
                } else {
                	JoloSDK.initJoloSDK(this, JOLO_APP_ID);
                }
                return;
            }
        }
    }
    
    
    
    
    
}
