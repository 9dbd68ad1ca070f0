/*
 * Robolectric tests of the More tab: the signature setting, suggestions, the about page, downloads
 * of recommended apps, the version upgrade and the package-removed receiver. more() opens
 * MoreActivity through a new MainTabActivity, and recommend() also starts the server. Robolectric
 * only records service starts. So the tests take the Intent the app passed to startService, run it
 * with run(), wait for stopSelf and then check the install activity the service started. The apk
 * names and version texts asserted here are what the server is set up to serve.
 */
package com.duanqu.aizhufu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    static MoreActivity more() {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Takes away the service start that MainTabActivity makes, so later getNextStartedService
        // calls see only the start under test.
        shadowOf(tabs).getNextStartedService();
        return TestSupport.tab(tabs, R.string.main_tab_tag_4, MoreActivity.class);
    }

    static RecommendAppActivity recommend() {
        TestSupport.server();
        MoreActivity more = more();
        more.findViewById(R.id.linearLayout_recommend).performClick();
        return TestSupport.next(more, RecommendAppActivity.class);
    }

    /** Taps a row's download button and returns the service start it makes, if any. */
    static Intent download(RecommendAppActivity recommend, int row) {
        ListView apps = (ListView) recommend.findViewById(R.id.recommend_app_list);
        apps.getAdapter().getView(row, null, apps).findViewById(R.id.recommend_download).performClick();
        // Returns null if the tap started no service.
        return shadowOf(recommend).getNextStartedService();
    }

    /** Runs a service as startService would, for the intent the app sent. */
    static <T extends Service> T run(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Creates the service, then delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /** The install request a service or receiver sends once the download is done. */
    static void assertInstalls(Intent install, String apk) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The MIME type that the package installer accepts for an apk.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertTrue(file.getPath().endsWith("/" + apk));
        assertTrue(file.length() > 0);
    }

    @Test
    public void aSavedSignatureIsAppendedToTheNextSms() {
        MoreActivity more = TestSupport.tab(StartTest.startToTabs(), R.string.main_tab_tag_4, MoreActivity.class);
        more.findViewById(R.id.linearLayout1).performClick();
        SettingActivity settings = TestSupport.next(more, SettingActivity.class);
        // The signature starts out switched on.
        assertEquals(settings.getString(R.string.signed_open), WeiboTest.text(settings, R.id.open));
        ((EditText) settings.findViewById(R.id.set_signedContent)).setText("小王敬上");
        settings.findViewById(R.id.rightBtn).performClick();
        assertEquals(settings.getString(R.string.setting_set_success), TestSupport.latestToast());

        SmsTest.smsService();
        more.findViewById(R.id.linearLayout3).performClick();
        SendSMSActivity sms = TestSupport.next(more, SendSMSActivity.class);
        sms.contactEditText.setText("13700000004");
        sms.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(sms::isFinishing);
        // The stored SMS body is "^o^", then the default text, then "--" and the saved signature.
        assertEquals("^o^" + sms.getString(R.string.to_friends_content) + "--小王敬上",
                shadowOf(sms.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("body"));
    }

    @Test
    public void aSuggestionReachesTheServerAndAnEmptyOneOnlyToasts() {
        StandInServer server = TestSupport.server();
        // The phone-state permission is granted before the suggestion screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MoreActivity more = more();
        more.findViewById(R.id.linearLayout4).performClick();
        SuggestionsActivity suggestions = TestSupport.next(more, SuggestionsActivity.class);
        suggestions.findViewById(R.id.rightBtn).performClick();
        // Submitting with no text only shows a toast and sends nothing.
        assertEquals(suggestions.getString(R.string.suggest_tip2), TestSupport.latestToast());
        ((EditText) suggestions.findViewById(R.id.suggestion_editer)).setText("希望多一些中秋祝福");
        ((EditText) suggestions.findViewById(R.id.suggestion_editer_number)).setText("13800000001");
        suggestions.findViewById(R.id.rightBtn).performClick();
        TestSupport.waitFor(() -> suggestions.getString(R.string.suggest_submit_success).equals(TestSupport.latestToast()));
        // The server receives the text, a phone label, the number and a trailing "|".
        assertEquals("希望多一些中秋祝福联系电话：13800000001|", server.advice.get(0));
    }

    @Test
    public void aboutOpensTheSiteInABrowser() {
        MoreActivity more = more();
        more.findViewById(R.id.linearLayout7).performClick();
        AboutActivity about = TestSupport.next(more, AboutActivity.class);
        ListView text = (ListView) about.findViewById(R.id.AboutListView);
        // The about text is a single list row.
        assertEquals(1, text.getAdapter().getCount());
        about.findViewById(R.id.about_danqoo).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(about.getString(R.string.duanquurl)), browser.getData());
    }

    @Test
    public void aRecommendedAppIsDownloadedAndOfferedForInstall() {
        RecommendAppActivity recommend = recommend();
        Intent started = download(recommend, 3);
        // A second tap while the first download is still pending only shows the "downloading now"
        // toast.
        download(recommend, 3);
        assertEquals(recommend.getString(R.string.recommend_title_sina) + recommend.getString(R.string.recommend_downloading_now),
                TestSupport.latestToast());

        // Runs the first tap's start intent, and the service downloads and offers the apk.
        DownloadAppService service = run(DownloadAppService.class, started);
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertInstalls(shadowOf(service).getNextStartedActivity(), "com.sina.weibo-vn2.4.5-signed-final.apk");
    }

    @Test
    public void aFailedDownloadCanBeStartedAgain() {
        RecommendAppActivity recommend = recommend();
        Intent started = download(recommend, 0);
        // the download host answers 404 for this address
        started.putExtra("recommendappurl", "http://m.studio.example/app/missing");
        DownloadAppService service = run(DownloadAppService.class, started);
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        download(recommend, 0);
        // After a failed download the app is no longer shown as downloading, so a new tap starts
        // again.
        assertEquals(recommend.getString(R.string.recommend_title_duanqu) + recommend.getString(R.string.recommend_start_to_download),
                TestSupport.latestToast());
    }

    /** Checks for a version (the server has 1.1), takes the offer and runs the download. */
    static UpgradeService upgradeFromTheOffer() {
        MoreActivity more = more();
        more.findViewById(R.id.linearLayout5).performClick();
        // the progress dialog "正在检查更新…" shows first; the offer comes with the server's reply
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "新增中秋专题".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增中秋专题", shadowOf(offer).getMessage());
        // The negative button is the one that accepts the offer and starts UpgradeService.
        TestSupport.click(offer, DialogInterface.BUTTON_NEGATIVE);

        UpgradeService service = run(UpgradeService.class, shadowOf(more).getNextStartedService());
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertInstalls(shadowOf(service).getNextStartedActivity(), "aizhufu.apk");
        return service;
    }

    @Test
    public void aNewerServerVersionIsDownloadedAndInstalledThroughTheNotification() {
        TestSupport.server().setVersion("1.1", "新增中秋专题");
        UpgradeService service = upgradeFromTheOffer();

        // FLAG_NO_CREATE returns only the PendingIntent the service registered for its
        // notification. Its saved intent is what a tap on the notification would broadcast.
        PendingIntent tap = PendingIntent.getBroadcast(service, 0, new Intent(service, UpgradeReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        Intent progress = shadowOf(tap).getSavedIntent();
        // The receiver is called directly with that intent, as the broadcast would.
        new UpgradeReceiver().onReceive(service, progress);
        assertInstalls(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "aizhufu.apk");
    }

    @Test
    public void repliesWithoutALengthAreReadToTheirEnd() {
        StandInServer server = TestSupport.server();
        server.setVersion("1.1", "新增中秋专题");
        // Replies are sent without a Content-Length, so the download has to read until the stream
        // ends.
        server.chunked = true;
        upgradeFromTheOffer();
    }

    @Test
    public void aSecondUpgradeStartWhileDownloadingKeepsTheDownload() throws InterruptedException {
        TestSupport.server();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), UpgradeService.class)
                .putExtra("upgradeurl", "http://api.greetings.example:8087/apk/aizhufu.apk");
        ServiceController<UpgradeService> upgrade = Robolectric.buildService(UpgradeService.class, start).create()
                .startCommand(0, 1);
        File apk = new File(upgrade.get().getFilesDir(), "aizhufu.apk");
        // the bytes are in, and the task's end is not handed to the main looper yet
        for (int i = 0; i < 1000 && apk.length() == 0; i++) {
            Thread.sleep(20);
        }
        // A second start, with start id 2, arrives while the first download is still finishing.
        // The first download must still install.
        upgrade.startCommand(0, 2);
        TestSupport.waitFor(() -> shadowOf(upgrade.get()).isStoppedBySelf());
        assertInstalls(shadowOf(upgrade.get()).getNextStartedActivity(), "aizhufu.apk");
    }

    @Test
    public void theSameServerVersionMeansNoUpdate() {
        // The server's default version matches the app's, so the check only shows the "no update"
        // toast.
        TestSupport.server();
        MoreActivity more = more();
        more.findViewById(R.id.linearLayout5).performClick();
        TestSupport.waitFor(() -> more.getString(R.string.version_check_no_update).equals(TestSupport.latestToast()));
    }

    @Test
    public void packageRemovalReachesUninstallApp() {
        // Shows that the manifest registers UninstallApp for package removals.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"));
        assertEquals(UninstallApp.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(removed, 0).get(0).activityInfo.name);
    }
}
