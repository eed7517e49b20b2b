/*
 * Adds card protocol access to the BLE base. The static api is created once through ApiFactory. A
 * protocol-change callback then fills gdProtocol or preProtocol on this instance to match
 * ConfigFile.mProtocol.
 */
package sdk.api;

import android.content.Context;

import ble.card.CardServiceImpl;
import apdu.BleCardClient;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;

public class ProtocolSession extends BaseBleInterface {

    public ProtocolSession(Context context) {
        super(context);

        // ApiFactory keeps one static callback, so each new session replaces the previous one's.
        // It runs only after createApi posts it.
        ApiFactory.setProtocolChangeCallback(() -> {
            if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD) {
                gdProtocol = new CardServiceImpl();
            } else if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE) {
                preProtocol = new BleCardClient();
            }
        });

        // api is static, so later sessions reuse the first instance and do not call
        // createApi again.
        if (api == null) {
            api = ApiFactory.createApi();
        }
    }

    //PROTOCOL_33_PRE 协议的实现
    public BleCardClient preProtocol;

    //PROTOCOL_33_GD 协议的实现
    public CardServiceImpl gdProtocol;

    public final boolean isGdProtocol() {
        return ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD;
    }

    public static CardApi api;

}
