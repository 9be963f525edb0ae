/*
 * RecyclerView adapter that shows recharge packages as plain TextView rows built in code and
 * tracks one selected position. A tap stores the row's position and rebinds every row so only that
 * row gets the selected background. It then passes the tapped package to the listener, and
 * getSelectedPackage reads the same position back later.
 */
package com.pellavo.mobile.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.model.RechargePackage;

import java.util.ArrayList;

/**
 * The packages of one type; tapping one selects it.
 */
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    public interface OnPackageSelectedListener {
        void onPackageSelected(RechargePackage pack);
    }

    private Context context = null;
    private ArrayList<RechargePackage> packages = new ArrayList<RechargePackage>();
    /**
     * -1 means nothing is selected. setPackages leaves this value unchanged, so after a new list
     * it refers to the same index in that list.
     */
    private int selectedPosition = -1;
    private OnPackageSelectedListener listener = null;

    public PackageAdapter(Context context) {
        this.context = context;
    }

    public void setOnPackageSelectedListener(OnPackageSelectedListener listener) {
        this.listener = listener;
    }

    public void setPackages(ArrayList<RechargePackage> packages) {
        // A null list becomes an empty one, so getItemCount and getSelectedPackage never see null.
        // The given list is held by reference, not copied.
        this.packages = packages != null ? packages : new ArrayList<RechargePackage>();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public RechargePackage getSelectedPackage() {
        // Returns null for -1 or for an index past the end of the current list.
        return selectedPosition >= 0 && selectedPosition < packages.size() ? packages.get(selectedPosition) : null;
    }

    public int getPackageCount() {
        return packages.size();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout is inflated; padding, text and background are all set during binding.
        return new PackageViewHolder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, final int position) {
        RechargePackage pack = packages.get(position);
        TextView label = (TextView) holder.itemView;
        // 12 dp is converted to pixels using the screen density; for example, density 2.0 gives 24
        // px on every side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        // The price is divided by 100.0, so 1990 shows as "19.9元" and 2000 as "20.0元".
        label.setText(pack.getDisplayQuantity() + "\n" + pack.getPrice() / 100.0 + "元\n" + pack.getDuration());
        label.setBackgroundResource(position == selectedPosition
                ? R.drawable.background_withdraw_package_selected : R.drawable.background_withdraw_package_unselected);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index captured at bind time. setSelectedPosition rebinds all
                // rows to move the highlight, and only then is the listener told.
                setSelectedPosition(position);
                if (listener != null) {
                    listener.onPackageSelected(packages.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    static class PackageViewHolder extends RecyclerView.ViewHolder {
        PackageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
