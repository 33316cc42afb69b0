/*
 * Drives the activities through their views and dialogs as a user would, checking both what is
 * shown and what lands in the database. Each test first builds FirstPage, whose creation sets
 * DBHelper.helper that content(), read() and the other screens depend on. Rows go straight into
 * the tables, and the static fields DBHelper.SubjectID and ShowContent.ContentID carry the choice
 * into each new screen. next() takes the start an activity recorded and builds it from that
 * intent.
 */
package net.fenvofen.middleschoolpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each job run as the app joins it: FirstPage first, then the activities it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Kept so tests can click its favourites button again after other screens were opened.
	 */
	FirstPage first;

	@Before
	public void start() {
		// setup() runs the activity up to resumed and visible, so its onCreate has filled the
		// lists.
		first = Robolectric.buildActivity(FirstPage.class).setup().get();
	}

	/**
	 * ContentID is the Content primary key, so reusing an id within one test makes the insert
	 * fail.
	 */
	static void content(int id, int subject, String title, String remark) {
		DBHelper.helper.getWritableDatabase().execSQL("insert into Content (ContentID,SubjectID,Title,Remark) values (?,?,?,?)",
				new Object[] { id, subject, title, remark });
	}

	/** The activity that from started, checked to be of that class, brought up. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Each call consumes one recorded start, so a second next() on the same activity needs a
		// second start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.lvList);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ShowContent read(int contentID) {
		// ShowContent reads this static while it is created, so it has to be set before building.
		ShowContent.ContentID = contentID;
		return Robolectric.buildActivity(ShowContent.class).setup().get();
	}

	@Test
	public void startListsSubjectsAndOpensTitlesAndFavourites() {
		ListView lv = list(first);
		assertEquals(9, lv.getAdapter().getCount());
		assertEquals("英语", lv.getAdapter().getItem(2));
		content(1, 3, "英语试题", "正文");

		// Position 2 is the third subject; FirstPage maps it through ids to SubjectID 3.
		lv.performItemClick(null, 2, 2);
		ShowTitle title = next(first, ShowTitle.class);
		assertEquals(3, DBHelper.SubjectID);
		assertEquals("英语", text(title, R.id.lblTitle));
		assertEquals("1. 英语试题", list(title).getAdapter().getItem(0));

		// Reuses first, which is still alive, to check the favourites button starts ShowFavor.
		click(first, R.id.btnFavor);
		ShowFavor favor = next(first, ShowFavor.class);
		click(favor, R.id.btnHome);
		assertTrue(favor.isFinishing());
	}

	@Test
	public void titlesArePagedAndReopenOnTheLastPage() {
		// 23 rows in subject 2 split into pages of 10, 10 and 3, hence "1/3" and a last page of 3.
		for (int i = 1; i <= 23; i++) {
			content(i, 2, "题" + i, "正文" + i);
		}
		list(first).performItemClick(null, 1, 2);
		ShowTitle title = next(first, ShowTitle.class);
		assertEquals(10, list(title).getAdapter().getCount());
		// The first row shown is the highest id, so titles come newest first: page 2 starts at
		// item 11, which is 23 - 10 = 13.
		assertEquals("1. 题23", list(title).getAdapter().getItem(0));
		assertEquals("第1/3页\n共 23 条", text(title, R.id.lblPager));
		click(title, R.id.btnPrevious);
		assertEquals("已是第一页！", ShadowToast.getTextOfLatestToast());

		click(title, R.id.btnNext);
		click(title, R.id.btnNext);
		assertEquals("第3/3页\n共 23 条", text(title, R.id.lblPager));
		assertEquals(3, list(title).getAdapter().getCount());
		click(title, R.id.btnNext);
		assertEquals("已是最后一页！", ShadowToast.getTextOfLatestToast());
		click(title, R.id.btnPrevious);
		assertEquals("11. 题13", list(title).getAdapter().getItem(0));

		// A fresh ShowTitle opens on page 2, the last page left above, because the page is stored
		// per subject.
		title = Robolectric.buildActivity(ShowTitle.class).setup().get();
		assertEquals("第2/3页\n共 23 条", text(title, R.id.lblPager));
		// Position 0 on page 2 is item 11, so ShowContent.ContentID becomes 13.
		list(title).performItemClick(null, 0, 0);
		next(title, ShowContent.class);
		assertEquals(13, ShowContent.ContentID);

		// Subject 4 has no rows, so creation only shows the empty-data toast.
		DBHelper.SubjectID = 4;
		Robolectric.buildActivity(ShowTitle.class).setup();
		assertEquals("尚无数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingShowsTheArticleAndSplitsItAtPictures() {
		// The trailing \r in the title must not reach lblTiTle.
		content(1, 1, "作文题\r", "阅读下面的文字。");
		// The {1} and {2} markers split the text into pieces; the checks require the text before a
		// marker to lose its line break while the text after keeps its leading one. The first
		// child of linear is not checked.
		content(2, 1, "阅读题", "第一段文字\r\n{1}\r\n第二段文字\r\n{2}最后一段文字");
		ShowContent show = read(1);
		assertEquals("作文题", text(show, R.id.lblTiTle));
		assertEquals("阅读下面的文字。", text(show, R.id.lblContent));

		show = read(2);
		assertEquals(View.GONE, show.findViewById(R.id.lblContent).getVisibility());
		LinearLayout linear = (LinearLayout) show.findViewById(R.id.linear);
		assertEquals(4, linear.getChildCount());
		assertEquals("第一段文字", ((TextView) linear.getChildAt(1)).getText().toString());
		assertEquals("\r\n第二段文字", ((TextView) linear.getChildAt(2)).getText().toString());
		assertEquals("最后一段文字", ((TextView) linear.getChildAt(3)).getText().toString());

		// Later-built activities take landscape resources, where the button bar is vertical.
		RuntimeEnvironment.setQualifiers("land");
		show = read(1);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) show.findViewById(R.id.btnPre).getParent()).getOrientation());
		assertEquals("阅读下面的文字。", text(show, R.id.lblContent));

		// A ContentID with no row shows the error text instead of an article.
		assertEquals("出错了！", text(read(99), R.id.lblContent));
	}

	@Test
	public void previousAndNextStayWithinTheSubject() {
		// Ids 1, 3 and 4 are in subject 1 and id 2 is not, so previous from 3 must skip 2 and land
		// on 1.
		content(1, 1, "一", "正文一");
		content(2, 2, "二", "正文二");
		content(3, 1, "三", "正文三");
		content(4, 1, "四", "正文四");
		ShowContent show = read(3);
		assertEquals(R.drawable.icon_previous1, shadowOf(((ImageView) show.findViewById(R.id.imgPre)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_next1, shadowOf(((ImageView) show.findViewById(R.id.imgNext)).getDrawable()).getCreatedFromResId());
		click(show, R.id.btnPre);
		// Moving finishes the current page and starts a new ShowContent rather than reloading in
		// place.
		assertTrue(show.isFinishing());
		assertEquals("一", text(next(show, ShowContent.class), R.id.lblTiTle));
		click(read(1), R.id.btnPre);
		assertEquals("已是第一篇了！", ShadowToast.getTextOfLatestToast());

		show = read(3);
		click(show, R.id.btnNext);
		assertEquals("四", text(next(show, ShowContent.class), R.id.lblTiTle));
		click(read(4), R.id.btnNext);
		assertEquals("最后一篇了！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fontDialogSetsAndStoresTheSize() {
		content(1, 1, "题", "正文");
		ShowContent show = read(1);
		TextView lblContent = (TextView) show.findViewById(R.id.lblContent);
		// 16 is the size onCreate stores in Setting.
		assertEquals(16f, lblContent.getTextSize(), 0);
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		// Positive, neutral and negative buttons map in order to 20, 16 and 12.
		int[] sizes = { 20, 16, 12 };
		for (int i = 0; i < 3; i++) {
			click(show, R.id.btnFont);
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			// Runs the posted dialog callbacks before the size is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(sizes[i], lblContent.getTextSize(), 0);
			assertEquals(sizes[i], DBHelper.helper.getFontSize());
		}
		// A newly built page reads the stored 12, showing the size persists.
		assertEquals(12f, ((TextView) read(1).findViewById(R.id.lblContent)).getTextSize(), 0);
	}

	@Test
	public void favourAddsOneRowUnderTheEditedTitle() {
		content(5, 1, "原标题", "正文");
		ShowContent show = read(5);
		click(show, R.id.btnFavor);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText txtFavorTitle = (EditText) dialog.findViewById(R.id.txtFavorTitle);
		// The dialog is pre-filled with the article's title, and the edited text is what gets
		// stored.
		assertEquals("原标题", txtFavorTitle.getText().toString());
		txtFavorTitle.setText("我的标题");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DBHelper.helper.getCountFavor());
		click(first, R.id.btnFavor);
		assertEquals("1. 我的标题", list(next(first, ShowFavor.class)).getAdapter().getItem(0));

		// A second favourite for the same ContentID is refused, so the count stays at 1.
		click(show, R.id.btnFavor);
		assertEquals("该文章已收藏过了！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DBHelper.helper.getCountFavor());
	}

	@Test
	public void exportWritesHtmlOnlyToAMountedCard() throws Exception {
		content(1, 1, "导出测试题", "第一行\r\n第二行");
		content(2, 1, "缺图题", "正文\r\n{1}");
		File sdcard = new File("/sdcard");
		// Records whether this test made /sdcard, so cleanup removes only what it created.
		boolean made = !sdcard.exists() && sdcard.mkdir();
		File dir = new File("/sdcard/fenvofen/导出的中考试题");
		// Likewise for the export folders, so existing ones survive the test.
		boolean madeDirs = !dir.getParentFile().exists();
		File file = new File(dir, "导出测试题.htm");
		File noPicture = new File(dir, "缺图题/缺图题.htm");
		try {
			ShowContent show = read(1);
			// With the card removed, export only shows a toast and writes nothing.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			click(show, R.id.btnSave);
			assertEquals("请插入SD卡！", ShadowToast.getTextOfLatestToast());
			assertFalse(file.exists());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			click(show, R.id.btnSave);
			assertEquals("导出成功！", ShadowToast.getTextOfLatestToast());
			String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(html.contains("<title>导出测试题</title>"));
			// Line breaks in the remark become <br/> in the exported body.
			assertTrue(html.contains("<body>第一行<br/>第二行</body>"));
			click(show, R.id.btnSave);
			assertEquals("该文章已导出过了！", ShadowToast.getTextOfLatestToast());

			click(read(99), R.id.btnSave);
			assertEquals("导出错误！", ShadowToast.getTextOfLatestToast());
			// A marker without a picture asset gives the error toast, yet the page is still
			// written into a folder named after the title.
			click(read(2), R.id.btnSave);
			assertEquals("导出错误！", ShadowToast.getTextOfLatestToast());
			assertTrue(noPicture.exists());
		} finally {
			file.delete();
			noPicture.delete();
			noPicture.getParentFile().delete();
			if (madeDirs) {
				dir.delete();
				dir.getParentFile().delete();
			}
			if (made) {
				sdcard.delete();
			}
		}
	}

	@Test
	public void favouritesArePagedOpenedAndDeletedOneAtATime() {
		for (int i = 1; i <= 12; i++) {
			content(i, 1, "题" + i, "正文" + i);
			DBHelper.helper.getWritableDatabase().execSQL("insert into Favor (ContentID,Title) values (?,?)", new Object[] { i, "收藏" + i });
		}
		click(first, R.id.btnFavor);
		ShowFavor favor = next(first, ShowFavor.class);
		// 12 favourites give 2 pages in the "page/pages|count" format.
		assertEquals("1/2|12", text(favor, R.id.lblPager));
		assertEquals(10, list(favor).getAdapter().getCount());
		click(favor, R.id.btnNext);
		// Unlike titles, favourites run in ascending order, so page 2 starts at 11.
		assertEquals("11. 收藏11", list(favor).getAdapter().getItem(0));
		// Position 1 on page 2 is favourite 12, which opens ContentID 12.
		list(favor).performItemClick(null, 1, 1);
		assertEquals("题12", text(next(favor, ShowContent.class), R.id.lblTiTle));

		// The button toggles delete mode and its label; the third click turns it back on for the
		// item click below.
		click(favor, R.id.btnDelete);
		assertEquals("结束删除", text(favor, R.id.lblDelete));
		click(favor, R.id.btnDelete);
		assertEquals("删除收藏", text(favor, R.id.lblDelete));
		click(favor, R.id.btnDelete);
		// In delete mode a tap removes that favourite and leaves delete mode.
		list(favor).performItemClick(null, 0, 0);
		assertEquals("删除收藏", text(favor, R.id.lblDelete));
		assertEquals(11, DBHelper.helper.getCountFavor());
		// Eleven remain; the page stays at 2, where the former twelfth is now numbered 11.
		assertEquals("2/2|11", text(favor, R.id.lblPager));
		assertEquals("11. 收藏12", list(favor).getAdapter().getItem(0));

		// Leaves one favourite so deleting it empties the list.
		DBHelper.helper.getWritableDatabase().execSQL("delete from Favor where ContentID<>1");
		favor = Robolectric.buildActivity(ShowFavor.class).setup().get();
		click(favor, R.id.btnDelete);
		list(favor).performItemClick(null, 0, 0);
		// With nothing left the list has no adapter and the pager is blank.
		assertNull(list(favor).getAdapter());
		assertEquals("", text(favor, R.id.lblPager));

		click(favor, R.id.btnHome);
		assertTrue(favor.isFinishing());
	}
}
