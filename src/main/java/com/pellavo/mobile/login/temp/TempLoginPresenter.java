/*
 * Runs a temporary-account login on a background thread and reports the outcome to an
 * ActivityCallback. The presenter builds one LoginTask when it is constructed. start() executes
 * that task, and stop() detaches the view and drops the task. The task holds the presenter only
 * weakly. Its login() picks a stored device id, calls the temp-login API and parses the JSON
 * reply. On success it fetches points, traffic and exchange rates with the new token and sets the
 * temporary user as current. It then checks whether a saved regular account's token still works,
 * and keeps that account only if it does. The result travels back as a SessionInfo: a non-empty
 * token means success, and otherwise its message is shown as the error.
 */
package com.pellavo.mobile.login.temp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.arialyy.aria.core.Aria;
import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ApiResult;
import com.pellavo.mobile.account.ExchangeRate;
import com.pellavo.mobile.account.PointInfo;
import com.pellavo.mobile.account.SessionInfo;
import com.pellavo.mobile.account.SessionInfo.TrafficQuota;
import com.pellavo.mobile.account.TempAccount;
import com.pellavo.mobile.account.TrafficPackage;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.callback.ActivityCallback;
import com.pellavo.mobile.presenter.PresenterLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presenter whose context and view the task reaches only through getContext() and the show*
 * helpers.
 */
public class TempLoginPresenter implements PresenterLifecycle {
    private static final String TAG = "TempLoginPresenter";
    /**
     * Read on the task's background thread through getContext(). stop() never clears it, so it
     * stays referenced as long as the presenter does.
     */
    private Context context = null;
    /**
     * Set to null by stop(). Every show* helper checks for null, so callbacks that arrive after
     * stop() are silently dropped.
     */
    private ActivityCallback view = null;
    /**
     * Created once in the constructor. An AsyncTask can be executed only once, so start() works a
     * single time per presenter.
     */
    private LoginTask loginTask = null;

    public TempLoginPresenter(Context context, ActivityCallback view) {
        this.context = context;
        this.view = view;
        // The task receives only a weak reference to this presenter, so a running task does not by
        // itself keep the presenter reachable.
        loginTask = new LoginTask(this);
    }

    @Override
    public void start() {
        // execute() with no arguments gives doInBackground an empty array, which login ignores.
        // This must come before stop(), because stop() sets loginTask to null.
        loginTask.execute();
    }

    @Override
    public void stop() {
        // The running task is not cancelled. Its background work continues, and its results are
        // discarded by the view null checks.
        view = null;
        loginTask = null;
    }

    private Context getContext() {
        return context;
    }

    private void showProgress() {
        if (view != null) view.showLoading();
    }

    private void showResult(SessionInfo sessionInfo) {
        if (view != null) view.onLoginSuccess(sessionInfo);
    }

    private void showError(String error) {
        if (view != null) view.onLoginFailed(error);
    }

    private void showTip(String msg){
        if (view != null) view.showMessage(msg);
    }

    /**
     * Static nested class, so it holds no implicit reference to the presenter. owner.get() is
     * checked again at each step because the presenter may be collected while the login runs.
     */
    static class LoginTask extends AsyncTask<String, String, SessionInfo> {
        private WeakReference<TempLoginPresenter> owner = null;

        public LoginTask(TempLoginPresenter pres) {
            owner = new WeakReference<TempLoginPresenter>(pres);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading state is shown before
            // any network call.
            if (owner.get() != null) {
                owner.get().showProgress();
            }
        }

        @Override
        protected SessionInfo doInBackground(String[] objects) {
            // Runs off the main thread. The array holds the arguments given to execute(), which
            // start() leaves empty.
            return login(objects);
        }

        @Override
        protected void onPostExecute(SessionInfo sessionInfo) {
            handleResult(sessionInfo);
        }

        /**
         * Turns the session into exactly one callback. A non-empty token means success. Otherwise
         * the session's message goes to showError, or the generic failure text if that message is
         * empty. A null session also gets the generic text. If the presenter has been collected,
         * nothing is shown.
         */
        protected void handleResult(SessionInfo sessionInfo) {
            super.onPostExecute(sessionInfo);
            if (owner.get() != null) {
                if (sessionInfo != null) {
                    if (!TextUtils.isEmpty(sessionInfo.getToken())) {
                        owner.get().showResult(sessionInfo);
                    } else {
                        owner.get().showError(TextUtils.isEmpty(sessionInfo.getMessage()) ? "临时账号登录失败" : sessionInfo.getMessage());
                    }
                } else {
                    owner.get().showError("临时账号登录失败");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String[] objects) {
            handleProgress(objects);
        }

        protected void handleProgress(String[] objects) {
            // login never calls publishProgress, so this only passes through to the base class.
            super.onProgressUpdate(objects);
        }

        @Override
        protected void onCancelled(SessionInfo sessionInfo) {
            handleCancel(sessionInfo);
        }

        protected void handleCancel(SessionInfo sessionInfo) {
            // Cancellation only reaches the base class and makes no view callback, so a cancelled
            // login shows neither success nor failure.
            super.onCancelled(sessionInfo);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Every branch that completes assigns a SessionInfo: one carrying a token on success, and
         * one carrying only a message on each failure path. Device ids are looked up in order: the
         * stored temp account, then the wifi account, then the general account.
         */
        protected SessionInfo login(String[] params) {
            SessionInfo session = null;
            if (owner.get() != null && owner.get().getContext() != null) {
                Context context = owner.get().getContext();
                DeviceId deviceId = TempAccount.readTempAccount(context);
                // Stays true only when the first lookup found an id. For any id taken from a
                // fallback source, existTempAccount becomes false, so that id is later written
                // back as the temp account.
                boolean existTempAccount = true;
                if (deviceId == null) {
                    deviceId = TempAccount.readWifiAccount(context);
                    if (deviceId == null) {
                        deviceId = TempAccount.readAccount(context);
                    }
                    existTempAccount = false;
                }
                // A null response inside the result means no HTTP reply was received, and the
                // result's error text becomes the session message.
                ApiResult result = ApiClient.tempLogin(deviceId);
                if (result.getResponse() != null) {
                    Response rsp = result.getResponse();
                    if (rsp.isSuccessful()) {
                        try {
                            // The body is read once into a string. A missing "code" or "data" key,
                            // or malformed JSON, goes to the outer catch and yields the generic
                            // failure.
                            String str = rsp.body().string();
                            JSONObject json = new JSONObject(str);
                            int code = json.getInt("code");
                            switch (code) {
                                case 0: {
                                    // "data" arrives as a string holding JSON, so it is parsed a
                                    // second time.
                                    JSONObject data = new JSONObject(json.getString("data"));
                                    String token = data.getString("token");
                                    if (!TextUtils.isEmpty(token)) {
                                        TrafficQuota quota = null;
                                        // The new-user quota is optional. A missing object, a
                                        // missing field, a parse error, or a quantity or expire
                                        // that is not positive all leave quota null, and the login
                                        // still succeeds. For example, quantity 0 with expire 5
                                        // gives a null quota.
                                        if (data.has("newTempUserTraffic")) {
                                            JSONObject trafficQuota = null;
                                            try {
                                                trafficQuota = data.getJSONObject("newTempUserTraffic");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (trafficQuota != null && trafficQuota.has("quantity") && trafficQuota.has("expire")) {
                                                try {
                                                    long q = trafficQuota.getLong("quantity");
                                                    long exp = trafficQuota.getLong("expire");
                                                    if (q > 0 && exp > 0) {
                                                        quota = new TrafficQuota(q, exp);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        session = new SessionInfo(token, quota);
                                        // Reporting errors are caught here so they cannot turn a
                                        // successful login into a failure.
                                        try {
                                            ZhugeEventReporter.reportAppStartSuccess(MyApplication.getInstance());
                                            ZhugeEventReporter.identifyUser(MyApplication.getInstance(), deviceId.getHashedId());
                                            ZhugeEventReporter.setUserType(MyApplication.getInstance(), "TEMP");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // All three queries run with the temp token even if an
                                        // earlier one fails, and a single tip is shown if any of
                                        // them returned false. As side effects, they store points,
                                        // traffic packages and the exchange rate in ApiClient.
                                        boolean pointOk = queryPoints(context, token);
                                        boolean trafficOk = applyTraffic(context, token);
                                        boolean rateOK = queryPayConfig(context, token);
                                        if (owner.get() != null && (!pointOk || !trafficOk || !rateOK)) {
                                            owner.get().showTip("获取积分流量失败");
                                        }
                                        // The temporary user becomes current before the saved
                                        // regular account is checked, and it stays current unless
                                        // that check succeeds.
                                        ApiClient.setCurrentUser(new UserAccount(deviceId.getHashedId(), token, "", true));
                                        ApiClient.setDeviceInfo(deviceId);
                                        // Persists the id only when it came from a fallback
                                        // source, so later runs find it on the first lookup.
                                        if (!existTempAccount) {
                                            TempAccount.writeTempAccount(MyApplication.getInstance(), deviceId);
                                        }
                                        // Only a device id whose getUnique() is true is also
                                        // synced to storage.
                                        if (deviceId.getUnique()) {
                                            TempAccount.syncAccountToStorage(deviceId);
                                        }
                                        // Reads back the saved regular account. Its token, held in
                                        // pass, drives the check below.
                                        UserAccount userAccount = ApiClient.loadUser(context);
                                        userAccount.getEmail();
                                        String pass = userAccount.getToken();
                                        userAccount.getAccountName();
                                        boolean loginOk = false;
                                        // a saved regular account exists: keep it signed in only if its token still works
                                        if (!TextUtils.isEmpty(userAccount.getToken())) {
                                            // The logout event is reported whenever a saved token
                                            // exists, before the check's outcome is known.
                                            ZhugeEventReporter.reportLogout(MyApplication.getInstance());
                                            // The saved token counts as live if any of the three
                                            // queries succeeds with it. The || stops at the first
                                            // success, so later queries are skipped. Successful
                                            // queries overwrite the temp account's points, traffic
                                            // or rate in ApiClient. After that, getUserInfo is
                                            // called again: code 10015 leaves loginOk false, and
                                            // any other code makes the saved account current. A
                                            // parse error also leaves it false.
                                            if (queryPoints(context, pass) || applyTraffic(context, pass) || queryPayConfig(context, pass)) {
                                                Response response = ApiClient.getUserInfo(pass);
                                                if (response != null && response.isSuccessful()) {
                                                    try {
                                                        String rt = response.body().string();
                                                        JSONObject js = new JSONObject(rt);
                                                        int err = js.getInt("code");
                                                        if (err == 10015) {
                                                            loginOk = false;
                                                        } else {
                                                            loginOk = true;
                                                            ApiClient.setCurrentUser(userAccount);
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                loginOk = false;
                                            }

                                        }
                                        // loginOk starts false, so this also runs when no saved
                                        // token exists. The saved user is then cleared, and the
                                        // failure event is reported in that case too.
                                        if (!loginOk) {
                                            ZhugeEventReporter.reportLoginFailed(MyApplication.getInstance(), "自动登录正式账号失败");
                                            ApiClient.saveUser(MyApplication.getInstance(), null, null, null);
                                        }
                                    } else {
                                        // Code 0 with an empty token is treated as a failure. The
                                        // empty token goes into the reported event, while the
                                        // session carries the generic text.
                                        String msg = "token is " + token;
                                        ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), msg);
                                        session = new SessionInfo("临时账号登录失败");
                                    }
                                }
                                break;
                                // Each listed server code is reported and returned with its own
                                // fixed message. Any code not listed falls to default and uses the
                                // generic failure text.
                                case 10103:
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(),"参数不合法");
                                    session = new SessionInfo("参数不合法");
                                    break;
                                case 10112:
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), "创建临时用户失败");
                                    session = new SessionInfo("创建临时用户失败");
                                    break;
                                case 10111:
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), "临时用户名校验失败");
                                    session = new SessionInfo("临时用户名校验失败");
                                    break;
                                case 10110:
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), "解密数据失败");
                                    session = new SessionInfo("解密数据失败");
                                    break;
                                case 10010:
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), "登录错误");
                                    session = new SessionInfo("登录错误");
                                    break;
                                default: {
                                    String error = "临时账号登录失败";
                                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), error);
                                    session = new SessionInfo(error);
                                }
                            }
                        } catch (Exception e) {
                            // Catches anything thrown while parsing the reply or on the success
                            // path outside the inner catches. The exception message is reported,
                            // but the session gets the generic text.
                            e.printStackTrace();
                            String msg = e.getMessage();
                            ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), msg);
                            session = new SessionInfo("临时账号登录失败");
                        }
                    } else {
                        // For a non-2xx reply, the HTTP status message becomes the session
                        // message, while the reported event carries result.getError().
                        String error = rsp.message();
                        ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), result.getError());
                        session = new SessionInfo(error);
                    }
                } else {
                    String error = result.getError();
                    ZhugeEventReporter.reportAppStartFailed(MyApplication.getInstance(), error);
                    session = new SessionInfo(error);
                }
            } else {
                session = new SessionInfo("临时账号登录失败");
            }
            return session;
        }

        /**
         * Returns true only for a 2xx reply with code 0, a non-empty data string and all three
         * point fields, in which case a PointInfo is stored. If "data" is absent, getString throws
         * and the catch returns false.
         */
        private boolean queryPoints(Context context, String tk) {
            boolean ok = false;
            Response rsp = ApiClient.getUserInfo(tk);
            if (rsp != null && rsp.isSuccessful()) {
                try {
                    String str = rsp.body().string();
                    JSONObject data = new JSONObject(str);
                    int err = data.getInt("code");
                    String dataStr = data.getString("data");
                    if (err == 0 && !TextUtils.isEmpty(dataStr)) {
                        JSONObject d = new JSONObject(dataStr);
                        if (d.has("total_point")
                                && d.has("used_point")
                                && d.has("seed_point")) {
                            ok = true;
                            long total = d.getLong("total_point");
                            long used = d.getLong("used_point");
                            long seed = d.getLong("seed_point");
                            ApiClient.setPointInfo(new PointInfo(total, used, seed));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ok;
        }

        /**
         * Unlike the other two queries, this one does not check isSuccessful(), so a non-2xx body
         * is parsed as well. remain sums quantity minus usedQuantity over the packages that have
         * all three fields. For example, packages (100, 30) and (50, 50) give 70. Packages missing
         * a field are skipped, and an empty array returns true with remain 0. Packages are stored
         * only for code 0.
         */
        private boolean applyTraffic(Context context, String tk) {
            boolean ok = false;
            long remain = 0;
            Response rsp = ApiClient.getTraffic(tk);
            if (rsp != null) {
                try {
                    String str = rsp.body().string();
                    JSONObject data = new JSONObject(str);
                    int err = data.getInt("code");
                    String dataStr = data.getString("data");
                    if (err == 0 && !TextUtils.isEmpty(dataStr)) {
                        // data is replaced by the parsed inner object, and no outer field is read
                        // after this point.
                        data = new JSONObject(dataStr);
                        JSONArray packages = data.getJSONArray("packages");
                        ArrayList<TrafficPackage> pkgs = new ArrayList<TrafficPackage>();
                        ok = true;
                        if (packages != null) {
                            for (int i = 0; i < packages.length(); i++) {
                                JSONObject pkg = packages.getJSONObject(i);
                                if (pkg != null && pkg.has("quantity") && pkg.has("usedQuantity") && pkg.has("expire")) {
                                    long q = pkg.getLong("quantity");
                                    long u = pkg.getLong("usedQuantity");
                                    long e = pkg.getLong("expire");
                                    pkgs.add(new TrafficPackage(q, u, e));
                                    remain += (q - u);
                                }
                            }
                        } else {
                            ok = false;
                        }
                        // The new list replaces the stored packages even when it is empty. For
                        // example, an array whose entries all lack "expire" stores an empty list.
                        ApiClient.setTrafficPackages(pkgs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // no traffic left: limit the download speed
            if (remain > 0) {
                try {
                    Aria.get(context).getDownloadConfig().setMaxSpeed(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Aria.get(context).getDownloadConfig().setMaxSpeed(120);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ok;
        }

        /**
         * Unlike the other queries, this one reads its fields from the top level of the body
         * rather than from a "data" object. All six keys must be present, or the method returns
         * false and nothing is stored.
         */
        private boolean queryPayConfig(Context context, String tk) {
            boolean ok = false;
            Response rsp = ApiClient.getRate(tk);
            if (rsp != null && rsp.isSuccessful()) {
                try {
                    String str = rsp.body().string();
                    JSONObject d = new JSONObject(str);
                    if (d.has("payType")
                            && d.has("fiat2pointPay")
                            && d.has("fiat2pointWithdrawal")
                            && d.has("fiat2pointSeed")
                            && d.has("point2traffic")
                            && d.has("withdrawLimit")) {
                        ArrayList<String> payType = new ArrayList<String>();
                        // payType is a string that holds a JSON array, so it is parsed again. For
                        // example, a payType string holding two names gives a two-entry list.
                        String payTypeStr = d.getString("payType");
                        JSONArray pt = new JSONArray(payTypeStr);
                        for (int i = 0; i < pt.length(); ++i) {
                            payType.add(pt.getString(i));
                        }
                        // Each rate is read with getInt and widened to long before being stored in
                        // the ExchangeRate.
                        long fiat2pointPay = d.getInt("fiat2pointPay");
                        long fiat2pointWithdrawal = d.getInt("fiat2pointWithdrawal");
                        long fiat2pointSeed = d.getInt("fiat2pointSeed");
                        long point2traffic = d.getInt("point2traffic");
                        long withdrawLimit = d.getInt("withdrawLimit");
                        ApiClient.setExchangeRate(new ExchangeRate(payType, fiat2pointPay, fiat2pointWithdrawal, fiat2pointSeed, point2traffic, withdrawLimit));
                        // ok becomes true only after the ExchangeRate is stored. Any exception
                        // before this point leaves it false.
                        ok = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ok;
        }
    }
}
