/*
 * Accepts only entries whose file name begins with "poa". The match is case-sensitive, and the
 * directory argument is ignored.
 */
package com.zalmemex.tblock.poa.core.controller;

import java.io.File;
import java.io.FilenameFilter;

class PoaFileFilter implements FilenameFilter {
	
	final Controller controller;
	
	PoaFileFilter(Controller controller){
		this.controller = controller;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("poa");
	}

}
