/*
 * A value record: all three fields are final and public, and the constructor sets them without
 * checks, so a size of 0 is accepted.
 */
package com.ralretro.expansion;

/**
 * One expansion file: main or patch, its version and its size in bytes.
 */
public class ExpansionFileInfo {
    public final boolean isMain;
    public final int fileVersion;
    public final long fileSize;

    public ExpansionFileInfo(boolean isMain, int fileVersion, long fileSize) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
    }
}
