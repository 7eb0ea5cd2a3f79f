package com.taobao.dp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.taobao.dp.bean.ServerResponse;
import com.taobao.dp.client.IDeviceSecurity;
import com.taobao.dp.http.DefaultUrlRequestService;
import com.taobao.dp.http.IUrlRequestService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/**
 * The device id service's register and report against the replacement server: the registered uuid
 * is stored and reported, and a report is not sent again within the day.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    private ReplacementServer server;

    /** the request paths sent, passed on to the default service */
    private final List<String> sent = new ArrayList<>();

    private final IUrlRequestService service = new IUrlRequestService() {
        @Override
        public ServerResponse post(String path, String body) throws IOException {
            sent.add(path.substring(0, path.indexOf('?')));
            return new DefaultUrlRequestService().post(path, body);
        }
    };

    /** the client: the codes it was told and the last token */
    static class Client implements IDeviceSecurity {
        final List<Integer> codes = new ArrayList<>();
        String token;

        @Override
        public String getAppName() {
            return "test";
        }

        @Override
        public void notifyDidChanged(String token) {
            this.token = token;
        }

        @Override
        public void onInitFinished(int code) {
            codes.add(code);
        }

        @Override
        public String getSecurityToken() {
            return token;
        }
    }

    @Before
    public void setUp() {
        server = ReplacementServer.start(0, null);
        System.setProperty("appstore.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("appstore.server");
    }

    @Test
    public void registeredUuidIsStoredAndReportedOnceADay() {
        Client client = new Client();
        DeviceIdManager manager = new DeviceIdManager(RuntimeEnvironment.getApplication(), client);
        manager.setUrlRequestService(service);
        manager.initUuid();
        assertEquals("[200]", client.codes.toString());
        assertNotNull(manager.uuid);
        assertNotNull(client.token);
        assertEquals(manager.uuid, new DeviceInfoStore(RuntimeEnvironment.getApplication(), "test").loadUuid());

        manager.reportDeviceInfo();
        manager.reportDeviceInfo();
        assertEquals("[/deviceid/register, /deviceid/report]", sent.toString());
    }
}
