/*
 * Hosts the account screens (login, account switch, account settings and guest account link) in
 * one activity. It chooses the root fragment from an int extra and keeps the title bar, back
 * button and menu button in step as fragments are pushed and popped. It also hosts a slide-out
 * menu with games, community, support, terms and delete-account entries. Menu clicks either open
 * web views, call account-core services or switch to another fragment through the same
 * FragmentAware callbacks that the fragments use. The shared background bitmap in Application is
 * drawn on start and released on destroy.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.account.ui.fragment.JoypleAccountSettingFragment;
import com.galvano.platform.account.ui.fragment.JoypleDeleteAccountFragment;
import com.galvano.platform.account.ui.fragment.JoypleLoginFragment;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleActivityHelper;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.PolicyType;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

public class JoypleMainActivity extends JoypleActivity implements FragmentAware {
    private static String TAG = JoypleUtil.GetClassTagName(JoypleMainActivity.class);
    private RelativeLayout mMainLayout;
    private RelativeLayout mMainBackground;
    private SlideMenu mSlidingMenu;
    private RelativeLayout mBtnBack;
    private RelativeLayout mBtnMenu;
    private RelativeLayout mBtnClose;
    private TextView mTxtTitle;
    private TextView mTxtGames;
    private TextView mTxtCommunity;
    private TextView mTxtHelp;
    private TextView mTxtClauses;
    private TextView mTxtDelete;

    private ImageButton mBtnGames;
    private ImageButton mBtnCommunity;
    private RelativeLayout mLayoutGames;
    private ImageButton mBtnHelp;
    private ImageButton mBtnClauses;
    private ImageButton mBtnDelete;
    /**
     * Decor view and the system UI visibility flags read in onCreate, kept so the same flags can
     * be reapplied each time the window regains focus.
     */
    private View mDecorView;
    private int mUiOption;
    /**
     * Which screen the activity was opened for. It decides the root fragment, the login/switch
     * title wording and whether the menu button comes back at the root.
     */
    private JoypleUIType mUiType;
    /**
     * Type of the root fragment added in init. fragmentPushBack uses it to restore the title once
     * the back stack is back at the first layer.
     */
    private FragmentType mMainFragmentType;

    /**
     * Inflates the main layout and attaches the menu layout to the SlideMenu inside it. It must
     * run before any findViewById, because the menu buttons looked up in onCreate live in the
     * attached menu view.
     */
    private View getViewWithCustomMenu() {
        View content;

        LayoutInflater inflater = getLayoutInflater();
        content = inflater.inflate(JR.layout("joyple_main"), null);

        mSlidingMenu = (SlideMenu) (content.findViewById(JR.id("joyple_main_base")));

        // Inflated with the SlideMenu as parent but not attached, so layout params are resolved
        // against it while setMenu does the actual attaching.
        View menuView = getLayoutInflater().inflate(JR.layout("joyple_menu"), mSlidingMenu, false);
        mSlidingMenu.setMenu(menuView);

        return content;
    }

    /**
     * Wires the listeners, picks the UI type and adds the root fragment. It depends on every view
     * field having been looked up first, so it is called at the end of onCreate.
     */
    private void init() {
        mMainBackground.setOnClickListener(onClickListener);
        mBtnBack.setOnClickListener(onClickListener);
        mBtnMenu.setOnClickListener(onClickListener);
        mBtnClose.setOnClickListener(onClickListener);
        mBtnDelete.setOnClickListener(onClickListener);
        mBtnGames.setOnClickListener(onClickListener);
        mBtnCommunity.setOnClickListener(onClickListener);
        mBtnHelp.setOnClickListener(onClickListener);
        mBtnClauses.setOnClickListener(onClickListener);

        // The touch listener only recolours the label under each menu icon; it returns false, so
        // the click listener on the same button still fires.
        mBtnDelete.setOnTouchListener(onTouchListener);
        mBtnGames.setOnTouchListener(onTouchListener);
        mBtnCommunity.setOnTouchListener(onTouchListener);
        mBtnHelp.setOnTouchListener(onTouchListener);
        mBtnClauses.setOnTouchListener(onTouchListener);

        // The back button starts hidden and is shown by fragmentOnStart when a layered fragment
        // starts.
        mBtnBack.setVisibility(View.INVISIBLE);

        if (GameInfoManager.GetInstance().IsChinaBuild()) {
            mLayoutGames.setVisibility(View.GONE);
        }

        // LOGIN_UI is the default when the intent has no extras; with extras and no
        // "joyple_main_ui_type" key, the int 0 is passed to JoypleUIType.valueOf.
        mUiType = JoypleUIType.LOGIN_UI;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUiType = JoypleUIType.valueOf(extras.getInt("joyple_main_ui_type", 0));
        }

        // Application.backgroundImage is a static bitmap shared with other code. It is only
        // wrapped here; onDestroy recycles it and clears the reference.
        if(Application.backgroundImage != null){
            BitmapDrawable drawable = new BitmapDrawable(getResources(), Application.backgroundImage);
            // setBackground exists from API 16 (Jelly Bean); older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMainBackground.setBackground(drawable);
            } else {
                mMainBackground.setBackgroundDrawable(drawable);
            }
        }

        // No default branch: a UI type not listed here adds no fragment and leaves
        // mMainFragmentType null.
        switch (mUiType) {
            case LOGIN_UI:
            case SWITCH_ACCOUNT_UI:
                JoypleLoginFragment fragment = new JoypleLoginFragment();
                mMainFragmentType = fragment.getFragmentType();
                setMainTitle(mMainFragmentType);
                addFragment(fragment);
                break;

            case ACCOUNT_SETTING_UI:
                mBtnMenu.setVisibility(View.VISIBLE);
                JoypleAccountSettingFragment accountSettingFragment = new JoypleAccountSettingFragment();
                accountSettingFragment.setFragmentType(FragmentType.JOYPLE_ACCOUNT_SETTING);
                mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
                setMainTitle(mMainFragmentType);
                addFragment(accountSettingFragment);
                break;
            // The guest-link screen reuses the account-setting fragment with a different type and
            // hides the delete-account entry and its label in the menu.
            case GUEST_ACCOUNT_LINK_UI:
                mBtnMenu.setVisibility(View.VISIBLE);
                mBtnDelete.setVisibility(View.GONE);
                mTxtDelete.setVisibility(View.GONE);
                JoypleAccountSettingFragment linkAccountFragment = new JoypleAccountSettingFragment();
                linkAccountFragment.setFragmentType(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI);
                mMainFragmentType = FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI;
                setMainTitle(mMainFragmentType);
                addFragment(linkAccountFragment);
        }
    }

    /**
     * Maps a fragment type to the localized title text. JOYPLE_LOGIN gives the login title only
     * for LOGIN_UI and the switch-account title for any other UI type. Types not listed leave the
     * current title unchanged.
     */
    private void setMainTitle(FragmentType type) {
        switch (type) {
            case JOYPLE_LOGIN:
                if (mUiType == JoypleUIType.LOGIN_UI) {
                    mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_login_title"));
                } else {
                    mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_switch_account_title"));
                }
                break;
            case JOYPLE_ACCOUNT_SETTING:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_account_settings_title"));
                break;
            case JOYPLE_GUEST_ACCOUNT_LINK_UI:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_account_title"));
                break;
            case JOYPLE_REGISTER:
            case JOYPLE_ENROLL:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_title"));
                break;
            case JOYPLE_FIND_PASSWORD:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_finding_password"));
                break;
            case JOYPLE_DELETE_ACCOUNT:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
                break;
            case JOYPLE_CHANGE_PASSWORD:
            case JOYPLE_CHANGE_PASSWORD_CONFIRM:
                mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the main context from GameInfoManager the activity closes before any view is
        // built, so none of the view fields are ever set.
        if (GameInfoManager.GetInstance().GetMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            this.finish();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mDecorView = getWindow().getDecorView();
        // The flags are captured before hiding, so the same starting flags are passed on every
        // later call in onWindowFocusChanged.
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(getViewWithCustomMenu());
        // Tells the base activity which container receives the fragments added by addFragment and
        // switchFragment.
        setContentViewId(JR.id("joyple_main_content"));

        mMainBackground = (RelativeLayout) findViewById(JR.id("joyple_main_background"));
        mMainLayout = (RelativeLayout) findViewById(JR.id("joyple_main_layout"));
        mBtnBack = (RelativeLayout) findViewById(JR.id("joyple_main_pre_btn"));
        mBtnMenu = (RelativeLayout) findViewById(JR.id("joyple_menu_btn"));
        mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_main_close_btn"));
        mLayoutGames = (RelativeLayout) findViewById(JR.id("joyple_menu_game_layout"));
        mBtnGames = (ImageButton) findViewById(JR.id("joyple_menu_game_btn"));
        mBtnCommunity = (ImageButton) findViewById(JR.id("joyple_menu_community_btn"));
        mBtnHelp = (ImageButton) findViewById(JR.id("joyple_menu_help_btn"));
        mBtnClauses = (ImageButton) findViewById(JR.id("joyple_menu_clauses_btn"));
        mBtnDelete = (ImageButton) findViewById(JR.id("joyple_menu_delete_btn"));

        mTxtTitle = (TextView) findViewById(JR.id("joyple_main_title_text"));
        mTxtGames = (TextView) findViewById(JR.id("joyple_menu_game_text"));
        mTxtCommunity = (TextView) findViewById(JR.id("joyple_menu_community_text"));
        mTxtHelp = (TextView) findViewById(JR.id("joyple_menu_help_text"));
        mTxtClauses = (TextView) findViewById(JR.id("joyple_menu_clauses_text"));
        mTxtDelete = (TextView) findViewById(JR.id("joyple_menu_delete_text"));

        // For Russian, the menu labels are read with the "en" language code, so they show in
        // English; every other language uses the current localization.
        if (GameInfoManager.GetInstance().GetJoypleLanguage().equals("ru")) {
            // Games
            mTxtGames.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_galvano_games", "en"));
            // Community
            mTxtCommunity.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_community", "en"));
            // Customer Support
            mTxtHelp.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_game_customer_support", "en"));
            // Terms of use
            mTxtClauses.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_term_of_use", "en"));
            // Delete Platform Account
            mTxtDelete.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_delete_platform_account", "en"));
        } else {
            // Games
            mTxtGames.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_galvano_games"));
            // Community
            mTxtCommunity.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_community"));
            // Customer Support
            mTxtHelp.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
            // Terms of use
            mTxtClauses.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_term_of_use"));
            // Delete Platform Account
            mTxtDelete.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
        }

        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplied only when focus returns, using the flags saved in onCreate.
        if (hasFocus) {
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycling frees the shared bitmap's pixels, and nulling the static field stops later
        // screens from drawing a recycled bitmap.
        if(Application.backgroundImage != null) {
            Application.backgroundImage.recycle();
            Application.backgroundImage = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base handling so the helper can route results for flows it started
        // from this activity.
        JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same path as the on-screen back button, including the
        // loading guard and menu close.
        fragmentPushBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void fragmentFinish(BaseFragment fragment) {
        // Any fragment can close the whole activity; no result code is set here, unlike the close
        // and back paths.
        finish();
    }

    @Override
    public void fragmentOnStart(BaseFragment fragment) {
        // Only fragments whose menu type is LAYER change the bar, showing back and hiding the menu
        // button; other types leave both buttons as they are.
        if (fragment.getFragmentType().getMenuType() == FragmentType.MenuType.LAYER) {
            if (mBtnBack != null) {
                mBtnBack.setVisibility(View.VISIBLE);
            }
            if (mBtnMenu != null) {
                mBtnMenu.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void fragmentPushBack() {

        // Back is ignored while the loading manager reports a loading state for this activity.
        if (JoypleLoadingManager.getInstance().isLoading(this)) return;

        // An open slide menu takes priority: the first back press only closes it.
        if (mSlidingMenu.isShowMenu()) {
            mSlidingMenu.closeMenu();
        } else {
            // With nothing on the back stack, back acts like the close button: it sets result
            // 15012 and finishes.
            if (_fragmentManager.getBackStackEntryCount() == 0) {
                setResult(15012);
                finish();
                return;
            }

            hideSoftKeyboard(mMainBackground);

            // The threshold depends on popFragment's boolean result: 1 when it returns true, 2
            // otherwise. For example, a count of 2 after a false return still counts as the first
            // layer.
            boolean popBackStack = popFragment();
            int backStack = popBackStack ? 1 : 2;

            // At the first layer the back button is hidden again, the menu button returns for the
            // two settings UIs, and the root title is restored.
            if (_fragmentManager.getBackStackEntryCount() <= backStack) {
                // On the first floor of the layer
                mBtnBack.setVisibility(View.INVISIBLE);

                if (mUiType == JoypleUIType.GUEST_ACCOUNT_LINK_UI || mUiType == JoypleUIType.ACCOUNT_SETTING_UI) {
                    mBtnMenu.setVisibility(View.VISIBLE);
                }
                setMainTitle(mMainFragmentType);
            } else {
                // Back stack entry names must be FragmentType constant names; FragmentType.valueOf
                // throws IllegalArgumentException for any other name.
                setMainTitle(FragmentType.valueOf(_fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1).getName()));
            }
        }
    }

    @Override
    public void fragmentSwitch(BaseFragment fragment) {
        // The title follows the new fragment's type, so a type without a case in setMainTitle
        // keeps the previous title.
        switchFragment(fragment);
        setMainTitle(fragment.getFragmentType());
    }

    @Override
    public void setMainVisibility(final int visibility) {
        // The change is posted to the UI thread, so fragments may call this from other threads; if
        // the layout was never looked up, nothing happens.
        if (mMainLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMainLayout.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Dispatches every click by comparing view ids against the fields, so the view fields must be
     * set before any click arrives.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            int id = v.getId();

            if (id == mMainBackground.getId()) {
                hideSoftKeyboard(mMainBackground);
            } else if (id == mBtnBack.getId()) {
                fragmentPushBack();
            } else if (id == mBtnMenu.getId()) {
                if (mSlidingMenu.isShowMenu()) {
                    mSlidingMenu.closeMenu();
                } else {
                    mSlidingMenu.openMenu();
                }
            } else if (id == mBtnClose.getId()) {
                // The close button finishes with the same result code, 15012, as backing out of an
                // empty stack.
                setResult(15012);
                finish();
            } else if (id == mBtnGames.getId()) {
                String urlForGame = "http://games.example/?platform=Y";
                // getUrlWithLanguage appends the language parameter to the games URL, which is
                // then shown in the platform web view with a localized title.
                urlForGame = getUrlWithLanguage(urlForGame);
                String titleForGame = LanguageDataAdapter.getInstance().getLocalizeString("ui_joycitygame_joycitygame_top_title");

                JoypleWebViewManager.getInstance().showWebView(JoypleMainActivity.this, true, urlForGame, titleForGame, null);
            } else if (id == mBtnCommunity.getId()) {
                // The community URL is fetched asynchronously and the web view opens only on
                // success; a failure shows nothing to the user.
                GameInfoManager.GetInstance().RequestCommunityUrl(new JoypleResultCallback<String>() {
                    @Override
                    public void onResult(JoypleResult<String> result) {
                        if (result.isSuccess()) {
                            String url = result.getContent();
                            Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
                        }
                    }
                });
            } else if (id == mBtnHelp.getId()) {
                // From the account settings screen, support is opened with the current nickname,
                // server name and user fields from the account core; other screens use the
                // overload without them. Both callbacks ignore the result.
                if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
                    String currentNickName = com.galvano.platform.account.core.Joyple.getInstance().getNickName();
                    String currentGameServer = com.galvano.platform.account.core.Joyple.getInstance().getServerName();
                    String currentUserFields = com.galvano.platform.account.core.Joyple.getInstance().getUserFields();
                    com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, currentNickName, currentGameServer, currentUserFields, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {

                        }
                    });
                } else {
                    com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {

                        }
                    });
                }
            } else if (id == mBtnClauses.getId()) {
                showPolicyWebView();
            } else if (id == mBtnDelete.getId()) {
                // The menu is closed before switching, so the delete-account fragment is not left
                // hidden behind an open menu.
                mSlidingMenu.closeMenu();
                fragmentSwitch(new JoypleDeleteAccountFragment());
            }
        }
    };

    /**
     * Gives press feedback on the menu labels: white on ACTION_DOWN and gray again on ACTION_UP or
     * ACTION_CANCEL, so a cancelled press does not leave a label white; ACTION_MOVE changes
     * nothing.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (id == mBtnGames.getId()) {
                        mTxtGames.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == mBtnCommunity.getId()) {
                        mTxtCommunity.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == mBtnHelp.getId()) {
                        mTxtHelp.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == mBtnClauses.getId()) {
                        mTxtClauses.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == mBtnDelete.getId()) {
                        mTxtDelete.setTextColor(JR.colorData("JoypleWhiteText"));
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (id == mBtnGames.getId()) {
                        mTxtGames.setTextColor(JR.colorData("JoypleGrayText"));
                    } else if (id == mBtnCommunity.getId()) {
                        mTxtCommunity.setTextColor(JR.colorData("JoypleGrayText"));
                    } else if (id == mBtnHelp.getId()) {
                        mTxtHelp.setTextColor(JR.colorData("JoypleGrayText"));
                    } else if (id == mBtnClauses.getId()) {
                        mTxtClauses.setTextColor(JR.colorData("JoypleGrayText"));
                    } else if (id == mBtnDelete.getId()) {
                        mTxtDelete.setTextColor(JR.colorData("JoypleGrayText"));
                    }
                    break;
                }
            }

            return false;
        }
    };

    private String getPolicyTitle() {
        return LanguageDataAdapter.getInstance().getLocalizeString("ui_setting_clickwrap_label_title_");
    }

    /**
     * Appends "&lang=" plus a code, so the URL must already have a query string. Only ko, en, ja,
     * zh and zt are passed through; for example "ja" gives url + "&lang=ja".
     */
    private String getUrlWithLanguage(String url) {
        String language = GameInfoManager.GetInstance().GetJoypleLanguage();
        if ("ko".equals(language)) {
            url = url + "&lang=ko";
        } else if ("en".equals(language)) {
            url = url + "&lang=en";
        } else if ("ja".equals(language)) {
            url = url + "&lang=ja";
        } else if ("zh".equals(language)) {
            url = url + "&lang=zh";
        } else if ("zt".equals(language)) {
            url = url + "&lang=zt";
        } else {
            // Any other language, such as "ru", falls back to the Korean parameter.
            url = url + "&lang=ko";
        }
        return url;
    }

    /**
     * Opens the terms-of-use page by one of two server paths, chosen by whether the new policy UI
     * is enabled. On failure, both paths post an error dialog to the UI thread.
     */
    private void showPolicyWebView() {
        if (Joyple.Common.IsEnableNewPolicyUI() == true) {
            Joyple.Common.RequestPolicyInfo(this, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    if (!result.isSuccess()) {
                        JoypleMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String content = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
                                // The dialog is built on the account core's main activity, not on
                                // this one, and shows the error code from the result.
                                new AsyncErrorDialog(com.galvano.platform.account.core.Joyple.getInstance().getMainActivity(), content).show(result.getErrorCode());
                            }
                        });
                        return;
                    }

                    String url = "";
                    List<JoyplePolicyInfo> info = result.getContent();
                    // Scans every policy entry; a later SERVICE or SERVICE_AD entry overwrites an
                    // earlier one, so the last match in list order is the URL shown.
                    for (JoyplePolicyInfo policyInfo : info) {
                        if(policyInfo.getType() == PolicyType.SERVICE || policyInfo.getType() == PolicyType.SERVICE_AD){
                            url = policyInfo.getUrl();
                        }
                    }
                    Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
                }
            });

        } else {
            Joyple.Common.RequestPolicyUrl(JoypleMainActivity.this, GameInfoManager.GetInstance().GetJoypleLanguage(), new JoypleResultCallback<JSONObject>() {
                @Override
                public void onResult(JoypleResult<JSONObject> result) {
                    if (!result.isSuccess()) {
                        JoypleMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String content = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
                                new AsyncErrorDialog(com.galvano.platform.account.core.Joyple.getInstance().getMainActivity(), content).show(result.getErrorCode());
                            }
                        });
                        return;
                    }

                    JSONObject response = result.getContent();
                    // JSONObject.optString returns an empty string when "url2" is missing, which
                    // triggers the fallback to the policy manager's default URL.
                    String url2 = response.optString("url2");
                    if (url2.isEmpty()) {
                        // Fall back to the default policy page
                        url2 = JoyplePolicyManager.GetInstance().GetClickBarGalvanoPolicy();
                    }

                    // The chosen URL is opened in the platform web view with no title, the same
                    // call that the new-policy branch and the community entry use.
                    Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url2, null);
                }
            });
        }
    }
}
