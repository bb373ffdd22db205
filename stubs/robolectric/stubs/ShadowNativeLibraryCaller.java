/*
 * Stand-in (Robolectric shadow) for the maker's native common library behind NativeLibraryCaller
 * (libMynumberLib.so, libCharacterReaderEngine.so, libFeatureExtraction.so, libFeatureSearch.so)
 * and the BPO server behind it, none of which can be had. Only the native methods FeatureManager
 * calls, state per instance. Server data: the JSON file of system property "mnbpo.server" (default
 * stubs/server.json). OCR: a QR code in the image, text "FEATURE;NUMBER;YYYYMMDD".
 * cancelCommunication cancels only a call under way (its service intent started, not yet handled,
 * in Robolectric's record), which then answers CANCEL; with none under way it does nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import jp.belmevo.mnbpo.mynumberbpo.jni.NativeLibraryCaller;
import model.AppUpdateStatus;
import model.CardType;
import model.CheckResult;
import model.FeatureType;
import model.OcrResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLibraryCaller.class)
public class ShadowNativeLibraryCaller {
    private static final int[] WEIGHTS = {6, 5, 4, 3, 2, 7, 6, 5, 4, 3, 2};
    private static final String OK = result("OK", "", "");

    private JSONObject server;           // サーバーのデータ（null: 接続不可）
    private boolean cancelRequested;     // 実行待ちのサーバー呼び出しを CANCEL にする
    private String appVersion;
    private JSONObject account;          // decideAccount で決定したアカウント
    private boolean loggedIn;
    private int honninKu = -1;
    private int gazouKu;
    private String mynumber;
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, FeatureType> features = new HashMap<>();
    private final Map<Integer, OcrResult> ocrResults = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary の代わり: 何もしない
    }

    @Implementation
    protected boolean initCommonLibrary(String readOnlyFolder, String cardFolder, String cacheFolder,
            int appMode, int waTextY) {
        String path = System.getProperty("mnbpo.server", "stubs/server.json");
        try {
            server = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            server = null;
        }
        return readOnlyFolder != null && new File(readOnlyFolder).exists();  // サーバーは呼び出しごとに確かめる
    }

    @Implementation
    protected String checkAppVersion(String version) {
        return serverCall(() -> {
            appVersion = version;
            return OK;
        });
    }

    @Implementation
    protected int getCheckAppVersionResult() {
        AppUpdateStatus status = appVersion == null || appVersion.isEmpty() || server == null
                ? AppUpdateStatus.APP_UPDATE_NG : appVersion.equals(server.optString("version"))
                ? AppUpdateStatus.APP_UPDATE_NONE : AppUpdateStatus.APP_UPDATE_NEED;
        return status.ordinal();
    }

    @Implementation
    protected String decideAccount(String key) {
        return serverCall(() -> {
            JSONObject accounts = server.optJSONObject("accounts");
            account = (key == null || accounts == null) ? null : accounts.optJSONObject(key);
            loggedIn = false;
            honninKu = -1;
            return account != null ? OK : result("NG", "E003002", "お客様番号が登録されていません。");
        });
    }

    @Implementation
    protected String login(String pin) {
        return serverCall(() -> {
            loggedIn = account != null && account.optString("password").equals(pin);
            return loggedIn ? OK : result("NG", "E004001", "パスワードが正しくありません。");
        });
    }

    @Implementation
    protected String changePassword(String oldPin, String newPin) {
        return serverCall(() -> {
            if (account == null || !account.optString("password").equals(oldPin)) {
                return result("NG", "E006001", "現在のパスワードが正しくありません。");
            }
            if (newPin == null || newPin.isEmpty()) {
                return result("NG", "E006002", "新しいパスワードを入力してください。");
            }
            put(account, "password", newPin);
            return OK;
        });
    }

    @Implementation
    protected String registMynumber() {
        return serverCall(() -> {
            JSONObject member = loggedIn ? findMember(honninKu) : null;
            if (member == null || checkMynumber(mynumber) != CheckResult.CHECK_OK.ordinal()) {
                return result("NG", "E012001", "マイナンバーを登録できませんでした。");
            }
            put(member, "registered", true);
            deleteTargetData();
            return OK;
        });
    }

    @Implementation
    protected boolean cancelCommunication() {
        cancelRequested = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
        return true;
    }

    @Implementation
    protected String getFamilyInfo() {
        boolean ok = loggedIn && account != null;
        JSONArray list = new JSONArray();
        JSONArray members = ok ? account.optJSONArray("familyList") : null;
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            list.put(obj("honninKu", m.optInt("honninKu"), "name", m.optString("name"),
                    "birthday", m.optString("birthday"), "registered", m.optBoolean("registered")));
        }
        return obj("status", ok ? "OK" : "NG", "companyName", ok ? account.optString("companyName") : "",
                "message", ok ? account.optString("message") : "", "hasContinue", ok && account.optBoolean("hasContinue"),
                "familyList", list).toString();
    }

    @Implementation
    protected boolean setHonninKu(int k) {
        if (!loggedIn || findMember(k) == null) {
            return false;
        }
        honninKu = k;
        return true;
    }

    @Implementation
    protected int getHonninKu() {
        return honninKu;
    }

    @Implementation
    protected boolean setGazouKu(int n) {
        if (n < 1 || n > 5) {
            return false;
        }
        gazouKu = n;
        return true;
    }

    @Implementation
    protected int getGazouKu() {
        return gazouKu;
    }

    @Implementation
    protected boolean setMynumber(String s) {
        mynumber = s;
        return true;
    }

    @Implementation
    protected String getMynumber() {
        return mynumber == null ? "" : mynumber;
    }

    @Implementation
    protected int checkMynumber(String s) {
        if (s == null || !s.matches("[0-9]{12}")) {
            return CheckResult.CHECK_NG_NUMBER.ordinal();
        }
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += (s.charAt(i) - '0') * WEIGHTS[i];
        }
        int r = sum % 11;
        int check = r <= 1 ? 0 : 11 - r;
        return (s.charAt(11) - '0' == check ? CheckResult.CHECK_OK : CheckResult.CHECK_NG_DIGIT).ordinal();
    }

    @Implementation
    protected boolean setImage(int nType, byte[] bytes, int width, int height, int origLng) {
        if (nType < 0 || nType >= CardType.values().length || bytes == null) {
            return false;
        }
        images.put(nType, bytes.clone());
        return true;
    }

    @Implementation
    protected String getImageBASE64(int nType) {
        byte[] bytes = images.get(nType);
        return bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
    }

    @Implementation
    protected boolean readFeature(int nType, byte[] jpeg, int width, int height, int origLng) {
        ocrResults.remove(nType);
        BufferedImage img;
        try {
            img = jpeg == null ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (Exception e) {
            img = null;
        }
        String text = img == null ? null : decodeQr(img);
        String[] f = text == null ? new String[0] : text.split(";", -1);
        FeatureType feature = img == null ? FeatureType.FEATURE_NG_IMAGE_PROC   // 画像を読めない
                : text == null ? FeatureType.FEATURE_NG_RECOGNIZE                 // QR コードがない
                : Arrays.stream(FeatureType.values()).filter(t -> t.name().equals("FEATURE_" + f[0].trim()))
                        .findFirst().orElse(FeatureType.FEATURE_NG_MODEL);        // 未知の書類
        features.put(nType, feature);
        if (feature.name().startsWith("FEATURE_NG_")) {
            return false;  // "NG_COORD" などの文字列でも失敗を再現できる
        }
        String number = f.length > 1 ? f[1].trim() : "";
        boolean hasNumber = number.matches("[0-9]{12}");
        boolean bearsNumber = feature == FeatureType.FEATURE_MYNUMBER_F || feature == FeatureType.FEATURE_PERSON_ID_R;
        JSONObject member = findMember(honninKu);
        boolean birthdayOk = member != null && member.optString("birthday").equals(f.length > 2 ? f[2].trim() : "");
        ocrResults.put(nType, bearsNumber && !hasNumber ? OcrResult.OCR_NG_MYNUMBER
                : !birthdayOk ? OcrResult.OCR_NG_BIRTHDAY : OcrResult.OCR_OK);
        if (hasNumber) {
            mynumber = number;
        }
        setImage(nType, jpeg, width, height, origLng);
        return true;
    }

    @Implementation
    protected int getFeatureType(int nType) {
        FeatureType f = features.get(nType);
        return (f == null ? FeatureType.FEATURE_NG_OTHER : f).ordinal();
    }

    @Implementation
    protected int getOCRResult(int nType) {
        OcrResult r = ocrResults.get(nType);
        return (r == null ? OcrResult.OCR_NG_OTHER : r).ordinal();
    }

    @Implementation
    protected void deleteTargetData() {
        mynumber = null;
        images.clear();
        features.clear();
        ocrResults.clear();
    }

    /** サーバー呼び出しの共通部: キャンセル要求とサーバー未接続 */
    private String serverCall(Supplier<String> call) {
        if (cancelRequested) {
            cancelRequested = false;
            return result("CANCEL", "", "");
        }
        if (server == null) {
            return result("NG", "E000090", "サーバーに接続できません。通信環境をご確認ください。");
        }
        return call.get();
    }

    private JSONObject findMember(int k) {
        JSONArray members = account == null ? null : account.optJSONArray("familyList");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null && m.optInt("honninKu", -1) == k) {
                return m;
            }
        }
        return null;
    }

    /** 画像の画素を輝度にして QR コードを読む。見つからなければ null */
    private static String decodeQr(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static String result(String result, String errorCode, String detail) {
        return obj("result", result, "errorCode", errorCode, "detail", detail).toString();
    }

    /** 名前と値を交互に並べて JSONObject を作る */
    private static JSONObject obj(Object... nameValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            put(o, (String) nameValues[i], nameValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
