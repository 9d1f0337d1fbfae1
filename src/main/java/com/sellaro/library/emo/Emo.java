package com.sellaro.library.emo;

/**
 * One emoji, kept as its text.
 */
public class Emo {

    private final String emo;

    public Emo(String emo) {
        this.emo = emo;
    }

    public String getEmo() {
        return emo;
    }
}
