package com.zalmemex.tblock.poa.core;

import java.util.Arrays;

class ReadLoop implements Runnable {
    final AudioRecordForMultiInstance holder;

    ReadLoop(final AudioRecordForMultiInstance t_holder) {
        this.holder = t_holder;
    }

    @Override
    public void run() {
        // Each read overwrites the holder's buffer, and all instances' queues share one copy of it.
        // Only an interrupt ends the loop.
        while(!Thread.currentThread().isInterrupted()) {
            if(holder.audioRecord != null){
                int read = holder.audioRecord.read(holder.buffer, 0, holder.bufferSize);
                if (read > 0) {
                    MediaFrame frame = new MediaFrame(Arrays.copyOf(holder.buffer, read), 0, read, 0, 0L, null);
                    for (Object queue : holder.callbacks.values().toArray()) {
                        ((ReceiverQueue) queue).push(frame);
                    }
                }
            }
        }
    }
}
