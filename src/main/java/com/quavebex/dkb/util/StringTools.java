/*
 * Holds app-wide constants and shared mutable state as plain static fields read and written from
 * anywhere in the process. Server addresses are built by joining a site root, a subfolder and a
 * script name. Some entries are only a script or JSON name, which forms a full address only after
 * a caller adds a base. The user and session fields start empty or zero and are filled in by other
 * code. The string arrays turn small integer codes into display labels, so a code's value is its
 * array index.
 */
package com.quavebex.dkb.util;

import com.quavebex.dkb.R;

public class StringTools {
    /**
     * These user fields are not final and start as "" or 0, so any reader sees these defaults
     * until other code assigns them.
     */
    public static String User_NICKNAME="";
    public static String User_TOUXIANG="";
    /**
     * Only indexes 0 and 1 exist, so a type value outside that range throws
     * ArrayIndexOutOfBoundsException when used as an index here.
     */
    public static int[] USER_TYPE = {R.drawable.usertype1, R.drawable.usertype2};
    public static int User_VIP=0;
    public static int User_STAR=0;
    /**
     * Written out in full instead of being built from SERVICE_IP, so changing SERVICE_SITE does
     * not move this address.
     */
    public final static String VIP_ADD_URL="https://www.punch-service.example/zq/a4_vip_add.php";
    public static long DELAY=0;
    public static final String SERVICE_SITE = "https://www.punch-service.example/"; //主机网址
    /**
     * SERVICE_SITE and SERVICE_IP are final strings made of constant expressions, so every
     * concatenation built on them is a compile-time constant. The compiler copies these values
     * into the calling classes, which must be recompiled after any change here.
     */
    public static final String SERVICE_IP = SERVICE_SITE + "zq/"; //服务器地址

    public final static String SERVICE_LOGIN = SERVICE_IP + "a4_login.php"; //登录
    /**
     * Not built from SERVICE_SITE, so it keeps its own host even if the site root changes.
     */
    public final static String VIP_URL = "https://punch-service.example/article.php?name=vip.jpg"; //VIP介绍页
    public final static String VIP_ENDTIME_URL = SERVICE_IP + "v2_vip_endtime.php"; //VIP到期时间
    /**
     * Only a script name with no host or folder part, unlike the SERVICE_IP-based entries, so a
     * caller must add the base itself.
     */
    public final static String SERVICE_FORGET = "forget.php"; //忘记密码
    public final static String SERVICE_SHOP_LIST = SERVICE_SITE + "tbk/test_v5.php"; //商品列表
    public static final String SERVICE_KEYWORD = SERVICE_SITE + "tbk/keywordRelated.php"; //关联关键词
    public final static String SEND_SMS = SERVICE_IP + "a4_sendsms.php"; //短信验证码
    public final static String SERVICE_LIST = "list.php";
    public final static String SERVICE_TIME = "servicetime.php"; //服务器时间
    public final static String SERVICE_SIGNOUT = "sign_out.php";
    public final static String SERVICE_USERINFO = SERVICE_IP + "a4_userinfo.php"; //获取用户信息
    public final static String SERVICE_LOGIN2 = "getuserinfo.php"; //获取用户信息
    public final static String SERVICE_SIGNUP = "signup.php";
    public final static String SERVICE_CHECK = "check.php";
    public final static String SERVICE_SIGN1 = "sign1.php";
    public final static String SERVICE_SIGN2 = "sign2.php";
    public final static String SERVICE_UPIDCARD = SERVICE_IP + "a4_idcard.php"; //身份证认证
    public final static String SERVICE_TOP = "top.php"; //排行榜
    public final static String SERVICE_TOP2 = "top2.php"; //排行榜2
    public final static String SERVICE_MONEY_DETAIL = "pay.php"; //金额详情
    //主要url
    public static final String URL_DK_LIST = SERVICE_IP + "a4_dk_list.php"; //打卡列表返回数据
    public static final String URL_DK_GO = SERVICE_IP + "v3_dk_go.php"; //点击打卡页面
    public static final String URL_DK_DETAIL = SERVICE_IP + "dk_info.php"; //打卡详情
    public static final String URL_DK_CHECK = SERVICE_IP + "a4_dk_check.php"; //打卡检测
    public static final String URL_DK_ADD = SERVICE_IP + "a4_dk_add.php"; //打卡
    public static final String URL_DK_RID = SERVICE_IP + "a4_dk_rid.php"; //返真实的打卡id
    public static final String URL_DK_INFO = SERVICE_IP + "a4_dk_info.php"; //得到打卡信息
    public static final String URL_DK_TOP = SERVICE_IP + "a4_dk_topall.php"; //得到排名
    public static final String URL_DK_TOP2 = SERVICE_IP + "a4_dk_topone.php";
    /**
     * Points to a static HTML page in the same folder as the PHP scripts.
     */
    public static final String URL_YSXY = SERVICE_IP + "ys.html"; //协议地址
    //兑换及奖牌
    public static final String GET_CASH_WEEK = SERVICE_IP + "a4_cash_total.php"; //提款总额
    public static final String GET_DK_DETAIL = SERVICE_IP + "dk_detail.php"; //打卡详情
    public static final String GET_DK_DETAIL1 = SERVICE_IP + "v2_dk_info.php"; //打卡详情
    public static final String GET_DK_DETAIL2 = SERVICE_IP + "v2_dk_info2.php"; //打卡详情
    public static final String GET_MONEY_DETAIL = SERVICE_IP + "a4_money_detail.php"; //金额详情
    public static final String GET_TIKUAN_DETAIL = SERVICE_IP + "a4_cash_detail.php"; //提款详情
    public static final String GET_CHONGZHI_DETAIL = SERVICE_IP + "a4_pay_detail.php"; //充值详情
    public static final String ADD_TIKUAN = SERVICE_IP + "a4_cash_add.php"; //提款提交
    /**
     * These room and share names are relative, while the entries beside them built on SERVICE_IP
     * are full addresses, so the two kinds cannot be used the same way.
     */
    public static final String ADD_WEIXIN = "loginwx3.php"; //添加微信

    public static final String ROOM_INFO = "v2_roomInfo.php"; //房间信息
    public static final String ROOM_DK = "v2_roomDk.php"; //房间打卡
    public static final String ROOM_ID = "roomId.php"; //房间id
    public static final String ROOM_ID2 = SERVICE_IP + "a4_room_id.php"; //房间id
    public static final String ROOM_LIST = SERVICE_IP + "a4_room_list.php"; //我的房间列表
    public static final String ROOM_ADD = SERVICE_IP + "a4_room_add.php"; //添加房间
    public static final String ROOM_CHECK = SERVICE_IP + "a4_roomCheck.php"; //获取房间信息
    public static final String ROOM_SET = SERVICE_IP + "a4_room_set.php"; //修改房间设置
    public static final String ROOM_DAY = "roomDay.php";
    public static final String GET_BONUS_DETAIL = "bonus_detail2.php"; //奖牌详情
    public static final String GET_BANK_LIST = SERVICE_IP + "a4_bank_detail.php"; //获取银行列表
    public static final String ADD_BANK = SERVICE_IP + "a4_add_bank.php"; //添加银行卡
    public static final String GET_SHARE = "invitation.php"; //分享信息
    public static final String GET_SHARE_TOP = "top3.php"; //分享排行榜
    public static final String GET_SHARE_LIST = "invitation_detail.php"; //分享列表

    public static final String GET_MSG = "get_msg.php"; //获取消息
    public static final String UP_PHONE = "phone_up.php"; //修改电话
    public static final String UP_WEIXIN = "weixin_up3.php"; //修改微信
    /**
     * A relative path to a JSON file; REVIEW below is the only JSON entry that already includes
     * SERVICE_IP.
     */
    public static final String GET_HUODONG = "json/hd.json"; //活动
    public static final String TAOBAO_HUODONG = "json/tb_hd2.json"; //淘宝活动
    public static final String REVIEW = SERVICE_IP + "json/reviewAndroid.json"; //审核配置


    //参数
    public static String APK_DOWNLOAD = "https://www.punch-service.example/"; //APK下载地址
    public static int WEIXIN_TYPE = 0;
    public static int QQ_BACK = 0;
    /**
     * SID and TOKEN stay empty strings until other code stores session values in them.
     */
    public static String SID = "";
    public static String TOKEN = "";

    public static int User_EXPANDID = 0;
    public static int User_ID = 0;
    public static String User_IDCARD = "";
    public static String User_NAME = "";
    public static double User_REWARD = 0;

    /**
     * Builds an id by joining User_ID and the current epoch milliseconds as decimal text, with no
     * separator: User_ID 42 and millis 123456 give "42123456". Two calls in the same millisecond
     * with the same User_ID return equal strings. No field is written.
     */
    public static String setDid() {
        String time;
        long millis;
        millis = System.currentTimeMillis();
        time = millis + "";
        return User_ID + time;
    }

    public static double User_SCORE = 0;
    public static double User_SCORE2 = 0;
    public static String USER_PHONE = "";
    public static int User_COUNT = 0;

    public static double User_TIKUAN = 0;
    public static double User_CHONGZHI = 0;

    public static String User_OPENID = "";

    /**
     * Six labels, so a check-in type must be an index from 0 to 5.
     */
    public static String[] DK_NAME = {"早起打卡", "早餐打卡", "午餐打卡", "午休打卡", "晚餐打卡", "早睡打卡"};
    /**
     * Four labels, indexed by a status code from 0 to 3.
     */
    public static String[] DK_STATUS = {"预约打卡", "已预约,记得打卡哦", "点击打卡", "已打卡"};
    /**
     * Indexes 1 and 3 map to the same label, so two different codes look the same on screen.
     */
    public static String[] DK_STATUS2 = {"打卡进行中", "打卡成功", "打卡失败", "打卡成功", "打卡异常"};
    /**
     * Four withdrawal-state labels, indexed by a state code from 0 to 3.
     */
    public static String[] TIKUAN = {"客服处理中", "已打款", "已撤销", "提款异常"};

    /**
     * Plain non-final ints used as two distinct message kinds, 0 and 1.
     */
    public static int MSG_ROOM = 0;
    public static int MSG_TOP = 1;

    public static String MSG_UP = "msg_up";
    public static String HTTP_ACTION = "http_action";

    public static String API_KEY2 = "YOUR_API_KEY_2";
    public static String API_KEY3 = "YOUR_API_KEY_3";
    public static String API_KEY4 = "YOUR_API_KEY_4";

    public static final String UNIFIED_BANNER_POS_ID = "YOUR_BANNER_POS_ID";


}
