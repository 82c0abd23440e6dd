package com.RALRIRIO.readforme;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storages that can be searched: the primary external storage, and a removable one while
 * it is mounted.
 */
public class ExternalStorage {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();
		locations.put(SD_CARD, Environment.getExternalStorageDirectory());

		// The system lists the removable storages in SECONDARY_STORAGE; the first readable one is
		// the SD card.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File storage = new File(path);
				if (storage.isDirectory() && storage.canRead()) {
					locations.put(EXTERNAL_SD_CARD, storage);
					break;
				}
			}
		}
		return locations;
	}
}
