/*
 * Gates the start of Stardom behind two network checks before handing off to the expansion
 * downloader. onCreate measures the display, picks the XGA or WVGA data set, copies the matching
 * size value from StardomApplication.m_properties into mResourceChecksum, and installs a
 * VerifyView whose constructor starts the work. A background thread fetches a list of accepted
 * version names and shows a forced-update dialog if the installed name is absent. Otherwise a
 * second thread downloads a properties file, merges it into m_properties and refreshes the size
 * value. If external storage is mounted, startGame then opens DownloaderActivity; meanwhile onDraw
 * repaints a status label every 100 ms.
 */
package com.nordanix.stardom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.nordanix.blammo.Blammo;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public class VersionCheck extends Activity
{

    /**
     * Path in the app files directory where the downloaded properties are staged; assigned in
     * onCreate.
     */
    public static String PROPERTIES_FILE;
    /**
     * Last nonzero size value parsed by updateChecksum; public static so it can be read without an
     * instance of this activity.
     */
    public static long mResourceChecksum;
    public static Context mContext;

    private VerifyView mVerifyView;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        //compute screen size
        Display _display = getWindow().getWindowManager().getDefaultDisplay();
        // The larger of width and height is compared against 1280 below, so 1280x800 or 800x1280
        // counts as XGA and 800x480 does not.
        int screenWidth = _display.getWidth();
        int screenHeight = _display.getHeight();
        
        //get material type
        boolean isXGA = Math.max(screenWidth, screenHeight) >= 1280;
        
        //release version number...if greater than 4000 then its an xga
        if (Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE) {
            // On Google market builds the version code replaces the screen test: 4012 gives XGA,
            // while 4000 or less, including the 0 returned when the lookup fails, gives WVGA.
            isXGA = getVersionCode()>4000;
        }
        
        // Runs before any download, so mResourceChecksum first comes from the properties already
        // loaded; propertiesCheck calls this again after merging the downloaded file.
        updateChecksum(isXGA);

        // Must be assigned before VerifyView is built, because its constructor starts the threads
        // that write and read this path.
        PROPERTIES_FILE = StardomApplication.instance.getFilesDir().toString() + "/properties.dat";

        mVerifyView = new VerifyView( this, screenWidth, screenHeight, isXGA );
        setContentView( mVerifyView );
    }

    /**
     * Returns this package's versionCode from the package manager, or 0 if the lookup throws.
     */
    public int getVersionCode() {
    	int i = 0;
    	try {
    		PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), 0);
    		i =  pinfo.versionCode;
    	} catch( Exception e ) {
    	}
    	return i;
    }
    
    /**
     * Returns this package's versionName, or an empty string if the lookup throws; versionCheck
     * compares it against each line of the downloaded list.
     */
    public String getVersionName() {
    	String s = "";
    	try {
    		PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), 0);
    		s =  pinfo.versionName;
    	} catch( Exception e ) {
    	}
    	return s;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Chooses the XGA or WVGA size key, parses its value as a long and stores it only when
     * nonzero. A value of "52428800" sets mResourceChecksum to 52428800. A "0" leaves the previous
     * value in place, and so does a value that cannot be parsed, which is also logged.
     */
    public void updateChecksum( boolean isXGA )
    {
        long checksum = 0;
        try
        {
            if( isXGA )
            {
                checksum = Long.parseLong( StardomApplication.m_properties.get( "Stardom-Data-SIZE-XGA" ) );
            }
            else
            {
                checksum = Long.parseLong( StardomApplication.m_properties.get( "Stardom-Data-SIZE-WVGA" ) );
            }
        }
        catch( Exception e )
        {
        	Log.d("VersionCheck", "Parse Stardom-Data-SIZE failed.");
        }

        if( checksum != 0 )
        {
            mResourceChecksum = checksum;
        }
    }

    /**
     * Launches DownloaderActivity and finishes this activity so it leaves the back stack; an
     * exception from either call is swallowed and this screen stays up.
     */
    public void startGame()
    {
        try
        {
            Intent i = new Intent( getApplicationContext(), DownloaderActivity.class );
            startActivity( i );
            finish();
        }
        catch( Exception e )
        {

        }
    }

    /**
     * Status view that also owns the network checks: its constructor builds the endpoint URLs and
     * starts versionCheck, and the worker threads report back through messageBox or
     * VersionCheck.startGame.
     */
    class VerifyView extends View
    {
        private static final String TAG = "VerifyView";
        private Paint mPaint = null;
        private VersionCheck mActivity;
        private String mForceUpdateURL;
        private String mPropertiesURL;
        /**
         * True while the version-list thread runs; written by that thread and read by onDraw to
         * pick the label.
         */
        private boolean mVersionCheck;
        private int mScreenWidth;
        private int mScreenHeight;
        /**
         * Most recent dialog built by messageBox, kept so the button listeners can dismiss it.
         */
        private AlertDialog mDialog;
        private boolean mIsXGA;
        
        public VerifyView( VersionCheck activity, int screenWidth, int screenHeight, boolean isXGA )
        {
            super( activity );
            mActivity = activity;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
            mIsXGA = isXGA;
            // The version list differs by market: Google builds fetch one file, all other market
            // types another.
            mForceUpdateURL = "https://updates.example/Android/stardom/"+ ( Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE ? "version.txt" : "version_amazon.txt");
            // The properties path includes Blammo.URL_VERSION_CODE, plus an extra amazon segment
            // for non-Google markets.
            mPropertiesURL = "https://cdn.example/Android/stardom/" + Blammo.URL_VERSION_CODE + (Blammo.m_marketType == Blammo.MARKET_TYPE_GOOGLE ? "" : "/amazon" ) + "/live/properties.dat";

            mPaint = new Paint();
            mPaint.setColor( Color.WHITE );
            mPaint.setTextSize( 24 );
            mPaint.setTextAlign( Paint.Align.CENTER );
            mPaint.setFilterBitmap( true );
            mPaint.setAntiAlias( true );

            // Starting here means the check begins as soon as onCreate builds the view.
            versionCheck();
        }

        /**
         * Runs the version test on a new thread so the network call stays off the UI thread; the
         * result decides between propertiesCheck and the forced-update dialog.
         */
        public void versionCheck()
        {
            //if the installed version isn't listed then post a message requesting user to force update
            Thread t = new Thread()
            {
                public void run()
                {
                    String version = mActivity.getVersionName();
                    boolean found = false;
                	// Set inside the thread, so until it runs onDraw shows the Preparing label.
                	mVersionCheck = true;
                    HttpURLConnection huc = null;
                    InputStreamReader fr = null;
                    try
                    {
                        huc = createURLConnection( mForceUpdateURL, 0 );
                        int responseCode = huc.getResponseCode();
                        getContentLength( huc );
                        // 200 is a full response and 206 a partial one; both are read as the list.
                        if ( responseCode == 206 || responseCode == 200 )
                        {
                            fr = new InputStreamReader( huc.getInputStream() );
                            // Each line not starting with # is compared whole to the installed
                            // name. With name 1.4.2 and lines "# list", "1.4.1", "1.4.2", the
                            // first is skipped, the second misses and the third matches. A null
                            // line ends the list without a match.
                            while( true )
                            {
                                String line = Blammo.readLine( fr );
                                if( line != null )
                                {
                                	if (line.startsWith("#")) {
	                                	continue;
	                            	}
                                	
                                	if (line.equals(version)) {
                                		found = true;
                                		break;
                                	}
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        else if ( responseCode == 416 )
                        {
                            Log.d( "BLPK", "416: Requested range not satisfiable. The optional resource file is probably fine." );
                            // The thrown exception lands in the catch below, so a 416 is handled
                            // like any other failure.
                            throw new ProtocolException( "Everything's fine." );
                        }
                        else
                        {
                            throw new IOException( "Response code: " + responseCode );
                        }
                    }
                    catch( Exception e )
                    {
                    	// Any failure to fetch or read the list, including the response-code
                    	// exceptions thrown above, counts as a match, so startup goes on to the
                    	// properties download instead of demanding an update.
                    	found = true;
                    }
                    finally
                    {
                        // The reader is closed before the connection is disconnected, and close
                        // errors are ignored so the decision below still runs.
                        if( fr != null )
                        {
                            try
                            {
                                fr.close();
                            }
                            catch( Exception e )
                            {
                            }
                        }

                        if( huc != null )
                        {
                            try
                            {
                                huc.disconnect();
                            }
                            catch( Exception e )
                            {
                            }
                        }
                    }
                                        
                    // A match continues to the properties download; a miss shows a non-cancelable
                    // dialog whose only way forward is the store.
                    if (found) {
                    	propertiesCheck();
                    } else {
                    	messageBox( "There is an update available for Stardom, you must update to continue to play.", "Update" , null, new DialogInterface.OnClickListener(){
        					@Override
        					public void onClick(DialogInterface dialog, int which)
        						{
        						// Opens the app's store listing, using the Amazon store page for
        						// the Amazon market type and a market URI otherwise, then
        						// dismisses the dialog and finishes the activity.
        						Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse( (Blammo.m_marketType == Blammo.MARKET_TYPE_AMAZON? 
        								"http://www.amazon.com/gp/mas/dl/android?p=com.nordanix.stardom" :
        								"market://details?id=com.nordanix.stardom")));
        						mActivity.startActivity( browser );
        						mDialog.dismiss();
                                mActivity.finish();
        						}
        					});
                    }
                    // Cleared after either branch; because propertiesCheck works on its own
                    // thread, this runs right after that thread starts and switches the label to
                    // Preparing.
                    mVersionCheck = false;
                }
            };
            t.start();
        }

        /**
         * Downloads the remote properties on a new thread, merges them when the download
         * completes, then checks storage and either starts the game or shows an exit dialog.
         */
        public void propertiesCheck()
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    HttpURLConnection huc = null;
                    InputStreamReader fr = null;
                    boolean downloaded = false;
                    OutputStreamWriter fw = null;
                    try
                    {
                        File file = new File( VersionCheck.PROPERTIES_FILE );
                        // Removing any earlier copy first means a file found at this path later
                        // can only come from this download.
                        if( file.exists() )
                        {
                            file.delete();
                        }

                        huc = createURLConnection( mPropertiesURL, 0 );
                        int responseCode = huc.getResponseCode();
                        getContentLength( huc );
                        if ( responseCode == 206 || responseCode == 200 )
                        {
                            fr = new InputStreamReader( huc.getInputStream() );
                            fw = new OutputStreamWriter( new FileOutputStream( PROPERTIES_FILE ) );
                            while( true )
                            {
                                String line = Blammo.readLine( fr );
                                if( line != null )
                                {
                                    // Each line is written back followed by a single newline, so
                                    // the stored copy has \n line endings whatever the server
                                    // sent.
                                    fw.write( line, 0, line.length() );
                                    fw.write( '\n' );
                                }
                                else
                                {
                                    fw.flush();
                                    fw.close();
                                    // Set only once the whole stream has been read, so a failure
                                    // partway leaves downloaded false.
                                    downloaded = true;
                                    break;
                                }
                            }
                        }
                        else if ( responseCode == 416 )
                        {
                            Log.d( "BLPK", "416: Requested range not satisfiable. The optional resource file is probably fine." );
                            throw new ProtocolException( "Everything's fine." );
                        }
                        else
                        {
                            throw new IOException( "Response code: " + responseCode );
                        }
                    }
                    catch( Exception e )
                    {
                    }
                    finally
                    {
                        if( fr != null )
                        {
                            try
                            {
                                fr.close();
                            }
                            catch( Exception e )
                            {
                            }
                        }

                        if( fw != null )
                        {
                            try
                            {
                                fw.close();
                            }
                            catch( Exception e )
                            {
                            }
                        }

                        if( huc != null )
                        {
                            try
                            {
                                huc.disconnect();
                            }
                            catch( Exception e )
                            {
                            }
                        }
                    }

                    // Only a completed download is merged, and updateChecksum runs after the merge
                    // so downloaded size values replace the earlier ones. On failure the earlier
                    // properties and checksum stay and startup continues.
                    if( downloaded )
                    {
                        getGameProperties();
                        mActivity.updateChecksum(mIsXGA);
                    }
                    
                    // Storage is checked whether or not the download succeeded; without mounted
                    // external storage the only button closes the activity.
                    if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )) {
                    	messageBox( "No external storage, please make sure your sdcard is mounted.", "Exit" , null, new DialogInterface.OnClickListener(){
        					@Override
        					public void onClick(DialogInterface dialog, int which)
        					{
        						mDialog.dismiss();
                                mActivity.finish();
        					}
        				});
                    } else {
                    	mActivity.startGame();
                    }
                }
            };
            t.start();
        }

        /**
         * Loads the staged file into StardomApplication.m_properties through Blammo.readProperties
         * and deletes it only after that read succeeds. A missing file does nothing; a failed read
         * is logged and leaves the file in place.
         */
        public void getGameProperties()
        {
            InputStreamReader fr = null;
            try
            {
                File file = new File( VersionCheck.PROPERTIES_FILE );
                if( file.exists() )
                {
                    try
                    {
                        fr = new InputStreamReader( new FileInputStream( file ) );
                        Blammo.readProperties( StardomApplication.m_properties, fr );
                        file.delete();
                    }
                    catch( Exception e )
                    {
                        Log.i( "Stardom", "Failed to get properties file." );
                    }
                }
            }
            finally
            {
                try
                {
                    if( fr != null )
                    {
                        fr.close();
                    }
                }
                catch( Exception e )
                {
                }
            }
        }

               
        /**
         * Builds and shows a non-cancelable dialog on the UI thread, since callers are worker
         * threads; nothing is shown once Blammo.goingToDie is set. A null second label gives one
         * neutral button, otherwise positive and negative buttons share one listener, which tells
         * them apart by which.
         */
        public void messageBox(final String message, final String button1, final String button2, final android.content.DialogInterface.OnClickListener listener )
        {
            if( !Blammo.goingToDie )
            {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try
                        {
                            AlertDialog.Builder adb = new AlertDialog.Builder( mActivity );
                            adb.setCancelable( false );
                            mDialog = adb.create();
                            mDialog.setTitle( "Stardom" );
                            mDialog.setMessage( message );
                            if( button2 == null )
                            {
                                mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, button1, listener );
                            }
                            else
                            {
                                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, button1, listener );
                                mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button2, listener );                                
                            }
                            
                            mDialog.show();
                            // Schedules a redraw so the view refreshes behind the new dialog.
                            postInvalidateDelayed( 100 );
                        }
                        catch( Exception e )
                        {
                            Log.d( TAG, "dialog show exception" );
                        }
                    }
                });
            }
        }

        /**
         * Centers the label by halving the stored screen size, so 800x480 draws at 400,240. It
         * shows Version Check while the list thread runs, otherwise Preparing unless
         * Blammo.goingToDie is set, when nothing is drawn.
         */
        @Override
        public void onDraw( Canvas g )
        {
            if( mVersionCheck )
            {
                g.drawText( "Version Check ...", mScreenWidth >> 1, mScreenHeight >> 1, mPaint );
            }
            else if( !Blammo.goingToDie )
            {
                g.drawText( "Preparing ...", mScreenWidth >> 1, mScreenHeight >> 1, mPaint );
            }
            // Every draw requests another in 100 ms, so the label keeps refreshing as
            // mVersionCheck changes.
            postInvalidateDelayed( 100 );
        }
        
        /**
         * A Range header is added only for a positive offset: resumeAt 500 sends bytes=500-. Both
         * callers pass 0, so none is sent. Reads time out after 60000 ms, that is 60 seconds.
         */
        private HttpURLConnection createURLConnection( String url, long resumeAt ) throws Exception
        {
            HttpURLConnection huc = (HttpURLConnection)new URL( url ).openConnection();
            huc.setIfModifiedSince( 0 );
            if( resumeAt > 0 )
            {
                huc.addRequestProperty( "Range", "bytes=" + resumeAt + "-" );
            }
            huc.setReadTimeout( 60000 );
            return huc;
        }

        /**
         * Returns the first content-length header value as an int, so "2048" gives 2048; returns 0
         * when the header is missing or unparsable, or when the header lookup throws.
         */
        private int getContentLength( HttpURLConnection huc )
        {
            int ret = 0;
            try
            {
                List<String> contentLengthList = huc.getHeaderFields().get( "content-length" );
                if( contentLengthList != null && contentLengthList.size() > 0 )
                {
                    try
                    {
                        ret = Integer.parseInt( contentLengthList.get( 0 ) );
                    }
                    catch( Exception e )
                    {
                        Log.d( "BLPK", "Couldn't get content-length, but the property exists." );
                    }
                }
            }
            catch( Exception e )
            {
            }
            return ret;
        }
        
        /**
         * Returns the ConnectivityManager type of the active network when it is connected, or -1
         * when there is no active network or it is not connected.
         */
        public int getNetworkType() {
            ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if( netInfo != null && netInfo.isConnected() ) {
                return netInfo.getType();
            }
            return -1;
        }        
    }
}
