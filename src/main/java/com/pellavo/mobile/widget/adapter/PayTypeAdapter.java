/*
 * RecyclerView adapter for the row of package types, shown as TextView labels built in code, with
 * one selected position marked by text color. Unlike PackageAdapter, the listener is called from
 * setSelectedPosition itself. So a selection made from code notifies the listener just as a tap
 * does, and the listener receives only the position.
 */
package com.pellavo.mobile.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.model.PackageType;

import java.util.ArrayList;

/**
 * The row of package types above the packages; tapping one selects it.
 */
public class PayTypeAdapter extends RecyclerView.Adapter<PayTypeAdapter.TypeViewHolder> {

    public interface OnTypeSelectedListener {
        void onTypeSelected(int position);
    }

    private Context context = null;
    private ArrayList<PackageType> packageTypes = new ArrayList<PackageType>();
    /**
     * -1 means no type is selected yet.
     */
    private int selectedPosition = -1;
    private OnTypeSelectedListener listener = null;

    public PayTypeAdapter(Context context) {
        this.context = context;
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    public void setPackageTypes(ArrayList<PackageType> packageTypes) {
        this.packageTypes = packageTypes != null ? packageTypes : new ArrayList<PackageType>();
        notifyDataSetChanged();
    }

    /**
     * The position is not range-checked. Every call, whether from a tap or from code, rebinds all
     * rows and then reports the position to the listener.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onTypeSelected(position);
        }
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TypeViewHolder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, final int position) {
        TextView label = (TextView) holder.itemView;
        // 12 dp is converted with the display density; for example, density 3.0 gives 36 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setText(packageTypes.get(position).getDisplayType());
        // The selected label uses R.color.enfi_blue and all other labels use R.color.enfi_gray, so
        // a rebind after each selection is enough to move the highlight.
        label.setTextColor(context.getResources().getColor(position == selectedPosition ? R.color.enfi_blue : R.color.enfi_gray));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap goes through setSelectedPosition, so the highlight update and the listener
                // call stay together.
                setSelectedPosition(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packageTypes.size();
    }

    static class TypeViewHolder extends RecyclerView.ViewHolder {
        TypeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
