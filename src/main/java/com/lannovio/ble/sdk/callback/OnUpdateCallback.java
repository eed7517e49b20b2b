/*
 * Reports update start, progress as an int percentage, and the final result wrapped in
 * ServiceStatus.
 */
package com.lannovio.ble.sdk.callback;

import com.lannovio.ble.sdk.manager.entity.ServiceStatus;

public interface OnUpdateCallback
{
    void onUpdateResult(ServiceStatus<Object> resultObj);
    void onStartUpdate();
    void onUpdatePercent(int percent);
}
