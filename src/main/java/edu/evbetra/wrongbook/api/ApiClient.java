/*
 * Holds one process-wide ApiService built by Retrofit with Gson conversion and an RxJava2 call
 * adapter. init must run before getService, because it stores the context used for the cache
 * directory and the session lookup and then builds the service; until then getService returns
 * null. The host comes from a stored preference when present, otherwise from the default, and
 * baseUrl is rebuilt from it. The first handler given to the client builder reads the session id
 * from preferences each time it runs, so a new login needs no rebuild.
 */
package edu.evbetra.wrongbook.api;

import android.content.Context;
import android.text.TextUtils;

import edu.evbetra.library.model.StatusCode;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput;
import edu.evbetra.wrongbook.model.output.CustomSimilarQuestionOutput;
import edu.evbetra.wrongbook.model.output.CustomSubjectsOutput;
import edu.evbetra.wrongbook.model.output.GradeOutput;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.model.output.QiniuTokenOutput;
import edu.evbetra.wrongbook.model.output.QuestionAddOutput;
import edu.evbetra.wrongbook.model.output.QuestionCountOutput;
import edu.evbetra.wrongbook.model.output.QuestionExportOutput;
import edu.evbetra.wrongbook.model.output.SubjectAddOutput;
import edu.evbetra.wrongbook.model.output.SystemQuestionOutput;
import edu.evbetra.wrongbook.model.output.SystemSimilarQuestionOutput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;
import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * API
 */
public class ApiClient {

    /**
     * Null until init runs; each init call replaces it.
     */
    private static ApiService apiService;
    /**
     * Set by init and read by buildHttpClient and the session handler, so it must be set before
     * either runs.
     */
    private static Context appContext;

    public static String imageBaseUrl = "http://cdn.service.example/";
    public static String host = "www.service.example";
    public static String baseUrl = "https://" + host + "/api/";

    public static ApiService getService() {
        return apiService;
    }

    public static void init(Context context) {
        appContext = context;
        // The local shadows the static field, hence the explicit ApiClient.host below.
        String host = PreferenceUtils.getString(context, PreferenceUtils.webServerKey);
        if (!TextUtils.isEmpty(host)) {
            ApiClient.host = host;
            baseUrl = "https://" + ApiClient.host + "/api/";
        }

        // Built after the host check so Retrofit sees the final baseUrl; calling init again
        // rebuilds with the current preferences.
        createService();
    }

    private static void createService() {
        Retrofit retrofit = buildRetrofit();
        apiService = retrofit.create(ApiService.class);
    }

    private static Retrofit buildRetrofit() {
        // baseUrl is read here at build time, so later changes to the static field do not affect
        // an existing service.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(buildHttpClient())
                .build();
    }

    private static OkHttpClient buildHttpClient() {
        // A directory named http under the app cache dir; appContext must already be non-null.
        File cacheFile = new File(appContext.getCacheDir(), "http");
        // 1024 * 1024 * 10 = 10485760 is passed along with that directory.
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10);
        return new OkHttpClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {

                        String url = chain.request().url().toString();

                        // Read on every call with an empty default, so before login the Cookie
                        // value has nothing after sessionid=.
                        String sessionId = PreferenceUtils.getString(appContext, PreferenceKeys.sessionIdKey, "");
                        // Literal backslash-u003d sequences in the URL text are replaced with %3d
                        // before the request is rebuilt with the Cookie header.
                        Request request = chain.request().newBuilder()
                                .addHeader("Cookie", "sessionid=" + sessionId)
                                .url(url.replace("\\u003d", "%3d"))
                                .build();
                        return chain.proceed(request);
                    }
                })
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        String cacheControl = request.cacheControl().toString();
                        if (TextUtils.isEmpty(cacheControl)) {
                            cacheControl = "public, max-age=60*10";
                        }
                        request.newBuilder()
                                .header("Cache-Control", cacheControl)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(cache)
                .build();
    }

    /**
     * Retrofit turns each annotated method into a call relative to baseUrl; paths have no leading
     * slash, so the /api/ prefix is kept. Many operations share the yj_elephant path and differ
     * only by the params map, so the caller's map, as with the action query fixed in
     * getGradeRange, decides what the server does.
     */
    public interface ApiService {

        // 退出
        @POST("student/mobile/logout/")
        Observable<BaseOutput> logout();

        // 检测用户是否存在
        @GET("student/register?action=checkuserexists")
        Observable<BaseOutput> checkUserExists(@Query("username") String username);

        /**
         * Each argument becomes a form field with the named key in the request body.
         */
        @FormUrlEncoded
        @POST("utils/password/")
        Observable<BaseOutput> resetPassword(@Field("action") String action, @Field("username") String username, @Field("smscode") String smscode, @Field("password") String password,
                                          @Field("user_type") String user_type);

        /**
         * Logged-in password change (ChangePasswordInput: action=changeuserpassword, oldpassword,
         * newpassword), posted to the same path as resetPassword.
         */
        @FormUrlEncoded
        @POST("utils/password/")
        Observable<BaseOutput> changePassword(@FieldMap Map<String, String> params);

        @GET("sms/sendcode/")
        Observable<BaseOutput> sendSmsCode(@QueryMap Map<String, String> params);

        @GET("sms/checkcode/")
        Observable<BaseOutput> checkSmsCode(@QueryMap Map<String, String> params);

        @GET("utils/password/")
        Observable<BaseOutput> getPasswordResetInfo(@QueryMap Map<String, String> params);

        /**
         * Returns the same LoginOutput type as login.
         */
        @FormUrlEncoded
        @POST("student/mobile/register/")
        Observable<LoginOutput> register(@FieldMap Map<String, String> params);

        // 获取题目列表
        @GET("student/mobile/yj_elephant/")
        Observable<CustomQuestionOutput> getCustomQuestions(@QueryMap Map<String, String> params);

        // 系统题目列表
        @GET("student/mobile/yj_elephant/")
        Observable<SystemQuestionOutput> getSystemQuestions(@QueryMap Map<String, String> params);

        // 系统相似题列表
        @GET("student/yj_questions/{qtype}/")
        Observable<SystemSimilarQuestionOutput> getSystemSimilarQuestions(@Path("qtype") String qtype, @QueryMap Map<String, String> params);

        //自定义题的相似题
        @GET("student/mobile/yj_elephant/")
        Observable<CustomSimilarQuestionOutput> getCustomSimilarQuestions(@QueryMap Map<String, String> params);

        @FormUrlEncoded
        @POST("student/mobile/yj_elephant/")
        Observable<BaseOutput> updateQuestion(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("student/mobile/yj_elephant/")
        Observable<BaseOutput> updateQuestionInfo(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("student/mobile/yj_elephant/")
        Observable<QuestionExportOutput> exportQuestions(@FieldMap Map<String, String> params);

        /**
         * saveSetting and updateSetting post to the same path; only the field map tells them
         * apart.
         */
        @FormUrlEncoded // 保存用户设置
        @POST("student/setting/")
        Observable<BaseOutput> saveSetting(@FieldMap Map<String, String> params);

        @FormUrlEncoded // 更新用户设置
        @POST("student/setting/")
        Observable<BaseOutput> updateSetting(@FieldMap Map<String, String> params);

        @FormUrlEncoded // 保存做题记录
        @POST("student/mobile/yj_elephant/")
        Observable<BaseOutput> saveQuestionRecord(@FieldMap Map<String, String> params);

        @FormUrlEncoded // 添加自定义科目
        @POST("student/mobile/yj_elephant/")
        Observable<SubjectAddOutput> addSubject(@FieldMap Map<String, String> params);

        @FormUrlEncoded // 更新错题标签
        @POST("student/mobile/yj_elephant/")
        Observable<BaseOutput> updateQuestionTag(@FieldMap Map<String, String> params);

        @GET("student/mobile/yj_elephant/")
        Observable<UserInfoOutput> getUserInfo(@QueryMap Map<String, String> params);

        /**
         * The only PUT; fields go in a form-encoded body.
         */
        @FormUrlEncoded // 更新用户信息
        @PUT("student/mobile/yj_students/")
        Observable<BaseOutput> updateStudentInfo(@FieldMap Map<String, String> params);

        // 获取自定义科目
        @GET("student/mobile/yj_elephant/")
        Observable<CustomSubjectsOutput> getCustomSubjects(@QueryMap Map<String, String> params);

        // 获取年级范围
        @GET("student/mobile/yj_elephant/?action=m_elephant_grade_range")
        Observable<GradeOutput> getGradeRange();

        @GET("news/qiniu/")
        Observable<QiniuTokenOutput> getQiniuToken(@QueryMap Map<String, String> params);

        @FormUrlEncoded
        @POST("student/mobile/login/")
        Observable<LoginOutput> login(@FieldMap Map<String, String> params);

        /**
         * Retrofit does not allow a body on DELETE by default, so hasBody = true is required for
         * these form fields.
         */
        @FormUrlEncoded // 删除错题
        @HTTP(method = "DELETE", path = "student/mobile/yj_elephant/", hasBody = true)
        Observable<BaseOutput> deleteQuestions(@FieldMap Map<String, String> params);

        /**
         * The id becomes a path segment and the map adds form fields; deleteCustomQuestion below
         * sends the same shape.
         */
        @FormUrlEncoded // 删除错题
        @HTTP(method = "DELETE", path = "student/mobile/yj_elephant/{question_id}/", hasBody = true)
        Observable<BaseOutput> deleteQuestion(@Path("question_id") String questionId, @FieldMap Map<String, String> params);

        @FormUrlEncoded
        @HTTP(method = "DELETE", path = "student/mobile/yj_elephant/{question_id}/", hasBody = true)
        Observable<BaseOutput> deleteCustomQuestion(@Path("question_id") String questionId, @FieldMap Map<String, String> params);

        @GET("student/mobile/yj_elephant/")
        Observable<QuestionCountOutput> getQuestionCount(@QueryMap Map<String, String> params);

        /**
         * Maps to StatusCode from the shared library rather than a BaseOutput subclass.
         */
        @GET("open/version/")
        Observable<StatusCode> checkAppVersion(@QueryMap Map<String, String> params);

        /**
         * addQuestion and addSimilarQuestion share the path and output type; the params decide
         * which is done.
         */
        @FormUrlEncoded
        @POST("student/mobile/yj_elephant/")
        Observable<QuestionAddOutput> addQuestion(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("student/mobile/yj_elephant/")
        Observable<QuestionAddOutput> addSimilarQuestion(@FieldMap Map<String, String> params);
    }

}
