/*
 * Declares the HTTP endpoints of the user and chat backend as a Retrofit service interface, used
 * by ApiUtil. Each method's relative path is resolved against the base URL of the Retrofit
 * instance that creates the proxy. Most endpoints send form-encoded fields, and the two image
 * uploads send multipart bodies. Every endpoint takes the user's mobile number. A returned Call
 * does nothing until it is enqueued or executed.
 */
package com.solnemex.lastanswer.Retrofit;

import com.solnemex.lastanswer.model.ChatDeleteModel;
import com.solnemex.lastanswer.model.ChatHistoryModel;
import com.solnemex.lastanswer.model.CurrentChatResponseModel;
import com.solnemex.lastanswer.model.FcmModel;
import com.solnemex.lastanswer.model.ImageUploadModel;
import com.solnemex.lastanswer.model.LoginResponseModel;
import com.solnemex.lastanswer.model.PasswordModel;
import com.solnemex.lastanswer.model.RegisterResponseModel;
import com.solnemex.lastanswer.model.StartChatModel;
import com.solnemex.lastanswer.model.UpdateProfileModel;
import com.solnemex.lastanswer.model.UserDataModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit builds the implementation at runtime, so each path, field name and return type here
 * must match what the server expects and returns.
 */
public interface ApiInterface {

    /**
     * Parameter order is name, password, mobile, while ApiUtil.doRegister takes name, mobile,
     * password and reorders them at the call.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<RegisterResponseModel> doRegister(@Field("name") String name,
                                           @Field("password") String password,
                                           @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("user/login")
    Call<LoginResponseModel> doLogin(@Field("mobile") String mobile,
                                     @Field("password") String password);

    @FormUrlEncoded
    @POST("user/getUserData")
    Call<UserDataModel> getUserData(@Field("mobile") String mobile);

    /**
     * The password is sent under the field name "pwd" here, unlike the "password" field used by
     * register, login and changePwd.
     */
    @FormUrlEncoded
    @POST("user/updateProfile")
    Call<UpdateProfileModel> updateProfile(@Field("mobile") String mobile,
                                           @Field("name") String name,
                                           @Field("pwd") String password);

    /**
     * Posts to the same endpoint as the method below, but the reply is read as an untyped Object
     * instead of ImageUploadModel.
     */
    @Multipart
    @POST("user/saveImage")
    Call<Object> uploadProfilePicture(@Part("mobile")String mobile,
                                      @Part("name")String name,
                                      @Part MultipartBody.Part file);

    /**
     * The unnamed file part must be a MultipartBody.Part, which carries its own form name and
     * filename; the two String parts are encoded by the configured converter.
     */
    @Multipart
    @POST("user/saveImage")
    Call<ImageUploadModel> tuploadProfilePicture(@Part("mobile")String mobile,
                                      @Part("name")String name,
                                      @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("user/saveFcmToken")
    Call<FcmModel> saveFcm(@Field("mobile") String mobile,
                           @Field("fcmToken") String fcm_token);

    @FormUrlEncoded
    @POST("user/changePwd")
    Call<PasswordModel> passwordChange(@Field("mobile") String mobile,
                                       @Field("password") String password);

    /**
     * ApiUtil.startChat always sends "1" as status.
     */
    @FormUrlEncoded
    @POST("user/startChat")
    Call<StartChatModel> startChat(@Field("mobile") String mobile,
                                   @Field("name") String name,
                                   @Field("msg") String msg,
                                   @Field("status") String status);

    @FormUrlEncoded
    @POST("user/getChatHistory")
    Call<ChatHistoryModel> getChatHistory(@Field("mobile") String mobile);

    /**
     * The chat id is sent under the snake_case field "chat_id".
     */
    @FormUrlEncoded
    @POST("user/deleteChat")
    Call<ChatDeleteModel> chatDelete(@Field("mobile") String mobile,
                                     @Field("chat_id") String chat_id);

    @FormUrlEncoded
    @POST("user/getCurrentChat")
    Call<CurrentChatResponseModel> getCurrentChatId(@Field("mobile") String mobile);
}
