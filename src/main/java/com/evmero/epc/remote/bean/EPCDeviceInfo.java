/*
 * Holds a display's capability profile: model type, pixel size, a resolution string, colour
 * support, a set of refresh-mode flags and a refresh time. DeviceInfo.getParsedEpcDeviceInfo fills
 * an instance from the epdCapacity text through Gson. There is no constructor beyond the implicit
 * one and no validation. Any field the input leaves unset keeps its Java default of false, 0 or
 * null.
 */
package com.evmero.epc.remote.bean;

public class EPCDeviceInfo
{
	/**
	 * These ten flags are public as well as having accessors, so callers can change them directly
	 * without going through a setter.
	 */
	public boolean isAutoRefresh;
	public boolean isFrontLight;
	public boolean isFullRefreshBitmap;
	public boolean isFullRefreshNUM;
	public boolean isFullRefreshStream;
	public boolean isMagicFullRefresh;
	public boolean isPartialRefreshBitmap;
	public boolean isRefreshMode;
	public boolean isRippe;
	public boolean isRotateRefresh;
	/**
	 * The remaining ten fields are private and can be reached only through the getters and setters
	 * below.
	 */
	private String deviceType;
	private int deviceWidth;
	private int deviceHeight;
	/**
	 * Stored separately from deviceWidth and deviceHeight; nothing here keeps the three in step,
	 * so a width of 1600 and a height of 1200 may sit beside any resolution text.
	 */
	private String resolution;
	private boolean isSupportsColor;
	/**
	 * isFullRefresh, isPartialRefresh, isMagicPartialRefresh and isMaskPartialRefresh are private,
	 * unlike the related flags isMagicFullRefresh, isFullRefreshBitmap and isPartialRefreshBitmap,
	 * so outside code must use their accessors.
	 */
	private boolean isFullRefresh;
	private boolean isMagicPartialRefresh;
	private boolean isMaskPartialRefresh;
	private boolean isPartialRefresh;
	/**
	 * A plain int with no unit or range enforced; it has no link to the refreshTime in EPCDevice.
	 */
	private int refreshTime;

	public String getDeviceType()
	{
		return this.deviceType;
	}

	public int getDeviceWidth()
	{
		return this.deviceWidth;
	}

	public int getDeviceHeight()
	{
		return this.deviceHeight;
	}

	/**
	 * Returns the stored text as it is, unlike EPCDevice.getResolution, which builds
	 * "width*height" from its numbers.
	 */
	public String getResolution()
	{
		return this.resolution;
	}

	public boolean isFullRefresh()
	{
		return this.isFullRefresh;
	}

	public boolean isPartialRefresh()
	{
		return this.isPartialRefresh;
	}

	public boolean isRippe()
	{
		return this.isRippe;
	}

	public boolean isFullRefreshStream()
	{
		return this.isFullRefreshStream;
	}

	public boolean isMaskPartialRefresh()
	{
		return this.isMaskPartialRefresh;
	}

	public int getRefreshTime()
	{
		return this.refreshTime;
	}

	public boolean isSupportsColor()
	{
		return this.isSupportsColor;
	}

	public boolean isRotateRefresh()
	{
		return this.isRotateRefresh;
	}

	public boolean isRefreshMode()
	{
		return this.isRefreshMode;
	}

	public boolean isAutoRefresh()
	{
		return this.isAutoRefresh;
	}

	public boolean isMagicPartialRefresh()
	{
		return this.isMagicPartialRefresh;
	}

	public boolean isMagicFullRefresh()
	{
		return this.isMagicFullRefresh;
	}

	public boolean isFrontLight()
	{
		return this.isFrontLight;
	}

	public boolean isFullRefreshNUM()
	{
		return this.isFullRefreshNUM;
	}

	public boolean isFullRefreshBitmap()
	{
		return this.isFullRefreshBitmap;
	}

	public boolean isPartialRefreshBitmap()
	{
		return this.isPartialRefreshBitmap;
	}

	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

	public void setDeviceWidth(int deviceWidth)
	{
		this.deviceWidth = deviceWidth;
	}

	public void setDeviceHeight(int deviceHeight)
	{
		this.deviceHeight = deviceHeight;
	}

	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	/**
	 * Setter names drop the is prefix of their fields; for example, setRippe writes isRippe and
	 * setFullRefreshNUM writes isFullRefreshNUM.
	 */
	public void setRippe(boolean isRippe)
	{
		this.isRippe = isRippe;
	}

	public void setFullRefreshStream(boolean isFullRefreshStream)
	{
		this.isFullRefreshStream = isFullRefreshStream;
	}

	public void setSupportsColor(boolean isSupportsColor)
	{
		this.isSupportsColor = isSupportsColor;
	}

	public void setFullRefresh(boolean isFullRefresh)
	{
		this.isFullRefresh = isFullRefresh;
	}

	public void setPartialRefresh(boolean isPartialRefresh)
	{
		this.isPartialRefresh = isPartialRefresh;
	}

	public void setMaskPartialRefresh(boolean isMaskPartialRefresh)
	{
		this.isMaskPartialRefresh = isMaskPartialRefresh;
	}

	public void setRefreshTime(int refreshTime)
	{
		this.refreshTime = refreshTime;
	}

	public void setFullRefreshBitmap(boolean fullRefreshBitmap)
	{
		this.isFullRefreshBitmap = fullRefreshBitmap;
	}

	public void setPartialRefreshBitmap(boolean partialRefreshBitmap)
	{
		this.isPartialRefreshBitmap = partialRefreshBitmap;
	}

	public void setFullRefreshNUM(boolean fullRefreshNUM)
	{
		this.isFullRefreshNUM = fullRefreshNUM;
	}

	public void setFrontLight(boolean isFrontLight)
	{
		this.isFrontLight = isFrontLight;
	}

	public void setMagicFullRefresh(boolean isMagicFullRefresh)
	{
		this.isMagicFullRefresh = isMagicFullRefresh;
	}

	public void setRefreshMode(boolean refreshMode)
	{
		this.isRefreshMode = refreshMode;
	}

	public void setAutoRefresh(boolean isAutoRefresh)
	{
		this.isAutoRefresh = isAutoRefresh;
	}

	public void setMagicPartialRefresh(boolean isMagicPartialRefresh)
	{
		this.isMagicPartialRefresh = isMagicPartialRefresh;
	}

	public void setRotateRefresh(boolean isRotateRefresh)
	{
		this.isRotateRefresh = isRotateRefresh;
	}

	/**
	 * Lists all twenty fields and puts the two strings in quotes; a null deviceType or resolution
	 * prints as 'null' inside those quotes.
	 */
	public String toString()
	{
		return "EPCDeviceInfo{deviceType='" + this.deviceType + '\'' + ", deviceWidth=" + this.deviceWidth + ", deviceHeight=" + this.deviceHeight + ", resolution='" + this.resolution + '\'' + ", isSupportsColor=" + this.isSupportsColor + ", isFullRefresh=" + this.isFullRefresh + ", isMagicFullRefresh=" + this.isMagicFullRefresh + ", isFullRefreshBitmap=" + this.isFullRefreshBitmap + ", isFullRefreshNUM=" + this.isFullRefreshNUM + ", isPartialRefresh=" + this.isPartialRefresh + ", isPartialRefreshBitmap=" + this.isPartialRefreshBitmap + ", isMagicPartialRefresh=" + this.isMagicPartialRefresh + ", isMaskPartialRefresh=" + this.isMaskPartialRefresh + ", isFullRefreshStream=" + this.isFullRefreshStream + ", isRippe=" + this.isRippe + ", isRotateRefresh=" + this.isRotateRefresh + ", isAutoRefresh=" + this.isAutoRefresh + ", isRefreshMode=" + this.isRefreshMode + ", isFrontLight=" + this.isFrontLight + ", refreshTime=" + this.refreshTime + '}';
	}
}
