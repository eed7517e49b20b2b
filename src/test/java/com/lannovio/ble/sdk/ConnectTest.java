/*
 * Tests connecting over the worker link and the bound-service link, with and without the WeChat
 * layer. Each test scripts the obu fixture, builds an ObuInterface on the main looper and
 * connects. It then checks the protocol, chunk size and card-service class picked from the
 * handshake, the codes of failed connects, and the callback and release behaviour. sdkOver clears
 * the static singletons so one test can repeat a check over both links. Static settings such as
 * the ConfigFile fields and DataSender.maxChunkSize stay between connects.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apdu.BleCardClient;
import apdu.DataSender;
import ble.card.CardServiceImpl;
import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import sdk.api.ProtocolSession;

public class ConnectTest extends ObuTestBase {

    /**
     * The link types the failure tests loop over, with a fresh SDK for each.
     */
    private static final int[] BOTH_LINKS = {ConfigFile.BLE_WORKER, ConfigFile.BLE_SERVICE};

    @Test
    public void workerWithWeChatLayerFindsGdObu() {
        obu.reply("AE01CC", hex("V1.2.3"));
        ObuInterface sdk = connect(false);

        // A GD OBU over the worker gets 95-byte chunks and CardServiceImpl, and only the handshake
        // and the version request are sent.
        assertEquals(Protocol.PROTOCOL_33_GD, ConfigFile.mProtocol);
        assertEquals(95, DataSender.maxChunkSize);
        assertTrue(ProtocolSession.api instanceof CardServiceImpl);
        assertEquals("V1.2.3", sdk.getVersion().getData());
        assertEquals("[A2, AE01CC]", obu.requests.toString());
    }

    @Test
    public void serviceWithoutWeChatLayerFindsPreObuAndItsFrameSize() {
        ConfigFile.BLE_IMPL_TYPE = ConfigFile.BLE_SERVICE;
        ConfigFile.mIsSupportWx = false;
        // The SDK setting and the fixture both drop the WeChat layer, so frames go without it on
        // either side.
        obu.wx = false;
        obu.reply("A001CC", hex("P2.0")).apdu("00A40000021001", "9000").apdu("00B095002B", CardReadTest.CARD_FILE + "9000")
                .apdu("805C000204", "000000649000");
        // The service must be registered before connect so that binding finds it.
        startService();
        ObuInterface sdk = connect(true);

        assertEquals(Protocol.PROTOCOL_33_PRE, ConfigFile.mProtocol);
        // A PRE OBU without the WeChat layer gets 20-byte chunks and BleCardClient, and its card
        // reads still parse the balance of 100.
        assertEquals(20, DataSender.maxChunkSize);
        assertTrue(ProtocolSession.api instanceof BleCardClient);
        assertEquals("P2.0", sdk.getVersion().getData());
        assertEquals(100, sdk.getCardInformation().getData().getBalance());
        assertEquals(0, BleService.connectStatus);
    }

    @Test
    public void withoutWeChatLayerGdRepliesComplete() {
        ConfigFile.mIsSupportWx = false;
        obu.wx = false;
        obu.reply("AE01CC", hex("V1.2.3")).apdu("00A40000021001", "9000").apdu("00B095002B", CardReadTest.CARD_FILE + "9000")
                .apdu("805C000204", "000000649000");
        ObuInterface sdk = connect(false);

        // On the GD path without the WeChat layer, the version and card replies still arrive
        // whole.
        assertEquals("V1.2.3", sdk.getVersion().getData());
        assertEquals(100, sdk.getCardInformation().getData().getBalance());
    }

    @Test
    public void callbackFormReportsConnectAndDisconnectOnMainThread() throws Exception {
        // The handshake and the A501C3 request both get scripted replies, so connect and
        // disconnect each get an answer.
        obu.reply("A2", "1264").reply("A501C3", "");
        List<String> events = new CopyOnWriteArrayList<>();
        OnConnectCallback callback = new OnConnectCallback() {
            @Override
            public void onConnected() {
                // Records whether the callback runs on the main looper; the first event must read
                // connected true.
                events.add("connected " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onConnectFail(GvApiResult apiResult) {
                events.add("fail");
            }

            @Override
            public void onDisconnect() {
                events.add("disconnected");
            }
        };
        ObuInterface sdk = onMain(() -> ObuInterface.getInstance(app));
        sdk.connectDevice(MAC, callback);
        waitFor(() -> !events.isEmpty());
        assertEquals("connected true", events.get(0));

        // disConnectDevice returns 0; the test then waits for a second event after disconnect()
        // and expects onDisconnect.
        assertEquals(0, sdk.disConnectDevice().getCode());
        sdk.disconnect();
        waitFor(() -> events.size() == 2);
        assertEquals("disconnected", events.get(1));
        assertEquals("[A2, A501C3]", obu.requests.toString());
    }

    @Test
    public void failuresAreReported() {
        ObuInterface sdk = onMain(() -> ObuInterface.getInstance(app));
        // An empty MAC is rejected as DATA_PARAM_INVALID; an address other than MAC gets no answer
        // and runs into the 1000 ms timeout.
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), sdk.connectDevice("").getCode());

        sdk.setConnectTimeout(1000);
        assertEquals(GvApiResult.CONNECT_TIMEOUT.getCode(), sdk.connectDevice("66:77:88:99:AA:BB").getCode());
    }

    @Test
    public void failedHandshakeIsAConnectFailure() {
        // A status of 0xE5 to the handshake becomes the connect result code over each link.
        obu.status("A2", 0xE5);
        for (int impl : BOTH_LINKS) {
            ObuInterface sdk = sdkOver(impl);
            assertEquals(0xE5, sdk.connectDevice(MAC).getCode());
            assertEquals(0, GvApiResult.SUCCESS.getCode());
        }
    }

    @Test
    public void handshakeAnswersOutsideTheLayoutDoNotCrash() {
        obu.chunk = 20;
        for (int impl : BOTH_LINKS) {
            ObuInterface sdk = sdkOver(impl);
            obu.reply("A2", "1A19"); // a shell type that is not decimal: PRE, frames of 0x19 - 5 bytes
            assertEquals(0, sdk.connectDevice(MAC).getCode());
            assertEquals(Protocol.PROTOCOL_33_PRE, ConfigFile.mProtocol);
            assertEquals(20, DataSender.maxChunkSize);
            obu.reply("A2", "01"); // no frame size: the settings stay
            assertEquals(0, sdk.connectDevice(MAC).getCode());
            assertEquals(20, DataSender.maxChunkSize);
        }
    }

    @Test
    public void missingClientConfigDescriptorIsReported() {
        // Without the Client Characteristic Configuration descriptor, notifications cannot be
        // enabled, and connect reports START_DESCRIPTOR_NOTIFY_ERROR on each link.
        obu.clientConfig = false;
        for (int impl : BOTH_LINKS) {
            ObuInterface sdk = sdkOver(impl);
            sdk.setConnectTimeout(2000);
            assertEquals(GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR.getCode(), sdk.connectDevice(MAC).getCode());
        }
    }

    @Test
    public void aLinkThatFailsAtOnceDoesNotUseUpTheRetries() {
        // the first attempt fails, the next ones get no answer: retries come every 5 s
        obu.inReach = false;
        for (int impl : BOTH_LINKS) {
            // Reset on each pass so each link sees one failed attempt first; the 6000 ms timeout
            // outlasts the 5 s retry gap, so the call ends with CONNECT_TIMEOUT and not with the
            // early failure.
            obu.failLinks = 1;
            ObuInterface sdk = sdkOver(impl);
            sdk.setConnectTimeout(6000);
            assertEquals(GvApiResult.CONNECT_TIMEOUT.getCode(), sdk.connectDevice(MAC).getCode());
        }
    }

    /** Android starts a bound service; here the host builds it and hands its binder to bindService. */
    private void startService() {
        BleService service = onMain(() -> Robolectric.buildService(BleService.class).create().get());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
    }

    /** A new ObuInterface over the worker or the bound service. */
    private ObuInterface sdkOver(int impl) {
        ConfigFile.BLE_IMPL_TYPE = impl;
        // Clearing the static instance and the session api makes getInstance build a new SDK for
        // the chosen link type.
        ObuInterface.instance = null;
        ProtocolSession.api = null;
        if (impl == ConfigFile.BLE_SERVICE) {
            startService();
        }
        ObuInterface sdk = onMain(() -> ObuInterface.getInstance(app));
        onMain(() -> null); // a bound service connects on the main looper
        return sdk;
    }

    @Test
    public void releaseResourcesDropsTheLink() throws Exception {
        ObuInterface sdk = connect(false);
        sdk.releaseResources();
        // The test polls until the worker reports state 6, then expects calls to fail with
        // BLE_NOT_CONNECTED.
        waitFor(() -> BleWorker.connectState == 6);
        assertEquals(GvApiResult.BLE_NOT_CONNECTED.getCode(), sdk.getVersion().getCode());
    }
}
