package com.calritor.skytransceiver.service;

import com.calritor.skytransceiver.R;

class NotifyTask implements Runnable {
    final PlayerService service;

    NotifyTask(PlayerService playerService) {
        this.service = playerService;
    }

    @Override
    public void run() {
        // Shows the logging-out string as the notification text.
        service.showNotification(service.getString(R.string.USER_LOGING_OUT));
    }
}
