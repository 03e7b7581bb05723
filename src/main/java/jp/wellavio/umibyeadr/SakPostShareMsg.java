/*
 * Shares a message together with an image through the system chooser, after storing the bitmap in
 * the device's media store, and can copy a View's drawing cache into a bitmap.
 */
package jp.wellavio.umibyeadr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class SakPostShareMsg
{
    /**
     * @brief メッセージとBitmapをポスト。
     *
     * @param act アクティビティ
     * @param msg メッセージ
     * @param bmp ビットマップ
     * @return 実行に成功すればtrue、失敗すればfalse
     */
    public boolean postMessageWithBmp(Activity act, String msg, Bitmap bmp)
    {
        // confirm permission for write
        int permissionCheck = ContextCompat.checkSelfPermission(act,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns false without requesting the permission, so the caller must obtain it first.
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ){
            return false;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress( Bitmap.CompressFormat.PNG, 100, bos);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        // insertImage returns the stored image's content URI as a string, or null on failure,
        // which is reported as false.
        String path = MediaStore.Images.Media.insertImage(act.getContentResolver(), bmp, "Sayonara Umiharakawase Smart Screen Shot", null);
        if( path == null ) return false;
        Uri uri = Uri.parse(path);
        ShareCompat.IntentBuilder sib = ShareCompat.IntentBuilder.from(act);
        sib.setChooserTitle("Choose application");
        sib.setText(msg);
        sib.setType("image/jpeg");
        sib.addStream(uri);
        sib.startChooser();

        return true;
    }

    /**
     * @brief Viewを指定して、キャプチャイメージを取得
     * @param view ビュー
     * @return Viewのビットマップ
     */
    public Bitmap getViewCapture( View view )
    {
        // The drawing cache is turned on only for the copy and turned off again right after.
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap( view.getDrawingCache() );
        view.setDrawingCacheEnabled(false);
        return bmp;
    }

}
