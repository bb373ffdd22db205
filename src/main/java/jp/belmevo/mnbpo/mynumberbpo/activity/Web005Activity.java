/*
 * Shows page 005.html in a WebView and fills it from FeatureManager's family data once the page
 * has loaded. The company name and the name of the member whose honninKu is 0 are pushed into the
 * page with javascript: URLs. Links the page opens reach handleUrl, which parses them into a host
 * and a file. The host picks the action: changepage opens the next screen, back finishes with a
 * page name, and reset goes to the splash screen.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import feature.FeatureManager;

import model.FamilyInfo;
import model.FamilyMember;

import util.StringUtils;

public class Web005Activity extends BaseWebActivity {
    //================================================================================
    // private method
    //================================================================================
    private void openPage(String file) {
        logger.debug("start");

        if (file.equals("010.html")) {
            startActivityForResult(Web010Activity.createIntent(this), 0);
        }

        logger.debug("end");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, Web005Activity.class);
    }

    /**
     * Returns false and leaves the page untouched when the data is missing, has status "NG", or
     * has no member with honninKu 0. Only the missing-data case shows an error dialog.
     * onPageLoaded ignores the return value.
     */
    private boolean fillFamilyInfo() {

        logger.debug("start");

        // 家族情報取得
        FamilyInfo familyInfo = FeatureManager.getFamilyInfo();
        if (familyInfo == null) {
            logger.error("getFamilyInfo error");
            showErrorDialog("E000998", false, null);
            return false;
        } else if ("NG".equals(familyInfo.status)) {
            logger.error("getFamilyInfo error");
            return false;
        }
        FamilyMember mainMember = null;
        // The first member with honninKu 0 wins. Any later member with the same value is skipped.
        for (FamilyMember m : familyInfo.familyList) {
            if (m.honninKu == 0) {
                mainMember = m;
                break;
            }
        }
        if (mainMember == null) {
            logger.error("familyInfo is null");
            return false;
        }

        // 画面に値設定
        webView.loadUrl("javascript:setCompany(" + StringUtils.toJsString(familyInfo.companyName) + ");");
        webView.loadUrl("javascript:setName(" + StringUtils.toJsString(mainMember.name) + ");");

        logger.debug("end");

        return true;
    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        logger.debug("start");

        logger.debug("end");
        return "005.html";
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        Map<String, String> params = StringUtils.parseUrl(url);
        // A missing host or file becomes "". ".html" is appended only when file is present, so
        // file=010 gives "010.html".
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";

        // Loading stops unless the link names this same page. An empty file ("") also stops it.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            // Host values other than these three fall through and do nothing.
            switch (hostName) {
                case "changepage":
                    openPage(nextFile);
                    break;
                case "back":
                    finishWithPage(nextFile);
                    break;
                case "reset":
                    goToSplash();
                    break;
            }

            logger.debug("end");
        }
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);

        logger.debug("start");

        // Fills the page only when the loaded URL is this screen's own page, so the setCompany and
        // setName calls target 005.html.
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            fillFamilyInfo();
        }

        logger.debug("end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("start");

        logger.debug("end");
    }
}
