/*
 * Carries one device's reported identity, network, storage, battery and display-capability data
 * between Android components as a Parcelable. CREATOR rebuilds instances through the Parcel
 * constructor, which must read fields in the same order writeToParcel writes them.
 * getParsedEpcDeviceInfo turns the epdCapacity string into an EPCDeviceInfo on demand and holds it
 * in a transient field. The parsed form therefore never travels in the parcel and is rebuilt on
 * the receiving side.
 */
package com.evmero.epc.remote.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

public class DeviceInfo implements Parcelable {
    private String availableStorageSize;
    private int batteryLevel;
    private boolean carousel;
    private String displayId;
    private String epdCapacity;
    private String ip;
    private boolean isCharging;
    private String mac;
    private int magicIndex;
    private String model;
    private String name;
    private String productType;
    private String sn;
    private String storageSize;
    /**
     * Cache for getParsedEpcDeviceInfo; it is transient and never written to the parcel, so every
     * unparcelled copy starts at null and parses again on first use.
     */
    private transient EPCDeviceInfo mParsedEpcDeviceInfo;

    /**
     * Android's Parcelable machinery looks up this static field to recreate objects;
     * createFromParcel hands every field read to the Parcel constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getAvailableStorageSize() {
        return this.availableStorageSize;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public boolean isCarousel() {
        return this.carousel;
    }

    public String getDisplayId() {
        return this.displayId;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    // Parses the JSON in epdCapacity once and caches the result; null when absent or unparsable.
    public EPCDeviceInfo getParsedEpcDeviceInfo() {
        // Only a non-null result is cached, so a null from empty input or a failed parse is not
        // stored and each later call tries again.
        if (this.mParsedEpcDeviceInfo != null) {
            return this.mParsedEpcDeviceInfo;
        }
        if (this.epdCapacity == null || this.epdCapacity.isEmpty()) {
            return null;
        }
        try {
            // Parsing goes through Gson with the EPCDeviceInfo class passed through TypeToken.get;
            // any exception, such as unreadable text, is printed and turned into a null result
            // instead of reaching the caller.
            this.mParsedEpcDeviceInfo = new Gson().fromJson(this.epdCapacity, TypeToken.get(EPCDeviceInfo.class));
        } catch (Exception e) {
            e.printStackTrace();
            this.mParsedEpcDeviceInfo = null;
        }
        return this.mParsedEpcDeviceInfo;
    }

    public String getEpdCapacity() {
        return this.epdCapacity;
    }

    public String getIp() {
        return this.ip;
    }

    public boolean isCharging() {
        return this.isCharging;
    }

    public String getMac() {
        return this.mac;
    }

    public int getMagicIndex() {
        return this.magicIndex;
    }

    public String getModel() {
        return this.model;
    }

    public String getName() {
        return this.name;
    }

    public String getProductType() {
        return this.productType;
    }

    public String getSn() {
        return this.sn;
    }

    public String getStorageSize() {
        return this.storageSize;
    }

    public void setAvailableStorageSize(String availableStorageSize) {
        this.availableStorageSize = availableStorageSize;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCarousel(boolean carousel) {
        this.carousel = carousel;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public void setEpdCapacity(String epdCapacity) {
        this.epdCapacity = epdCapacity;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCharging(boolean charging) {
        this.isCharging = charging;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMagicIndex(int magicIndex) {
        this.magicIndex = magicIndex;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStorageSize(String storageSize) {
        this.storageSize = storageSize;
    }

    /**
     * Field order must match writeToParcel one for one, because adding, removing or reordering a
     * field on only one side shifts every later read; for example, epdCapacity would pick up
     * another string's value. The cached parse is not read here and starts empty.
     */
    public DeviceInfo(Parcel in) {
        this.productType = in.readString();
        this.displayId = in.readString();
        this.sn = in.readString();
        this.mac = in.readString();
        this.model = in.readString();
        this.ip = in.readString();
        this.magicIndex = in.readInt();
        this.name = in.readString();
        this.epdCapacity = in.readString();
        this.storageSize = in.readString();
        this.availableStorageSize = in.readString();
        this.batteryLevel = in.readInt();
        // Booleans travel as one byte each; any non-zero byte reads back as true, and
        // writeToParcel only writes 1 or 0.
        this.carousel = (in.readByte() != 0);
        this.isCharging = (in.readByte() != 0);
    }

    /**
     * flags is ignored; the write order here is the layout the Parcel constructor depends on.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productType);
        dest.writeString(this.displayId);
        dest.writeString(this.sn);
        dest.writeString(this.mac);
        dest.writeString(this.model);
        dest.writeString(this.ip);
        dest.writeInt(this.magicIndex);
        dest.writeString(this.name);
        dest.writeString(this.epdCapacity);
        dest.writeString(this.storageSize);
        dest.writeString(this.availableStorageSize);
        dest.writeInt(this.batteryLevel);
        dest.writeByte((byte) (this.carousel ? 1 : 0));
        dest.writeByte((byte) (this.isCharging ? 1 : 0));
    }
}
