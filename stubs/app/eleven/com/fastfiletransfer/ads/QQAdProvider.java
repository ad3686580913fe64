/*
 * Stand-in for the QQ ad network (Tencent's ad SDK), which can't be had here.
 * It shows no ad: showSpot only logs that a spot (interstitial) ad is shown.
 */
package app.eleven.com.fastfiletransfer.ads;

import android.app.Activity;
import android.util.Log;

public class QQAdProvider implements AdProvider {

    private static final String TAG = QQAdProvider.class.getSimpleName();

    private Activity mActivity;

    public QQAdProvider(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void showSpot() {
        Log.i(TAG, "spot ad shown on " + mActivity.getClass().getSimpleName());
    }
}
