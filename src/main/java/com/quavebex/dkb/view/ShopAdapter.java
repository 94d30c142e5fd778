/*
 * Binds a list of product maps to list_shop rows showing the image, title, shop type, coupon,
 * struck-through original price, final price and monthly sales. getView reuses rows through a
 * ViewHolder stored in the row's tag, so each row is inflated and its views are looked up only
 * once. Each map needs Integer user_type and coupon_amount values plus non-null price, pict_url
 * and title; volume is printed as it is, including null.
 */
package com.quavebex.dkb.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.StringTools;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 商品列表适配器
 */
public class ShopAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference; the caller must call notifyDataSetChanged after changing the list.
     */
    private List<Map<String, Object>> mData;

    public ShopAdapter(Context context, List<Map<String, Object>> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_shop, parent, false);
            holder = new ViewHolder();
            holder.img = (MyImageView) convertView.findViewById(R.id.shop_img);
            holder.title = (TextView) convertView.findViewById(R.id.shop_title);
            holder.type = (TextView) convertView.findViewById(R.id.shop_type);
            holder.coupon = (TextView) convertView.findViewById(R.id.shop_coupon);
            holder.price = (TextView) convertView.findViewById(R.id.shop_price);
            holder.finalPrice = (TextView) convertView.findViewById(R.id.shop_final_price);
            holder.volume = (TextView) convertView.findViewById(R.id.shop_volume);
            // The strike-through flag is set once at inflation because it stays on the reused
            // row's paint.
            holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> map = mData.get(position);
        // The cast and unboxing throw if the value is missing or not an Integer.
        int userType = (Integer) map.get("user_type");
        int coupon = (Integer) map.get("coupon_amount");
        String price = map.get("price").toString();

        // The image is cleared first, so a recycled row does not show the previous item's picture
        // while the new one loads; an invalid URL leaves it transparent.
        holder.img.setImageResource(android.R.color.transparent);
        holder.img.setImageURL(map.get("pict_url").toString());
        holder.title.setText(map.get("title").toString());
        holder.type.setText(userType == 1 ? "天猫" : "淘宝");
        // userType indexes StringTools.USER_TYPE directly and must lie within its bounds; only 1
        // gives the 天猫 label, and every other value gives 淘宝.
        holder.type.setBackgroundResource(StringTools.USER_TYPE[userType]);
        holder.coupon.setText(coupon + "元劵");
        holder.price.setText("原价¥" + price);
        holder.volume.setText("月销" + map.get("volume") + "件");
        try {
            // For example, price 39.9 with coupon 10 gives 29.9; the 0.# pattern drops a zero
            // decimal, so 40 minus 10 shows as 30.
            double youjia = Double.parseDouble(price) - coupon;
            holder.finalPrice.setText("劵后¥" + new DecimalFormat("0.#").format(youjia));
        } catch (NumberFormatException e) {
            // A price that is not a number is shown raw, with the coupon not subtracted.
            holder.finalPrice.setText("劵后¥" + price);
        }
        return convertView;
    }

    /**
     * Caches the row's views so getView skips findViewById on reused rows.
     */
    private static class ViewHolder {
        MyImageView img;
        TextView title, type, coupon, price, finalPrice, volume;
    }
}
