/*
 * Front-of-card photo screen: everything except the page name and the handling of the taken
 * picture comes from Camera013Activity.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;

import feature.FeatureManager;

import model.CardType;

/**
 * 【015】マイナンバーカード表面撮影画面（115へ遷移）
 * 撮影と画面操作は013と同じ
 */
public class Camera015Activity extends Camera013Activity {

    public static Intent createIntent(final Context context) {
        return new Intent(context, Camera015Activity.class);
    }

    @Override
    public String getPageName() {
        return "015.html";
    }

    /**
     * 表面の画像を保持し、115で読み取り済みのマイナンバーを検証する
     */
    @Override
    protected void onPictureTaken(byte[] bytes, int width, int height) {
        logger.debug("start");
        // Unlike 013, the picture goes to FeatureManager as TYPE_CERTIFICATE1 with its byte length
        // and size, and no size extras are sent to 115.
        FeatureManager.setImage(CardType.TYPE_CERTIFICATE1, bytes, bytes.length, width, height);
        startActivityForResult(Web115Activity.createIntent(this), 0);
        logger.debug("end");
    }
}
