package b.a.a;

import android.widget.TextView;

/**
 * Stand-in for a jumping-dots text animation library (it can't be had here): a(TextView) gives a
 * builder, its a() asks for dots after the text and b() starts them; a() on the result stops them.
 * While running, one to three dots follow the text, changing every 300 ms.
 */
public class a_2 implements Runnable {
    private final TextView textView;
    private final CharSequence text;
    private String shown;
    private int dots;
    private boolean stopped;

    private a_2(TextView textView) {
        this.textView = textView;
        this.text = textView.getText();
    }

    public static Builder a(TextView textView) {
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
    public void a() {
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

        public Builder a() {
            withDots = true;
            return this;
        }

        public a_2 b() {
            a_2 animation = new a_2(textView);
            if (withDots) animation.run();
            return animation;
        }
    }
}
