package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void stringReadByNumericIdIsTheOneItsNameGives() {
        Context context = RuntimeEnvironment.getApplication();
        // CustomReading shows getString(2131821726) when a chat call fails.
        assertEquals(R.string.toast_chat_failed, 2131821726);
        assertEquals("The chat could not be reached. Please try again.", context.getString(2131821726));
        assertEquals(context.getString(R.string.toast_chat_failed), context.getString(2131821726));
    }
}
