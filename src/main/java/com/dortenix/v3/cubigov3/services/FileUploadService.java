/*
 * Retrofit declarations for provider and channel lookups that return raw JSON arrays, and for
 * multipart file and image uploads scoped by a CommunityUuid header. Each call takes the full
 * Authorization value, which callers build as "Bearer " plus the token.
 */
package com.dortenix.v3.cubigov3.services;

import com.google.gson.JsonArray;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FileUploadService {
    @GET("Providers")
    Call<JsonArray> getProviders(@Header("Authorization") String Authorization);

    /**
     * providerUuid goes out as a query parameter; the caller passes the first provider ID from
     * getProviders.
     */
    @GET("profile/channels")
    Call<JsonArray> getChannels(@Header("Authorization") String Authorization, @Query("providerUuid") String providerUuid);

    @Multipart
    @POST("Resources/UploadFile")
    Call<ResponseBody> uploadFile(@Header("Authorization") String Authorization, @Header("CommunityUuid") String communityUuid, @Part MultipartBody.Part files);

    @Multipart
    @POST("Resources/UploadImage")
    Call<ResponseBody> uploadImage(@Header("Authorization") String Authorization, @Header("CommunityUuid") String communityUuid, @Part MultipartBody.Part image);
}
