/*
 * Builds its whole layout in code, top to bottom: a bold title, the scrolling agreement text
 * taking the spare height, a check box, then cancel and OK buttons of equal width. OK starts
 * disabled and follows the box's checked state, so agreeing needs a tick first. Each button calls
 * its listener only when one is set, and neither button dismisses the dialog itself.
 */
package com.taltalia.eye.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows an agreement's HTML text under its title, with a box to tick and two buttons: cancel
 * disagrees, OK (possible only while the box is ticked) agrees.
 */
public class AgreementDialog extends Dialog {

	private final TextView titleView;
	private final TextView contentView;
	private final CheckBox agreeBox;
	private final Button agreeButton;
	private OnAgreeListener agreeListener;
	private OnDisagreeListener disagreeListener;

	public AgreementDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		titleView = new TextView(context);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		root.addView(titleView);
		ScrollView scroll = new ScrollView(context);
		contentView = new TextView(context);
		scroll.addView(contentView);
		// A height of 0 with weight 1 gives the scroll area whatever height the title, box and
		// buttons leave, so long text scrolls instead of pushing the buttons off.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		agreeBox = new CheckBox(context);
		root.addView(agreeBox);
		LinearLayout buttons = new LinearLayout(context);
		Button disagreeButton = new Button(context);
		disagreeButton.setText(android.R.string.cancel);
		agreeButton = new Button(context);
		agreeButton.setText(android.R.string.ok);
		// setAgreed(true) ticks the box, which enables OK through the checked-change listener
		// below.
		agreeButton.setEnabled(false);
		buttons.addView(disagreeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(agreeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
		agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreeButton.setEnabled(isChecked);
			}
		});
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the dialog open; the listener decides what follows.
				if (disagreeListener != null) {
					disagreeListener.onDisagree();
				}
			}
		});
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (agreeListener != null) {
					agreeListener.onAgree();
				}
			}
		});
	}

	/** The title is also the label of the box, which thus reads as agreeing to it. */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
		agreeBox.setText(titleId);
	}

	public void setContent(String html) {
		// The string is parsed as HTML, so its tags format the text instead of showing.
		contentView.setText(Html.fromHtml(html));
	}

	/** Ticks the box when the agreement was given before. */
	public void setAgreed(boolean agreed) {
		agreeBox.setChecked(agreed);
	}

	public void setOnAgreeListener(OnAgreeListener listener) {
		agreeListener = listener;
	}

	public void setOnDisagreeListener(OnDisagreeListener listener) {
		disagreeListener = listener;
	}

	public interface OnAgreeListener {
		void onAgree();
	}

	public interface OnDisagreeListener {
		void onDisagree();
	}
}
