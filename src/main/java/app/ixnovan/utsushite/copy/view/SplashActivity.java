/*
 * Shows a title-less splash layout, then posts a task on a Handler bound to the main thread. After
 * 500 ms the task starts ControllerActivity and closes the splash.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import app.ixnovan.utsushite.copy.R;

public class SplashActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        Handler hdl = new Handler();
        hdl.postDelayed(new ControllerLaunchTask(), 500);
    }

    /**
     * The launch is skipped if the activity is already finishing, for example after the user backs
     * out during the delay. finish() still runs either way.
     */
    class ControllerLaunchTask implements Runnable{
        @Override
        public void run() {
            // 起動するアクティビティを作成
            if(!isFinishing()) {
                Intent intent = new Intent(getApplication(), ControllerActivity.class);
                startActivity(intent);
            }

            finish();
        }

    }
}
