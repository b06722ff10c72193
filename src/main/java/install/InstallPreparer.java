/*
 * Gets the app ready to hear how an AppInstaller session commit ended. prepare registers, on the
 * application context, a receiver for the "TOFWAppManager" broadcast that the commit's
 * PendingIntent sends. When the installer asks for the user's confirmation the receiver opens the
 * confirmation screen it was handed; any other status is final: it is logged with its message and
 * the receiver unregisters itself.
 */
package install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

public final class InstallPreparer {

    static final String ACTION = "TOFWAppManager";

    public void prepare(Context context) {
        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION);
        BroadcastReceiver receiver = new ResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    static final class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            }
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Log.i(ACTION, "session " + sessionId + " installed");
            } else {
                Log.e(ACTION, "session " + sessionId + " failed, status " + status + ": " + message);
            }
            context.getApplicationContext().unregisterReceiver(this);
        }
    }
}
