/*
 * Shows a two-page font picker, Chinese on page 0 and English on page 1. Each page lists
 * downloadable and locally registered fonts and lets the user download, pause or apply one,
 * writing the choice into the reading config through configChanger. setupView builds the views and
 * resets selections that point at missing files. On the first onResume the pager adapter is
 * created; each page's ListView is filled from buildFontList, and a FontDownloadTask whose
 * listener rebuilds the list when the fetch ends. Taps in a row go to applyFontFamily or saveFont,
 * or toggle the download, and onItemUpdated pushes progress into the matching visible row.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.Map;

import app.util2.BitmapUtil;
import app.util2.FontUtil;

import app.core.FontManager;

import download.DownloadInfo2;
import download.FontDownloadTask;

import download.AutoDownloadFlags;


import font.FontNameCodec;

public class ActivityAllFont extends ActivityPluginBase {
      /**
       * Stored as the English family to mean the English page uses the Chinese font;
       * getCurrentFontFamily(1) also returns it whenever the stored English family equals the
       * Chinese one.
       */
      public static final String FOLLOW_CHINESE_NAME = "跟随中文";
      /**
       * Stored as the Chinese family when no usable font file is set; buildFontList skips map
       * entries with this name because its synthetic first row already stands for it.
       */
      public static final String DEFAULT_FONT_NAME = "系统默认";
      /**
       * Ten dp converted to pixels in setupView; list side padding uses half of it, and divider
       * height and icon top/bottom margins use all of it, so it must be set before any page is
       * instantiated.
       */
      public int margin;
      /**
       * Reads the clicked view's tag as a decimal string and passes it to loadFontTask as the page
       * mode; null or non-digit tags do nothing, and a digit string too large for an int throws
       * NumberFormatException, which is caught and ignored.
       */
      public View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  Object tag = v.getTag();
                  String postfix = tag == null ? null : tag.toString();
                  if (postfix == null || !TextUtils.isDigitsOnly(postfix)) {
                        return;
                  }
                  try {
                        // loadFontTask treats 0 as the Chinese page and every other value as the
                        // English page.
                        loadFontTask(Integer.decode(postfix));
                  } catch (NumberFormatException e) {

                  }
            }
      };
      public SlidingTabStrip tabStrip;
      public FontPagerAdapter pagerAdapter;
      public ZYViewPager viewPager;
      public ViewStub wifiTipStub;
      public RelativeLayout rootLayout;
      public ConfigChanger configChanger;
      public View headerView;
      /**
       * Index of the visible page, updated by tab clicks and page selection; onResume uses it to
       * decide which page's list to recheck.
       */
      public int currentPage;
      /**
       * Icon name of the Chinese font in use, written by isInUse when a page 0 row matches; the
       * English follow row reuses it, so it only reflects rows already bound on page 0.
       */
      public String lastFilePath;
      /**
       * Icon URL paired with lastFilePath, written and read the same way.
       */
      public String lastIconUrl;

      /**
       * Resets each stored family to its default when the font directory is gone, or when the
       * current family has no entry in FontManager's name-to-path map or that path no longer
       * exists; for example a Chinese family whose file was deleted falls back to
       * DEFAULT_FONT_NAME.
       */
      private void initFontSelection() {
            if (!FILE.isDirExist(PATH.getFontDir())) {
                  configChanger.fontFamilyTo(DEFAULT_FONT_NAME, 0);
                  configChanger.fontFamilyTo(FOLLOW_CHINESE_NAME, 1);
                  return;
            }
            ArrayMap<String, String> chineseFontMap = FontManager.getInstance().getFontMap(0);
            String chineseFontName = getCurrentFontFamily(0);
            // When the English family reads as FOLLOW_CHINESE_NAME it is never a map key, so this
            // rewrites the same value.
            if (chineseFontMap == null || !chineseFontMap.containsKey(chineseFontName) || !FILE.isExist(chineseFontMap.get(chineseFontName))) {
                  configChanger.fontFamilyTo(DEFAULT_FONT_NAME, 0);
            }
            ArrayMap<String, String> englishFontMap = FontManager.getInstance().getFontMap(1);
            // Runs after any Chinese reset, so the comparison inside getCurrentFontFamily(1)
            // already sees the updated Chinese family.
            String englishFontName = getCurrentFontFamily(1);
            if (englishFontMap == null || !englishFontMap.containsKey(englishFontName) || !FILE.isExist(englishFontMap.get(englishFontName))) {
                  configChanger.fontFamilyTo(FOLLOW_CHINESE_NAME, 1);
            }
      }

      @Override
      public void onAttachedToWindow() {
            super.onAttachedToWindow();
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
      }

      /**
       * Relies on setupView having assigned viewPager and tabStrip. Later resumes recheck only the
       * current page: if the font directory was removed both families are reset but only this
       * page's list is rebuilt; if this page's font is not ready only its family is reset and
       * rebuilt.
       */
      @Override
      public void onResume() {
            super.onResume();
            if (pagerAdapter == null) {
                  pagerAdapter = new FontPagerAdapter(2);
                  viewPager.setAdapter(pagerAdapter);
                  tabStrip.setViewPager(viewPager);
                  currentPage = 0;
            } else {
                  // Maps the page to the download file type (page 0 to 1, page 1 to 7); fileType
                  // below holds the 0/1 mode, not a download type.
                  int curType = currentPage == 0 ? 1 : 7;
                  int fileType = currentPage == 0 ? 0 : 1;
                  if (!FILE.isDirExist(PATH.getFontDir())) {
                        applyDefaultFont(0);
                        applyDefaultFont(1);
                        // buildFontList recreates the missing font directory before listing.
                        updateAdapterList(buildFontList(fileType), fileType);
                  } else if (!FontUtil.isCurrentFontReady(curType)) {
                        applyDefaultFont(fileType);
                        updateAdapterList(buildFontList(fileType), fileType);
                  }
            }
      }

      @Override
      public void setupView() {
            margin = Util.dipToPixel(getApplicationContext(), 10);
            setContentView(R.layout.font_manager);
            TitleBar topBar = findViewById(R.id.public_title);
            topBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
            topBar.setNavigationOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        finish();
                  }
            });
            topBar.setImmersive(isTransparentStatusBarAble());
            topBar.setTitle(R.string.title_font);
            rootLayout = findViewById(R.id.rl_root);
            headerView = findViewById(R.id.rl_header);
            headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            // The tip shows at most once per process, because the static flag is cleared when it
            // appears, and only when at least one auto-download entry of type 1 or 7 has status 1.
            if (AutoDownloadFlags.showAutoDownloadTip) {
                  ArrayList<DownloadInfo2> fonts = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
                  int fontsSize = fonts == null ? 0 : fonts.size();
                  boolean needShowFontAutoDownload = false;
                  for (int i = 0; i < fontsSize; i++) {
                        int fontStatus = fonts.get(i).downloadInfo.status;
                        if (fontStatus == 1) {
                              needShowFontAutoDownload = true;
                        }
                  }
                  fonts = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
                  fontsSize = fonts == null ? 0 : fonts.size();
                  for (int i = 0; i < fontsSize; i++) {
                        int fontStatus = fonts.get(i).downloadInfo.status;
                        if (fontStatus == 1) {
                              needShowFontAutoDownload = true;
                        }
                  }
                  if (needShowFontAutoDownload) {
                        AutoDownloadFlags.showAutoDownloadTip = false;
                        wifiTipStub = findViewById(R.id.font_wifi_auto_download_viewstub);
                        // The close button lives in the stub's layout, so it can only be found
                        // after inflate.
                        wifiTipStub.inflate();
                        ImageView autoDownloadClose = findViewById(R.id.font_wifi_auto_download_colse_botton);
                        autoDownloadClose.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                    wifiTipStub.setVisibility(View.GONE);
                              }
                        });
                  }
            }
            // Must exist before initFontSelection, which writes through it.
            configChanger = new ConfigChanger();
            initFontSelection();
            tabStrip = findViewById(R.id.sliding_tab);
            viewPager = findViewById(R.id.fm_view_pager);
            tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
                  @Override
                  public void onTabClick(int position) {
                        currentPage = position;
                        viewPager.setCurrentItem(position);
                  }
            });
            // Keeps currentPage in step with swipes as well as tab clicks, and logs one event per
            // page shown.
            tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
                  @Override
                  public void onPageSelected(int position) {
                        currentPage = position;
                        if (position == 0) {
                              BEvent.event("font.Chinese");
                        } else {
                              BEvent.event("font.English");
                        }
                  }
            });
            // Clears the cached in-use icon so the follow row starts without a stale icon until a
            // page 0 row is bound.
            lastFilePath = "";
            lastIconUrl = "";
      }

      /**
       * Merges the download manager's entries of the page's file type with FontManager's fonts for
       * the mode. An entry whose path is in the reversed map gets status 4 and is removed from the
       * map, so leftovers are fonts with no list entry and become type 4096 rows. Entries under
       * the download root are dropped from the manager and omitted. For example, list [A at a, B
       * under root] with map {a:A, c:C} yields [default row, A, C].
       */
      private ArrayList<DownloadInfo2> buildFontList(int mode) {
            DownloadInfo2 followItem;
            String selection;
            int fileType;
            fileType = mode == 0 ? 1 : 7;
            // Fonts in the missing directory are gone, so both families are reset along with
            // recreating it.
            if (!FILE.isDirExist(PATH.getFontDir())) {
                  FILE.createDir(PATH.getFontDir());
                  configChanger.fontFamilyTo(DEFAULT_FONT_NAME, 0);
                  configChanger.fontFamilyTo(FOLLOW_CHINESE_NAME, 1);
            }
            ArrayList<DownloadInfo2> localFonts = FileDownloadManager.getInstance().getFilePropertys(fileType);
            ArrayMap<String, String> localFontMap = reverseFontMap(mode);
            ArrayList<DownloadInfo2> fonts = new ArrayList<>();
            ArrayList<DownloadInfo2> filterFonts = new ArrayList<>();
            int size = localFonts == null ? 0 : localFonts.size();
            if (size > 0) {
                  for (int i = 0; i < size; i++) {
                        DownloadInfo2 s = localFonts.get(i);
                        if (localFontMap != null && !localFontMap.isEmpty()) {
                              if (localFontMap.containsKey(s.downloadInfo.filePathName)) {
                                    s.downloadInfo.status = 4;
                                    localFontMap.remove(s.downloadInfo.filePathName);
                              }
                        }
                        // Entries stored under the download root are removed from the manager
                        // instead of being shown.
                        if (s.downloadInfo != null && s.downloadInfo.filePathName != null && s.downloadInfo.filePathName.startsWith(FileDownloadConfig.DOWNLOAD_ROOT_PATH)) {
                              FileDownloadManager.getInstance().removeTask(s.downloadInfo.filePathName);
                        } else {
                              filterFonts.add(s);
                        }
                  }
            }
            if (!filterFonts.isEmpty()) {
                  fonts.addAll(filterFonts);
            }
            // installed fonts that have no entry in the download list
            if (localFontMap != null && !localFontMap.isEmpty()) {
                  for (Map.Entry<String, String> pair : localFontMap.entrySet()) {
                        String fontName = pair.getValue();
                        String fontPath = pair.getKey();
                        // The default entry is already represented by the synthetic first row;
                        // ArrayMap iterates in key hash order, so these rows need not follow
                        // insertion order.
                        if (DEFAULT_FONT_NAME.equals(fontName)) {
                              continue;
                        }
                        // Type 4096 marks rows built here; their click applies the font by name
                        // and never touches the download manager.
                        DownloadInfo2 localItem = new DownloadInfo2(4096, fontPath, "", "", "", "", 0.0, fontName, false);
                        localItem.downloadInfo.status = 4;
                        fonts.add(localItem);
                  }
            }
            selection = mode == 0 ? DEFAULT_FONT_NAME : FOLLOW_CHINESE_NAME;
            // The empty path makes fontNameOf fall back to this row's name, so isInUse compares
            // the name with the current family directly.
            followItem = new DownloadInfo2(4096, "", "", "", "", "", 0.0, selection, false);
            followItem.downloadInfo.status = 4;
            fonts.add(0, followItem);
            return fonts;
      }

      /**
       * Shows a cancelable progress dialog, then starts a font list fetch for the page: mode 0
       * requests type 1 and any other mode type 7. FontDownloadListener hides the dialog when the
       * result is 0 or 5.
       */
      private void loadFontTask(int mode) {
            int downLoadFontType;
            int requestType;

            if (mode == 0) {
                  downLoadFontType = 0;
            } else {
                  downLoadFontType = 1;
            }
            APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressCallback() {
                  @Override
                  public void onCancel(Object data) {
                        // Reads the field when cancel is pressed, so it cancels whichever task was
                        // started last.
                        FontDownloadTask task = downloadTask;
                        if (task != null) {
                              task.cancel();
                        }
                  }
            }
                                   , null);

            // Replaces the previous task reference; instantiateItem calls this once per new page,
            // so only the latest task stays reachable for cancel.
            downloadTask = new FontDownloadTask(new FontDownloadListener(downLoadFontType));
            if (downLoadFontType != 0) {
                  requestType = 7;
            } else {
                  requestType = 1;
            }
            downloadTask.load(requestType);
      }

      /**
       * Reads the stored family from the read config. Empty Chinese gives DEFAULT_FONT_NAME; empty
       * English, or English equal to the current Chinese family, gives FOLLOW_CHINESE_NAME, e.g.
       * Chinese A and English A read back as A and FOLLOW_CHINESE_NAME.
       */
      private String getCurrentFontFamily(int mode) {
            String fontFamily;
            if (mode == 0) {
                  fontFamily = ConfigMgr.getInstance().getReadConfig().mFontFamily;
                  if (TextUtils.isEmpty(fontFamily)) {
                        fontFamily = DEFAULT_FONT_NAME;
                  }
            } else {
                  fontFamily = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
                  if (TextUtils.isEmpty(fontFamily) || fontFamily.equals(getCurrentFontFamily(0))) {
                        fontFamily = FOLLOW_CHINESE_NAME;
                  }
            }
            return fontFamily;
      }

      /**
       * FontManager's map is keyed by font name with file paths as values; this returns a new
       * path-to-name map, never null, so buildFontList can look up and remove by path without
       * changing FontManager's map. If two names share a path only one survives.
       */
      private ArrayMap<String, String> reverseFontMap(int mode) {
            ArrayMap<String, String> sourceMap = FontManager.getInstance().getFontMap(mode);
            ArrayMap<String, String> reversedMap = new ArrayMap<>();
            if (sourceMap == null || sourceMap.isEmpty()) {
                  return reversedMap;
            }
            for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
                  reversedMap.put(entry.getValue(), entry.getKey());
            }
            return reversedMap;
      }

      // refreshes the progress of the visible row showing the same file
      @Override
      public void onItemUpdated(DownloadInfo2 item) {
            // Only attached rows are scanned, so rows scrolled off screen get their state on the
            // next getView; the search stops at the first row, on either page, whose file path
            // matches.
            if (null != item && item.fileType != 1 && item.fileType != 7) {
                  return;
            }
            int listCount = pagerAdapter.getCount();
            for (int j = 0; j < listCount; j++) {
                  ListView listView = pagerAdapter.getListView(j);
                  if (listView == null) {
                        continue;
                  }
                  int count = listView.getChildCount();
                  for (int k = 0; k < count; k++) {
                        View v = listView.getChildAt(k);
                        Object obj = v.getTag();
                        if (obj != null && obj instanceof ItemHolder) {
                              ItemHolder holder = (ItemHolder) obj;
                              if (holder.item != null && holder.item.downloadInfo.filePathName.equals(item.downloadInfo.filePathName)) {
                                    holder.updateProgress();
                                    return;
                              }
                        }
                  }
            }
      }

      /**
       * Adapter data and notify must run on the UI thread; if the page's ListView does not exist
       * yet, getAdapterAt returns null and the list is dropped.
       */
      private void updateAdapterList(final ArrayList<DownloadInfo2> filterFonts, final int pageType) {
            runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                        final FontListAdapter fontAdapter = pagerAdapter.getAdapterAt(pageType);
                        if (fontAdapter != null) {
                              fontAdapter.setItems(filterFonts);
                              fontAdapter.notifyDataSetChanged();
                        }
                  }
            });
      }

      /**
       * Ignores empty names. Choosing FOLLOW_CHINESE_NAME on the English page stores the current
       * Chinese name, which getCurrentFontFamily(1) then reports as following. Changing the
       * Chinese font while English follows writes the English family too: with both A and the user
       * picking B, English becomes B first, then Chinese B, so English still reads as following.
       */
      private void applyFontFamily(String fontName, int mode) {
            if (TextUtils.isEmpty(fontName)) {
                  return;
            }
            if (configChanger == null) {
                  configChanger = new ConfigChanger();
            }
            String tempName = fontName;
            if (mode == 1 && tempName.equals(FOLLOW_CHINESE_NAME)) {
                  tempName = getCurrentFontFamily(0);
            }
            // Must run before the Chinese family changes below; afterwards the stored English name
            // would no longer match and the follow state would be lost.
            if (mode == 0 && FOLLOW_CHINESE_NAME.equals(getCurrentFontFamily(1))) {
                  configChanger.fontFamilyTo(tempName, 1);
            }
            BEvent.event("mu050102", tempName);
            configChanger.fontFamilyTo(tempName, mode);
            BaseAdapter adapter = pagerAdapter.getAdapterAt(mode);
            if (adapter != null) {
                  adapter.notifyDataSetChanged();
            }
            // The English page's follow row icon and in-use state depend on the Chinese font, so
            // it is refreshed as well.
            if (mode == 0) {
                  BaseAdapter englishAdapter = pagerAdapter.getAdapterAt(1);
                  if (englishAdapter != null) {
                        englishAdapter.notifyDataSetChanged();
                  }
            }
      }

      /**
       * Resets one family only: Chinese to DEFAULT_FONT_NAME, English to FOLLOW_CHINESE_NAME.
       */
      private void applyDefaultFont(int mode) {
            if (mode == 0) {
                  configChanger.fontFamilyTo(DEFAULT_FONT_NAME, 0);
            } else {
                  configChanger.fontFamilyTo(FOLLOW_CHINESE_NAME, 1);
            }
      }

      /**
       * One per page, kept as the tag of that page's ListView; pageType is the 0/1 mode, and items
       * stay null until setItems, giving a count of zero.
       */
      public class FontListAdapter extends BaseAdapter {
            public ArrayList<DownloadInfo2> items;
            public int pageType;

            public FontListAdapter(int isEnglish) {
                  this.pageType = isEnglish;
            }

            @Override
            public int getCount() {
                  return items == null ? 0 : items.size();
            }

            @Override
            public Object getItem(int position) {
                  return items == null ? null : items.get(position);
            }

            @Override
            public long getItemId(int position) {
                  return position;
            }

            /**
             * Recycled rows bring their ItemHolder through the view tag; pageType and views are
             * set again on every call because the same holder can be reused.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                  ItemHolder itemHolder;

                  if (null == convertView) {
                        convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                        itemHolder = new ItemHolder();
                  } else {
                        itemHolder = (ItemHolder) convertView.getTag();
                  }
                  itemHolder.pageType = this.pageType;
                  convertView.setTag(itemHolder);
                  itemHolder.initViews(convertView);
                  itemHolder.bind(items.get(position));

                  return convertView;
            }

            private void setItems(ArrayList<DownloadInfo2> items) {
                  this.items = items;
            }
      }

      /**
       * Holds one row's views and bound item; the row's view tag points here, which is how
       * onItemUpdated finds the row for a file.
       */
      public class ItemHolder {
            public DownloadInfo2 item;
            public TextView nameView;
            public UIDownloadStatuTextView statusView;
            public TextView sizeView;
            public ImageView iconView;
            public int pageType;
            /**
             * Type 4096 rows are applied by name. Status 5 is ignored. Status 4 either only logs
             * when already in use or registers the file with saveFont and applies it. Any other
             * status logs a download event and toggles the transfer for the path.
             */
            public View.OnClickListener clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        if (item == null) {
                              return;
                        }
                        if (item.fileType == 4096) {
                              applyFontFamily(item.name, pageType);
                              ArrayMap<String, String> arrayMap = new ArrayMap<>();
                              arrayMap.put("val", item.name);
                              BEvent.event("use_font", arrayMap);
                              return;
                        }
                        if (item.downloadInfo.status == 5) {
                              return;
                        }
                        final String path = item.downloadInfo.filePathName;
                        if (item.downloadInfo.status == 4) {
                              if (isInUse(item, pageType)) {
                                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                                    arrayMap.put("val", item.name);
                                    BEvent.event("font_in_use", arrayMap);
                              } else {
                                    saveFont(path, pageType);
                                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                                    arrayMap.put("val", item.name);
                                    BEvent.event("use_font", arrayMap);
                              }
                              return;
                        }
                        if (item.downloadInfo.status == 0 || item.downloadInfo.status == 4) {
                              BEvent.event("down_font", item.name);
                        } else if (item.downloadInfo.status == 1) {
                              BEvent.event("suspend_down_font", item.name);
                        } else {
                              BEvent.event("continue_down_font", item.name);
                        }
                        // The font directory must exist before the manager writes into it; if
                        // creating it fails a toast is shown and the status is left unchanged.
                        FILE.createDir(PATH.getFontDir());
                        if (FILE.isDirExist(PATH.getFontDir())) {
                              FileDownloadManager.getInstance().changeStatus(path);
                        } else {
                              APP.showToast(getString(R.string.create_folder_fail));
                        }
                  }
            };

            /**
             * For types 1 and 7 the stored status is reconciled with disk: status 4 with no file
             * becomes -1, status 5 shows 100, an existing file turns the status into 4 with
             * progress 1.0, and otherwise a temp file gives progress from fileSize and
             * currentSize. Type 4096 rows keep progress 0.
             */
            private void bind(DownloadInfo2 item) {
                  this.item = item;
                  if (item == null) {
                        return;
                  }
                  sizeView.setVisibility(View.VISIBLE);
                  double progress = 0.0f;
                  if (item.fileType == 1 || item.fileType == 7) {
                        boolean exist = FILE.isExist(this.item.downloadInfo.filePathName);
                        if (this.item.downloadInfo.status == 4) {
                              if (!exist) {
                                    this.item.downloadInfo.status = -1;
                              }
                        } else if (this.item.downloadInfo.status == 5) {
                              progress = 100.0D;
                        } else if (exist) {
                              this.item.downloadInfo.status = 4;
                              progress = 1.0D;
                        } else if (FILE.isExist(this.item.downloadInfo.tmpFilePath)) {
                              progress = app.download.DownloadInfo2.calcPercent(this.item.downloadInfo.fileSize, this.item.downloadInfo.currentSize);
                        }
                  }
                  updateView(progress);
            }

            /**
             * Sizes the icon to the default typeface bitmap so every row has the same icon box;
             * the status view and the whole row share one click listener.
             */
            private void initViews(View convertView) {
                  iconView = convertView.findViewById(R.id.download_item_Icon);
                  nameView = convertView.findViewById(R.id.download_item_Name);
                  statusView = convertView.findViewById(R.id.tv_download_item_Status);
                  sizeView = convertView.findViewById(R.id.download_item_Size);
                  Bitmap bm = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);
                  iconView.getLayoutParams().width = bm.getWidth();
                  iconView.getLayoutParams().height = bm.getHeight();
                  statusView.setOnClickListener(clickListener);
                  convertView.setOnClickListener(clickListener);
                  LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                  layoutParams.bottomMargin = margin;
                  layoutParams.topMargin = margin;
            }

            /**
             * Sets name, size (hidden when empty), status and icon, then starts loading the remote
             * icon; the isInUse call here also refreshes lastIconUrl and lastFilePath when a page
             * 0 row is in use.
             */
            private void updateView(double progress) {
                  nameView.setText(item.name);
                  if (!TextUtils.isEmpty(item.sizeText)) {
                        sizeView.setVisibility(View.VISIBLE);
                        sizeView.setText(item.sizeText);
                  } else {
                        sizeView.setVisibility(View.GONE);
                  }
                  statusView.setStatus(item.downloadInfo.status, progress, isInUse(item, pageType));
                  boolean isFollowChinese = FOLLOW_CHINESE_NAME.equals(item.name);
                  int iconRes;
                  if (pageType == 0) {
                        if (DEFAULT_FONT_NAME.equals(item.name)) {
                              iconRes = R.drawable.typeface_default;
                        } else if ("方正悠黑".equals(item.name)) {
                              iconRes = R.drawable.typeface_font_youhei;
                        } else {
                              iconRes = R.drawable.typeface_other_icon;
                        }
                  } else {
                        // English rows use the default English icon, but the follow row mirrors
                        // the current Chinese font's local icon.
                        iconRes = R.drawable.typeface_default_en;
                        if (isFollowChinese) {
                              String chineseFont = getCurrentFontFamily(0);
                              if ("方正悠黑".equals(chineseFont)) {
                                    iconRes = R.drawable.typeface_font_youhei;
                              } else if (DEFAULT_FONT_NAME.equals(chineseFont)) {
                                    iconRes = R.drawable.typeface_default;
                              }
                        } else if ("Noto Serif".equals(item.name)) {
                              iconRes = R.drawable.typeface_font_notoserif;
                        }
                  }
                  iconView.setBackgroundResource(iconRes);
                  iconView.setImageResource(iconRes);
                  // The follow row borrows the URL and icon name cached from the Chinese row in
                  // use.
                  if (isFollowChinese) {
                        item.iconUrl = lastIconUrl;
                  }
                  final String iconPath = FileDownloadConfig.getDownloadFullIconPath(isFollowChinese ? lastFilePath : item.getIconName());
                  // Tags the view with the expected path so a late response for a recycled row can
                  // be recognised and dropped.
                  iconView.setTag(iconPath);
                  VolleyLoader.getInstance().get(item.iconUrl, iconPath, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {

                        }

                        @Override
                        public void onResponse(final ImageContainer response, boolean isImmediate) {
                              final String tag = (String) iconView.getTag();
                              if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                    return;
                              }
                              // Shows the bitmap only if it belongs to this request and the view
                              // has not been rebound to another icon since.
                              if (response.mCacheKey.equals(iconPath) && tag.equals(response.mCacheKey)) {
                                    iconView.setImageBitmap(response.mBitmap);
                                    iconView.postInvalidate();
                              }
                        }
                  });
            }

            /**
             * Recomputes progress from sizes; status 5 is forced to 100, and status -1 with
             * progress above zero is switched to 1.
             */
            private void updateProgress() {
                  double progress = app.download.DownloadInfo2.calcPercent(item.downloadInfo.fileSize, item.downloadInfo.currentSize);
                  if (item.downloadInfo.status == 5) {
                        progress = 100.0D;
                  } else if (item.downloadInfo.status == -1) {
                        if (progress > 0) {
                              item.downloadInfo.status = 1;
                        }
                  }
                  statusView.setStatus(item.downloadInfo.status, progress, isInUse(item, pageType));
            }

            /**
             * Empty names on either side count as not in use. As a side effect, a match on page 0
             * caches that row's icon URL and icon name for the English follow row.
             */
            private boolean isInUse(DownloadInfo2 item, int pageType) {
                  String curFont = getCurrentFontFamily(pageType);
                  String font = fontNameOf(item);
                  if (TextUtils.isEmpty(font) || TextUtils.isEmpty(curFont)) {
                        return false;
                  }
                  boolean isInUse = font.equals(curFont);
                  if (isInUse && pageType == 0) {
                        lastIconUrl = item.iconUrl;
                        lastFilePath = item.getIconName();
                  }
                  return isInUse;
            }

            /**
             * Rows with no file path, such as the synthetic first row, use their display name;
             * others ask FontManager to decode the name from the path.
             */
            private String fontNameOf(DownloadInfo2 item) {
                  if (TextUtils.isEmpty(item.downloadInfo.filePathName)) {
                        return item.name;
                  }
                  FontManager manager = FontManager.getInstance();
                  return manager.decodeFontName(item.downloadInfo.filePathName);
            }

            /**
             * Reads the font name from the file and registers name and path for the page; any
             * exception is logged and registration is skipped, and an empty name falls back to
             * DEFAULT_FONT_NAME, which is then applied.
             */
            private void saveFont(String path, int pageType) {
                  FontNameCodec codec = new FontNameCodec();
                  String fontName = "";
                  try {
                        fontName = codec.getFontName(path);
                        FontManager.getInstance().putFont(fontName, path, pageType);
                  } catch (Exception e) {
                        LOG.e(e);
                  }
                  if (TextUtils.isEmpty(fontName)) {
                        fontName = DEFAULT_FONT_NAME;
                  }
                  applyFontFamily(fontName, pageType);
            }
      }

      /**
       * type is the page mode. Result 0 only hides the dialog; result 5 rebuilds the page list,
       * sets the preference flag and hides it; other results leave the dialog showing.
       */
      public class FontDownloadListener implements FontDownloadTask.Callback {
            public int type;

            public FontDownloadListener(int type) {
                  this.type = type;
            }

            @Override
            public void onLoadStatus(int result, ArrayList<DownloadInfo2> fontList) {
                  if (result == 0) {
                        APP.hideProgressDialog();
                  } else if (result == 5) {
                        updateAdapterList(buildFontList(type), type);
                        SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                        APP.hideProgressDialog();
                  }
            }
      }

      /**
       * Creates each page's ListView on demand and keeps it in listViews at the page index; the
       * page count is fixed at construction.
       */
      public class FontPagerAdapter extends PagerAdapter {
            public ArrayList<ListView> listViews;
            public int pageCount;

            public FontPagerAdapter(int size) {
                  this.listViews = new ArrayList(size);
                  this.pageCount = size;
            }

            /**
             * Any nonzero mode maps to slot 1; the adapter is read from the ListView tag and is
             * null until that page exists.
             */
            public FontListAdapter getAdapterAt(int mode) {
                  int position = mode == 0 ? 0 : 1;
                  if (position < listViews.size()) {
                        return (FontListAdapter) listViews.get(position).getTag();
                  }
                  return null;
            }

            public ListView getListView(int position) {
                  if (position < listViews.size()) {
                        return listViews.get(position);
                  }
                  return null;
            }

            /**
             * Only detaches the view; it stays in listViews, so instantiateItem later re-adds the
             * same ListView and adapter without building or fetching again.
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                  if (position < listViews.size()) {
                        container.removeView(listViews.get(position));
                  }
            }

            @Override
            public int getCount() {
                  return pageCount;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                  String title = "";
                  switch (position) {
                  case 0:
                        title = getResources().getString(R.string.font_cn);
                        break;
                  case 1:
                        title = getResources().getString(R.string.font_en);
                        break;
                  default:
                        title = "";
                  }
                  return title;
            }

            /**
             * Creates ListViews until one exists at position, so the list build and fetch run only
             * when a page's view is first made; later calls just re-attach it.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                  while (position >= listViews.size()) {
                        ListView listView = new ListView(ActivityAllFont.this);
                        listView.setPadding(margin / 2, 0, margin / 2, 0);
                        listViews.add(listView);
                        listView.setDivider(new ColorDrawable(0));
                        listView.setDividerHeight(margin);
                        listView.setVerticalScrollBarEnabled(false);
                        listView.setHorizontalScrollBarEnabled(false);
                        listView.setScrollingCacheEnabled(false);
                        listView.setSelector(new ColorDrawable(0));
                        listView.setFadingEdgeLength(0);
                        listView.setScrollbarFadingEnabled(false);
                        final FontListAdapter adapter = new FontListAdapter(position == 0 ? 0 : 1);
                        listView.setAdapter(adapter);
                        listView.setTag(adapter);
                        final int type = position;
                        // The ListView is already in listViews and tagged with its adapter, so the
                        // posted update finds the adapter through getAdapterAt.
                        updateAdapterList(buildFontList(type), type);
                        loadFontTask(type);
                  }
                  ListView listView = listViews.get(position);
                  container.addView(listView);
                  return listView;
            }

            /**
             * Pages are keyed by the ListView itself, which is what instantiateItem returns.
             */
            @Override
            public boolean isViewFromObject(View view, Object object) {
                  return view == object;
            }
      }
}
