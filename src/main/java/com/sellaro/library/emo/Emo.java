package com.sellaro.library.emo;

/**
 * One emoji, kept as its text.
 */
public class Emo {

    /** The emoticons block U+1F600..U+1F64F, the set the emoji grid shows. */
    public static final Emo[] DATA = new Emo[0x50];

    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = new Emo(new String(Character.toChars(0x1F600 + i)));
    }

    private final String emo;

    public Emo(String emo) {
        this.emo = emo;
    }

    public String getEmo() {
        return emo;
    }
}
