/*
 * Holds one item's id, constellation code, elevation, azimuth, snr and three flags, each set
 * through its own setter and stored exactly as given. Values come back only through the getters
 * for id, constellation, snr, elevation, azimuth and used. Instances compute nothing and hold no
 * links to other objects.
 */
package com.ixranix.khaledhabbachi.gpsstatus.view;

/**
 * A plain holder of per-item display state. There is no validation, and visible and fixed can be
 * set but have no getters here.
 */
public final class ViewState {

    private int svid;
    private int constellation;
    private float elevation;
    private float snr;
    private boolean used;
    private boolean visible;
    private boolean fixed;
    private float azimuth;

    /**
     * Setters are independent: setting one field never changes another. Callers must fill every
     * field they will later read, since an unset field stays zero or false.
     */
    public final void setSvid(int i) {
        this.svid = i;
    }

    public final int getSvid() {
        return this.svid;
    }

    public final void setConstellation(int i) {
        this.constellation = i;
    }

    public final int getConstellation() {
        return this.constellation;
    }

    public final void setSnr(float f) {
        this.snr = f;
    }

    public final void setElevation(float f) {
        this.elevation = f;
    }

    public final void setAzimuth(float f) {
        this.azimuth = f;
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

    public final float getSnr() {
        return this.snr;
    }

    public final float getElevation() {
        return this.elevation;
    }

    public final float getAzimuth() {
        return this.azimuth;
    }

    public final boolean isUsed() {
        return this.used;
    }


}
