/*
 * Records one file's name, md5 string, size and modification time in public mutable fields that
 * the constructor sets together.
 */
package com.evmero.epc.remote.bean;

public class ImageMeta {
    public String fileName;
    public String md5;
    public long size;
    public long modifyTime;

    public ImageMeta(String fileName, String md5, long size, long modifyTime) {
        this.fileName = fileName;
        this.md5 = md5;
        this.size = size;
        this.modifyTime = modifyTime;
    }
}
