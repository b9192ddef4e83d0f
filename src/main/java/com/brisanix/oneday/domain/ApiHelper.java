/*
 * Holds a process-wide singleton that builds a Retrofit client over OkHttp, with Gson conversion,
 * RxJava2 Observables and full body logging. ApiService exposes the settings fetch and the
 * device-registration POST. The public settings field is the shared SettingsData that
 * MyTabsActivity reads, and it stays null until something assigns it. generateAndSaveDeviceId
 * makes sure DataManager holds a device id, generating one on a worker thread from the advertising
 * id or ANDROID_ID.
 */
package com.brisanix.oneday.domain;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.brisanix.oneday.data.DeviceInfoData;
import com.brisanix.oneday.data.ResultData;
import com.brisanix.oneday.data.SettingsData;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ApiHelper {
    /**
     * A system property overrides the default base URL. It must end in "/", because Retrofit
     * rejects base URLs without a trailing slash and resolves relative paths such as
     * mobile/settings beneath the last segment.
     */
    private static final String BASE_URL = System.getProperty("oneday.base_url", "https://api.appbackend.example/v1/");

    /**
     * Created eagerly when the class loads, so the Retrofit client is built once per process.
     */
    public static ApiHelper instance  = new ApiHelper();

    public interface ApiService {
        @Headers("Content-Type: application/json")
        @POST
        Observable<ResultData> updateDeviceInformation(@Url String url, @Body DeviceInfoData deviceInfoData);

        @GET("mobile/settings")
        Observable<SettingsData> getSettings();
    }

    public ApiService apiService;
    public SettingsData settings;

    private ApiHelper()
    {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and bodies of every call, including the device token inside
        // DeviceInfoData.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiHelper.ApiService.class);
    }

    /**
     * Wraps a string as a text/plain request part; null input returns null.
     */
    public static RequestBody getFormPart(String string) {
        if(string == null) return null;
        return RequestBody.create(MediaType.parse("text/plain"), string);
    }

    /**
     * Each subscription starts a new thread because the advertising-id lookup blocks. Completion
     * or the error is signalled from that thread, and an id that is already stored is kept as it
     * is.
     */
    public Completable generateAndSaveDeviceId(Context context, DataManager dataManager){
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter e) throws Exception {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String deviceId = dataManager.getDeviceId();
                            // Only a null or empty stored id triggers generation, so once saved
                            // the id stays the same across launches.
                            if(deviceId == null || deviceId.isEmpty()){
                                deviceId = generateDeviceID(context);
                                dataManager.setDeviceId(deviceId);
                            }
                            e.onComplete();
                        } catch (Exception ex) {
                            e.onError(ex);
                        }
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Prefers the advertising id; any exception during that lookup falls back to ANDROID_ID.
     */
    private String generateDeviceID(Context context) {
        String deviceId;
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            deviceId = advertisingIdInfo.getId();
            Log.i("ContentValues", "AdvertisingIdClient: " + deviceId);
        } catch (Exception e) {
            Log.d("ContentValues", "exception in retrieving advertising id: " + e.toString());
            final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Without ANDROID_ID the result is a random UUID, which differs on every generation
            // until the caller stores it.
            if ((android_id == null) || (android_id.length() == 0)) {
                deviceId = UUID.randomUUID().toString();
            } else {
                //use ANDROID_ID
                try {
                    // nameUUIDFromBytes gives a type-3, MD5-based UUID, so the same ANDROID_ID
                    // always maps to the same id.
                    deviceId = UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
        }


        return deviceId;
    }
}
