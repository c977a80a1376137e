// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): an app-open ad request.
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {

    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
