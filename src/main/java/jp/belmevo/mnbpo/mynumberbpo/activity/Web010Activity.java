/*
 * Runs the family-member selection page 010.html. When the page loads, it reads FeatureManager's
 * family data and pushes one setButtonAndroid call carrying every member's name, registered flag
 * and a message. A select link passes a button index. The member at that position is stored in
 * FeatureManager through setHonninKu, and the next screen opens. The back key is consumed to show
 * a dialog. A session timeout clears FeatureManager's data.
 */
package jp.belmevo.mnbpo.mynumberbpo.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import feature.FeatureManager;

import model.FamilyInfo;
import model.FamilyMember;

import util.StringUtils;

public class Web010Activity extends BaseWebActivity {
    //================================================================================
    // private method
    //================================================================================
    public static Intent createIntent(Context context) {
        return new Intent(context, Web010Activity.class);
    }

    /**
     * Position i in both arrays is familyList.get(i), which selectMember relies on to map a button
     * index back to a member. For members A and B the script is
     * setButtonAndroid([nameA,nameB],[flagA,flagB],message), where each item is the toJsString or
     * toJsBoolean output.
     */
    private void renderFamilyButtons(FamilyInfo familyInfo) {

        logger.debug("start");

        List<FamilyMember> familyList = familyInfo.familyList;

        // With a null list no script runs, so the page gets no buttons.
        if (familyList == null) {
            logger.error("familyList is null");
            return;
        }

        // 家族ボタン設置
        StringBuilder script = new StringBuilder("javascript:")
                .append("setButtonAndroid(");

        StringBuilder name = new StringBuilder("[");
        StringBuilder gray = new StringBuilder("[");
        for (FamilyMember member : familyList) {
            // A comma goes before every item except the first, detected while the builder still
            // holds only "[". An empty list yields setButtonAndroid([],[],message).
            if (!name.toString().equals("[")) name.append(",");
            if (!gray.toString().equals("[")) gray.append(",");
            name.append(StringUtils.toJsString(member.name));
            gray.append(StringUtils.toJsBoolean(member.registered));
        }
        name.append("]");
        gray.append("]");

        script.append(name.toString())
                .append(",")
                .append(gray)
                .append(",")
                .append(StringUtils.toJsString(familyInfo.message))
                .append(");");

        // 実行
        webView.loadUrl(script.toString());

        logger.debug("end");
    }

    private void selectMember(Map<String, String> params) {
        logger.debug("start");

        // A missing index becomes "-1", which returns below without any action.
        String indexString = StringUtils.isNullOrEmpty(params.get("index")) ? "-1" : params.get("index");
        int index = Integer.valueOf(indexString);

        if (index < 0) {
            logger.debug("end index < 0");
            return;
        }

        FamilyInfo familyInfo = FeatureManager.getFamilyInfo();

        FamilyMember member = null;
        // The index must be below the list size. An index of 5 with three members leaves member
        // null and does nothing.
        if (index < familyInfo.familyList.size()) {
            member = familyInfo.familyList.get(index);
        }

        if (member != null) {
            // Web011 opens only when FeatureManager accepts the member's honninKu. Otherwise the
            // code just logs the value.
            if (FeatureManager.setHonninKu(member.honninKu)) {
                logger.debug("setHonninKu ok");

                startActivityForResult(Web011Activity.createIntent(this), 0);
            } else {
                logger.debug("setHonninKu " + member.honninKu);
            }
        }

        logger.debug("end");
    }

    //================================================================================
    // public override method
    //================================================================================
    @Override
    public String getPageName() {
        return "010.html";
    }

    @Override
    protected void handleUrl(String url) {
        logger.debug("start");

        Map<String, String> params = StringUtils.parseUrl(url);
        String hostName = StringUtils.isNullOrEmpty(params.get("host")) ? "" : params.get("host");
        String nextFile = StringUtils.isNullOrEmpty(params.get("file")) ? "" : params.get("file") + ".html";

        // Loading stops unless the link names 010.html itself.
        if (!nextFile.equals(getPageName())) webView.stopLoading();

        if (StringUtils.isNullOrEmpty(hostName)) {
            logger.debug("hostName null or empty");
        } else {
            switch (hostName) {
                case "select":
                    selectMember(params);
                    break;
                case "exit":
                    // Finishes with this fixed string as the page name, ignoring the link's file
                    // parameter.
                    finishWithPage("096EC600-DC9B-40B8-82FB-79A8C8E5D6A1");
                    break;
                case "reset":
                    goToSplash();
                    break;
            }

            logger.debug("end");
        }
    }

    @Override
    protected void onSessionTimeout() {
        // The base handling runs first. Then FeatureManager's data is cleared, so later reads on
        // this screen see the cleared state.
        super.onSessionTimeout();

        logger.debug("start");

        // セッションをタイムアウトさせる
        FeatureManager.clearData();

        logger.debug("end");
    }

    @Override
    protected void onLogout() {
        logoutToHome();
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);

        logger.debug("start");

        // Only this screen's own page URL triggers the button render. Missing family data shows an
        // error dialog instead.
        if (url.equals(StringUtils.getPageUrl(getPageName()))) {
            // 家族情報取得
            FamilyInfo familyInfo = FeatureManager.getFamilyInfo();

            if (familyInfo != null) {
                // 家族ボタン設置
                renderFamilyButtons(familyInfo);
            } else {
                showErrorDialog("E000998", false, null);
            }
        }
        logger.debug("end");
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        logger.debug("start");

        // Only the key-down of BACK is consumed; returning true keeps the default back handling
        // from running. A dialog appears instead, and every other key goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            logger.debug("BACK key down");
            showDialog2("I010001");
            logger.debug("end");
            return true;
        }

        logger.debug("end");
        return super.dispatchKeyEvent(event);
    }
}
