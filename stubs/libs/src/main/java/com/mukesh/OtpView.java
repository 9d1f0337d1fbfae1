// Stand-in for the OTP view library (android-otpview-pinview): a plain EditText that reports a code of ITEM_COUNT characters.
package com.mukesh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class OtpView extends EditText {
    /**
     * The count is fixed at six here, whereas the library reads it from the itemCount layout
     * attribute.
     */
    private static final int ITEM_COUNT = 6;
    private OnOtpCompletionListener listener;

    public OtpView(Context context) {
        super(context);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener != null && text.length() == ITEM_COUNT) listener.onOtpCompleted(text.toString());
    }
}
