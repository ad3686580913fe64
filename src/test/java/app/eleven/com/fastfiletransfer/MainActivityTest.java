package app.eleven.com.fastfiletransfer;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private String snackbarText() {
        idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private TextView address() {
        return activity.findViewById(R.id.ipAddress);
    }

    @Test
    public void opensShowingItsAddressAndServes() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(wifiInfo).setSSID("home");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        start();

        assertEquals("http://192.168.1.5:2333", address().getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.ssid)).getText().toString().contains("home"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("{\"code\":0}", get("/heartbeat"));
    }

    @Test
    public void tappingTheAddressCopiesIt() {
        start();
        address().performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://0.0.0.0:2333", clipboard.getText().toString());
        assertEquals(activity.getString(R.string.ip_copyed), snackbarText());
    }

    @Test
    public void aTakenPortAsksForAnother() throws Exception {
        try (ServerSocket taken = new ServerSocket(MainActivity.PORT)) {
            start();
        }
        assertEquals(activity.getString(R.string.change_port), address().getText().toString());
        assertEquals(R.drawable.round_rect_red, backgroundOf(address()));
        assertEquals("The PORT 2333doesn't work", snackbarText());
    }

    @Test
    public void followsTheWifi() {
        start();
        TextView ssid = activity.findViewById(R.id.ssid);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals(activity.getString(R.string.connect_wifi_first), address().getText().toString());
        assertEquals(R.drawable.round_rect_red, backgroundOf(address()));
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), ssid.getCurrentTextColor());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals("http://0.0.0.0:2333", address().getText().toString());
        assertEquals(R.drawable.round_rect, backgroundOf(address()));
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), ssid.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void settingsListStorageThePortAndTheRowsAndOpenWhatEachRowSays() {
        // 4096-byte blocks: 1.5G used, 512M free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 131072, 131072);
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = settings.findViewById(R.id.recyclerView);

        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1.5G " + settings.getString(R.string.storage_used), ((TextView) header.findViewById(R.id.tv_used_storage)).getText().toString());
        assertEquals("512.0M " + settings.getString(R.string.storage_free), ((TextView) header.findViewById(R.id.tv_free_storage)).getText().toString());
        View port = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("2333", ((TextView) port.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(15, list.getAdapter().getItemCount());
        View pdf = list.findViewHolderForAdapterPosition(8).itemView;
        assertEquals(settings.getString(R.string.pdf), ((TextView) pdf.findViewById(R.id.title)).getText().toString());
        assertEquals(settings.getString(R.string.pdf_subtitle), ((TextView) pdf.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(R.drawable.ic_pdf, shadowOf(((ImageView) pdf.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        assertEquals(EditPortActivity.class.getName(), click(list, 1).getComponent().getClassName());
        assertEquals("market://details?id=app.eleven.com.fastfiletransfer", click(list, 3).getDataString());
        Intent feedback = click(list, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", feedback.getType());
        assertEquals(settings.getString(R.string.feedback_title), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_VIEW, click(list, 5).getAction());
        Intent share = click(list, 6).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.eleven.app.pdfreader", click(list, 8).getDataString());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rowsKeepTheirSubtitlesWhenTheListScrolls() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        for (int step = 0; step < 30; step++) {
            list.scrollBy(0, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int position = 8; position < 15; position++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            assertTrue(row == null || row.itemView.findViewById(R.id.subtitle).getVisibility() == View.VISIBLE);
        }
    }

    private static Intent click(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void editingThePortSavesNumbersOnlyAndSettingsShowIt() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.pause().stop();
        EditPortActivity editPort = Robolectric.buildActivity(EditPortActivity.class).setup().get();
        EditText port = editPort.findViewById(R.id.edt_port);
        assertEquals("2333", port.getText().toString());

        port.setText("port");
        shadowOf(editPort).clickMenuItem(R.id.action_done);
        assertEquals(editPort.getString(R.string.must_number), ShadowToast.getTextOfLatestToast());
        assertFalse(editPort.isFinishing());

        port.setText("2444");
        shadowOf(editPort).clickMenuItem(R.id.action_done);
        assertTrue(editPort.isFinishing());
        settings.restart().start().resume();
        idle();
        RecyclerView list = settings.get().findViewById(R.id.recyclerView);
        assertEquals("2444", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.subtitle)).getText().toString());

        EditPortActivity again = Robolectric.buildActivity(EditPortActivity.class).setup().get();
        assertEquals("2444", ((EditText) again.findViewById(R.id.edt_port)).getText().toString());
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aNewPortRestartsTheServerThere() throws Exception {
        start();
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("port", 2444).commit();
        controller.pause().resume();

        assertEquals("{\"code\":0}", get(2444, "/heartbeat"));
        assertEquals("http://0.0.0.0:2444", address().getText().toString());
        try {
            get("/heartbeat");
            fail("the old port still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void theSpotAdShowsOnEveryNthLaunch() {
        start();
        close();
        assertTrue(ShadowLog.getLogsForTag("QQAdProvider").isEmpty());

        RuntimeEnvironment.getApplication().getSharedPreferences("umeng_onlineconfig", Context.MODE_PRIVATE).edit()
                .putString("ShowSpotAD", "true").putString("SpotTimes", "2").commit();
        int[] shown = new int[3];
        for (int launch = 0; launch < 3; launch++) {
            start();
            close();
            shown[launch] = ShadowLog.getLogsForTag("QQAdProvider").size();
        }
        assertEquals("[1, 1, 2]", Arrays.toString(shown));
    }

    @Test
    public void anUploadedApkOpensTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals(200, upload("/fileupload", "notes.txt", "notes".getBytes(StandardCharsets.UTF_8)).getResponseCode());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(200, upload("/fileupload", "game.apk", "apk".getBytes(StandardCharsets.UTF_8)).getResponseCode());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/fastfiletransfer/game.apk"));
    }

    @Test
    public void closingStopsTheServerAndTheWifiReceiver() throws Exception {
        start();
        Intent wifiChanged = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(wifiChanged).isEmpty());
        close();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(wifiChanged).isEmpty());
        try {
            get("/heartbeat");
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }
}
