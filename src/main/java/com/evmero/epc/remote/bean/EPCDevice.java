/*
 * Lists known panel models, each with a fixed width, height and refresh time, plus an Unknown
 * entry that has a zero-size panel and a refresh time of 30.
 */
package com.evmero.epc.remote.bean;

public enum EPCDevice {
    BSS1330(1600, 1200, 5),
    EPC1330(1200, 1600, 42),
    /**
     * Several models share identical values; for example, EPC1330C and EPC1330G both use 1600 by
     * 1200 with 5, so a lookup from sizes back to a model is not unique.
     */
    EPC1330C(1600, 1200, 5),
    EPC1330G(1600, 1200, 5),
    EPC1560(2176, 1632, 30),
    EPC2003(1530, 2160, 30),
    EPC2050(2264, 1600, 30),
    EPC2530(3200, 1800, 30),
    EPC2530K(3200, 1800, 30),
    EPC2800(3840, 1080, 30),
    EPC2850(2160, 3060, 30),
    EPC3120(1440, 2560, 2),
    EPC312C(1440, 2560, 30),
    EPC312G(1440, 2560, 30),
    EPC3200(2560, 1440, 30),
    EPC3200D(2560, 1440, 30),
    EPC4050(3060, 4320, 5),
    EPCMT1330(2200, 1650, 5),
    EPCMT3150(1920, 1080, 6),
    EPCHC1330(1024, 768, 6),
    M1000T03(1024, 696, 6),
    M1330T08(1024, 768, 6),
    M1330T03(2200, 1650, 6),
    M2800T03(1920, 650, 6),
    M3200T03(1920, 1080, 6),
    Unknown(0, 0, 30);

    private final int width;
    private final int height;
    private final int refreshTime;

    EPCDevice(int width, int height, int refreshTime) {
        this.width = width;
        this.height = height;
        this.refreshTime = refreshTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Built on each call from the stored sizes, width first and with no spaces: EPC1330 gives
     * "1200*1600" and Unknown gives "0*0".
     */
    public String getResolution() {
        return width + "*" + height;
    }

    public int getRefreshTime() {
        return refreshTime;
    }
}
