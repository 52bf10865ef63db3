package com.dalralia.ireadersdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataApiTest {

    @Test
    public void coverAddressFollowsBookType() {
        assertEquals(DataApi.URL_VOICE_COVER + "123&type=2", DataApi.getBookImageUrl(26, 123));
        assertEquals(DataApi.URL_VOICE_COVER + "5&type=1", DataApi.getBookImageUrl(27, 5));
        assertEquals(DataApi.URL_COVER_DOWNLOAD + "11761134", DataApi.getBookImageUrl(24, 11761134));
        assertEquals("", DataApi.getBookImageUrl(28, 0));
    }

    @Test
    public void withoutProviderTheDefaultBooksComeInReverse() {
        ArrayList<Book> books = DataApi.getAllBooks(RuntimeEnvironment.getApplication());
        assertEquals(7, books.size());
        assertEquals("11662505", books.get(0).bookId);
        assertEquals(DataApi.URL_COVER_DOWNLOAD + "11164815", books.get(5).bookPic);
    }
}
