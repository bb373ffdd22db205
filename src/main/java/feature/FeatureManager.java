/*
 * Wraps each call into the native common library so screens get Java values back. Every public
 * method first fetches the library through getCommonLibrary, then calls it, then turns the raw
 * result into a CommonLibraryEvent, an enum constant, a FamilyInfo or a plain value. Results that
 * arrive as JSON text go through toEvent or the parsing in getFamilyInfo. Int results are mapped
 * to enums by ordinal, and card types are passed down as their ordinal. Nothing is stored here:
 * values such as the selected member, the number or card images are kept on the library side, so a
 * setter must run before the getter or check that reads its value.
 */
package feature;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import jp.belmevo.mnbpo.mynumberbpo.app.App;
import jp.belmevo.mnbpo.mynumberbpo.jni.NativeLibraryCaller;

import model.AppUpdateStatus;
import model.CardType;
import model.CheckResult;
import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;
import model.FamilyInfo;
import model.FamilyMember;
import model.FeatureType;
import model.OcrResult;

/**
 * 共通ライブラリ（NativeLibraryCaller）の呼び出しと結果の変換
 * ライブラリが読み込めない場合は null / -1 / false / NGイベントを返す
 */
public class FeatureManager {

    /**
     * 共通ライブラリを取得する（読み込めない・初期化できない場合は null）
     */
    public static NativeLibraryCaller getCommonLibrary() {
        // Runs afresh on every call from the methods below; the library object is not cached in
        // this class.
        Context context = App.getContext();
        try {
            return NativeLibraryCaller.getInstance(
                    new File(context.getFilesDir(), "Configfiles").getPath(),
                    new File(context.getFilesDir(), "card").getPath(),
                    context.getCacheDir().getPath(), 0, 0);
        } catch (LinkageError e) {
            // LinkageError includes UnsatisfiedLinkError when the native code cannot be loaded,
            // and callers treat null as no library. Other exceptions from getInstance are not
            // caught here.
            return null;
        }
    }

    // 結果文字列（JSON: result, errorCode, detail）をイベントに変換する
    private static CommonLibraryEvent toEvent(String json) {
        CommonLibraryEvent event = new CommonLibraryEvent();
        // NG with empty strings is the default, so a null, malformed or unrecognised result still
        // yields a fully filled event.
        event.resultCode = CommonLibraryResultCode.CLRESULT_NG;
        event.errorCode = "";
        event.detail = "";
        try {
            // Catching NullPointerException as well means the null passed when the library is
            // missing also ends as an NG event.
            JSONObject result = new JSONObject(json);
            String code = result.optString("result");
            // Only the exact strings OK and CANCEL change the code. A missing key reads as an
            // empty string, and any other value, such as NG or a lowercase ok, stays CLRESULT_NG.
            if ("OK".equals(code)) {
                event.resultCode = CommonLibraryResultCode.CLRESULT_OK;
            } else if ("CANCEL".equals(code)) {
                event.resultCode = CommonLibraryResultCode.CLRESULT_NG_CANCEL;
            }
            // errorCode and detail are copied for every outcome, including OK, and are empty
            // strings when absent.
            event.errorCode = result.optString("errorCode");
            event.detail = result.optString("detail");
        } catch (JSONException | NullPointerException e) {
            // 結果が得られない場合は NG のまま
        }
        return event;
    }

    public static CommonLibraryEvent checkAppVersion(String version) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Passing null when the library is missing makes toEvent return an NG event; the other
        // event methods below follow the same pattern.
        return toEvent(lib == null ? null : lib.checkAppVersion(version));
    }

    public static AppUpdateStatus getAppUpdateStatus() {
        NativeLibraryCaller lib = getCommonLibrary();
        // The native int is used directly as an index into values(), so the library's numbering
        // must follow the enum's declaration order. For example, 0 gives the first constant, and a
        // number outside the range throws ArrayIndexOutOfBoundsException.
        return lib == null ? AppUpdateStatus.APP_UPDATE_NG : AppUpdateStatus.values()[lib.getCheckAppVersionResult()];
    }

    public static CommonLibraryEvent decideAccount(String key) {
        NativeLibraryCaller lib = getCommonLibrary();
        return toEvent(lib == null ? null : lib.decideAccount(key));
    }

    public static CommonLibraryEvent login(String password) {
        NativeLibraryCaller lib = getCommonLibrary();
        return toEvent(lib == null ? null : lib.login(password));
    }

    public static CommonLibraryEvent changePassword(String oldPassword, String newPassword) {
        NativeLibraryCaller lib = getCommonLibrary();
        return toEvent(lib == null ? null : lib.changePassword(oldPassword, newPassword));
    }

    public static CommonLibraryEvent registMynumber() {
        NativeLibraryCaller lib = getCommonLibrary();
        return toEvent(lib == null ? null : lib.registMynumber());
    }

    public static void cancel() {
        NativeLibraryCaller lib = getCommonLibrary();
        // Without the library, this and clearData do nothing and report nothing.
        if (lib != null) {
            lib.cancelCommunication();
        }
    }

    public static void clearData() {
        NativeLibraryCaller lib = getCommonLibrary();
        if (lib != null) {
            lib.deleteTargetData();
        }
    }

    /**
     * 家族情報を取得する（JSON: status, companyName, message, hasContinue, familyList）
     */
    public static FamilyInfo getFamilyInfo() {
        NativeLibraryCaller lib = getCommonLibrary();
        if (lib == null) {
            return null;
        }
        try {
            // A null or malformed result from the library makes the whole method return null
            // through the catch below.
            JSONObject json = new JSONObject(lib.getFamilyInfo());
            FamilyInfo info = new FamilyInfo();
            info.status = json.optString("status");
            info.companyName = json.optString("companyName");
            info.message = json.optString("message");
            info.hasContinue = json.optBoolean("hasContinue");
            // Whenever an info object is returned, familyList is a fresh list. It is empty when
            // familyList is absent or not an array, so callers can iterate it without a null
            // check.
            info.familyList = new ArrayList<>();
            JSONArray list = json.optJSONArray("familyList");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                FamilyMember member = new FamilyMember();
                // Unlike the other fields, honninKu is read with getInt. A member with no numeric
                // honninKu therefore makes the whole method return null instead of a partial list.
                member.honninKu = m.getInt("honninKu");
                member.name = m.optString("name");
                member.birthday = m.optString("birthday");
                member.registered = m.optBoolean("registered");
                info.familyList.add(member);
            }
            return info;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static int getHonninKu() {
        NativeLibraryCaller lib = getCommonLibrary();
        // Returns -1 when the library is missing.
        return lib == null ? -1 : lib.getHonninKu();
    }

    public static boolean setHonninKu(int honninKu) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Returns false both when the library is missing and when the library rejects the value.
        return lib != null && lib.setHonninKu(honninKu);
    }

    /**
     * 020で選択した証明書の種類（画像区分 1〜5）
     */
    public static int getCertificateType() {
        NativeLibraryCaller lib = getCommonLibrary();
        // Reads the value stored by setGazouKu below, or -1 without the library.
        return lib == null ? -1 : lib.getGazouKu();
    }

    public static boolean setGazouKu(int gazouKu) {
        NativeLibraryCaller lib = getCommonLibrary();
        return lib != null && lib.setGazouKu(gazouKu);
    }

    public static String getMynumber() {
        NativeLibraryCaller lib = getCommonLibrary();
        return lib == null ? null : lib.getMynumber();
    }

    public static boolean setMynumber(String mynumber) {
        NativeLibraryCaller lib = getCommonLibrary();
        return lib != null && lib.setMynumber(mynumber);
    }

    public static CheckResult checkMynumber(String mynumber) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Uses the same ordinal mapping as getAppUpdateStatus. Without the library the result is
        // CHECK_NG_NUMBER, so a missing library looks the same as an invalid number.
        return lib == null ? CheckResult.CHECK_NG_NUMBER : CheckResult.values()[lib.checkMynumber(mynumber)];
    }

    public static boolean setImage(CardType type, byte[] image, int length, int width, int height) {
        NativeLibraryCaller lib = getCommonLibrary();
        // The native call takes width and height before length, the reverse of this method's
        // parameters. For example, setImage(TYPE_MYNUMBER, {1,2,3}, 3, 600, 426) calls
        // setImage(ordinal, bytes, 600, 426, 3).
        return lib != null && lib.setImage(type.ordinal(), image, width, height, length);
    }

    /**
     * 画像をBASE64で取得する
     */
    public static String getImageFile(CardType type) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Returns the bytes stored by setImage for the same type, BASE64-encoded: the bytes
        // {1,2,3} come back as AQID.
        return lib == null ? null : lib.getImageBASE64(type.ordinal());
    }

    /**
     * 特徴認識を行う
     */
    public static boolean registRecognition(CardType type, byte[] image, int length, int width, int height) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Uses the same argument reordering as setImage: width and height go before length.
        return lib != null && lib.readFeature(type.ordinal(), image, width, height, length);
    }

    public static FeatureType getFeature(CardType type) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Uses the same ordinal mapping; without the library the result is FEATURE_NG_OTHER.
        return lib == null ? FeatureType.FEATURE_NG_OTHER : FeatureType.values()[lib.getFeatureType(type.ordinal())];
    }

    public static OcrResult getOcrResult(CardType type) {
        NativeLibraryCaller lib = getCommonLibrary();
        // Uses the same ordinal mapping; without the library the result is OCR_NG_OTHER.
        return lib == null ? OcrResult.OCR_NG_OTHER : OcrResult.values()[lib.getOCRResult(type.ordinal())];
    }
}
