// Stand-in for Google Play services common: gets a PendingResult's answer.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
