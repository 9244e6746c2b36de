package com.calritor.skytransceiver.member;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The channel's member list: me first, then callers, then the waiting, each by name; a search
 * matches id or name in any case and leaves me out.
 */
public class MemberInfoListTest {

    private static List<String> ids(List members) {
        List<String> ids = new ArrayList<String>();
        for (Object m : members) ids.add(((MemberInfo) m).userId);
        return ids;
    }

    @Test
    public void membersAreListedByStatusThenNameAndSearchedWithoutMe() {
        MemberInfoList list = new MemberInfoList();
        list.addMemberInfo("dave", "Dave", MemberInfoList.MEMBER_STATUS_WATING);
        list.addMemberInfo("bob", "Bob", MemberInfoList.MEMBER_STATUS_WATING);
        list.addMemberInfo("carol", "Carol", MemberInfoList.MEMBER_STATUS_CALLING);
        list.addMemberInfo("alice", "Alice", MemberInfoList.MEMBER_STATUS_MY);
        // a second add updates the entry in place
        list.addMemberInfo("bob", "Bobby", MemberInfoList.MEMBER_STATUS_CALLING);

        assertEquals(java.util.Arrays.asList("alice", "bob", "carol", "dave"), ids(list.getMemberList()));
        assertEquals("Bobby", list.getMemberName("bob"));

        assertEquals(java.util.Arrays.asList("bob", "carol"), ids(list.searchMember("O", "alice")));

        list.deleteMemberInfo("carol");
        assertEquals(java.util.Arrays.asList("alice", "bob", "dave"), ids(list.getMemberList()));
    }
}
