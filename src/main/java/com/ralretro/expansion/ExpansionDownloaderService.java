package com.ralretro.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The game's expansion file download service.
 */
public class ExpansionDownloaderService extends DownloaderService {
}
