package app.galterio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * EditText that hides the system caret and draws its own static bar at the
 * caret position instead. No blinking.
 */
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Redraw so the bar follows the caret.
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // fills the background, then draws the text
        Layout layout = getLayout();
        int pos = getSelectionStart();
        // The bar is drawn only while focused and when the selection is collapsed, so a range
        // selection shows no bar. getLayout() is null until the view has been laid out.
        if (layout != null && isFocused() && pos >= 0 && pos == getSelectionEnd()) {
            int line = layout.getLineForOffset(pos);
            // getPrimaryHorizontal is in layout coordinates; adding the compound left padding
            // moves it past any left drawable and padding into view coordinates.
            float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
            // getTotalPaddingTop adds the gravity offset, so a tall field puts the bar at its text.
            float top = layout.getLineTop(line) + getTotalPaddingTop();
            float bot = layout.getLineBottom(line) + getTotalPaddingTop();
            // 2dp wide, never under 2px: density 3 gives 6px, density 0.75 gives 2px.
            float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
            canvas.drawRect(x, top, x + w, bot, bar);
        }
    }
}
