package net.frakbot.jumpingbeans;

import android.widget.TextView;

/**
 * Stand-in for a jumping-dots text animation library (it can't be had here): with(TextView) gives a
 * builder, its appendJumpingDots() asks for dots after the text and build() starts them;
 * stopJumping() on the result stops them.
 * While running, one to three dots follow the text, changing every 300 ms.
 */
public class JumpingBeans implements Runnable {
    private final TextView textView;
    private final CharSequence text;
    private String shown;
    private int dots;
    private boolean stopped;

    private JumpingBeans(TextView textView) {
        this.textView = textView;
        this.text = textView.getText();
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    @Override
    public void run() {
        // A stop after the view has left its window can't take back a message already posted.
        if (stopped) return;
        dots = dots % 3 + 1;
        shown = text + "...".substring(0, dots);
        textView.setText(shown);
        textView.postDelayed(this, 300);
    }

    /** Stops the dots; the text is given back unless something else has been set since. */
    public void stopJumping() {
        stopped = true;
        textView.removeCallbacks(this);
        if (shown != null && shown.contentEquals(textView.getText())) {
            textView.setText(text);
        }
    }

    public static class Builder {
        private final TextView textView;
        private boolean withDots;

        Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendJumpingDots() {
            withDots = true;
            return this;
        }

        public JumpingBeans build() {
            JumpingBeans animation = new JumpingBeans(textView);
            if (withDots) animation.run();
            return animation;
        }
    }
}
