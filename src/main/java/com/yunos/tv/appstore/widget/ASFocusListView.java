/*
 * List view that limits focus handling to vertical movement. Left and right keys go unhandled, and
 * up and down keys are consumed only while a further selectable row exists. Only the list itself,
 * not its rows, is offered as a focus target.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.yunos.tv.app.widget.focus.FocusListView;

import java.util.ArrayList;

public class ASFocusListView extends FocusListView {

    public ASFocusListView(Context context) {
        super(context);
        init();
    }

    public ASFocusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ASFocusListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Runs from every constructor, so all instances get the same flip-scroll frame count.
        setFlipScrollFrameCount(5);
    }

    // 限制ListView的左右事件
    @Override
    public boolean preOnKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
        // Returning false leaves horizontal keys unconsumed by the list.
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            handled = false;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_PAGE_UP:
        case KeyEvent.KEYCODE_MOVE_HOME:
            // At the first or last selectable row there is no next position, so the key is not
            // consumed and focus can move out of the list.
            handled = getNextSelectedPosition(View.FOCUS_UP) == INVALID_POSITION ? false : true;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_MOVE_END:
            // Mirrors the up case: at the last selectable row the key passes on.
            handled = getNextSelectedPosition(View.FOCUS_DOWN) == INVALID_POSITION ? false : true;
            break;
        default:
            handled = super.preOnKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    /**
     * Takes the base result and, when it is valid, moves it to a selectable position, searching
     * downward only for FOCUS_DOWN; INVALID_POSITION is returned unchanged.
     */
    @Override public int getNextSelectedPosition(int direction) {
        int next = super.getNextSelectedPosition(direction);
        if (next != INVALID_POSITION) {
            next = lookForSelectablePosition(next, direction == View.FOCUS_DOWN);
        }

        return next;
    }

    // 只把ListView自身加入可聚焦列表，不加入子项
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Adds only this view. For a touch-mode request it is added only when the view is not in
        // touch mode or is focusable in touch mode.
        if (views != null && this.isFocusable() && ((focusableMode
                & View.FOCUSABLES_TOUCH_MODE) != View.FOCUSABLES_TOUCH_MODE
                || !isInTouchMode() || isFocusableInTouchMode())) {
            views.add(this);
        }
    }
}
