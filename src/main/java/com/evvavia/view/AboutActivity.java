package com.evvavia.view;

import android.view.View;

public class AboutActivity extends com.garrevan.garrevan.view.AboutActivity {
    /**
     * The share button and its word are hidden after the base setup runs, so this visibility is the
     * last one applied.
     */
    @Override
    protected void processLogic() throws Exception {
        super.processLogic();

        shareButton.setVisibility(View.GONE);
        shareLabel.setVisibility(View.GONE);
    }
}
