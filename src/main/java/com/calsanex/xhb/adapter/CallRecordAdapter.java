/*
 * Shows call history from a GetRecordBean, one row per entry of getMsg(), with the callee number,
 * the answered time and the duration in seconds. Tapping a row's number area forwards its position
 * and entry to the registered ViewClickListener. Unlike the package adapters it keeps no selection
 * state, so rows look the same whether tapped or not.
 */
package com.calsanex.xhb.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsanex.xhb.R;
import com.calsanex.xhb.activity.CallPhoneActivity;
import com.calsanex.xhb.bean.GetRecordBean;

public class CallRecordAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private GetRecordBean mCallRecordBean;
    private ViewClickListener mViewClickListener;

    public CallRecordAdapter(CallPhoneActivity context, GetRecordBean callRecordBean) {
        this.mContext = context;
        this.mCallRecordBean = callRecordBean;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(mContext).inflate(R.layout.item_call_record, viewGroup, false);
        return new MyViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        // Appending an empty string turns the callee number into a String, so setText receives
        // text even if the getter returns a number, which setText would otherwise treat as a
        // resource id.
        myViewHolder.mTvDialNumber.setText(mCallRecordBean.getMsg().get(position).getCalleeNumber()+"");
        myViewHolder.mTvStartTime.setText(mCallRecordBean.getMsg().get(position).getCallerAnsweredTime());
        // The duration is followed by the seconds unit, so a duration of 45 shows as 45秒.
        myViewHolder.mTvTime.setText(mCallRecordBean.getMsg().get(position).getDuration() + "秒");

        // Only the rl_call_history_number area responds to taps, and it calls the listener without
        // a check, so one has to be registered first.
        myViewHolder.mCallHistoryNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回调item的点击事件
                mViewClickListener.onViewClick(position, mCallRecordBean.getMsg().get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null bean gives zero rows.
        if (mCallRecordBean != null)
            return mCallRecordBean.getMsg().size();
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTvDialNumber;
        TextView mTvStartTime;
        TextView mTvTime;
        RelativeLayout mCallHistoryNumber;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvDialNumber = itemView.findViewById(R.id.tv_dial_number);
            mTvStartTime = itemView.findViewById(R.id.tv_start_time);
            mTvTime = itemView.findViewById(R.id.tv_time);
            mCallHistoryNumber = itemView.findViewById(R.id.rl_call_history_number);
        }
    }

    //回调item的点击事件
    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.mViewClickListener = viewClickListener;
    }

    public interface ViewClickListener {
        void onViewClick(int postion, GetRecordBean.MsgBean callRecordBean);
    }
}
