package com.lannovio.ble.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import apdu.DataSender;
import ble.BleServiceManager;
import ble.BleWorkManager;
import ble.dispatch.CommandHandler;
import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.manager.impl.TestInterface;
import com.lannovio.ble.sdk.manager.impl.gd.hn.ObuManager;
import com.lannovio.ble.sdk.manager.impl.ml.MlObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import common.BleUuid;
import sdk.api.ApiFactory;
import sdk.api.BaseBleInterface;
import sdk.api.ProtocolSession;
import standin.ObuStandIn;

/**
 * The host part: the SDK's objects are made on the main thread as an app does, its blocking calls
 * run on the test thread while the main looper runs on its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class ObuTestBase {

    protected static final String MAC = "00:11:22:33:44:55";

    protected Application app;
    protected ObuStandIn obu;
    private Thread clock;

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        Logger.isDebug = false;
        // the SDK keeps its settings and singletons in statics
        ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
        ConfigFile.mIsSupportWx = true;
        ConfigFile.mUuid = BleUuid.FEE7_UUID;
        ConfigFile.BLE_IMPL_TYPE = ConfigFile.BLE_WORKER;
        ProtocolSession.api = null;
        ApiFactory.protocolChangeCallback = null;
        ObuInterface.instance = null;
        TestInterface.instance = null;
        MlObuInterface.instance = null;
        ObuManager.instance = null;
        BleWorkManager.instance = null;
        BleServiceManager.instance = null;
        CommandHandler.initialized = false;
        DataSender.maxChunkSize = 200;
        BleWorker.connectTimeoutMs = 15000;
        BleService.connectTimeoutMs = 15000;
        WorkManager.initialize(app);
        obu = new ObuStandIn("ETC-OBU", MAC);
        // the Android clock follows real time, as on a phone, so the SDK's timers fire
        clock = new Thread(() -> {
            long last = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "host-clock");
        clock.setDaemon(true);
        clock.start();
    }

    @After
    public void stopHost() throws InterruptedException {
        obu.close();
        clock.interrupt();
        clock.join();
    }

    /** Connects ObuInterface to the stand-in; its A2 answer makes it a PRE or a GD OBU. */
    protected ObuInterface connect(boolean pre) {
        return connect(pre, () -> ObuInterface.getInstance(app));
    }

    protected <T extends BaseBleInterface> T connect(boolean pre, Callable<T> create) {
        if (pre) {
            obu.chunk = 20;
            obu.reply("A2", "01194F4500");
        } else {
            obu.reply("A2", "1264");
        }
        T sdk = onMain(create);
        onMain(() -> null); // a bound service connects on the main looper
        assertEquals(0, sdk.connectDevice(MAC).getCode());
        return sdk;
    }

    /** Runs on the main thread and waits: what the main looper had queued runs first. */
    protected static <T> T onMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static String hex(String text) {
        return ObuStandIn.hex(text.getBytes());
    }
}
