package com.ixranix.khaledhabbachi.gpsstatus.view;

/**
 * A plain holder of per-item display state. There is no validation, and visible and fixed can be
 * set but have no getters here.
 */
public final class ViewState {

    private int count;
    private int index;
    private float speed;
    private float angle;
    private boolean used;
    private boolean visible;
    private boolean fixed;
    private float elevation;

    public final void setCount(int i) {
        this.count = i;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setAngle(float f) {
        this.angle = f;
    }

    public final void setSpeed(float f) {
        this.speed = f;
    }

    public final void setElevation(float f) {
        this.elevation = f;
    }


    public final void setUsed(boolean b) {
        this.used = b;
    }


    public final void setFixed(boolean b) {
        this.fixed = b;
    }

    public final void setVisible(boolean b) {
        this.visible = b;
    }

    public final float getAngle() {
        return this.angle;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final float getElevation() {
        return this.elevation;
    }

    public final boolean isUsed() {
        return this.used;
    }


}
