/*
 * Lists purchasable packages from a BuyPackagesBean, one row per entry of getMsg(), showing each
 * entry's setMealName and setMealDesc. Tapping a row hands its position and entry to the
 * registered ViewClickListener. setDefSelect records an index and redraws all rows, so the row at
 * that index carries the selected background and every other bound row the unselected one. Until a
 * selection exists, rows keep the background their layout gives them.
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
import com.calsanex.xhb.activity.BuyPackagesActivity;
import com.calsanex.xhb.bean.BuyPackagesBean;

public class BuyPackagesAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private BuyPackagesBean mBuyPackagesBean;
    /**
     * Selected row index, -1 for none; any other value makes every bound row take one of the two
     * package backgrounds.
     */
    private int defItem = -1;
    private ViewClickListener mViewClickListener;

    public BuyPackagesAdapter(BuyPackagesActivity context, BuyPackagesBean buyPackagesBean) {
        mContext = context;
        this.mBuyPackagesBean = buyPackagesBean;
    }

    /**选中*/
    public void setDefSelect(int postion){
        this.defItem = postion;
        // A full rebind is needed because the previously selected row must also be reset to the
        // unselected background.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View mInflate = LayoutInflater.from(mContext).inflate(R.layout.item_buy_packages, viewGroup, false);
        return new MyViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
        myViewHolder.mTvBuyPackagesName.setText(mBuyPackagesBean.getMsg().get(position).getSetMealName());
        myViewHolder.mTvBuyPackagesTimes.setText(mBuyPackagesBean.getMsg().get(position).getSetMealDesc());
        // The listener field is used without a null check, so it has to be set before rows are
        // tapped; the reported position is the one this holder was bound at.
        myViewHolder.mLlBuyPackages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回调item的点击事件
                mViewClickListener.onViewClick(position, mBuyPackagesBean.getMsg().get(position));
            }
        });

        //点击效果仅限于点击事件有效，否则无效
        if (defItem != -1) {
            // Example: with defItem 1, row 1 gets buy_packages_selected_bg and rows 0 and 2 get
            // buy_packages_unselect_bg.
            if (defItem == position) {
                //选中
                myViewHolder.mLlBuyPackages.setBackgroundResource(R.drawable.buy_packages_selected_bg);
            } else {
                //未选中
                myViewHolder.mLlBuyPackages.setBackgroundResource(R.drawable.buy_packages_unselect_bg);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mBuyPackagesBean != null) {
            return mBuyPackagesBean.getMsg().size();
        }
        return 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLlBuyPackages;
        TextView mTvBuyPackagesName;
        TextView mTvBuyPackagesTimes;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mLlBuyPackages = itemView.findViewById(R.id.ll_buy_packages);
            mTvBuyPackagesName = itemView.findViewById(R.id.tv_buy_packages_name);
            mTvBuyPackagesTimes = itemView.findViewById(R.id.tv_buy_packages_times);
        }
    }

    //回调item的点击事件
    public void setViewClickListener(ViewClickListener viewClickListener) {
        this.mViewClickListener = viewClickListener;
    }

    public interface ViewClickListener {
        void onViewClick(int postion, BuyPackagesBean.MsgBean buyPackageBean);
    }
}
