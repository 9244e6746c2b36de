/*
 * Closes the popup with RESULT_OK and the chosen file entry: its path under wtConst.RESULT plus
 * "path" and its name under wtConst.RESULT plus "name".
 */
package com.calritor.skytransceiver.popup;

import android.content.Intent;
import android.view.View;

import com.calritor.skytransceiver.client.wtConst;

class FileItemClickListener implements View.OnClickListener {

	final FileListAdapter adapter;
	private final int position;

	FileItemClickListener(FileListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra(wtConst.RESULT + "path",
				adapter.getPath(position).split(" ")[0]);
		intent.putExtra(wtConst.RESULT + "name", adapter.getName(position));
		adapter.popup.setResult(CommonPopup.RESULT_OK, intent);
		adapter.popup.finish();
	}
}
