/*
 * Filename filter that accepts only names beginning with the fixed temporary prefix,
 * case-sensitively and in any directory.
 */
package com.zalmemex.tblock.poa.core;

import java.io.File;
import java.io.FilenameFilter;

class TempFileFilter implements FilenameFilter {
	final ProxyMediaRecorder owner;
	
	TempFileFilter(ProxyMediaRecorder owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("initialt-sos-temp-");
	}
	
};
