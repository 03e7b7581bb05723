/*
 * Hosts the SakGLView surface and gives the rendering side helpers it polls: in-app billing, a
 * screenshot share flow, save-file paths and navigation-bar hiding. Billing runs on IabHelper
 * callbacks that record progress in mIABStat: -1 failed or stopped, 0 setting up, 16 querying
 * inventory, 256 ready, 512 purchase running and 768 consume running. Callers start an action and
 * then poll getStatIAB until it goes back to 256 or -1. Setup must come before any query, purchase
 * or consume. Sharing is a small state machine driven by repeated isShareFinish calls and by the
 * permission callback.
 */
package jp.wellavio.umibyeadr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import jp.wellavio.umibyeadr.util.IabBroadcastReceiver;
import jp.wellavio.umibyeadr.util.IabException;
import jp.wellavio.umibyeadr.util.IabHelper;
import jp.wellavio.umibyeadr.util.IabResult;
import jp.wellavio.umibyeadr.util.Inventory;
import jp.wellavio.umibyeadr.util.Purchase;
import jp.wellavio.umibyeadr.util.SkuDetails;

public class MainActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Per-product state filled by the inventory query; mOwnStat stays 0 until a query succeeds,
     * then becomes 1 if owned and -1 if not.
     */
    private class IABItemInfo {
        public SkuDetails mItemDetails;
        public Purchase   mPurchase;
        public int        mOwnStat = 0;
    }

    /**
     * Hex-digit text that setupIAB passes through EzStrDecode with key 89 to get the public key
     * handed to IabHelper.
     */
    private static final String IABBase64EncodedPublicKeySrc ="657d5753955d875d797d43de8579657595b7d45369575a6b53655555367533d7a3e73539566539959b67e49a6e49595f956363553333557365555535d46535963336d9a666e359955555395557e4367e469f85e8e3669d45a59965533e99d756f35565567595633d7e5367d37699353665a6f95d5f7e4565ba535f9e4f4655535d496357355fc4d37e953dcf667a67396aad49a657b377d49655e79535d8665553696f4753d85f3a5a566557ea7dc7d49357665d3da536353ab55736f673965d35a795653359f3565d575ddc6e4335555b65933535a3756533935d6fce6dc6a5a9f45ff45f43d65d4353a359935553d379d753537fd9ab36b35a3339ad85595b775735ab535eda7655aef5d45a359aec45b6a5997665f353935a6a56a3e4967e46393595e8666e3dc7d4555357ae6d6a59339d77dda6696f39de6563aa6aba933757d4dc6935365b7b5653a55e336d6ec4397555599d67655e35de8ad4755663dc559339955793f4536353566337e4d9e435665956d55993935d45d75797b556633a6536df45a93e4573d8369d3666f4f455f9d7d4b3dc7533955d4a566335599653d43535e6d877553b556b9d6635ba95d93393da5637e495d47657a55556335d6fe435d4a963396595937a3533b59d43da533b69de46e5e535656557357535e556765655357b35a557bb5e7e33569365557b77e9dec4e8e49e53991";

    /**
     * Must equal the number of ids in IABItemIdTbl, because index i in IABItemIdTbl and
     * IABItemInfoTbl refers to the same product.
     */
    final int IABItemCount = 2;
    private static final List<String> IABItemIdTbl = Arrays.asList("umibyekey100", "umibyekey200" );
    private IABItemInfo[] IABItemInfoTbl;

    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    private SakGLView mView;
    private int mIABStat;

    boolean verifyDeveloperPayload( Purchase p ) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Called when an inventory query ends. It refreshes IABItemInfoTbl and sets the status to 256
     * only on success. A null mHelper means cleanupIAB already ran, so the result is dropped.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
            Log.d( "UmiByeAdr", "Query inventory finished." );

            if( mHelper == null ){ mIABStat = -1; return; }

            if( result.isFailure() ) {
                Log.d( "UmiByeAdr", "Failed to query inventory: " + result );
                mIABStat = -1;
                return;
            }
            Log.d( "UmiByeAdr", "Query inventory was successful." );

            for( int i = 0; i < IABItemCount; i++ )
            {
                String pid  = IABItemIdTbl.get( i );
                IABItemInfoTbl[i].mItemDetails = inventory.getSkuDetails( pid );
                Purchase p = inventory.getPurchase( pid );
                // An item counts as owned (1) only when the inventory holds a purchase for its id
                // and verifyDeveloperPayload accepts it; otherwise it is -1 and the stored
                // purchase is cleared.
                int      prchstat = (( p != null )&&verifyDeveloperPayload( p )) ? 1 : -1;
                IABItemInfoTbl[i].mOwnStat = prchstat;
                if( prchstat > 0 ){ IABItemInfoTbl[i].mPurchase = p; }
                else              { IABItemInfoTbl[i].mPurchase = null; }
            }
            Log.d("UmiByeAdr", "Initial inventory query finished; enabling main UI.");
            mIABStat = 256;
        }
    };

    static final int RC_REQUEST = 10001;
    /**
     * Ends the 512 state set by purchaseIABItem, going back to 256 on success or -1 on failure;
     * IABItemInfoTbl is not updated here.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
            Log.d("UmiByeAdr", "Purchase finished: " + result + ", purchase: " + purchase);

            if( mHelper == null ){ mIABStat = -1; return; }

            if( result.isFailure() ) {
                Log.d("UmiByeAdr", "Error purchasing: " + result );
                mIABStat = -1;
                return;
            }
            if( !verifyDeveloperPayload( purchase ) ) {
                Log.d("UmiByeAdr", "Error purchasing. Authenticity verification failed.");
                mIABStat = -1;
                return;
            }

            Log.d("UmiByeAdr", "Purchase successful.");
            mIABStat = 256;
        }
    };

    /**
     * Puts billing in the stopped state without creating a helper; setupIAB must be called before
     * any billing call can succeed.
     */
    private void initIAB() {
        mIABStat = -1;
        mHelper  = null;
        mBroadcastReceiver = null;
        IABItemInfoTbl = null;
    }

    /**
     * Builds empty item records, decodes the key and starts asynchronous setup with status 0. On
     * success the setup callback registers the purchases-updated receiver and starts an inventory
     * query with status 16, whose listener later sets 256.
     */
    public void setupIAB() {
        IABItemInfoTbl = new IABItemInfo[IABItemCount];
        for( int i = 0; i < IABItemCount; i++ ) IABItemInfoTbl[i] = new IABItemInfo();

        String base64EncodedPublicKey = EzStrDecode( IABBase64EncodedPublicKeySrc, 89 );

        mIABStat = 0;
        mHelper  = new IabHelper( this, base64EncodedPublicKey );
        mHelper.enableDebugLogging(false);

        mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("UmiByeAdr", "Setup IAB finished.");

                if( !result.isSuccess() ) {
                    Log.d("UmiByeAdr", "Problem setting up in-app billing: " + result);
                    mIABStat = -1;
                    return;
                }
                // Setup may finish after cleanupIAB has nulled the helper; in that case nothing is
                // registered.
                if (mHelper == null) return;

                mBroadcastReceiver = new IabBroadcastReceiver( MainActivity.this );
                IntentFilter broadcastFilter = new IntentFilter( "com.android.vending.billing.PURCHASES_UPDATED" );
                registerReceiver( mBroadcastReceiver, broadcastFilter );

                Log.v("UmiByeAdr", "Setup IAB successful. Querying inventory.");
                mIABStat = 16;
                try {
                    // The true argument asks for product details as well, which getIABItemText
                    // later reads for the price.
                    mHelper.queryInventoryAsync( true, IABItemIdTbl, null, mGotInventoryListener );
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d("UmiByeAdr", "Error querying inventory. Another async operation in progress.");
                    mIABStat = -1;
                }
            }
        });
    }

    /**
     * Each part is released only if it exists, so calling this twice or before setup is harmless;
     * the status ends at -1 so callers stop polling.
     */
    public void cleanupIAB() {
        if( IABItemInfoTbl != null )
        {
            IABItemInfoTbl = null;
        }
        if( mBroadcastReceiver != null )
        {
            unregisterReceiver( mBroadcastReceiver );
            mBroadcastReceiver = null;
        }
        if( mHelper != null )
        {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        mIABStat = -1;
    }

    public int getStatIAB() {
        return mIABStat;
    }

    /**
     * Works only once status is 256 or higher; param 0 gives the ownership flag (1, -1 or 0), and
     * a bad item index or any other param gives 0.
     */
    public int getIABItemInt( int pitem, int param )
    {
        if( mIABStat < 256 ) return 0;
        if( ( IABItemInfoTbl == null )||( pitem < 0 )||( pitem >= IABItemCount ) ) return 0;
        if( IABItemInfoTbl[pitem] == null ) return 0;
        switch( param )
        {
            case 0:
                return IABItemInfoTbl[pitem].mOwnStat;
            default:
                break;
        }
        return 0;
    }

    public String getIABItemText( int pitem, int param )
    {
        // Gives null until inventory is loaded; param 0 gives the price string from the product
        // details fetched by the inventory query.
        if( mIABStat < 256 ) return null;
        if( ( IABItemInfoTbl == null )||( pitem < 0 )||( pitem >= IABItemCount ) ) return null;
        if( IABItemInfoTbl[pitem] == null ) return null;
        switch( param )
        {
            case 0:
                return IABItemInfoTbl[pitem].mItemDetails.getPrice();
            default:
                break;
        }
        return null;
    }

    // IabBroadcastReceiver.IabBroadcastListener のメソッド実装。
    @Override
    public void receivedBroadcast() {
        // Google Playからアプリ外部で購入された商品を取得するために、インベントリーを再度更新する。
        Log.d("UmiByeAdr", "Received broadcast notification. Querying inventory.");
        // Another query is started so that purchases made outside the app show up in
        // IABItemInfoTbl.
        try{
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("UmiByeAdr", "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Works only in the ready state 256. It returns 1 when the purchase screen was launched and 0
     * when blocked or another async call is running.
     */
    public int  purchaseIABItem( int pitem )
    {
        if( mIABStat != 256 ) return 0;
        if( ( IABItemInfoTbl == null )||( pitem < 0 )||( pitem >= IABItemCount ) ) return 0;
        if( IABItemInfoTbl[pitem] == null ) return 0;

        String SkuId = IABItemIdTbl.get(pitem);

        try {
            mHelper.launchPurchaseFlow( this, SkuId, RC_REQUEST, mPurchaseFinishedListener, "" );
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("UmiByeAdr", "Error launching purchase flow. Another async operation in progress.");
            return 0;
        }
        // Blocks further purchases and consumes until mPurchaseFinishedListener sets 256 or -1.
        mIABStat = 512;
        return 1;
    }

    // 購入処理後の戻り処理#1 - IABUtil を使うため、処理をIABUtilに明け渡す。
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        Log.d("UmiByeAdr", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if( mHelper == null ) return;

        // The helper gets the result first; only results it does not claim go to the default
        // Activity handling.
        if( !mHelper.handleActivityResult(requestCode, resultCode, data) ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("UmiByeAdr", "onActivityResult handled by IABUtil.");
        }
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("UmiByeAdr", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) {
                mIABStat = -1;
                return;
            }
            if (!result.isSuccess()) {
                Log.d("UmiByeAdr", "Error while consuming: " + result);
                mIABStat = -1;
                return;
            }
            Log.d("UmiByeAdr", "Consumption successful. Provisioning.");
            mIABStat = 256;
        }
    };

    /**
     * Works only in state 256 and only for an item whose purchase was stored by the inventory
     * query. It returns 1 after starting the consume and 0 otherwise.
     */
    public int  consumeIABItem( int pitem )
    {
        if( mIABStat != 256 ) return 0;
        if( ( IABItemInfoTbl == null )||( pitem < 0 )||( pitem >= IABItemCount ) ) return 0;
        if( IABItemInfoTbl[pitem] == null ) return 0;

        Purchase p = IABItemInfoTbl[pitem].mPurchase;
        if( p == null ) return 0;

        mIABStat = 768;

        // mHelper.consume runs on a new thread while the status is 768; the caller polls for 256
        // (done) or -1 (IabException). The stored mPurchase is left in place.
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                try{
                    mHelper.consume( p );
                }
                catch( IabException e )
                {
                    mIABStat = -1;
                    return;
                }
                mIABStat = 256;
            }
        };
        new Thread(r).start();
        return 1;
    }

    //  アプリ起動時処理
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("UmiByeAdr", "MainActivity::onCreate()");
        super.onCreate(savedInstanceState);

        mThis = this;
        mView = new SakGLView( getApplication(), this, false, 16, 0 );
        setContentView( mView );

        // 画面を横向きに固定
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );

        // Billing stays stopped (-1) after launch until setupIAB is called.
        initIAB();
        ShowNavigation( false );
    }

    //  アプリ終了時処理
    @Override
    protected void onDestroy()
    {
        Log.v("UmiByeAdr", "MainActivity::onDestroy()");

        // 購入処理の終了。
        cleanupIAB();

        // cleanupIAB runs before this, so billing callbacks that arrive later see a null helper.
        super.onDestroy();
        mView.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.v("UmiByeAdr", "MainActivity::onPause()");
        super.onPause();
        mView.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.v("UmiByeAdr", "MainActivity::onResume()");
        super.onResume();
        mView.onResume();

        ShowNavigation( false );
    }

    // アプリを終了させる
    public  void closeApp() {
        finish();
    }

    //  ナビゲーションバーを表示・非表示にする
    public  void ShowNavigation( boolean isShow )
    {
        // UI表示を変更するには、コンテンツビューのビューを取得
        View decordView = getWindow().getDecorView();
        if( decordView != null )
        {
            // ナビバーを出すか隠すか
            int uioptions;
            // Both branches hide the status and navigation bars; the false branch also adds
            // IMMERSIVE_STICKY, so bars shown by a swipe hide again by themselves.
            if( isShow ) {
                uioptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            else {
                uioptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decordView.setSystemUiVisibility( uioptions );
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // When the view consumes the key, false is returned and the event is not passed to the
        // default handling.
        if( mView.onKeyEvent( event ) ) return false;
        return super.dispatchKeyEvent( event );
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event )
    {
        if( mView.onTouchEvent( event ) ) return false;
        return super.dispatchTouchEvent( event );
    }

    final int      REQUEST_PERMISSION_CODE = 567;

    private boolean isPermissionWrtExtStrage() {
        int permission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        return( permission == PackageManager.PERMISSION_GRANTED );
    }

    private void askPermissionWrtExtStrage() {
        ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE );
    }

    @Override
    public void   onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // Moves a share waiting in phase 1 to capture (10) if the first permission was granted, or
        // ends it (-1) otherwise.
        if( requestCode == REQUEST_PERMISSION_CODE ) {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                iSharePhase = 10;
            else
                iSharePhase = -1;
        }
    }

    private String  szShareMsg;
    private int     iSharePhase;

    /**
     * Starts a share; the message is kept until phase 11 posts it with the captured bitmap.
     */
    public  void postShareMsg( String msg )
    {
        szShareMsg = msg;
        iSharePhase = 0;
    }

    /**
     * Advances one step per call and returns true once the phase is negative (done or failed).
     * Phase 0 checks storage permission, 10 requests a capture, and 11 waits for the bitmap and
     * posts it. Phase 1 has no case, so calls only wait there for onRequestPermissionsResult.
     */
    public  boolean isShareFinish()
    {
        switch( iSharePhase )
        {
            case 0:
                if( isPermissionWrtExtStrage() )
                    iSharePhase = 10;
                else {
                    askPermissionWrtExtStrage();
                    iSharePhase = 1;
                }
                break;
            case 10:
                if( mView.ReqCapture() )
                    iSharePhase++;
                else
                    iSharePhase = -1;
                break;
            case 11:
                // The capture may take several calls; while GetCapturedBmp returns null the phase
                // stays 11.
                Bitmap bmp = mView.GetCapturedBmp();
                if( bmp != null ){
                    new SakPostShareMsg().postMessageWithBmp( this, szShareMsg, bmp );
                    iSharePhase = -1;
                }
                break;
            default:
                break;
        }
        return ( iSharePhase < 0 );
    }

    //  簡易デコード...
    private String  EzStrDecode( String instr, int key )
    {
        // Returns null as soon as a character is not 0-9 or a-f.
        String  outstr = "";
        // Running key for the XOR; after each output char it becomes the raw byte just finished,
        // so each byte is keyed by the one before it.
        int ktbl2 = 0xff&key;
        int bit1  = 0;
        int bitpos = 0;
        int byte1 = -1;
        int idx  = 0;
        while( idx < instr.length() )
        {
            int ch1 = instr.charAt( idx );
            if( ( ch1 >= 0x30 )&&( ch1 <= 0x39 ) ){ ch1 = ch1 - 0x30; }
            else if( ( ch1 >= 0x61 )&&( ch1 <= 0x66 ) ){ ch1 = ch1 - 0x61; ch1 = ch1 + 10; }
            else return null;
            // 16進1桁 = 2ビットずつの連続ビット数 x 2 (ビット値は交互に反転)
            for( int bcnt = 0; bcnt < 2; bcnt++ )
            {
                // Each hex digit gives two 2-bit run lengths, low bits first. Each run adds that
                // many copies of bit1, packed into bytes from the least significant bit up, and
                // bit1 flips after every run, even one of length 0. For the digit b (11), three
                // bits of the current value are added, then two bits of the flipped value.
                for( int bcnt2 = ( ch1 & 3 ); bcnt2 != 0; bcnt2-- )
                {
                    int shift = 0x07 & bitpos;
                    if( shift == 0x00 )
                    {
                        // A byte is emitted only when the next bit starts a new byte, so the last
                        // byte is still pending after the loop.
                        if( byte1 >= 0 ){ char ch2 = (char)(( byte1 ^ ktbl2 )); ktbl2 = ktbl2 ^ ch2; outstr += ch2; }
                        byte1 = 0x00;
                    }
                    byte1 = byte1|(bit1 << shift);
                    bitpos++;
                }
                bit1 = bit1^1;
                ch1  = ch1 >> 2;
            }
            idx++;
        }
        // Fills the pending byte with the current bit up to the byte boundary and emits it; the
        // running key is not updated for this last byte.
        for(;;)
        {
            int shift = 0x07 & bitpos;
            if( shift == 0x00 )
            {
                char ch2 = (char)( byte1 ^ ktbl2 );
                outstr += ch2;
                break;
            }
            byte1 = byte1|( bit1 << shift );
            bitpos++;
        }
        return outstr;
    }

    //  セーブデータのパスを返す
    public String getSaveDataPath() {
        // The save file lives in the app's private files directory under a fixed name, so every
        // call returns the same path.
        return( getApplication().getFilesDir().getAbsolutePath() + "/save01.dat" );
    }

    private MainActivity mThis;
}
