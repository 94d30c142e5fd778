/*
 * Shows a paged, pull-to-refresh list of check-in rooms fetched from a server and opens a detail
 * screen for the tapped row. pullDownToRefresh posts an encrypted, signed request on an OkHttp
 * background thread and hands the reply to mHandler, which parses rows into mData on the main
 * thread and advances the paging offset. LotteryAdapter draws each row straight from mData and
 * decides from the current GMT+8 time whether a row is in its active window. A one-second Timer
 * asks for a redraw at the first tick of each hour. It is started in onCreateView and cancelled in
 * onDestroyView.
 */
package com.quavebex.dkb.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.R;
import com.quavebex.dkb.dk.DkGoActivity;
import com.quavebex.dkb.user.RoomDetailActivity;
import com.quavebex.dkb.util.AndroidTools;
import com.quavebex.dkb.util.CryptAES;
import com.quavebex.dkb.util.MyLog;
import com.quavebex.dkb.util.StringTools;
import com.quavebex.dkb.view.MyImageView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkInfo1Fragment extends Fragment {
    /**
     * Inner list of mPullToRefreshListView; item clicks are attached here, so positions include
     * the header row the pull-to-refresh list adds.
     */
    private ListView mList;
    private PullToRefreshListView mPullToRefreshListView;
    private LotteryAdapter mAdapter;
    private Context mContext;
    /**
     * One map per room row, keyed by the JSON field names plus "status3" and "id"; the adapter,
     * click handler and timer all index into it.
     */
    private List<Map<String, Object>> mData;
    /**
     * Created by startTime in onCreateView and cancelled in onDestroyView, so each view creation
     * must be paired with exactly one destroy.
     */
    private Timer mTimer = null;
    /**
     * Page size sent as "limit"; a reply with fewer rows than this is taken as the last page.
     */
    private int mLimit = 20;
    /**
     * Offset sent as "start"; reset to 0 on pull-down and advanced by the number of rows each full
     * page returns.
     */
    private int mStart = 0;
    /**
     * Previous HHmm value seen by the timer; starting at "0" lets the first top-of-hour tick pass
     * the greater-than test.
     */
    private String mLastTime = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getContext();
        mData = new ArrayList<Map<String, Object>>();
        View v = inflater.inflate(R.layout.activity_room_info, container, false);
        mPullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.lv_1);
        // BOTH enables pull-down to reload and pull-up to load the next page; the handler drops to
        // PULL_FROM_START once the last page has arrived.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        //下拉刷新标签
        ILoadingLayout proxy1 = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy1.setPullLabel("下拉刷新...");
        proxy1.setRefreshingLabel("正在载入...");
        proxy1.setReleaseLabel("放开刷新...");
        //上拉加载更多标签
        ILoadingLayout proxy2 = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        proxy2.setPullLabel("上拉刷新...");
        proxy2.setRefreshingLabel("正在载入...");
        proxy2.setReleaseLabel("放开刷新...");
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A full reload restarts paging at offset 0 and empties the rows before the
                // request, so the reply's rows are not appended to stale ones.
                mStart = 0;
                mData.clear();
                mAdapter.notifyDataSetChanged();
                // Restores pull-up in case an earlier short page had switched it off.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up reuses the same request with the current mStart, so the reply is
                // appended after the rows already shown.
                pullDownToRefresh();
            }
        });
        mList = mPullToRefreshListView.getRefreshableView();
        mAdapter = new LotteryAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyLog.showLog("sfds", "sfddsfsd");
                Intent intent;
                // position - 1 skips the header row of the pull-to-refresh list, so position 1
                // maps to mData index 0. A row whose cid is "2" opens DkGoActivity; every other
                // cid opens RoomDetailActivity.
                if (mData.get(position - 1).get("cid").toString().equals("2")) {
                    intent = new Intent(mContext, DkGoActivity.class);
                } else {
                    intent = new Intent(mContext, RoomDetailActivity.class);
                }
                intent.putExtra("type", 1);
                intent.putExtra("sdate", mData.get(position - 1).get("sdate").toString());
                intent.putExtra("edate", mData.get(position - 1).get("edate").toString());
                intent.putExtra("udate", mData.get(position - 1).get("udate").toString());
                intent.putExtra("udate2", mData.get(position - 1).get("udate2").toString());
                intent.putExtra("fh", mData.get(position - 1).get("fh").toString());
                intent.putExtra("stime", mData.get(position - 1).get("stime").toString());
                intent.putExtra("etime", mData.get(position - 1).get("etime").toString());
                // Numeric fields are stored as strings from optString, so they are parsed back
                // here; a missing or non-numeric value makes parseInt throw inside the click
                // listener.
                intent.putExtra("money", Integer.parseInt(mData.get(position - 1).get("money").toString()));
                intent.putExtra("day", Integer.parseInt(mData.get(position - 1).get("day").toString()));
                intent.putExtra("people", Integer.parseInt(mData.get(position - 1).get("people").toString()));
                intent.putExtra("success", Integer.parseInt(mData.get(position - 1).get("success").toString()));
                intent.putExtra("fail", Integer.parseInt(mData.get(position - 1).get("fail").toString()));
                intent.putExtra("rid", mData.get(position - 1).get("rid").toString());
                intent.putExtra("rate", Integer.parseInt(mData.get(position - 1).get("rate").toString()));
                intent.putExtra("hundred", Integer.parseInt(mData.get(position - 1).get("hundred").toString()));
                intent.putExtra("deposit", Integer.parseInt(mData.get(position - 1).get("deposit").toString()));
                intent.putExtra("touxiang", mData.get(position - 1).get("touxiang").toString());
                intent.putExtra("nickname", mData.get(position - 1).get("nickname").toString());
                intent.putExtra("touxiang2", mData.get(position - 1).get("touxiang2").toString());
                intent.putExtra("nickname2", mData.get(position - 1).get("nickname2").toString());
                intent.putExtra("status", Integer.parseInt(mData.get(position - 1).get("status").toString()));
                intent.putExtra("status2", Integer.parseInt(mData.get(position - 1).get("status2").toString()));

                startActivity(intent);
            }
        });
        // Waits half a second and then starts the header refresh, which fires onPullDownToRefresh
        // to load the first page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing();
            }
        }, 500);
        startTime();
        return v;
    }

    /**
     * Runs on the Timer's own thread every 1000 ms, starting at once. It only posts messages; the
     * redraw itself happens on mHandler's thread.
     */
    public void startTime() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mData.size() > 0) {
                    // The clock is read as HHmm in GMT+8, the same zone getView uses, so both
                    // agree on whether a row's window is open.
                    SimpleDateFormat m = new SimpleDateFormat("HHmm", Locale.CHINA);
                    m.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

                    String newTime = m.format(new Date());
                    // 整点时刷新处于打卡时段内的条目
                    String LastTwo = newTime.substring(2, 4);
                    int nTime = Integer.parseInt(newTime);
                    // Only the first tick of a new hour passes: at 0700 the previous value is
                    // 0659, so 700 > 659; later ticks in the same minute compare 700 with 700 and
                    // fail. At 0000 the previous value is 2359, so the test fails at that hour.
                    if (LastTwo.equals("00") && nTime > Integer.parseInt(mLastTime)) {
                        for (int i = 0; i < mData.size(); i++) {
                            int status = Integer.parseInt(mData.get(i).get("status").toString());
                            int status2 = Integer.parseInt(mData.get(i).get("status2").toString());
                            int status3 = Integer.parseInt(mData.get(i).get("status3").toString());
                            // status3 is stored as 0 for every parsed row, so every row is checked
                            // against its window here.
                            if (status3 == 0) {
                                int stime = Integer.parseInt(mData.get(i).get("stime").toString());
                                int etime = Integer.parseInt(mData.get(i).get("etime").toString());
                                // The window includes stime and excludes etime; with stime 0700
                                // and etime 0800, the 0700 tick qualifies and 0800 does not.
                                if (nTime >= stime && nTime < etime) {
                                    Message m1 = new Message();
                                    m1.what = 2;
                                    m1.arg1 = i;
                                    // Message type 2 carries the row index in arg1, but the
                                    // handler only refreshes the whole adapter, and getView
                                    // recomputes the state.
                                    mHandler.sendMessage(m1);
                                }
                            }
                        }
                    }

                    // Updated on every tick, but only while mData has rows, so an empty list
                    // leaves mLastTime unchanged.
                    mLastTime = newTime;
                }
            }

        }, 0, 1000);
    }

    /**
     * Created when the fragment is constructed, so it runs on that thread's looper. It receives
     * what=0 (list reply), 1 (network failure text), 2 (hourly redraw) and 4 (result with a back
     * code).
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        String json = (String) msg.obj;
                        MyLog.showLog("back", json);
                        JSONArray j1 = new JSONArray(json);

                        // Starts at index 1, so element 0 of the reply is never turned into a row;
                        // a reply of n elements yields n - 1 rows.
                        for (int i = 1; i < j1.length(); i++) {
                            JSONObject j2 = j1.optJSONObject(i);
                            String cid = j2.optString("cid");
                            String nickname = j2.optString("nickname");
                            String touxiang = j2.optString("touxiang");

                            String nickname2 = j2.optString("nickname2");
                            String touxiang2 = j2.optString("touxiang2");
                            String hundred = j2.optString("hundred");
                            String deposit = j2.optString("deposit");
                            String stime = j2.optString("stime");
                            String etime = j2.optString("etime");
                            String sdate = j2.optString("sdate");
                            String edate = j2.optString("edate");
                            String rid = j2.optString("rid");
                            String day = j2.optString("day");
                            String people = j2.optString("people");
                            String success = j2.optString("success");
                            String fail = j2.optString("fail");
                            String fh = j2.optString("fh");
                            String udate = j2.optString("udate");
                            String udate2 = j2.optString("udate2");
                            String status = j2.optString("status");
                            String status2 = j2.optString("status2");
                            String money = j2.optString("money");
                            String rate = j2.optString("rate");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("nickname", nickname);
                            map.put("nickname2", nickname2);
                            map.put("touxiang2", touxiang2);//头像
                            map.put("stime", stime);
                            map.put("udate", udate);
                            map.put("udate2", udate2);
                            map.put("fh", fh);
                            map.put("cid", cid);
                            map.put("sdate", sdate);
                            map.put("edate", edate);
                            map.put("etime", etime);
                            map.put("touxiang", touxiang);//头像
                            map.put("people", people);//打卡人数
                            map.put("hundred", hundred);
                            map.put("deposit", deposit);
                            map.put("success", success);
                            map.put("fail", fail);
                            map.put("status", status);
                            map.put("status2", status2);
                            // status3 is the Integer 0 rather than a string; readers call toString
                            // before parsing, so both forms work.
                            map.put("status3", 0);//再次存入一个状态
                            map.put("day", day);//打卡天数
                            map.put("rate", rate);
                            map.put("money", money);//打卡金额

                            map.put("rid", rid);//打卡房间id
                            // "id" is the index within this reply starting at 1, not the position
                            // in mData, so it repeats across pages.
                            map.put("id", i);
                            mData.add(map);
                        }
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                        // Example with mLimit 20: a 21-element reply gives 20 rows and moves
                        // mStart from 0 to 20; a 13-element reply gives 12 rows and switches off
                        // pull-up, since no further page is expected.
                        if (j1.length() - 1 >= mLimit) {
                            mStart += j1.length() - 1;
                        } else {
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPullToRefreshListView.onRefreshComplete();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                case 1:
                    // Carries onFailure's exception text, shown as a toast after the refresh
                    // animation stops.
                    mPullToRefreshListView.onRefreshComplete();
                    AndroidTools.showLongText(mContext, (String) msg.obj);
                    break;
                case 4:
                    try {
                        String json = (String) msg.obj;
                        MyLog.showLog("back", json);
                        JSONArray j1 = new JSONArray(json);
                        // Only element 0 is read: back 0 means success and triggers a full reload
                        // from offset 0; any other value shows the server's msg text.
                        int back = j1.optJSONObject(0).optInt("back");
                        String msgg = j1.optJSONObject(0).optString("msg");
                        if (back == 0) {
                            AndroidTools.showLongText(mContext, "打卡成功");
                            mStart = 0;
                            mData.clear();
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            pullDownToRefresh();
                        } else {
                            AndroidTools.showLongText(mContext, msgg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AndroidTools.showLongText(mContext, "请求异常");
                    }
                    break;
                // The data is not changed here; the redraw makes getView re-evaluate each row
                // against the current time.
                case 2://在执行中的状态
                    mAdapter.notifyDataSetChanged();
                    break;
            }
            // The super call runs after every case, including message types not listed here.
            super.handleMessage(msg);
        }
    };

    /**
     * Despite the name, this serves both the pull-down and pull-up paths; the page it asks for
     * depends only on mStart at call time.
     */
    private void pullDownToRefresh() {
        try {
            // With no logged-in user id it shows a toast and closes the host activity, so no
            // request is sent.
            if (StringTools.User_ID <= 0) {
                AndroidTools.showShortText(mContext, "请先登录！");
                getActivity().finish();
                return;
            }
            String url = "https://www.clock-server.example/zq/a4_dk_info.php";
            OkHttpClient mOkHttpClient = new OkHttpClient();
            RequestBody formBody;
            FormBody.Builder builder = new FormBody.Builder();
            JSONObject j = new JSONObject();
            j.put("uid", StringTools.User_ID);
            j.put("token", StringTools.TOKEN);
            j.put("sid", StringTools.SID);
            j.put("limit", mLimit);
            j.put("start", mStart);
            j.put("type", 0);
            // The timestamp is in seconds, shifted by StringTools.DELAY before it is sent.
            j.put("time", System.currentTimeMillis() / 1000 - StringTools.DELAY);
            String json = j.toString();
            // The plaintext JSON is sent AES-encrypted under "json", and the MD5 of that same
            // plaintext goes under "sign", so both must be computed from the identical string.
            builder.add("json", CryptAES.AES_Encrypt(json));
            builder.add("sign", AndroidTools.setMd5(json));
            formBody = builder.build();
            final Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Call call = mOkHttpClient.newCall(request);
            // enqueue runs the call on an OkHttp thread; both callbacks only post a Message, so
            // all list and view changes happen on mHandler's thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = e.toString();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message msg = new Message();
                    msg.what = 0;
                    // The body is read into a string on the background thread, because the
                    // response must be consumed before it is closed; the handler then parses it as
                    // a JSON array.
                    msg.obj = response.body().string();
                    mHandler.sendMessage(msg);
                }

            });
        } catch (Exception e) {
            // An exception while building the request is only printed; no message is posted, so a
            // refresh started by the list is not ended here.
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops the once-a-second task so it no longer touches mData or mHandler after the view is
        // gone.
        mTimer.cancel();
        super.onDestroyView();
    }

    /**
     * The ArrayAdapter's own item list stays empty; getCount and getView read mData directly, so
     * notifyDataSetChanged is what makes changes in mData appear.
     */
    private class LotteryAdapter extends ArrayAdapter<Integer> {

        public LotteryAdapter() {
            // The built-in layout passed here is never used, since getView always inflates its own
            // row layout.
            super(mContext, android.R.layout.simple_list_item_1);

        }

        @Override
        public int getCount() {
            return mData.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(R.layout.list_room_info1, null);//房间列表
            TextView mNickname = (TextView) v.findViewById(R.id.nickname);
            TextView mMoney = (TextView) v.findViewById(R.id.money);
            TextView mPeople = (TextView) v.findViewById(R.id.people);
            TextView mSdate = (TextView) v.findViewById(R.id.rid);
            TextView mRate = (TextView) v.findViewById(R.id.rate);
            TextView mTime = (TextView) v.findViewById(R.id.time);
            TextView mOpen = (TextView) v.findViewById(R.id.status);
            View mRateView = v.findViewById(R.id.rateview);
            String nickname = mData.get(position).get("nickname2").toString();//昵称
            String rid = mData.get(position).get("rid").toString();//打卡id
            String cid = mData.get(position).get("cid").toString();
            int money = Integer.parseInt(mData.get(position).get("money").toString());
            int day = Integer.parseInt(mData.get(position).get("day").toString());//打卡天数
            int rate = Integer.parseInt(mData.get(position).get("rate").toString());
            String sdate = mData.get(position).get("sdate").toString();//打卡日期
            int status = Integer.parseInt(mData.get(position).get("status").toString());//打卡状态
            int status2 = Integer.parseInt(mData.get(position).get("status2").toString());
            int status3 = Integer.parseInt(mData.get(position).get("status3").toString());
            String stime = mData.get(position).get("stime").toString();//开始时间
            String etime = mData.get(position).get("etime").toString();//结束时间
            // These parseInt calls sit outside the try, so a non-numeric stime or etime throws out
            // of getView.
            int starttime = Integer.parseInt(stime);
            int endtime = Integer.parseInt(etime);
            try {
                SimpleDateFormat m = new SimpleDateFormat("HHmm", Locale.CHINA);
                m.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                SimpleDateFormat m1 = new SimpleDateFormat("HH:mm", Locale.CHINA);
                // Turns compact times into a readable range, for example stime "0700" and etime
                // "0800" become "07:00-08:00".
                String timestr = m1.format(m.parse("" + stime)) + "-" + m1.format(m.parse(etime));
                mTime.setText(timestr);
                String clockTime = m.format(new Date());
                Date d = new Date();
                int sysTime = Integer.parseInt(clockTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                Date date = sdf.parse(sdate);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yy-MM-dd");
                String sdate1 = sdf1.format(date);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Adds rate days to the start date, letting Calendar roll over month ends. The row
                // is active only when today's GMT+8 yyMMdd equals that shifted date and the
                // current HHmm lies in [stime, etime).
                cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + rate));
                String sdate2 = sdf.format(cal.getTime());
                String sdate3 = sdf.format(d);
                if (sysTime >= starttime && sysTime < endtime && Integer.parseInt(sdate3) == Integer.parseInt(sdate2)) {
                    // The active flag lives only in this local copy; the stored status3 stays 0,
                    // so every redraw recomputes it from the clock.
                    status3 = 1;
                }
                if (status3 == 1) {
                    mOpen.setBackgroundResource(R.drawable.room_info_status2);//打卡状态
                    mOpen.setText("打卡");
                    // The position tag is set only on active rows; no click listener is attached
                    // to mOpen in this adapter.
                    mOpen.setTag(position);
                } else {
                    mOpen.setBackgroundResource(R.drawable.room_info_status1);//打卡状态
                    mOpen.setText("打卡");
                }
                // Applied last, so a status of 0 shows the waiting label even when the time window
                // would make the row active.
                if (status == 0) {
                    mOpen.setBackgroundResource(R.drawable.room_info_status1);//打卡状态
                    mOpen.setText("等待中");
                }

                int people = Integer.parseInt(mData.get(position).get("people").toString());
                String touxiang = mData.get(position).get("touxiang2").toString();
                MyImageView mHead = (MyImageView) v.findViewById(R.id.touxiang);
                // Rows with cid "2" take their title from StringTools.DK_NAME chosen by start
                // time, with index 0 for any unlisted time, and they load no avatar. Other rows
                // show nickname2 and the touxiang2 image.
                if (cid.equals("2")) {
                    mNickname.setTextColor(Color.parseColor("#E1432F"));
                    if (stime.equals("0700")) {
                        mNickname.setText(StringTools.DK_NAME[1]);
                    } else if (stime.equals("2100")) {
                        mNickname.setText(StringTools.DK_NAME[5]);
                    } else if (stime.equals("1200")) {
                        mNickname.setText(StringTools.DK_NAME[2]);
                    } else if (stime.equals("1300")) {
                        mNickname.setText(StringTools.DK_NAME[3]);
                    } else if (stime.equals("1800")) {
                        mNickname.setText(StringTools.DK_NAME[4]);
                    } else {
                        mNickname.setText(StringTools.DK_NAME[0]);
                    }

                } else {
                    mNickname.setText(nickname);
                    mNickname.setTextColor(Color.parseColor("#333333"));
                    mHead.setImageURL(touxiang);
                }
                mMoney.setText(money + "元");
                mPeople.setText(people + "人");
                // Shown as completed over total days, for example rate 3 and day 10 gives "3/10天".
                mRate.setText(rate + "/" + day + "天");
                mSdate.setText(sdate1);
                // Called inside the try, so an ArithmeticException from a day of 0 is caught here
                // and the bar keeps its layout width.
                showHot(mRateView, rate, day);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Sizes the progress bar as rate/day of a 250dp track. With rate 3, day 10 and a density
     * giving 750 px, the width is 3 * 750 / 10 = 225 px.
     */
    private void showHot(View mRateView, int rate, int day) {
        int dip = AndroidTools.dip2px(mContext, 250);
        // The division is integer division before Math.round, so the result is already truncated;
        // rate above day makes the bar wider than the track.
        int pr = Math.round(rate * dip / day);
        ViewGroup.LayoutParams lp = mRateView.getLayoutParams();
        lp.width = pr;
        mRateView.setLayoutParams(lp);
    }
}
