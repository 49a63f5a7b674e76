/*
 * Displays a plain list of strings as a read-only history, one text row per element, each shown
 * unchanged. There is no click listener and no selection state, so binding only sets the row text.
 */
package com.calsanex.xhb.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsanex.xhb.R;
import com.calsanex.xhb.activity.HistoricalTrumpetActivity;

import java.util.List;

public class HistoricalTrumpetAdapter extends RecyclerView.Adapter {
    private Context mContext;
    /**
     * Held by reference, so later changes to the caller's list appear only after the caller
     * notifies this adapter.
     */
    private List<String> mList;

    public HistoricalTrumpetAdapter(HistoricalTrumpetActivity context, List<String> list) {
        this.mContext = context;
        this.mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(mContext).inflate(R.layout.item_historical_trumpet, viewGroup, false);
        return new MyViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        // Each row shows the element at its own position as given, with no formatting.
        myViewHolder.mTvHistoricalTrumpet.setText(mList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTvHistoricalTrumpet;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvHistoricalTrumpet = itemView.findViewById(R.id.tv_historical_trumpet);
        }
    }
}
