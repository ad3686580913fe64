/*
 * Runs the file-transfer web server on the device's Wi-Fi address and keeps the screen in step
 * with it. onCreate reads the port from shared preferences, builds an AndroidWebServer with this
 * activity as listener, fills the address and network-name views, registers a Wi-Fi receiver and
 * then starts the server. startServer and the receiver both write to those views. onResume
 * rebuilds the server when the stored port has changed, and onDestroy unregisters the receiver and
 * stops a running server. Uploaded files whose names end in apk go to the package installer.
 */
package app.eleven.com.fastfiletransfer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.ads.AdProvider;
import app.eleven.com.fastfiletransfer.ads.QQAdProvider;
import app.eleven.com.fastfiletransfer.server.AndroidWebServer;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.File;
import java.io.IOException;

public class MainActivity extends BaseActivity implements AndroidWebServer.ServerListener {

    /**
     * Default port, used when no "port" value is saved. EditPortActivity and SettingsAdapter fall
     * back to the same constant.
     */
    public static final int PORT = 2333;

    private FloatingActionButton mStartButton;

    private CoordinatorLayout mCoordinatorLayout;

    private TextView mIpAddressView;

    private TextView mWifiNameView;

    private AndroidWebServer mWebServer;

    private TextView mServerStateView;

    /**
     * Port the current server was built with. onResume compares it with the stored value to decide
     * on a rebuild, and getIpAccess puts it in the shown address.
     */
    private int mPort;

    private BroadcastReceiver mBroadcastReceiverNetworkState;

    private AdProvider mAdProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 存储权限申请
        requestPermissions();


        // 广告初始化
        mAdProvider = new QQAdProvider(this);
        // Requests the online parameters that setupSpotAd reads just below.
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        OnlineConfigAgent.getInstance().setDebugMode(true);
        setupSpotAd();


        // Read before the server is built because the port is passed to its constructor.
        mPort = mSharedPreferences.getInt("port", PORT);
        mWebServer = new AndroidWebServer(mPort, this);
        mWebServer.setServerListener(this);

        // The views are looked up before startServer runs, because startServer writes to
        // mIpAddressView.
        mCoordinatorLayout = (CoordinatorLayout) getView(R.id.coordinatorLayout);
        mIpAddressView = (TextView) getView(R.id.ipAddress);
        mWifiNameView = (TextView) getView(R.id.ssid);
        mIpAddressView.setText(getIpAccess());
        mWifiNameView.setText(getWifiName());
        // Copies the shown address only while the server is running, so the red prompt texts are
        // never copied.
        mIpAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebServer.isAlive()) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(mIpAddressView.getText().toString());
                    Snackbar.make(mCoordinatorLayout, getString(R.string.ip_copyed), Snackbar.LENGTH_LONG).show();
                }
            }
        });


        // The receiver stays registered until onDestroy, which must unregister it.
        initWifiBroadcast();

        startServer();
    }

    /**
     * Does nothing when the server is already running. On success it refreshes the address text
     * and its normal background. When start throws IOException, the address view switches to a
     * change-port prompt on a red background, and a snackbar names the failed port.
     */
    public void startServer() {
        if (!mWebServer.isAlive()) {
            try {
                mWebServer.start();
                mIpAddressView.setText(getIpAccess());
                mIpAddressView.setBackgroundResource(R.drawable.round_rect);
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIpAddressView.setText(R.string.change_port);
                        mIpAddressView.setBackgroundResource(R.drawable.round_rect_red);
                    }
                });
                Snackbar.make(mCoordinatorLayout, "The PORT " + mPort + "doesn't work", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops the current instance. onResume then replaces it with a new one when the port changes.
     */
    public void stopServer() {
        mWebServer.stop();
    }

    /**
     * Returns the SSID as WifiManager reports it for the current connection, shown as-is.
     */
    public String getWifiName() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }

    private String getIpAccess() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo()
                .getIpAddress();

        String formatedIpAddress = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        return "http://" + formatedIpAddress + ":" + mPort;
    }

    /**
     * True only when an active network exists, is available and connected, Wi-Fi is enabled, and
     * the active network's type name is "WIFI". A mobile-data connection with Wi-Fi switched on
     * still returns false.
     */
    public boolean isConnectedInWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && wifiManager.isWifiEnabled() && networkInfo.getTypeName().equals("WIFI");
    }

    /**
     * Listens for Wi-Fi state and network state changes. When connected, it refreshes the address
     * and name with normal styling if the server is running, or starts the server otherwise. When
     * not connected, it shows the connect-first prompt on red with the network name in red. Both
     * cases end with a snackbar.
     */
    public void initWifiBroadcast() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mBroadcastReceiverNetworkState = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (isConnectedInWifi()) {
                    if (mWebServer.isAlive()) {
                        mIpAddressView.setText(getIpAccess());
                        mIpAddressView.setBackgroundResource(R.drawable.round_rect);
                        mWifiNameView.setText(getWifiName());
                        mWifiNameView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        startServer();
                    }
                    Snackbar.make(mCoordinatorLayout, "Wifi已连接", Snackbar.LENGTH_LONG).show();
                } else {
                    mIpAddressView.setText(R.string.connect_wifi_first);
                    mIpAddressView.setBackgroundResource(R.drawable.round_rect_red);
                    mWifiNameView.setText(getWifiName());
                    mWifiNameView.setTextColor(getResources().getColor(R.color.colorRed));
                    Snackbar.make(mCoordinatorLayout, "Wifi没有连接", Snackbar.LENGTH_LONG).show();
                }
            }
        };
        registerReceiver(mBroadcastReceiverNetworkState, filters);
    }


    /**
     * Unregisters the receiver added in onCreate, and stops the server only if it is running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiverNetworkState);
        if (mWebServer.isAlive()) {
            stopServer();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only the settings item is handled, and every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }

        return true;
    }

    /**
     * A port saved in EditPortActivity is applied here on return. The server takes its port at
     * construction, so a changed value means stopping the old instance and building and starting a
     * new one. mPort is updated first so that startServer shows the new port in the address.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int port = mSharedPreferences.getInt("port", PORT);
        if (port != mPort) {
            mPort = port;
            stopServer();
            mWebServer = new AndroidWebServer(port, this);
            mWebServer.setServerListener(this);
            startServer();
        }
    }


    /**
     * Called by the server for an uploaded file. A name ending in apk, in any letter case, opens
     * the package installer on that file; other files are left alone.
     */
    @Override
    public void onUploadFile(File file) {
        if (file.getName().toLowerCase().endsWith("apk")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    // 启动计数
    private int getLaunchCount() {
        // Returns the count stored before this call and saves it plus one. The first launch
        // returns 0, the second 1, and so on.
        int launchCount = mSharedPreferences.getInt("launch_count", 0);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("launch_count", launchCount + 1);
        editor.apply();
        return launchCount;
    }

    /**
     * Shows the ad only when the online parameter "ShowSpotAD" equals "true", and then only on
     * launches whose count is a multiple of "SpotTimes". With SpotTimes 3, counts 0, 3 and 6 show
     * it, that is, the first, fourth and seventh launch. The count advances only while the switch
     * is on.
     */
    private void setupSpotAd() {
        String showSpot = OnlineConfigAgent.getInstance().getConfigParams(this, "ShowSpotAD");
        if (showSpot.equals("true")) {
            int spotTimes = Integer.parseInt(OnlineConfigAgent.getInstance().getConfigParams(this, "SpotTimes"));
            int launchCount = getLaunchCount();
            if (launchCount % spotTimes == 0) {
                mAdProvider.showSpot();
            }
        }
    }


    /**
     * Asks for storage write and phone state together with request code 0, but only when storage
     * write is not yet granted.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    0);
        }
    }
}
