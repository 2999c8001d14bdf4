/*
 * Holds five colour adjustment values as doubles with no range checks: hue, saturation, brightness
 * and contrast offsets, plus a gamma.
 */
package com.evmero.epc.remote.bean;

public class ImageAdjustment {

    private double hue_offset;
    private double sat_offset;
    private double bright_offset;
    private double contrast_offset;
    private double gamma;

    public double getBright_offset() {
        return bright_offset;
    }

    public double getContrast_offset() {
        return contrast_offset;
    }

    public double getGamma() {
        return gamma;
    }

    public double getHue_offset() {
        return hue_offset;
    }

    public double getSat_offset() {
        return sat_offset;
    }

    public void setBright_offset(double bright_offset) {
        this.bright_offset = bright_offset;
    }

    public void setContrast_offset(double contrast_offset) {
        this.contrast_offset = contrast_offset;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public void setHue_offset(double hue_offset) {
        this.hue_offset = hue_offset;
    }

    public void setSat_offset(double sat_offset) {
        this.sat_offset = sat_offset;
    }

    /**
     * Leaves all five values at 0.0, gamma included; any other values must be set afterwards
     * through the setters.
     */
    public ImageAdjustment() {
    }

    /**
     * Arguments are taken in the order hue, saturation, brightness, contrast, gamma, which differs
     * from the order of the getters above. A call such as new ImageAdjustment(10, 0, 0, 0, 1) sets
     * only the hue offset to 10 and gamma to 1.
     */
    public ImageAdjustment(double hue_offset, double sat_offset, double bright_offset, double contrast_offset, double gamma) {
        this.hue_offset = hue_offset;
        this.sat_offset = sat_offset;
        this.bright_offset = bright_offset;
        this.contrast_offset = contrast_offset;
        this.gamma = gamma;
    }

    @Override
    public String toString() {
        return "ImageAdjustment{" +
                "hue_offset=" + hue_offset +
                ", sat_offset=" + sat_offset +
                ", bright_offset=" + bright_offset +
                ", contrast_offset=" + contrast_offset +
                ", gamma=" + gamma +
                '}';
    }
}
