/*
 * Bridges a plugin layer to in-app billing through an IabHelper. It keeps the product catalog, the
 * helper and the progress flags in static fields, so every instance shares them. The expected
 * order is setItemList to load the catalog, then onGetList to fetch prices and ownership, then
 * onSetPayload and onBuyItem, onConsume or onPurchase. Each command first calls setupBilling,
 * which starts the helper asynchronously. The command then polls m_iabInit for about ten seconds
 * and posts a helper query to the UI thread. A listener field finishes the query, reads shared
 * fields such as m_itemCode, and reports a command name, result code and string through
 * Plugin.callBack.
 */
package com.obririx.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.obririx.iab.util.IabHelper;
import com.obririx.iab.util.IabResult;
import com.obririx.iab.util.Inventory;
import com.obririx.iab.util.Purchase;
import com.obririx.iab.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Extending Activity supplies runOnUiThread, which the commands use to start helper queries. All
 * billing state is static, so it is shared across instances rather than held per object.
 */
public class IabMain extends Activity {

    /**
     * The constructor writes static fields, so the context, request code and public key of the
     * most recently built instance apply to every later call. It also clears a leftover
     * purchase-in-progress flag.
     */
    public IabMain(Context context, int REQUEST_CODE, String publicKey) {
        m_context = context;
        m_REQUEST_CODE = REQUEST_CODE;
        m_publicKey = publicKey;
        m_buying = false;
    }

    /**
     * Disposing and clearing mHelper means the next setupBilling builds a fresh helper instead of
     * reusing this one.
     */
    public void onFinish() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }


    /**
     * Passed to launchPurchaseFlow as the request code of the purchase screen.
     */
    private static int m_REQUEST_CODE = 0;

    /**
     * Cached currency of the base product; once non-empty, onGetCurrency answers from it without
     * querying again.
     */
    public static String m_currency = "";
    /**
     * Product id whose currency getCurrencyListener looks up; set by onGetCurrency just before the
     * query.
     */
    private static String m_baseCode = "";
    /**
     * Product the current buy, consume or purchase query refers to; the listeners read it after
     * the asynchronous call returns.
     */
    private static String m_itemCode = "";
    /**
     * Developer payload for the next purchase; onBuyItem refuses to start while it is empty, and a
     * successful purchase clears it.
     */
    private static String m_payload = "";
    /**
     * True from the start of onBuyItem until its listener or an error path clears it; a second
     * onBuyItem while it is set is rejected.
     */
    private static boolean m_buying = false;

    public static boolean handledOnActivityResult = false;
    /**
     * Shared helper; null until setupBilling creates it and again after onFinish.
     */
    public static IabHelper mHelper = null;
    private static Context m_context;
    private static String m_publicKey = "";
    private static boolean m_debugMode = false;
    /**
     * Set to 1 while a setup is running so re-entrant setupBilling calls return at once; reset by
     * the setup listener and by every early exit of setupBilling.
     */
    private static int m_initStart = 0;
    /**
     * Becomes 1 only when the helper setup succeeds; the commands poll this value before querying,
     * and showError uses 0 to mean setup never finished.
     */
    private static int m_iabInit = 0;
    /**
     * Result of the last iabCheck; commands read it right after setupBilling, so it can hold an
     * earlier call's value when setup returns early.
     */
    private static boolean m_iabState = false;
    /**
     * Applied to the helper only when setupBilling creates a new one, so changing debug mode later
     * does not affect an existing helper.
     */
    private static boolean LOG_MODE = false;

    /**
     * Catalog built by setItemList; prices and ownership are filled in later by getListListener
     * and consumeFinishedListener.
     */
    public static Item[] m_itemList;
    public static int m_itemCount = 0;


    /**
     * Result codes passed to Plugin.callBack. Values 0 to 3 mark non-error outcomes, and the
     * four-digit values group error causes by command (11xx list, 16xx to 17xx buy and purchase,
     * 9xxx exceptions).
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_OK_BUY_CANCEL = 1;
    public static final int RESULT_OK_NO_PURCHASE = 2;
    public static final int RESULT_OK_BUYING = 3;
    public static final int RESULT_ERROR_IAB_INVALID = 1001;
    public static final int RESULT_ERROR_SETUP = 1002;
    public static final int RESULT_ERROR_GET_LIST = 1101;
    public static final int RESULT_ERROR_NONE_LIST = 1102;
    public static final int RESULT_ERROR_CODE = 1103;
    public static final int RESULT_ERROR_PAYLOAD_NULL = 1201;
    public static final int RESULT_ERROR_ALREADY_HAVE = 1301;
    public static final int RESULT_ERROR_NOT_HAVE = 1401;
    public static final int RESULT_ERROR_CONSUME = 1501;
    public static final int RESULT_ERROR_BUY = 1602;
    public static final int RESULT_ERROR_SPURCHASE = 1701;
    public static final int RESULT_ERROR_SIGNATURE = 1702;
    public static final int RESULT_ERROR_RECEIPT = 1703;
    public static final int RESULT_ERROR_ITEM_INFO = 1801;
    public static final int RESULT_ERROR_QUERY = 1901;
    public static final int RESULT_ERROR_CANCEL_EXCEPTION = 1601;
    public static final int RESULT_ERROR_CASH = 1902;
    public static final int RESULT_ERROR_INIT_TIMEOUT = 1011;
    public static final int RESULT_ERROR_INIT_EXCEPTION = 1012;
    public static final int RESULT_ERROR_COMMAND_EXCEPTION = 9000;
    public static final int RESULT_ERROR_LISTENER_EXCEPTION = 9001;
    public static final int RESULT_ERROR_FINISH_EXCEPTION = 9002;


    public String getItemCode() {
        return m_itemCode;
    }


    /**
     * Stores the availability result in m_iabState as well as returning it, because the commands
     * read the field rather than this return value.
     */
    public boolean iabCheck() {
        boolean ret = true;

        boolean state = isBillingAvailable(m_context);
        if (!state) {
            ret = false;
        }
        m_iabState = ret;

        return ret;
    }

    /**
     * Asks the package manager for services that answer the billing bind intent, restricted to the
     * com.android.vending package. Billing counts as available when at least one such service
     * resolves.
     */
    public static boolean isBillingAvailable(Context context) {

        boolean bRet = false;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        if (list.size() > 0) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Picks between two messages by m_iabInit: 0 means setup never completed, otherwise setup
     * finished but the later call still failed. Like every dialog here, it only shows in debug
     * mode.
     */
    public void showError() {
        if (m_iabInit == 0) {
            debugDialog("ERROR",
                    "Google Play\u30b9\u30c8\u30a2\u304b\u3089\u306e\u5fdc\u7b54\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        } else {
            debugDialog("ERROR",
                    "Google Play\u30b9\u30c8\u30a2\u3078\u306e\u63a5\u7d9a\u304c\u78ba\u8a8d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002Google Play\u30b9\u30c8\u30a2\u306e\u30d0\u30fc\u30b8\u30e7\u30f3\u3092\u66f4\u65b0\u5f8c\u3001\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        }
    }

    /**
     * Linear search on product id returning the first match's shop item id, or an empty string
     * when nothing matches or no catalog is loaded (m_itemCount 0 skips the loop).
     */
    public String getArticleId(String product_id) {
    	String article_id = "";
    	for ( int i = 0; i < m_itemCount; i++ ) {
    	    if ( m_itemList[i].m_product_id.equals(product_id)) {
    		    article_id = m_itemList[i].m_item_id;
    		    break;
    	    }
    	}
    	return article_id;
    }

    /**
     * Returns the price text stored by the last successful GetList query; before that query, or
     * for an unknown product, the result is an empty string.
     */
    public String getPrice(String product_id) {
    	String value="";
    	for ( int i = 0; i < m_itemCount; i++ ) {
    	    if ( m_itemList[i].m_product_id.equals(product_id)) {
    	        value = m_itemList[i].m_price;
                Logger.i("getPrice price is : " + value);
    	        break;
    	    }
    	}
        if ( value.equals("")) {
            Logger.i("getPrice " + product_id + " is not found.");
        }
    	return value;
    }

    /**
     * One switch drives both the dialogs in debugDialog and the helper's debug logging.
     */
    public void onDebugMode(boolean mode) {
        m_debugMode = mode;
        LOG_MODE = mode;
    }

    public boolean getDebugMode() {
        return m_debugMode;
    }

    public void debugDialog( String title, String message ) {
        if ( getDebugMode() ) {
            Plugin.onDialog(title, message);
        }
    }

    /**
     * Starts helper setup unless it is already running or an existing helper still reports a
     * usable state; a broken helper is disposed and all init flags are cleared first. Success is
     * reported only through m_iabInit, and only failures produce a SetupBilling callback.
     */
    public void setupBilling() {
        try {
            if (m_initStart == 1) {
                return;
            }
            m_initStart = 1;

            if (mHelper != null) {
                if (mHelper.checkIabState()) {
                    m_initStart = 0;
                    return;
                }
                mHelper.dispose();
                mHelper = null;
                m_iabInit = 0;
                m_iabState = false;
            }

            // iabCheck also refreshes m_iabState, which the calling command checks right after
            // this method returns.
            if (!iabCheck()) {
                m_initStart = 0;
                Plugin.callBack("SetupBilling", RESULT_ERROR_IAB_INVALID, "");
                return;
            }

            mHelper = new IabHelper(m_context, m_publicKey);

            mHelper.enableDebugLogging(LOG_MODE);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    // Cleared before the result check so a failed setup can be retried by the next
                    // command.
                    m_initStart = 0;
                    if (!result.isSuccess()) {

                        Plugin.callBack("SetupBilling", RESULT_ERROR_SETUP, result.getMessage());
                        return;
                    } else {
                        m_iabInit = 1;
                        Logger.e("setupBilling ok");
                    }
                }
            });
        } catch (Exception e) {
            Logger.i("setupBilling setup error 2 exception : " + e.toString());
            m_initStart = 0;
            Plugin.callBack("SetupBilling", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }


    /**
     * Handles the currency query: it reads the SKU details of m_baseCode, caches their currency in
     * m_currency, and reports it. A missing product gives RESULT_ERROR_CODE.
     */
    IabHelper.QueryInventoryFinishedListener getCurrencyListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                if (result.isFailure()) {
                    Plugin.callBack("GetCurrency", RESULT_ERROR_QUERY, result.toString());
                    return;
                } else {
                    SkuDetails skuDetails = inventory.getSkuDetails(m_baseCode);
                    if (skuDetails != null) {
                        m_currency = skuDetails.getCurrency();
                        Logger.i("Currency : " + m_currency);
                        Plugin.callBack("GetCurrency", RESULT_OK, m_currency);
                    } else {
                        Plugin.callBack("GetCurrency", RESULT_ERROR_CODE, "");
                    }
                }
            } catch (Exception e) {
                Plugin.callBack("GetCurrency", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
                return;
            }
        }
    };

    /**
     * A cached currency is returned at once, even if baseCode differs from the product that
     * produced it.
     */
    public void onGetCurrency(String baseCode) {
        try {
            if (!m_currency.isEmpty()) {
                Plugin.callBack("GetCurrency", RESULT_OK, m_currency);
                return;
            }
            m_baseCode = baseCode;

            // flagEndAsync on the existing helper clears its async-operation marker so the new
            // query is not blocked by an earlier one that never finished.
            if (mHelper != null) {
                mHelper.flagEndAsync();
            }
            setupBilling();

            // The wait loop sleeps 100 ms per pass and gives up when count passes 100. That is 101
            // sleeps, about 10.1 seconds, before RESULT_ERROR_INIT_TIMEOUT.
            if (m_iabState) {
                int count = 0;
                // Poll for setup completion, giving up after about 10 seconds
                while (true) {
                    if (m_iabInit != 0) {
                        final ArrayList<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(m_baseCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHelper.queryInventoryAsync(true, additionalSkuList,
                                        getCurrencyListener);
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(100);
                        count++;
                        if (count > 100) {
                            Plugin.callBack("GetCurrency", RESULT_ERROR_INIT_TIMEOUT, "");
                            break;
                        }
                    } catch (InterruptedException e) {
                        Plugin.callBack("GetCurrency", RESULT_ERROR_INIT_EXCEPTION, e.toString());
                        break;
                    }
                }
            } else {
                Plugin.callBack("GetCurrency", RESULT_ERROR_IAB_INVALID, "");
            }
        } catch (Exception e) {
            showError();
            Plugin.callBack("GetCurrency", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }

    /**
     * Fills the catalog from the list query. For each item it stores price, numeric price and
     * ownership, then reports a JSON array of all items. A single product missing from the
     * inventory aborts the whole list with RESULT_ERROR_CASH, leaving earlier items updated.
     */
    IabHelper.QueryInventoryFinishedListener getListListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                if (result.isFailure()) {
                    Plugin.callBack("GetList", RESULT_ERROR_QUERY, result.toString());
                    return;
                } else {
                    String skuData = "";
                    int buyItem = 0;
                    SkuDetails skuDetails;
                    String currency = "";

                    for (int i = 0; i < m_itemCount; i++) {
                        skuDetails = inventory.getSkuDetails(m_itemList[i].m_product_id.toString());
                        if (skuDetails == null) {
                            debugDialog("ERROR", "Plugin\u306e\u547c\u51fa\u8a2d\u5b9a(Keystore)\u3092\u518d\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u554f\u984c\u306a\u3044\u5834\u5408\u306fGooglePlay\u306e\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u524a\u9664\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                            Plugin.callBack("GetList", RESULT_ERROR_CASH, "");
                            return;
                        }

                        String title = skuDetails.getTitle();
                        String price = skuDetails.getPrice();
                        currency = skuDetails.getCurrency();


                        m_itemList[i].m_price = price;
                        m_itemList[i].m_price_num = skuDetails.getPriceNum();

                        if (inventory.hasPurchase(m_itemList[i].m_product_id.toString())) {
                            buyItem++;
                            m_itemList[i].m_have = true;
                            // Owned items are marked with a leading "@" in the debug summary;
                            // others get a space.
                            skuData += "@" + title + " " + price + "\n";
                        } else {
                            m_itemList[i].m_have = false;
                            skuData += " " + title + " " + price + "\n";
                        }
                    }

                    if (!skuData.equals("")) {
                        debugDialog("INFORMATION", skuData);
                    }

                    JSONObject obj;
                    JSONArray ary = new JSONArray();
                    // The array is filled only when items exist and the first one has a price;
                    // otherwise the callback receives an empty array "[]".
                    if (m_itemCount > 0 && m_itemList[0].m_price != "") {
                        for (int i = 0; i < m_itemCount; i++) {
                            obj = new JSONObject();
                            obj.put("product_id", m_itemList[i].m_product_id);
                            obj.put("name", m_itemList[i].m_name);
                            obj.put("price", m_itemList[i].m_price);
                            // For JPY the int cast drops any fraction of the numeric price; other
                            // currencies keep String.valueOf of the full value.
                            if (currency.equals("JPY")) {
                                obj.put("price_num", String.valueOf((int) m_itemList[i].m_price_num));
                            } else {
                                obj.put("price_num", String.valueOf(m_itemList[i].m_price_num));
                            }
                            obj.put("purchase", m_itemList[i].m_have ? 1 : 0);
                            ary.put(obj);
                        }
                    }

                    // When any item is owned, the warning dialog names only the first owned item
                    // in catalog order.
                    if (buyItem > 0) {
                        skuData = "";
                        for (int i = 0; i < m_itemCount; i++) {
                            if (m_itemList[i].m_have) {
                                skuData += m_itemList[i].m_name;
                                break;
                            }
                        }
                        debugDialog("WARNING",
                                "\u4e2d\u65ad\u3057\u3066\u3044\u308b\u3054\u8cfc\u5165\u624b\u7d9a\u304d\u304c\u3042\u308a\u307e\u3059\u3002\u30b7\u30e7\u30c3\u30d7\u3067\u524d\u56de\u8cfc\u5165\u3057\u305f\u5546\u54c1\u3092\u518d\u5ea6\u9078\u629e\u3057\u3001\u4e2d\u65ad\u3057\u3066\u3044\u308b\u3054\u8cfc\u5165\u624b\u7d9a\u304d\u3092\u7d42\u4e86\u3055\u305b\u3066\u304f\u3060\u3055\u3044\u3002\n\n" + skuData);
                    }

                    Plugin.callBack("GetList", RESULT_OK, ary.toString());
                }
            } catch (Exception e) {
                Plugin.callBack("GetList", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
                return;
            }
        }
    };

    /**
     * Clearing m_buying here lets a purchase flag left by an unfinished buy be reset by refreshing
     * the list. The query then asks for details of every catalog product.
     */
    public void onGetList() {
        try {
            m_buying = false;
            if (mHelper != null) {
                mHelper.flagEndAsync();
            }
            setupBilling();

            if (m_iabState) {
                int count = 0;
                while (true) {
                    if (m_iabInit != 0) {
                        final ArrayList<String> additionalSkuList = new ArrayList<String>();
                        for (int i = 0; i < m_itemCount; i++) {
                            additionalSkuList.add(m_itemList[i].m_product_id);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHelper.queryInventoryAsync(true, additionalSkuList,
                                        getListListener);
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(100);
                        count++;
                        if (count > 100) {
                            Plugin.callBack("GetList", RESULT_ERROR_INIT_TIMEOUT, "");
                            break;
                        }
                    } catch (InterruptedException e) {
                        Plugin.callBack("GetList", RESULT_ERROR_INIT_EXCEPTION, e.toString());
                        break;
                    }
                }
            } else {
                Plugin.callBack("GetList", RESULT_ERROR_IAB_INVALID, "");
            }
        } catch (Exception e) {
            showError();
            Plugin.callBack("GetList", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }

    /**
     * Reports ownership from the last list query as an object mapping product id to 1 or 0, for
     * example {"gem_100":1}. It makes no billing call and sends {} when no priced catalog exists.
     */
    public void onGetItem() {
        String item_string = "";
        try {
            JSONObject obj = new JSONObject();
            if (m_itemCount > 0 && m_itemList[0].m_price != "") {
                for (int i = 0; i < m_itemCount; i++) {
                    obj.put(m_itemList[i].m_product_id, m_itemList[i].m_have ? 1 : 0);
                }
            }
            item_string = obj.toString();
            Plugin.callBack("GetItem", RESULT_OK, item_string);
        } catch (Exception e) {
            Plugin.callBack("GetItem", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
            return;
        }
    }

    /**
     * Must be called with a non-empty value before each onBuyItem, since a successful purchase
     * clears it.
     */
    public void onSetPayload(String payload) {
        m_payload = payload;
    }

    /**
     * Ends a purchase. It clears m_buying in every branch, reports a user cancel as
     * RESULT_OK_BUY_CANCEL, and reports other failures with code 1901 plus m_itemCode. On success
     * it sends no BuyItem callback from here and only clears the payload.
     */
    IabHelper.OnIabPurchaseFinishedListener buyItemListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                m_buying = false;
                if (result.isFailure()) {
                    // -1005: the user cancelled the purchase
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        debugDialog("INFORMATION", "\u8cfc\u5165\u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3057\u305f\u3002");
                        Plugin.callBack("BuyItem", RESULT_OK_BUY_CANCEL, "");
                    } else {
                        try {
                            Plugin.callBack("BuyItem", 1901, m_itemCode);
                            return;
                        } catch (Exception e) {
                            Plugin.callBack("BuyItem", RESULT_ERROR_CANCEL_EXCEPTION, e.toString());
                            return;
                        }
                    }
                } else {
                    m_payload = "";
                }
            } catch (Exception e) {
                m_buying = false;
                Plugin.callBack("BuyItem", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
            }
        }
    };

    /**
     * The in-progress rejection uses the literal 1102, the same value as RESULT_ERROR_NONE_LIST.
     */
    public void onBuyItem(String product_id) {
        try {
            if (m_buying) {
                Plugin.callBack("BuyItem", 1102, "");
                return;
            }
            m_buying = true;

            if (mHelper != null) {
                mHelper.flagEndAsync();
            }
            setupBilling();

            // Ownership is checked against the catalog, so a purchase needs setItemList first.
            // Ownership itself is only known after onGetList.
            if (m_itemCount == 0) {
                m_buying = false;
                debugDialog("ERROR",
                        "\u30a2\u30a4\u30c6\u30e0\u30ea\u30b9\u30c8\u3092\u53d6\u5f97\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
                Plugin.callBack("BuyItem", RESULT_ERROR_NONE_LIST, "");
                return;
            }

            if (m_iabState) {
                int count = 0;
                while (true) {
                    if (m_iabInit != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                        count++;
                        if (count > 100) {
                            m_buying = false;
                            Plugin.callBack("BuyItem", RESULT_ERROR_INIT_TIMEOUT, product_id);
                            return;
                        }
                    } catch (InterruptedException e) {
                        m_buying = false;
                        Plugin.callBack("BuyItem", RESULT_ERROR_INIT_EXCEPTION, e.toString());
                        return;
                    }
                }
                // Uses m_have from the last list query. A product_id absent from the catalog
                // counts as not owned, and its purchase flow is still launched.
                boolean haveItem = false;
                for (int i = 0; i < m_itemCount; i++) {
                    if (m_itemList[i].m_product_id.equals(product_id)) {
                        haveItem = m_itemList[i].m_have;
                        break;
                    }
                }
                if (!haveItem) {
                    if (m_payload.length() > 0) {
                        m_itemCode = product_id;
                        Logger.i("mHelper : " + mHelper
                                        + "\nm_context : " + m_context.toString()
                                        + "\nm_itemCode : " + m_itemCode.toString()
                                        + "\nm_REQUEST_CODE : " + m_REQUEST_CODE
                                        + "\nbuyItemListener : " + buyItemListener.toString()
                                        + "\nm_payload : " + m_payload
                        );
                        // m_context must be an Activity; any other Context throws
                        // ClassCastException, which the outer catch reports as
                        // RESULT_ERROR_COMMAND_EXCEPTION.
                        mHelper.launchPurchaseFlow((Activity) m_context, m_itemCode,
                                m_REQUEST_CODE, buyItemListener, m_payload);
                    } else {
                        debugDialog("ERROR",
                                "\u8cfc\u5165\u60c5\u5831\u304c\u4e0d\u6b63\u3067\u3059\u3001\u8cfc\u5165\u60c5\u5831\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                        Plugin.callBack("BuyItem", RESULT_ERROR_PAYLOAD_NULL, product_id);
                        return;
                    }

                } else {
                    debugDialog("ERROR",
                            "\u65e2\u306b\u6240\u6301\u3057\u3066\u3044\u308b\u305f\u3081\u3001\u8cfc\u5165\u3067\u304d\u307e\u305b\u3093\u3002");
                    Plugin.callBack("BuyItem", RESULT_ERROR_ALREADY_HAVE, product_id);
                    return;
                }
            } else {
                m_buying = false;
                Plugin.callBack("BuyItem", RESULT_ERROR_IAB_INVALID, "");
            }
        } catch (Exception e) {
            m_buying = false;
            showError();
            Plugin.callBack("BuyItem", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }


    /**
     * Runs after onConsume's inventory query. It consumes the purchase of m_itemCode when the
     * inventory holds one, handing the result to consumeFinishedListener; otherwise it reports
     * RESULT_ERROR_NOT_HAVE.
     */
    IabHelper.QueryInventoryFinishedListener consumeListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                if (result.isFailure()) {
                    Plugin.callBack("Consume", RESULT_ERROR_QUERY, result.toString());
                    return;
                } else {
                    if (inventory.hasPurchase(m_itemCode)) {
                        mHelper.consumeAsync(inventory.getPurchase(m_itemCode),
                                consumeFinishedListener);
                    } else {
                        debugDialog("ERROR",
                                "\u30a2\u30a4\u30c6\u30e0\u3092\u6240\u6301\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
                        Plugin.callBack("Consume", RESULT_ERROR_NOT_HAVE, "");
                        return;
                    }
                }
            } catch (Exception e) {
                Plugin.callBack("Consume", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
                return;
            }
        }
    };

    /**
     * Reports the consume result for m_itemCode. On success it also marks the matching catalog
     * item as not owned, so onGetItem and onBuyItem see the change without a new list query.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            List<String> arrSuccess = new ArrayList<String>();
            List<String> arrFailed = new ArrayList<String>();

            try {
                if (result.isSuccess()) {
                    for (int i = 0; i < m_itemCount; i++) {
                        if (m_itemList[i].m_product_id.equals(m_itemCode)) {
                            m_itemList[i].m_have = false;
                            arrSuccess.add(m_itemCode);
                            break;
                        }
                    }
                    Plugin.callBack("Consume", RESULT_OK, m_itemCode);
                    debugDialog("INFORMATION", "CONSUME\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
                    return;
                } else {
                    arrFailed.add(m_itemCode);
                    debugDialog("ERROR", "CONSUME\u51e6\u7406\u304c\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                    Plugin.callBack("Consume", RESULT_ERROR_CONSUME, m_itemCode);
                    return;
                }
            } catch (Exception e) {
                Plugin.callBack("Consume", RESULT_ERROR_FINISH_EXCEPTION, e.toString());
                return;
            }
        }
    };

    /**
     * Requires a loaded catalog and a completed setup like onBuyItem. It then queries the full
     * inventory and leaves the consume decision to consumeListener.
     */
    public void onConsume(String product_id) {
        try {
            if (mHelper != null) {
                mHelper.flagEndAsync();
            }
            setupBilling();

            if (m_itemCount == 0) {
                debugDialog("ERROR",
                        "\u30a2\u30a4\u30c6\u30e0\u30ea\u30b9\u30c8\u3092\u53d6\u5f97\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
                Plugin.callBack("Consume", RESULT_ERROR_NONE_LIST, "");
                return;
            }

            if (m_iabState) {
                int count = 0;
                while (true) {
                    if (m_iabInit != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                        count++;
                        if (count > 100) {
                            Plugin.callBack("Consume", RESULT_ERROR_INIT_TIMEOUT, "");
                            return;
                        }
                    } catch (InterruptedException e) {
                        Plugin.callBack("Consume", RESULT_ERROR_INIT_EXCEPTION, e.toString());
                        return;
                    }
                }

                // A null or empty product_id keeps the previous m_itemCode. For example,
                // onBuyItem("gem_100") followed by onConsume("") consumes gem_100.
                if (product_id != null && product_id.length() > 0) {
                    m_itemCode = product_id;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.queryInventoryAsync(consumeListener);
                    }
                });

            } else {
                Plugin.callBack("Consume", RESULT_ERROR_IAB_INVALID, "");
            }
        } catch (Exception e) {
            showError();
            Plugin.callBack("Consume", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }


    /**
     * Reports a pending purchase of m_itemCode. It rebuilds the purchase as JSON, includes
     * developerPayload only when non-empty, and Base64-encodes it. It then sends the encoding,
     * signature, shop item id and cached price through callBackPurchase with code
     * RESULT_ERROR_SPURCHASE. No purchase gives RESULT_OK_NO_PURCHASE.
     */
    IabHelper.QueryInventoryFinishedListener purchaseListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                if (result.isFailure()) {
                    Plugin.callBack("Purchase", RESULT_ERROR_QUERY, result.toString());
                    return;
                } else {
                    Purchase purchase = inventory.getPurchase(m_itemCode);
                    if (purchase == null) {
                        debugDialog("INFORMATION",
                                "\u672a\u51e6\u7406\u30c7\u30fc\u30bf\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
                        Plugin.callBack("Purchase", RESULT_OK_NO_PURCHASE, "");
                        return;
                    } else {
                        if (inventory.hasPurchase(m_itemCode)) {
                            String purchase_json = "";
                            if (inventory.getPurchase(m_itemCode).getDeveloperPayload().length() > 0) {
                                purchase_json = String.format("{\"orderId\":\"%s\",\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":%d,\"developerPayload\":\"%s\",\"purchaseToken\":\"%s\"}",
                                        inventory.getPurchase(m_itemCode).getOrderId(),
                                        inventory.getPurchase(m_itemCode).getPackageName(),
                                        m_itemCode,
                                        inventory.getPurchase(m_itemCode).getPurchaseTime(),
                                        inventory.getPurchase(m_itemCode).getPurchaseState(),
                                        inventory.getPurchase(m_itemCode).getDeveloperPayload(),
                                        inventory.getPurchase(m_itemCode).getToken()
                                );
                            } else {
                                purchase_json = String.format("{\"orderId\":\"%s\",\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":%d,\"purchaseToken\":\"%s\"}",
                                        inventory.getPurchase(m_itemCode).getOrderId(),
                                        inventory.getPurchase(m_itemCode).getPackageName(),
                                        m_itemCode,
                                        inventory.getPurchase(m_itemCode).getPurchaseTime(),
                                        inventory.getPurchase(m_itemCode).getPurchaseState(),
                                        inventory.getPurchase(m_itemCode).getToken()
                                );
                            }

                            String signature = inventory.getPurchase(m_itemCode).getSignature();
                            debugDialog("WARNING",
                                    "\u672a\u51e6\u7406\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u3059\u3002\n" +
                                    m_itemCode);

                            if (purchase_json == null || signature == null) {
                                Plugin.callBack("Purchase", RESULT_ERROR_SIGNATURE, "");
                                return;
                            }
                            // The JSON bytes use the platform default charset; NO_WRAP keeps the
                            // Base64 text on one line.
                            String encode = Base64.encodeToString( purchase_json.getBytes(), Base64.NO_WRAP);
                            // Parsing the JSON back yields productId, which the format call filled
                            // from m_itemCode, so the lookups below use that same id.
                            JSONObject jo = new JSONObject(purchase_json);
                            String product_id = jo.getString("productId");
                            String article_id = getArticleId(product_id);
                            // The price is empty unless onGetList has run since the catalog was
                            // loaded.
                            String price = getPrice(product_id);
                            
                            Logger.i ("article_id : " + article_id);
                            Logger.i ("price      : " + price);
                            Logger.i ("encode     : " + encode);
                            Logger.i ("signature  : " + signature);
                            Logger.i ("itemCode   : " + m_itemCode);


                            Plugin.callBackPurchase("Purchase", RESULT_ERROR_SPURCHASE, article_id, price, encode, signature, m_itemCode
                            );
                            return;
                        } else {
                            Plugin.callBack("Purchase", RESULT_ERROR_RECEIPT, "");
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Plugin.callBack("Purchase", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
                return;
            }
        }
    };

    /**
     * Stores product_id as m_itemCode, then queries inventory for purchaseListener once setup is
     * done.
     */
    public void onPurchase(String product_id) {
        try {
            if (mHelper != null) {
                mHelper.flagEndAsync();
            }
            setupBilling();

            if (m_iabState) {
                int count = 0;
                while (true) {
                    if (m_iabInit != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                        count++;
                        if (count > 100) {
                            Plugin.callBack("Purchase", RESULT_ERROR_INIT_TIMEOUT, "");
                            return;
                        }
                    } catch (InterruptedException e) {
                        Plugin.callBack("Purchase", RESULT_ERROR_INIT_EXCEPTION, e.toString());
                        return;
                    }
                }
                m_itemCode = product_id;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the helper already has an async operation running, no query starts
                        // and no Purchase callback is sent from this call.
                        if (!mHelper.isAsyncInProgress()) {
                            mHelper.queryInventoryAsync(purchaseListener);
                        }
                    }
                });
            } else {
                Plugin.callBack("Purchase", RESULT_ERROR_IAB_INVALID, "");
            }
        } catch (Exception e) {
            showError();
            Plugin.callBack("Purchase", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
        }
    }

    /**
     * Loads the catalog once. After a non-empty list is in place, later calls report RESULT_OK
     * without replacing it. The input looks like
     * {"items":[{"shop_item_id":"a1","iab_product_id":"gem_100","name":"Gems"}]}, which gives
     * m_itemCount 1.
     */
    public boolean setItemList(String shop_item_json) {
        boolean ret = true;
        if (m_itemCount != 0) {
            Plugin.callBack("SetItemList", RESULT_OK, "");
            return ret;
        }

        try {
            JSONObject filter_json = new JSONObject(shop_item_json);
            JSONArray data_ary = filter_json.getJSONArray("items");

            m_itemCount = data_ary.length();
            Logger.i("count : " + m_itemCount);
            // An empty items array is rejected with RESULT_ERROR_ITEM_INFO. m_itemCount stays 0,
            // so a later call can still load a list.
            if (m_itemCount == 0) {
                Plugin.callBack("SetItemList", RESULT_ERROR_ITEM_INFO, "");
                return false;
            }
            m_itemList = new Item[m_itemCount];
            for (int i = 0; i < m_itemCount; i++) {
                JSONObject data_json = data_ary.getJSONObject(i);
                m_itemList[i] = new Item();

                // Each entry needs all three keys; a missing one throws JSONException and is
                // reported as RESULT_ERROR_COMMAND_EXCEPTION.
                m_itemList[i].m_item_id = data_json.getString("shop_item_id");
                m_itemList[i].m_product_id = data_json.getString("iab_product_id");
                m_itemList[i].m_name = data_json.getString("name");
            }
        } catch (Exception e) {
            Plugin.callBack("SetItemList", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
            return false;
        }
        Plugin.callBack("SetItemList", RESULT_OK, "");

        return ret;
    }

}
