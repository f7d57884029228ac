/*
 * Checks two rules of push handling through the app's own container. Status events pile up in a
 * backlog that the JSON generator returns whole and the handler clears. shouldShowNotification
 * tests permission, then the discard flag, then login. Each test takes the handler and the
 * generator from the same container, so both work on one backlog.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.elsario.zoomrx.fcm.NotificationHandler;
import com.elsario.zoomrx.json.ZrxJsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The rules push handling rests on: the status backlog and the order of the show checks. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private AppContainerInterface container;
    private NotificationHandler handler;
    private final ObjectMapper json = new ObjectMapper();

    @Before
    public void setUp() {
        container = ((ZoomRxApp) RuntimeEnvironment.getApplication()).getAppContainer();
        handler = container.getNotificationHandler();
    }

    @Test
    public void statusEventsAccumulateInTheBacklogUntilCleared() throws Exception {
        ZrxJsonGenerator generator = container.getZrxJsonGenerator();
        // Metadata without a pnId gives no status: null here, and the backlog below ends with two
        // entries, not three.
        assertNull(generator.getNotificationStatusData(3, "{\"require_login\":false}"));
        generator.getNotificationStatusData(3, "{\"pnId\":7}");
        // The metadata's error text is reported as FAILED_ZIP_LIST of entry 1, which follows the
        // pnId 7 entry added just above.
        JsonNode both = json.readTree(generator.getNotificationStatusData(9, "{\"pnId\":7,\"error\":\"[core : 404]\"}"));
        assertEquals(2, both.path("notifications").size());
        assertEquals("[core : 404]", both.path("notifications").get(1).path("FAILED_ZIP_LIST").asText());
        // The generator answers with the whole backlog, so its JSON equals what the handler
        // fetches.
        assertEquals(both, json.readTree(handler.fetchNotificationEventBackLogData()));
        handler.clearNotificationEventBacklogs();
        assertFalse(handler.getHasNotificationEventBacklog());
        // After clearing, the next status starts a fresh backlog of one entry.
        assertEquals(1, json.readTree(generator.getNotificationStatusData(5, "{\"pnId\":8}")).path("notifications").size());
    }

    @Test
    public void showChecksPermissionThenDiscardingThenLogin() throws Exception {
        JsonNode loginNeeded = json.readTree("{\"pnId\":1,\"require_login\":true}");
        JsonNode open = json.readTree("{\"pnId\":1,\"require_login\":false}");
        handler.setDiscardPushNotifications(true);
        assertFalse(handler.shouldShowNotification(open));
        // Without POST_NOTIFICATIONS the check stops before the discard flag, so no discard status
        // is recorded.
        assertFalse("no status without permission", handler.getHasNotificationEventBacklog());

        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(handler.shouldShowNotification(open));
        // Once permission is granted, the discard flag decides, and a discarded push is logged
        // with event 7.
        assertTrue("discarded is reported", handler.fetchNotificationEventBackLogData().contains("\"event\":7"));
        handler.setDiscardPushNotifications(false);
        assertTrue(handler.shouldShowNotification(open));
        // A push that needs login stays hidden until credentials are marked saved.
        assertFalse(handler.shouldShowNotification(loginNeeded));
        container.getUserManager().setCredentialSaved(true);
        assertTrue(handler.shouldShowNotification(loginNeeded));
    }
}
