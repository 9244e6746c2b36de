/*
 * Callbacks for group sessions: notices, invitations, cancellations, and the results of invite,
 * cancel, bye, create-group and acknowledgement requests. Every callback carries a user id, most
 * carry a channel and a join session id, and response callbacks add a result code, usually with an
 * error text.
 */
package com.zalmemex.tblock.poa.core.listener;

public interface OnGroupListener { 
	
	public void OnNotify(String channel, int type, int joinSessionId, String joinedUserId, String groupId);
	public void OnInvited(String channel, String inviter_id, String inviter_name, int member_joinSessionId);
	public void OnReponseCancel(String channel, String myId , int result_code, int joinSessionId, String error);
	public void OnCanceled(String userId, String channel, String userName, int joinSessionId);
	public void OnResponseInvite(String myid, String channel, int result_code, int joinSessionId, String errorMessage);
	public void OnResponseBye(String v_server_ip, String myId, int result_code);
	public void OnResponseCreateGroup(String groupId, String myId , int result, int joinSessionId, String error);
	public void OnAck(String sessionKey, String nickName, String invitedUserId, int policy_group_id, String group_created_time, int result_code, String error);
	

}
