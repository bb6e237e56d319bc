/*
 * Shows an HTML message in the tooltip view with its marker image and hides both 2500 ms later.
 * All tooltips share the static handler in TimeUtils. Each call cancels the pending hide of the
 * previous tooltip and schedules a new one, so the newest message always gets its full 2500 ms.
 */
package app.celltower;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;

public class TooltipTask implements Runnable {
    public final Activity activity;
    public final String message;
    public final boolean neutral;

    public TooltipTask(Activity activity, String message, boolean neutral) {
        this.activity = activity;
        this.message = message;
        this.neutral = neutral;
    }

    @Override
    public void run() {
        final MaterialTextView tooltip = activity.findViewById(R.id.tooltip_container);
        final ImageView mark = activity.findViewById(R.id.mark);
        tooltip.setVisibility(View.VISIBLE);
        mark.setVisibility(View.VISIBLE);
        // The message is parsed as HTML, so markup in it is rendered rather than shown as text.
        tooltip.setText(Html.fromHtml(message));
        androidx.core.view.ViewCompat.setTranslationZ(tooltip, 5000.0F);
        final String color = "#e32636";
        // Only a non-neutral message sets the red background. A neutral one keeps whatever
        // background the view already has, including red left by an earlier message.
        int parseColor = Color.parseColor(color);

        if(!neutral)
        tooltip.setBackgroundColor(parseColor);
        // Removing every callback on the old handler cancels an earlier hide that would otherwise
        // cut this tooltip short.
        if (TimeUtils.mainHandler != null) {
            TimeUtils.mainHandler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the calling thread's Looper, so run must be called on a thread
        // that has one, such as the UI thread.
        TimeUtils.mainHandler = new Handler();
        TimeUtils.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tooltip.setText("");
                tooltip.setVisibility(View.GONE);
                mark.setVisibility(View.GONE);
            }
        }, 2500);

    }
}
