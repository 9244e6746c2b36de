/*
 * Applies PlayerUI's reactions to player events posted by its listeners, updating the progress
 * dialog, play button, title and status views and managing a raw dump file. The dump lives in
 * owner.dumpStream: it is opened on 1105 when a track listener is registered, written on each
 * 1115, and closed and cleared on 1100 or 1104. The connecting dialog is created on 1102 and
 * dismissed by the first of 1100, 1103, 1105 or a buffering update above zero.
 */
package com.zalmemex.tblock.poa.ui;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@link PlayerUI} handler
 */
class PlayerHandler extends Handler {
    final PlayerUI owner;
    
    /**
     * @param owner parent PlayerUI
     */
    PlayerHandler(PlayerUI owner) {
        this.owner = owner;
    }

    /**
     * Message-handling routine
     * @param msg message
     */
    @Override
    public void handleMessage (Message msg) {
        // The codes come from the listeners: 1100 error, 1101 buffering (arg1 percent), 1102
        // connecting, 1104 stopped, 1105 started, 1110 info value in arg1, 1115 track data,
        // 1290 reset. 1291 and
        // 1292 are accepted and do nothing. Unknown codes are ignored.
        if (msg.what == 1100) {
            // error
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                // Nulling after dismiss matters because several codes test owner.progressDialog
                // before dismissing it.
                owner.progressDialog = null;
            }
            
            // Re-enabling play undoes the disable done on 1105, so the user can retry after an
            // error.
            owner.playButton.setEnabled(true);
            owner.titleView.setText("");

            Util.showAlertbox("Error", msg.getData().getString("errorCode") + " : " + msg.getData().getString("message"), owner.self, null, -1, false);
            // On error the controller is released, and the dump is closed whether or not a track
            // listener is set, unlike on 1104.
            owner.playerController.release();
            if (owner.dumpStream != null) {
                try {
                    owner.dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                owner.dumpStream = null;
            }
        }
        else if (msg.what == 1101) {
            // buffering
            if (owner.progressDialog != null && msg.arg1 > 0) {
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
            // A 0% update keeps the connecting dialog open, and the first positive value dismisses
            // it. For example, 40 shows "buffering 40%", while 100 or more first sets that text
            // and then clears it.
            owner.titleView.setText("buffering " + msg.arg1 + "%");
            
            if (msg.arg1 >= 100) {
                owner.titleView.setText("");
            }
        }
        else if (msg.what == 1110) {
            owner.infoView.setText("" + msg.arg1);
        }
        else if (msg.what == 1102) {
            // connecting
            owner.progressDialog = ProgressDialog.show(owner, "", "Connecting...");
            // Cancelling only closes the dialog; the field still holds it until a later code
            // dismisses and clears it.
            owner.progressDialog.setCancelable(true);
        }
        else if (msg.what == 1103) {
            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
        }
        else if (msg.what == 1104) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_STOP");
            owner.titleView.setText("");
            owner.playButton.setEnabled(true);

            // The dump is closed only when a track listener exists, the same condition under which
            // 1105 opened it.
            if (owner.trackReceivedListener != null && owner.dumpStream != null) {
                // to stop dump.
                try {
                    owner.dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                owner.dumpStream = null;
            }
        }
        else if (msg.what == 1109) {
            owner.titleView.setText("");
        }
        else if (msg.what == 1105) {
            Logger.debug(getClass().getSimpleName(), "PoaConst.MESSAGE_START");
            owner.playButton.setEnabled(false);

            if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
            if (owner.trackReceivedListener != null) {
                // to start dump.
                String path = Environment.getExternalStorageDirectory() + "/poa_test";
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    dir.mkdirs();    
                }
                String fileName =  path + "/stream.h264";
                // FileOutputStream truncates any stream.h264 left by an earlier run. If opening
                // fails, the exception is only printed and dumpStream is not assigned, so later
                // 1115 messages write nothing while it is null.
                try {
                    owner.dumpStream = new FileOutputStream(fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (msg.what == 1115) {
            // track data from TrackDataListener: appended to the dump opened on 1105
            if (owner.dumpStream != null) {
                ByteBuffer bb = (ByteBuffer) msg.obj;
                // The buffer arrives with its position after the copied bytes. For a 512-byte
                // packet, flip sets limit 512 and position 0, so remaining() gives 512 and the
                // whole packet is read.
                bb.flip();
                byte[] data = new byte[bb.remaining()];
                bb.get(data);
                try {
                    // A failed write is printed and the stream stays open, so later packets are
                    // still written.
                    owner.dumpStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (msg.what == 1291) {
        }
        else if (msg.what == 1292) {
        }
        else if (msg.what == 1290) {
            owner.statusView.setText("-");
            owner.bufferView.setText("-");
            owner.timeView.setText("-");
            owner.durationView.setText("-");
            owner.speedView.setText("-");
            owner.volumeView.setText("-");
        }
    }

}
