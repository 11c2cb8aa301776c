package handler;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import matthew.henry.commentary.bible.core.AdManager;

public enum TitleClickHandler {
    INSTANCE;
    private Context context;

    /**
     * Tap on the book title above the chapter grid: shows the interstitial, if one is loaded.
     */
    public void handle(Context context, Integer bookNumber) {
        // The screen is held until release() is called.
        this.context = context;
        // Throws ClassCastException unless context is an AppCompatActivity.
        AdManager.INSTANCE.showAd(context, (AppCompatActivity) context);
    }

    public void release() {
        context = null;
    }
}
