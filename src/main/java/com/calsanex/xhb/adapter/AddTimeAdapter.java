/*
 * Shows a list of add-time options from an AddTimeBean, one row per entry of getMsg(), each row
 * displaying getSetMealDesc(). A tapped row is reported to the registered ViewClickListener with
 * its position and entry. setDefSelect stores a chosen index in defItem and rebinds every row, so
 * the chosen row gets the selected background and the rest get the unselected one.
 */
package com.calsanex.xhb.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsanex.xhb.R;
import com.calsanex.xhb.activity.AddTimeActivity;
import com.calsanex.xhb.bean.AddTimeBean;

public class AddTimeAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private AddTimeBean mAddTimeBean;
    /**
     * Index of the highlighted row; -1 means nothing is chosen yet, and onBindViewHolder then
     * leaves row backgrounds as the layout defines them.
     */
    private int defItem = -1;
    private ViewClickListener mViewClickListener;

    public AddTimeAdapter(AddTimeActivity context, AddTimeBean addTimeBean) {
        this.mContext = context;
        this.mAddTimeBean = addTimeBean;
    }

    /**选中*/
    public void setDefSelect(int postion){
        this.defItem = postion;
        // Rebinds every row, not just the old and new one, because each row must switch between
        // the two backgrounds; for example setDefSelect(2) redraws row 2 as selected and rows 0, 1
        // and 3 as unselected.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(mContext).inflate(R.layout.item_add_time, viewGroup, false);
        return new MyViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        myViewHolder.mTvAddTimeName.setText(mAddTimeBean.getMsg().get(position).getSetMealDesc());
        // The handler calls mViewClickListener without a check, so setViewClickListener is
        // expected to run before rows are tapped; it reports the position captured when this
        // holder was bound.
        myViewHolder.mLlAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回调item的点击事件
                mViewClickListener.onViewClick(position, mAddTimeBean.getMsg().get(position));
            }
        });

        //点击效果仅限于点击事件有效，否则无效
        if (defItem != -1) {
            if (defItem == position) {
                //选中
                myViewHolder.mLlAddTime.setBackgroundResource(R.drawable.buy_packages_selected_bg);
            } else {
                //未选中
                myViewHolder.mLlAddTime.setBackgroundResource(R.drawable.buy_packages_unselect_bg);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null bean counts as an empty list; the list returned by getMsg() is read without a
        // check.
        if (mAddTimeBean != null) {
            return mAddTimeBean.getMsg().size();
        }
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlAddTime;
        TextView mTvAddTimeName;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mLlAddTime = itemView.findViewById(R.id.ll_add_time);
            mTvAddTimeName = itemView.findViewById(R.id.tv_add_time_name);
        }
    }

    //回调item的点击事件
    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.mViewClickListener = viewClickListener;
    }

    public interface ViewClickListener {
        void onViewClick(int postion, AddTimeBean.MsgBean addTimebean);
    }
}
