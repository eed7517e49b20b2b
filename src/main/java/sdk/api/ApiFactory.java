/*
 * Picks the CardApi implementation for ConfigFile.mProtocol: PROTOCOL_33_GD gives CardServiceImpl,
 * PROTOCOL_33_PRE gives BleCardClient, and any other value returns null.
 */
package sdk.api;

import android.os.Handler;

import apdu.BleCardClient;
import ble.card.CardServiceImpl;
import com.lannovio.ble.sdk.callback.ProtocolChangeCallback;
import com.lannovio.ble.sdk.tools.ConfigFile;

/**
 * API工厂，按当前协议创建协议API实例
 */
public final class ApiFactory {

    public static CardApi createApi(){

        CardApi apCardApi = null;

        switch (ConfigFile.mProtocol) {

            case PROTOCOL_33_GD:
                apCardApi = new CardServiceImpl();
                break;

            case PROTOCOL_33_PRE:
                apCardApi = new BleCardClient();
                break;

        }

        if(null != protocolChangeCallback){
            // new Handler() binds to the calling thread's Looper, so createApi needs a Looper
            // thread. The single registered callback runs about 100 ms after the API is returned.
            new Handler().postDelayed(() -> protocolChangeCallback.onProtocolChange(),100);
        }

        return apCardApi;
    }

    public static ProtocolChangeCallback protocolChangeCallback;

    public static void setProtocolChangeCallback(ProtocolChangeCallback callback){
        protocolChangeCallback = callback;
    }
}
