package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStartTest {

    @Test
    public void startWithTokenWhileTheBackendCannotBeReached() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Application app = RuntimeEnvironment.getApplication();
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, "https://127.0.0.1:" + closedPort));

        ValteNorSDK.startPurringWithAppToken(app, "app-token-1");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ValteNorSDKService.class.getName(), started.getComponent().getClassName());
        ServiceController<ValteNorSDKService> service = Robolectric.buildService(ValteNorSDKService.class, started).create().startCommand(0, 1);

        assertEquals(service.get(), ValteNorSDKService.getServiceContext());
        assertEquals("app-token-1", ServiceRegistry.getInstance().getSettingsStore().getAppId());
        for (int i = 0; i < 100 && ValteNorSDK.getStatus() == ValteNorSDK.BCStatus.BC_STATUS_STARTING_TO_PURR; i++) {
            Thread.sleep(50);
        }
        assertEquals(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_PURRING_WITH_ERRORS, ValteNorSDK.getStatus());
        service.destroy();
    }
}
