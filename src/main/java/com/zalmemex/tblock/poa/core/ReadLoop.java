package com.zalmemex.tblock.poa.core;

class ReadLoop implements Runnable {
    final AudioRecordForMultiInstance holder;

    ReadLoop(final AudioRecordForMultiInstance t_holder) {
        this.holder = t_holder;
    }

    @Override
    public void run() {
        // Each read overwrites the holder's buffer. Only an interrupt ends the loop.
        while(!Thread.currentThread().isInterrupted()) {
            if(holder.audioRecord != null){
                holder.audioRecord.read(holder.buffer, 0, holder.bufferSize);
            }
        }
    }
}
