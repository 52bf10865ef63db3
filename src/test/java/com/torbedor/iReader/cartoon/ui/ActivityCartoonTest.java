package com.torbedor.iReader.cartoon.ui;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.cartoon.CartoonUtils;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 打开一本漫画的收费章: 阅读页向服务端查这一话的计费, 没买就在页上显示购买页(章节名、价格、购买) */
@RunWith(RobolectricTestRunner.class)
public class ActivityCartoonTest {

    @Test
    public void unboughtChapterShowsThePurchaseView() throws Exception {
        URL.useServer(StandInServer.start());
        int bookId = 5000000 + (int) (System.nanoTime() % 1000000);
        int chapter = CartoonBackend.FREE_CHAPTERS + 2;

        // 从当前界面(书架之类)打开
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        CartoonUtils.startCartoonActivity(bookId, chapter, 1, false, 0);
        Intent intent = nextStarted();
        assertEquals(ActivityCartoon.class.getName(), intent.getComponent().getClassName());
        ActivityCartoon activity = Robolectric.buildActivity(ActivityCartoon.class, intent).setup().get();

        String price = "价格：" + (double) CartoonBackend.CHAPTER_PRICE;
        waitUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains(price));
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("第" + chapter + "话"));
        assertTrue(texts.toString(), texts.contains(activity.getString(com.chaozh.iReaderFree.R.string.cartoon_sale_buy)));
        assertTrue(CartoonBackend.FEE_REQUESTS.contains(bookId + "|" + chapter));
    }
}
