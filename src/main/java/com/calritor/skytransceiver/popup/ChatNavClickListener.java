/*
 * Handles the previous-page button on a chat page. It moves the shared static chatPager one page
 * back from the position the listener was built with, and disables the clicked button when that
 * position is already page 0.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

/**
 * Moves the chat pager to the previous page
 */
class ChatNavClickListener implements View.OnClickListener {
    final ChatPagerAdapter adapter;
    private final int position;

    ChatNavClickListener(ChatPagerAdapter chatPagerAdapter, int position) {
        this.adapter = chatPagerAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (position - 1 >= 0) {
            CommonPopup.chatPager.setCurrentItem(position - 1);
            v.setEnabled(true);
        } else {
            v.setEnabled(false);
        }
    }
}
