/*
 * Sends analytics events to the Zhuge SDK for app start, account actions, share-link extraction,
 * download tasks, purchases, point exchange and user identity. Most methods build a new
 * JSONObject, add their own fields, then the shared appVersion and the login state read from
 * ApiClient, and pass it to ZhugeSDK.getInstance().track under a fixed event name. Each method
 * wraps its work in a try/catch for Exception that only prints the stack trace, so a failed report
 * never reaches the caller. The two helpers at the end get the stored DownloadingTask for a file
 * name, convert bytes to megabytes rounded to three places, and then call the file-info and speed
 * reporters defined above.
 */
package com.pellavo.mobile.app;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.BuyPackage;
import com.pellavo.mobile.account.PayOrder;
import com.pellavo.mobile.download.DownloadingTaskStore;
import com.pellavo.mobile.util.NetworkUtil;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.file.FileTypeUtils;
import com.pellavo.mobile.greendao.DownloadingTask;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * All members are static and the class keeps no mutable state; appVersion is read once when the
 * class is first initialized, and every event after that reuses the same string.
 */
public class ZhugeEventReporter {
    public static final String placeholder = "a";
    // App version
    public static final String appVersion = AppInfo.getVersionName(MyApplication.getContext());

    //==================app 启动成功
    public static void reportAppStartSuccess(Context context)
    {
        // The try covers building the JSON, the login-state call and the track call, so a
        // JSONException or any runtime error from the SDK is printed and dropped and app start
        // carries on.
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            // account_state is read when the event is sent, so it reflects whatever ApiClient
            // returns at that moment, not the state at the time the reported action began.
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "app-start-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=============app 启动失败
    public static void reportAppStartFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            // JSONObject.put removes the name when the value is null, so a null errMsg produces an
            // event with no errMsg key rather than a null entry.
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "app-start-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //===============================用户登录
    public static void reportLogin(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Only version and account_state are sent; no user id is added here, and identity is
            // set through identifyUser instead.
            ZhugeSDK.getInstance().track(context, "login", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===============================用户登录失败
    public static void reportLoginFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "login-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //====================用户注册
    public static void reportRegister(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // The event name is register-enfi, which differs from the method name; any query for
            // this event must use that exact string.
            ZhugeSDK.getInstance().track(context, "register-enfi", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================merge 用户成功
    public static void reportMergeSuccess(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Same two fields as the other plain events; a merge that fails goes through
            // reportMergeFailed, which adds errMsg.
            ZhugeSDK.getInstance().track(context, "merge-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================merge 用户失败
    public static void reportMergeFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "merge-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=======================注销
    public static void reportLogout(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Logout is reported with the login state as ApiClient gives it at this moment, which
            // depends on whether the caller fires this before or after the session is cleared.
            ZhugeSDK.getInstance().track(context, "logout", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=======================注销失败
    public static void reportLogoutFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "logout-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //============ 添加任务
    public static void reportAddTask(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Event names here are literal strings with no shared constants, so each one lives
            // only in its own method.
            ZhugeSDK.getInstance().track(context, "add-task", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==== 开始从分享链接提取云盘链接地址
    public static void reportStartExtractingFromShareUrl(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Marks the start of an extraction attempt; its outcomes are separate events such as
            // extract-share-url-invalid, extract-failed or extract-get-filelist-success.
            ZhugeSDK.getInstance().track(context, "start-extracting-from-shareurl", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===提取云盘链接地址失败 (无效地址)
    public static void reportExtractShareUrlInvalid(Context context, String shareUrl)
    {
        try {
            JSONObject attrs = new JSONObject();
            // The share link is sent as given so the rejected input can be seen in the event; a
            // null link drops the key.
            attrs.put("shareUrl", shareUrl);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-share-url-invalid", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==== 链接地址需要密码
    public static void reportExtractNeedShareCode(Context context)
    {
        // No share link is included here, only the fact that a share code was required.
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-need-sharecode", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==== 链接地址需要验证码
    public static void reportExtractNeedVerCode(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-need-vercode", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===提取云盘链接地址失败
    public static void reportExtractFailed(Context context, String errMsg, String shareUrl, String shareCode)
    {
        try {
            JSONObject attrs = new JSONObject();
            // Each of errMsg, shareUrl and shareCode is optional in the payload: any that is null
            // is left out instead of being sent as null.
            attrs.put("errMsg", errMsg);
            attrs.put("shareUrl", shareUrl);
            attrs.put("shareCode", shareCode);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //======== 获取云盘内文件列表信息成功
    public static void reportExtractFileListSuccess(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-get-filelist-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //======== 获取云盘内文件列表信息为空
    public static void reportExtractFileListEmpty(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Kept apart from the success event so that an empty file list is not counted as a
            // success.
            ZhugeSDK.getInstance().track(context, "extract-get-filelist-empty", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===== 开始批量获取下载链接地址
    public static void reportBatchDownloadStart(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Marks the start of a batch link request; its results are the get-link-success and
            // get-link-failed events below.
            ZhugeSDK.getInstance().track(context, "batch-download-start", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===== 批量获取下载链接地址 成功
    public static void reportBatchDownloadGetLinkSuccess(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "batch-download-get-link-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===提取时无梯子可用
    public static void reportExtractNoLaddersAvailable(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // No details are attached, only version and login state.
            ZhugeSDK.getInstance().track(context, "extract-no-ladders-available", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===提取时无可用 cookie
    public static void reportExtractNoCookie(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "extract-no-cookie", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===批量获取下载链接地址 失败
    public static void reportBatchDownloadGetLinkFailed(Context context, String shareUrl, String shareCode)
    {
        try {
            JSONObject attrs = new JSONObject();
            // Unlike reportExtractFailed this event carries no error message, only the link and
            // its code.
            attrs.put("shareUrl", shareUrl);
            attrs.put("shareCode", shareCode);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "batch-download-get-link-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===========批量下载失败
    public static void reportBatchDownloadFailed(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Carries no file or link data; the failing link is reported separately by
            // reportBatchDownloadGetLinkFailed.
            ZhugeSDK.getInstance().track(context, "batch-download-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //====== 创建下载任务成功
    public static void reportFastDownloadCreated(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Counts a created task only; file details follow later in report-download-start-info.
            ZhugeSDK.getInstance().track(context, "fast-download-created", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=======创建下载任务失败
    public static void reportFastDownloadCreateFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "fast-download-create-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //====== 下载任务完成
    public static void reportDownloadFinished(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // download-finished carries no file data; file name, type, size and speed are sent by
            // reportDownloadCompletion as separate events.
            ZhugeSDK.getInstance().track(context, "download-finished", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //================本月流量不足
    public static void reportTrafficNotEnough(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Only the fact of running out is sent; no traffic amounts are attached.
            ZhugeSDK.getInstance().track(context, "traffic-not-enough", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=============下载任务失败
    public static void reportDownloadTaskFailed(Context context, String errMsg)
    {
        try {
            JSONObject attrs = new JSONObject();
            // errMsg is dropped from the payload when null, as in the other failure events.
            attrs.put("errMsg", errMsg);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "download-task-failed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=====暂停任务
    public static void reportPauseTask(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Pause, resume and cancel each send only version and login state, with no task or
            // file name.
            ZhugeSDK.getInstance().track(context, "pause-task", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=====恢复任务
    public static void reportResumeTask(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "resume-task", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=====取消任务
    public static void reportCancelTask(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "cancel-task", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===========完成的按钮被点击
    //=====删除完成
    public static void reportFinishedDeleteClicked(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // The event records the delete-button click in the finished list, whatever happens
            // after the click.
            ZhugeSDK.getInstance().track(context, "finished-delete-button-clicked", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 报告下载任务开始时的文件信息
    public static void reportDownloadStartInfo(Context context, String fileName, String fileType,
                                                double fileSize, String shareUrl, String shareCode)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("fileName", fileName);
            attrs.put("fileType", fileType);
            // JSONObject.put rejects NaN or infinite doubles with a JSONException; the catch then
            // drops the whole event, not only this field.
            attrs.put("fileSize", fileSize);
            attrs.put("shareUrl", shareUrl);
            attrs.put("shareCode", shareCode);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Called from reportDownloadFinishedByEntity with the size already in megabytes
            // rounded to three places.
            ZhugeSDK.getInstance().track(context, "report-download-start-info", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 报告下载任务的平均下载速度
    public static void reportDownloadAvgSpeed(Context context, double speed)
    {
        try {
            JSONObject attrs = new JSONObject();
            // From reportDownloadCompletion this value is MB/s, or -0.001 when the elapsed time
            // was not positive.
            attrs.put("speed", speed);
            // 网络类型  data_flow 数据流量  wifi
            String networkType = NetworkUtil.isMobileNetwork() ? "data_flow" : "wifi";
            // Only two labels exist: a true result gives data_flow and every other result gives
            // wifi.
            attrs.put("network_type", networkType);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "report-download-avg-speed", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 报告下载任务完成后的文件信息
    public static void reportDownloadFinishedInfo(Context context, String fileName, String fileType, double fileSize)
    {
        try {
            JSONObject attrs = new JSONObject();
            // Unlike the start-info event this one has no shareUrl or shareCode, only the file's
            // own data.
            attrs.put("fileName", fileName);
            attrs.put("fileType", fileType);
            attrs.put("fileSize", fileSize);
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "report-download-finished-info", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------
    //事件名称 打开购买流量页面
    public static void reportOpenBuy(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Opening the page is its own event; the order that follows is reported by
            // reportSubmitBuy.
            ZhugeSDK.getInstance().track(context, "open-buy", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 事件名称 提交购买订单
    public static void reportSubmitBuy(Context context, final String buyType, final BuyPackage buyPackage)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            attrs.put("buy-type", buyType);
            // Each package field checks buyPackage on its own, so a null package still sends the
            // event with only version, account_state and buy-type.
            attrs.put("package_theme", buyPackage != null ? buyPackage.getTheme() : null);
            attrs.put("package_name", buyPackage != null ? buyPackage.getName() : null);
            attrs.put("package_price", buyPackage != null ? buyPackage.getPrice() : null);
            // A null value makes put remove the name, so package_traffic never appears in the
            // payload as written.
            attrs.put("package_traffic", null);
            ZhugeSDK.getInstance().track(context, "submit-buy", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称 创建订单失败
    public static void reportCreateOrderFail(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // No reason or error text is attached to this failure event.
            ZhugeSDK.getInstance().track(context, "create-order-fail", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称 打开支付 App
    public static void reportOpenPayApp(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "open-pay-app", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称 支付成功
    public static void reportPaySuccess(Context context, final String buyType, final String orderId, BuyPackage buyPackage)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            attrs.put("buy-type", buyType);
            // A null orderId is dropped from the payload like the other null fields.
            attrs.put("order_id", orderId);
            attrs.put("package_theme", buyPackage != null ? buyPackage.getTheme() : null);
            attrs.put("package_name", buyPackage != null ? buyPackage.getName() : null);
            attrs.put("package_price", buyPackage != null ? buyPackage.getPrice() : null);
            attrs.put("package_traffic", null);
            // Uses the same package fields as submit-buy, so the two events can be matched by
            // theme, name and price.
            ZhugeSDK.getInstance().track(context, "pay-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称 支付消息
    public static void reportPayMessage(Context context, final String buyType, final PayOrder payOrder,
                                        BuyPackage buyPackage)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            attrs.put("buy-type", buyType);
            // payOrder and buyPackage are checked separately, so either may be null; order_id,
            // first_state and last_state all come from the same PayOrder.
            attrs.put("order_id", payOrder != null ? payOrder.getOrderId() : null);
            attrs.put("package_theme", buyPackage != null ? buyPackage.getTheme() : null);
            attrs.put("package_name", buyPackage != null ? buyPackage.getName() : null);
            attrs.put("package_price", buyPackage != null ? buyPackage.getPrice() : null);
            attrs.put("package_traffic", null);
            attrs.put("first_state", payOrder != null ? payOrder.getFirstState() : null);
            attrs.put("last_state", payOrder != null ? payOrder.getLastState() : null);
            // Unlike pay-success, this event carries the order's first and last state, so it can
            // record payments whatever their outcome.
            ZhugeSDK.getInstance().track(context, "pay-message", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称 打开提现页面
    public static void reportOpenWithdraw(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "open-withdraw", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //事件名称  打开反馈页面
    public static void reportOpenFeedback(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // Opening the feedback page is sent with only version and account_state; nothing about
            // the feedback itself.
            ZhugeSDK.getInstance().track(context, "open-feedback", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=============事件名称  打开兑换页面
    public static void reportOpenExchange(Context context)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            ZhugeSDK.getInstance().track(context, "open-exchange", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==============event = exchange-success 兑换成功 integral_2_exchange 兑换的积分
    public static void reportExchangeSuccess(Context context, final long integral)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("account_state", ApiClient.getLoginState());
            // integral is a long and is stored as a JSON number under integral_2_exchange.
            attrs.put("integral_2_exchange", integral);
            ZhugeSDK.getInstance().track(context, "exchange-success", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an event built by the caller: a non-null attrs object is changed in place by adding
     * version, and a null one is replaced by a new object holding only version. Unlike the named
     * reporters it never adds account_state.
     */
    public static void trackEvent(Context context, final String eventType, JSONObject attrs)
    {
        try {
            if(attrs != null){
                // Any version key the caller already set is overwritten here.
                attrs.put("version", appVersion);
                ZhugeSDK.getInstance().track(context, eventType, attrs);
            }else {
                JSONObject attr = new JSONObject();
                attr.put("version", appVersion);
                ZhugeSDK.getInstance().track(context, eventType, attr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the analytics identity through identify rather than track; user_type is always the
     * literal TEMP here, and neither version nor account_state is added.
     */
    public static void identifyUser(Context context, final String userId)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("user_id", userId);
            // 用户类型 TEMP
            attrs.put("user_type", "TEMP");
            // userId is both the identify key and the user_id property; if it is null, put drops
            // the property key before the SDK call.
            ZhugeSDK.getInstance().identify(context, userId, attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends version and user_type through setSuperProperty instead of a track call, so no event is
     * recorded by this method itself; a null userType drops the user_type key.
     */
    public static void setUserType(Context context, final String userType)
    {
        try {
            JSONObject attrs = new JSONObject();
            attrs.put("version", appVersion);
            attrs.put("user_type", userType);
            ZhugeSDK.getInstance().setSuperProperty(attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=================================================================================================
    public static void reportDownloadFinishedByEntity(DownloadEntity entity)
    {
        // A null entity causes a NullPointerException at getFileName, which ends in this outer
        // catch with nothing reported.
        try {
            // 根据DownloadEntity的fileName 可以找到下载任务
            DownloadingTask downloadingTask = DownloadingTaskStore.saveTask(null, entity.getFileName(), null);
            // Without a stored task nothing is reported, since the share link and code sent below
            // are read only from the task.
            if (downloadingTask == null) {
                return;
            }

            // Bytes to megabytes: 1,500,000 bytes / 1024 / 1024 gives 1.430511474609375.
            double fileSizeMB = (double)entity.getFileSize() / 1024 / 1024;
            // new BigDecimal(double) takes the exact binary value of the double, so rounding
            // starts from that value and not from its printed form.
            BigDecimal bigDecimal = new BigDecimal(fileSizeMB);
            // Rounding mode 0 is BigDecimal.ROUND_UP, which rounds away from zero:
            // 1.430511474609375 becomes 1.431, while an exact 5.0 stays 5.0.
            fileSizeMB = bigDecimal.setScale(3, 0).doubleValue();
            // The name and share data come from the task, not the entity, and the event sent is
            // report-download-start-info; the outer catch still covers the lookup and rounding
            // above.
            try {
                // 用fileName(原名), fileType, fileSize(MB), shareUrl, shareCode
                reportDownloadStartInfo(MyApplication.getContext(), downloadingTask.getFileName(),
                        String.valueOf(FileTypeUtils.getFileType(downloadingTask.getFileName())),
                        fileSizeMB, downloadingTask.getShareUrl(), downloadingTask.getShareCode());
            } catch (Exception e) {
                // Printing here keeps a failure in the report separate from a failure in the
                // lookup or rounding.
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=======================================================================================
    public static void reportDownloadCompletion(final String fileName, long fileSize){
        // Declared outside the try so it can be used below; the catch returns, so avgSpeed is
        // always assigned when the later code runs.
        double avgSpeed;
        try {
            // 根据fileName 可以找到下载任务
            DownloadingTask downloadingTask = DownloadingTaskStore.saveTask(null, fileName, null);
            // Without the task there is no start time, so neither the finished-info nor the speed
            // event is sent.
            if (downloadingTask == null) {
                return;
            }

            long endTime = System.currentTimeMillis();
            // The subtraction assumes getStartTime holds milliseconds on the same clock as
            // System.currentTimeMillis.
            long startTime = downloadingTask.getStartTime();
            // If the start time is later than now or equal to it, costTime is zero or negative and
            // the -1 fallback below is used.
            long costTime = endTime - startTime;
            // 字节/毫秒，耗时无效时为 -1
            double speed = costTime > 0 ? (double) fileSize / costTime : -1.0;
            // fileSize is divided as a double, so bytes per millisecond keep their fraction.
            // Dividing by 1024 twice and multiplying by 1000 turns bytes per ms into MB/s. Example:
            // 10,485,760 bytes in 5,000 ms gives 2097.152 bytes/ms, which is 2.0 MB/s.
            BigDecimal bd = new BigDecimal(speed / 1024 / 1024 * 1000);
            // With the -1.0 fallback the value is -1 / 1024 / 1024 * 1000, about -0.000954, which
            // ROUND_UP turns into -0.001, so a non-positive elapsed time is reported as -0.001
            // MB/s.
            avgSpeed = bd.setScale(3, 0).doubleValue(); // MB/s

        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips both events, so no file info or speed is sent when the lookup
            // or speed step fails.
            return;
        }

        // Uses the caller's byte count, not a size stored on the task; 10,485,760 bytes gives
        // exactly 10.0.
        double fileSizeMB = (double)fileSize / 1024 / 1024;
        try {
            BigDecimal bigDecimal = new BigDecimal(fileSizeMB);
            // Same ROUND_UP to three places as above, so 1,500,000 bytes is sent as 1.431.
            fileSizeMB = bigDecimal.setScale(3, 0).doubleValue();
            // 用fileName(原名), fileType, fileSize(MB)
            reportDownloadFinishedInfo(MyApplication.getContext(), fileName, String.valueOf(FileTypeUtils.getFileType(fileName)), fileSizeMB);
            // The speed event goes out after the file-info event; if anything before it in this
            // try throws, the catch skips the speed report.
            reportDownloadAvgSpeed(MyApplication.getContext(), avgSpeed);
            }catch(Exception e){
                // A failure here is only printed; the file info may already have been sent by then
                // without its speed.
                e.printStackTrace();
            }
    }
}
