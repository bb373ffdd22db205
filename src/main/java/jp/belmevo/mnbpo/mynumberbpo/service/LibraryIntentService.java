package jp.belmevo.mnbpo.mynumberbpo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.belmevo.mnbpo.mynumberbpo.R;
import jp.belmevo.mnbpo.mynumberbpo.app.App;

import feature.FeatureManager;

import model.CommonLibraryResultCode;
import model.CardType;
import model.CommonLibraryEvent;

import org.greenrobot.eventbus.EventBus;

import util.ZipUtil;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class LibraryIntentService extends IntentService {

    public LibraryIntentService() {
        super("LibraryIntentService");
    }

    private static void markCompleted() {
        App.serviceStarted = App.serviceFinished = true;
    }

    private void decideAccount(String s) {
        CommonLibraryEvent res = FeatureManager.decideAccount(s);
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void registMynumber() {
        CommonLibraryEvent res = FeatureManager.registMynumber();
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void checkVersion(String verStr) {
        CommonLibraryEvent res = FeatureManager.checkAppVersion(verStr);
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void login(String s) {
        CommonLibraryEvent res = FeatureManager.login(s);
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void changePassword(String s1, String s2) {
        CommonLibraryEvent res = FeatureManager.changePassword(s1, s2);
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void registRecognition(CardType PictureCategory, byte[] jpegBuff, int pixw, int pixh) {
        Boolean r = false;
        if(jpegBuff != null) {
            r = FeatureManager.registRecognition(PictureCategory, jpegBuff, jpegBuff.length, pixw, pixh);
        }
        EventBus.getDefault().post(r);
        markCompleted();
    }

    private void unzipConfigFile() {
        ZipUtil ziputil = new ZipUtil(App.getContext());
        Boolean b = ziputil.unzip("Configfiles_Android/Configfiles.zip");
        EventBus.getDefault().post(b);
        markCompleted();
    }

    public static void startLogin(Context context, String s) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.LOGIN");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD", s);
        startWithIntent(context, intent);
    }

    public static void startChangePassword(Context context, String s1, String s2) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.CHANGE_PASSWORD");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD", s1);
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.NEW_PASSWORD", s2);
        startWithIntent(context, intent);
    }

    public static void startRegistRecognition(Context context, CardType category, int pixw, int pixh) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_RECOGNITION");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_TYPE", category.ordinal());
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_WIDTH", pixw);
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_HEIGHT", pixh);
        startWithIntent(context, intent);
    }

    public static void startDecideAccount(Context context, String s) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.DECIDE_ACCOUNT");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PERSON_ID", s);
        startWithIntent(context, intent);
    }

    public static void startUnzipConfigFile(Context context) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.UNZIP_CONFIG_FILE");
        startWithIntent(context, intent);
    }

    public static void startCheckVersion(Context context, String s) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.CHECK_VERSION");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.VERSION_STR", s);
        startWithIntent(context, intent);
    }

    public static void startRegistMynumber(Context context) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_MYNUMBER");
        startWithIntent(context, intent);
    }

    private static void startWithIntent(Context context, Intent intent) {
        context.startService(intent);
        App.serviceStarted = true;
        App.serviceFinished = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("jp.belmevo.mnbpo.mynumberbpo.action.DECIDE_ACCOUNT".equals(action)) {
                final String s = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PERSON_ID");
                decideAccount(s);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.LOGIN".equals(action)) {
                final String s = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD");
                login(s);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.CHANGE_PASSWORD".equals(action)) {
                final String s1 = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD");
                final String s2 = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.NEW_PASSWORD");
                changePassword(s1, s2);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_MYNUMBER".equals(action)) {
                registMynumber();
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_RECOGNITION".equals(action)) {
                final CardType category = CardType.fromInt(intent.getIntExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_TYPE", 0));
                final byte[] buff = App.takeSavedBytes();
                final int pixw = intent.getIntExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_WIDTH", 0);
                final int pixh = intent.getIntExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_HEIGHT", 0);
                registRecognition(category, buff, pixw, pixh);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.UNZIP_CONFIG_FILE".equals(action)) {
                unzipConfigFile();
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.CHECK_VERSION".equals(action)) {
                final String verStr = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.VERSION_STR");
                checkVersion(verStr);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.BAZ".equals(action)) {
            }
        }
    }
}
