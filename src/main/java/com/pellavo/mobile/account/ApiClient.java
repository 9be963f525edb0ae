/*
 * Static HTTP client for the account backend, plus an in-memory store of the signed-in user,
 * device identity, points, traffic packages and exchange rate. Every request goes through one
 * shared OkHttpClient whose cookie jar keys cookies by host. Methods that return a Response or
 * ApiResult block on execute(), while methods that take a ResponseCallback enqueue the call and
 * forward OkHttp's result. Every request sends the device id stored by setDeviceInfo, so that must
 * run first; bearer tokens come from callers, not from currentUser. The user, point and package
 * setters push each change to a single registered listener.
 */
package com.pellavo.mobile.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.util.AesUtil;
import com.pellavo.mobile.util.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = "";

    /**
     * Has the same two methods as OkHttp's Callback, so the async methods can pass OkHttp's call,
     * exception or response straight through; it is invoked on OkHttp's dispatcher thread, not the
     * main thread.
     */
    public interface ResponseCallback {
        void onFailure(Call call, IOException e);
        void onResponse(Call call, Response response);
    }

    /**
     * setCurrentUser notifies this listener first, with the new user on login or with no argument
     * on logout.
     */
    public interface AccountListener{
        void onLogin(UserAccount userInfo);
        void onLogout();
    }

    /**
     * Same shape as AccountListener; setCurrentUser notifies it right after AccountListener, so
     * both registered listeners see every change.
     */
    public interface LoginStateListener{
        void onLogin(UserAccount userInfo);
        void onLogout();
    }

    /**
     * Receives the same list reference that was passed to setTrafficPackages, not a copy.
     */
    public interface LadderListener {
        void onLadders(ArrayList<TrafficPackage> packages);
    }

    /**
     * Fired from setPointInfo each time point info is stored, whatever the value.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Assigned once in the static block; it is spliced into GET query strings and also put into
     * JSON bodies.
     */
    public static final String QUERY_PREFIX;

    /**
     * Keyed by host name only. Each response's cookie list replaces the whole entry for that host,
     * so cookies from earlier responses to the same host are dropped rather than merged. It is a
     * concurrent map because OkHttp calls the jar from its own worker threads.
     */
    private static Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();
    /**
     * A single instance shared by every request, so they all share its connection pool and the
     * cookie jar above.
     */
    private static OkHttpClient httpClient;

    /**
     * Guards only the currentUser reference; the other static fields are read and written without
     * it.
     */
    private static ReentrantReadWriteLock lock;
    private static UserAccount currentUser;
    private static PointInfo pointInfo;
    private static ArrayList<TrafficPackage> trafficPackages;
    private static ExchangeRate exchangeRate;
    private static DeviceId deviceInfo;
    private static String deviceId;

    private static AccountListener accountListener;
    private static LoginStateListener loginStateListener;
    private static LadderListener ladderListener;
    private static ReadyListener readyListener;

    /**
     * Derived in setCurrentUser: 0 when no user is set, 1 when the user reports isFormal(), and 2
     * otherwise.
     */
    private static int loginState;

    /**
     * AES key for the traffic-consumption body. It is read from manifest metadata here and read
     * again lazily in buildConsumeBody.
     */
    private static String consumeKeyIv = "";

    static {
        // Class initialisation calls MyApplication.getInstance(), so ApiClient must not be touched
        // before that object is available.
        QUERY_PREFIX = AppInfo.getQueryPrefix(MyApplication.getInstance());

        httpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // A null list from OkHttp is stored as-is; loadForRequest still copes
                        // because it treats a missing or null entry the same way.
                        cookieStore.put(httpUrl.host(), list);

                        if(list != null) {
                            for(int i = 0; i < list.size(); i++) {
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());

                        if(cookies != null) {
                            for(int i = 0; i < cookies.size(); i++) {
                            }
                        }

                        // Returns an empty list rather than null when a host has no cookies, so
                        // OkHttp always gets a list.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build();

        lock = new ReentrantReadWriteLock();
        currentUser = null;
        pointInfo = null;
        trafficPackages = null;
        exchangeRate = null;
        deviceInfo = null;
        deviceId = null;
        accountListener = null;
        loginStateListener = null;
        ladderListener = null;
        readyListener = null;
        loginState = 0;
        consumeKeyIv = PrefKeys.EMPTY;


        consumeKeyIv = PrefKeys.EMPTY;
        try {
            // Bundle.get returns null for a missing key, so consumeKeyIv can end up null here.
            // buildConsumeBody treats that as empty and retries the lookup.
            ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);

            if(appInfo != null && appInfo.metaData != null) {
                consumeKeyIv = (String) appInfo.metaData.get("CONSUME_KEY_IV");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread. The returned ApiResult has a Response whenever the server
     * answered, whatever the HTTP status. Any exception, including one thrown while building the
     * body, instead gives a null response and the exception's message.
     */
    public static ApiResult tempLogin(DeviceId deviceInfo) {
        try {
            String json = buildTempLoginBody(deviceInfo);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            Request request = new Request.Builder()
                    .url("https://backend.example/api/temp/login")
                    .post(body)
                    .build();
            okhttp3.Call call = httpClient.newCall(request);

            // An empty error string marks that a response arrived. Callers still have to check the
            // status and close the Response.
            return new ApiResult(call.execute(), PrefKeys.EMPTY);
        }  catch (Exception e) {
            e.printStackTrace();

            // getMessage() can be null, so the error string is not guaranteed to be non-empty on
            // failure.
            return new ApiResult(null, e.getMessage());
        }
    }

    /**
     * Blocking POST carrying the temporary token, authorised by the caller's bearer header.
     * Returns null on any exception; otherwise the caller owns the Response and must close it.
     */
    public static Response mergeTempUser(String bearerToken, String tempToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tempToken", tempToken);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent even if populating the JSON threw part-way; the body then holds only the fields set
        // before the failure.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/mergeTempUser")
                .header("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Asynchronous GET with no Authorization header. The callback receives OkHttp's result
     * unchanged, and a null callback simply discards it.
     */
    public static void requestCaptcha(final ResponseCallback callback) {
        // The query is QUERY_PREFIX, then "&devid=" and the stored id, then the current
        // millisecond time appended directly; EMPTY contributes nothing. If setDeviceInfo has not
        // run, the literal text "null" is sent as the id.
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/captcha" + query)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        // The response body is never read or closed here; that is left to the ResponseCallback.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "requestGraphicVerifyCode onFailure = " + e.getMessage());
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Asynchronous POST sending the email and the captcha the user typed, with the common device
     * fields. Like the other enqueue-based calls, it reports through the callback on OkHttp's
     * thread.
     */
    public static void requestEmailCode(String email, String captcha, final ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("captcha", captcha);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "requestEmailVerifyCodeJSONObject.toString() = " + jsonObject.toString());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/code")
                .post(body)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Asynchronous registration POST, combining the email, password and emailed code with
     * registerPlatform set to "android".
     */
    public static void register(String email, String pass, String emailcode, final ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", pass);
            jsonObject.put("code", emailcode);
            jsonObject.put("registerPlatform", "android");
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/register")
                .post(body)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Asynchronous login POST. The captcha from requestCaptcha goes under "captcha", and platform
     * is fixed to "android".
     */
    public static void login(String email, String pass, String vcode, final ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", pass);
            jsonObject.put("captcha", vcode);
            jsonObject.put("platform", "android");
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/login")
                .post(body)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Asynchronous POST that sends the email and captcha to request a password-reset code.
     */
    public static void requestResetPasswordCode(String email, String vcode, final ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("captcha", vcode);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/resetPwdEmailCode")
                .post(body)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Asynchronous POST that sets a new password, using the code obtained from
     * requestResetPasswordCode.
     */
    public static void resetPassword(String email, String pass, String emailcode, final ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", pass);
            jsonObject.put("code", emailcode);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/resetPassword")
                .post(body)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Blocking GET with the bearer header and the same query string as requestCaptcha. Returns
     * null on any exception; a non-null Response must be closed by the caller.
     */
    public static Response getUserInfo(String bearerToken) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/info" + query)
                .header("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking authorised GET of the traffic endpoint, built and failing exactly like getUserInfo.
     */
    public static Response getTraffic(String bearerToken) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/traffic" + query)
                .header("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking authorised GET of the keep-alive endpoint, with the same null-on-exception contract
     * as getUserInfo.
     */
    public static Response keepAlive(String bearerToken) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/keepAlive" + query)
                .header("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Asynchronous form of fetchLaddersSync. Both build an identical request, so a change to one
     * URL or query should be made in both.
     */
    public static void fetchLadders(String bearerToken, final ResponseCallback callback) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/ladders" + query)
                .header("Authorization", bearerToken)
                .build();
        okhttp3.Call call = httpClient.newCall(request);

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if(callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                if(callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Blocking version that wraps the outcome in an ApiResult, so a failure carries the exception
     * message instead of a bare null.
     */
    public static ApiResult fetchLaddersSync(String bearerToken) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/ladders" + query)
                .header("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            Response response = call.execute();

            return new ApiResult(response, PrefKeys.EMPTY);
        } catch (Exception e) {
            e.printStackTrace();

            return new ApiResult(null, e.getMessage());
        }
    }

    /**
     * Blocking POST whose body is the encrypted envelope from buildConsumeBody; the bearer token
     * goes both in the header and inside the encrypted payload. Exceptions from the call are
     * swallowed without logging and return null.
     */
    public static Response consumeTraffic(String bearerToken, long quantity) {
        // forceReduce is always true from here, and the timestamp is taken at call time.
        String dataEncryption = buildConsumeBody(bearerToken, quantity, true, System.currentTimeMillis());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), dataEncryption);
        Request request = new Request.Builder()
                .url("https://backend.example/api/consumeTraffic")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();

        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blocking POST sending a plain, unencrypted quantity with the common device fields. Returns
     * null on any exception.
     */
    public static Response addPermanentTraffic(String bearerToken, long quantity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("quantity", quantity);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/recharge/permanentTraffic")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The query string is appended after "?platform=mobile", so QUERY_PREFIX follows an existing
     * parameter here.
     */
    public static Response getRate(String bearerToken) {
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/rate?platform=mobile" + query)
                .addHeader("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blocking POST that sends the receiver account, name and amount along with the user's email
     * and uid. Returns null on any exception, with no logging.
     */
    public static Response withdraw(String bearerToken, String email, String uid, String account, String name, long amount) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("uid", uid);
            jsonObject.put("receiver_account", account);
            jsonObject.put("receiver_name", name);
            jsonObject.put("amount", amount);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/wiipay/withdrawal?platform=mobile")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The deviceId parameter shadows the static field. The parameter goes under "deviceId", and
     * the explicit ApiClient.deviceId qualifier is what puts the stored hashed id under "devid".
     */
    public static Response queryOrderStatus(String bearerToken, String deviceId, String outTradeNo, String payType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("outTradeNo", outTradeNo);
            jsonObject.put("payType", payType);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("", "android");
            jsonObject.put("", QUERY_PREFIX);
            jsonObject.put("devid", ApiClient.deviceId);
            jsonObject.put("", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/kj/queryOrderStatus?platform=mobile")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unlike most bodies, this one carries no platform, prefix or timestamp fields, only the order
     * details and the two device ids.
     */
    public static Response createRechargeOrder(String bearerToken, String deviceId, String plan, String payType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("plan", plan);
            jsonObject.put("payType", payType);
            // Qualified for the same reason as in queryOrderStatus: the parameter named deviceId
            // hides the static field.
            jsonObject.put("devid", ApiClient.deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/kj/createOrder?platform=mobile")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * This GET carries only platform and devid in its URL, with no QUERY_PREFIX and no timestamp.
     */
    public static Response fetchPackages(String bearerToken) {
        Request request = new Request.Builder()
                .url("https://backend.example/api/v2/pay/packages?platform=mobile&devid=" + deviceId)
                .addHeader("Authorization", bearerToken)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blocking POST with the package id, pay type and stored device id. Returns null on any
     * exception.
     */
    public static Response createPayment(String bearerToken, String packageId, String payType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageId", packageId);
            jsonObject.put("payType", payType);
            jsonObject.put("devid", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url("https://backend.example/api/v2/pay/create?platform=mobile")
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * POST that sends a JSON body and also the common query string on the URL. In the body,
     * "deviceId" comes from the parameter, while the URL's devid is the stored hashed id.
     */
    public static Response getPaidPackages(String bearerToken, String deviceId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("queryUserType", "device_id");
            // pnamePrefix is always sent as an empty string.
            jsonObject.put("pnamePrefix", PrefKeys.EMPTY);
            jsonObject.put("deviceId", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        String query = PrefKeys.EMPTY + QUERY_PREFIX + "&devid=" + ApiClient.deviceId;
        query += PrefKeys.EMPTY + System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://backend.example/api/v2/pay/packages/paid" + query)
                .addHeader("Authorization", bearerToken)
                .post(body)
                .build();
        try {
            okhttp3.Call call = httpClient.newCall(request);
            return call.execute();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Must run before any request, because every request reads the cached deviceId. A null info
     * throws before either field changes.
     */
    public static void setDeviceInfo(DeviceId info) {
        deviceInfo = info;
        deviceId = info.getHashedId();
    }

    /**
     * Returns whatever setDeviceInfo stored, or null if it has not been called.
     */
    public static DeviceId getDeviceInfo() {
        return deviceInfo;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Only the assignment runs under the write lock. loginState and the listener calls read
     * currentUser afterwards, and run on the caller's thread.
     */
    public static void setCurrentUser(UserAccount user) {
        lock.writeLock().lock();
        currentUser = user;
        lock.writeLock().unlock();

        // Example: a user whose isFormal() returns false gives loginState 2; passing null gives 0.
        if(currentUser == null) {
            loginState = 0;
        } else {
            if(currentUser.isFormal()) {
                loginState = 1;
            } else {
                loginState = 2;
            }
        }

        // AccountListener is always notified before LoginStateListener. A listener that throws
        // stops the second one from being called.
        if(accountListener != null) {
            if(currentUser != null) {
                accountListener.onLogin(currentUser);
            } else {
                accountListener.onLogout();
            }
        }

        if(loginStateListener != null) {
            if(currentUser != null) {
                loginStateListener.onLogin(currentUser);
            } else {
                loginStateListener.onLogout();
            }
        }
    }

    /**
     * Takes the read lock only to copy the reference; the returned object is shared, not copied.
     */
    public static UserAccount getCurrentUser() {
        lock.readLock().lock();
        UserAccount user = currentUser;
        lock.readLock().unlock();
        return user;
    }

    /**
     * commit() writes to disk synchronously, and its success flag is ignored. A null argument
     * stores null for that key.
     */
    public static void saveUser(Context context, String id, String token, String email) {
        SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PrefKeys.KEY_USER_ID, id);
        editor.putString(PrefKeys.KEY_TOKEN, token);
        editor.putString(PrefKeys.KEY_EMAIL, email);
        editor.commit();
    }

    /**
     * Never returns null. When nothing was saved, id, token and email are all null, and the last
     * constructor argument is always false whatever was stored.
     */
    public static UserAccount loadUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREF_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PrefKeys.KEY_USER_ID, null);
        String token = prefs.getString(PrefKeys.KEY_TOKEN, null);
        String email = prefs.getString(PrefKeys.KEY_EMAIL, null);

        return new UserAccount(id, token, email, false);
    }

    public static int getLoginState() {
        return loginState;
    }

    /**
     * Notifies readyListener on every call, including when info is null.
     */
    public static void setPointInfo(PointInfo info) {
        pointInfo = info;

        if(readyListener != null) {
            readyListener.onReady();
        }
    }

    public static PointInfo getPointInfo() {
        return pointInfo;
    }

    /**
     * Stores and forwards the caller's list itself, so later changes to it by the caller show up
     * here too.
     */
    public static void setTrafficPackages(ArrayList<TrafficPackage> packages) {
        trafficPackages = packages;

        if(ladderListener != null) {
            ladderListener.onLadders(trafficPackages);
        }
    }

    public static ArrayList<TrafficPackage> getTrafficPackages() {
        return trafficPackages;
    }

    public static void setExchangeRate(ExchangeRate rate) {
        exchangeRate = rate;
    }

    public static ExchangeRate getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Builds a two-layer body. The inner JSON, holding the hashed id and the two device parts, is
     * AES-encrypted with the TEMP_LOGIN_KEY_IV metadata value and placed under "encrypted" in an
     * outer JSON that also carries the plain device fields.
     */
    public static String buildTempLoginBody(DeviceId deviceInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", deviceInfo.getHashedId());
            jsonObject.put("macAddr", deviceInfo.getFirstPart());
            jsonObject.put("harddiskId", deviceInfo.getSecondPart());

            // Stays empty if the package lookup fails; if the metadata lacks the key, it becomes
            // null.
            String appKey = PrefKeys.EMPTY;
            try {
                ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);

                if(appInfo != null && appInfo.metaData != null) {
                    appKey = (String) appInfo.metaData.get("TEMP_LOGIN_KEY_IV");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            JSONObject jsonObject2 = new JSONObject();

            String dataEncryption = AesUtil.encrypt(jsonObject.toString(), appKey);

            jsonObject2.put("encrypted", dataEncryption);
            jsonObject2.put("registerPlatform", "android");
            jsonObject2.put("", "android");
            jsonObject2.put("", QUERY_PREFIX);
            // The outer devid comes from the static field, not from this method's deviceInfo
            // argument, so it reflects whatever setDeviceInfo last stored.
            jsonObject2.put("devid", deviceId);
            jsonObject2.put("", System.currentTimeMillis());

            return jsonObject2.toString();
        } catch (Exception ex) {
            ex.printStackTrace();

            // On any failure, including a null deviceInfo or an encryption error, the result is
            // "{}", which tempLogin still sends.
            return new JSONObject().toString();
        }
    }

    /**
     * The token, quantity, flag and timestamp are serialised, AES-encrypted with consumeKeyIv and
     * sent under "verfiyField", next to the plain common fields. Returns null if anything throws.
     */
    public static String buildConsumeBody(String bearerToken, long quantity, boolean forceReduce, long stamps) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", bearerToken);
            jsonObject.put("quantity", quantity);
            jsonObject.put("forceReduce", forceReduce);
            jsonObject.put("timestamps", stamps);

            JSONObject jsonObject2 = new JSONObject();

            // reload the key from the manifest metadata when it is empty or "9527"
            if(TextUtils.isEmpty(consumeKeyIv) || "9527".equals(consumeKeyIv)) {
                try {
                    ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager().getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);

                    if(appInfo != null && appInfo.metaData != null) {
                        consumeKeyIv = (String) appInfo.metaData.get("CONSUME_KEY_IV");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The key must be in place at this point; the reload above changes consumeKeyIv for
            // all later calls too.
            String dataEncryption = AesUtil.encrypt(jsonObject.toString(), consumeKeyIv);

            // The server field name is spelled exactly as written, so it must not be corrected on
            // the client alone.
            jsonObject2.put("verfiyField", dataEncryption);
            jsonObject2.put("", "android");
            jsonObject2.put("", QUERY_PREFIX);
            jsonObject2.put("devid", deviceId);
            jsonObject2.put("", System.currentTimeMillis());

            return jsonObject2.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only reached when the try block threw.
        return null;
    }

    /**
     * Each listener slot holds a single listener. Setting a new one replaces the old one, and
     * passing null stops notifications.
     */
    public static void setAccountListener(AccountListener listener) {
        accountListener = listener;
    }

    public static void setLoginStateListener(LoginStateListener listener) {
        loginStateListener = listener;
    }

    public static void setLadderListener(LadderListener listener) {
        ladderListener = listener;
    }

    public static void setReadyListener(ReadyListener listener) {
        readyListener = listener;
    }
}
