/*
 * Wraps the NxSignal SDK behind static calls that share one enable switch. initialize reads
 * application meta-data on the UI thread and sets that switch. It then builds NxSignalOptions
 * (environment, log level, asset config, game and service ids) and starts the SDK. Every later
 * reporting, option and getter call except getJsonClientMetadata returns early, or returns an
 * empty value, while the switch is off. The switch starts false and is set only inside the posted
 * runnable, so calls made before that runnable has run are skipped. Failures are caught and
 * written to the debug log rather than thrown.
 */
package kr.co.callalin.npaccount.stats;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.nexonm.nxsignal.NxActivityManager;
import com.nexonm.nxsignal.NxSignal;
import com.nexonm.nxsignal.NxSignalOptions;
import com.nexonm.nxsignal.event.NxSDKGeneratedValues;
import com.nexonm.nxsignal.utils.NxUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.utility.Logger;
import kr.co.callalin.utility.StringUtil;

import org.json.JSONObject;

public class NPMapWrapper {
    private static final String TAG = NPMapWrapper.class.getName();
    private static final String ENVIRONMENT_PROD = "prod";
    private static final String ENVIRONMENT_STAGE = "stage";
    private static final String ENVIRONMENT_DEV = "dev";
    /**
     * Shared gate read by isDisabled and written only by initialize's runnable; it stays false
     * until that runnable runs.
     */
    private static boolean enable = false;

    /**
     * 적용할 app의 AndroidManifest.xml의 application tag 내에 아래 MAP 적용 설정을 포함하도록 합니다.
     * <meta-data
     * android:name="com.callalin.platform.MapEnable"
     * android:value="true" />
     * <p>
     * <meta-data
     * android:name="com.callalin.platform.MapEnvironment"
     * android:value="dev" />
     */
    public static void initialize(final Activity activity) {
        // Activity.runOnUiThread runs the action at once when called on the UI thread, and
        // otherwise posts it, so initialize can return before the SDK is started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

                    // A missing MapEnable key defaults to true, so an app must set it to false to
                    // turn the SDK off. If the application has no meta-data at all, metaData is
                    // null, the outer catch logs it, and enable stays false.
                    enable = appInfo.metaData.getBoolean("com.callalin.platform.MapEnable", true);
                    if(isDisabled()) {
                        return;
                    }

                    NxSignalOptions signalOption = new NxSignalOptions();
                    signalOption.setAutoTrackLaunchEvents(true);

                    // Only the exact lowercase strings prod, stage and dev are honoured. Anything
                    // else falls back to prod, including an absent key (which reads as ""); for
                    // example "Dev" selects prod.
                    String environment = appInfo.metaData.getString("com.callalin.platform.MapEnvironment","");
                    if (environment.equals(ENVIRONMENT_PROD)) {
                        signalOption.setEnvironment(ENVIRONMENT_PROD);
                    } else if (environment.equals(ENVIRONMENT_STAGE)) {
                        signalOption.setEnvironment(ENVIRONMENT_STAGE);
                    } else if (environment.equals(ENVIRONMENT_DEV)) {
                        signalOption.setEnvironment(ENVIRONMENT_DEV);
                    } else {
                        signalOption.setEnvironment(ENVIRONMENT_PROD);
                    }

                    // A non-empty MapLogLevel both sets the level and turns console output on;
                    // without it no level is set and console logging is switched off.
                    String logLevel = appInfo.metaData.getString("com.callalin.platform.MapLogLevel");
                    if(StringUtil.isNotNull(logLevel)) {
                        signalOption.setLogLevel(logLevel);
                        signalOption.setOutputLoggingToConsole(true);
                    } else {
                        signalOption.setOutputLoggingToConsole(false);
                    }

                    InputStream configIs;

                    // The bundled asset config is optional: a missing file or read error is only
                    // logged, and startup continues without setConfig.
                    try {
                        configIs = activity.getAssets().open("toy/map/map-api-config.json");
                        String config = StringUtil.fileToString(configIs);

                        if (StringUtil.isNotNull(config)) {
                            signalOption.setConfig(config);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        printMapLog("In loggingStart , exception: " + e.toString());
                    }

                    String nxAPIKey = appInfo.metaData.getString("NPAccountMapApiKey");
                    String serviceKey = appInfo.metaData.getString("com.callalin.platform.ServiceKey");

                    String GameID = "";
                    String ServiceID = "";

                    // The service key is split on literal dots. With three or more parts, the
                    // first becomes the service id and the third the game id; for example
                    // "a.b.c.d" gives ServiceID "a" and GameID "c". Fewer parts leave both empty.
                    if(StringUtil.isNotNull(serviceKey)){
                        String[] split = serviceKey.split("\\.");
                        if(split.length > 2) {
                            ServiceID = split[0];
                            GameID = split[2];
                        }
                    }

                    // Without an explicit API key, the SDK is started with a null key plus the
                    // game id. If no game id was derived either, a fixed literal key is passed
                    // instead.
                    if(StringUtil.isNull(nxAPIKey)) {
                        if(StringUtil.isNotNull(GameID)){
                            signalOption.setGame_id(GameID);
                            nxAPIKey = null;
                        }else{
                            nxAPIKey = "YOUR_MAP_API_KEY";
                        }
                    }

                    // Fallback service id is NPAServiceID with every "NPA_" removed, so "NPA_123"
                    // becomes "123". If that key is missing, replace throws, the error is logged,
                    // and the empty service id is still set below.
                    if(StringUtil.isNull(ServiceID)) {
                        try {
                            ServiceID = appInfo.metaData.getString("NPAServiceID").replace("NPA_", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            printMapLog("In loggingStart , exception: " + e.toString());
                        }
                    }
                    signalOption.setService_id(ServiceID);

                    // The activity manager is updated only after start has been called with the
                    // finished options.
                    NxSignal.start(activity, nxAPIKey, signalOption);
                    NxActivityManager.getInstance().onResumeUpdate(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    printMapLog("In loggingStart , exception: " + e.toString());
                }

            }
        });
    }
    /**
     * A null or empty type is rejected with a log and nothing is sent. A null jsonFields is sent
     * as an empty field map. Conversion or SDK errors are caught and only logged.
     */
    public static void reportCustomEvent(String type, JSONObject jsonFields) {
        if(isDisabled()) {
            return;
        }

        try {
            printMapLog("reportCustomEvent , eventType: " + type + " / jsonFields: " + jsonFields);

            if (StringUtil.isNull(type)) {
                printMapLog("reportCustomEvent , [MAP] Event type can not be nil. check parameter with MAP");
                return;
            }

            if(jsonFields == null) jsonFields = new JSONObject();

            printMapLog("reportCustomEvent , jsonFields: " + jsonFields);

            Map<String, Object> fields = NxUtils.convertJSONObjectToMap(jsonFields);

            printMapLog("reportCustomEvent , fields:" + fields);

            NxSignal.reportCustomEvent(type, fields, null);
        } catch(Exception e) {
            printMapLog("In reportCustomEvent exception: " + e.toString());
        }
    }
    /**
     * Applies a fresh options object carrying only console logging and log level. A null or empty
     * level makes the whole call a no-op, so console logging cannot be toggled without also giving
     * a level.
     */
    public static void setOptions(boolean consoleLoggingEnabled, String logLevel) {
        if(isDisabled()) {
            return;
        }

        if (StringUtil.isNull(logLevel)) {
            printMapLog("setOption , [MAP] Log level can not be nil. check parameter with MAP");
            return;
        }

        printMapLog("setOption , consoleLoggingEnabled: " + consoleLoggingEnabled + " / logLevel: " + logLevel);
        NxSignalOptions options = new NxSignalOptions();
        options.setOutputLoggingToConsole(consoleLoggingEnabled);
        options.setLogLevel(logLevel);

        NxSignal.setOptions(options);
    }
    /**
     * Reports a purchase as the custom event purchase_f. All six string arguments must be
     * non-empty, or nothing is sent.
     */
    public static void reportRevenueEvent(String productID, String displayedPrice, String localizedPrice, String receiptID, String storeID, String paymentType, JSONObject jsonCustomFields) {
        if(isDisabled()) {
            return;
        }

        if (StringUtil.isNull(productID) || StringUtil.isNull(displayedPrice) || StringUtil.isNull(localizedPrice) || StringUtil.isNull(receiptID) || StringUtil.isNull(storeID) || StringUtil.isNull(paymentType)) {
            printMapLog("reportRevenueEvent , [MAP] Product id, price, localized price, receipt id, store id, payment type can not be nil. check parameter with MAP");
            return;
        }

        try {
            Map<String, Object> fields = new HashMap<>();

            fields.put("iap_sku", productID);
            fields.put("displayed_price", displayedPrice);
            fields.put("price_locale", localizedPrice);
            fields.put("receipt_id", receiptID);
            fields.put("store_id", storeID);
            fields.put("payment_type", paymentType);

            if(jsonCustomFields != null) {
                Map<String, Object> additionalFields = NxUtils.convertJSONObjectToMap(jsonCustomFields);
                printMapLog("reportRevenueEvent , additionalFieldMap: " + additionalFields);

                // putAll runs after the fixed keys, so a custom field with the same name, such as
                // iap_sku, overwrites the value taken from the arguments.
                fields.putAll(additionalFields);
            }

            NxSignal.reportCustomEvent("purchase_f", fields, null);
        } catch(Exception e) {
            printMapLog("In reportRevenueEvent , exception: " + e.toString());
        }
    }

    public static void setFieldDefaultValues(JSONObject fieldDefaultValues) {
        if(isDisabled()) {
            return;
        }

        try {
            // The converted map replaces the SDK's global default values; any error is caught and
            // only logged.
            Map<String, Object> fields = NxUtils.convertJSONObjectToMap(fieldDefaultValues);
            printMapLog("setFieldDefaultValues , fields: " + fields);

            NxSignal.setGlobalDefaultValues(fields);
        } catch(Exception e) {
            printMapLog("In setFieldDefaultValues , exception: " + e.toString());
        }
    }

    /**
     * setFieldDefaultValues(JSONObject fieldDefaultValues)로 셋팅한 데이터 정보를 JSONObject 형태로 반환합니다.
     * @return JSONObject
     */
    public static JSONObject getFieldDefaultValues() {
        // When disabled, the result is an empty object rather than null.
        if(isDisabled()) {
            return new JSONObject();
        }

        JSONObject jsonDefaultValues = null;
        try {
            Map<String, Object> mapDefaultValues = NxSignal.getGlobalDefaultValues();

            if(mapDefaultValues == null) {
                jsonDefaultValues = new JSONObject();
            } else {
                jsonDefaultValues = new JSONObject(mapDefaultValues);
            }
        } catch(Exception e) {
            printMapLog("In getFieldDefaultValues , exception: " + e.toString());
        } finally {
            // The finally block gives a non-null result even when reading or converting the map
            // throws, so callers never receive null.
            if(jsonDefaultValues == null) jsonDefaultValues = new JSONObject();
        }

        return jsonDefaultValues;
    }

    /**
     * Returns the UUID held by the SDK's generated-values singleton, or "" when disabled.
     */
    public static String getNexonDeviceId() {
        if(isDisabled()) {
            return "";
        }

        NxSDKGeneratedValues nxSDKGeneratedValues = NxSDKGeneratedValues.getInstance();
        return nxSDKGeneratedValues.getUUID();
    }

    public static void setNpsn(String npsn) {
        if(isDisabled()) {
            return;
        }

        printMapLog("setNpsn , npsn: " + npsn);
        if(StringUtil.isNull(npsn)) {
            printMapLog("setNpsn , [MAP] NPSN can not be nil. check parameter with MAP");
            return;
        }

        NxSignal.setNPSN(npsn);
    }
    public static String getJsonClientMetadata() {
        // Unlike the other public calls, this one does not consult the enable switch and calls the
        // SDK directly.
        return NxSignal.getJsonClientMetadata();
    }
    public static String base64JSONClientMetadata() {
        if(isDisabled()) {
            return "";
        }
        String clientMetaData = getJsonClientMetadata();

        // A null or empty metadata string is replaced by "{}", so an empty JSON object is encoded
        // instead of nothing.
        if(StringUtil.isNull(clientMetaData)){
            clientMetaData = "{}";
        }

        return StringUtil.stringToBase64String(clientMetaData);
    }

    /**
     * Every public call except getJsonClientMetadata passes through here, and each hit while
     * disabled writes a debug log line.
     */
    private static boolean isDisabled() {
        boolean disabled = !enable;

        if(disabled) {
            printMapLog("Not used map sdk");
        }

        return disabled;
    }

    private static void printMapLog(String log) {
        Logger.d(TAG, log);
    }
}
