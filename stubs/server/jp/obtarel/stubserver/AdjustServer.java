/*
 * Stand-in for Adjust's servers (they cannot be had, and nothing may leave the machine): put into
 * the real Adjust SDK through its own factory (AdjustFactory) in place of the parts that send its
 * packages, clicks and attribution requests. It keeps a log of what the SDK hands over to be sent
 * (the path and the event or click parameters) and answers nothing.
 */
package jp.obtarel.stubserver;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IAttributionHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SdkClickResponseData;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.SessionResponseData;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdjustServer implements IPackageHandler, ISdkClickHandler, IAttributionHandler {
    private static final String[] SHOWN = {"event_token", "revenue", "currency", "callback_params", "source", "referrer"};
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** Must run before the app calls Adjust.onCreate. */
    public void install() {
        AdjustFactory.setPackageHandler(this);
        AdjustFactory.setSdkClickHandler(this);
        AdjustFactory.setAttributionHandler(this);
    }

    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void receive(ActivityPackage p) {
        StringBuilder line = new StringBuilder(p.getPath());
        Map<String, String> params = p.getParameters();
        for (String key : SHOWN) {
            if (params.containsKey(key)) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        log.add(line.toString());
    }

    @Override
    public void addPackage(ActivityPackage p) {
        receive(p);
    }

    @Override
    public void sendSdkClick(ActivityPackage p) {
        receive(p);
    }

    @Override
    public void init(IActivityHandler activityHandler, Context context, boolean startsSending) {
    }

    @Override
    public void init(IActivityHandler activityHandler, boolean startsSending) {
    }

    @Override
    public void init(IActivityHandler activityHandler, ActivityPackage attributionPackage, boolean startsSending) {
    }

    @Override
    public void sendFirstPackage() {
    }

    @Override
    public void sendNextPackage(ResponseData responseData) {
    }

    @Override
    public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) {
    }

    @Override
    public void updatePackages(SessionParameters sessionParameters) {
    }

    @Override
    public void getAttribution() {
    }

    @Override
    public void checkSessionResponse(SessionResponseData data) {
    }

    @Override
    public void checkSdkClickResponse(SdkClickResponseData data) {
    }

    @Override
    public void pauseSending() {
    }

    @Override
    public void resumeSending() {
    }

    @Override
    public void teardown(boolean deleteState) {
    }

    @Override
    public void teardown() {
    }
}
