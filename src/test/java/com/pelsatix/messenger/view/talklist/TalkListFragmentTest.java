package com.pelsatix.messenger.view.talklist;

import static org.junit.Assert.assertTrue;

import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.dao.SyncRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TalkListFragmentTest {

    @Test
    public void signedInUserSeesHerTalksFromTheServer() throws Exception {
        TalkListFragment list = (TalkListFragment) StubServer.current(StubServer.signIn("alice", "alice-pass1"));
        List<String> talks = Arrays.asList("Bob Brown", "Carol Chen", "Project Room");
        StubServer.waitFor(() -> names(list).containsAll(talks));
        assertTrue(names(list).containsAll(talks));
    }

    private static List<String> names(TalkListFragment list) {
        List<SyncRecord> rows = list.talkAdapter.talks;
        return rows == null ? Arrays.asList() : rows.stream().map(SyncRecord::getPath).collect(Collectors.toList());
    }
}
