/*
 * Moves a link string through Intent extras under launch_open_link: forwardOpenLink copies it onto
 * a launch intent or derives one, putChatLink and putCallLink write fixed links, and
 * handleLaunchIntent later passes it to CommonUtils.handleSchemeUri and then blanks it so it is
 * handled once.
 */
package app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorrelix.social.xjfad.ui.main.MainActivity;

import app.device.CommonUtils;
import app.downtime.ApiRequests;

/**
 * 处理从外部跳转进 app 內各式連結 ; <br/>
 * 例如: 跳轉Activity
 */
public class DeepLinkRouter {

    /**
     * Returns early when the extra is null or empty, which is the state this method leaves behind,
     * so calling it again with the same intent does nothing.
     */
    public static void handleLaunchIntent(MainActivity mainActivity, Intent intent) {
        String openLink = intent.getStringExtra("launch_open_link");
        if (TextUtils.isEmpty(openLink)){
            return;
        }

        CommonUtils.handleSchemeUri(mainActivity, openLink);

        Bundle bundle = CommonUtils.parseParamsBundle(openLink);
        int launchType = bundle.getInt("launch_type", 0);
        // Only launch_type 400 with a mid other than -1 calls logOpenGoogle; a link without
        // launch_type reads as 0 and is skipped.
        if (launchType == 400){
            int mid = bundle.getInt("mid", -1);
            if (mid != -1){
                ApiRequests.MiscApi.logOpenGoogle(mid);
            }
        }

        intent.putExtra("launch_open_link", "");
    }

    public static void forwardOpenLink(Intent launchIntent, Intent intent){

            String openLink = intent.getStringExtra("launch_open_link");
            // An explicit launch_open_link wins; otherwise the tab link is tried first and
            // forwardIfTargetUser may overwrite it.
            if (TextUtils.isEmpty(openLink)){
                buildTabLink(launchIntent, intent);
                forwardIfTargetUser(launchIntent, intent);
            }else {
                launchIntent.putExtra("launch_open_link", openLink);

            }

    }

    /**
     * sawaapp://...?main_tab= ? 此類 deep links，沒有設定到 launch_open_link 值，
     * 需要手動轉成合適 launch_open_link。
     */
    public static void buildTabLink(Intent launchIntent, Intent intent){
        try {
            Uri uri = intent.getData();
            if ("sawaapp".equals(uri.getScheme())){
                int mainTab = CommonUtils.parseIntSafe(uri.getQueryParameter("main_tab"), -1);
                String pageName = null;
                // Only tabs 0, 3 and 4 map to a page; a missing or unparsable main_tab gives -1
                // and, like other values, leaves the extra unset.
                switch (mainTab){
                    case 0:
                        pageName = MainActivity.Page.MINE.name();
                        break;
                    case 3:
                        pageName = MainActivity.Page.SAWA.name();
                        break;
                    case 4:
                        pageName = MainActivity.Page.CONVERSATION.name();
                        break;
                }

                if (pageName != null){
                    launchIntent.putExtra("launch_open_link",
                            "sawa://open?activity=com.lorrelix.social.xjfad.ui.main.MainActivity&params=[{\"type\":\"int\",\"key\":\"launch_type\", \"val\":\"300\"},{\"type\":\"String\",\"key\":\"page_name\", \"val\":\""
                            + pageName + "\"}]");
                }
            }
        }catch (Exception e){

        }
    }

    public static void forwardIfTargetUser(Intent launchIntent, Intent intent) {
        try {
            String targetUid = intent.getStringExtra("target_uid");
            String openLink = intent.getStringExtra("open_link");
            int curUserUid = AccountManager.getInstance().getUserId();

            // A null or non-numeric target_uid throws here and is caught, so nothing is forwarded.
            if (curUserUid == Integer.parseInt(targetUid)) {
                launchIntent.putExtra("launch_open_link", openLink);
            }
        }catch (Exception e){

        }
    }

    /**
     * The target uid is inserted as the extra_user_uid param, with launch_type 200.
     */
    public static void putChatLink(Intent intent, int targetUid) {
        intent.putExtra("launch_open_link",
                "sawa://open?activity=com.lorrelix.social.xjfad.ui.chat.ChatActivity&params=[{\"type\":\"int\",\"key\":\"launch_type\",\"val\":\"200\"},{\"type\":\"int\",\"key\":\"extra_user_uid\",\"val\":\""
                + targetUid + "\"}]");
    }

    public static void putCallLink(Intent intent) {
        intent.putExtra("launch_open_link",
                "sawa://open?activity=com.lorrelix.social.xjfad.ui.chat.call.CallingActivity&params=[{\"type\":\"int\",\"key\":\"launch_type\",\"val\":\"100\"}]");
    }
}
