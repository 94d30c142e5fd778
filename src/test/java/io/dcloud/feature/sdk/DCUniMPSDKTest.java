package io.dcloud.feature.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DCUniMPSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, DCUniMPService.class);
    private final List<Boolean> inits = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test (and recovery() leaves it without a delegate): each test
        // starts from a new one, as a new process would.
        Field instance = DCUniMPSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DCUniMPActivity.current = null;
        // Bind the stand-in runtime's service for real (create, onBind, onServiceConnected).
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private DCUniMPSDK init() {
        DCUniMPSDK sdk = DCUniMPSDK.getInstance();
        sdk.initialize(app, new DCSDKInitConfig("share"), inits::add);
        shadowOf(Looper.getMainLooper()).idle();
        return sdk;
    }

    @Test
    public void initializeThenStartCloseAndRunningId() throws Exception {
        DCUniMPSDK sdk = init();
        assertEquals(Collections.singletonList(true), inits);
        assertTrue(sdk.isInitialize());
        List<String> closed = new ArrayList<>();
        sdk.setUniMPOnCloseCallBack(closed::add);

        sdk.startApp(app, "__UNI__A");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DCUniMPActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("__UNI__A", started.getStringExtra("appid"));
        assertEquals("__UNI__A", sdk.getRuningAppid());

        sdk.startApp(app, "__UNI__B", DCUniMPAloneTaskActivity.class, "pages/b", new JSONObject().put("k", 1));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(DCUniMPAloneTaskActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("pages/b", started.getStringExtra("path"));
        assertEquals("{\"k\":1}", started.getStringExtra("arguments"));
        assertEquals("__UNI__B", sdk.getRuningAppid());
        DCUniMPActivity screen = Robolectric.buildActivity(DCUniMPAloneTaskActivity.class, started).setup().get();
        assertEquals("pages/b", sdk.getCurrentPageUrl());

        assertTrue(sdk.closeCurrentApp());
        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList("__UNI__B"), closed);
        assertNull(sdk.getRuningAppid());
        assertNull(sdk.getCurrentPageUrl());
        assertFalse(sdk.closeCurrentApp());
    }

    @Test
    public void eventsBothWaysJsCallbacksAndTheMenuButton() throws Exception {
        DCUniMPSDK sdk = init();
        List<String> got = new ArrayList<>();
        List<DCUniMPJSCallback> callbacks = new ArrayList<>();
        sdk.setOnUniMPEventCallBack((name, result, callback) -> {
            got.add(name + " " + result);
            callbacks.add(callback);
        });
        sdk.setDefMenuButtonClickCallBack((id, pagePath) -> got.add("menu " + id + " " + pagePath));
        sdk.startApp(app, "__UNI__A", "pages/a");
        DCUniMPActivity screen =
                Robolectric.buildActivity(DCUniMPActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        assertTrue(sdk.sendUniMPEvent("toMp", "hi"));
        screen.sendNativeEvent("once", "a");
        screen.sendNativeEvent("kept", "b");
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("once a", "kept b", "menu share pages/a"), got);

        // The parcelled copy answers the same JS callback; a consumed one takes no second answer.
        DCUniMPJSCallback once = parcelled(callbacks.get(0));
        once.invoke("1");
        once.invoke("2");
        callbacks.get(1).invokeAndKeepAlive("3");
        callbacks.get(1).invokeAndKeepAlive("4");
        assertEquals(Arrays.asList("event toMp: hi", "callback 1: 1", "callback 2: 3", "callback 2: 4"),
                screen.log.subList(1, screen.log.size()));
    }

    private static DCUniMPJSCallback parcelled(DCUniMPJSCallback callback) {
        Parcel parcel = Parcel.obtain();
        callback.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return DCUniMPJSCallback.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void afterRecoveryQueriesAnswerNullOrFalseAndStartAppThrowsUntilInitializedAgain() throws Exception {
        DCUniMPSDK sdk = init();
        sdk.startApp(app, "__UNI__A");
        sdk.recovery();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(sdk.isInitialize());
        assertNull(sdk.getRuningAppid());
        assertNull(sdk.getCurrentPageUrl());
        assertNull(sdk.getAppBasePath(app));
        assertNull(sdk.getAppVersionInfo("__UNI__A"));
        assertFalse(sdk.isExistsApp("__UNI__A"));
        assertFalse(sdk.closeCurrentApp());
        assertFalse(sdk.sendUniMPEvent("e", "x"));
        assertEquals("Not initialized", assertThrows(Exception.class, () -> sdk.startApp(app, "a")).getMessage());
        assertEquals("Not initialized",
                assertThrows(Exception.class, () -> sdk.startApp(app, "a", DCUniMPActivity.class, "p")).getMessage());
        sdk.initialize(app, new DCSDKInitConfig("share"), inits::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, true), inits);
        assertTrue(sdk.isInitialize());
        sdk.startApp(app, "__UNI__B");
        assertEquals("__UNI__B", sdk.getRuningAppid());
    }

    @Test
    public void aFailingBindIsReportedAsFalse() throws Exception {
        // The connection brings no runtime server: bindServer fails in onServiceConnected.
        System.clearProperty("robolectric.bindRealServices");
        assertFalse(init().isInitialize());
        // The runtime's service cannot be bound at all.
        setUp();
        shadowOf(app).declareComponentUnbindable(service);
        assertFalse(init().isInitialize());
        assertEquals(Arrays.asList(false, false), inits);
    }

    @Test
    public void theInitCallbackFiresOnce() {
        DCUniMPSDK sdk = init();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        IBinder server = sdk.getServer().asBinder();
        // The runtime goes away and comes back; then a connection that fails.
        connection.onServiceDisconnected(service);
        assertFalse(sdk.isInitialize());
        connection.onServiceConnected(service, server);
        assertTrue(sdk.isInitialize());
        connection.onServiceConnected(service, null);
        assertEquals(Collections.singletonList(true), inits);
    }

    @Test
    public void aReleasedWgtExistsWithItsVersion() throws Exception {
        DCUniMPSDK sdk = init();
        File wgt = new File(app.getCacheDir(), "a.wgt");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wgt))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"version\":{\"name\":\"1.0.1\",\"code\":\"101\"}}".getBytes("UTF-8"));
        }
        assertFalse(sdk.isExistsApp("__UNI__A"));
        List<Integer> codes = new ArrayList<>();
        sdk.releaseWgtToRunPathFromePath("__UNI__A", wgt.getPath(), (code, data) -> codes.add(code));
        sdk.releaseWgtToRunPathFromePath("__UNI__B", wgt.getPath() + ".missing", (code, data) -> codes.add(code));
        assertEquals(Arrays.asList(1, -1), codes);
        assertTrue(sdk.isExistsApp("__UNI__A"));
        assertFalse(sdk.isExistsApp("__UNI__B"));
        assertEquals("101", sdk.getAppVersionInfo("__UNI__A").getString("code"));
    }

    @Test
    public void permissionsGoThroughActivityCompatOrTheMiniProgramScreen() {
        List<String> viaCompat = new ArrayList<>();
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                viaCompat.add(permissions[0] + " " + requestCode);
                return true;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        try {
            String[] camera = {Manifest.permission.CAMERA};
            Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
            DCUniMPActivity screen = Robolectric.buildActivity(DCUniMPActivity.class).setup().get();
            DCUniMPPermissionUtil.requestPermissions(plain, camera, 1);
            DCUniMPPermissionUtil.requestPermissions(screen, camera, 2);
            DCUniMPPermissionUtil.requestPermissions(null, camera, 3);
            DCUniMPPermissionUtil.requestPermissions(screen, null, 4);
            assertEquals(Collections.singletonList(Manifest.permission.CAMERA + " 1"), viaCompat);
            assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
            assertNull(shadowOf(plain).getLastRequestedPermission());
        } finally {
            ActivityCompat.setPermissionCompatDelegate(null);
        }
    }
}
