/*
 * Holds shared constants plus a few UI helpers, all static, so callers use them without creating
 * an instance. Toast messages from any thread are posted to the main looper and shown through one
 * cached Toast, so a new message replaces the text of the one on screen rather than queueing
 * behind it. showError turns a small set of numeric codes into localized strings and ignores any
 * other code. showDatePickerDialog builds a NewDatePickerDialog whose title follows the chosen
 * date, applies optional bounds, and on API 14+ tints the title divider, buttons and wheel
 * dividers through changeTitleDividerColor once the dialog is shown.
 * getPhotoFileNameForCameraCapture builds a time-stamped JPEG path inside the camera directory and
 * creates that directory first if needed.
 */
package com.dw.bcamera;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.dw.bcamera.engine.Config;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every member is static, so there is no per-instance state. The only mutable state is the cached
 * toast and the main-thread handler below.
 */
public class CommonUI {
	  
        public static final int SDK_INT_GINGERBREAD = 10;
	public static final int KEYBOARD_HEIGHT = 100;
	
	/**
	 * Four distinct load modes numbered 0 to 3, with GET_FINISH as 0. Code that switches on these
	 * relies on the values staying distinct.
	 */
	public static final int GET_FINISH = 0;
	public static final int GET_FOR_FIRST = 1;
	public static final int GET_FOR_REFRESH = 2;
	public static final int GET_FOR_MORE = 3;
	
	/**
	 * Share outcome codes. Success is 0, so a caller that treats any non-zero value as "not
	 * shared" stays correct if a code is added.
	 */
	public static final int SHARE_RESULT_SUCCESS = 0;
	public static final int SHARE_RESULT_CANCEL = 1;
	public static final int SHARE_RESULT_NOT_LOGIN = 2;
	
	/**
	 * String keys kept in one place so that the code storing a value and the code reading it use
	 * the same literal. Only the string value has to match on both sides, so renaming a constant
	 * is harmless, but changing its string breaks any reader that still uses the old text.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_OK = "ok"; 
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ACTION_TYPE = "action_type";
	public static final String EXTRA_POSTION = "position";
	public static final String EXTRA_COUNT = "count";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_BABAY_ID = "bid";
	public static final String EXTRA_PACKAGE_NAME = "package_name";
	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_FROM_NOTIFICATION = "fromnotification";
	public static final String EXTRA_ALBUM_TYPE = "album_type";
	public static final String EXTRA_FILE_NAME = "filename";
	public static final String EXTRA_ORI_FILE_NAME = "ori_filename";
	public static final String EXTRA_FILE_NAME_MUSIC = "filename_music";
	public static final String EXTRA_MIN_PHOTOS = "min_photos";
	public static final String EXTRA_MAX_PHOTOS = "max_photos";
	public static final String EXTRA_NEED_CHECK_MAX = "need_check_max";
	public static final String EXTRA_AUTO_IMPORT = "auto_import";
	public static final String EXTRA_CAPTURE_TIME = "capture_time";
	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	public static final String EXTRA_FROM_EDIT = "from_edit";
	public static final String EXTRA_FROM_SEARCH = "from_search";
	public static final String EXTRA_FROM_MSG = "frommsg";
	public static final String EXTRA_FROM_MSG_INVITE = "from_msg_invite";
	public static final String EXTRA_FROM_LOGIN = "from_login";
	public static final String EXTRA_FROM_ALBUM = "from_album";
	public static final String EXTRA_FROM_URL = "from_url";
	public static final String EXTRA_FROM_PHOTO_VIEW = "from_photo_view";
	public static final String EXTRA_FROM_PRIVACY = "from_privacy";
	public static final String EXTRA_FROM_CREATE_BABY = "from_create_baby";
	public static final String EXTRA_FROM_RELATIVE_ASSIST = "from_relative_assist";
	public static final String EXTRA_FROM_VACC_NOTI = "from_vacc_noti";
	public static final String EXTRA_FROM_VACC_PROMPT = "from_vacc_prompt";
	public static final String EXTRA_NEED_TO_VACC = "need_to_vacc";
	public static final String EXTRA_CHANGE_TO_BABYLIST = "changetobabylist";
	public static final String EXTRA_FILE_DATE = "filedate";
	public static final String EXTRA_SECRET = "secret";
	public static final String EXTRA_COMMENT_ID = "commentId";
	public static final String EXTRA_ACCOUNT_EDIT_TYPE = "account_edit_type";
	public static final String EXTRA_BABYINFO_EDIT_TYPE = "babyinfo_edit_type";
	public static final String EXTRA_IS_NEW_BABY = "is_new_baby";
	public static final String EXTRA_IS_EDITED = "is_edited";
	public static final String EXTRA_DATA_UPDATED = "data_updated";
	public static final String EXTRA_EMAILBINDING_FROM_EMAILBINDING = "isFromEmailBinding";
	public static final String EXTRA_EMAILBINDING_EMAIL = "email";
	public static final String EXTRA_PHONEBINDING_PHONE = "phone";
	public static final String EXTRA_PHONEBINDING_FROM_TYPE = "type";
	public static final String EXTRA_PHONEBINDING_FROM_LOGIN = "fromlogin";
	public static final String EXTRA_FROM_NEW_ACTIVITY = "from_new_activity";
	public static final String EXTRA_FROM_EVENT = "from_event";
	public static final String EXTRA_ITEM_ID = "itemId";
	public static final String EXTRA_EVENT_TOPIC_ID = "event_topic_id";
	public static final String EXTRA_EVENT_POST_ID = "event_post_id";
	
	public static final String EXTRA_CURRENT_TIME = "current_time";
	public static final String EXTRA_SELECTED_TIME = "selected_time";
	public static final String EXTRA_MEDIA_PICKER = "media_picker";
	public static final String EXTRA_YEAR = "year";
	public static final String EXTRA_MONTH = "month";
	public static final String EXTRA_CUSTOM_TIME = "custom_time";
	public static final String EXTRA_DATE_TYPE = "date_type";
	public static final String EXTRA_SELECTED_ITEM = "selected_time";
	public static final String EXTRA_ALARM_TYPE = "alarm_type";
	public static final String EXTRA_ALARM_REQUESTCODE = "alarm_requestcode";
	public static final String EXTRA_ALARM_PROMPT_TIME = "alarm_prompt_time"; 
	
	public static final String EXTRA_SELECT_LOCATION = "select_location";
	
	public static final String EXTRA_SERVER_MSG_INFO = "server_msg_info";
	public static final String EXTRA_IS_FROM_CAMERA = "is_from_camera";
	public static final String EXTRA_FROM_PARENT_AST = "from_parent_ast";
	public static final String EXTRA_IS_MODULE_SKIP = "is_module_skip";
	
	public static final String EXTRA_RELATIVE_ID = "relativeId";

	
	public static final String EXTRA_FROM_MALL_CARD = "from_mall_card";						
	public static final String EXTRA_MALL_TEMPLATE_ID = "mall_template_id";
	public static final String EXTRA_IS_TEMP_ORDER = "is_temp_order";

	public static final String EXTRA_IS_FROM_MALL = "is_from_mall";
	
	public static final String EXTRA_FILE_WITH_WARTER_MARK = "file_with_water_mark";
	
	public static final String EXTRA_TEXT_EDIT_RESULT = "text_edit_result";
	public static final String EXTRA_TEXT_MAX_COUNT = "max_count";
	public static final String EXTRA_TEXT_MAX_LINE = "max_line";
	
	public static final String EXTRA_BP_FROM_SAVE = "frome_save";
	public static final String EXTRA_BP_CURRENT_PHOTO = "current_photo";
	public static final String EXTRA_BP_LOCAL_PATH_LIST = "local_path_list";
	public static final String EXTRA_BP_URL_LIST = "url_list";
	public static final String EXTRA_BP_EXT_INFO = "ext_info";
	public static final String EXTRA_BP_PHOTO_NUM = "photo_number";
	public static final String EXTRA_BP_SAVED_PATH_LIST = "saved_path";
	public static final String EXTRA_BP_CAMERA_TYPE = "camera_type";
	public static final String EXTRA_BP_LAUNCH_TYPE = "launch_type";
	public static final String EXTRA_BP_CAMERA_TO_EDIT = "camera2edit";
	public static final String EXTRA_BP_SHARE_RESULT = "share_result";
	
	public static final String EXTRA_BP_VIDEO_HEIGHT_LIST = "height";
	public static final String EXTRA_BP_VIDEO_WIDTH_LIST = "width";
	public static final String EXTRA_BP_VIDEO_DURATION_LIST = "duration";
	public static final String EXTRA_BP_VIDEO_CREATE_TIME_LIST = "create_time";
	
	public static final String EXTRA_BP_PHOTO_DELETABLE = "photo_deletable";
	
	public static final String EXTRA_FROM_GROUP_JOINED = "from_group_joined";
	
	public static final String EXTRA_MEDIA_TYPE = "media_type";
	public static final String EXTRA_SHARE_TYPE = "share_type";

	public static final String EXTRA_REQUEST_ID = "requestId";

	public static final String EXTRA_RELATIVE_CODE_RSNAME = "relative_code_rsname";
	
	public static final String EXTRA_IS_LOGOUT = "is_logout";
	
	public static final String EXTRA_OWNER_ID = "owner_id";
	
	public static final String EXTRA_ALBUM_REVIEW = "album_review";
	
	public static final String EXTRA_FROM_APPLY_BABY_LIST = "from_apply_baby_list";
	
	public static final String EXTRA_FROM_COUPON = "mall_from_coupon";
	
	public static final String EXTRA_EDIT_PERSON_INFO_TYPE = "edit_person_info_type";
	public static final String EXTRA_LAST_EDIT_PERSON_INFO = "last_edit_person_info";
	public static final String EXTRA_LAST_INPUT_FT_NAME = "last_input_ft_name";
	public static final String EXTRA_ACTI_ID = "actId"; 
	public static final String EXTRA_ACTI_DELETED = "act_deleted";
	public static final String EXTRA_ARRAY_ACTI_ID = "actIds";
	
	public static final String EXTRA_FROM_NEWS = "from_news";
	public static final String EXTRA_NEWS_IS_FAV = "news_is_fav";
	public static final String EXTRA_NEWS_ID = "news_id";
	public static final String EXTRA_NEWS_TITLE = "news_title";
	
	
	public static final String EXTRA_FROM_MALL_ORDER = "from_mall_order";
	public static final String EXTRA_SELECTED_FAMILY_BACK = "selected_family_back";
	public static final String EXTRA_IS_SELECTED_FAMILY = "isselectedfamily";
	
	public static final String EXTRA_IS_FAV = "is_fav";
	
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_PRIVACY_TYPE = "privacy_type";
	
	public static final String EXTRA_WEBVIEW_ACTION = "webview_action";
	public static final String EXTRA_WEBVIEW_URL = "webview_url";
	
	/**
	 * Action strings shared between senders and receivers. As with the keys above, only the string
	 * value has to match on both ends.
	 */
	public static final String ACTION_INVITE_FINISH = "invite_finish";
	public static final String ACTION_APPLIST_CHANGED = "action_applist_changed";
	public static final String ACTION_ALERT_AND_NOTIFY_CHANGED = "action_alert_notify_changed";
	public static final String ACTION_PHOTO_SAVED = "action_photo_saved";	
	public static final String ACTION_VIDEO_SAVED = "action_video_saved";		
	public static final String ACTION_VACC_ALARM_0DAY = "action_vacc_0_day";
	public static final String ACTION_VACC_ALARM_1DAY = "action_vacc_1_day";
	public static final String ACTION_VACC_ALARM_3DAYS = "action_vacc_3_days";
	
	public static final String ACTION_NEED_SHOW_GESTUREPWD = "action_need_show_gesture_pwd";
	public static final String ACTION_NOT_NEED_SHOW_GESTUREPWD = "action_not_need_show_gesture_pwd";
	public static final String ACTION_NEED_RESET_GESTUREPWD = "action_need_reset_gesture_pwd";
	public static final String ACTION_IS_FONT_CHANGE = "action_is_font_change";
	public static final String ACTION_IS_ACT_TIME_CHANGE = "action_is_act_time_change";
	public static final String EXTRA_RESET_PWD_IS_PHONE = "isphone";
	
   	public static final String ACTION_CREATE_MUSIC_SERVICE = "create_music_service";
	
    public static final String ACTION_STOP_MUSIC_SERVICE = "stop_music_service";
    
    public static final String ACTION_REFRESH_TIP = "refresh_tip";
    
    public static final String EXTRA_HEART_TEXT = "heart_text";
    public static final String EXTRA_IS_INVITE_DAD = "is_invite_dad";
    public static final String EXTRA_EDIT_ACTIVITY = "edit_activity";
    public static final String EXTRA_VIEW_SELECTED_FILE = "view_selected_file";
    public static final String EXTRA_VIEW_LOCAL_FILE = "view_local_file";
    public static final String EXTRA_SELECTED_FILE = "selected_file";
    
    public static final String EXTRA_SELECT_VIDEO = "sel_video";
    
    public static final String EXTRA_NEED_MALL_SELECT_DLG = "need_mall_select_dlg";
    
    public static final String ACTION_NEED_MALL_CUSTOM_PROMPT = "action_need_mall_custom_prompt";
    public static final String ACTION_NEED_MALL_CUSTOM_TIP = "action_need_mall_custom_tip";
    
    public static final String EXTRA_IS_ACCEPT_INVITE = "is_accept_invite";
    
    public static final String EXTRA_SELECT_RELATIVE_CODE = "select_relative_code";
    public static final String EXTRA_SELECT_RELATIVE_NICK = "select_relative_nick";
    public static final String EXTRA_SELECT_CUSTOM_RELATIVE_TITLE = "select_custom_relative_title";
    public static final String EXTRA_RELATIVE_TITLE = "reltitle";
    public static final String EXTRA_RELATIVE_title = "relative_title";
    
    public static final String EXTRA_IS_MODIFY_RELATIVE = "is_modify_relative";
    
    public static final String EXTRA_MERGE_BABY_BACK = "merge_baby_back";
    
 	public static final String EXTRA_MULTI_SELECT = "multi_sel";
 	
 	public static final String ACTION_REFRESH_PARENT_TASK_DONE = "action_refresh_parent_task_done";
 	
 	public static final String EXTRA_FEEDBACK_ID = "feedback_Id";
 	
 	public static final String EXTRA_FROM_FEEDBACK = "from_feedback";
 	
 	public static final String EXTRA_SELECT_GUARDIAN_ITEM = "select_guardian_item";
 	
 	public static final String EXTRA_FROM_RELATIVE_REQUEST_LIST = "from_relative_request_list";
 	
 	
 	public static final String EXTRA_PUZZLE_TEMPLATE = "puzzle_template";
 	public static final String EXTRA_PUZZLE_TYPE = "puzzle_type";
 	public static final String EXTRA_IS_PUZZLE = "is_puzzle";
 	public static final String EXTRA_PUZZLE_TEAMPLATE_FONTID = "puzzle_template_fontid";
 	public static final String EXTRA_PUZZLE_TEMPLATE_RESID = "puzzle_template_resid";
 	public static final String EXTRA_IS_PUZZLE_CHANGE_IMAGE = "is_puzzle_change_image";
 	public static final String EXTRA_PUZZLE_FILE_LIST = "puzzle_file_list";
 	
 	public static final String EXTRA_FROM_TREASURY_DOWNLOAD_LIST = "from_treasury_download_list";
 	public static final String EXTRA_FROM_TREASURY_SEARCH = "from_treasury_search";
 	
 	public static final int MAX_ACTI_COMMENT_TEXT_COUNT = 140;
 	
 	public static final String ACTION_AD_SCREEN_LAUNCH_INTENT = "action_ad_screen_launch_intent";
 	public static final String ACTION_AD_SCREEN_LAUNCH_INTETN_RETURN = "action_ad_screen_launch_intent_return";
 	
 	/**
 	 * Edit modes numbered 0 through 5, one int per kind of account edit.
 	 */
 	public static class AccountEditType {
 		public static final int ACCOUNT_EDIT_SCREEN_NAME = 0;
 		public static final int ACCOUNT_EDIT_PHONE = 1;
 		public static final int ACCOUNT_EDIT_EMAIL = 2;
 		public static final int ACCOUNT_CHANGE_PWD = 3;
 		public static final int ACCOUNT_SET_PWD = 4;
 		public static final int INPUT_INVITE = 5;
 	}
 	
 	/**
 	 * Where an item's time comes from: the current time (0), the capture time (1) or a custom
 	 * value (2).
 	 */
 	public static class ActTimeType {
 		public static final int DATE_CURRENT = 0;
 		public static final int DATE_CAPTURE = 1;
 		public static final int DATE_CUSTOM = 2;
 	}
 	
 	/**
 	 * TYPE_UNKNOW (4) sits after the four real visibility levels (0 to 3), so a range check over 0
 	 * to 3 excludes it.
 	 */
 	public static class ActPrivacyType {
 		public static final int TYPE_PUBLIC = 0;
 		public static final int TYPE_PRIVACY = 1;
 		public static final int TYPE_PARENT = 2;
 		public static final int TYPE_FAMILY = 3;
 		public static final int TYPE_UNKNOW = 4;
 	}
 	
 	/**
 	 * Action ids start at 1000 and skip 1003. A new action needs a value not already listed here.
 	 */
 	public static class WebViewAction {
 		public static final int ACTION_HELP_CENTER = 1000;
 		public static final int ACTION_GROWTH_HELP = 1001;
 		public static final int ACTION_NOTIFICATIN = 1002;
 		
 		public static final int ACTION_FORUM = 1004;
 		public static final int ACTION_EVENT_DETAIL = 1005;
 		public static final int ACTION_EVENT_ORG = 1006;
 		public static final int ACTION_BACKUP = 1007;
 		public static final int ACTION_NEWS = 1008;
 		public static final int ACTION_PARENT_INVITE = 1009;
 		public static final int ACTION_PARENT_INVITE_TIP = 1010;
 	}
 	
 	/**
 	 * Broadcast action strings grouped by use. Receivers must register with the identical string.
 	 */
 	public static class BroadcastAction {
 		public static final String ACTION_FORUM_MSG_COUNT_CLEAN = "action_forum_msg_count_clean";
 		public static final String ACTION_EVENT_UI_CHANGE = "event_ui_change";
 	}
 	
 	/**
 	 * Request codes are assigned by hand and are not in numeric order: 66 comes after 69, and 70
 	 * sits between 76 and 77. Check the whole list for an unused number before adding one, because
 	 * two screens sharing a code cannot be told apart in one result handler.
 	 */
 	public static final int REQUEST_CODE_TO_ADD_RELATIVE = 20;
 	public static final int REQUEST_VIDEO_EDIT = 21;
 	public static final int REQUEST_OTHER_RELATIVE = 22;
 	public static final int REQUEST_EDITBABYINFO = 23;
 	public static final int REQUEST_CODE_SETTING = 24;
	public static final int REQUEST_CODE_ADD_BABY = 25;
	public static final int REQUEST_CODE_MSG = 26;
	public static final int REQUEST_CODE_REGISTER = 27;
	public static final int REQUEST_CODE_EDIT_ACCOUNT = 28;
	public static final int REQUEST_CODE_COMMENTACTIVITY = 29;
	public static final int REQUEST_CODE_GROWTH = 30;
	public static final int REQUEST_CODE_ADD_GROWTH = 31;
	public static final int REQUEST_CODE_UPDATE_GROWTH = 32;
	public static final int REQUEST_CODE_TO_RELATIVE_LIST = 33;
	public static final int REQUEST_CODE_VACCINE_CELL = 34;
	public static final int REQUEST_CODE_VACCINE = 35;
	public static final int REQUEST_CODE_TIMELINECELL = 36;
	public static final int REQUEST_CODE_TIMELINESTATIS= 37;
	public static final int REQUEST_CODE_UPLOAD_RECODER= 38;
	public static final int REQUEST_CODE_SEND_INVITE = 39;
	public static final int REQUEST_CODE_LARGE_VIEW = 40;
	public static final int REQUEST_CODE_FT_INPUT = 41;
	public static final int REQUEST_CODE_FT_VIEW = 42;
	public static final int REQUEST_CODE_PERSON_INFO = 43;
	public static final int REQUEST_CODE_PERSON_INFO_INPUT = 44;
	public static final int REQUEST_CODE_CHOOSE_PROVINCE = 45;
	public static final int REQUEST_CODE_TO_RELATIVE_INFO = 46;
	public static final int REQUEST_CODE_TO_RELATIVE_CODE_LIST = 47;
	public static final int REQUEST_CODE_TO_RELATIVE_INFO_INPUT = 48;
	public static final int REQUEST_CODE_TO_PERACCOUNTINFO = 49;
	public static final int REQUEST_CODE_TO_GUARDIAN_LIST = 50;
	
	public static final int REQUEST_CODE_TO_GESTURE_PWD_CREATE = 60;
	public static final int REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE = 61;
	public static final int REQUEST_CODE_TO_GESTURE_PWD_SETTING = 62;
	public static final int REQUEST_CODE_TO_GESTURE_VERIFY = 63;
	public static final int REQUEST_CODE_TO_BABY_INFO_EDIT = 64;
	
	public static final int REQUEST_CODE_ALBUM = 65;

	public static final int REQUEST_CODE_FORUM_CREATE_TOPIC = 67;
	public static final int REQUEST_CODE_FORUM_EDIT_TOPIC = 68;
	public static final int REQUEST_CODE_FORUM_TOPIC_LIST = 69;
	public static final int REQUEST_CODE_FORUM_TOPIC_DETAIL = 66;
	public static final int REQUEST_CODE_FORUM_MSG = 71;
	
	public static final int REQUEST_CODE_TO_FORUM = 72;
	public static final int REQUEST_CODE_TO_NEWS = 73;
	public static final int REQUEST_CODE_TO_BABY_APPLY_LIST = 74;
	public static final int REQUEST_CODE_TO_ATTENT_REQUEST = 75;
	public static final int REQUEST_CODE_TO_TREASURY_WEB = 76;
	
	public static final int REQUEST_CODE_SELECT_BABY = 70;
	
	public static final int REQUEST_CODE_TO_TREASURY_TAG_LIST = 77;
	public static final int REQUEST_CODE_TO_TREASURY_ALBUM = 78;
	public static final int REQUEST_CODE_TO_TREASURY_AUDIO_PLAY = 79;
	public static final int REQUEST_CODE_TO_PARENT_ASSIST = 80;
	public static final int REQUEST_CODE_TO_PARENT_AST_TASK = 81;
	public static final int REQUEST_CODE_TO_HELP = 82;
	public static final int REQUEST_CODE_RELATION_ASSIST = 83;
	public static final int REQUEST_CODE_ADD_RELATIVE_AST = 84;
	public static final int REQUEST_CODE_TO_TIMELINE = 85;
	public static final int REQUEST_CODE_TO_ABOUT = 86;
	
	public static final int REQUEST_CODE_TO_TREASURY_ADD_COMMENT = 87;
	public static final int REQUEST_CODE_TO_TREASURY_COMMENT_LIST = 88;
	public static final int REQUEST_CODE_TO_TREASURY_COMMENT_MSG = 89;
	
	public static final int REQUEST_CODE_TO_SELECT_ACT_TIME = 90;
	public static final int REQUEST_CODE_TO_SELECT_ACT_PRIVACY = 91;
	public static final int REQUEST_CODE_TO_EDIT_FAMILY = 92;
	public static final int REQUEST_CODE_TO_SELECT_RELATIVE = 93;
	public static final int REQUEST_CODE_TO_SELECT_LOCATION = 94;
	
	public static final int REQUEST_CODE_TO_EVENT_REG_CREATE = 95;
	public static final int REQUEST_CODE_TO_EVENT_GAME_CREATE = 96;
	public static final int REQUEST_CODE_TO_EVENT_POST_LIST = 97;
	
	public static final int REQUEST_CODE_TO_FORUM_GROUP_SEARCH = 98;
	
	public static final int REQUEST_CODE_TO_FORUM_ALL_GROUP = 99;
	
	public static final int REQUEST_CODE_TO_GET_COUPON = 100;
	public static final int REQUEST_CODE_TO_ORDER_DETAIL = 101;
	public static final int REQUEST_CODE_TO_ADDRESS_LIST = 102;
	public static final int REQUEST_CODE_TO_CREATE_ADDRESS = 103;
	public static final int REQUEST_CODE_TO_MALL_CUSTOMIZE = 104;
	public static final int REQUEST_CODE_TO_MALL_DETAIL = 105;
	public static final int REQUEST_CODE_TO_MALL_PAY = 106;
	public static final int REQUEST_CODE_TO_FORUM_GROUP_DETAIL = 107;
	public static final int REQUEST_CODE_TO_FORUM_HELP_TOPIC = 108;
	
	public static final int REQUEST_CODE_TO_RETURN_GOOD = 109;
	public static final int REQUEST_CODE_TO_SELECT_COUPON = 110;
	public static final int REQUEST_CODE_TO_SELECT_MANUAL_LOCATION = 111;
	public static final int REQUEST_CODE_TO_REGISTER_NEW = 112;
	
	public static final int REQUEST_CODE_TO_VALIDATE_CODE = 113;
	
	public static final int REQUEST_CODE_TO_ALREADYVERTIFY = 114;
	
	public static final int REQUEST_CODE_TO_REGISTER_FINISH= 115;
	
	public static final int REQUEST_CODE_TO_EMAIL_BINDING = 116;
	
	public static final int REQUEST_CODE_TO_ADDRELATIVESHIP = 117;
	
	public static final int REQUEST_CODE_TO_SELECT_PRIVACY = 118;
	
	public static final int REQUEST_CODE_TO_RELATIVE_SELECTED = 119;
	
	public static final int REQUEST_CODE_TO_MERGE_BABY_TO_TIMELINE = 120;
	
	public static final int REQUEST_CODE_TO_ALERT_NOTIFY= 121;
	
	public static final int REQUEST_CODE_TO_EMAIL_REGISTER = 122;
	
	public static final int REQUEST_CODE_TO_STORY = 123;
	
	public static final int REQUEST_CODE_TO_DOWNLIST = 124;
	
	public static final int REQUEST_CODE_TO_FAV = 125;
	
	public static final int REQUEST_CODE_TO_PUZZLE_EDIT = 126;
	
	/**
	 * Message-sending modes. -1 marks an invalid mode, so valid modes are the non-negative values
	 * 0 to 2.
	 */
	public static final int SEND_MSG_TYPE_LOGIN = 0;
	public static final int SEND_MSG_TYPE_REGISTER_NEW = 1;
	public static final int SEND_MSG_TYPE_VALIDATE = 2;
	public static final int SEND_MSG_TYPE_INVALID = -1;
	
	/**
	 * Upper limits on photo counts: 9 per item, and 50 per import for both the normal and the mall
	 * paths.
	 */
	public static final int MAX_PHOTOS_PER_ACTIVITY = 9;
	public static final int MAX_IMPORT_PHOTOS = 50;
	public static final int MAX_IMPORT_PHOTOS_MALL = 50;
	private static String mDataFormat = null;
	/**
	 * Single Toast reused by both showMessage overloads. It is only read and written inside
	 * Runnables posted to mHandler, so every access happens on the main thread.
	 */
	private static Toast mToast = null;
	/**
	 * Bound to the main looper when the class is initialised, so showMessage can be called from a
	 * background thread and the Toast work still runs on the UI thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private static Toast mCustomThemeToast = null;
	
	/**
	 * Ignores the context and returns the static mDataFormat field exactly as it is.
	 */
	public static String getDataFormat(Context context) {
		return mDataFormat;
	}
	

	/**
	 * Defaults to Toast.LENGTH_LONG. The int overload below does the same for a string resource
	 * id.
	 */
	public static void showTipInfo(Context context, String tip) {
		showTipInfo(context, tip, Toast.LENGTH_LONG);
	}
	
	public static void showTipInfo(Context context, int resid) {
		showTipInfo(context, resid, Toast.LENGTH_LONG);
	}
	
	/**
	 * Passes straight through to showMessage. The post to the main thread happens there.
	 */
	public static void showTipInfo(Context context, String tip, int duration) {
		showMessage(context, tip, duration);
    }
	
	public static void showTipInfo(Context context, int resid, int duration) {
		showMessage(context, resid, duration);
    }
	
	/**
	 * Posts the work instead of showing the toast directly, so the caller's thread never touches
	 * the Toast. The duration and text are captured now, but the toast appears only when the main
	 * looper runs the Runnable.
	 */
	private static void showMessage(final Context context, final String msg, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once a Toast exists it is updated in place. A second message therefore
                    // replaces the first on screen, and its duration restarts with the new value.
                    if (mToast != null) {
                        mToast.setText(msg);
                        mToast.setDuration(duration);
                    } else {
                        // The toast is built with the application context because it is stored in
                        // a static field and outlives the caller. The first call creates it, and
                        // every later call takes the branch above.
                        mToast = Toast.makeText(context.getApplicationContext(), msg, duration);
                    }
                    mToast.show();
                } catch (Resources.NotFoundException e) {
                    Log.e("com.dw.btime", "Can't find resource");
                } catch (Exception e) {
                }
            }
        });
    }
	
	 /**
	  * Same flow as the String overload, except the resource id is resolved on the main thread
	  * when the Runnable runs. A bad id therefore fails there, not in the caller.
	  */
	 private static void showMessage(final Context context, final int resid, final int duration) {
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                // An unknown resource id raises Resources.NotFoundException from setText or
	                // makeText, which is logged. Any other exception is dropped, so a failed toast
	                // never propagates to the looper.
	                try {
	                    if (mToast != null) {
	                        mToast.setText(resid);
	                        mToast.setDuration(duration);
	                    } else {
	                        mToast = Toast.makeText(context.getApplicationContext(), resid, duration);
	                    }
	                    mToast.show();
	                } catch (Resources.NotFoundException e) {
	                    Log.e("com.dw.btime", "Can't find resource");
	                } catch (Exception e) {
	                }
	            }
	        });
	    }

	/**
	 * Shows the given text as is, with no lookup by code.
	 */
	public static void showError(Context context, String error) {
		showMessage(context, error, Toast.LENGTH_LONG);
	}
	
	public static void showError(Context context, int error) {
		showError(context, error, Toast.LENGTH_LONG);
	}
	
	/**
	 * Only codes 109, 1004, 200, 201 and 202 produce a message; 200 and 202 both map to
	 * err_network. For example, showError(ctx, 201) shows the err_network_timeout string for the
	 * given duration, while showError(ctx, 500) leaves errorInfo null and shows nothing. The
	 * string lookup runs on the caller's thread, before the post.
	 */
	public static void showError(Context context, int error, int duration) {
		String errorInfo = null;
		switch (error) {
		case 109:
			errorInfo = context.getResources().getString(R.string.error_info_file_not_found);
			break;
		case 1004:
			errorInfo = context.getResources().getString(R.string.err_expression_server_error);
			break;
		case 200:
			errorInfo = context.getResources().getString(R.string.err_network);
			break;
		case 201:
			errorInfo = context.getResources().getString(R.string.err_network_timeout);
			break;
		case 202:
			errorInfo = context.getResources().getString(R.string.err_network);
			break;
		default:
			break;
		}
		
		// Skips both the unmapped case (null) and a mapped resource that resolves to an empty
		// string.
		if(!TextUtils.isEmpty(errorInfo)){
			showMessage(context, errorInfo, duration);
		}
	}
	
	public static class ShareType {
		public static final int SHARE_TYPE_SINA = 0;
		public static final int SHARE_TYPE_WCHAT = 1;
		public static final int SHARE_TYPE_TENCENT = 2;
		public static final int SHARE_TYPE_QQZONE = 3;
		public static final int SHARE_TYPE_QQ = 4;
	}
	
	public static class VaccineStatus {
		public static int VACCINE_STATE_NONE = 0;
		public static int VACCINE_STATE_UNCOMPLETEED = 1;
		public static int VACCINE_STATE_COMPLETEED = 2;
		public static int VACCINE_STATE_POSTPONE = 3;
		public static int VACCINE_STATE_CANCEL = 4;
	}
	
	/**
	 * Each _ADD variant is its base type plus 10: 0 becomes 10 and 1 becomes 11.
	 */
	public static class VaccineType {
		public static int VACCINE_TYPE_MUST = 0;
		public static int VACCINE_TYPE_SELECT = 1;
		public static int VACCINE_TYPE_MUST_ADD = 10;
		public static int VACCINE_TYPE_SELECT_ADD = 11;
	}
	
	/**
	 * Creates Config.CAMERA_DIR if it is absent, then returns an absolute path of the form
	 * <dir>/IMG_yyyyMMdd_HHmmss.jpg using the device's default time zone. The stamp has one-second
	 * resolution, so two calls within the same second return the same path. Only the name is
	 * produced; no file is created.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getPhotoFileNameForCameraCapture() {
        File file = new File(Config.CAMERA_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        Date date = new Date(System.currentTimeMillis());
        // A new formatter is built on each call, and SimpleDateFormat instances are not shared
        // across threads here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return file.getAbsolutePath() + "/IMG_" + dateFormat.format(date) + ".jpg";
    }
	
	
	public static void showOffLinePrompt(Context context) {

    }
	/**
	 * DatePickerDialog whose title shows the currently selected date, formatted with the
	 * R.string.data_format pattern. If formatting fails, it falls back to the fixed
	 * R.string.date_picker_dialog_title string.
	 */
	private static class NewDatePickerDialog extends DatePickerDialog {
	    	
	    	public NewDatePickerDialog(Context context, OnDateSetListener callBack, int year,
	                                int monthOfYear, int dayOfMonth) {
	    		super(context, callBack, year, monthOfYear, dayOfMonth);
	    		// Runs after super() so the title reflects the initial date as soon as the dialog
	    		// is built, before the user touches the picker.
	    		updateTitle(context, year, monthOfYear, dayOfMonth);
	    	}
	    	
	    	public NewDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year,
	                int monthOfYear, int dayOfMonth) {
	    		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
	    		updateTitle(context, year, monthOfYear, dayOfMonth);
	    	}
	    	
	        /**
	         * Called on each change in the picker. The picker is re-initialised with this dialog
	         * as its listener, so later changes keep arriving here, and then the title is rebuilt
	         * for the new date.
	         */
	        @Override
	        public void onDateChanged(DatePicker view, int year, int month, int day) {
	            if (view != null) {
	            	view.init(year, month, day, this);
	            } 
	            updateTitle(view.getContext(), year, month, day);
	        }
	        
	        /**
	         * Any exception while formatting or setting the title is swallowed, so a bad pattern
	         * leaves the previous title in place rather than crashing the dialog.
	         */
	        private void updateTitle(Context context, int year, int month, int day) {
	        	try {
		        	String title = format(context, year, month, day); 
		        	if (TextUtils.isEmpty(title)){
		        		setTitle(R.string.date_picker_dialog_title);
		        	} else {
		        		setTitle(title);
		        	}
				} catch (Exception e) {
				}
	        }
	        
	        /**
	         * Returns null when the pattern cannot be loaded or parsed; updateTitle then uses the
	         * fallback title. month is zero-based, as Calendar.MONTH expects, so month 11 with day
	         * 5 formats as the fifth day of the twelfth month of the given year.
	         */
	        private String format(Context context, int year, int month, int day) {
	        	String strDate = null;
	    		SimpleDateFormat sdf = null;
	    		try {
	    			// The format pattern comes from a localized resource, so its output differs by
	    			// locale. A malformed pattern throws IllegalArgumentException here, which
	    			// leaves sdf null.
	    			sdf = new SimpleDateFormat(context.getResources().getString(R.string.data_format));
				} catch (Exception e) {
				}  
	    		if (sdf != null)
	    		{
		    		// Starts from the current instant and overwrites only year, month and day. The
		    		// time of day is kept, but only matters if the pattern prints it.
		    		Calendar calendar = Calendar.getInstance();
		    		calendar.set(Calendar.YEAR, year);
		    		calendar.set(Calendar.MONTH, month);
		    		calendar.set(Calendar.DAY_OF_MONTH, day);		    			    		
		    		strDate = sdf.format(calendar.getTime());
	    		}
	    		return strDate;
	    	}
	        /**
	         * The empty body replaces the superclass's onStop, so whatever DatePickerDialog does
	         * in onStop is not run when this dialog stops.
	         */
	        @Override
	        protected void onStop() {
	        	
	        }
	    }
	 
	 /**
	  * Callback given the picker and the chosen year, zero-based month and day. It fires only
	  * through the date-set listener built in showDatePickerDialog.
	  */
	 public interface OnDlgDatePickerListener{
			public void onDateSeted(DatePicker datePicker, int nYear, int nMonth, int nDay);
		}
	 
	 /**
	  * Builds and shows a NewDatePickerDialog preset to year/month/day (month zero-based). maxDate
	  * and minDate are epoch milliseconds; a value of 0 or less means no bound on that side.
	  * callback may be null, in which case confirming the date has no effect.
	  */
	 public static void showDatePickerDialog(Context context, int year, int month, int day, 
			 long maxDate, long minDate, final OnDlgDatePickerListener callback){
		 DatePickerDialog dialog = null;
			// Wraps the caller's callback so the dialog's listener never has to deal with a null
			// callback.
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					if (callback != null) {
						callback.onDateSeted(view, year, monthOfYear, dayOfMonth);
					}
					
				}
			};
			// API 14 and above gets the custom themed style; older versions use the default dialog
			// theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        dialog = new NewDatePickerDialog(context, R.style.custom_holo_dialog_date_picker, 
		    			 listener, year, month, day);		        
		    } else {
		        dialog = new NewDatePickerDialog(context, listener, year, month, day);
		    }
			
			// getDatePicker, setMaxDate and setMinDate are only used from API 11. Each bound is
			// set in its own try, so a rejected max bound still lets the min bound be applied.
			if (Build.VERSION.SDK_INT >= 11) {
				DatePicker picker = dialog.getDatePicker();
				if(maxDate > 0){
					try {
						picker.setMaxDate(maxDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(minDate > 0){
					try {
						picker.setMinDate(minDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// On API 14+ the colouring is deferred to the show listener. getButton returns null
			// until the dialog has been created, and show is what creates it. An exception while
			// registering or showing is swallowed, in which case the dialog may not appear.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			            @Override
			            public void onShow(DialogInterface v) {
			            	CommonUI.changeTitleDividerColor((DatePickerDialog) v);
			            }
			        });
			        dialog.show();
				} catch (Exception e) {
				}
		    } else {
			     dialog.show();
			}
	 }
	 
	 /**
	  * Applies the orange colour from R.color.custom_holo_light_orange in three steps: the title
	  * divider, the positive and negative button backgrounds, and the selection dividers of the
	  * month, day and year wheels. Each lookup fails on its own and leaves that part unstyled. An
	  * exception outside the inner catches, such as a failed NumberPicker cast, ends the method at
	  * the outer catch and skips the remaining steps.
	  */
	 public static void changeTitleDividerColor(DatePickerDialog dialog){
		 if(dialog == null) return;
		 try {
			 int color = dialog.getContext().getResources().getColor(R.color.custom_holo_light_orange);
			 // getIdentifier returns 0 when the platform has no such id. findViewById then finds
			 // no view, and the null check skips the divider.
			 Resources systemResources = dialog.getContext().getResources();
			 int dividerId = systemResources.getIdentifier("android:id/titleDivider", null, null);
			 View divider = dialog.findViewById(dividerId);
			 if(divider != null){
				 divider.setBackgroundColor(color);
			 }
			 
			 // Both buttons get the same background drawable. A button that has not been created
			 // yet is null and is skipped.
			 Button button = dialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
			 if(button != null){
				 button.setBackgroundResource(R.drawable.btn_custom_holo_alert);
			 }
			 button = dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
			 if(button != null){
				 button.setBackgroundResource(R.drawable.btn_custom_holo_alert);
			 }
			 // Look up the picker's internal month/day/year NumberPickers to tint their selection dividers
			 Class<?> internalR = null;
			 try {
				// The platform's internal id class is loaded by name, because its fields are not
				// accessible at compile time. If the class is missing, all three wheel lookups are
				// skipped.
				internalR = Class.forName("com.android.internal.R$id");
			 } catch (ClassNotFoundException e1) {
			 }
			 Field field=null;
			 NumberPicker npMonth=null,npDay=null,npYear=null;
			 if(internalR != null){
				try {
					// Each wheel's id comes from a public static int field named month, day or
					// year on the internal id class.
					field = internalR.getField("month");
				} catch (NoSuchFieldException e) {
					field = null;
				}
			 }
			 if(field != null){
				try {
					// getInt(null) reads a static field, so no instance is needed. The id is
					// looked up inside the DatePicker rather than the whole dialog.
					int ymid = field.getInt(null);
					npMonth = (NumberPicker) dialog.getDatePicker().findViewById(ymid);
				} catch (IllegalArgumentException e) {
					
				} catch (IllegalAccessException e) {
				}
			 }
			 // field is reused for each lookup. A failed getField sets it to null, so the block
			 // below skips that wheel instead of reading the previous field again.
			 if(internalR != null){
				 try {
					field = internalR.getField("day");
				} catch (NoSuchFieldException e) {
					field = null;
				}
			 }
			 if(field != null){
				try {
					int ymid = field.getInt(null);
					npDay = (NumberPicker) dialog.getDatePicker().findViewById(ymid);
				} catch (IllegalArgumentException e) {
					
				} catch (IllegalAccessException e) {
				}
			 }
			 if(internalR != null){
				 try {
					 field = internalR.getField("year");
				} catch (NoSuchFieldException e) {
					field = null;
					e.printStackTrace();
				}
			 }
			 if(field != null){
				try {
					int ymid = field.getInt(null);
					npYear = (NumberPicker) dialog.getDatePicker().findViewById(ymid);
				} catch (IllegalArgumentException e) {
					
				} catch (IllegalAccessException e) {
				}
			 }
			 // The wheel class is loaded reflectively only to reach its private mSelectionDivider
			 // field.
			 Class<?> numberPicker = null;
			 try {
				numberPicker =Class.forName("android.widget.NumberPicker");
			 } catch (ClassNotFoundException e) {
			 }
			 Field selectionDivider = null;
			 if(numberPicker != null){
				try {
					// getDeclaredField finds only fields declared on NumberPicker itself. If the
					// platform names the field differently, no wheel divider is recoloured.
					selectionDivider = numberPicker.getDeclaredField("mSelectionDivider");
				} catch (NoSuchFieldException e) {
					selectionDivider = null;
				}
			 }
			 if(selectionDivider != null){
				 // One ColorDrawable instance is shared by all three wheels.
				 ColorDrawable colorDrawable = new ColorDrawable(color);
				 try {
					// setAccessible is needed to write the private field. A wheel that was not
					// found stays null and is skipped, while the others are still recoloured.
					selectionDivider.setAccessible(true);
					if(npMonth != null)
						selectionDivider.set(npMonth , colorDrawable);
					if(npDay != null)
						selectionDivider.set(npDay , colorDrawable);
					if(npYear != null)
						selectionDivider.set(npYear, colorDrawable);
				} catch (IllegalArgumentException e) {
				} catch (Resources.NotFoundException e) {
				} catch (IllegalAccessException e) {
				}
			 }
		 } catch (Exception e) {
			// Catches anything the inner blocks did not, such as a ClassCastException from a view
			// that is not a NumberPicker. Steps already completed keep their styling.
			e.printStackTrace();
		 }
	 }

}
