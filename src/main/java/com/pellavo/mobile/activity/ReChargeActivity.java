/*
 * Shows recharge packages grouped by type, lets the user pick one package and a payment method,
 * and opens a payment URL for the choice. Views and listeners are bound only after permissions are
 * granted, and then initData queues the shared ChargeTask in load mode on requestTask.
 * loadPackages fetches the enabled pay types and the package list off the UI thread, builds one
 * RecyclerView with one PackageAdapter per package type, and then posts the widget updates to the
 * UI thread. The charge button queues the same task in pay mode, and pay sends the payment request
 * using selectedPackage and payMethod, which the UI listeners keep current.
 */
package com.pellavo.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.model.PackageType;
import com.pellavo.mobile.model.RechargePackage;
import com.pellavo.mobile.util.DensityUtil;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.adapter.PackageAdapter;
import com.pellavo.mobile.widget.adapter.PayTypeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReChargeActivity extends BasePermissionActivity {

    private static final String TAG = "ReChargeActivity";
    private LinearLayout toolbarLeftLayout = null;
    private RecyclerView packageTypeRecyclerView = null;
    private ViewPager packagesPager = null;
    /**
     * One page per package type, in the same order as packagesByType and packageAdapters, so index
     * i in all three refers to the same type and to tab position i.
     */
    private ArrayList<RecyclerView> packageRecyclerViews = null;
    private PayTypeAdapter packageTypeAdapter = null;
    private ArrayList<PackageAdapter> packageAdapters = null;
    private ArrayList<PackageType> packageTypes = null;
    /**
     * Packages for each type, in the order the types appear in the server response.
     */
    private ArrayList<ArrayList<RechargePackage>> packagesByType = null;
    private ArrayList<String> payTypes = null;
    private RelativeLayout wechatPayLayout = null;
    private CheckBox wechatPayCheckBox = null;
    private View centerLine = null;
    private RelativeLayout aliPayLayout = null;
    private CheckBox aliPayCheckBox = null;
    private Button chargeButton = null;
    private PackagePagerAdapter pagerAdapter = null;
    /**
     * Either "wxpay" or "alipay" once set; pay sends it as is.
     */
    private String payMethod = null;
    /**
     * Written by the type tab listener and the package listener on the UI thread, and read by pay
     * on the worker.
     */
    private RechargePackage selectedPackage = null;
    private SerialThreadPool requestTask = null;
    private ChargeTask chargeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_recharge_layout);
        // Setup continues in onPermissionsGranted, so the views are not bound until permissions
        // are granted.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        // Order matters: the listeners need the bound views and adapters, and initData starts
        // loading, which later touches those views.
        bindViews();
        bindListeners();
        initData();
    }

    private void bindViews() {
        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        packageTypeRecyclerView = (RecyclerView) findViewById(R.id.package_type_recyclerview);
        packagesPager = (ViewPager) findViewById(R.id.packages_pager);
        wechatPayLayout = (RelativeLayout) findViewById(R.id.wechat_pay_layout);
        wechatPayCheckBox = (CheckBox) findViewById(R.id.wechat_pay_type_cbx);
        centerLine = findViewById(R.id.center_line);
        aliPayLayout = (RelativeLayout) findViewById(R.id.ali_pay_layout);
        aliPayCheckBox = (CheckBox) findViewById(R.id.ali_pay_type_cbx);
        chargeButton = (Button) findViewById(R.id.charge_btn);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        packageTypeRecyclerView.setLayoutManager(layoutManager);
        packageTypeAdapter = new PayTypeAdapter(this);
        packageTypeRecyclerView.setAdapter(packageTypeAdapter);
        // Starts with an empty page list so the pager has an adapter before loading finishes;
        // setPages replaces the list later.
        pagerAdapter = new PackagePagerAdapter(new ArrayList<RecyclerView>());
        packagesPager.setAdapter(pagerAdapter);
    }

    private void bindListeners() {
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReChargeActivity.this.finish();
            }
        });

        packageTypeAdapter.setOnTypeSelectedListener(new PayTypeAdapter.OnTypeSelectedListener() {
            @Override
            public void onTypeSelected(int position) {
                // Checks the position against the pager's page count, so a tab with no built page
                // does nothing.
                if (pagerAdapter.getCount() > 0 && position >= 0 && position < pagerAdapter.getCount()) {
                    packagesPager.setCurrentItem(position);
                    if (packageAdapters.get(position) != null) {
                        // Switching tabs resets the selection to the first package of that type
                        // and updates the button label to its price. Prices are in hundredths, so
                        // a price of 1990 shows as 19.9.
                        packageAdapters.get(position).setSelectedPosition(0);
                        selectedPackage = packageAdapters.get(position).getSelectedPackage();
                        if (selectedPackage != null) {
                            chargeButton.setText("立即支付" + ((double)selectedPackage.getPrice()) / 100.00 + "元");
                        }
                    }
                }
            }
        });

        wechatPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking does not clear payMethod, so it keeps whichever method was checked
                // last.
                if (isChecked) {
                    payMethod = "wxpay";
                }
            }
        });

        aliPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payMethod = "alipay";
                }
            }
        });

        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the single chargeTask instance. run reads mode when it executes, not when
                // it is queued.
                requestTask.execute(chargeTask.setMode(1));
            }
        });
    }

    private void initData() {
        payTypes = new ArrayList<String>();
        packageTypes = new ArrayList<PackageType>();
        packagesByType = new ArrayList<ArrayList<RechargePackage>>();
        packageRecyclerViews = new ArrayList<RecyclerView>();
        packageAdapters = new ArrayList<PackageAdapter>();
        // requestTask must exist before the charge button can be clicked, and it is only created
        // after permissions are granted.
        requestTask = new SerialThreadPool(1);
        chargeTask = new ChargeTask(this);
        requestTask.execute(chargeTask.setMode(0));
    }

    private static class ChargeTask implements Runnable {
        /**
         * Holds the activity only weakly. If the activity has been collected, run does nothing.
         */
        private WeakReference<ReChargeActivity> activityRef = null;
        // 1 starts a payment, anything else loads the packages
        private int mode = 0;

        public ChargeTask(ReChargeActivity act) {
            this.activityRef = new WeakReference<ReChargeActivity>(act);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                if (mode == 1) {
                    activityRef.get().pay();
                } else {
                    activityRef.get().loadPackages();
                }
            }
        }

        public ChargeTask setMode(int mode) {
            this.mode = mode;
            return this;
        }
    }

    /**
     * Runs on the requestTask worker. It builds the data and the page views here, and all widget
     * changes go through runOnUiThread at the end.
     */
    private void loadPackages() {
        // Clearing first means a repeated load replaces the previous results instead of adding to
        // them.
        payTypes.clear();
        packageTypes.clear();
        packagesByType.clear();
        packageRecyclerViews.clear();
        packageAdapters.clear();

        UserAccount session = ApiClient.getCurrentUser();
        // With no session or an empty token, neither request is sent and the lists stay empty. The
        // UI step below then hides both payment options and shows no tabs.
        if (null != session && !TextUtils.isEmpty(session.getToken())) {
            Response response = ApiClient.getRate(session.getToken());
            if (null != response && response.isSuccessful()) {
                try {
                    String responseText = response.body().string();
                    // Expects an object whose "payType" array lists method names such as "wxpay"
                    // and "alipay". A parse error is only printed, which leaves payTypes empty or
                    // partly filled.
                    JSONObject dataObj = new JSONObject(responseText);
                    JSONArray payTypeList = dataObj.getJSONArray("payType");
                    if (payTypeList != null && payTypeList.length() > 0) {
                        for (int i = 0; i < payTypeList.length(); i++) {
                            payTypes.add(payTypeList.getString(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            response = ApiClient.fetchPackages(session.getToken());
            if (null != response && response.isSuccessful()) {
                try {
                    String responseText = response.body().string();
                    // Expects a top-level array with one object per package type. Each object
                    // holds its display fields and a "packages" array.
                    JSONArray dataList = new JSONArray(responseText);
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject packageType = dataList.getJSONObject(i);
                        String typeName = packageType.getString("type");
                        String typeTip = packageType.getString("displayType");
                        String typeDesc = packageType.getString("displayDuration");
                        String dueDate = packageType.getString("duration");
                        // Each type is added before its packages are parsed, so an exception
                        // inside this loop stops both lists at that point.
                        packageTypes.add(new PackageType(typeName, typeTip, typeDesc, dueDate));

                        JSONArray packages = packageType.getJSONArray("packages");
                        if (packages != null) {
                            ArrayList<RechargePackage> packageList = new ArrayList<RechargePackage>();
                            for (int j = 0; j < packages.length(); j++) {
                                JSONObject pack = packages.getJSONObject(j);
                                String name = pack.getString("name");
                                long price = pack.getLong("price");
                                long quantity = pack.getLong("quantity");
                                String displayFlow = pack.getString("displayQuantity");
                                // -1.0 marks a package with no "discount" field, and an empty
                                // string marks one with no "extra" field.
                                double discount = -1.0;
                                if (pack.has("discount")) {
                                    discount = pack.getDouble("discount");
                                }
                                String desc = "";
                                if (pack.has("extra")) {
                                    desc = pack.getString("extra");
                                }
                                // Every package of a type carries that type's displayDuration
                                // text.
                                packageList.add(new RechargePackage(
                                        name, price, quantity, displayFlow, discount, desc, typeDesc));
                            }
                            packagesByType.add(packageList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Page views are built here but are not attached to any container. The pager attaches them
        // only after setPages.
        packageRecyclerViews.clear();
        if (packagesByType != null) {
            for (int i = 0; i < packagesByType.size(); i++) {
                RecyclerView packagesRecyclerView = new RecyclerView(this);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Uses the same 7.5 dp margin on all four sides, converted to pixels for the
                // current screen density.
                layoutParams.setMargins(
                        DensityUtil.dpToPx(ReChargeActivity.this, 7.5F),
                        DensityUtil.dpToPx(ReChargeActivity.this, 7.5F),
                        DensityUtil.dpToPx(ReChargeActivity.this, 7.5F),
                        DensityUtil.dpToPx(ReChargeActivity.this, 7.5F));
                packagesRecyclerView.setLayoutParams(layoutParams);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                packagesRecyclerView.setLayoutManager(layoutManager);
                PackageAdapter packageAdapter = new PackageAdapter(this);
                packageAdapter.setOnPackageSelectedListener(new PackageAdapter.OnPackageSelectedListener() {
                    @Override
                    public void onPackageSelected(RechargePackage pack) {
                        selectedPackage = pack;
                        if (selectedPackage != null) {
                            chargeButton.setText("立即支付" + ((double)selectedPackage.getPrice()) / 100.00 + "元");
                        }
                    }
                });
                packagesRecyclerView.setAdapter(packageAdapter);
                packagesRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                packageRecyclerViews.add(packagesRecyclerView);
                packageAdapters.add(packageAdapter);
                // Packages are set here and again on the UI thread below, so each adapter holds
                // the same list both times.
                packageAdapter.setPackages(packagesByType.get(i));
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean wxPayEnabled = false;
                boolean aliPayEnabled = false;
                // Worked cases for a non-empty list. With only "wxpay", WeChat Pay is checked and
                // payMethod is "wxpay". With only "alipay", Alipay is checked and payMethod is
                // "alipay". With both, WeChat Pay is checked, the divider shows and payMethod is
                // "wxpay".
                if (payTypes != null && payTypes.size() > 0) {
                    for (int j = 0; j < payTypes.size(); j++) {
                        if ("wxpay".equals(payTypes.get(j))) {
                            wxPayEnabled = true;
                        }

                        if ("alipay".equals(payTypes.get(j))) {
                            aliPayEnabled = true;
                        }
                    }
                    // Hides WeChat Pay and its divider, forces its box unchecked and leaves it
                    // disabled.
                    if (!wxPayEnabled) {
                        wechatPayLayout.setVisibility(View.GONE);
                        centerLine.setVisibility(View.GONE);
                        wechatPayCheckBox.setEnabled(true);
                        wechatPayCheckBox.setChecked(false);
                        wechatPayCheckBox.setEnabled(false);
                        payMethod = "alipay";
                    } else {
                        wechatPayLayout.setVisibility(View.VISIBLE);
                        wechatPayCheckBox.setEnabled(true);
                        wechatPayCheckBox.setChecked(true);
                        payMethod = "wxpay";
                    }

                    if (!aliPayEnabled) {
                        centerLine.setVisibility(View.GONE);
                        aliPayLayout.setVisibility(View.GONE);
                        aliPayCheckBox.setEnabled(true);
                        aliPayCheckBox.setChecked(false);
                        aliPayCheckBox.setEnabled(false);
                    } else {
                        aliPayLayout.setVisibility(View.VISIBLE);
                        aliPayCheckBox.setEnabled(true);
                        // Alipay becomes the default only when WeChat Pay is absent. Otherwise
                        // both options are visible with the divider between them.
                        if (!wxPayEnabled) {
                            aliPayCheckBox.setChecked(true);
                            payMethod = "alipay";
                        } else {
                            centerLine.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // An empty pay type list hides and disables both options and leaves payMethod
                    // unchanged.
                    wechatPayLayout.setVisibility(View.GONE);
                    centerLine.setVisibility(View.GONE);
                    aliPayLayout.setVisibility(View.GONE);
                    wechatPayCheckBox.setEnabled(true);
                    aliPayCheckBox.setEnabled(true);
                    wechatPayCheckBox.setChecked(false);
                    aliPayCheckBox.setChecked(false);
                    wechatPayCheckBox.setEnabled(false);
                    aliPayCheckBox.setEnabled(false);
                }

                // Tab 0 and page 0 are selected together so the tabs and pages start on the same
                // type.
                packageTypeAdapter.setPackageTypes(packageTypes);
                packageTypeAdapter.setSelectedPosition(0);
                // Hands over the packageRecyclerViews list itself. After this the adapter shares
                // that list, so clearing it in a later loadPackages also empties the adapter's
                // pages.
                pagerAdapter.setPages(packageRecyclerViews);
                packagesPager.setCurrentItem(0);
                for (int k = 0; k < packageAdapters.size(); k++) {
                    packageAdapters.get(k).setPackages(packagesByType.get(k));
                    // Pages with three or fewer packages have nested scrolling turned off.
                    if (packageAdapters.get(k).getPackageCount() <= 3) {
                        packageRecyclerViews.get(k).setNestedScrollingEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Runs on the requestTask worker, so the network call stays off the UI thread. The browser
     * intent is started from here, and the toasts are posted to the UI thread.
     */
    private void pay() {
        final UserAccount session = ApiClient.getCurrentUser();
        // The request needs a package, a non-empty method and a non-null token. An empty token
        // skips the request, and the login toast below reports it.
        if (selectedPackage != null && !TextUtils.isEmpty(payMethod) && session != null && session.getToken() != null) {
            Response response = ApiClient.createPayment(session.getToken(), selectedPackage.getId(), payMethod);
            if (null != response && response.isSuccessful()) {
                try {
                    String responseText = response.body().string();
                    JSONObject responseObj = new JSONObject(responseText);
                    // Expects the response in the form {"data":{"url":...}}. The URL is opened
                    // with a browsable VIEW intent, so any app that handles it may take it.
                    JSONObject dataObj = responseObj.getJSONObject("data");
                    String url = dataObj.getString("url");
                    Intent intent = new Intent();
                    intent.setAction( Intent.ACTION_VIEW );
                    intent.addCategory( Intent.CATEGORY_BROWSABLE );
                    intent.setData( Uri.parse(url) );
                    startActivity( intent );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Shows a toast only for the first failed precondition, checked in this order: package,
        // method, login. If all of them pass, no toast appears, even when the request or the
        // parsing failed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedPackage == null) {
                    ToastUtil.showToast(ReChargeActivity.this, "请选择流量包", Toast.LENGTH_LONG);
                } else if (TextUtils.isEmpty(payMethod)) {
                    ToastUtil.showToast(ReChargeActivity.this, "请选择支付方式", Toast.LENGTH_LONG);
                } else if (session == null || TextUtils.isEmpty(session.getToken())) {
                    ToastUtil.showToast(ReChargeActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Each page is one of the prebuilt RecyclerViews, and instantiateItem returns the view itself,
     * so isViewFromObject compares by identity.
     */
    private class PackagePagerAdapter extends PagerAdapter {

        private ArrayList<RecyclerView> pages = null;

        public PackagePagerAdapter(ArrayList<RecyclerView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container only. It stays in pages, so the same instance is
            // added again when the page comes back.
            container.removeView((RecyclerView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView page = pages.get(position);
            container.addView(page);
            return page;
        }

        /**
         * Replaces the whole page list and notifies the pager so it reads the new count.
         */
        public void setPages(ArrayList<RecyclerView> pages) {
            this.pages = pages;
            notifyDataSetChanged();
        }
    }
}
