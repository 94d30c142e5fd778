/*
 * Shows goods found for a search name taken from the launching intent, in a pull-to-refresh list
 * with sort tabs, and opens a detail screen when a row is tapped. A tab click sets mSort and calls
 * init, which recolors the tabs, resets mPage and mData, and calls pullDownToRefresh. That method
 * posts the sort, page and name as a form and passes a wrapper Handler that forwards the reply to
 * mHandler. mHandler parses the JSON array, appends goods to mData and advances mPage. mData is
 * the same list ShopAdapter renders, so each change to it is followed by notifyDataSetChanged.
 */
package com.quavebex.dkb.tbk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.ShopAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SouActivity extends Activity {
    private String mName;
    /**
     * Created once in onCreate and handed to ShopAdapter, so it must be cleared and filled in
     * place rather than replaced; row taps index into it too.
     */
    private List<Map<String, Object>> mData;
    Context mContext;
    private ListView mList;
    private TextView mType1, mType2, mType3;
    private ImageView mImage3;
    private LinearLayout mLayout3;
    /**
     * mPage is the next page to request, starting at 1; mSort is the sort code sent to the server
     * (0 and 1 for the first two tabs, 2 and 3 for the two directions of the third); mSeq numbers
     * requests so stale replies can be told apart.
     */
    private int mPage=1,mSort=0,mJuan=0,mSeq=0;
    private PullToRefreshListView mPullToRefreshListView;
    private ShopAdapter mShopAdapter;
    /**
     * The msg.what values match the 1 (failure) and 2 (success) passed to okHttpPost, so this
     * handler receives both outcomes of the latest request (pullDownToRefresh drops older ones).
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // On failure neither mData nor mPage changes, so the next pull asks for the
                    // same page again.
                    AndroidTools.showLongText(mContext, "网络连接失败,请检查网络是否正常");
                    mPullToRefreshListView.onRefreshComplete();
                    break;
                case 2:
                    try {
                        String data = (String) msg.obj;
                        JSONArray jsonArray = new JSONArray(data);
                        MyLog.showLog("error", "商品信息:" + jsonArray.length());
                        // If the array is empty this is null and the next line throws; the catch
                        // below then absorbs it and mPage is not advanced.
                        JSONObject zero = jsonArray.optJSONObject(0);
                        // the first element carries the status, the goods follow it
                        if (zero.optInt("back") == 0 && jsonArray.length() < 10) {
                            mPullToRefreshListView
                                    .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // Starts at 1 to skip the status element; each good becomes a map whose
                        // keys the row-click handler reads back.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", object.optString("title"));
                            map.put("shop_title", object.optString("shop_title"));
                            // Stored as Integer, not String, like coupon_amount; the click handler
                            // relies on these types.
                            map.put("user_type", object.optInt("user_type"));
                            map.put("item_description",object.optString("item_description"));
                            map.put("item_id", object.optString("item_id"));
                            map.put("share_url", object.optString("share_url"));
                            map.put("item_url", object.optString("item_url"));
                            map.put("volume", object.optString("volume"));
                            map.put("coupon_amount", object.optInt("coupon_amount"));
                            map.put("coupon_start_time", object.optString("coupon_start_time"));
                            map.put("coupon_end_time", object.optString("coupon_end_time"));
                            map.put("pict_url",object.optString("pict_url"));
                            map.put("small_images",object.optString("small_images"));
                            // The server's zk_final_price is kept under the key "price".
                            map.put("price",object.optString("zk_final_price"));
                            mData.add(map);
                        }
                        // The page advances on every page read, so the next pull-up asks for the
                        // following page.
                        mPage++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs after the catch, so the spinner stops even when parsing throws.
                    mPullToRefreshListView.onRefreshComplete();
                    mShopAdapter.notifyDataSetChanged();
                    break;
            }

            super.handleMessage(msg);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before initViews looks them up, and mData must be created before
        // initViews builds the adapter; init then needs both the tab views and mShopAdapter.
        setContentView(R.layout.activity_sou);
        mContext=SouActivity.this;
        // The launching intent must carry extras with a "search" string; getExtras() returns null
        // when there are none, and this line then throws.
        mName=getIntent().getExtras().getString("search");
        mData=new ArrayList<>();
        TextView title=(TextView)findViewById(R.id.title);
        title.setText(mName);
        ImageView back=(ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        init();
    }

    private void initViews(){
        mType1=(TextView)findViewById(R.id.t1);
        mType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already active tab does nothing, so no reload is sent.
                if(mSort==0)return;
                mSort=0;
                init();
            }
        });
        mType2=(TextView)findViewById(R.id.t2);
        mType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSort==1)return;
                mSort=1;
                init();
            }
        });
        // mType3 is the label inside the t3 layout, which is the clickable part of the third tab.
        mType3=(TextView)findViewById(R.id.t4);

        mImage3=(ImageView)findViewById(R.id.img1);
        mLayout3=(LinearLayout)findViewById(R.id.t3);
        mLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps alternate 2, 3, 2, ...; coming from 0 or 1 always lands on 2
                // first.
                if(mSort!=2){
                    mSort=2;
                }else{
                    mSort=3;
                }
                init();
            }
        });

        mPullToRefreshListView=(PullToRefreshListView)findViewById(R.id.lv_1);
        // BOTH allows pull-down to reload and pull-up to fetch the next page; the handler may
        // narrow this to pull-down only.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);// 获取刷新提示类实例
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(false, true);// 获取刷新提示类实例
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 下拉操作
                        mPage = 1;
                        mPullToRefreshListView
                                .setMode(PullToRefreshBase.Mode.BOTH);
                        mData.clear();
                        mShopAdapter.notifyDataSetChanged();
                        pullDownToRefresh();

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 上拉操作
                        pullDownToRefresh();

                    }

                });
        mList= mPullToRefreshListView.getRefreshableView();
        mShopAdapter=new ShopAdapter(mContext,mData);
        mList.setAdapter(mShopAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ShopInfoActivity.class);
                // Row position p maps to mData entry p - 1; every extra is read from that same
                // entry.
                intent.putExtra("title", mData.get(position - 1).get("title").toString());
                intent.putExtra("item_id", mData.get(position - 1).get("item_id").toString());
                intent.putExtra("share_url",mData.get(position - 1).get("share_url").toString());
                intent.putExtra("user_type", mData.get(position-1).get("user_type").toString());
                intent.putExtra("shop_title", mData.get(position - 1).get("shop_title").toString());
                intent.putExtra("item_description", mData.get(position-1).get("item_description").toString());
                intent.putExtra("small_images", mData.get(position-1).get("small_images").toString());
                // Cast to Integer because the handler stored coupon_amount with optInt; the other
                // values are sent as text.
                intent.putExtra("coupon_amount",(Integer) (mData.get(position - 1).get("coupon_amount")));
                intent.putExtra("coupon_start_time",mData.get(position-1).get("coupon_start_time").toString());
                intent.putExtra("coupon_end_time", mData.get(position-1).get("coupon_end_time").toString());
                intent.putExtra("item_url",mData.get(position-1).get("item_url").toString());
                intent.putExtra("price", mData.get(position - 1).get("price").toString());
                intent.putExtra("volume", mData.get(position-1).get("volume").toString());
                startActivity(intent);
            }
        });


    }

    /**
     * Highlights the active tab in red and greys the rest; sorts 2 and 3 share the same
     * highlighted label and differ only by the arrow icon. Then restarts paging from page 1 with
     * an empty list.
     */
    private void init(){
        if(mSort==0){
            mType1.setTextColor(Color.parseColor("#fa436a"));
            mType2.setTextColor(Color.parseColor("#333333"));
            mType3.setTextColor(Color.parseColor("#333333"));
            mImage3.setImageResource(R.drawable.sort_default);
        }else if(mSort==1){
            mType2.setTextColor(Color.parseColor("#fa436a"));
            mType1.setTextColor(Color.parseColor("#333333"));
            mType3.setTextColor(Color.parseColor("#333333"));
            mImage3.setImageResource(R.drawable.sort_default);
        }else if(mSort==2){
            mType3.setTextColor(Color.parseColor("#fa436a"));
            mType2.setTextColor(Color.parseColor("#333333"));
            mType1.setTextColor(Color.parseColor("#333333"));
            mImage3.setImageResource(R.drawable.sort_shang);
        }else if(mSort==3){
            mType3.setTextColor(Color.parseColor("#fa436a"));
            mType2.setTextColor(Color.parseColor("#333333"));
            mType1.setTextColor(Color.parseColor("#333333"));
            mImage3.setImageResource(R.drawable.sort_xia);
        }
        // Resetting the mode undoes a PULL_FROM_START left by an earlier short last page.
        mPage = 1;
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mData.clear();
        mShopAdapter.notifyDataSetChanged();
        pullDownToRefresh();

    }

    private void pullDownToRefresh() {
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("type", "searchGoods");
            // Numbers go out as decimal text, e.g. sort 3 and page 2 become "3" and "2".
            builder.add("sort", mSort + "");
            builder.add("isjuan", mJuan + "");
            builder.add("page", mPage + "");
            builder.add("name",mName+"");
            // Only the latest request's reply reaches mHandler: one sent before a later sort or
            // reload is dropped.
            final int seq = ++mSeq;
            HttpConnUtil.okHttpPost("https://api.example/tbk/test_v5.php", builder, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Example: a request with seq 3 is in flight when a tab tap sends seq 4; the
                    // reply for 3 then finds mSeq at 4 and is ignored, so old goods are not
                    // appended to the new sort's list.
                    if (seq == mSeq) {
                        mHandler.handleMessage(msg);
                    }
                }
            }, 1, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
