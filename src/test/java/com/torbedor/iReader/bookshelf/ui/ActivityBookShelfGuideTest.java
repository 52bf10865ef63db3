/*
 * Starts ActivityBookShelf under Robolectric and checks which guide flags GuideManager records:
 * once for a clean install, and once after seeding an older version string with category selection
 * off. Each test first asserts that hasShownGuide is false, so the flag it then finds must have
 * been written by the activity's create.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;

import app.guide.GuideManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Guide flags recorded when the reader starts (ActivityBookShelf.initGuide): a first start records
 * a new user, so new-user guides show and old-user guides are switched off for good; an upgrade
 * with category selection off records an old user.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityBookShelfGuideTest {

    @Test
    public void firstStartRecordsNewUserGuides() {
        assertFalse(GuideManager.hasShownGuide());
        Robolectric.buildActivity(ActivityBookShelf.class).create();

        assertTrue(GuideManager.hasShownGuide());
        assertTrue(GuideManager.isNewUserRecorded());
        assertTrue(GuideManager.shouldShowGuide(GuideManager.guideNew1Key, GuideManager.guideCode1001));
        // The old-user guide is refused while its SPHelperTemp key reads true, which is the state
        // the start left it in, as the next line checks.
        assertFalse(GuideManager.shouldShowGuide(GuideManager.guideOld18Key, GuideManager.guideCode1002));
        assertTrue(SPHelperTemp.getInstance().getBoolean(GuideManager.guideOld18Key, false));
        // 看过的引导不再出现, 没看过的照常
        SPHelperTemp.getInstance().setBoolean(GuideManager.READ_MORE_KEY, true);
        // isGuideShown turns false once the key is true, and an unset key gives true, so it
        // answers whether a guide may still show.
        assertFalse(GuideManager.isGuideShown(GuideManager.READ_MORE_KEY));
        assertTrue(GuideManager.isGuideShown(GuideManager.guideReadBottomMenuKey));
    }

    @Test
    public void upgradeWithoutCategorySelectionRecordsOldUser() {
        // Seeding a version string before create makes this start an upgrade rather than a first
        // start.
        SPHelper.getInstance().setString("iReader_version", "1.0");
        SPHelper.getInstance().setBoolean("select_category_switch", false);
        assertFalse(GuideManager.hasShownGuide());
        Robolectric.buildActivity(ActivityBookShelf.class).create();

        assertTrue(GuideManager.hasShownGuide());
        assertFalse(GuideManager.isNewUserRecorded());
        // The reverse of the first test: guideCode1002 guides show and guideCode1001 guides do
        // not.
        assertTrue(GuideManager.shouldShowGuide(GuideManager.guideOld19Key, GuideManager.guideCode1002));
        assertFalse(GuideManager.shouldShowGuide(GuideManager.guideNew2Key, GuideManager.guideCode1001));
    }
}
