/*
 * Shows text with furigana in a RelativeLayout that holds one inner TextView. The constructor
 * copies the size, colour and text attributes to that inner view. setText renders HTML first when
 * the text contains "<". It then replaces each ｜base《ruby》 marker with the bare base text carrying
 * a RubySpan. RubySpan widens the base to fit the ruby, lifts the line's ascent, and draws the
 * ruby at half size, centred above the base.
 */
package jp.ne.norvivel.chui.akapen.camera.customUI.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ルビ（ふりがな）付きのテキスト表示。
 * 書式：ルビを振る文字を「｜漢字《かんじ》」と書く。"<" を含む文字列は先に HTML（font color, br など）として解釈する。
 */
public class RubyTextView extends RelativeLayout {

    /** ｜親文字《ルビ》 */
    public static final Pattern RUBY = Pattern.compile("｜([^｜《》]+)《([^《》]+)》");

    /** 表示するテキストが内側のTextViewに設定済みか */
    public boolean layoutFinished = false;
    public final TextView textView;
    /**
     * The last text built by setText; the inner TextView shows it after applyLayout.
     */
    public CharSequence rubyText = "";

    public RubyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before the attributes are read, so the size and colour can be applied to it
        // directly.
        textView = new TextView(context);
        // textSize, textColor, text の順（属性IDの昇順）
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
        // getDimensionPixelSize already returns pixels, so the unit is PX. Any other unit would
        // scale the value a second time.
        if (a.hasValue(0)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        ColorStateList colors = a.getColorStateList(1);
        if (colors != null) {
            textView.setTextColor(colors);
        }
        CharSequence text = a.getText(2);
        // Recycled once all three values are read and before setText, which needs none of them.
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (text != null) {
            setText(text);
        }
    }

    public void setText(CharSequence text) {
        String source = text == null ? "" : text.toString();
        // HTML is parsed first so the ruby pattern sees the rendered characters. A <br>, for
        // example, has already become a line break, and tags never reach the matcher.
        CharSequence styled = source.contains("<") ? Html.fromHtml(source) : source;
        SpannableStringBuilder builder = new SpannableStringBuilder(styled);
        // The matcher scans a fixed copy while the builder shrinks; removed holds the number of
        // characters deleted so far, to shift each match into builder positions.
        Matcher matcher = RUBY.matcher(builder.toString());
        int removed = 0;
        while (matcher.find()) {
            int start = matcher.start() - removed;
            // 「｜」と「《ルビ》」を取り除き、親文字にルビを付ける
            builder.delete(start + 1 + matcher.group(1).length(), matcher.end() - removed);
            builder.delete(start, start + 1);
            builder.setSpan(new RubySpan(matcher.group(2)), start, start + matcher.group(1).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 9 − 1 − 2 = 6 in the example: the bar, both brackets and the ruby.
            removed += matcher.end() - matcher.start() - matcher.group(1).length();
        }
        rubyText = builder;
        // Applied at once, so layoutFinished is true after any setText.
        applyLayout();
    }

    /** 組み立てたテキストを内側のTextViewに設定する */
    public void applyLayout() {
        textView.setText(rubyText);
        layoutFinished = true;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // RelativeLayout のコンストラクタ中は textView がまだない
        if (textView != null) {
            textView.setGravity(gravity);
        }
    }

    /** レイアウト完了時にテキストを設定する */
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removes itself on its first callback, so it runs once, and sets the text only if
            // setText has not already done so.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (!layoutFinished) {
                applyLayout();
            }
        }
    }

    /** 親文字の上に半分の大きさでルビを描く */
    public static class RubySpan extends ReplacementSpan {
        public final String ruby;

        public RubySpan(String ruby) {
            this.ruby = ruby;
        }

        public Paint rubyPaint(Paint paint) {
            Paint rubyPaint = new Paint(paint);
            // The ruby is half the size of the base text and keeps its other paint settings.
            rubyPaint.setTextSize(paint.getTextSize() / 2);
            return rubyPaint;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint rubyPaint = rubyPaint(paint);
            // fm is null when only a width is requested. Otherwise the line's ascent and top are
            // raised by the ruby's full height. A ruby ascent of −10 and descent of 3 give 13
            // extra pixels.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
                int rubyHeight = (int) Math.ceil(rubyPaint.descent() - rubyPaint.ascent());
                fm.ascent -= rubyHeight;
                fm.top -= rubyHeight;
            }
            // The width is the larger of base and ruby, rounded up, so a long ruby widens the base
            // instead of spilling over its neighbours.
            return (int) Math.ceil(Math.max(paint.measureText(text, start, end), rubyPaint.measureText(ruby)));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Paint rubyPaint = rubyPaint(paint);
            float baseWidth = paint.measureText(text, start, end);
            float rubyWidth = rubyPaint.measureText(ruby);
            float width = Math.max(baseWidth, rubyWidth);
            // Both parts are centred in the shared width. With a base width of 20 and a ruby width
            // of 30, the base is drawn at x+5 and the ruby at x.
            canvas.drawText(text, start, end, x + (width - baseWidth) / 2, y, paint);
            // The ruby baseline sits at the base baseline plus the (negative) base ascent, minus
            // the ruby descent, so the ruby's lowest point meets the top of the base text.
            canvas.drawText(ruby, x + (width - rubyWidth) / 2, y + paint.ascent() - rubyPaint.descent(), rubyPaint);
        }
    }
}
