/*
 * Defers a single call to sendChannelUnLockDelay with the stored code and value, always passing 0
 * as the third argument, so the call can be posted as a Runnable.
 */
package com.calritor.skytransceiver.core;

class ContextCallTask implements Runnable {
    final PTTContext context;
    private final int code;
    private final int value;

    ContextCallTask(PTTContext context, int code, int value) {
      this.context = context;
      this.code = code;
      this.value = value;
    }

    @Override
    public void run() {
      this.context.sendChannelUnLockDelay(this.code, this.value, 0);
    }
  }
