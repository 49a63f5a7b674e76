/*
 * Central list of server endpoint URLs for the app's HTTP calls. Nearly every constant is TEST_URL
 * plus a fixed path, so changing the base moves them all at once; VERIFY_ID_CARDV2, PRODUCT_URL
 * and PRODUCT_USERFCODE are full URLs and ignore the base. All values are computed once when the
 * class is initialised, so setting the xhb.server property after HttpUtils is first used has no
 * effect on them.
 */
package com.calsanex.xhb.util;

public class HttpUtils {
    // 后台地址：JVM系统属性xhb.server，未设置时为默认地址
    public static final String TEST_URL = System.getProperty("xhb.server", "http://203.0.113.10:8080");


    /**
     * Each path starts with "/", so the base must have no trailing slash: with base B, SEND_SMS is
     * B followed by /aiyoule_wx_fanli/verificationCodeLogin/verificationCode, while a B ending in
     * "/" would give a double slash.
     */
    public static final String SEND_SMS = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/verificationCode";// 发送短信验证码
    public static final String LOGIN =  TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/checkVerificationCode";// 手机号登录
    public static final String SCREENING_OF_NUMBER = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/screeningOfNumber";// 搜索中间号
    public static final String SEND_MOBILE = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/sendMobile";// 获取中间号
    public static final String SEND_MY_SMOBILE_LOBBY = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/sendMySMobileLobby";// 获取我的号码
    public static final String WX_PAY = TEST_URL+"/aiyoule_wx_fanli/xhbPay/WXPay/buyXh";// 微信支付接口
    public static final String ALI_PAY = TEST_URL+"/aiyoule_wx_fanli/xhbPay/AliPay/buyXh";// 支付宝支付接口
    /**
     * PhoneReceiver calls this with the GET query parameters bindNumberA, middleNumber and
     * bindNumberB after a call ends.
     */
    public static final String UN_BIND_AXB = TEST_URL+"/aiyoule_wx_fanli/xhbYx/unBainAXB";// 解除绑定
    public static final String BIND_AXB = TEST_URL+"/aiyoule_wx_fanli/xhbYx/bindAXB";// 进行绑定
    /**
     * Endpoints under /common and /api have shorter paths than the /aiyoule_wx_fanli group but are
     * built on the same base.
     */
    public static final String GET_PAY_INFO = TEST_URL+"/common/getPayInfo";// 获取支付套餐详情
    public static final String GET_ALL_PARAM = TEST_URL+"/common/getAllParam";// 获取全部参数
    public static final String GET_TALK_TIME_SET_MEAL = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/getTalkTimeSetMeal";// 获取通话时长套餐
    public static final String GET_CALL_RECODE = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/getcallRecode";// 获取通话记录
    public static final String GET_CITY_AREAS = TEST_URL+"/api/vnum/getCityAreas";// 获取区域
    public static final String GET_HOT_CITY = TEST_URL+"/api/vnum/getHotCity";// 获取热门城市
    public static final String GET_TALK = TEST_URL+"/api/userSuggest/getTalk";// 向后台留言列表
    public static final String UPDATE_USER_SUGGEST_ISREAD = TEST_URL+"/api/userSuggest/updateUserSuggestIsRead";// 更新留言已读状态
    public static final String USER_EXPERIENCE = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/userExperience";// 用户体验统计
    public static final String SEND_MOBILE_BY_CITY = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/sendMobileByCity";// 按城市获取中间号
    public static final String SEND_MY_SMOBILE_BY_ID = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/sendMySMobileById";// 按ID获取我的号码
    public static final String GET_PUSH_MESSAGE = TEST_URL+"/api/getPushMessage";// 推送消息查看
    public static final String SAVE_XHB_FEEDBACK = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/saveXhbFeedback";// 保存用户反馈信息
    public static final String XH_HISTORY = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/xhHistory";// 查询消耗历史记录
    public static final String GET_FREE_FLAG = TEST_URL+"/common/getFreeFlag";// 免费使用接口
    public static final String LIVING_AUTH_END = TEST_URL+"/api/user/livingAuthEnd";// 活体认证结束返回数据
    public static final String GET_LIVING_AUTH_TOKEN = TEST_URL+"/api/user/getLivingAuthToken";// 活体认证请求接口
    public static final String FREE_LOGIN_BY_OPPO = TEST_URL+"/api/freeLoginByOPPO";// OPPO用户免密登录
    public static final String GET_AUTH_STATE = TEST_URL+"/api/getAuthState";// 获取授权状态
    public static final String MINE_TRUMPET = TEST_URL+"/api/userNum/queryList";// 我的喇叭查询列表
    public static final String TOGGLE_TRUMPET = TEST_URL+"/api/userNum/switchDefault";// 切换当前使用喇叭
    public static final String GET_MONTH_NUM = TEST_URL+"/api/pay/getMonthNum";// 获取包月信息
    public static final String QUERY_MARKE_RECORD= TEST_URL+"/api/user/queryMarkupRecord";// 查看标记记录
    public static final String QUERY_PHONE_MARKE= TEST_URL+"/api/user/queryPhoneMarkup";// 查看单个真实电话被标号码
    public static final String QUERY_NUM_MARKE= TEST_URL+"/api/user/queryNumMarkup";// 查看单个中间号真实被标号码
    /**
     * Last entry of this base-relative block; of the two constants that follow, only CERTIFICATION
     * is built on TEST_URL.
     */
    public static final String DELETE_MARKE_RECORD= TEST_URL+"/api/user/deleteMarkupRecord";// 删除标记记录

    // 身份信息核查v2
    public static final String VERIFY_ID_CARDV2 = "http://service-placeholder.ap-beijing.apigateway.myqcloud.com/release/idcard/VerifyIdcardv2";
    // 实名认证
    public static final String CERTIFICATION = TEST_URL+"/aiyoule_wx_fanli/verificationCodeLogin/certification";

    /**
     * Unlike the entries above, this one ends with "?", so callers append their query string
     * directly without adding a separator.
     */
    public static final String PRODUCT_URL = "http://api.game.example/qz/VersionCheck?";
    /**
     * Fixed-host URL like PRODUCT_URL, unaffected by xhb.server, and without a trailing "?".
     */
    public static final String PRODUCT_USERFCODE = "http://api.game.example/qz/userFcode";
}
