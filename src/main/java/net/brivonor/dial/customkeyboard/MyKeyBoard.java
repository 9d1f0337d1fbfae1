/*
 * A dial-pad view that inflates a keypad layout, maps each key view's id to the character it
 * types, and writes those characters into an InputConnection supplied by the host. Every
 * constructor reaches init through the three-argument one, so the keys are wired once per
 * instance. Until setInputConnection has stored both a connection and a callback, clicks and long
 * presses return early and change nothing. Each handled key both edits the connected text and
 * reports a string to the callback: the key's character, "-" after a delete, or "+" when zero is
 * long-pressed.
 */
package net.brivonor.dial.customkeyboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilin.ducommcore.callback.GenericCallbacks;

import net.brivonor.dial.R;

public class MyKeyBoard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private LinearLayout button1, button2, button3, button4, button5, button6, button7, button8,
            button9, button0, buttonEnter;
    private TextView buttonHash, buttonStar;
    private ImageView buttonDelete;
    /**
     * Maps a key view's id to the text it commits; filled once in init, with the delete key left
     * out because onClick handles it on its own branch.
     */
    private SparseArray<String> keyValues = new SparseArray<>();
    private InputConnection inputConnection;
    private GenericCallbacks mInputKeyListener;

    public MyKeyBoard(Context context) {
        this(context, null, 0);
    }

    public MyKeyBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyKeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the keyboard layout, wires up the key buttons and maps each key id to its value.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaching to this view makes the keypad views its children, which is why the
        // findViewById calls below can find them on this layout.
        layoutInflater.inflate(R.layout.keyboard, this, true);

        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(this);

        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(this);

        button3 = findViewById(R.id.button3);
        button3.setOnClickListener(this);

        button4 = findViewById(R.id.button4);
        button4.setOnClickListener(this);

        button5 = findViewById(R.id.button5);
        button5.setOnClickListener(this);

        button6 = findViewById(R.id.button6);
        button6.setOnClickListener(this);

        button7 = findViewById(R.id.button7);
        button7.setOnClickListener(this);

        button8 = findViewById(R.id.button8);
        button8.setOnClickListener(this);

        button9 = findViewById(R.id.button9);
        button9.setOnClickListener(this);

        button0 = findViewById(R.id.button0);
        button0.setOnClickListener(this);
        // Zero is the only key given a long-click listener, so onLongClick in practice only
        // receives button0.
        button0.setOnLongClickListener(this);

        buttonStar = findViewById(R.id.buttonStar);
        buttonStar.setOnClickListener(this);

        buttonHash = findViewById(R.id.buttonHash);
        buttonHash.setOnClickListener(this);

        buttonDelete = findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(this);

        keyValues.put(R.id.button1, "1");
        keyValues.put(R.id.button2, "2");
        keyValues.put(R.id.button3, "3");
        keyValues.put(R.id.button4, "4");
        keyValues.put(R.id.button5, "5");
        keyValues.put(R.id.button6, "6");
        keyValues.put(R.id.button7, "7");
        keyValues.put(R.id.button8, "8");
        keyValues.put(R.id.button9, "9");
        keyValues.put(R.id.button0, "0");
        keyValues.put(R.id.buttonStar, "*");
        keyValues.put(R.id.buttonHash, "#");
    }

    @Override
    public void onClick(View v) {
        // do nothing if the InputConnection has not been set yet
        if (inputConnection == null)
            return;
        if(mInputKeyListener == null){
            return;
        }
        // Delete text or input key value
        if (v.getId() == R.id.buttonDelete) {
            // Checking the selection first lets one delete key serve both cases: remove a
            // highlighted range, or remove a single character before the cursor.
            CharSequence selectedText = inputConnection.getSelectedText(0);
            if (TextUtils.isEmpty(selectedText)) {
                // no text is selected, delete the character left of the cursor
                inputConnection.deleteSurroundingText(1, 0);
            } else {
                // delete the selection
                inputConnection.commitText("", 1);
            }
            // The callback gets "-" as the delete marker whichever branch ran, so it learns that
            // text was removed but not how much.
            mInputKeyListener.onSuccess("-");
        } else {
            // The tapped view's id picks the text; for example, tapping buttonStar looks up "*",
            // commits it with the cursor placed after it, and reports "*" to the callback.
            String value = keyValues.get(v.getId());
            inputConnection.commitText(value, 1);
            mInputKeyListener.onSuccess(value);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // do nothing if the InputConnection has not been set yet
        if (inputConnection == null)
            return false;
        if (mInputKeyListener == null)
            return false;
        if (v.getId() == R.id.button0) {
            // Long-pressing zero types "+" in place of "0" and reports "+" the same way a normal
            // key reports its character.
            inputConnection.commitText("+", 1);
            mInputKeyListener.onSuccess("+");
        }
        // Returning true consumes the long press once a connection and callback are set, so no click follows it.
        return true;

    }

    /**
     * The connection and the callback are stored together, and both handlers need both of them, so
     * passing null for either one turns the keyboard off.
     */
    public void setInputConnection(InputConnection ic, GenericCallbacks callbacks) {
        this.inputConnection = ic;
        this.mInputKeyListener = callbacks;
    }
}
