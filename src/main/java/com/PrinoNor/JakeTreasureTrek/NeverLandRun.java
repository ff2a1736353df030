/*
 * Main game activity that hosts a Cocos2d-x GL view and links Java and the native "game" library
 * in both directions. Native code calls the static methods, which reach this activity through the
 * static mContext, and the native methods report download progress, errors, completion and pauses
 * back to native code. Asset download runs in steps: downloadAssets checks the storage permission
 * and the network and builds a DMOAssetManager, then either finds the catalog file or asks the
 * server for the catalog. assetManagerServerListDidFinishLoading queues each asset,
 * onAssetDownloadComplete unpacks archives, and onAssetDownloadAllFinished either saves the
 * catalog or reports an error. Other handlers keep the window immersive, pause the game when focus
 * is lost or a headset is unplugged, and log analytics events.
 */
package com.PrinoNor.JakeTreasureTrek;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.disneymobile.analytics.DMOAnalytics;
import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.zalmevia.ampslib.DMOAssetManager;
import com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol;
import com.kochava.android.tracker.Feature;
import com.velvilix.referralstore.DMNReferralStoreActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

import unnamed.u5104;

public class NeverLandRun extends Cocos2dxActivity implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
	
	/**
	 * Passed as the "boot_url" extra to the referral store activity in onMoreDisneyButton.
	 */
	public static final String BOOT_STRAP_URL = "http://cdn.example/mobilenetwork/referralstore/bootstrap/";
    /**
     * Set when backToImmersive ends a running hideAnim early, so that timer's end callback returns
     * without hiding the bars; cleared again right after the new start.
     */
    boolean hideCanceled=false;
    /**
     * Serves only as a delay timer: its int values 1 and 2 are never read, and only its end
     * callback matters.
     */
    ValueAnimator hideAnim = ValueAnimator.ofInt(1,2);
    /**
     * Rebuilt by each downloadAssets call that has storage permission; checkNetworkRecheable and
     * the download callbacks read it, so they depend on downloadAssets having run first.
     */
    static DMOAssetManager dam;
    private static final String TAG = NeverLandRun.class.getSimpleName();
    static String GCS_URL = "https://api.example/mobilenetwork/referralstore/v1/config";
    /**
     * Stops checkNetworkRecheable from opening a second no-network dialog while one is open; the
     * dialog's OK button clears it.
     */
    boolean networkDialogIsShowing=false;
    /**
     * Path of catalog.txt in the external folder; downloadAssets takes the existence of this file
     * to mean the assets are already present.
     */
    static String catalogFullPath;
    /**
     * Holds the argument of the last downloadAssets call so the server-list callback and the
     * permission result can use it later.
     */
    boolean downloadLargeAssets=false;
    /**
     * Sum of the server sizes of the queued assets; together with totalDownloaded it feeds
     * onDownloadProgress, and reportDownloadError zeroes both.
     */
    long totalSizeToDownload=0;
    long totalDownloaded=0;
    /**
     * Set by any failed download or extraction and checked once, when the whole batch has
     * finished.
     */
    boolean downloadFailed=false;
    /**
     * Request code that onRequestPermissionsResult matches to resume the download.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL = 0;
    
    /**
     * Set to this activity in onCreate; the static methods cast it back to NeverLandRun, so none
     * of them may run before onCreate.
     */
    static Context mContext;
    static
    {
    	// Loads the native library behind the native methods below, once, when the class is first
    	// loaded.
    	System.loadLibrary("game");
    }

	Feature kochavaTracker;
	BatteryReceiver batReceiver;
	BroadcastReceiver myBroadcastReceiver;
    

    /**
     * Starts a 3.7 second timer; when it ends, unless a later call has cancelled it, the
     * navigation and status bars are hidden again if none of the three immersive flags is set. It
     * runs when a volume key is released.
     */
    private void backToImmersive() {
		// Ending a running timer fires its end callback at once, so hideCanceled is set first and
		// that callback returns without touching the UI.
		if (hideAnim.isStarted()) {
            hideCanceled = true;
            hideAnim.end();
        }

        hideAnim.setDuration(3700);
        // The listener of an earlier call is removed, so only this call's listener runs at the end.
        hideAnim.removeAllListeners();
        hideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideCanceled) return;

                // The flags are set again only when none of the three is present, so a window
                // already in any immersive state is left as it is.
                if ((getWindow().getDecorView().getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    );
                }
            }
        });
        hideAnim.start();
        // Cleared after start(), because the end callback of this 3700 ms timer runs later on the
        // animation loop and must see false then.
        hideCanceled = false;
	}

	@Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // NeverLandRun should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
	
	@Override
    protected void onCreate(Bundle icicle)
    {

        u5104.三(this);
        // The user-landscape constant exists from API 18, so on older devices the orientation from
        // the manifest stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        super.onCreate(icicle);

        // This must come before any static helper runs, because those helpers read mContext;
        // VideoActivity gets the same context so its static playVideo can start activities.
        this.mContext = this;
        VideoActivity.setContext(mContext);
        
        // The receiver switches the window to the normal view when the low-battery broadcast
        // arrives; onDestroy unregisters it.
        batReceiver = new BatteryReceiver();
        batReceiver.setMainActivity(NeverLandRun.this);
        registerReceiver(batReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_LOW));

        // Below API 19 every system UI visibility change reapplies low-profile mode through
        // hideMenu; from API 19 on, the immersive flags set elsewhere are used instead.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    hideMenu();
                }
            }
        });

        getAnalyticsInstance();
        getAnalyticsInstance().startAutoEventService();
        
     // More disney button
        HashMap<String, Object> metricsTrack = new HashMap<String, Object>();
        // These entries, plus the app id added below, form the map handed to the tracker Feature
        // constructor.
        metricsTrack.put("data/placement", "More_Disney");
        metricsTrack.put("data/creative", "Main_Button");
        metricsTrack.put("data/type", "Impression");
        
        getAnalyticsInstance().logAnalyticsEventAppStart();
        getAnalyticsInstance().logAnalyticsEventAppForeground();
        getAnalyticsInstance().logAnalyticsEventAppBackground();
        
        metricsTrack.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");
        
        // onResume starts the tracker session and onPause ends it.
        kochavaTracker = new Feature(mContext, metricsTrack);
        

        
		// Pauses the game when a headset is unplugged, which is the "state" extra 0. The sticky
		// broadcast delivered at registration is skipped, so the plug state found at startup
		// causes no pause.
		myBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!isInitialStickyBroadcast()) {
					int state = intent.getIntExtra("state", 0);
					if (state == 0) {
						callAppPause();
					}
				}
			}
		};
		android.content.IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(myBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Releases both receivers registered in onCreate before the superclass teardown runs.
        unregisterReceiver(batReceiver);
        unregisterReceiver(myBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Sets low-profile mode (dimmed system bars) only when a 1 ms animator ends, which moves the
     * change to a later animation frame instead of applying it inside the visibility callback that
     * called this method.
     */
    private void hideMenu(){

        ValueAnimator vAnim = ValueAnimator.ofInt(1,2);
        vAnim.setDuration(1);
        vAnim.addListener(new AnimatorListenerAdapter() 
        {
            public void onAnimationEnd(Animator animation) 
            {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        });
        vAnim.start();
    }
    /**
     * Returns true only if no network dialog is open and the asset manager reports the network as
     * reachable. Otherwise it posts to the UI thread a dialog that cannot be cancelled; its OK
     * button clears the flag and reports a download error to native code. The flag is set before
     * the post, so a call made in between returns false without opening a second dialog.
     */
    public static boolean checkNetworkRecheable(){

    	if(((NeverLandRun)mContext).networkDialogIsShowing){
    		return false;
    	}
    	
    	boolean isInternetConnectionAvailable = NeverLandRun.dam.isNetworkReachable(mContext);
		if (!isInternetConnectionAvailable) 
		{
            ((NeverLandRun)mContext).networkDialogIsShowing = true;
			Log.d(TAG,"SHOWING DIALOG");
            ((NeverLandRun)mContext).runOnUiThread(new Runnable(){
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("www.downloads.example");
                    builder.setMessage("Please connect to a WiFi network to download the game assets");
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((NeverLandRun)mContext).networkDialogIsShowing = false;
									((NeverLandRun)mContext).reportDownloadError();
								}
							});
                    builder.show();
				}});
			return false;
		}
		return true;
    
    }
    
    
    /**
     * Writes data to config/game.ini in the external folder unless the file already holds an equal
     * or newer version. The first line starting with "version" is read as "version =
     * major.minor.patch" and compared part by part, and only a strictly greater version breaks out
     * of the loop to overwrite the file. For a file at 1.2.3, a call with 1.2.4 or 2.0.0 rewrites
     * it, while 1.2.3 or 1.1.9 returns and leaves it unchanged. A file with no version line is
     * overwritten, and a parse exception is printed and nothing is written.
     */
    public static void createEditableConfig(String data,int major, int minor,int patch){
        BufferedReader br = null;
        BufferedWriter out = null;
        try {
            File dir = new File(NeverLandRun.getExternalPath()+"/config/");
            if (!dir.exists()) {
                dir.mkdirs();
                log("Creating config dir: " + dir.getAbsolutePath());
            }
            File configFile = new File(dir.getAbsolutePath(),"game.ini");
            if(configFile.exists()){
                //check version in file
                br = new BufferedReader(new FileReader(configFile));
                String line = br.readLine();
                while(line!=null){
                    if(line.startsWith("version")){
         
                        log("split2: "+line.split("=")[1].split("\\.")[0]);
                        log("value "+Integer.parseInt(line.split("=")[1].split("\\.")[0].trim()));
                        String[] version = line.split("=")[1].split("\\.");
                        int fileMajor = Integer.parseInt(version[0].trim());
                        int fileMinor = Integer.parseInt(version[1].trim());
                        int fileRev = Integer.parseInt(version[2].trim());
                        
                        log("comparing "+major+"."+minor+"."+patch+" with "+fileMajor+"."+fileMinor+"."+fileRev);
                        if(major>fileMajor){
                            break;
                        }
                        else if(major==fileMajor){
                            if (minor>fileMinor) {
                                break;
                            }
                            else if(minor==fileMinor){
                                if(patch>fileRev){
                                    break;
                                }else{
                                    br.close();
                                    return;
                                }
                            }
                            br.close();
                            return;
                        }
                        br.close();
                        return;
                        
                        
                    }
                    line = br.readLine();
                }
	            br.close();
            }
            
            log("creating config.ini!");
            configFile.createNewFile();
            log("filling config.ini");
            // FileWriter truncates the existing file, so data replaces all of its old content.
            FileWriter fstream = new FileWriter(configFile);
            out = new BufferedWriter(fstream);
            out.write(data);
            out.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        log("finish config.ini");
    }
    
    /**
     * Returns true only when the catalog file already exists. A false result means one of three
     * things: the permission was requested and onRequestPermissionsResult will retry, there is no
     * network and a dialog is showing, or a catalog fetch has started and its result arrives
     * through the delegate callbacks.
     */
    public static boolean downloadAssets(boolean downloadLargeAssets){
        System.out.println("downloadLargeAssets: " + downloadLargeAssets);
        ((NeverLandRun)mContext).downloadLargeAssets =downloadLargeAssets;
        System.out.println("downloadAssets");
        // From API 23 the storage permission is granted at run time; without it nothing is
        // created, and the call returns false until the permission result calls it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                System.out.println("Application has no WRITE_EXTERNAL_STORAGE permission, requesting...");
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_WRITE_EXTERNAL);
                return false;
            }
        }
        catalogFullPath = NeverLandRun.getExternalPath()+"/catalog.txt";
        // The manager is built before the catalog check, so checkNetworkRecheable, which reads
        // dam, and the later callbacks always have one.
        NeverLandRun.dam = new DMOAssetManager(NeverLandRun.getExternalPath(),"TTSTG","ge","hq","1", "android","0768x1024");
        boolean catalogFileExists = new File(catalogFullPath).exists();
        if (catalogFileExists){
            return true;
        }else if(!checkNetworkRecheable()){
            return false;
        }
      // mContext is the delegate, so assetManagerServerListDidFinishLoading or
      // assetManagerServerListDidFailWithError runs on this activity next.
      NeverLandRun.dam.downloadAssetCatalogFromServerBuildAssetCatalog(true, (DMOAssetManagerDelegateProtocol)mContext);
        return false;
    }

    /**
     * Returns the shared analytics manager; if getting it throws, it builds a new one from the
     * application context and the app key and secret.
     */
    public DMOAnalytics getAnalyticsInstance() {
        DMOAnalytics dmoAnal;
        try {
            dmoAnal = DMOAnalytics.sharedAnalyticsManager();
        } catch (Exception ex) {
            Context applicationContext = getApplicationContext();
            dmoAnal = new DMOAnalytics(applicationContext, "YOUR_ANALYTICS_APP_KEY", "YOUR_ANALYTICS_APP_SECRET");
        }
        return dmoAnal;
    }
    
    public static void log(String text){
        System.out.println("NeverLand Run java log: "+text);
    }

    /**
     * Opens the URL in whichever activity handles ACTION_VIEW for it, started from mContext.
     */
    public static void openUrl(String url){
    	
    	Intent browser = new Intent(Intent.ACTION_VIEW,
    		    Uri.parse(url));

    		mContext.startActivity(browser);
    	
    	
    }
    
    @Override
    public void assetManagerServerListDidFailWithError(Throwable error) {
        System.out.println("Serverlist finished failed.");
        reportDownloadError();
    }

    /**
     * Zeroes the progress counters so a retry counts from 0, then tells native code that the
     * download failed.
     */
    void reportDownloadError() {
        totalSizeToDownload = 0;
        totalDownloaded = 0;
        onNetworkError();
    }

    /**
     * Queues a download of every asset in the loaded catalog, skipping the one named "Large"
     * unless downloadLargeAssets is set, and adds each queued asset's server size to
     * totalSizeToDownload. For example, assets of 10 MB and 30 MB plus a skipped Large give a
     * total of 40 MB.
     */
    @Override
    public void assetManagerServerListDidFinishLoading() {
        
        Collection<DMOAsset> assets = NeverLandRun.dam.getCurrentLocalAssetCatalog().values();
        Log.d(TAG,"Server Assets: "+assets.size());
        Iterator<DMOAsset> assetsIterator = assets.iterator();
        while(assetsIterator.hasNext()){
            
            DMOAsset asset = assetsIterator.next();
            Log.d(TAG,"Downloading: "+asset.getAssetName() +" "+asset.isArchive() + " " + asset.extractToSubdirectory());
            if("Large".equals(asset.getAssetName())&&!downloadLargeAssets){
                Log.d(TAG,"NO BAJAR LARGE");
                continue;
            }
            // The asset name is passed as both the ID and the file name, and the later callbacks
            // identify the asset by that name.
            NeverLandRun.dam.downloadAssetNamed(asset.getAssetName(), asset.getAssetName(), this);
            ((NeverLandRun)mContext).totalSizeToDownload += asset.getFileSizeOnServer();
        }
        System.out.println("total size to download " + ((NeverLandRun)mContext).totalSizeToDownload);
    }

    @Override
    public void onAssetDownloadAllFinished() {
        System.out.println("Serverlist onAssetDownloadAllFinished.");
        // A failed download or extraction saves no catalog, so the next call fetches the assets
        // again.
        if (downloadFailed) {
            downloadFailed = false;
            reportDownloadError();
            return;
        }
        try{
            Log.d(TAG, "SAVING CATALOG");
            // The catalog file is written only after all downloads succeed, because its existence
            // is what marks the assets as present.
            NeverLandRun.dam.saveLocalAssetCatalogStateToFileAtPath(catalogFullPath);

        } catch (IOException ex) {
            Log.e("Test","Cannot save to: "+catalogFullPath);
        }
        // Native code is told of success even when saving the catalog threw; in that case the next
        // downloadAssets finds no catalog and downloads everything again.
        onDownloadFinished();
        
    }

    @Override
    public void onAssetDownloadCancelled(String assetID) {
        System.out.println("Serverlist onAssetDownloadCancelled . " + assetID);
    }
    
    /**
     * Looks up the finished asset. If it is an archive, each entry is unpacked into the external
     * folder and the downloaded archive is then deleted. Any exception sets downloadFailed, so the
     * batch ends with an error report instead of a saved catalog.
     */
    @Override
    public void onAssetDownloadComplete(String assetID) {
        System.out.println("Serverlist onAssetDownloadComplete. " + assetID);   
        DMOAsset downloadedAsset;
        try{
            downloadedAsset = dam.assetNamed(assetID);
            String fileName = downloadedAsset.getFileName();
            if(downloadedAsset.isArchive()){
                System.out.println("trying to open "+getExternalPath()+"/"+fileName);
                ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(getExternalPath()+"/"+fileName)));
                // The trailing separator stops a sibling such as ".../pkg2" from passing the
                // prefix check meant for ".../pkg".
                String basePath = new File(getExternalPath()).getCanonicalPath() + File.separator;
                //get the zipped file list entry
                try {
                    ZipEntry ze = zis.getNextEntry();

                    while(ze!=null){
                        String outputFilename = getExternalPath()+"/"+ze.getName();
                        // The canonical path resolves "..", so an entry such as "../x" resolves
                        // outside basePath and is skipped.
                        if(!new File(outputFilename).getCanonicalPath().startsWith(basePath)) {
                            // skip entries that would be written outside the asset folder
                            Log.e(TAG, "Skipping zip entry outside target folder");
                        } else if(ze.isDirectory()) {
                            String innerDir=outputFilename;
                            // Directory entry names end in "/", which is removed here; mkdir
                            // creates only the last level, so its parent must already exist.
                            innerDir = innerDir.substring(0, innerDir.length()-1);

                            File folder = new File(innerDir);
                            folder.mkdir();

                        } else {

                            // Archives need not list a folder before the files in it.
                            new File(outputFilename).getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream(new File(getExternalPath()+"/"+ze.getName()));
                            try {
                                // Copies in 1024-byte chunks; read returns -1 at the end of the
                                // current entry, not at the end of the archive.
                                byte[] tempBuffer = new byte[1024];
                                int byteCount = 0;
                                while ((byteCount = zis.read(tempBuffer)) != -1) {
                                    fos.write(tempBuffer,0,byteCount);
                                }
                            } finally {
                                fos.close();
                            }
                        }
                        ze = zis.getNextEntry();

                    }
                }finally {
                    zis.close();
                }
                // The archive is deleted only after every entry has been extracted; an exception
                // before this leaves it in place and marks the batch as failed.
                dam.removeDownloadedAssetFileNamed(fileName);
            }else{
                System.out.println("File is not an archive.");
            }          
            
            
        }catch(Exception ex){
            ex.printStackTrace();
            downloadFailed = true;
        }
    }

    @Override
    public void onAssetDownloadFailed(String assetID, Exception ex) {
        System.out.println("Serverlist onAssetDownloadFailed . " + assetID);
        ex.printStackTrace();
        // The failure is reported only when the whole batch finishes, through
        // onAssetDownloadAllFinished.
        downloadFailed = true;
    }

    /**
     * Adds each bytesLoaded to a running total and sends the running total and the expected total
     * to native code; updates of 5 MB and then 3 MB against a 40 MB total report 5/40 and then
     * 8/40. The compound += turns the float sum back into a long, dropping any fraction.
     */
    @Override public void onAssetDownloadProgressUpdate(
            String assetID, float bytesLoaded) {
        totalDownloaded +=bytesLoaded;
        onDownloadProgress(totalDownloaded,totalSizeToDownload);
        
    }
    
    public static String getAppPackage(){
        return mContext.getPackageName();
    }
    
    public static  String getDeviceModel(){
        return (android.os.Build.MODEL);
    }
    
    /**
     * Returns the package's versionName, or "Version not found" if the lookup throws.
     */
    public static String getBundleVersion(){
        String version = null;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            version = "Version not found";
        }

        return version;
    }
    
    /**
     * Returns the APK's AssetManager, typed as Object.
     */
    public static Object getAssetManager(){
        return mContext.getAssets();
    }

    @Override
    public void onAssetDownloadStarted(String assetID) {
        System.out.println("Serverlist onAssetDownloadStarted . " + assetID);
        
    }

    @Override
    public void onAssetDownloadTotalProgressUpdate(float bytesLoaded) {
        System.out.println("Serverlist onAssetDownloadTotalProgressUpdate . "+bytesLoaded);
        
    }
    
    /**
     * Builds <external storage>/Android/data/<package>, creates each level that is missing, and
     * returns its absolute path; the asset, catalog and config paths all start from here.
     */
    public static String getExternalPath(){
        String appPackage = getAppPackage();
        String externalRoot = 
            Environment.getExternalStorageDirectory().getAbsolutePath() 
            + "/Android/data/";

            File dir = new File(externalRoot);
            if (!dir.exists()) {
                dir.mkdirs();
                log("Creating folder: " + dir.getAbsolutePath());
            }
            dir.setWritable(true);
            dir=new File(dir,appPackage);

            if (!dir.exists()) {
                dir.mkdirs();
                log("Creating folder: " + dir.getAbsolutePath());
            }
        return dir.getAbsolutePath();

    }
    /**
     * Implemented in the native library loaded by the static block; reportDownloadError reaches
     * this one after resetting the counters.
     */
    public native void onNetworkError();
    
    public native void onDownloadFinished();
    
    public native void onDownloadProgress(float totalDownloaded,long totalSize);    

    public native void callAppPause();

    /**
     * From API 19, pressing a volume key switches to the normal view when the
     * layout-hide-navigation flag is not set, and releasing it starts the timer in backToImmersive
     * that hides the bars again. The superclass result is returned unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean res = super.onKeyDown(keyCode, event);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{

            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {

                if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0) {

                    setNormalView();
                }
            }
    		
    	}
    	
    	return res;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	boolean res = super.onKeyUp(keyCode, event);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                backToImmersive();

            }
    	}
    	
    	return res;
    }

    /**
     * Retries downloadAssets with the stored large-assets choice only if the write permission was
     * granted; a denial leaves the download unstarted. The retry's return value is dropped, so its
     * outcome reaches native code only through the callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_WRITE_EXTERNAL && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            System.out.println("WRITE_EXTERNAL_STORAGE granted, resuming download...");
            downloadAssets(downloadLargeAssets);
        }
    }

    /**
     * From API 19, gaining focus reapplies the immersive flags if none is set and losing focus
     * shows the normal view; on any API level, losing focus also pauses the game in native code.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus) {
                if ((getWindow().getDecorView().getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    );
                }
            } else {
                    setNormalView();
            }
        }
    	if(!hasFocus)
    	{
    		callAppPause();
    	}
    }
    
    public void setNormalView()
    {
    	// Replaces every visibility flag with layout-hide-navigation alone, which clears the
    	// immersive and fullscreen flags.
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

   /**
    * From API 19 the current flags are replaced with sticky immersive full screen; below that,
    * low-profile is added to the current flags.
    */
   public void setFullScreen(){
       int uiOptions =  getWindow().getDecorView().getSystemUiVisibility();
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
           uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                   | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                   | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
       }else{
           uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LOW_PROFILE;
       }
       
       getWindow().getDecorView().setSystemUiVisibility(uiOptions);
   }
    
    @Override
    public void onPause() {
        super.onPause();
         kochavaTracker.endSession();
        
    }
    
    @Override
    public void onResume() {
    	
    	final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Sends the music service's "stop" command only when some music is already playing, before
		// the superclass resume.
		if (audioManager.isMusicActive()) {
			// Create a new Intent to send the broadcast
			final Intent intent = new Intent("com.android.music.musicservicecommand");
			// Set the broadcast command to "stop"
			intent.putExtra("command", "stop");
			// Send the broadcast to stop music in other apps
			sendBroadcast(intent);
		}
        

        super.onResume();
        kochavaTracker.startSession();
        // Full screen is set again on every resume, because the window may have left immersive
        // mode while it was paused.
        setFullScreen();
        
    }
    
    /**
     * Starts the referral store activity with the boot URL, the config URL and the user ids in its
     * extras, then logs an "ad_action" event with the placement, creative and type keys.
     */
    public static void onMoreDisneyButton() 
    {
        Bundle bundle = new Bundle();
        bundle.putString("boot_url", BOOT_STRAP_URL);
        bundle.putString(DMNReferralStoreActivity.GCS_URL, GCS_URL);
        bundle.putString("dmo_user_id", "11111");
        bundle.putString("disney_id", "YOUR_DISNEY_ID");

        Intent intent = new Intent(mContext, DMNReferralStoreActivity.class);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
        
        // Metrics
        Map<String, Object> metricsTrack = new HashMap<String, Object>();
        metricsTrack.put("creative", "Main_Button");
        metricsTrack.put("placement", "More_Disney");
        metricsTrack.put("type", "impression");
        
        trackEvent("ad_action", metricsTrack);
    }
    
    /**
     * Copies every entry of trackingData into a JSON context, adds "os_type" as "Android", and
     * logs it under eventName. Keys and values are cast to String, so a non-String one throws; the
     * catch keeps the entries copied before it, and the event is still logged.
     */
    public static void trackEvent(String eventName, Map trackingData)
    {
        Log.i(TAG, "Tracking Event");
        JSONObject eventContext = new JSONObject();
        try 
        {
        	eventContext.put("os_type", "Android");
        	Iterator it = trackingData.entrySet().iterator();
        	while (it.hasNext()) 
        	{
        		Map.Entry pairs = (Map.Entry)it.next();
        		eventContext.put((String)pairs.getKey(), (String)pairs.getValue());
        		Log.i("Neverland", "Key " + pairs.getKey()  + " Value "  + pairs.getValue() );
        	}
		} 
        catch (Exception e) 
        {
		e.printStackTrace();
		}
        ((NeverLandRun)mContext).getAnalyticsInstance().logAnalyticsEventWithContext(eventName, eventContext);
    }

}
