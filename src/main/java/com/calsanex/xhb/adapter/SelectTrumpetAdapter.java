/*
 * Lists selectable numbers from a SelectTrumpetBean, one row per entry of getMsg(), each a single
 * TextView reading the mobile number followed by its city in full-width brackets. Tapping the text
 * passes position and entry to the registered ViewClickListener, and setDefSelect stores a chosen
 * index and rebinds all rows. Selection here changes both the background and the text color of the
 * TextView.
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
import com.calsanex.xhb.activity.SelectTrumpetActivity;
import com.calsanex.xhb.bean.SelectTrumpetBean;

public class SelectTrumpetAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private SelectTrumpetBean mSelectTrumpetBean;
    /**
     * Chosen row index, -1 until setDefSelect is called; while it is -1, rows keep their layout
     * styling.
     */
    private int defItem = -1;
    private ViewClickListener mViewClickListener;

    public SelectTrumpetAdapter(SelectTrumpetActivity context, SelectTrumpetBean selectTrumpetBean) {
        this.mContext = context;
        this.mSelectTrumpetBean = selectTrumpetBean;
    }

    /**选中*/
    public void setDefSelect(int postion){
        this.defItem = postion;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(mContext).inflate(R.layout.item_select_trumpet, viewGroup, false);
        return new MyViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        MyViewHolder myHolder = (MyViewHolder) viewHolder;
        // For a number N and city C the row reads N（C）.
        myHolder.mTvPhoneNumber.setText(mSelectTrumpetBean.getMsg().get(position).getMobileNumber() +"（" + mSelectTrumpetBean.getMsg().get(position).getCity() + "）");

        // The listener sits on the TextView itself and is called without a null check, so
        // setViewClickListener has to run before taps.
        myHolder.mTvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewClickListener.onViewClick(position, mSelectTrumpetBean.getMsg().get(position));
            }
        });

        //点击效果仅限于点击事件有效，否则无效
        if (defItem != -1) {
            // Background and text color are set as a pair in both branches, so a recycled holder
            // never keeps the other state's color; with defItem 0, row 0 gets confirm_bg with
            // white text and row 3 gets login_confirm_bg with the login_text color.
            if (defItem == position) {
                //选中
                myHolder.mTvPhoneNumber.setBackgroundResource(R.drawable.confirm_bg);
                myHolder.mTvPhoneNumber.setTextColor(mContext.getResources().getColor(R.color.color_white));
            } else {
                //未选中
                myHolder.mTvPhoneNumber.setBackgroundResource(R.drawable.login_confirm_bg);
                myHolder.mTvPhoneNumber.setTextColor(mContext.getResources().getColor(R.color.login_text));
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mSelectTrumpetBean != null) {
            return mSelectTrumpetBean.getMsg().size();
        }
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTvPhoneNumber;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvPhoneNumber = itemView.findViewById(R.id.tv_phone_number);
        }
    }

    //回调item的点击事件
    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.mViewClickListener = viewClickListener;
    }

    public interface ViewClickListener {
        void onViewClick(int postion, SelectTrumpetBean.MsgBean item);
    }
}
