/*
 * Declares the Retrofit call that verifies a device: the service argument fills the first path
 * segment, every map entry is sent as a form field, and the reply is typed as
 * DeviceSubVerification.
 */
package com.lorvalor.android.paywall.api;

import com.lorvalor.android.paywall.newdata.response.DeviceSubVerification;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PaywallApiService {

    /**
     * POST: /{service}/rest/verify/device
     */
    @POST("/{service}/rest/verify/device")
    @FormUrlEncoded
    Call<DeviceSubVerification> verifyDevice(
            @Path("service") String service,
            @FieldMap Map<String, String> options
    );
}
