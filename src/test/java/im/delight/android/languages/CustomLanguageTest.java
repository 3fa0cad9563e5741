package im.delight.android.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomLanguageTest {

    @Test
    public void setLanguageGivesAContextInThatLanguageAndEmptyKeepsIt() {
        ContextWrapper base = new ContextWrapper(RuntimeEnvironment.getApplication());

        ContextWrapper turkish = CustomLanguage.setLanguage(base, "tr");
        assertEquals("tr", turkish.getResources().getConfiguration().getLocales().get(0).getLanguage());

        ContextWrapper british = CustomLanguage.setLanguage(base, "en-rGB");
        assertEquals(new Locale("en", "GB"), british.getResources().getConfiguration().getLocales().get(0));

        assertSame(base, CustomLanguage.setLanguage(base, ""));
    }
}
