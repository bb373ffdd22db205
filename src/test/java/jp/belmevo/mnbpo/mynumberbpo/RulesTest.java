package jp.belmevo.mnbpo.mynumberbpo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

import feature.FeatureManager;
import model.AppUpdateStatus;
import model.CheckResult;
import model.CommonLibraryEvent;
import model.CommonLibraryResultCode;
import model.FamilyInfo;
import model.FamilyMember;
import util.StringUtils;

/** The rules the jobs rest on: link parsing, JS strings, and FeatureManager's conversion of the library's answers. */
public class RulesTest extends AppTestBase {

    @Test
    public void parseUrlAndToJsString() {
        Map<String, String> login = StringUtils.parseUrl("mnbpo://login/html/004.html?password=p%40ss+w%C3%B6rd&x=a%3Db");
        assertEquals("login", login.get("host"));
        assertEquals("004", login.get("file"));
        assertEquals("p@ss wörd", login.get("password"));
        assertEquals("a=b", login.get("x"));
        Map<String, String> exit = StringUtils.parseUrl("mnbpo://exit/");
        assertEquals("exit", exit.get("host"));
        assertEquals("", exit.get("file"));
        assertEquals("exit", StringUtils.parseUrl("mnbpo://exit").get("host"));
        assertEquals("''", StringUtils.toJsString(null));
        assertEquals("'it\\'s C:\\\\dir\\nnext'", StringUtils.toJsString("it's C:\\dir\nnext"));
    }

    @Test
    public void libraryAnswersBecomeEvents() {
        CommonLibraryEvent ng = FeatureManager.decideAccount("MNBPO-9999-TEST");
        assertEquals(CommonLibraryResultCode.CLRESULT_NG, ng.resultCode);
        assertEquals("E003002", ng.errorCode);
        assertEquals("お客様番号が登録されていません。", ng.detail);
        assertEquals(CommonLibraryResultCode.CLRESULT_OK, FeatureManager.decideAccount(KEY).resultCode);
        FeatureManager.cancel();
        assertEquals(CommonLibraryResultCode.CLRESULT_NG_CANCEL, FeatureManager.login(PASSWORD).resultCode);
        assertEquals(CommonLibraryResultCode.CLRESULT_OK, FeatureManager.login(PASSWORD).resultCode);
    }

    @Test
    public void familyInfoAndCodesBecomeModels() {
        login();
        FamilyInfo info = FeatureManager.getFamilyInfo();
        assertEquals("ベルメボ商事株式会社", info.companyName);
        assertEquals(Boolean.TRUE, info.hasContinue);
        assertEquals(3, info.familyList.size());
        FamilyMember hanako = info.familyList.get(1);
        assertEquals(1, hanako.honninKu);
        assertEquals("山田 花子", hanako.name);
        assertEquals(true, hanako.registered);
        assertEquals("1982/06/20", hanako.getBirthYear() + "/" + hanako.getBirthMonth() + "/" + hanako.getBirthDay());
        assertEquals(CheckResult.CHECK_NG_DIGIT, FeatureManager.checkMynumber("123456789012"));
        assertEquals(CheckResult.CHECK_NG_NUMBER, FeatureManager.checkMynumber("12345"));
        FeatureManager.checkAppVersion("0.9.0");
        assertEquals(AppUpdateStatus.APP_UPDATE_NEED, FeatureManager.getAppUpdateStatus());
    }
}
