/*
 * Builds and shows a modal message dialog with a title, main and sub text, and one or two buttons.
 * Builder only collects values, and create copies them into the dialog through private setters. No
 * view is touched until onCreate, which finds every view by resource name through JR. onCreate
 * then calls init to apply the stored text, colors, visibility and click handling. Touches outside
 * the dialog never cancel it, and show copies the owning activity's system UI flags onto the
 * dialog window before letting it take focus.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;

public class JoypleDialog extends Dialog {

	/**
	 * Has to be an Activity, because show casts it to read the activity's system UI visibility.
	 */
	private Context _context;

	private CharSequence _title;
	private CharSequence _mainContent;

	private CharSequence _txtPositive;
	private CharSequence _txtNegative;

	private DialogInterface.OnClickListener _negativeListener;
	private DialogInterface.OnClickListener _positiveListener;

	private RelativeLayout _btnConfirm1;

	private RelativeLayout _btnConfirm2;
	private RelativeLayout _btnCancel2;

	private TextView _txtConfirm1;
	private TextView _txtConfirm2;
	private TextView _txtCancel2;

	private TextView _txtTitle;
	private TextView _txtMainContent;
	private TextView _txtSubContent;

	private View _viewCancel2;

	private RelativeLayout _layoutBtn1;
	private RelativeLayout _layoutBtn2;

	private int _titleColor;
	private int _mainContentColor;
	private int _subContentColor;
	private int _viewCancel2BackgroundResource;

	private FrameLayout mContentFrameLayout;

	private boolean _cancelable;
	private CharSequence _subContent;

	public static class Builder {

		private CharSequence _title;
		private CharSequence _mainContent;
		private CharSequence _txtPositiveBtn;
		private CharSequence _txtNegativeBtn;
		private CharSequence _subContent;
		private OnClickListener _negativeListener;
		private OnClickListener _positiveListener;
		private Context _context;
		/**
		 * Defaults to true, so a built dialog dismisses itself on any button click unless
		 * setCancelable(false) is called.
		 */
		private boolean _cancelable = true;

		private int _titleColor;
		private int _mainContentColor;
		private int _subContentColor;
		private int _positiveButtonColor;
		private int _negativeButtonColor;
		/**
		 * Resolved when the Builder is constructed; setNegativeButtonBackGroundToLight swaps in
		 * the confirm button's drawable.
		 */
		private int _negativeButtonBackGround = JR.drawable("joyple_dialog_cancel_btn");

		public Builder(Context context) {
			_context = context;
		}

		/**
		 * Every field is copied, even unset ones. A missing title, body or listener reaches the
		 * dialog as null, and init hides the matching view or chooses the single-button layout.
		 */
		public JoypleDialog create() {
			final JoypleDialog joypleDialog = new JoypleDialog(_context);
			joypleDialog.setCanceledOnTouchOutside(false);
			joypleDialog.setTitle(_titleColor, _title);
			joypleDialog.setMainContent(_mainContentColor, _mainContent);
			joypleDialog.setSubContent(_subContentColor, _subContent);
			joypleDialog.setCancelable(_cancelable);
			joypleDialog.setPositiveListener(_txtPositiveBtn, _positiveListener);
			joypleDialog.setNegativeListener(_txtNegativeBtn, _negativeListener);
			joypleDialog.setNegativeButtonBackGround(_negativeButtonBackGround);
			return joypleDialog;
		}

		public Builder setCancelable(boolean cancelable) {
			_cancelable = cancelable;
			return this;
		}

		public Builder setMainContent(CharSequence mainContent) {
			// -1 tells init to leave the layout's text color alone. As an ARGB int, -1 is opaque
			// white, so passing white has the same effect.
			return setMainContent(-1, mainContent);
		}

		public Builder setMainContent(int fontColor, CharSequence mainContent) {
			_mainContentColor = fontColor;
			_mainContent = mainContent;
			return this;
		}

		public Builder setNegativeButton(OnClickListener negativeListener) {
			// A null label keeps the localized cancel text set in onCreate.
			return setNegativeButton(null, negativeListener);
		}

		public Builder setNegativeButton(CharSequence negativeBtn, OnClickListener negativeListener) {
			_txtNegativeBtn = negativeBtn;
			_negativeListener = negativeListener;
			return this;
		}

		public Builder setNegativeButtonBackGroundToLight() {
			_negativeButtonBackGround = JR.drawable("joyple_dialog_confirm_btn");
			return this;
		}

		public Builder setPositiveButton(OnClickListener positiveListener) {
			return setPositiveButton(null, positiveListener);
		}

		public Builder setPositiveButton(CharSequence positiveBtn, OnClickListener positiveListener) {
			_txtPositiveBtn = positiveBtn;
			_positiveListener = positiveListener;
			return this;
		}

		public Builder setSubContent(CharSequence subContent) {
			return setSubContent(-1, subContent);
		}

		public Builder setSubContent(int fontColor, CharSequence subContent) {
			_subContentColor = fontColor;
			_subContent = subContent;
			return this;
		}

		/**
		 * Any color other than -1 is applied as given, including 0.
		 */
		public Builder setTitle(int fontColor, CharSequence title) {
			_titleColor = fontColor;
			_title = title;
			return this;
		}

		public Builder setTitle(String title) {
			return setTitle(-1, title);
		}

	}

	/**
	 * Shared by all three buttons. The cancel button reports which=0 and both confirm buttons
	 * report which=1, or which=0 to the negative listener when it is the only one. When not
	 * cancelable, the listener must dismiss the dialog itself.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Dismissal happens before the listener runs.
			if (_cancelable)
				dismiss();
			// Buttons are told apart by view id; both confirm buttons fall to the else branch.
			if (v.getId() == _btnCancel2.getId()) {
				if (_negativeListener != null) {
					_negativeListener.onClick(JoypleDialog.this, 0);
				}
			} else {
				if (_positiveListener != null) {
					_positiveListener.onClick(JoypleDialog.this, 1);
				} else if (_negativeListener != null) {
					_negativeListener.onClick(JoypleDialog.this, 0);
				}
			}
		}
	};

	private JoypleDialog(Context context) {
		super(context);
		_context = context;
	}

	/**
	 * Runs from onCreate once the views exist; every value it reads was stored by create before
	 * the dialog was shown.
	 */
	private void init() {
		_btnConfirm1.setOnClickListener(onClickListener);
		_btnConfirm2.setOnClickListener(onClickListener);
		_btnCancel2.setOnClickListener(onClickListener);

		if (TextUtils.isEmpty(_title)) {
			// INVISIBLE rather than GONE, so the title still takes up its space in the layout.
			_txtTitle.setVisibility(View.INVISIBLE);
		} else {
			_txtTitle.setText(_title);
			if (_titleColor != -1)
				_txtTitle.setTextColor(_titleColor);
		}

		if (TextUtils.isEmpty(_mainContent)) {
			_txtMainContent.setVisibility(View.GONE);
		} else {
			_txtMainContent.setText(_mainContent);
			if (_mainContentColor != -1)
				_txtMainContent.setTextColor(_mainContentColor);
		}

		if (TextUtils.isEmpty(_subContent)) {
			_txtSubContent.setVisibility(View.GONE);
			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mContentFrameLayout.getLayoutParams();
			// Without sub text, the content frame's bottom margin is halved with integer division,
			// so 25 px becomes 12.
			layoutParams.bottomMargin /= 2;
			mContentFrameLayout.setLayoutParams(layoutParams);
		} else {
			_txtSubContent.setText(_subContent);
			if (_subContentColor != -1)
				_txtSubContent.setTextColor(_subContentColor);
		}

		// Labels are replaced only when text was supplied; otherwise the localized defaults from
		// onCreate remain.
		if (_positiveListener != null || _negativeListener != null) {
			if (!TextUtils.isEmpty(_txtPositive)) {
				_txtConfirm1.setText(_txtPositive);
				_txtConfirm2.setText(_txtPositive);
			}
			if (!TextUtils.isEmpty(_txtNegative))
				_txtCancel2.setText(_txtNegative);

			// The two-button layout appears only when both listeners exist. Otherwise the single
			// confirm button shows, and its clicks go to the one listener given.
			if (_positiveListener != null && _negativeListener != null) {
				_layoutBtn1.setVisibility(View.GONE);
				_layoutBtn2.setVisibility(View.VISIBLE);
			} else {
				_layoutBtn1.setVisibility(View.VISIBLE);
				_layoutBtn2.setVisibility(View.GONE);
			}

		} else {
			// With no listener at all, the dialog is forced cancelable so that its single confirm
			// button can still close it.
			_cancelable = true;
			_layoutBtn1.setVisibility(View.VISIBLE);
			_layoutBtn2.setVisibility(View.GONE);
		}
	}

	private void setMainContent(int fontColor, CharSequence mainContent) {
		_mainContentColor = fontColor;
		_mainContent = mainContent;
	}

	private void setNegativeButtonBackGround(int backGroundResId) {
		_viewCancel2BackgroundResource = backGroundResId;
	}

	private void setNegativeListener(CharSequence negativeBtn, OnClickListener negativeListener) {
		_txtNegative = negativeBtn;
		_negativeListener = negativeListener;
	}

	private void setPositiveListener(CharSequence positiveBtn, OnClickListener positiveListener) {
		_txtPositive = positiveBtn;
		_positiveListener = positiveListener;
	}

	private void setSubContent(int fontColor, CharSequence subContent) {
		_subContentColor = fontColor;
		_subContent = subContent;
	}

	private void setTitle(int fontColor, CharSequence title) {
		_titleColor = fontColor;
		_title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView below, because Android rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window starts not focusable; show sets this flag again and clears it after the
		// window is up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		setContentView(JR.layout("joyple_dialog"));

		mContentFrameLayout = (FrameLayout)findViewById(JR.id("joylpe_dialog_content_frame"));
		
		_layoutBtn1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_layout"));
		_layoutBtn2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_layout"));

		_btnConfirm1 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_1_btn"));
		_btnConfirm2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_confirm_2_btn"));
		_btnCancel2 = (RelativeLayout) findViewById(JR.id("joyple_dialog_cancel_2_btn"));

		_txtConfirm1 = (TextView) findViewById(JR.id("joyple_dialog_confirm_1_text"));
		// Localized defaults, which init overwrites only when the builder passed label text.
		_txtConfirm1.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));

		_txtConfirm2 = (TextView) findViewById(JR.id("joyple_dialog_confirm_2_text"));
		_txtConfirm2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_confirm_btn_title"));

		_txtCancel2 = (TextView) findViewById(JR.id("joyple_dialog_cancel_2_text"));
		_txtCancel2.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_common_cancel_btn_title"));

		_viewCancel2 = findViewById(JR.id("joyple_dialog_cancel_2_bg"));
		// The background chosen in the builder can only be applied here, once the view exists.
		_viewCancel2.setBackgroundResource(_viewCancel2BackgroundResource);

		_txtTitle = (TextView) findViewById(JR.id("joyple_dialog_title_txt"));
		_txtMainContent = (TextView) findViewById(JR.id("joyple_dialog_main_content_txt"));
		_txtSubContent = (TextView) findViewById(JR.id("joyple_dialog_sub_content_txt"));

		init();
	}

	@Override
	public void setCancelable(boolean flag) {
		// Does not call the Dialog version. This flag only governs dismissal on button clicks,
		// while the back key keeps Dialog's default handling.
		_cancelable = flag;
	}

	@Override
	public void show() {
		// The window is shown while not focusable, takes on the activity's system UI visibility,
		// and only then becomes focusable. This gives the dialog the same system bar state as the
		// activity before it can take input.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();

		getWindow().getDecorView().setSystemUiVisibility(
				((Activity) _context).getWindow().getDecorView().getSystemUiVisibility());

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
