/*
 * Turns multitouch MotionEvents into plain down, up and other actions, and keeps each Android
 * pointer id in one of four stable slots. For each event, onTouchEvent must run first to store the
 * event and claim a slot on down. collectPositions then reads positions per slot and frees slots
 * on up.
 */
package jp.ralrerel.majan17;

import android.view.MotionEvent;

class TouchTracker {
    /**
     * An event with more pointers than this returns ACTION_CANCEL before any slot changes.
     */
    private static final int SLOT_COUNT = 4;

    private MotionEvent event;
    private int action;
    private int pointerCount;
    private int actionIndex;
    private int pointerId;
    private int[] pointerIds;

    public TouchTracker() {
        // -1 marks a free slot.
        pointerIds = new int[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++)
            pointerIds[i] = -1;
    }

    /**
     * Returns the event index of the pointer held in the slot. It returns 0 when that id is
     * absent, including for a free slot.
     */
    private int findPointerIndex(int slot) {
        for (int i = 0; i < pointerCount; i++)
            if (event.getPointerId(i) == pointerIds[slot])
                return i;

        return 0;
    }

    public int onTouchEvent(MotionEvent event_) {
        event = event_;
        // For a second finger going down, getAction() is 0x0105, which gives index 1 and action 5
        // (ACTION_POINTER_DOWN), later mapped to ACTION_DOWN.
        actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        action = event.getAction() & MotionEvent.ACTION_MASK;
        // Secondary pointer events are reported as plain down/up
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                action = MotionEvent.ACTION_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                action = MotionEvent.ACTION_UP;
                break;
        }
        // The event is already stored at this point, but pointerCount keeps its value from the
        // previous event.
        if (event.getPointerCount() > SLOT_COUNT) {
            return MotionEvent.ACTION_CANCEL;
        }
        pointerCount = event.getPointerCount();
        pointerId = event.getPointerId(actionIndex);

        // A new pointer takes the first free slot. When all four slots are taken, its id is not
        // recorded.
        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (pointerIds[i] == -1) {
                    pointerIds[i] = pointerId;
                    break;
                }
            }
        }
        return action;
    }

    /**
     * x and y need at least pointerCount entries. Entry i holds slot i's pointer, not event index
     * i.
     */
    public void collectPositions(float[] x, float[] y) {
        for (int i = 0; i < pointerCount; i++) {
            x[i] = event.getX(findPointerIndex(i));
            y[i] = event.getY(findPointerIndex(i));
        }
        if (action != MotionEvent.ACTION_UP) {
            return;
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (pointerIds[i] == pointerId) {
                pointerIds[i] = -1;
                break;
            }
        }
        // When the last pointer lifts, every slot is cleared so no stale id survives into the next
        // gesture.
        if (pointerCount == 1) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                pointerIds[i] = -1;
            }
        }
    }

    /**
     * Returns 0 both for slot 0 and for an id found in no slot. On an up event, collectPositions
     * has already freed the slot, so call this first.
     */
    public int getPointerSlot() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (pointerId == pointerIds[i]) {
                return i;
            }
        }
        return 0;
    }

    public int getPointerCount() {
        return pointerCount;
    }
}
