package skaf.warrior;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours every match of the added patterns in a TextView's text and makes it clickable. The
 * listener receives the whole matched text, for example " @bob" for "hi @bob".
 */
public class PatternEditableBuilder {
    private final ArrayList<SpannablePatternItem> patterns = new ArrayList<>();

    public interface SpannableClickedListener {
        void onSpanClicked(String text);
    }

    /**
     * One pattern with the colour and the click listener of its matches.
     */
    private static class SpannablePatternItem {
        final Pattern pattern;
        final int color;
        final SpannableClickedListener listener;

        SpannablePatternItem(Pattern pattern, int color, SpannableClickedListener listener) {
            this.pattern = pattern;
            this.color = color;
            this.listener = listener;
        }
    }

    public PatternEditableBuilder addPattern(Pattern pattern, int color, SpannableClickedListener listener) {
        patterns.add(new SpannablePatternItem(pattern, color, listener));
        return this;
    }

    /**
     * Sets the spanned text on the view. Spans already in the text (emoji) are kept. The
     * LinkMovementMethod is what delivers the clicks to the spans.
     */
    public void into(TextView textView) {
        SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
        for (final SpannablePatternItem item : patterns) {
            Matcher m = item.pattern.matcher(text);
            while (m.find()) {
                final String matched = m.group();
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        item.listener.onSpanClicked(matched);
                    }

                    // The link colour of the theme is replaced by the pattern's colour.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(item.color);
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
