package base;

import android.content.Context;

import com.lannovio.ble.sdk.manager.impl.ObuInterface;

public abstract class BaseManager {

    // The OBU facade that the manager forwards the common calls to.
    public final ObuInterface deviceService;

    /**
     * Takes its facade from ObuInterface.getInstance for the given context.
     */
    public BaseManager(Context context) {
        deviceService = ObuInterface.getInstance(context);
    }
}
