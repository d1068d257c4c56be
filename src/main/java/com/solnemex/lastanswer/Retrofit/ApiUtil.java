/*
 * Wraps each backend endpoint in a static fire-and-forget method that enqueues the call and posts
 * the outcome to the default EventBus. Subscribers choose what to handle by event class, so the
 * same model class carries both successes and failures. A failure is posted as a new instance
 * built with false and the error's localized message. A reply with a null body is sent through
 * onFailure, so every path ends in exactly one posted event. Two calls of the same method in
 * flight produce events of one type, which subscribers cannot tell apart.
 */
package com.solnemex.lastanswer.Retrofit;

import android.util.Log;

import com.google.gson.Gson;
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

import java.util.ArrayList;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Stateless; each method builds a fresh service proxy from ApiClient.getClient() and returns at
 * once, before any reply arrives.
 */
public class ApiUtil {

    /**
     * Uses the typed tuploadProfilePicture variant so the result can be posted as an
     * ImageUploadModel.
     */
    public static void uploadProfilePicture(String mobile, String name, MultipartBody.Part file) {
        Call<ImageUploadModel> call = ApiClient.getClient().create(ApiInterface.class).tuploadProfilePicture(mobile, name, file);
        call.enqueue(new Callback<ImageUploadModel>() {
            @Override
            public void onResponse(Call<ImageUploadModel> call, Response<ImageUploadModel> response) {
                // Logs the serialized body before the null check; Gson writes a null body as the
                // text "null".
                Log.e("TAG", "response 33: " + new Gson().toJson(response.body()));
                // A null body happens on non-2xx replies, because Retrofit then keeps the payload
                // in errorBody. Wrapping the reply in HttpException makes the message "HTTP " plus
                // code and status text, so a 404 is posted with a message such as "HTTP 404 Not
                // Found".
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<ImageUploadModel> call, Throwable t) {
                Log.e("TAG", "onFailure: "+t.toString() );
                // The third constructor argument is an empty string on failure.
                EventBus.getDefault().post(new ImageUploadModel(false, t.getLocalizedMessage(), ""));
            }
        });
    }

    /**
     * Subscribers receive a LoginResponseModel either way and must check its success flag.
     */
    public static void doLogin(String mobile, String password) {
        Call<LoginResponseModel> loginResponseModelCall = ApiClient.getClient().create(ApiInterface.class).doLogin(mobile, password);
        loginResponseModelCall.enqueue(new Callback<LoginResponseModel>() {
            @Override
            public void onResponse(Call<LoginResponseModel> call, Response<LoginResponseModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<LoginResponseModel> call, Throwable t) {
                // The failure event carries an empty list rather than null, so subscribers can
                // iterate it without a null check.
                EventBus.getDefault().post(new LoginResponseModel(false, t.getLocalizedMessage(), new ArrayList<>()));
            }
        });
    }

    /**
     * Takes mobile before password, but the interface wants password before mobile, so the
     * arguments are swapped at the call below.
     */
    public static void doRegister(String name, String mobile, String password) {
        Call<RegisterResponseModel> registerCall = ApiClient.getClient().create(ApiInterface.class).doRegister(name, password, mobile);
        registerCall.enqueue(new Callback<RegisterResponseModel>() {
            @Override
            public void onResponse(Call<RegisterResponseModel> call, Response<RegisterResponseModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<RegisterResponseModel> call, Throwable t) {
                // The data argument is null on failure, so subscribers must check the flag before
                // reading it.
                EventBus.getDefault().post(new RegisterResponseModel(false, t.getLocalizedMessage(), null));
            }
        });
    }

    /**
     * Posts a UserDataModel, whose data argument is null when the request fails.
     */
    public static void getUserData(String mobileNumber) {
        Call<UserDataModel> call = ApiClient.getClient().create(ApiInterface.class).getUserData(mobileNumber);
        call.enqueue(new Callback<UserDataModel>() {
            @Override
            public void onResponse(Call<UserDataModel> call, Response<UserDataModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<UserDataModel> call, Throwable t) {
                EventBus.getDefault().post(new UserDataModel(false, t.getLocalizedMessage(), null));
            }
        });
    }

    /**
     * The pwd argument goes to the server's "pwd" field.
     */
    public static void updateProfile(String mobileNumber, String name, String pwd) {
        Call<UpdateProfileModel> call = ApiClient.getClient().create(ApiInterface.class).updateProfile(mobileNumber, name, pwd);
        call.enqueue(new Callback<UpdateProfileModel>() {
            @Override
            public void onResponse(Call<UpdateProfileModel> call, Response<UpdateProfileModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<UpdateProfileModel> call, Throwable t) {
                EventBus.getDefault().post(new UpdateProfileModel(false, t.getLocalizedMessage(), null));
            }
        });
    }

    /**
     * Sends the push token to the server's saveFcmToken endpoint for this mobile number.
     */
    public static void saveToken(String mobileNumber, String token) {
        Call<FcmModel> call = ApiClient.getClient().create(ApiInterface.class).saveFcm(mobileNumber, token);
        call.enqueue(new Callback<FcmModel>() {
            @Override
            public void onResponse(Call<FcmModel> call, Response<FcmModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<FcmModel> call, Throwable t) {
                EventBus.getDefault().post(new FcmModel(false, t.getLocalizedMessage(), ""));
            }
        });
    }

    /**
     * Takes the password first, then the mobile, and passes them in the reverse order the
     * interface expects.
     */
    public static void passwordChange(String pass, String mobileNumber) {
        Call<PasswordModel> call = ApiClient.getClient().create(ApiInterface.class).passwordChange(mobileNumber, pass);
        call.enqueue(new Callback<PasswordModel>() {
            @Override
            public void onResponse(Call<PasswordModel> call, Response<PasswordModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<PasswordModel> call, Throwable t) {
                EventBus.getDefault().post(new PasswordModel(false, t.getLocalizedMessage(), ""));
            }
        });
    }

    public static void startChat(String mobile, String name, String msg) {
        // The status field is fixed at "1" for every chat started here.
        Call<StartChatModel> call = ApiClient.getClient().create(ApiInterface.class).startChat(mobile, name, msg, "1");
        call.enqueue(new Callback<StartChatModel>() {
            @Override
            public void onResponse(Call<StartChatModel> call, Response<StartChatModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<StartChatModel> call, Throwable t) {
                EventBus.getDefault().post(new StartChatModel(false, t.getLocalizedMessage(), ""));
            }
        });
    }

    public static void getChatHistory(String mobile) {
        Call<ChatHistoryModel> call = ApiClient.getClient().create(ApiInterface.class).getChatHistory(mobile);
        call.enqueue(new Callback<ChatHistoryModel>() {
            @Override
            public void onResponse(Call<ChatHistoryModel> call, Response<ChatHistoryModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<ChatHistoryModel> call, Throwable t) {
                // As with login, a failed history fetch posts an empty list, not null.
                EventBus.getDefault().post(new ChatHistoryModel(false, t.getLocalizedMessage(), new ArrayList<>()));
            }
        });
    }

    public static void chatDelete(String mobile, String chat_id) {
        Call<ChatDeleteModel> call = ApiClient.getClient().create(ApiInterface.class).chatDelete(mobile, chat_id);
        call.enqueue(new Callback<ChatDeleteModel>() {
            @Override
            public void onResponse(Call<ChatDeleteModel> call, Response<ChatDeleteModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<ChatDeleteModel> call, Throwable t) {
                // ChatDeleteModel is built with only the flag and the message.
                EventBus.getDefault().post(new ChatDeleteModel(false, t.getLocalizedMessage()));
            }
        });
    }

    /**
     * Despite the name, the result is posted as an event and is not returned.
     */
    public static void getCurrentChatId(String mobile) {
        Call<CurrentChatResponseModel> call = ApiClient.getClient().create(ApiInterface.class).getCurrentChatId(mobile);
        call.enqueue(new Callback<CurrentChatResponseModel>() {
            @Override
            public void onResponse(Call<CurrentChatResponseModel> call, Response<CurrentChatResponseModel> response) {
                if (response.body() == null) onFailure(call, new HttpException(response));
                else EventBus.getDefault().post(response.body());
            }

            @Override
            public void onFailure(Call<CurrentChatResponseModel> call, Throwable t) {
                EventBus.getDefault().post(new CurrentChatResponseModel(false, t.getLocalizedMessage(), ""));
            }
        });
    }
}
