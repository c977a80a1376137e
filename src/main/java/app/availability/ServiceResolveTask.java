/*
 * Runs ProviderUpdater.update on AsyncTask's background thread and turns the outcome into an
 * Integer: 0 on success, or the status or error code carried by a RepairableException or
 * UnavailableException. onPostExecute runs on the main thread. For 0 it calls
 * listener.onInstalled. For any other code it gets a resolution intent from
 * ProviderUpdater.availability and passes the code and that intent to onInstallFailed.
 */
package app.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import services.RepairableException;
import services.UnavailableException;

final class ServiceResolveTask extends AsyncTask {
    final Context context;
    final ProviderUpdater.Listener listener;

    ServiceResolveTask(Context context, ProviderUpdater.Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        try {
            ProviderUpdater.update(context);
        } catch (RepairableException repairable) {
            return (Integer) repairable.getStatusCode();
        } catch (UnavailableException unavailable) {
            return (Integer) unavailable.errorCode;
        }
        return 0;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer code = (Integer) result;
        if (code.intValue() == 0) {
            listener.onInstalled();
        } else {
            Context context1 = context;
            int i = ProviderUpdater.initState;
            Intent intent = ProviderUpdater.availability.getResolutionIntent(context1, code.intValue(), "pi");
            listener.onInstallFailed(code, intent);
        }
    }
}
