/*
 * Search screen with fixed hot-keyword chips, history chips read from HistoryDb, an edit box with
 * live suggestions and a search button. Each non-blank text change calls keywordList, whose reply
 * reaches mHandler; what 0 refills mData with suggestion names and refreshes KeywordAdapter. A
 * chip tap, a suggestion tap and the button all set the edit text and call search(), which stores
 * the term, rebuilds the history chips and opens SouActivity with the term under the "search"
 * extra. initViews must run before init and initHistroy, because both use views it looks up.
 */
package com.quavebex.dkb.tbk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.HistoryDb;
import com.quavebex.dkb.util.HttpConnUtil;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.view.ZFlowLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索
 */
public class SearchActivity extends Activity {

    private Context mContext;
    private ZFlowLayout mFlowLayout;
    private ZFlowLayout mFlowLayout2;
    /**
     * Labels for the hot chips; repeated labels each get their own chip.
     */
    private List<String> mHotData;
    private EditText mEdit;
    private ListView mList;
    /**
     * Suggestion rows, each map holding one "name"; filled by mHandler and read by KeywordAdapter
     * and the item-click listener by position.
     */
    private List<Map<String, Object>> mData;
    private KeywordAdapter mKeywordAdapter;
    private Button mBtn1;
    private List<Map<String, Object>> mHot = new ArrayList<>();
    private List<Map<String, Object>> mHistory = new ArrayList<>();
    private HistoryDb mHistoryDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContext = this;
        mHistoryDb = new HistoryDb(mContext);
        mData = new ArrayList<>();
        mHotData = new ArrayList<>();
        mHotData.add("口罩");
        mHotData.add("抽纸");
        mHotData.add("洗面奶");
        mHotData.add("洗衣液");
        mHotData.add("口红");
        mHotData.add("方便面");
        mHotData.add("手机");
        mHotData.add("口罩");
        mHotData.add("抽纸");
        mHotData.add("洗面奶");
        mHotData.add("洗衣液");
        mHotData.add("口红");
        mHotData.add("方便面");
        mHotData.add("手机");
        mHotData.add("口罩");
        mHotData.add("抽纸");
        mHotData.add("洗面奶");
        mHotData.add("洗衣液");
        mHotData.add("口红");
        mHotData.add("方便面");
        mHotData.add("方便面");
        // The adapter is built here, before the list exists; init attaches it once initViews has
        // found mList.
        mKeywordAdapter = new KeywordAdapter();
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("搜索");
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();
        init();
        initHistroy();
    }

    /**
     * 加载历史
     */
    public void initHistroy() {
        // Clearing first lets search() call this again without the old chips being duplicated.
        mFlowLayout2.removeAllViews();
        // This local list shadows the mData field; each chip's click listener reads from the copy
        // captured when the chips were built.
        final List<String> mData = mHistoryDb.showHistory();
        // One params object is shared by all chips: margins in pixels of 30 left, 30 top, 10 right
        // and 10 bottom.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ZFlowLayout.LayoutParams.WRAP_CONTENT, ZFlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30, 30, 10, 10);
        for (int i = 0; i < mData.size(); i++) {
            final TextView textView = new TextView(mContext);
            // The tag stores the chip's index so its listener can look its text up in the list
            // again.
            textView.setTag(i);
            textView.setTextSize(15);
            textView.setText(mData.get(i));
            textView.setPadding(24, 11, 24, 11);
            textView.setTextColor(Color.parseColor("#6b6b6b"));
            textView.setBackgroundResource(R.drawable.radio_button);

            mFlowLayout2.addView(textView, params);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText fires afterTextChanged, which shows the suggestion list and starts a
                    // suggestion request before search() runs.
                    mEdit.setText(mData.get((Integer) textView.getTag()));
                    search();
                }
            });
        }
    }

    private void initViews() {
        mFlowLayout2 = (ZFlowLayout) findViewById(R.id.flowLayout2);

        mFlowLayout = (ZFlowLayout) findViewById(R.id.flowLayout);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ZFlowLayout.LayoutParams.WRAP_CONTENT, ZFlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30, 30, 10, 10);
        for (int i = 0; i < mHotData.size(); i++) {
            final TextView textView = new TextView(mContext);
            textView.setTag(i);
            textView.setTextSize(15);
            textView.setText(mHotData.get(i));
            textView.setPadding(24, 11, 24, 11);
            textView.setTextColor(Color.parseColor("#6b6b6b"));
            textView.setBackgroundResource(R.drawable.radio_button);

            mFlowLayout.addView(textView, params);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with history chips, setText starts a suggestion request before search()
                    // opens the result screen.
                    mEdit.setText(mHotData.get((Integer) textView.getTag()));
                    search();
                }
            });
        }

        mEdit = (EditText) findViewById(R.id.edit1);
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only input hides the suggestion list instead of
                // querying.
                String key = s.toString().trim();
                if (key != null && key.length() > 0) {
                    mList.setVisibility(View.VISIBLE);
                    // One request is sent per text change, so typing five characters sends five
                    // requests.
                    keywordList(key);
                } else {
                    mList.setVisibility(View.GONE);
                }
                MyLog.showLog("search", "afterTextChanged: " + s);
            }
        });
        mList = (ListView) findViewById(R.id.list1);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mData directly, so the tapped row's name is whatever mData
                // holds at that index when the tap happens.
                String keyword = mData.get(position).get("name").toString();
                mEdit.setText(keyword);
                search();
                MyLog.showLog("list", keyword + "");
            }
        });
        mBtn1 = (Button) findViewById(R.id.bt1);
        mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    /**
     * 搜索
     */
    public void search() {
        String key = mEdit.getText().toString().trim();
        // Empty or whitespace-only input shows a toast; nothing is saved and no screen is opened.
        if (key == null || key.length() < 1) {
            AndroidTools.showShortText(mContext, "请输入搜索内容");
        } else {

            // The term is saved and the history chips rebuilt before the result screen opens, so
            // the new term is already shown on return.
            mHistoryDb.addHistory(key);
            initHistroy();

            Intent intent = new Intent(mContext, SouActivity.class);
            intent.putExtra("search", key);
            startActivity(intent);
        }
    }

    private void init() {
        mList.setAdapter(mKeywordAdapter);
    }

    /**
     * 关键词联想
     */
    private void keywordList(String key) {
        String name;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
            // checked exception; for example "a b" encodes to "a+b".
            name = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = key;
        }
        String url = "https://api.service.example/tbk/keywordRelated.php?name=" + name;
        // mHandler handles what 0 as a reply body and what 1 as error text.
        HttpConnUtil.okHttpGet(url, mHandler, 1, 0);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        String res = (String) msg.obj;
                        MyLog.showLog("error", res);
                        // The array is parsed before mData is cleared, so a reply that is not a
                        // JSON array keeps the previous suggestions.
                        JSONArray array = new JSONArray(res);
                        mData.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            String name = obj.optString("name");

                            Map map = new HashMap();
                            map.put("name", name);
                            mData.add(map);
                        }
                        mKeywordAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    String error = (String) msg.obj;
                    AndroidTools.showLongText(mContext, "网络连接失败：" + error);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Like the ranking adapter, it ignores ArrayAdapter's own items and sizes itself from mData.
     */
    private class KeywordAdapter extends ArrayAdapter<Integer> {
        public KeywordAdapter() {
            super(mContext, android.R.layout.simple_list_item_1);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView, so every field and listener is set again below
            // for the new position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_keyword, null);
            }
            TextView tv1 = (TextView) convertView.findViewById(R.id.t1);
            TextView tv2 = (TextView) convertView.findViewById(R.id.t2);
            ImageView img = (ImageView) convertView.findViewById(R.id.img1);

            final String name = mData.get(position).get("name").toString();
            // Reads the current text at draw time: tv1 shows the typed key and tv2 the suggestion
            // with every occurrence of the key removed, so key "pen" and name "pencil case" show
            // "pen" and "cil case".
            String key = mEdit.getText().toString().trim();
            tv1.setText(key);
            tv2.setText(name.replace(key, ""));
            // Tapping the icon copies the full suggestion into the edit box without searching;
            // that setText starts another suggestion request.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEdit.setText(name);
                }
            });

            return convertView;
        }
    }

}
