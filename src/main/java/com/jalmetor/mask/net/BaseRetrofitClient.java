package com.jalmetor.mask.net;

import android.content.Intent;
import android.os.Messenger;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.objects.AttachmentResource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Base of every REST client. All clients share one Retrofit on Constants.BASE_URL, whose OkHttp
 * client keeps the shared cookie jar and sends the stored session token with every request as
 * "Authorization: Bearer <token>".
 */
public abstract class BaseRetrofitClient {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static Retrofit sRetrofit;

    protected Retrofit mRetrofit;

    protected BaseRetrofitClient() {
        mRetrofit = getSharedRetrofit();
    }

    private static synchronized Retrofit getSharedRetrofit() {
        if (sRetrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cookieJar(InternetHelper.getSharedCookieJar())
                    .addInterceptor(chain -> {
                        // Read per request, so a token stored or cleared later applies at once.
                        String token = AccountManager.getInstance().getJsonWebToken();
                        Request request = chain.request();
                        return chain.proceed(token == null ? request : request.newBuilder()
                                .header("Authorization", "Bearer " + token).build());
                    });
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(Constants.BASE_URL)
                    .client(InternetHelper.createMaskServerTrustingClientPreLollipop(builder).build())
                    .build();
        }
        return sRetrofit;
    }

    protected RequestBody convertToRequestBody(JSONObject json) {
        return RequestBody.create(json.toString(), JSON_MEDIA_TYPE);
    }

    protected void generateFileRequestBody(AttachmentResource attachmentResource,
                                           GenerateFileRequestBodyListener listener) {
        generateFileRequestBody(attachmentResource, -1L, listener);
    }

    /**
     * Has MultipartFileGeneratorService turn the attachment into an upload file; the listener hears
     * of the result on the main thread. The request id is what a video compression is cancelled by
     * (local message 120).
     */
    protected void generateFileRequestBody(AttachmentResource attachmentResource, long requestId,
                                           GenerateFileRequestBodyListener listener) {
        Application.get().startService(new Intent(Application.get(), MultipartFileGeneratorService.class)
                .putExtra(MultipartFileGeneratorService.EXTRA_ATTACHMENT_RESOURCE, attachmentResource)
                .putExtra(MultipartFileGeneratorService.EXTRA_MESSENGER,
                        new Messenger(new MultipartFileGeneratorHandler(listener)))
                .putExtra(MultipartFileGeneratorService.EXTRA_REQUEST_ID, requestId));
    }
}
