/*
 * List adapter over ChannelSession objects. add() gives each session a back-reference to the
 * adapter and refreshes the list. getView builds a new row every time, ignoring convertView, from
 * the session's current URI, lock holder and controller state. The connect and lock buttons get
 * listeners that hold the adapter, the session and the button.
 */
package com.zalmemex.tblock.poa.ui;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of {@link ChannelSession}s: each row shows the URI and lock holder, a connect
 * button and a lock button.
 */
class ChannelSessionAdapter extends BaseAdapter {
    final Context context;
    final List<ChannelSession> sessions = new ArrayList<ChannelSession>();

    ChannelSessionAdapter(Context context) {
        this.context = context;
    }

    void add(ChannelSession session) {
        // The back-reference is set before the list refreshes, so the session can reach the
        // adapter once its row is shown.
        session.adapter = this;
        sessions.add(session);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the position, so IDs shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelSession session = sessions.get(position);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView label = new TextView(context);
        // Example: URI "x" with lockerName "A" shows "x (A)"; a null or empty lockerName shows
        // just "x".
        label.setText(session.uri + (session.lockerName != null && session.lockerName.length() > 0 ? " (" + session.lockerName + ")" : ""));

        Button connectButton = new Button(context);
        // A null controller, or any state other than CONTROLLER_STATE_STARTED, shows "connect".
        connectButton.setText(session.controller != null && session.controller.getState() == PoaConst.CONTROLLER_STATE_STARTED ? "disconnect" : "connect");
        connectButton.setOnClickListener(new ConnectClickListener(this, session, connectButton));

        Button lockButton = new Button(context);
        // The label stays "lock" whatever the session's locked flag holds.
        lockButton.setText("lock");
        lockButton.setOnClickListener(new ChannelLockClickListener(this, session, lockButton));

        row.addView(label);
        row.addView(connectButton);
        row.addView(lockButton);
        return row;
    }
}
