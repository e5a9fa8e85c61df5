/*
 * Groups billing result codes as integer constants and wraps one code with a message. The codes
 * cover several stores, the billing server and the helper layer. The constructor normalizes the
 * pair: server codes in -100..-500 are moved into the -3100..-3500 block, and a blank message is
 * replaced by, or some messages are annotated with, text from getResponseDesc. getResponseDesc
 * builds two slash-separated tables on each call, using localized labels from LanguageDataAdapter,
 * and indexes them by code. Callers read the stored pair through getResponse and getMessage, and
 * isSuccess treats only 0 as success.
 */
package com.galvano.platform.billing;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;

public class IabResult {
    /**
     * Base for the ONESTORE values written as offsets, which resolve to -2001, -2011..-2014,
     * -2100, -2101 and -2201..-2206. The positive ONESTORE codes are plain literals in the 1000
     * and 2000 ranges.
     */
    public final static int ONESTORE_DEFAULT_ERROR = -2000;
    //error result
    public final static int ONESTORE_RESULT_SERVICE_UNAVAILABLE = 1002;
    /**
     * Codes 1001..1012 are at or above 1000, so the constructor stores any non-blank message for
     * them without appending a description.
     */
    public final static int ONESTORE_RESULT_USER_CANCELED = 1001;
    public final static int ONESTORE_RESULT_BILLING_UNAVAILABLE = 1003;
    public final static int ONESTORE_RESULT_ITEM_UNAVAILABLE = 1004;
    public final static int ONESTORE_RESULT_DEVELOPER_ERROR = 1005;
    public final static int ONESTORE_RESULT_ERROR = 1006;
    public final static int ONESTORE_RESULT_ITEM_ALREADY_OWNED = 1007;
    public final static int ONESTORE_RESULT_ITEM_NOT_OWNED = 1008;
    public final static int ONESTORE_RESULT_FAIL = 1009;
    public final static int ONESTORE_RESULT_NEED_LOGIN = 1010;
    public final static int ONESTORE_RESULT_NEED_UPDATE = 1011;
    public final static int ONESTORE_RESULT_SECURITY_ERROR = 1012;
    //Unusual error case
    public final static int ONESTORE_UNUSUAL_ERROR_CASE = ONESTORE_DEFAULT_ERROR - 11;
    //Error when Handling onError method.
    public final static int ONESTORE_ONERROR_INTERNAL_ERROR = ONESTORE_DEFAULT_ERROR - 1;
    public final static int ONESTORE_ONERROR_WEBVIEW_ERROR = ONESTORE_DEFAULT_ERROR - 100;
    public final static int ONESTORE_ONERROR_USER_REQUEST_CANCELED = ONESTORE_DEFAULT_ERROR - 101;
    //Error when Handling onResponse method.
    public final static int ONESTORE_REQUEST_ONRESPONSE_ERROR = 1000;
    //Error when Requesting data.
    //Requesting data : BUNDLE = data that Service Provider transmit in Safe IAP Solution.
    //Requesting data : REQUEST_ID = unique request id in app
    public final static int ONESTORE_REQUEST_FAILED_BUNDLE_NULL = ONESTORE_DEFAULT_ERROR - 13;
    public final static int ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL = ONESTORE_DEFAULT_ERROR - 14;
    public final static int ONESTORE_INVAILD_RESPONSE_DATA = ONESTORE_DEFAULT_ERROR - 12;
    //Error when parsing data. : Safe IAP Soulution
    public final static int ONESTORE_IAP_ERROR_DATA_PARSING = 2001;           // parsing Json Object
    public final static int ONESTORE_IAP_ERROR_SIGNATURE_VERIFICATION = 2002;              // check signature
    public final static int ONESTORE_IAP_ERROR_ILLEGAL_ARGUMENT = 2003;              // check parameter null or illegal argument..
    public final static int ONESTORE_IAP_ERROR_UNDEFINED_CODE = 2004;              // undefinded resultCode from server
    //Error when request karma purchase
    public final static int ONESTORE_REQUEST_FAILED_IAPWEB_ACTIVITY = ONESTORE_DEFAULT_ERROR - 202;
    public final static int ONESTORE_REQUEST_FAILED_INTERNAL_ERROR = ONESTORE_DEFAULT_ERROR - 201;
    public final static int ONESTORE_REQUEST_FAILED_ADD_MATA_DATA = ONESTORE_DEFAULT_ERROR - 203;
    public final static int ONESTORE_REQUEST_FAILED_NETWORK_UNAVAILABLE = ONESTORE_DEFAULT_ERROR - 204;   //Wifi or Mobile
    public final static int ONESTORE_REQUEST_FAILED_VAILDATION_ERROR = ONESTORE_DEFAULT_ERROR - 205;
    public final static int ONESTORE_REQUEST_FAILED_CHECK_PERMISSIONS = ONESTORE_DEFAULT_ERROR - 206;
    //Fail Result.
    public final static int AMAZON_ERROR_BASE = -4000;
    public final static int AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS = -4001;
    public final static int AMAZON_ERROR_PURCHASE_NULL_ITEM = -4003;
    public final static int AMAZON_ERROR_GETPRODUXTDATA_FAIL = AMAZON_ERROR_BASE - 2;
    public final static int AMAZON_ERROR_JSONEXCEPTION = AMAZON_ERROR_BASE - 4;
    public final static int AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED = AMAZON_ERROR_BASE - 5;
    public final static int AMAZON_ERROR_PURCHASE_INVAILD_SKU = AMAZON_ERROR_BASE - 6;
    public final static int AMAZON_ERROR_PURCHASE_DAFAULT_FAIL = AMAZON_ERROR_BASE - 7;

    //Google_IAP class own error.
    public final static int BILLING_NETWORK_NOT_CONNECTED = 10;
    public final static int BILLING_NOT_SUPPORTED_MARKET = 9;
    public final static int BILLING_NOT_CONNECT_MARKET = 15;

    //NStore Error Result
    public final static int NSTORE_ERROR_API_BASE = -3300;
    public final static int NSTORE_ERROR_SDK_BASE = -3400;
    public final static int NSTORE_ERROR_STORE_BASE = -3500;

    public final static int NSTORE_ERROR_SDK_LIMIT = -3410;

    public final static int NSTORE_ERROR_API_INTERNAL_ERROR = -3320;
    public final static int NSTORE_ERROR_API_INVALID_PARAM = -3390;
    public final static int NSTORE_ERROR_API_INVALID_ITEM = -3310;
    public final static int NSTORE_ERROR_API_INVALID_APP = -3330;
    public final static int NSTORE_ERROR_API_INVALID_DETAILS = -3350;
    public final static int NSTORE_ERROR_API_NOT_REPURCHASE_ITEM = -3370;
    public final static int NSTORE_ERROR_API_NOT_AGREE_USERINFO = -3340;

    public final static int NSTORE_ERROR_SDK_PROCEEDING_PAY = -3409;
    public final static int NSTORE_ERROR_STORE_USER_CANCELLED = -3308;
    public final static int NSTORE_ERROR_STORE_WRONG_PASSWORD = -3305;
    public final static int NSTORE_ERROR_NOT_INSTALLED_STORE = -3305;
    public final static int NSTORE_ERROR_NEED_UPDATE_STORE = -3306;
    public final static int NSTORE_ERROR_STORE_NETWORK = -3306;
    public final static int NSTORE_ERROR_STORE_NOT_SUPPORT_API = -3301;
    public final static int NSTORE_ERROR_STORE_API = -3302;
    public final static int NSTORE_ERROR_UNKNOWN_ERROR = -3301;


    /*
	 * Billing SDK server at local status
	 * Error code start at "-3000."
	 */
    public final static int BILLING_ERROR_BASE = -3000;                         // start error result

    /**
     * These resolve to -3001..-3014. The constructor only shifts -100..-500, so it never produces
     * these values and stores them as given.
     */
    public final static int BILLING_COMMON_BAD_REQUEST = BILLING_ERROR_BASE - 1;			    // error code from server
    public final static int BILLING_COMMON_BAD_CLIENT_SECRET = BILLING_ERROR_BASE - 2;				// error code from server
    public final static int BILLING_COMMON_NOT_FOUND = BILLING_ERROR_BASE - 3;						// error code from server
    public final static int BILLING_COMMON_SERVER_UNKNOWN_ERROR = BILLING_ERROR_BASE - 4;			// error code from server
    public final static int BILLING_COMMON_SERVER_DB_ERROR = BILLING_ERROR_BASE - 5;		            // error code from server
    public final static int BILLING_COMMON_DUPLICATED_KEY_ERROR = BILLING_ERROR_BASE - 6;	        // error code from server
    public final static int BILLING_COMMON_INVALID_VERSION = BILLING_ERROR_BASE - 7;		            // error code from server
    public final static int BILLING_COMMON_UNKNOWN_GCODE = BILLING_ERROR_BASE - 8;		        // error code from server
    public final static int BILLING_COMMON_NOT_EXISTS_CLIENT_ID = BILLING_ERROR_BASE - 9;     // error code from server
    public final static int BILLING_COMMON_NOT_EXISTS_CLIENT_SECRET = BILLING_ERROR_BASE - 10;     // error code from server

    public final static int BILLING_COMMON_BAD_AUTH_HEADER = BILLING_ERROR_BASE - 11;     // error code from server
    public final static int BILLING_COMMON_INVALID_RESOURCESERVERIP = BILLING_ERROR_BASE - 12;     // error code from server
    public final static int BILLING_COMMON_METHOD_NOT_ALLOWED = BILLING_ERROR_BASE - 13;     // error code from server
    public final static int BILLING_COMMON_ERROR_LIMIT = BILLING_ERROR_BASE - 14;     // error code from server

    /*
	 * Billing SDK server at market status
	 * Error code start at "-3100."
	 * error codes for market status
	 */
    public final static int BILLING_ERROR_FROM_SERVER = BILLING_ERROR_BASE - 100;				// error code from server
    /**
     * Together with the next block these resolve to -3100..-3116 plus -3118. A server code such as
     * -104 passed to the constructor becomes -3104, BILLING_ERROR_DUPLICATE_PAYMENT_KEY.
     */
    public final static int BILLING_ERROR_PAY_KEY_CREATE_ERROR = BILLING_ERROR_BASE - 101;		        // error code from server
    public final static int BILLING_ERROR_NOT_EXISTS_MARKET = BILLING_ERROR_BASE - 102;					// error code from server
    public final static int BILLING_ERROR_NOT_EXISTS_PAYMENT_KEY = BILLING_ERROR_BASE - 103;		// error code from server
    public final static int BILLING_ERROR_DUPLICATE_PAYMENT_KEY = BILLING_ERROR_BASE - 104;		    // error code from server

    // Purchase Status
    public final static int BILLING_ERROR_PAY_BLOCK_USER = BILLING_ERROR_BASE - 105;				// error code from server
    public final static int BILLING_ERROR_INVALID_RECEIPT = BILLING_ERROR_BASE - 106;			// error code from server
    public final static int BILLING_ERROR_DUPLICATE_ORDER_ID = BILLING_ERROR_BASE - 107;		// error code from server
    public final static int BILLING_ERROR_INVALID_PRODUCT_ID = BILLING_ERROR_BASE - 108;		// error code from server
    public final static int BILLING_ERROR_NOT_RESTORE_PAY = BILLING_ERROR_BASE - 109;			        // error code from server
    public final static int BILLING_ERROR_DUPLICATE_TRANSACTION = BILLING_ERROR_BASE - 110;			// error code from server
    public final static int BILLING_ERROR_NOT_EXISTS_RECEIPT = BILLING_ERROR_BASE - 111;			            // error code from server
    public final static int BILLING_ERROR_PAYMENT_RECEIVED_RECEIPT = BILLING_ERROR_BASE - 112;	// error code from server
    public final static int BILLING_ERROR_EXISTS_PAYMENT_LOG = BILLING_ERROR_BASE - 113;	            // error code from server
    public final static int BILLING_ERROR_INVALID_PAYMENT_KEY_OWNER = BILLING_ERROR_BASE - 114;	            // error code from server
    public final static int BILLING_ERROR_DUPLICATE_RECEIPT = BILLING_ERROR_BASE - 115;	           // error code from server
    public final static int BILLING_ERROR_SERVER_LIMIT = BILLING_ERROR_BASE - 116;	          // error code from server
    public final static int BILLING_ERROR_INVAILD_ITEM = BILLING_ERROR_BASE - 118;	          // error code from server

    /*
	 * Billing SDK purchase status
	 * Error code start at "-3400."
	 */
    public final static int BILLING_ERROR_FROM_SERVER_SECOND = BILLING_ERROR_BASE - 400;	// error code from server
    /**
     * -3418..-3421 sit inside the -3100..-3500 band the constructor shifts into, so server code
     * -420 becomes BILLING_ERROR_ROOTING_NOT_ALLOWED.
     */
    public final static int BILLING_ERROR_GOOGLE_TESTER = BILLING_ERROR_BASE - 418;	// error code from server
    public final static int BILLING_ERROR_SUBSCRIPTION_DUPLICATE_RECEIPT = BILLING_ERROR_BASE - 419;	// error code from server
    public final static int BILLING_ERROR_ROOTING_NOT_ALLOWED = BILLING_ERROR_BASE - 420;	// error code from server
    public final static int BILLING_ERROR_SUBSCRIPTION_ALREADY_OWNED = BILLING_ERROR_BASE - 421;	// error code from server

    /**
     * -3522..-3524 and the -3600/-3601 pair below lie outside that band, so the constructor's
     * shift never yields them.
     */
    public final static int BILLING_ERROR_PANDING = BILLING_ERROR_BASE - 522;
    public final static int BILLING_ERROR_EMPTY_EXTERNAL_PAYMENT = BILLING_ERROR_BASE - 523;
    public final static int BILLING_ERROR_NOT_FIND_PRODUCT_ID = BILLING_ERROR_BASE - 524;   // google play

    public final static int BILLING_ERROR_INITIALIZE_NOT_USERKEY = BILLING_ERROR_BASE - 600;
    public final static int BILLING_ERROR_NOT_USERKEY = BILLING_ERROR_BASE - 601;

    /**
     * IABHELPER codes run -3501..-3511 below this base. getResponseDesc indexes its second table
     * by base minus code, which covers -3501..-3510, so -3511 gets "-3511:Unknown IAB Helper
     * Error".
     */
    public final static int IABHELPER_ERROR_BASE = -3500;
    public final static int IABHELPER_REMOTE_EXCEPTION = -3501;
    public final static int IABHELPER_BAD_RESPONSE = -3502;
    public final static int IABHELPER_VERIFICATION_FAILED = -3503;
    public final static int IABHELPER_SEND_INTENT_FAILED = -3504;
    public final static int IABHELPER_USER_CANCELLED = -3505;
    public final static int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -3506;
    public final static int IABHELPER_MISSING_TOKEN = -3507;
    public final static int IABHELPER_UNKNOWN_ERROR = -3508;
    public final static int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -3509;
    public final static int IABHELPER_INVALID_CONSUMPTION = -3510;
    public final static int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -3511;

    /* 빌링 응답 결과 */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These response codes run 0..14. getResponseDesc's first table covers 0..10, and 11..14 fall
     * back to "<code>:Unknown".
     */
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public final static int BILLING_RESPONSE_RESULT_LOW_POINT = 11;
    public final static int BILLIN_RESPONSE_RESULT_AUTH_ERROR = 12;
    public final static int BILLIN_RESPONSE_RESULT_TRANSACTION_ERROR = 13;
    /**
     * The constructor singles out 14, so its message is stored without an appended description,
     * unlike a non-blank message for 0..13.
     */
    public final static int BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED = 14;

    // Alipay result codes
    public final static int ALIPAY_PURCHASE_SUCCESS = 9000;
    /**
     * All Alipay codes are at or above 1000, so their messages are kept as given. isSuccess
     * compares only against 0, so it returns false for ALIPAY_PURCHASE_SUCCESS (9000).
     */
    public final static int ALIPAY_ERROR_REPEAT_REQUEST = 5000;
    public final static int ALIPAY_ERROR_PURCHASE_FAIL = 4000;
    public final static int ALIPAY_ERROR_USER_CANCELED = 6001;
    public final static int ALIPAY_ERROR_NETWORK_NOT_CONNECTED = 6002;
    public final static int ALIPAY_ERROR_PURCHASE_UNKNOW = 6004;
    public final static int ALIPAY_ERROR_PURCHASE_UNKNOW2 = 8000;


    /**
     * Holds the message after the constructor's normalization. It stays null when a server code in
     * -100..-500 was passed with a null message.
     */
    String mMessage;
    /**
     * Holds the stored code, which differs from the constructor argument only for the shifted
     * server range.
     */
    int mResponse;

    public IabResult(int response, String message) {
        // Error Code from server
        if(response >= -500 && response <= -100) {
            // Server codes -100..-500 are rebased onto BILLING_ERROR_BASE, so -105 becomes -3105
            // (BILLING_ERROR_PAY_BLOCK_USER) and -400 becomes -3400. The message is kept as
            // passed, even if null or blank, and no description is looked up.
            mResponse = response + BILLING_ERROR_BASE;
            mMessage = message;
        }
        else {
            mResponse = response;
            if (message == null || message.trim().length() == 0) {
                // A null or whitespace-only message is replaced by the table text. For example,
                // response 5 gives "5:Developer Error" and -3503 gives "-3503:IabPurchase
                // signature verification failed".
                mMessage = getResponseDesc(response);
            } else {
                // Codes outside the market range keep their message as is
                if (response <= -2000 || 1000 <= response || response == BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED) {
                    // Codes at or below -2000, at or above 1000, or equal to 14 keep the caller's
                    // message unchanged, so store and server codes are not annotated with the
                    // generic table text.
                    JoypleLogger.d("[Billing],  Message = %s :::Code = " + response, message);
                    mMessage = message;
                }
                else if (response <= -801 && response >= -805) {
                    // Codes -801..-805 also keep the message unchanged.
                    mMessage = message;
                } else if (response >= 4000 && response < 10000) {
                    mMessage = message;
                } else if (response <= AMAZON_ERROR_BASE && AMAZON_ERROR_BASE-1000 < response) {
                    mMessage = message;
                }else {
                    // Remaining codes get the table text appended. Response 3 with message "Store
                    // busy" becomes "Store busy (response: 3:<localized restart label>)", and -1
                    // gives "... (response: -1:Unknown)".
                    mMessage = message + " (response: " + getResponseDesc(response) + ")";
                }
            }

        }
    }

    public static String getResponseDesc(int response) {
        // Entries are found by position after splitting on '/', so index n must hold code n.
        // Entries 1, 7 and 9 are bare localized labels with no "n:" prefix. The lookup relies on
        // no localized label containing '/', since each extra slash moves every later entry up one
        // index.
        String[] iab_msgs = ("0:OK/" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cancelbuy_item_table_title") + "/2:Unknown/" +
                "3:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title") + "/4:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cannotbuy_item_label_title") + "/" +
                "5:Developer Error/6:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title") + "/" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_existbuy_item_label_title") + "/" +
                "8:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cannotbuy_item_label_title") + "/" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_notsupport_market_label_title") + "/" +
                "10:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title"))
                .split("/");

        // Index 0 is "0:OK" and index k holds code -3500 - k, matching the subtraction below. Both
        // tables are rebuilt, and LanguageDataAdapter is queried, on every call.
        String[] iabhelper_msgs = ("0:OK/" +
                "-3501:Remote exception during initialization/-3502:Bad response received/" +
                "-3503:IabPurchase signature verification failed/-3504:Send intent failed/" +
                "-3505:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cancelbuy_item_table_title") + "/" +
                "-3506:Unknown purchase response/-3507:Missing token/" +
                "-3508:Unknown error/-3509:Subscriptions not available/-3510:Invalid consumption attempt")
                .split("/");

        if (response <= IABHELPER_ERROR_BASE) {
            // For -3503, index = -3500 - (-3503) = 3. Codes below -3510 give an index past the end
            // and fall to the unknown text, and -3500 itself gives index 0, "0:OK".
            int index = IABHELPER_ERROR_BASE - response;
            return index >= 0 && index < iabhelper_msgs.length ? iabhelper_msgs[index] : String.valueOf(response) + ":Unknown IAB Helper Error";
        } else {
            // Codes above -3500 that are negative or 11 and up, such as -1 or 15, produce
            // "<code>:Unknown".
            return response >= 0 && response < iab_msgs.length ? iab_msgs[response] : String.valueOf(response) + ":Unknown";
        }
    }

    /**
     * @return error message or Description
     */
    public String getMessage() { return mMessage; }

    /**
     * @return error number
     */
    public int getResponse() { return mResponse; }

    public boolean isFailure() { return !isSuccess(); }
    /**
     * Only code 0 counts as success; every other stored code, including the shifted server codes,
     * is a failure.
     */
    public boolean isSuccess() { return mResponse == BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() {
        // Shows only the message, not the code.
        return "IabResult: " + getMessage();
    }
}
