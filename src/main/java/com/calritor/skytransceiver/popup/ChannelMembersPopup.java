/*
 * Popup activity that lists the members of the current PTT context, with a search box, a clear
 * button and a close button. It registers popupHandler with PTTContextManager in onCreate and
 * onResume and removes it in finish. When a popup started with REQUEST_GROUP_CALL returns OK,
 * onActivityResult creates the group channel and shows a waiting dialog, unless a group channel is
 * already connected or the lock status is locked-by-me or locking. A search that finds no one
 * opens a one-button alert, and when that alert returns OK the search is cleared and the full list
 * reloaded.
 */
package com.calritor.skytransceiver.popup;

import com.zalmemex.tblock.poa.core.PoaConst;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.R;
import com.calritor.skytransceiver.core.PTTContext;
import com.calritor.skytransceiver.core.PTTContextManager;
import com.calritor.skytransceiver.service.PlayerService;
import com.calritor.skytransceiver.util.FileLogger;

import java.util.List;
import java.util.Locale;

public class ChannelMembersPopup extends RootPopupActivity implements View.OnClickListener
{
    private TextView titleView;

    /**
     * Static so popupGroupConnectFail and outside code can reach the latest popup; onDestroy
     * clears it only while it still points at this instance, so a newer popup's value survives.
     */
    public static Context context;

    private Button closeButton;
    
    private Button clearButton;
    
    private ListView memberListView;
    
    ChannelMembersAdapter memberAdapter;    

    private EditText searchEdit;
    
    Button searchButton;   

    /**
     * Current PTT context, fetched in onCreate; every member, server-info and group-channel call
     * in this popup goes through it.
     */
    PTTContext pttContext2;

	private String groupId;
    private String groupName;
    
    public static final int REQUEST_GROUP_CALL = 1;
    
    public static final int REQUEST_EXISTS_USER = 2;    
    
    ProgressDialog progressDialog = null;
    
    /**
     * Cleared whenever the REQUEST_GROUP_CALL popup returns, whether it was confirmed or
     * cancelled.
     */
    boolean groupCallPending = false;
    
    Handler popupHandler = new ChannelMembersHandler(this);
    
    /**
     * Refresh Member List
     */
    final void refreshMemberList()
    {
        // Redraws the existing adapter only; unlike updateMemberList, it neither rereads the
        // member list nor builds a new adapter.
        memberAdapter.notifyDataSetChanged();
    }    
    
    /**
     * Set group info when call it is initialized
     * 
     * @param groupId
     * @param groupName
     */
    final void setGroupInfo(String groupId, String groupName)
    {
    	// Stores the id and name that are used to create the group after confirmation and shown in
    	// the waiting message.
    	this.groupId = groupId;
    	this.groupName = groupName;
    }    

    @Override
    public void finish()
    {
        Logger.info(this.getClass().getSimpleName(), "finish");

        // Removes the handler before finishing so the manager's messages stop reaching this popup.
        PTTContextManager.getInstance().setPopupHandler(null);

        super.finish();
    }   
    
    /**
     * ProgressDialog 를 해제
     */
    public void hideProgress()
    {
        if(progressDialog!=null)
        {
            // A failed dismiss is logged rather than thrown, and the field then still points at
            // that dialog.
            try 
            {
            	progressDialog.dismiss();
            	progressDialog = null;
            } 
            catch (Exception e) 
            {
            	Logger.error(getClass().getSimpleName(), "hideProgress Exception", e);
            }
        }
    }    

    public void notExistsUserPopup()
	{
		Intent noUsersPopup = new Intent(this, OneButtonAlertPopup.class);
		noUsersPopup.putExtra("message", getString(R.string.not_exists_user_message));
		// Started for a result so that closing the alert with OK reaches onActivityResult with
		// REQUEST_EXISTS_USER.
		startActivityForResult(noUsersPopup, REQUEST_EXISTS_USER);
	} 

    
    /**
     * 팝업으로부터 수신되는 정보를 처리.
     *
     * popup 을 통해서 수신되는 data 를 처리한다.
     *
     * @param requestCode 식별자
     * @param resultCode 처리 결과
     * @param data 수신된 데이터
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug(getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code is ignored.
        if (resultCode == Activity.RESULT_OK)
        {
        	switch (requestCode) 
        	{
        		case REQUEST_GROUP_CALL:   
        		{            	
	            	// The pending flag is reset before the checks, so a rejected request does not
	            	// leave it set.
	            	groupCallPending = false;
	            	
	        		int lockStatus = pttContext2.getCurrentLockStatus();
	        		
	        		// 잠금 상태 1703, 1701 에서는 그룹을 생성하지 않고 알림도 띄우지 않는다.
	        		if(pttContext2.getGroupChannel().isGroupChannelConnected() || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME || lockStatus == PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING) 
	        		{
	        			// Only a connected group channel with a lock status that is neither of
	        			// those two values reaches the alert, and it names the user of the channel
	        			// that is already connected.
	        			if(lockStatus != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKED_BY_ME && lockStatus != PoaConst.RTCP_MESSAGE_HANDLER_STATUS_LOCKING) 
	        			{
		            		popupGroupConnectFail(getString(R.string.alert_group_connect_fail, pttContext2.getGroupChannel().getGroupChannelUserName()));
	        			}
	        		}
	        		else 
	        		{  
                        FileLogger.write("CREATE_GROUP_CHANNEL", "click create group");

	    	    		// Uses the id and name from setGroupInfo; cancelling the waiting dialog
	    	    		// that follows goes to ChannelMembersCancelListener.
	    	    		pttContext2.getGroupChannel().createGroup(groupId, groupName);
	    	    		showProgress();
	        		}        	        
        			
        			break;
        		}
        		case REQUEST_EXISTS_USER:
        		{
            		// Resets the search text and reloads the full member list after the no-user
            		// alert closes.
            		searchEdit.setText("");
	        		updateMemberList();
        			break;
        		}            		
        	}
        }
        else if (resultCode == Activity.RESULT_CANCELED) 
        {
        	switch (requestCode) 
        	{
        		case REQUEST_GROUP_CALL: 
        		{
	            	// A cancelled no-user alert needs nothing; only a cancelled group call resets
	            	// the flag.
	            	groupCallPending = false;
        			break;
        		}
        	}        	
        }
    }    
    
    /**
     * 각 button 들을 클릭시 처리
     * @param v
     */
    @Override
    public void onClick(View v)
    {
        Logger.debug(getClass().getSimpleName(), "onClick");

        switch(v.getId())
        {
            case R.id.btnClose:
            {
                this.finish();
                
                break;
            }
            case R.id.btnScan:
            {        	
            	// Empties the context's member list and the search text, then calls
            	// sendPlayerInfo2 on the context's player; the list view is not rebuilt here.
            	pttContext2.getMemberInfoList().clearMemberInfo();
            	searchEdit.setText("");
            	pttContext2.player.sendPlayerInfo2(pttContext2);
            	
            	break;
            }
            case R.id.btnSearch:
            {
                String searchStr = searchEdit.getText().toString();
                
                // An empty query shows the full list without an alert; otherwise searchMember
                // filters with the server info's userId, and an empty result opens the no-user
                // alert.
                if (searchStr == null || searchStr.length() <= 0)
                {
                    updateMemberList();
                }
                else
                {
                	updateMemberList(pttContext2.getMemberInfoList().searchMember(searchStr, pttContext2.getServerInfo().userId));
                }
                
                break;
            }
        }
    }
    
    /**
     * 팝업을 생성.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Logger.info(getClass().getSimpleName(), "onCreate");
        
        // Registered first, so the manager's messages reach this popup from creation on.
        PTTContextManager.getInstance().setPopupHandler(popupHandler);
		context = this;

    	//팝업 뒤의 배경을 어둡게 해준다.
    	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    	layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	// dimAmount runs from 0 for no dimming to 1 for black, so 0.65 darkens the window behind
    	// strongly.
    	layoutParams.dimAmount = 0.65f;
    	getWindow().setAttributes(layoutParams);

        //setLocale
        Locale locale = new Locale(PlayerService.lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
               
        setContentView(R.layout.popup_channel_members);
        
        titleView = (TextView)findViewById(R.id.titleImg);
                
        closeButton = (Button)findViewById(R.id.btnClose);        
        memberListView = (ListView)findViewById(R.id.memberListView);

        clearButton = (Button)findViewById(R.id.btnScan);
        searchEdit = (EditText)findViewById(R.id.editMember);
        searchButton = (Button)findViewById(R.id.btnSearch); 
        
        closeButton.setOnClickListener(this);        
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this); 
        
        searchButton.setEnabled(false);
        
        // The context must be set before updateMemberList, which reads its member list.
        pttContext2 = PTTContextManager.getInstance().getCurrentPTTContext();        
        updateMemberList();
        
        // Redraws the adapter that updateMemberList has just built.
        refreshMemberList();
        
    	// 멤버 리스트 클릭시 리스너
    	memberListView.setOnItemClickListener(new ChannelMemberClickListener(this));
    	
        searchEdit.addTextChangedListener(new MemberSearchWatcher(this));
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Logger.info(getClass().getSimpleName(), "onDestroy");

        if (context == this)
        {
            context = null;
        }
        
    }    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        Logger.info(this.getClass().getSimpleName(), "onResume");
        
        // Registered again on each resume in case the manager's handler was replaced or cleared
        // while this popup was in the background.
        PTTContextManager.getInstance().setPopupHandler(popupHandler);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        Logger.info(this.getClass().getSimpleName(), "onStart");

    }

    public void popupGroupConnectFail(String message)
    {
		try 
		{
		    // Starts the alert from the static context with FLAG_ACTIVITY_NEW_TASK, which Android
		    // requires when that context is not an activity; an AndroidRuntimeException is printed
		    // and swallowed.
		    Intent waitingPopup = new Intent(context, OneButtonAlertPopup.class);
		    waitingPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    waitingPopup.putExtra("message", message);
		    context.startActivity(waitingPopup);
		} 
		catch (AndroidRuntimeException e) 
		{
		    e.printStackTrace();
		}    	
    } 

    public void showProgress()
    {
        showProgress(this);
    }
    
    public void showProgress(Context context)
    {
        try
        {
        	// Dismisses any earlier dialog so only one is held.
        	hideProgress();
            
            progressDialog = new ProgressDialog(context);
            // The message names the group from setGroupInfo; Back cancels the dialog through
            // ChannelMembersCancelListener, while a touch outside does not dismiss it.
            progressDialog.setMessage(getString(R.string.group_waiting_announce, groupName));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new ChannelMembersCancelListener(this));
            progressDialog.show();
        }
        catch(Exception e)
        {
        	Logger.error(getClass().getSimpleName(), "showProgress contex : " + context, e);
        }
    }   
    
    public void updateMemberList()
	{
    	try 
    	{
    		// Builds a new adapter over the context's full member list each time and jumps to the
    		// top; unlike the overload below, an empty list opens no alert.
    		memberAdapter = new ChannelMembersAdapter(this, this, pttContext2.getMemberInfoList().getMemberList());
    		memberListView.setAdapter(memberAdapter);
    		memberListView.setSelection(0);
		    memberAdapter.notifyDataSetChanged();
		} 
    	catch (Exception e)
		{
			Logger.error(getClass().getSimpleName(), "updateMemberList Exception", e);
		}
	}
	
	public void updateMemberList(List memberList)
	{
		try 
		{
			memberAdapter = new ChannelMembersAdapter(this, this, memberList);
			memberListView.setAdapter(memberAdapter);
			memberListView.setSelection(0);
		    memberAdapter.notifyDataSetChanged();
		    
		    // An empty result, such as a search that matches no one, opens the no-user alert; a
		    // null list throws here and the error is only logged.
		    if (memberList.size() <= 0)
		    {
		    	notExistsUserPopup();
		    }
		} 
		catch (Exception e) 
		{
			Logger.error(getClass().getSimpleName(), "updateMemberList Exception", e);
		}
	}      
}
