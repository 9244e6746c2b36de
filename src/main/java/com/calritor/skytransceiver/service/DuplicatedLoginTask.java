/*
 * Runnable that has the PlayerService show the logging-out text as its notification.
 */
package com.calritor.skytransceiver.service;

import com.calritor.skytransceiver.R;

class DuplicatedLoginTask implements Runnable {
    /**
     * Source of both the string resource and the notification call.
     */
    final PlayerService service;

    DuplicatedLoginTask(PlayerService playerService) {
        this.service = playerService;
    }

    @Override
    public void run() {
        // Shows the logging-out string as the notification text.
        service.showNotification(service.getString(R.string.USER_LOGING_OUT));
    }
}
