/*
 * Moves CommonPopup's static chatPager to the page after this button's page, or disables the
 * button when there is no next page. Example: with 3 pages, a tap at position 1 moves to position
 * 2, while a tap at position 2 disables the button.
 */
package com.calritor.skytransceiver.popup;

import android.view.View;

class PagerButtonClickListener implements View.OnClickListener
{
    private final int position;
    final ChatPagerAdapter adapter;

    PagerButtonClickListener(ChatPagerAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View view)
    {
        if (position + 1 < adapter.getCount())
        {
            CommonPopup.chatPager.setCurrentItem(position + 1);
            view.setEnabled(true);
        } else
        {
            view.setEnabled(false);
        }
    }
}
