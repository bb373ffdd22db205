/*
 * Runs requests to FeatureManager, and unzipping of the config archive, on the IntentService
 * worker thread, and reports results by posting to the default EventBus. Static start methods pack
 * the arguments into an Intent with an action and extras, start the service, and set
 * App.serviceStarted true and serviceFinished false. onHandleIntent reads the action back and
 * dispatches to the matching private handler, which posts its result and then sets both flags
 * true. Account, registration, version, login and password handlers post a CommonLibraryEvent,
 * while recognition and unzip post a Boolean. Image bytes for recognition travel through App
 * rather than the Intent.
 */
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
        // The name is passed to IntentService, which uses it for its worker thread.
        super("LibraryIntentService");
    }

    /**
     * Both flags true marks the request as done. Each handler calls this after posting, so a
     * subscriber running on another thread may still see serviceFinished false while it handles
     * the event.
     */
    private static void markCompleted() {
        App.serviceStarted = App.serviceFinished = true;
    }

    private void decideAccount(String personId) {
        CommonLibraryEvent res = FeatureManager.decideAccount(personId);
        // When the flag_pass_connection_error boolean resource is true, the result code is
        // replaced with CLRESULT_OK whatever FeatureManager returned. The other fields of the
        // event are posted unchanged.
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void registMynumber() {
        CommonLibraryEvent res = FeatureManager.registMynumber();
        // Same result-code override as in decideAccount.
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void checkVersion(String verStr) {
        CommonLibraryEvent res = FeatureManager.checkAppVersion(verStr);
        // Same result-code override as in decideAccount.
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void login(String password) {
        CommonLibraryEvent res = FeatureManager.login(password);
        // Same result-code override as in decideAccount.
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void changePassword(String password, String newPassword) {
        CommonLibraryEvent res = FeatureManager.changePassword(password, newPassword);
        // Same result-code override as in decideAccount.
        if(App.getContext().getResources().getBoolean(R.bool.flag_pass_connection_error)) {
            res.resultCode = CommonLibraryResultCode.CLRESULT_OK;
        }
        EventBus.getDefault().post(res);
        markCompleted();
    }

    private void registRecognition(CardType category, byte[] jpegBuff, int pixw, int pixh) {
        Boolean result = false;
        // With no saved bytes, false is posted and FeatureManager is not called; the buffer length
        // is passed to it explicitly.
        if(jpegBuff != null) {
            result = FeatureManager.registRecognition(category, jpegBuff, jpegBuff.length, pixw, pixh);
        }
        EventBus.getDefault().post(result);
        markCompleted();
    }

    private void unzipConfigFile() {
        ZipUtil ziputil = new ZipUtil(App.getContext());
        // The result is posted as a Boolean, just as in registRecognition, so a subscriber for
        // Boolean events receives both kinds of result.
        Boolean result = ziputil.unzip("Configfiles_Android/Configfiles.zip");
        EventBus.getDefault().post(result);
        markCompleted();
    }

    public static void startLogin(Context context, String password) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.LOGIN");
        // The password is carried as a plain string extra and read back in onHandleIntent.
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD", password);
        startWithIntent(context, intent);
    }

    public static void startChangePassword(Context context, String password, String newPassword) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.CHANGE_PASSWORD");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD", password);
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.NEW_PASSWORD", newPassword);
        startWithIntent(context, intent);
    }

    /**
     * Only the card type ordinal and the image size go into the Intent. The image bytes must
     * already be stored in App, because onHandleIntent fetches them with App.takeSavedBytes.
     */
    public static void startRegistRecognition(Context context, CardType category, int pixw, int pixh) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_RECOGNITION");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_TYPE", category.ordinal());
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_WIDTH", pixw);
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.IMAGE_HEIGHT", pixh);
        startWithIntent(context, intent);
    }

    public static void startDecideAccount(Context context, String personId) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.DECIDE_ACCOUNT");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PERSON_ID", personId);
        startWithIntent(context, intent);
    }

    public static void startUnzipConfigFile(Context context) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.UNZIP_CONFIG_FILE");
        startWithIntent(context, intent);
    }

    public static void startCheckVersion(Context context, String version) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.CHECK_VERSION");
        intent.putExtra("jp.belmevo.mnbpo.mynumberbpo.extra.VERSION_STR", version);
        startWithIntent(context, intent);
    }

    public static void startRegistMynumber(Context context) {
        Intent intent = new Intent(context, LibraryIntentService.class);
        intent.setAction("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_MYNUMBER");
        startWithIntent(context, intent);
    }

    private static void startWithIntent(Context context, Intent intent) {
        // The flags are set right after the start request is handed to the system, so they show a
        // pending request before onHandleIntent has run.
        context.startService(intent);
        App.serviceStarted = true;
        App.serviceFinished = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an action not matched below posts nothing and does not call
        // markCompleted, so the flags stay as startWithIntent left them.
        if (intent != null) {
            final String action = intent.getAction();
            if ("jp.belmevo.mnbpo.mynumberbpo.action.DECIDE_ACCOUNT".equals(action)) {
                final String personId = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PERSON_ID");
                // getStringExtra yields null for a missing extra, and that null is passed on
                // unchanged.
                decideAccount(personId);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.LOGIN".equals(action)) {
                final String password = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD");
                login(password);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.CHANGE_PASSWORD".equals(action)) {
                final String password = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.PASSWORD");
                final String newPassword = intent.getStringExtra("jp.belmevo.mnbpo.mynumberbpo.extra.NEW_PASSWORD");
                changePassword(password, newPassword);
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_MYNUMBER".equals(action)) {
                registMynumber();
            } else if ("jp.belmevo.mnbpo.mynumberbpo.action.REGIST_RECOGNITION".equals(action)) {
                // Missing extras default to 0 for the type, width and height; the type ordinal
                // written by startRegistRecognition is turned back into a CardType by fromInt.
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
