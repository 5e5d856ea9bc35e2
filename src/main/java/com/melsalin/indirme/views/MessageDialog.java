/*
 * A custom dialog whose constructor only stores its strings and flags; onCreate, which runs on the
 * first show, inflates msg_dialog and fills it from them. The string "-" acts as a marker that
 * hides a part. As the message it hides the body, as okbuttontext it hides the MsgTitle view and
 * the URL layout, and as title it leaves the header as laid out. Only a tap on MsgTitle closes the
 * dialog.
 */
package com.melsalin.indirme.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsalin.indirme.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    public Activity owner;
    String headerTitle;
    TextView titleView;
    public TextView messageView;
    String messageText;
    public TextView linkButton ;
    String titleText ;
    int iconType;
    LinearLayout clickLayout;
    public RadioButton radioButton;

    String label;
    boolean clicked = false;
    public int mode = 0;

    @Override
    public void onClick(View v) {
        // clickLayout, linkButton and radioButton also send their clicks here, but they fall to
        // default and do nothing.
        switch (v.getId()) {
            case R.id.MsgTitle:
                dismiss();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msg_dialog);
        this.titleView = findViewById(R.id.MsgTitle);
        clickLayout = findViewById(R.id.clickMsg);
        linkButton = findViewById(R.id.MsgLink);
        radioButton = findViewById(R.id.MsgRadio);

        // Icon type 4 hides the link icon; any other value leaves it shown.
        if(iconType==4){
            findViewById(R.id.linkicon).setVisibility(View.GONE);

        }
        this.clickLayout.setOnClickListener(this);
        this.linkButton.setOnClickListener(this);
        this.messageView = findViewById(R.id.txtMain);
        // messageText, headerTitle and titleText must be non-null, since equals is called on each.
        if (messageText.equals("-")) {
            this.messageView.setVisibility(View.GONE);
        } else {
            this.messageView.setText(messageText);
        }

        if(!headerTitle.equals("-")){
            TextView titleHeaderText = findViewById(R.id.titleheader);
            titleHeaderText.setText(headerTitle);
        }

        if (titleText.equals("-")) {
            titleView.setVisibility(View.GONE);
            findViewById(R.id.urllayout).setVisibility(View.GONE);

        } else {
            titleView.setText(titleText);
        }

        this.titleView.setOnClickListener(this);
        radioButton.setOnClickListener(this);
        this.titleView.setClickable(true);
        this.clickLayout.setOnClickListener(this);
    }

    /**
     * okbuttontext becomes the text of the MsgTitle view, and title becomes the header.
     */
    public MessageDialog(Activity activity, String label, String message, int mode, String okbuttontext, int showIcon,String title) {
        super(activity);
        this.owner = activity;
        this.label = label;
        this.messageText = message;
        this.mode = mode;
        this.titleText = okbuttontext;
        this.iconType = showIcon;
        headerTitle=title;
    }
}
