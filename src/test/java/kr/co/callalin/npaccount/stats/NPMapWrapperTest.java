/*
 * Robolectric tests of NPMapWrapper, which starts an event-reporting SDK from manifest meta-data
 * and sends events, revenue, options and client metadata to it. setUp creates the native activity
 * and takes the application's live meta-data bundle, so a test can change settings before calling
 * initialize. What reaches the SDK is read back from log lines under the NxSignal tag, each
 * beginning with its kind.
 */
package kr.co.callalin.npaccount.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.callalin.mabinogi.heroes.mobile.next.HeroesMobileNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NPMapWrapperTest {
    private Activity activity;
    private Bundle metaData;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HeroesMobileNativeActivity.class).setup().get();
        // This bundle is the one later meta-data reads return, so edits here change what
        // initialize sees.
        metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    /** What the SDK stand-in wrote as sent, from the given kind of line on ("start", "event", "options"). */
    private static List<String> sent(String kind) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NxSignal")) {
            if (item.msg.startsWith(kind + " ")) {
                // Drops the kind and its space, e.g. "event stage_clear {...}" under kind event
                // gives "stage_clear {...}".
                lines.add(item.msg.substring(kind.length() + 1));
            }
        }
        return lines;
    }

    private static JSONObject clientMetadata() throws Exception {
        return new JSONObject(NPMapWrapper.getJsonClientMetadata());
    }

    @Test
    public void initializeStartsTheSdkAndCustomEventsAreSent() throws Exception {
        NPMapWrapper.initialize(activity);
        String start = sent("start").get(0);
        assertTrue(start.startsWith("YOUR_MAP_API_KEY "));
        // With default meta-data the start options carry environment dev and an empty config
        // object.
        JSONObject options = new JSONObject(start.substring(start.indexOf('{')));
        assertEquals("dev", options.getString("environment"));
        assertEquals("{}", options.getString("config").trim());

        // Nested arrays and objects in the fields must arrive whole: drops[1].id is 2 and hero.lv
        // is 5.
        NPMapWrapper.reportCustomEvent("stage_clear", new JSONObject("{\"stage\":3,\"drops\":[1,{\"id\":2}],\"hero\":{\"lv\":5}}"));
        JSONObject event = new JSONObject(sent("event").get(0).substring("stage_clear ".length()));
        assertEquals(2, event.getJSONArray("drops").getJSONObject(1).getInt("id"));
        assertEquals(5, event.getJSONObject("hero").getInt("lv"));

        // A null event name sends nothing; the list still holds only stage_clear.
        NPMapWrapper.reportCustomEvent(null, new JSONObject());
        assertEquals(1, sent("event").size());
    }

    @Test
    public void serviceIdsComeFromServiceKeyElseFromNPAServiceIdAndUnknownEnvironmentsAreProd() throws Exception {
        // A three-part key "12.ab.34" gives service_id 12 from the first part and game_id 34 from
        // the third, and the start line's key is null.
        metaData.putString("com.callalin.platform.ServiceKey", "12.ab.34");
        NPMapWrapper.initialize(activity);
        assertTrue(sent("start").get(0).startsWith("null "));
        assertEquals("12", clientMetadata().getString("service_id"));
        assertEquals("34", clientMetadata().getString("game_id"));

        metaData.putString("com.callalin.platform.ServiceKey", "12.ab");
        // With a two-part key, service_id comes from NPAServiceID with its NPA_ prefix dropped, 7,
        // and game_id is null.
        metaData.putString("NPAServiceID", "NPA_7");
        // An unrecognised environment, qa here, is reported as prod.
        metaData.putString("com.callalin.platform.MapEnvironment", "qa");
        NPMapWrapper.initialize(activity);
        assertEquals("7", clientMetadata().getString("service_id"));
        assertTrue(clientMetadata().isNull("game_id"));
        assertEquals("prod", clientMetadata().getString("environment"));
    }

    @Test
    public void whileDisabledGatedCallsDoNothing() throws Exception {
        // With MapEnable false, initialize starts nothing, the calls below send nothing, and the
        // getters give empty values instead of failing.
        metaData.putBoolean("com.callalin.platform.MapEnable", false);
        NPMapWrapper.initialize(activity);
        NPMapWrapper.reportCustomEvent("stage_clear", new JSONObject());
        NPMapWrapper.reportRevenueEvent("sku", "$1", "1 USD", "r1", "google", "card", null);
        NPMapWrapper.setFieldDefaultValues(new JSONObject("{\"server\":\"kr\"}"));
        assertEquals(0, sent("start").size() + sent("event").size());
        assertEquals(0, NPMapWrapper.getFieldDefaultValues().length());
        assertEquals("", NPMapWrapper.getNexonDeviceId());
        assertEquals("", NPMapWrapper.base64JSONClientMetadata());
    }

    @Test
    public void revenueIsSentAsPurchaseFWhenComplete() throws Exception {
        NPMapWrapper.initialize(activity);
        // An empty receipt id makes the revenue event incomplete, so nothing is sent.
        NPMapWrapper.reportRevenueEvent("sku", "$1", "1 USD", "", "google", "card", null);
        assertEquals(0, sent("event").size());
        // Sent as purchase_f; the extra fields win over the sku argument, giving sku2, and the
        // receipt id is added.
        NPMapWrapper.reportRevenueEvent("sku", "$1", "1 USD", "r1", "google", "card", new JSONObject("{\"iap_sku\":\"sku2\"}"));
        String event = sent("event").get(0);
        assertTrue(event.startsWith("purchase_f "));
        JSONObject fields = new JSONObject(event.substring(event.indexOf('{')));
        assertEquals("sku2", fields.getString("iap_sku"));
        assertEquals("r1", fields.getString("receipt_id"));
    }

    @Test
    public void optionsDefaultsNpsnAndDeviceIdShapeWhatIsSent() throws Exception {
        NPMapWrapper.initialize(activity);
        // A null level sends nothing, so only the second call reaches the SDK.
        NPMapWrapper.setOptions(true, null);
        NPMapWrapper.setOptions(true, "debug");
        assertEquals(1, sent("options").size());
        assertEquals("debug", new JSONObject(sent("options").get(0)).getString("log_level"));

        // Defaults are merged into each custom event, but the event's own value wins: stage 3 over
        // 1, with server kr added.
        NPMapWrapper.setFieldDefaultValues(new JSONObject("{\"server\":\"kr\",\"stage\":1}"));
        assertEquals("kr", NPMapWrapper.getFieldDefaultValues().getString("server"));
        NPMapWrapper.reportCustomEvent("stage_clear", new JSONObject("{\"stage\":3}"));
        JSONObject event = new JSONObject(sent("event").get(0).substring("stage_clear ".length()));
        assertEquals("kr", event.getString("server"));
        assertEquals(3, event.getInt("stage"));

        String deviceId = NPMapWrapper.getNexonDeviceId();
        assertFalse(deviceId.isEmpty());
        // The device id is non-empty and stable between calls.
        assertEquals(deviceId, NPMapWrapper.getNexonDeviceId());
        NPMapWrapper.setNpsn("1001");
        // An empty npsn leaves the earlier 1001 in place.
        NPMapWrapper.setNpsn("");
        JSONObject decoded = new JSONObject(new String(Base64.decode(NPMapWrapper.base64JSONClientMetadata(), 0), "UTF-8"));
        assertEquals("1001", decoded.getString("npsn"));
        assertEquals(deviceId, decoded.getString("device_id"));
    }
}
