/*
 * Remembers one touch pointer's id and position; updatePosition finds it again by id, since its
 * index in later events can shift.
 */
package Platform.Browser;

import android.view.MotionEvent;

class MotionPointer {
    float posX;
    float posY;
    int pointerId;

    MotionPointer(MotionEvent ev) {
        int index = ev.getActionIndex();
        this.posX = ev.getX(index);
        this.posY = ev.getY(index);
        this.pointerId = ev.getPointerId(index);
    }

    public void updatePosition(MotionEvent ev) {
        int index = ev.findPointerIndex(this.pointerId);
        this.posX = ev.getX(index);
        this.posY = ev.getY(index);
    }
}
